package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the game's own server (the one api.ApiClient talks to): a small local HTTP server
 * on this machine's loopback that keeps in memory what the app sends and answers its calls
 * (JSON POSTs). Progress sync applies the queued coin/star/achievement/ad-free changes once each;
 * purchases are kept per account; receipt and purchase verification always refuse. Catalogue
 * changes come only from sections a test hands to putCatalogSection.
 */
public final class GameServer {

    private static final class Account {
        boolean hasProgress;
        boolean adFree;
        int coinCount;
        int starCount;
        long lastAchievement;
        final Set<String> appliedTransactions = new HashSet<>();
        final List<JSONObject> completedPuzzles = new ArrayList<>();
        final Map<String, JSONObject> purchases = new HashMap<>();
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new HashMap<>();
    private final List<JSONObject> catalogChanges = new ArrayList<>();
    private long clock = 0;

    private GameServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts on the loopback interface; port 0 picks a free port.
     */
    public static GameServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        GameServer game = new GameServer(http);
        http.createContext("/", game::handle);
        http.start();
        return game;
    }

    /**
     * The address to give the app's "gameServerUrl" setting.
     */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Adds or replaces a catalogue section that the next catalogue sync hands out.
     */
    public synchronized void putCatalogSection(JSONObject section) throws Exception {
        catalogChanges.add(new JSONObject(section.toString()).put("changedAt", now()));
    }

    private synchronized long now() {
        // Strictly increasing, so every reply has a later server time than the one before.
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            JSONObject request = new JSONObject(readBody(exchange.getRequestBody()));
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                reply = answer(path.startsWith("/") ? path.substring(1) : path, request);
            }
            if (reply == null) {
                status = 404;
                reply = new JSONObject().put("error", "unknown call " + path);
            }
        } catch (Exception e) {
            status = 400;
            reply = new JSONObject();
            try {
                reply.put("error", String.valueOf(e.getMessage()));
            } catch (Exception ignored) {
                // a string always fits
            }
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            data.write(buffer, 0, n);
        }
        String text = new String(data.toByteArray(), StandardCharsets.UTF_8);
        return text.length() > 0 ? text : "{}";
    }

    private JSONObject answer(String call, JSONObject request) throws Exception {
        String accountId = request.optString("accountId", "");
        switch (call) {
            case "account/check":
                return new JSONObject().put("success", accounts.containsKey(accountId) && accounts.get(accountId).hasProgress);
            case "progress/sync":
                return syncProgress(account(accountId), request);
            case "purchases/upload": {
                long stamp = now();
                keepPurchases(account(accountId), request.optJSONArray("purchases"), stamp);
                return new JSONObject().put("serverTimestamp", stamp);
            }
            case "purchases/fetch": {
                Account account = account(accountId);
                keepPurchases(account, request.optJSONArray("purchases"), now());
                long since = request.optLong("since", 0);
                JSONArray list = new JSONArray();
                for (JSONObject item : account.purchases.values()) {
                    if (item.optLong("serverTimestamp", 0) > since) {
                        list.put(item);
                    }
                }
                return new JSONObject().put("purchases", list);
            }
            case "purchases/verify":
            case "receipts/verify":
                return new JSONObject().put("verified", false);
            case "catalog": {
                long since = request.optLong("since", 0);
                JSONArray sections = new JSONArray();
                for (JSONObject section : catalogChanges) {
                    if (section.optLong("changedAt", 0) > since) {
                        sections.put(section);
                    }
                }
                return new JSONObject().put("serverTime", now()).put("sections", sections).put("deleted", new JSONArray());
            }
            default:
                return null;
        }
    }

    private Account account(String accountId) {
        if (accountId.length() == 0) {
            throw new IllegalArgumentException("no accountId");
        }
        Account account = accounts.get(accountId);
        if (account == null) {
            account = new Account();
            accounts.put(accountId, account);
        }
        return account;
    }

    private static void markApplied(Account account, JSONObject sync) {
        JSONArray transactions = sync.optJSONArray("transactions");
        String source = sync.optString("trSourceId", "");
        if (transactions != null) {
            for (int i = 0; i < transactions.length(); i++) {
                JSONObject tx = transactions.optJSONObject(i);
                if (tx != null) {
                    account.appliedTransactions.add(source + "#" + tx.optLong("seqId"));
                }
            }
        }
    }

    /**
     * The first progress sync of an account sets its balances (they already hold the queued
     * changes); later ones apply each queued change once.
     */
    private JSONObject syncProgress(Account account, JSONObject request) throws Exception {
        if (!account.hasProgress) {
            account.hasProgress = true;
            account.adFree = request.optBoolean("adFree", false);
            account.coinCount = request.optInt("coinCount", 0);
            account.starCount = request.optInt("starCount", 0);
            account.lastAchievement = request.optLong("lastAchievement", 0);
            markApplied(account, request);
        }
        JSONArray transactions = request.optJSONArray("transactions");
        String source = request.optString("trSourceId", "");
        if (transactions != null) {
            for (int i = 0; i < transactions.length(); i++) {
                JSONObject tx = transactions.optJSONObject(i);
                if (tx == null || !account.appliedTransactions.add(source + "#" + tx.optLong("seqId"))) {
                    continue;
                }
                if (tx.has("coinCount")) {
                    account.coinCount = Math.max(0, account.coinCount + tx.optInt("coinCount"));
                }
                if (tx.has("starCount")) {
                    account.starCount += tx.optInt("starCount");
                }
                if (tx.has("lastAchievement")) {
                    account.lastAchievement = Math.max(account.lastAchievement, tx.optLong("lastAchievement"));
                }
                if (tx.has("adFree")) {
                    account.adFree = account.adFree || tx.optBoolean("adFree");
                }
            }
        }
        long serverTime = now();
        long lastServerTime = request.optLong("lastServerTime", 0);
        JSONArray newer = new JSONArray();
        for (JSONObject record : account.completedPuzzles) {
            if (record.optLong("serverTime", 0) > lastServerTime) {
                newer.put(record);
            }
        }
        JSONArray sent = request.optJSONArray("completedPuzzles");
        if (sent != null) {
            for (int i = 0; i < sent.length(); i++) {
                JSONObject record = sent.optJSONObject(i);
                if (record != null) {
                    account.completedPuzzles.add(new JSONObject(record.toString()).put("serverTime", serverTime));
                }
            }
        }
        return new JSONObject()
                .put("adFree", account.adFree)
                .put("coinCount", account.coinCount)
                .put("starCount", account.starCount)
                .put("lastAchievement", account.lastAchievement)
                .put("serverTime", serverTime)
                .put("completedPuzzles", newer);
    }

    private static void keepPurchases(Account account, JSONArray items, long stamp) throws Exception {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && item.optString("id", "").length() > 0) {
                account.purchases.put(item.getString("id"), new JSONObject(item.toString()).put("serverTimestamp", stamp));
            }
        }
    }
}

/*
 * Sends JSON POST requests to the game server for account checks, progress sync, purchase and
 * receipt verification, purchase upload and fetch, and catalogue changes. Each public method
 * builds a JSONObject request and wraps its caller's callback in a ReplyHandler: json passes the
 * whole reply, verdict reads "verified", and fetchPurchases reads "purchases". post reads the
 * server address on the calling thread and runs send on the single worker thread. After an
 * IOException it retries once on fallbackUrl, then delivers the outcome on the main looper. The
 * static baseUrl, config and fallbackUrl are shared by every call and are read when a request is
 * queued or fails.
 */
package api;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.ClientConfig;

/**
 * The game server's client. Every call is a JSON POST made on a background thread; its callback
 * runs on the main thread. The address comes from config (a setting), else baseUrl; when the
 * server can't be reached there, the fallback address is tried once.
 */
public class ApiClient {

    /**
     * Used only while config is null. When it is empty, send throws an IOException, so the
     * fallback address is tried if one is set.
     */
    public static String baseUrl = "";
    public static ClientConfig config;
    /**
     * Empty means there is no fallback. setFallbackUrl turns null into "", so post can call
     * length() on this field without a null check.
     */
    private static String fallbackUrl = "";

    // One request at a time, so replies arrive in the order the requests were made and a reply
    // never carries balances older than one already applied.
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Tied to the main looper, so every onSuccess, onResult and onError of the public callbacks
     * runs on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface ApiCallback {
        void onSuccess(JSONObject response);

        void onError(Exception error);
    }

    public interface BooleanCallback {
        void onResult(boolean success);

        void onError(Exception error);
    }

    public interface JsonArrayCallback {
        void onSuccess(JSONArray result);

        void onError(Exception error);
    }

    /**
     * The adapter between post and the public callbacks. onReply may throw; post then passes that
     * exception to onError instead.
     */
    private interface ReplyHandler {
        void onReply(JSONObject reply) throws Exception;

        void onError(Exception error);
    }

    public static void setFallbackUrl(String url) {
        fallbackUrl = url != null ? url : "";
    }

    public static void checkAccount(String accountId, ApiCallback callback) {
        post("account/check", body("accountId", accountId), json(callback));
    }

    /**
     * progressJson must be the text of a JSON object. Its fields are sent unchanged, and accountId
     * is added, replacing any accountId already in it. A parse failure reaches callback.onError at
     * once on the calling thread, not through the main handler.
     */
    public static void syncProgress(String accountId, String progressJson, ApiCallback callback) {
        try {
            JSONObject request = new JSONObject(progressJson);
            request.put("accountId", accountId);
            post("progress/sync", request, json(callback));
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    public static void verifyPurchase(String accountId, String purchaseToken, BooleanCallback callback) {
        JSONObject request = body("accountId", accountId);
        put(request, "purchaseToken", purchaseToken);
        post("purchases/verify", request, verdict(callback));
    }

    public static void uploadPurchases(String accountId, String purchasesJson, ApiCallback callback) {
        try {
            JSONObject request = body("accountId", accountId);
            // An empty purchasesJson is sent as an empty array. Text that is not a JSON array, or
            // a null string, throws, and the catch reports it to onError synchronously.
            request.put("purchases", new JSONArray(purchasesJson.length() > 0 ? purchasesJson : "[]"));
            post("purchases/upload", request, json(callback));
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    public static void fetchPurchases(String accountId, String purchasesJson, long since, final JsonArrayCallback callback) {
        try {
            JSONObject request = body("accountId", accountId);
            request.put("purchases", new JSONArray(purchasesJson.length() > 0 ? purchasesJson : "[]"));
            request.put("since", since);
            post("purchases/fetch", request, new ReplyHandler() {
                @Override
                public void onReply(JSONObject reply) {
                    // optJSONArray gives null when the reply has no "purchases" array, so the
                    // callback can receive null rather than an error.
                    callback.onSuccess(reply.optJSONArray("purchases"));
                }

                @Override
                public void onError(Exception error) {
                    callback.onError(error);
                }
            });
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    /**
     * The receipt and extra texts are sent as plain strings, not as nested JSON. Every null
     * argument is sent as "" by put, and subscription is the only boolean field.
     */
    public static void verifyReceipt(String receiptJson, String signature, String deviceId, String productId,
                                     String purchaseToken, String extraJson, boolean isSubscription,
                                     BooleanCallback callback) {
        JSONObject request = body("receipt", receiptJson);
        put(request, "signature", signature);
        put(request, "deviceId", deviceId);
        put(request, "productId", productId);
        put(request, "purchaseToken", purchaseToken);
        put(request, "extra", extraJson);
        put(request, "subscription", isSubscription);
        post("receipts/verify", request, verdict(callback));
    }

    /**
     * The catalogue changes since the given server time (ms).
     */
    public static void fetchCatalog(long since, ApiCallback callback) {
        JSONObject request = new JSONObject();
        put(request, "since", since);
        post("catalog", request, json(callback));
    }

    /**
     * Starts a request with one key; a null value is stored as "".
     */
    private static JSONObject body(String key, Object value) {
        JSONObject request = new JSONObject();
        put(request, key, value);
        return request;
    }

    /**
     * JSONObject.put throws the checked JSONException, for example for a null key. It is rethrown
     * unchecked on the calling thread before anything is queued, so callers such as verifyPurchase
     * need no try block.
     */
    private static void put(JSONObject request, String key, Object value) {
        try {
            request.put(key, value != null ? value : "");
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static ReplyHandler json(final ApiCallback callback) {
        return new ReplyHandler() {
            @Override
            public void onReply(JSONObject reply) {
                callback.onSuccess(reply);
            }

            @Override
            public void onError(Exception error) {
                callback.onError(error);
            }
        };
    }

    private static ReplyHandler verdict(final BooleanCallback callback) {
        return new ReplyHandler() {
            @Override
            public void onReply(JSONObject reply) {
                // A reply without a usable "verified" value yields onResult(false), not onError,
                // so a refusal and a malformed reply look the same to the caller.
                callback.onResult(reply.optBoolean("verified", false));
            }

            @Override
            public void onError(Exception error) {
                callback.onError(error);
            }
        };
    }

    private static String serverUrl() {
        // When config is set, its URL is used even if it is empty, and baseUrl is then ignored.
        return config != null ? config.getServerUrl() : baseUrl;
    }

    private static void post(final String path, final JSONObject request, final ReplyHandler handler) {
        // The primary address is captured now, so a config change does not affect requests already
        // queued. fallbackUrl, by contrast, is read on the worker thread only when the first
        // attempt fails.
        final String primary = serverUrl();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject reply = null;
                Exception failure = null;
                try {
                    try {
                        reply = send(primary, path, request);
                    } catch (IOException e) {
                        if (fallbackUrl.length() == 0) {
                            throw e;
                        }
                        reply = send(fallbackUrl, path, request);
                    }
                } catch (Exception e) {
                    failure = e;
                }
                final JSONObject result = reply;
                final Exception error = failure;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error != null) {
                            handler.onError(error);
                            return;
                        }
                        // json's onReply calls the caller's onSuccess directly. An exception
                        // thrown from inside onSuccess is therefore passed to that same caller's
                        // onError.
                        try {
                            handler.onReply(result);
                        } catch (Exception e) {
                            handler.onError(e);
                        }
                    }
                });
            }
        });
    }

    private static JSONObject send(String server, String path, JSONObject request) throws Exception {
        if (server == null || server.length() == 0) {
            throw new IOException("no game server address");
        }
        // Joins the address and path with exactly one slash. For example, "host/api" with path
        // "catalog" becomes "host/api/catalog", and "host/api/" gives the same URL.
        URL url = new URL(server.endsWith("/") ? server + path : server + "/" + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // 15 s to connect and 30 s per read. Either timeout surfaces as an IOException, which
            // triggers the fallback attempt.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Any status outside 200–299, such as 404 or 500, becomes a plain Exception. post does
            // not catch it as an IOException, so the fallback address is not tried.
            if (status < 200 || status >= 300) {
                throw new Exception("game server answered HTTP " + status + " to " + path);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = in.read(buffer)) > 0) {
                    data.write(buffer, 0, n);
                }
                // The body must be a JSON object. An empty body or an array throws a
                // JSONException, and the caller receives it through onError.
                return new JSONObject(new String(data.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on every path, including a failed status and a parse error.
            connection.disconnect();
        }
    }
}

/*
 * Keeps one user's puzzle progress in an encrypted per-user file and mirrors balance changes to a
 * cloud account. The progress covers coin and star balances, lifetime play counters, completed
 * puzzles and completed packs. Each change is applied in memory, queued as a sequenced transaction
 * when the cloud session is ready, and written by saveProgress; balance changes are also pushed by
 * syncToServer, whose reply replaces the local balances and empties the queue. Ad counters live in
 * SettingManager, not in the file, and feed the nominal-value and click-rate figures that
 * buildUserBundle and syncToServer report. Construction runs in a fixed order: load the file, seed
 * install data, reset recent counters, then log.
 */
package app.progress;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ads.AdsLoader;
import api.ApiClient;
import app.core.AppUtils;
import app.core.SettingManager;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Fields split into account state, which buildJson writes to the file, and session state, which
 * lasts only as long as the object.
 */
public class UserPuzzleProgress {

    // account
    private String userId;
    private boolean adFree = false;
    /**
     * Starting balance when there is no progress file or the file has no availableCoinCount key;
     * resetProgress sets 0 instead.
     */
    private int coinCount = 3000;
    private int starCount = 0;
    /**
     * awardAchievement stores the awarded itemId here and accepts a later award only with a larger
     * id.
     */
    private long lastAchievement = 0L; // time of the last achievement
    private int gamesPlayed = 0;
    private int puzzlesMade = 0; // own puzzles made
    private int puzzlesPurchased = 0;
    private int puzzlesDownloaded = 0;
    private int puzzlesFavListed = 0;
    private int coinsPurchased = 0;
    private int starsPurchased = 0;
    private int pieceCount = 0;
    private long secondsPlayed = 0;
    private long lastGamePlayDate = 0;
    /**
     * Goes up by one for each queued transaction and is saved with the file, so ids keep rising
     * across restarts. syncToServer compares it before and after a request to find changes made
     * while the request was in flight.
     */
    private long transactionSequenceId = 0;
    /**
     * Random for a fresh state, kept when loaded from the file and replaced by resetProgress;
     * every sync sends it as trSourceId.
     */
    private String transactionSourceId = UUID.randomUUID().toString();
    /**
     * Queue of objects, each holding one property with its delta or new value plus a seqId, filled
     * by recordTransaction. Only a matching sync reply, resetProgress or onCloudDisconnected
     * empties it.
     */
    private JSONArray progressTransactions = new JSONArray();
    private PuzzleCollection completedPuzzles = new PuzzleCollection();
    /**
     * isPackCompleted compares these ids case-insensitively; the same id can appear more than
     * once.
     */
    private JSONArray completedPackIds = new JSONArray();
    // session
    private Context context;
    /**
     * The data dir followed by userId and ".data", so user "abc" maps to dataDir/abc.data. userId
     * is also the key given to AppUtils.encrypt and decrypt, so a different userId neither finds
     * nor can read another user's file.
     */
    private String filePath;
    /**
     * Supplies cloud readiness and the account id for server calls. recordTransaction,
     * buildUserBundle and syncToServer call it with no null check, so it must be set.
     */
    private PuzzleListDatabase session;
    /**
     * Session only: every ad callback and flagAdShown set it, it is never saved, and nothing in
     * this class clears it.
     */
    private boolean adShownFlag = false;

    /**
     * The order matters. initInstallState needs the completedPuzzles that loadProgress reads. The
     * recent counters are reset before the start event, so its bundle sees the new values. The
     * usage milestone reads appUsageCounter, which this class never increases.
     */
    public UserPuzzleProgress(Context context, String userId, PuzzleListDatabase session) {
        this.userId = userId;
        this.context = context;
        this.filePath = AppUtils.getDataDir(context) + "/" + userId + ".data";
        this.session = session;
        // A missing or unreadable file leaves the field defaults in place, including 3000 coins.
        loadProgress();
        initInstallState();
        resetRecentCounters();
        logEvent("USR_PROG_START");
        logUsageMilestone();
    }

    /**
     * These key names are the file format that loadProgress reads back; renaming one on only one
     * side drops that value at the next load. completedPuzzles is nested through its own toJson.
     */
    private JSONObject buildJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("isAdFreePurchased", adFree);
        json.put("availableCoinCount", coinCount);
        json.put("availableStarCount", starCount);
        json.put("lastAchievementDateTime", lastAchievement);
        json.put("totalGamesPlayed", gamesPlayed);
        json.put("totalPuzzlesMade", puzzlesMade);
        json.put("totalPuzzlesPurchased", puzzlesPurchased);
        json.put("totalPuzzlesDownloaded", puzzlesDownloaded);
        json.put("totalPuzzlesFavListed", puzzlesFavListed);
        json.put("totalCoinsPurchased", coinsPurchased);
        json.put("totalStarsPurchased", starsPurchased);
        json.put("totalPieceCount", pieceCount);
        json.put("totalSecondsPlayed", secondsPlayed);
        json.put("lastGamePlayDate", lastGamePlayDate);
        json.put("transactionSequenceId", transactionSequenceId);
        json.put("transactionSourceId", transactionSourceId);
        json.put("progressTransactions", progressTransactions);
        json.put("completedPackUUIDs", completedPackIds);
        json.put("completedPuzzles", completedPuzzles.toJson());
        return json;
    }

    /**
     * Returns whole days since the stored install time, cut down, so 47 hours gives 1. Returns -1
     * when no install date is stored or reading it throws.
     */
    private long getDaysSinceFirstInstall() {
        long ageDays = -1;
        try {
            long firstInstallTimestamp = SettingManager.getInstance(context).getLong("firstInstallDate", 0);
            if (firstInstallTimestamp > 0) {
                long age = (new Date().getTime() - firstInstallTimestamp);
                ageDays = TimeUnit.MILLISECONDS.toDays(age);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return ageDays;
    }

    // weighted ad count per recent game: a video counts 1, a banner 1/25, an interstitial 1/3; truncated to two decimals
    private double computeRecentNominalValue() {
        // Returns -1.0 when no games have been played. With five or fewer recent plays it returns
        // the value cached by the last full computation, or the all-time value when none is
        // cached.
        double recentNominalValue = -1.0;
        try {
            if (gamesPlayed <= 0) return recentNominalValue;
            int recentPlays = SettingManager.getInstance(context).getInt("recentPuzzlesPlayed", 0);
            // resetRecentCounters does not clear the cache, so after a reset the value from before
            // it is still returned until six new plays have been counted.
            if (recentPlays <= 5) {
                double existingRecentValue = SettingManager.getInstance(context).getDouble("recentNominalValue", -1.0);
                if (existingRecentValue > -1.0) return existingRecentValue;
                else {
                    return computeTotalNominalValue();
                }
            }
            int recentVideos = SettingManager.getInstance(context).getInt("recentNumberOfVideos", 0);
            int recentBanners = SettingManager.getInstance(context).getInt("recentNumberOfBanners", 0);
            int recentInterstitials = SettingManager.getInstance(context).getInt("recentNumberOfInterstitials", 0);
            final double bannersPerVideo = 25.0;
            final double interstitialsPerVideo = 3.0;
            final double precision = 100.0;
            double totalRecentValue = recentVideos + recentBanners / bannersPerVideo + recentInterstitials / interstitialsPerVideo;
            // Example: 2 videos, 50 banners and 3 interstitials over 10 plays give 2 + 2 + 1 = 5.
            // Then raw = 5 * 100 / 10 * 100 = 5000, and the cast and division give 50.0. That is
            // the per-play value 0.5 times 100, with digits past two decimals cut.
            double raw = totalRecentValue * precision / recentPlays * precision;
            recentNominalValue = (int) raw / precision;
            // The cache is written only on this path, so the stored value always comes from more
            // than five recent plays.
            SettingManager.getInstance(context).putString("recentNominalValue", String.valueOf(recentNominalValue));
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return recentNominalValue;
    }

    // weighted ad count per game over all time, same weights as the recent value
    private double computeTotalNominalValue() {
        double totalNominalValue = -1.0;
        try {
            // Returns -1.0 when no games have been played, which also keeps gamesPlayed out of the
            // divisor while it is zero.
            if (gamesPlayed <= 0) return totalNominalValue;
            int totalVideos = SettingManager.getInstance(context).getInt("totalNumberOfVideos", 0);
            int totalBanners = SettingManager.getInstance(context).getInt("totalNumberOfBanners", 0);
            int totalInterstitials = SettingManager.getInstance(context).getInt("totalNumberOfInterstitials", 0);
            final double bannersPerVideo = 25.0;
            final double interstitialsPerVideo = 3.0;
            final double precision = 100.0;
            double raw = (totalVideos + totalBanners / bannersPerVideo + totalInterstitials / interstitialsPerVideo) * precision;
            // Same scale as the recent value: 5 weighted ads over 10 games give raw 500, then 500
            // / 10 * 100 = 5000, and the result is 50.0.
            totalNominalValue = (int) (raw / gamesPlayed * precision) / precision;
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return totalNominalValue;
    }

    /**
     * Only keys found in the file overwrite fields; an absent key keeps the current default. An
     * exception is logged, and any fields assigned before it keep their new values.
     */
    private void loadProgress() {
        try {
            if (AppUtils.fileExists(context, filePath)) {
                String filePayload = AppUtils.readFile(context, filePath);
                if (filePayload != null && filePayload.length() > 0) {
                    // Decrypted with userId as the key. An empty result means the file cannot be
                    // used, so it is deleted and the next saveProgress writes a new one.
                    String data = AppUtils.decrypt(userId, filePayload);
                    if (data != null && data.length() > 0) {
                        JSONObject json = new JSONObject(data);
                        adFree = json.optBoolean("isAdFreePurchased", adFree);
                        coinCount = json.optInt("availableCoinCount", coinCount);
                        starCount = json.optInt("availableStarCount", starCount);
                        lastAchievement = json.optLong("lastAchievementDateTime", lastAchievement);
                        gamesPlayed = json.optInt("totalGamesPlayed", gamesPlayed);
                        puzzlesMade = json.optInt("totalPuzzlesMade", puzzlesMade);
                        puzzlesPurchased = json.optInt("totalPuzzlesPurchased", puzzlesPurchased);
                        puzzlesDownloaded = json.optInt("totalPuzzlesDownloaded", puzzlesDownloaded);
                        puzzlesFavListed = json.optInt("totalPuzzlesFavListed", puzzlesFavListed);
                        coinsPurchased = json.optInt("totalCoinsPurchased", coinsPurchased);
                        starsPurchased = json.optInt("totalStarsPurchased", starsPurchased);
                        pieceCount = json.optInt("totalPieceCount", pieceCount);
                        secondsPlayed = json.optLong("totalSecondsPlayed", secondsPlayed);
                        lastGamePlayDate = json.optLong("lastGamePlayDate", lastGamePlayDate);
                        transactionSequenceId = json.optLong("transactionSequenceId", transactionSequenceId);
                        transactionSourceId = json.optString("transactionSourceId", transactionSourceId);
                        // optJSONArray returns null for a missing or non-array key; the checks
                        // below replace null with an empty array, which later code relies on.
                        progressTransactions = json.optJSONArray("progressTransactions");
                        completedPackIds = json.optJSONArray("completedPackUUIDs");
                        // Built from the whole object, not only from the completedPuzzles key.
                        completedPuzzles = new PuzzleCollection(json);
                        if (progressTransactions == null) {
                            progressTransactions = new JSONArray();
                        }
                        if (completedPackIds == null) {
                            completedPackIds = new JSONArray();
                        }
                    } else {
                        AppUtils.deleteFile(filePath);
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logError("UserPuzzleProgress", e.getMessage());
        }
    }

    /**
     * Runs once per construction. When more than 25 recent plays have built up, the recent play,
     * video, banner and interstitial counts go back to zero: a count of 26 resets them all, while
     * 25 leaves them.
     */
    private void resetRecentCounters() {
        try {
            int recentCount = SettingManager.getInstance(context).getInt("recentPuzzlesPlayed", 0);
            if (recentCount > 25) {
                SettingManager.getInstance(context).putString("recentPuzzlesPlayed", "0");
                SettingManager.getInstance(context).putString("recentNumberOfVideos", "0");
                SettingManager.getInstance(context).putString("recentNumberOfBanners", "0");
                SettingManager.getInstance(context).putString("recentNumberOfInterstitials", "0");
            }
        } catch (Exception err) {
            AppUtils.logException(err);
        }
    }

    /**
     * Runs only while no firstInstallDate is stored. If completed records exist, it rebuilds
     * gamesPlayed, pieceCount, secondsPlayed and lastGamePlayDate from them and sets the install
     * date to the earliest completion; otherwise the install date is the current time. The rebuilt
     * totals stay in memory until the next saveProgress writes them.
     */
    private void initInstallState() {
        try {
            long firstInstallDate = SettingManager.getInstance(context).getLong("firstInstallDate", 0);
            if (firstInstallDate == 0) {
                if (completedPuzzles != null) {
                    if (getPuzzleCount() > 0) {
                        List<CompletionRecord> completedPuzzleList = getCompletedPuzzleList();
                        if (completedPuzzleList != null) {
                            pieceCount = 0;
                            secondsPlayed = 0;
                            // Replaces the loaded game count with the number of records.
                            gamesPlayed = completedPuzzleList.size();
                            long lastPlayed = Long.MIN_VALUE;
                            long firstPlayed = Long.MAX_VALUE;
                            for (CompletionRecord puzzle : completedPuzzleList) {
                                pieceCount = pieceCount + puzzle.getPuzzleSize();
                                secondsPlayed = secondsPlayed + puzzle.getDuration();
                                long date = puzzle.getCompletionTime();
                                firstPlayed = Math.min(firstPlayed, date);
                                lastPlayed = Math.max(lastPlayed, date);
                            }
                            // The start values stay in place only if the loop saw no records; in
                            // that case no date is written.
                            if (firstPlayed != Long.MAX_VALUE) {
                                SettingManager.getInstance(context).putString("firstInstallDate", String.valueOf(firstPlayed));
                            }
                            if (lastPlayed != Long.MIN_VALUE) {
                                lastGamePlayDate = lastPlayed;
                            }
                        }
                    } else {
                        SettingManager.getInstance(context).putString("firstInstallDate", String.valueOf(new Date().getTime()));
                    }
                } else {
                    SettingManager.getInstance(context).putString("firstInstallDate", String.valueOf(new Date().getTime()));
                }
            }
        } catch (Exception err) {
            AppUtils.logException(err);
        }
    }

    /**
     * Every event logged this way carries the full user bundle from buildUserBundle.
     */
    private void logEvent(String eventName) {
        try {
            Bundle bundle = buildUserBundle();
            AppUtils.logEvent(context, eventName, bundle);
        } catch (Exception err) {
            AppUtils.logException(err);
        }
    }

    /**
     * Logs only when the stored usage count equals a threshold: 10 logs USR_PROG_USAGE_10, while
     * 11 logs nothing. The paid-value step is checked afterwards.
     */
    private void logUsageMilestone() {
        int[] thresholds = new int[]{1, 5, 10, 15, 20, 30, 50, 100, 200, 500};
        logMilestone(SettingManager.getInstance(context).getInt("appUsageCounter", 0), thresholds, "USR_PROG_USAGE_");
        logPaidValueMilestone();
    }

    /**
     * Called after gamesPlayed has gone up, so the game that brings the count to 5 logs
     * USR_PROG_GAME_5.
     */
    private void logGameMilestone() {
        int[] thresholds = new int[]{1, 5, 10, 15, 20, 30, 50, 100, 200, 500};
        logMilestone(gamesPlayed, thresholds, "USR_PROG_GAME_");
        logPaidValueMilestone();
    }

    /**
     * Thresholds match only on equality, so a value that jumps past one never logs it; each call
     * logs at most one event.
     */
    private void logMilestone(int currentValue, int[] thresholds, String eventPrefix) {
        try {
            for (int threshold : thresholds) {
                if (currentValue == threshold) {
                    logEvent(eventPrefix + currentValue);
                    break;
                }
            }
        } catch (Exception err) {
            AppUtils.logException(err);
        }
    }

    // logs an event each time the paid value has grown by another 100000 micros since the last one
    private void logPaidValueMilestone() {
        try {
            long paidValue = SettingManager.getInstance(context).getLong("currentPaidEventValue", 0);
            long lastPaidValue = SettingManager.getInstance(context).getLong("lastUsedValueMicros", 0);
            // The first positive paid value only sets the baseline and logs no event.
            if (paidValue > 0 && lastPaidValue == 0) {
                SettingManager.getInstance(context).putString("lastUsedValueMicros", String.valueOf(paidValue));
            } else {
                // A value below the baseline gives a negative difference and logs nothing.
                long diff = paidValue - lastPaidValue;
                if (diff >= 100000L) {
                    long value = paidValue;
                    // A step between 100000 and 199999 moves the baseline by exactly 100000, so
                    // the remainder counts toward the next event. A larger jump moves the baseline
                    // straight to the current value and still logs only once. For example,
                    // baseline 250000 and value 380000 give a new baseline of 350000; baseline
                    // 350000 and value 600000 give 600000.
                    if (diff < 200000L) {
                        value = lastPaidValue + 100000L;
                    }
                    SettingManager.getInstance(context).putString("lastUsedValueMicros", String.valueOf(value));
                    Bundle bundle = buildUserBundle();
                    // Every step logs the same event name.
                    AppUtils.logEvent(context, "USR_PROG_VALUE_10", bundle);
                }
            }
        } catch (Exception err) {
            AppUtils.logException(err);
        }
    }

    /**
     * Checks the all-time video count, which onVideoWatched has just raised, against the
     * thresholds.
     */
    private void logVideoMilestone() {
        int[] thresholds = new int[]{1, 5, 10, 15, 20, 30, 50, 100, 200, 500};
        logMilestone(SettingManager.getInstance(context).getInt("totalNumberOfVideos", 0), thresholds, "USR_PROG_VIDEO_");
        logPaidValueMilestone();
    }

    /**
     * Logs only the size of the change; eventName says whether it was earned or spent.
     */
    private void logVirtualCurrency(String eventName, String itemName, int delta) {
        Bundle params = new Bundle();
        params.putInt("value", Math.abs(delta));
        params.putString("virtual_currency_name", itemName);
        AppUtils.logEvent(context, eventName, params);
    }

    private void logAchievement(String eventName, String source, long itemId) {
        Bundle params = new Bundle();
        params.putLong("value", itemId);
        params.putString("source", source);
        AppUtils.logEvent(context, eventName, params);
    }

    /**
     * Queues a change only while the cloud session is ready. Changes made offline still update the
     * local balance but never enter the queue, so they are sent only as part of the absolute
     * balances in the next payload.
     */
    private void recordTransaction(String prop, Object value) {
        try {
            if (session.isCloudReady()) {
                JSONObject tx = new JSONObject();
                tx.put(prop, value);
                // Raised before use, so the first entry queued after a fresh state has seqId 1.
                ++transactionSequenceId;
                tx.put("seqId", transactionSequenceId);
                progressTransactions.put(tx);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Combined banner and native click rate in percent, cut to two decimals: 3 opens over 120
     * impressions give 300 / 120 * 100 = 250, so the result is 2.5. Returns 0.0 unless there are
     * more than 2 games, more than 3 app uses, more than 1 day since install and more than 100
     * impressions.
     */
    public double getCombinedCtr() {
        if (gamesPlayed > 2) {
            int appUsage = SettingManager.getInstance(context).getInt("appUsageCounter", 0);
            long daysInstall = getDaysSinceFirstInstall();
            if (appUsage > 3 && daysInstall > 1) {
                int totalBanners = SettingManager.getInstance(context).getInt("totalBannerImpressions", 0);
                int totalOpens = SettingManager.getInstance(context).getInt("totalBannerOpens", 0);
                int totalNativeImpressions = SettingManager.getInstance(context).getInt("totalNativeImpressions", 0);
                int totalNativeOpens = SettingManager.getInstance(context).getInt("totalNativeOpens", 0);
                int impressions = totalBanners + totalNativeImpressions;
                int opens = totalOpens + totalNativeOpens;
                if (impressions > 100) {
                    final double percent = 100.0;
                    double raw = opens * percent / impressions * percent;
                    return (int) raw / percent;
                }
            }
        }
        return 0.0;
    }

    /**
     * Same formula for banners alone, with stricter gates: more than 5 games, 10 app uses, 5 days
     * and 150 impressions, else 0.0. For example, 1 open over 300 impressions gives 100 / 300 *
     * 100 = 33.33, cut to 33, so the result is 0.33.
     */
    public double getBannerCtr() {
        if (gamesPlayed > 5) {
            int appUsage = SettingManager.getInstance(context).getInt("appUsageCounter", 0);
            long daysInstall = getDaysSinceFirstInstall();
            if (appUsage > 10 && daysInstall > 5) {
                int impressions = SettingManager.getInstance(context).getInt("totalBannerImpressions", 0);
                int opens = SettingManager.getInstance(context).getInt("totalBannerOpens", 0);
                if (impressions > 150) {
                    final double percent = 100.0;
                    double raw = opens * percent / impressions * percent;
                    return (int) raw / percent;
                }
            }
        }
        return 0.0;
    }

    /**
     * Returns an empty list when there is no collection, otherwise whatever getRecordsSince
     * returns.
     */
    public List<CompletionRecord> getPuzzlesSince(long since) {
        List<CompletionRecord> list = new ArrayList<>();
        if (completedPuzzles != null) {
            return completedPuzzles.getRecordsSince(since);
        }
        return list;
    }

    /**
     * Snapshot of account, ad and consent figures attached to every analytics event. If a lookup
     * throws, the bundle is returned with the keys added so far and without the rest.
     */
    public Bundle buildUserBundle() {
        Bundle params = new Bundle();
        try {
            boolean loggedIn = session.isCloudReady();
            int appUsage = SettingManager.getInstance(context).getInt("appUsageCounter", 0);
            int totalVideos = SettingManager.getInstance(context).getInt("totalNumberOfVideos", 0);
            int totalBanners = SettingManager.getInstance(context).getInt("totalNumberOfBanners", 0);
            int totalBannerImpressions = SettingManager.getInstance(context).getInt("totalBannerImpressions", 0);
            int totalNativeImpressions = SettingManager.getInstance(context).getInt("totalNativeImpressions", 0);
            int totalBannerOpens = SettingManager.getInstance(context).getInt("totalBannerOpens", 0);
            int totalNativeOpens = SettingManager.getInstance(context).getInt("totalNativeOpens", 0);
            int totalInterstitials = SettingManager.getInstance(context).getInt("totalNumberOfInterstitials", 0);
            int consent = AdsLoader.getInstance(context).getConsentStatus(context);
            long currentPaidEventValue = SettingManager.getInstance(context).getLong("currentPaidEventValue", 0);
            int averagePieces = (gamesPlayed > 0 ? pieceCount : 0);
            int averagePlayTime = (gamesPlayed > 0 ? (secondsPlayed < 0.0d ? -1 : (secondsPlayed == 0.0d ? 0 : 1)) : 0);
            params.putInt("appUsage", appUsage);
            params.putBoolean("loggedIn", loggedIn);
            params.putBoolean("adFree", adFree);
            params.putInt("consent", consent);
            params.putInt("coins", coinCount);
            params.putInt("stars", starCount);
            params.putInt("gameCount", gamesPlayed);
            params.putInt("purchasedPacks", puzzlesPurchased);
            params.putInt("downloadPacks", puzzlesDownloaded);
            params.putInt("purchasedCoins", coinsPurchased);
            // -1 when no install date is stored.
            params.putLong("daysSinceFirst", getDaysSinceFirstInstall());
            // Both value calls can write the cached recent value as a side effect.
            params.putDouble("valueTN", computeTotalNominalValue());
            params.putDouble("valueRN", computeRecentNominalValue());
            params.putInt("videos", totalVideos);
            params.putInt("banners", totalBanners);
            params.putInt("bannerImps", totalBannerImpressions);
            params.putInt("nativeImps", totalNativeImpressions);
            params.putInt("bannerOpn", totalBannerOpens);
            params.putInt("nativeOpn", totalNativeOpens);
            params.putDouble("bannerCTR", getBannerCtr());
            params.putDouble("nativeCTR", getNativeCtr());
            params.putLong("crValue", currentPaidEventValue);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return params;
    }

    /**
     * Same as getBannerCtr but uses the native counters, with the same gates and thresholds.
     */
    public double getNativeCtr() {
        if (gamesPlayed > 5) {
            int appUsage = SettingManager.getInstance(context).getInt("appUsageCounter", 0);
            long daysInstall = getDaysSinceFirstInstall();
            if (appUsage > 10 && daysInstall > 5) {
                int impressions = SettingManager.getInstance(context).getInt("totalNativeImpressions", 0);
                int opens = SettingManager.getInstance(context).getInt("totalNativeOpens", 0);
                if (impressions > 150) {
                    final double percent = 100.0;
                    double raw = opens * percent / impressions * percent;
                    return (int) raw / percent;
                }
            }
        }
        return 0.0;
    }

    /**
     * Returns 0 when there is no collection.
     */
    public int getPuzzleCount() {
        int count = 0;
        if (completedPuzzles != null) {
            count = completedPuzzles.getCount();
        }
        return count;
    }

    /**
     * Returns null when there is no collection, otherwise whatever findHistory returns for the id.
     */
    public HistoryStats findPuzzle(String puzzleId) {
        if (completedPuzzles != null) {
            return completedPuzzles.findHistory(puzzleId);
        }
        return null;
    }

    /**
     * Returns null, not an empty list, when there is no collection.
     */
    public List<HistoryStats> findPuzzles(List<String> puzzleIds) {
        if (completedPuzzles != null) {
            return completedPuzzles.findHistories(puzzleIds);
        }
        return null;
    }

    /**
     * One-line, comma-separated dump. The first three entries (adFree, coins, stars) have no tag;
     * the rest use short tags such as gp for games played. Reading the recent value here can
     * update its cache.
     */
    public String buildDebugString() {
        String summary = "";
        int totalVideos = SettingManager.getInstance(context).getInt("totalNumberOfVideos", 0);
        int totalBanners = SettingManager.getInstance(context).getInt("totalNumberOfBanners", 0);
        int totalBannerImpressions = SettingManager.getInstance(context).getInt("totalBannerImpressions", 0);
        int totalNativeImpressions = SettingManager.getInstance(context).getInt("totalNativeImpressions", 0);
        int totalBannerOpens = SettingManager.getInstance(context).getInt("totalBannerOpens", 0);
        int totalNativeOpens = SettingManager.getInstance(context).getInt("totalNativeOpens", 0);
        int totalInterstitials = SettingManager.getInstance(context).getInt("totalNumberOfInterstitials", 0);
        int consent = AdsLoader.getInstance(context).getConsentStatus(context);
        long currentPaidEventValue = SettingManager.getInstance(context).getLong("currentPaidEventValue", 0);
        summary += adFree;
        summary += ", " + coinCount;
        summary += ", " + starCount;
        summary += ", gp" + gamesPlayed;
        summary += ", op" + puzzlesMade;
        summary += ", pp" + puzzlesPurchased;
        summary += ", dp" + puzzlesDownloaded;
        summary += ", fp" + puzzlesFavListed;
        summary += ", cp" + coinsPurchased;
        summary += ", tp" + pieceCount;
        summary += ", tt" + secondsPlayed;
        summary += ", at" + lastAchievement;
        summary += ", d" + getDaysSinceFirstInstall();
        summary += ", tv" + computeTotalNominalValue();
        summary += ", rv" + computeRecentNominalValue();
        summary += ", co" + consent;
        summary += ", vi" + totalVideos;
        summary += ", bi" + totalBanners;
        summary += ", bim" + totalBannerImpressions;
        summary += ", bo" + totalBannerOpens;
        summary += ", nim" + totalNativeImpressions;
        summary += ", no" + totalNativeOpens;
        summary += ", bctr" + getBannerCtr();
        summary += ", nctr" + getNativeCtr();
        summary += ", ii" + totalInterstitials;
        summary += ", cv" + currentPaidEventValue;
        return summary;
    }

    /**
     * These four counters are only saved locally. No transaction is queued and no sync starts, so
     * they reach the server only in the extras of a later sync.
     */
    public void onPuzzleDownloaded() {
        ++puzzlesDownloaded;
        saveProgress();
    }

    public void onPuzzleFavorited() {
        ++puzzlesFavListed;
        saveProgress();
    }

    public void onOwnPuzzleMade() {
        ++puzzlesMade;
        saveProgress();
    }

    public void onPackPurchased() {
        ++puzzlesPurchased;
        saveProgress();
    }

    /**
     * Matching ignores case. A null packId throws on the first entry; the exception is logged and
     * false is returned.
     */
    public boolean isPackCompleted(String packId) {
        boolean done = false;
        try {
            if (completedPackIds != null) {
                for (int i = 0; i < completedPackIds.length(); i++) {
                    if (packId.equalsIgnoreCase(completedPackIds.getString(i))) {
                        done = true;
                        break;
                    }
                }
            }
        } catch (Exception err) {
            AppUtils.logException(err);
        }
        return done;
    }

    public void addCompletedPack(String packId) {
        if (completedPackIds != null) {
            // Appends without a duplicate check, then saves.
            completedPackIds.put(packId);
            saveProgress();
        }
    }

    /**
     * Reports TRUE only when the reply has a success key set to true. An unready session, a
     * missing key, a false value, a request error or a thrown exception all report FALSE. The
     * callback may be null.
     */
    public void checkServerAccount(final ResultCallback callback) {
        try {
            if (session.isCloudReady()) {
                ApiClient.checkAccount(session.getCloudAccount().getUniqueUserId(), new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (response != null && response.has("success")) {
                            boolean success = response.optBoolean("success", false);
                            if (success) {
                                if (callback != null) {
                                    callback.onResult(Boolean.TRUE);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onResult(Boolean.FALSE);
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.onResult(Boolean.FALSE);
                            }
                        }
                    }

                    @Override
                    public void onError(Exception error) {
                        if (callback != null) {
                            callback.onResult(Boolean.FALSE);
                        }
                    }
                });
            } else {
                if (callback != null) {
                    callback.onResult(Boolean.FALSE);
                }
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onResult(Boolean.FALSE);
            }
            AppUtils.logError("UserPuzzleProgress", e.getMessage());
        }
    }

    /**
     * Writes the whole state, not a delta, encrypted with userId, and replaces the file. Returns
     * false and logs if building, encrypting or writing throws.
     */
    public boolean saveProgress() {
        boolean success = false;
        try {
            JSONObject json = buildJson();
            if (json != null) {
                String data = json.toString();
                AppUtils.writeFile(filePath, AppUtils.encrypt(userId, data));
                success = true;
            }
        } catch (Exception e) {
            AppUtils.logError("UserPuzzleProgress", e.getMessage());
        }
        return success;
    }

    /**
     * Achievement ids must strictly increase: with lastAchievement at 5, itemId 5 is refused and 6
     * is accepted. A value of zero or less is also refused. Returns whether coins were granted.
     */
    public boolean awardAchievement(int value, String source, long itemId) {
        boolean awarded = false;
        if ((value > 0) && itemId > lastAchievement) {
            awarded = true;
            lastAchievement = itemId;
            coinCount = coinCount + value;
            // Queues two entries, the coin delta and the new achievement id. Queuing happens
            // before the save, so the file keeps them if the sync does not succeed.
            recordTransaction("coinCount", value);
            recordTransaction("lastAchievement", itemId);
            saveProgress();
            syncToServer(null);
            logVirtualCurrency("earn_virtual_currency", "coin", value);
            logAchievement("unlock_achievement", source, itemId);
        }
        return awarded;
    }

    /**
     * Clears balances, the queue, packs and completed puzzles, and starts a new transaction source
     * at sequence 0. Coins become 0, not the 3000 default. Lifetime counters such as gamesPlayed,
     * pieceCount and secondsPlayed are kept, and no sync is sent.
     */
    public void resetProgress() {
        adFree = false;
        coinCount = 0;
        starCount = 0;
        lastAchievement = 0;
        transactionSequenceId = 0;
        transactionSourceId = UUID.randomUUID().toString();
        progressTransactions = new JSONArray();
        completedPackIds = new JSONArray();
        completedPuzzles.clear();
        saveProgress();
    }

    /**
     * False until an ad callback or flagAdShown has run during this object's life.
     */
    public boolean isAdShown() {
        return adShownFlag;
    }

    public boolean isAdFree() {
        return adFree;
    }

    /**
     * Nothing changes, stars included, unless coins and time are both positive. Raises the shared
     * recentPuzzlesPlayed setting, which computeRecentNominalValue and the next startup's
     * resetRecentCounters read.
     */
    public void onPuzzleCompleted(int coins, int stars, int pieces, long timeInSeconds) {
        if (coins > 0 && timeInSeconds > 0) {
            coinCount = coinCount + coins;
            starCount = starCount + stars;
            gamesPlayed = gamesPlayed + 1;
            pieceCount = pieceCount + pieces;
            secondsPlayed = secondsPlayed + timeInSeconds;
            // Wall-clock time in milliseconds.
            lastGamePlayDate = new Date().getTime();
            int recentCount = SettingManager.getInstance(context).getInt("recentPuzzlesPlayed", 0);
            SettingManager.getInstance(context).putString("recentPuzzlesPlayed", String.valueOf(recentCount + 1));
            if (coins > 0) {
                recordTransaction("coinCount", coins);
            }
            if (stars > 0) {
                recordTransaction("starCount", stars);
            }
            saveProgress();
            // The sync is sent after the save, so a failed request leaves the change and its
            // queued transactions on disk.
            syncToServer(null);
            if (stars > 0) {
                logVirtualCurrency("earn_virtual_currency", "star", stars);
            }
            if (coins > 0) {
                logVirtualCurrency("earn_virtual_currency", "coin", coins);
            }
            // Runs after the increment, so the milestone sees the new count.
            logGameMilestone();
        }
    }

    /**
     * Values of zero or less are ignored; nothing is saved or logged.
     */
    public void addCoins(int value) {
        if (value > 0) {
            coinCount = coinCount + value;
            recordTransaction("coinCount", value);
            saveProgress();
            syncToServer(null);
            logVirtualCurrency("earn_virtual_currency", "coin", value);
        }
    }

    /**
     * adFree changes only together with a positive coin grant; a value of 0 leaves it unchanged.
     * Turning adFree off is logged as spending one adFree item.
     */
    public void addCoinsWithAdFree(int value, boolean isAdFree) {
        if (value > 0) {
            coinCount = coinCount + value;
            adFree = isAdFree;
            recordTransaction("coinCount", value);
            recordTransaction("adFree", isAdFree);
            saveProgress();
            syncToServer(null);
            logVirtualCurrency("earn_virtual_currency", "coin", value);
            if (isAdFree) {
                logVirtualCurrency("earn_virtual_currency", "adFree", 1);
            } else {
                logVirtualCurrency("spend_virtual_currency", "adFree", 1);
            }
        }
    }

    /**
     * Sends the absolute balances, the queued transactions and the completed puzzles, plus extras
     * with lifetime counters and ad figures. When the session is not ready it only reports FALSE.
     * The callback may be null, as in the calls made from this class.
     */
    public void syncToServer(final ResultCallback callback) {
        try {
            if (session.isCloudReady()) {
                int totalVideos = SettingManager.getInstance(context).getInt("totalNumberOfVideos", 0);
                int totalBanners = SettingManager.getInstance(context).getInt("totalNumberOfBanners", 0);
                int totalBannerImpressions = SettingManager.getInstance(context).getInt("totalBannerImpressions", 0);
                int totalNativeImpressions = SettingManager.getInstance(context).getInt("totalNativeImpressions", 0);
                int totalBannerOpens = SettingManager.getInstance(context).getInt("totalBannerOpens", 0);
                int totalNativeOpens = SettingManager.getInstance(context).getInt("totalNativeOpens", 0);
                int totalInterstitials = SettingManager.getInstance(context).getInt("totalNumberOfInterstitials", 0);
                int consent = AdsLoader.getInstance(context).getConsentStatus(context);
                long currentPaidEventValue = SettingManager.getInstance(context).getLong("currentPaidEventValue", 0);
                JSONObject payload = new JSONObject();
                payload.put("adFree", adFree);
                payload.put("coinCount", coinCount);
                payload.put("starCount", starCount);
                payload.put("lastAchievement", lastAchievement);
                payload.put("trSourceId", transactionSourceId);
                payload.put("transactions", progressTransactions);
                payload.put("completedPuzzles", completedPuzzles.toServerJson());
                payload.put("lastServerTime", completedPuzzles.getLastServerTime());
                JSONObject extras = new JSONObject();
                extras.put("ttlPlyCnt", gamesPlayed);
                extras.put("ownPuzzles", puzzlesMade);
                extras.put("purchaseCnt", puzzlesPurchased);
                extras.put("downloadCnt", puzzlesDownloaded);
                extras.put("favCnt", puzzlesFavListed);
                extras.put("ttlCoinPu", coinsPurchased);
                extras.put("ttlStarPu", starsPurchased);
                extras.put("playTime", secondsPlayed);
                extras.put("pieceCount", pieceCount);
                extras.put("lastPlDate", lastGamePlayDate);
                extras.put("age", getDaysSinceFirstInstall());
                extras.put("TNVal", computeTotalNominalValue());
                extras.put("RNVal", computeRecentNominalValue());
                extras.put("consent", consent);
                extras.put("video", totalVideos);
                extras.put("banner", totalBanners);
                extras.put("bannerImps", totalBannerImpressions);
                extras.put("nativeImps", totalNativeImpressions);
                extras.put("bannerOpn", totalBannerOpens);
                extras.put("nativeOpn", totalNativeOpens);
                extras.put("bannerCTR", getBannerCtr());
                extras.put("nativeCTR", getNativeCtr());
                extras.put("inters", totalInterstitials);
                extras.put("crValue", currentPaidEventValue);
                payload.put("extras", extras);
                // The payload string is built before the request, so transactions queued while it
                // is in flight are not in it; the captured id lets the reply handler detect them.
                final long sentSequenceId = transactionSequenceId;
                ApiClient.syncProgress(session.getCloudAccount().getUniqueUserId(), payload.toString(), new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // All three balance keys must be present, and no change may have been
                            // queued since this sync was sent. Otherwise the local state and the
                            // queue stay unchanged (a later sync sends them) and FALSE is reported.
                            if (response != null && response.has("adFree") && response.has("coinCount") && response.has("starCount")
                                    && sentSequenceId == transactionSequenceId) {
                                adFree = response.optBoolean("adFree", adFree);
                                coinCount = response.optInt("coinCount", coinCount);
                                starCount = response.optInt("starCount", starCount);
                                // lastAchievement is optional in the reply; when it is absent the
                                // local value stays.
                                lastAchievement = response.optLong("lastAchievement", lastAchievement);
                                // The reply's balances replace the local ones, so the entries sent
                                // with the request are removed from the queue.
                                progressTransactions = new JSONArray();
                                completedPuzzles.updateFromServer(response);
                                saveProgress();
                                if (callback != null) {
                                    callback.onResult(Boolean.TRUE);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onResult(Boolean.FALSE);
                                }
                            }
                        } catch (Exception err) {
                            if (callback != null) {
                                callback.onResult(Boolean.FALSE);
                            }
                            AppUtils.logError("UserPuzzleProgress", err.getMessage());
                        }
                    }

                    @Override
                    public void onError(Exception error) {
                        if (callback != null) {
                            callback.onResult(Boolean.FALSE);
                        }
                    }
                });
            } else {
                if (callback != null) {
                    callback.onResult(Boolean.FALSE);
                }
            }
        } catch (Exception err) {
            if (callback != null) {
                callback.onResult(Boolean.FALSE);
            }
            AppUtils.logError("UserPuzzleProgress", err.getMessage());
        }
    }

    public void addPuzzleRecord(String puzzleId, int puzzleSize, int coins, String packId, int stars, boolean rotationEnabled, long duration) {
        // Each record is saved at once. Calls with no puzzle size, no duration or an empty id are
        // dropped.
        if (completedPuzzles != null && puzzleSize > 0 && duration > 0 && puzzleId != null && puzzleId.length() > 0) {
            // No transaction is queued; the record goes to the server with
            // completedPuzzles.toServerJson on the next sync.
            completedPuzzles.addRecord(puzzleId, puzzleSize, coins, packId, stars, rotationEnabled, duration);
            saveProgress();
        }
    }

    /**
     * Ad counters live in SettingManager, not in the progress file, so resetProgress leaves them
     * unchanged.
     */
    public void onBannerOpened() {
        adShownFlag = true;
        int totalBannerOpens = SettingManager.getInstance(context).getInt("totalBannerOpens", 0);
        SettingManager.getInstance(context).putString("totalBannerOpens", String.valueOf(totalBannerOpens + 1));
        logPaidValueMilestone();
    }

    public void onBannerImpression() {
        adShownFlag = true;
        // Raises the total and recent banner counts used by the nominal values, and the impression
        // count used by the banner click rate.
        int totalBanners = SettingManager.getInstance(context).getInt("totalNumberOfBanners", 0);
        int recentBanners = SettingManager.getInstance(context).getInt("recentNumberOfBanners", 0);
        int totalBannerImpressions = SettingManager.getInstance(context).getInt("totalBannerImpressions", 0);
        SettingManager.getInstance(context).putString("totalNumberOfBanners", String.valueOf(totalBanners + 1));
        SettingManager.getInstance(context).putString("recentNumberOfBanners", String.valueOf(recentBanners + 1));
        SettingManager.getInstance(context).putString("totalBannerImpressions", String.valueOf(totalBannerImpressions + 1));
        logPaidValueMilestone();
    }

    /**
     * Each interstitial counts as 1/3 of a video in the nominal values.
     */
    public void onInterstitialShown() {
        adShownFlag = true;
        int totalInterstitials = SettingManager.getInstance(context).getInt("totalNumberOfInterstitials", 0);
        int recentInterstitials = SettingManager.getInstance(context).getInt("recentNumberOfInterstitials", 0);
        SettingManager.getInstance(context).putString("totalNumberOfInterstitials", String.valueOf(totalInterstitials + 1));
        SettingManager.getInstance(context).putString("recentNumberOfInterstitials", String.valueOf(recentInterstitials + 1));
        logPaidValueMilestone();
    }

    public void onNativeOpened() {
        adShownFlag = true;
        int totalNativeOpens = SettingManager.getInstance(context).getInt("totalNativeOpens", 0);
        SettingManager.getInstance(context).putString("totalNativeOpens", String.valueOf(totalNativeOpens + 1));
        logPaidValueMilestone();
    }

    /**
     * A native impression also raises the total and recent banner counts, so it weighs 1/25 of a
     * video in the nominal values. Separately it raises totalNativeImpressions for the click
     * rates.
     */
    public void onNativeImpression() {
        adShownFlag = true;
        int totalBanners = SettingManager.getInstance(context).getInt("totalNumberOfBanners", 0);
        int recentBanners = SettingManager.getInstance(context).getInt("recentNumberOfBanners", 0);
        int totalNativeImpressions = SettingManager.getInstance(context).getInt("totalNativeImpressions", 0);
        SettingManager.getInstance(context).putString("totalNumberOfBanners", String.valueOf(totalBanners + 1));
        SettingManager.getInstance(context).putString("recentNumberOfBanners", String.valueOf(recentBanners + 1));
        SettingManager.getInstance(context).putString("totalNativeImpressions", String.valueOf(totalNativeImpressions + 1));
        logPaidValueMilestone();
    }

    /**
     * Checks the video milestones, which in turn run the paid-value check.
     */
    public void onVideoWatched() {
        adShownFlag = true;
        int totalVideos = SettingManager.getInstance(context).getInt("totalNumberOfVideos", 0);
        int recentVideos = SettingManager.getInstance(context).getInt("recentNumberOfVideos", 0);
        SettingManager.getInstance(context).putString("totalNumberOfVideos", String.valueOf(totalVideos + 1));
        SettingManager.getInstance(context).putString("recentNumberOfVideos", String.valueOf(recentVideos + 1));
        logVideoMilestone();
    }

    /**
     * Raises only the purchased total; coinCount stays the same, and nothing is queued or synced.
     */
    public void addPurchasedCoins(int value) {
        if (value > 0) {
            coinsPurchased = coinsPurchased + value;
            saveProgress();
        }
    }

    /**
     * The balance stops at zero locally, but the queue entry holds the full negative amount:
     * spending 50 from a balance of 30 leaves 0 and queues -50.
     */
    public void spendCoins(int value) {
        if (value > 0) {
            coinCount = coinCount - value;
            if (coinCount < 0) {
                coinCount = 0;
            }
            recordTransaction("coinCount", -value);
            saveProgress();
            syncToServer(null);
            logVirtualCurrency("spend_virtual_currency", "coin", value);
        }
    }

    /**
     * Returns null when there is no collection.
     */
    public List<CompletionRecord> getCompletedPuzzleList() {
        if (completedPuzzles != null) {
            return completedPuzzles.getRecords();
        }
        return null;
    }

    /**
     * On sign-out the queued transactions of the account are dropped, so none reaches another one.
     */
    public void onCloudDisconnected() {
        // The sequence id is kept, so ids keep rising after a later sign-in.
        progressTransactions = new JSONArray();
        saveProgress();
    }

    public long getSecondsPlayed() {
        return secondsPlayed;
    }

    public int getCoinCount() {
        return coinCount;
    }

    public int getStarCount() {
        return starCount;
    }

    public long getLastAchievement() {
        return lastAchievement;
    }
    /**
     * Lets callers outside the ad callbacks mark that an ad was shown.
     */
    public void flagAdShown() {
        adShownFlag = true;
    }
}

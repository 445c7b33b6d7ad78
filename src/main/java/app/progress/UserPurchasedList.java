/*
 * Keeps the purchased items of one list in a PurchaseStore and syncs them with the server through
 * ApiClient whenever the session reports cloud readiness. An item whose server timestamp is 0
 * counts as not yet synced. Uploads send those items and stamp them with the returned server time.
 * Refreshes send them together with the newest known timestamp and merge whatever the server
 * returns into the store. Confirming a purchase verifies its token first and only then removes
 * matching entries. Every callback receives a Boolean, and server or parsing failures are reported
 * as false rather than thrown.
 */
package app.progress;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import api.ApiClient;
import app.core.AppUtils;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

public class UserPurchasedList {

    private Context context;
    private PurchaseStore store;
    private String listId;
    /**
     * Supplies the cloud readiness and the account id used by every server call.
     */
    private PuzzleListDatabase session;

    public UserPurchasedList(Context context, String listId, PuzzleListDatabase session)
    {
        this.context = context;
        this.listId = listId;
        this.store = new PurchaseStore(context, listId);
        this.session = session;
    }

    /**
     * Largest server timestamp among the stored purchases, or 0 when none are synced; for
     * timestamps 0, 1500 and 1200 it returns 1500, which refreshPurchases sends as the point to
     * fetch from.
     */
    private long maxTimestamp() {
        long t = 0;
        for (PuzzleItem item : this.getPurchases()) {
            if (item.getServerTimestamp() > t) {
                t = item.getServerTimestamp();
            }
        }
        return t;
    }

    /**
     * Serializes only unsynced items, those still at timestamp 0; if serialization throws, the
     * exception is logged and the initial body is returned.
     */
    private String unsyncedPurchasesJson() {
        String body = "";
        try {
            JSONArray purchasedJson = new JSONArray();
            for (PuzzleItem item : this.getPurchases()) {
                if (item.getServerTimestamp() == 0) {
                    purchasedJson.put(item.toJson(false));
                }
            }
            body = purchasedJson.toString();
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
        return body;
    }

    // if in cloud mode, ask the server if the token is valid
    // otherwise, assume the token is valid
    private void checkPurchase(String token, ResultCallback callback) {
        // Any exception, including one from reading the cloud account, reports false to the
        // callback.
        try {
            if (session.isCloudReady()) {
                // The server's answer passes straight through to the callback; a network or server
                // error becomes false.
                ApiClient.verifyPurchase(session.getCloudAccount().getUniqueUserId(), token, new ApiClient.BooleanCallback() {
                    @Override
                    public void onError(Exception ex) {
                        if (AppUtils.isDebugMode()) {
                            AppUtils.logInfo("UserPurchasedList", ex.getMessage());
                        }
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }

                    @Override
                    public void onResult(boolean verified) {
                        if (callback != null) {
                            callback.onResult(verified);
                        }
                    }
                });
            } else if (callback != null) {
                callback.onResult(true);
            }
        } catch (Exception ex) {
            AppUtils.logInfo("UserPurchasedList", ex.getMessage());
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * When the session is not cloud-ready, or building the request throws, the callback is never
     * invoked.
     */
    private void uploadUnsynced(ResultCallback callback) {
        try {
            if (session.isCloudReady()) {
                String body = unsyncedPurchasesJson();
                ApiClient.uploadPurchases(session.getCloudAccount().getUniqueUserId(), body, new ApiClient.ApiCallback() {
                    @Override
                    public void onError(Exception ex) {
                        if (AppUtils.isDebugMode()) {
                            AppUtils.logInfo("UserPurchasedList", ex.getMessage());
                        }
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            if (result != null && result.has("serverTimestamp")) {
                                // Only a positive server time counts as success; a missing or zero
                                // value reports false without changing any item.
                                long serverTime = result.optLong("serverTimestamp", 0);
                                if (serverTime > 0) {
                                    // Every item still at 0 takes the same server time and the
                                    // store is saved once, so the next refresh asks only for
                                    // purchases after that time.
                                    for (PuzzleItem item : getPurchases()) {
                                        if (item.getServerTimestamp() == 0) {
                                            item.setServerTimestamp(serverTime);
                                        }
                                    }
                                    store.save();
                                    if (callback!=null) {
                                        callback.onResult(true);
                                    }
                                }
                                else if (callback!=null) {
                                    callback.onResult(false);
                                }
                            }
                            else if (callback!=null) {
                                callback.onResult(false);
                            }
                        } catch (Exception e) {
                            if (callback!=null) {
                                callback.onResult(false);
                            }
                            AppUtils.logInfo("UserPurchasedList", e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            AppUtils.logInfo("UserPurchasedList", e.getMessage());
        }
    }

    /**
     * The purchase is saved locally before the upload, so it persists when the device is offline
     * or the upload fails; the null callback discards the upload result.
     */
    public void addPurchase(PuzzleItem purchase) {
        store.addItem(purchase, true);
        store.save();
        uploadUnsynced(null);
    }

    /**
     * Clears only the local store; nothing is sent to the server.
     */
    public void resetPurchases()
    {
        store.clear();
        store.save();
    }

    /**
     * Reports true only when the merge changed the number of stored purchases. With 4 stored and a
     * returned item that grows the store to 5, the result is true; an empty array leaves the count
     * unchanged and reports false. Without cloud readiness it reports false at once.
     */
    public void refreshPurchases(ResultCallback callback) {
        try {
            if (session.isCloudReady()) {
                long lastSyncTime = maxTimestamp();
                // Local unsynced items travel in the request body of the same fetch.
                String body = unsyncedPurchasesJson();
                ApiClient.fetchPurchases(session.getCloudAccount().getUniqueUserId(), body, lastSyncTime, new ApiClient.JsonArrayCallback() {
                    @Override
                    public void onError(Exception ex) {
                        AppUtils.logInfo("UserPurchasedList", ex.getMessage());
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray purchases) {
                        try {
                            if (purchases != null) {
                                // Counted before merging so the result can show whether the merge
                                // changed the store.
                                int countBefore = getPurchases().size();
                                for (int x = 0; x < purchases.length(); x++) {
                                    JSONObject purchase = purchases.getJSONObject(x);
                                    if (purchase != null) {
                                        PuzzleItem item = PuzzleItem.fromJson(purchase);
                                        if (item != null) {
                                            store.addItem(item, true);
                                        }
                                    }
                                }
                                if (purchases.length() > 0) {
                                    store.save();
                                }
                                int countAfter = getPurchases().size();
                                if (countAfter != countBefore) {
                                    if (callback != null) {
                                        callback.onResult(true);
                                    }
                                } else if (callback != null) {
                                    callback.onResult(false);
                                }
                            } else if (callback != null) {
                                callback.onResult(false);
                            }
                        } catch (Exception e) {
                            if (callback != null) {
                                callback.onResult(false);
                            }
                            AppUtils.logInfo("UserPurchasedList", e.getMessage());
                        }
                    }
                });
            } else if (callback != null) {
                callback.onResult(false);
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onResult(false);
            }
            AppUtils.logInfo("UserPurchasedList", e.getMessage());
        }
    }

    public ArrayList<PuzzleItem> getPurchases() {
        return store.getAll();
    }

    public List<PuzzleItem> queryPurchases(String itemId, boolean isAllAccess) {
        return store.getByKey(itemId, isAllAccess);
    }

    /**
     * Removes entries keyed by the token only after checkPurchase approves it. Without cloud
     * readiness the token is assumed valid, so the removal happens locally. The callback gets true
     * only when the store reported a change, and false for a rejected token or a non-Boolean
     * result.
     */
    public void confirmPurchase(String token, boolean isSubscription, ResultCallback callback) {
        checkPurchase(token, new ResultCallback() {
            @Override
            public void onResult(Object resultObj) {
                if (resultObj instanceof Boolean) {
                    boolean isOk = (Boolean) resultObj;
                    if (isOk && store != null) {
                        boolean updated = store.removeByKey(token, isSubscription);
                        if (updated) {
                            store.save();
                        }
                        if (callback != null) {
                            callback.onResult(updated);
                        }
                    } else if (callback != null) {
                        callback.onResult(false);
                    }
                } else if (callback != null) {
                    callback.onResult(false);
                }
            }
        });
    }
}

/*
 * Keeps the app's settings in a private SharedPreferences store. Each key is upper-cased and
 * passed through AppUtils.encodeKey, and each value is encrypted with a per-device value key. The
 * single instance is built on first request: the constructor derives a seed, loads or creates the
 * value key, copies data from older stores while the current one has no config flag, then writes
 * first-run defaults. Writes collect in an in-memory pending map that reads check before the
 * store. They reach disk when ten are queued, on every write while the instance is not ready, or
 * when flush is called.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SettingManager {

    /**
     * Shared by every caller once created; a later getInstance call ignores the context and flag
     * it is given.
     */
    private static SettingManager instance;
    public static boolean hasInstance() {
        if(instance != null)
            return true;
        return false;
    }
    /**
     * Kept for the build number and user-property calls made in initDefaults.
     */
    private Context appContext;

    /**
     * Preference file names: prefsName is the only store read and written after startup, while the
     * other three are only read as migration sources in openAndMigrate, encryptedPrefsName through
     * openPrefs.
     */
    private String legacyPrefsName = "3927475935";
    private String encryptedPrefsName = "4038586046";
    private String oldPrefsName = "6250708268";
    private String prefsName = "7361819379";
    /**
     * Set in the constructor before any store is opened; it protects the value key and decrypts
     * legacy entries and the old store's token.
     */
    private String cipherSeed = "";
    /**
     * Encrypts and decrypts every setting value in prefs; it stays "" if loadDeviceKey fails.
     */
    private String valueKey = "";
    private SharedPreferences prefs = null;
    /**
     * While false, shouldFlush forces every putString to commit at once instead of batching.
     */
    private boolean ready = false;

    /**
     * Upper-cased key to latest unsaved value; cleared only after a commit that did not throw.
     */
    private HashMap<String, String> pendingWrites = new HashMap<String, String>();
    /**
     * Keeps flush from starting a second flushPending while one is running.
     */
    private boolean flushing = false;

    /**
     * Returns null only when no instance exists yet and the context is null; otherwise the
     * existing or newly created ready instance.
     */
    public static SettingManager getInstance(Context appCtx)
    {
        if(instance == null && appCtx != null) {
            instance = new SettingManager(appCtx, true);
            AppUtils.logDebug("SettingManager", "new instance made");
        } else if(instance == null && appCtx == null) {
            AppUtils.logDebug("SettingManager", "getInstance -> NO instance & NO context");
        }
        return instance;
    }

    /**
     * The flag takes effect only if this call creates the instance; an existing instance keeps the
     * ready state it was built with.
     */
    public static SettingManager getInstanceWithFlag(Context appCtx, boolean isReady) {
        if(instance == null && appCtx != null)
        {
            instance = new SettingManager(appCtx, isReady);
            AppUtils.logDebug("SettingManager", "new instance made 2");
        }
        else if(instance == null && appCtx == null)
        {
            AppUtils.logDebug("SettingManager", "getInstance -> NO instance & NO context 2");
        }
        return instance;
    }

    /**
     * The order matters: cipherSeed must exist before openAndMigrate, because loadDeviceKey uses
     * it for the value key, and prefs must be set before initDefaults reads and writes through
     * getRaw and putString.
     */
    private SettingManager(Context appCtx, boolean isReady) {
        appContext = appCtx;
        cipherSeed = "CIPHER_SEED_PLACEHOLDER";
        cipherSeed += AppUtils.getDeviceSeed(appContext);

        prefs = openAndMigrate(appCtx);

        initDefaults(isReady);
    }

    // Opens the current settings store and, if it has no config yet, copies the values over from older stores.
    private SharedPreferences openAndMigrate(Context appCtx) {
        // loadDeviceKey runs before any migration, so valueKey is ready to re-encrypt copied
        // values; it also writes its own entry here, which is why the config flag, not the store's
        // size, decides whether migration is needed.
        SharedPreferences currentPrefs = appCtx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        valueKey = loadDeviceKey(currentPrefs);

        if(currentPrefs != null) {
            try {
                // Built the same way putString builds keys, so it matches the "HASCONFIG" entry
                // that initDefaults writes on first run.
                String configKey = AppUtils.encodeKey(("hasConfig").toUpperCase(Locale.ROOT), null);
                String configFlag = currentPrefs.getString(configKey, "");
                if(configFlag != null && configFlag.length() > 0) {
                    return currentPrefs;
                } else {
                    // Legacy entries: the key is decrypted with cipherSeed and the value with
                    // cipherSeed followed by the decrypted key.
                    SharedPreferences legacyPrefs = appCtx.getSharedPreferences(legacyPrefsName, Context.MODE_PRIVATE);
                    Map<String, ?> legacyPairs = legacyPrefs.getAll();
                    if(legacyPairs != null && legacyPairs.size() > 0) {
                        SharedPreferences.Editor target = currentPrefs.edit();
                        for(Map.Entry<String, ?> entry : legacyPairs.entrySet()) {
                            if(entry.getValue() != null && entry.getKey() != null) {
                                String decKey = AppUtils.decryptLegacy(cipherSeed, entry.getKey());
                                String decValue = AppUtils.decryptLegacy(cipherSeed + decKey, entry.getValue().toString());
                                // Entries whose key does not decrypt to text are skipped; the
                                // value is re-encrypted under valueKey and an upper-cased, encoded
                                // key.
                                if(decKey != null && decKey.length() > 0) {
                                    target.putString(AppUtils.encodeKey(decKey.toUpperCase(Locale.ROOT), null), AppUtils.encrypt(valueKey, decValue));
                                }
                            }
                        }
                        // A synchronous commit, so migrated values, including a migrated config
                        // flag, are readable when initDefaults checks hasConfig.
                        target.commit();
                    } else {
                        // Tried only when the legacy store is empty.
                        SharedPreferences oldPrefs = appCtx.getSharedPreferences(oldPrefsName, Context.MODE_PRIVATE);
                        Map<String, ?> oldPairs = oldPrefs.getAll();
                        if(oldPairs != null && oldPairs.size() > 0) {
                            // The old store's entries are decrypted with a token kept inside that
                            // store; with no token nothing is copied.
                            String oldToken = readInstallToken(oldPrefs);
                            if(oldToken.length() > 0) {
                                SharedPreferences.Editor target = currentPrefs.edit();
                                for(Map.Entry<String, ?> entry : oldPairs.entrySet()) {
                                    String decKey = AppUtils.decryptLegacy(oldToken, entry.getKey());
                                    if (decKey != null && decKey.length() > 0) {
                                        String decValue = AppUtils.decryptLegacy(oldToken + decKey, entry.getValue().toString());
                                        // Unlike the legacy branch, entries whose value decrypts
                                        // to "" are dropped here.
                                        if(decValue != null && decValue.length() > 0) {
                                            target.putString(AppUtils.encodeKey(decKey.toUpperCase(Locale.ROOT), null), AppUtils.encrypt(valueKey, decValue));
                                        }
                                    }
                                }
                                target.commit();
                            }
                        } else {
                            // Tried only when both the legacy and old stores are empty.
                            SharedPreferences v1Prefs = openPrefs(appCtx);
                            Map<String, ?> v1Pairs = v1Prefs.getAll();
                            // Needs at least three entries; with two or fewer nothing is copied
                            // and the current store is returned, so first-run defaults follow.
                            if(v1Pairs != null && v1Pairs.size() > 2) {
                                SharedPreferences.Editor target = currentPrefs.edit();
                                for(Map.Entry<String, ?> entry : v1Pairs.entrySet()) {
                                    // Entries in this store are decoded with AppUtils.decodeValue
                                    // and no seed.
                                    String decKey = AppUtils.decodeValue(entry.getKey(), null);
                                    String decValue = AppUtils.decodeValue(entry.getValue().toString(), null);
                                    if(decKey != null && decKey.length() > 0) {
                                        target.putString(AppUtils.encodeKey(decKey.toUpperCase(Locale.ROOT), null), AppUtils.encrypt(valueKey, decValue));
                                    }
                                }
                                target.commit();
                            } else {
                                return currentPrefs;
                            }
                        }
                    }
                }
            } catch(Exception ex) { AppUtils.logException(ex); }
        }
        // Reached after a copy or after an exception, which is logged; source stores are never
        // cleared or rewritten.
        return currentPrefs;
    }

    /**
     * Chooses the source store for the last migration branch, returning an encrypted store only
     * when it already holds entries.
     */
    private SharedPreferences openPrefs(Context appCtx) {
        SharedPreferences encryptedPrefs = null;
        SharedPreferences chosenPrefs = null;
        try {
            if(Build.VERSION.SDK_INT >= 23) {
                // On API 23 and later the master key comes from MasterKeys with an AES256-GCM
                // spec; keys use AES256-SIV and values AES256-GCM.
                String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
                encryptedPrefs = EncryptedSharedPreferences.create(encryptedPrefsName, masterKeyAlias, appCtx,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
                Map<String, ?> items = encryptedPrefs.getAll();
                // An empty encrypted store is not used, so the code falls through to the plain
                // file of the same name.
                if(items != null && items.size() != 0) {
                    chosenPrefs = encryptedPrefs;
                }
            } else {
                chosenPrefs = appCtx.getSharedPreferences(encryptedPrefsName, Context.MODE_PRIVATE);
            }
        } catch(Exception ex) { AppUtils.logException(ex); }
        // Also the path taken when key creation or opening throws, so a usable store is always
        // returned.
        if(chosenPrefs == null) {
            chosenPrefs = appCtx.getSharedPreferences(encryptedPrefsName, Context.MODE_PRIVATE);
        }
        return chosenPrefs;
    }

    /**
     * Returns the decrypted token, or "" when the store is null, the entry is missing or
     * decryption throws.
     */
    private String readInstallToken(SharedPreferences p) {
        String token = "";
        if(p != null) {
            try {
                String legacyKey = "2igPvk70tA6lqsMGDSV_jFcJzjmabwZ6UbYD9J4n7hs=";
                String encToken = p.getString(legacyKey, "");
                // The entry is read under a fixed, already-encoded key and decrypted with
                // cipherSeed.
                if(encToken.length() > 0) {
                    token = AppUtils.decryptLegacy(cipherSeed, encToken);
                }
            } catch(Exception ex) { AppUtils.logException(ex); }
        }
        return token;
    }

    /**
     * Returns the value key, creating and saving one on the first run; it returns "" if anything
     * throws.
     */
    private String loadDeviceKey(SharedPreferences p) {
        String key = "";
        if(p != null) {
            try {
                // This key is encoded without upper-casing, unlike the keys that putString writes.
                String slotKey = AppUtils.encodeKey("deviceSettingsKey", null);
                String cached = p.getString(slotKey, "");
                if(cached.length() == 0) {
                    byte[] randomBytes = new byte[16];
                    new SecureRandom().nextBytes(randomBytes);
                    // The 16 random bytes become an unsigned hex string of at most 32 characters;
                    // BigInteger drops leading zeros, so a first byte of 0x0a yields 31
                    // characters.
                    key = new BigInteger(1, randomBytes).toString(16);
                    SharedPreferences.Editor e = p.edit();
                    e.putString(slotKey, AppUtils.encrypt(cipherSeed, key));
                    // Committed at once, so the key is stored before any value is encrypted with
                    // it.
                    e.commit();
                } else {
                    key = AppUtils.decrypt(cipherSeed, cached);
                }
            } catch(Exception ex) { AppUtils.logException(ex); }
        }
        return key;
    }

    /**
     * Sets ready first, because putString consults it to decide whether each default is committed
     * at once.
     */
    private void initDefaults(boolean isReady) {
        ready = isReady;
        // getBoolean returns false for anything other than "true" or "1", so the defaults are
        // written when the flag is missing or unreadable.
        if(!getBoolean("hasConfig", false)) {
            // With ready true, these eleven new values batch up: queuing the tenth triggers a
            // flush of ten, and the rest wait for the next flush.
            putString("hasConfig", "true");
            putString("firstInstallBuildNo", String.valueOf(AppUtils.getBuildNumber(appContext)));
            putString("firstInstallDate", "" + (new Date()).getTime());
            AppUtils.setUserProperty(appContext, "firstInstallBuildNo", String.valueOf(AppUtils.getBuildNumber(appContext)));
            DateFormat fmt = DateFormat.getDateInstance(DateFormat.SHORT, Locale.UK);
            String dateStr = fmt.format((new Date()).getTime());
            AppUtils.setUserProperty(appContext, "installation_date", dateStr);
            putString("isInGameVibrationEffectsOn", "false");
            putString("board_background_image_path", "assets/backgroundTiles/board_tile_1.jpg");
            putString("enableFirstTemplatedTutorial", "true");
            putString("fullScreenPuzzleCompletion", "true");
            putString("showNextBarTemplatedTutorial", "true");
            putString("allowSpinnerView", "true");
            putString("isSpinnerViewEnabled", "false");
            putString("isInGameBackgroundMusicOn", "false");
        }
        // Counts ready instance creations: a stored "4" becomes "5", and a missing or non-numeric
        // value restarts at 1.
        if(ready) {
            int usage = getInt("appUsageCounter", 0);
            ++usage;
            putString("appUsageCounter", String.valueOf(usage));
            AppUtils.setUserProperty(appContext, "reward_notification", "V1");
            AppUtils.setUserProperty(appContext, "is_tablet_device", String.valueOf(AppUtils.isTablet(appContext)));
        }
    }

    /**
     * Keys are upper-cased locale-independently (Locale.ROOT), so "hasConfig" and "HASCONFIG" are the same
     * setting. Returns null when the key is absent, stored as "", or fails to decrypt.
     */
    private synchronized Object getRaw(String rawKey) {
        Object item = null;
        try {
            // Pending writes are checked first, so a value put but not yet flushed is returned
            // even if it is "".
            String key = rawKey.toUpperCase(Locale.ROOT);
            if(pendingWrites.size() > 0 && pendingWrites.containsKey(key)) {
                item = pendingWrites.get(key);
            }
            // Falls back to the store only when the key has no non-null pending value.
            if(item == null && hasKey(key)) {
                String storeKey = AppUtils.encodeKey(key, null);
                String stored = prefs.getString(storeKey, "");
                if(stored.length() > 0) {
                    item = AppUtils.decrypt(valueKey, stored);
                }
            }
        } catch(Exception ex) { item = null; }
        return item;
    }

    /**
     * Commits every pending entry in one editor, encrypting values under valueKey, and logs the
     * commit duration and the time since flushTime.
     */
    private synchronized void flushPending(long flushTime) {
        try {
            if(pendingWrites.size() > 0) {
                SharedPreferences.Editor e = prefs.edit();
                for(String k : pendingWrites.keySet()) {
                    e.putString(AppUtils.encodeKey(k, null), AppUtils.encrypt(valueKey, pendingWrites.get(k)));
                }
                long writeStart = (new Date()).getTime();
                int count = pendingWrites.size();
                e.commit();
                // Cleared only after commit returns; if anything throws earlier, the entries stay
                // queued for the next flush.
                pendingWrites.clear();
                long writeEnd = (new Date()).getTime();
                AppUtils.logDebug("SettingManager", "saveCommitWaitingList *end* commitDiff: " + (writeEnd - writeStart) +
                        " size: " + count + " flushDiff: " + (writeEnd - flushTime));
            }
        } catch(Exception ex) { }
    }

    /**
     * Example: with ready true and nine keys pending, queuing a tenth distinct key makes the size
     * 10 and triggers a flush.
     */
    private boolean shouldFlush(String key) {
        int threshold = 10;
        if(pendingWrites.size() >= threshold || !ready) {
            return true;
        }
        return false;
    }

    /**
     * No-op when nothing is pending or a flush is already running.
     */
    public void flush() {
        try {
            if(pendingWrites.size() > 0 && !flushing) {
                long since = (new Date()).getTime();
                flushing = true;
                flushPending(since);
                flushing = false;
            }
        } catch(Exception ex) { }
    }

    /**
     * Example: " TRUE " trims and lowers to "true" and gives true, "1" gives true, and "yes" gives
     * false rather than the fallback.
     */
    public boolean getBoolean(String key, boolean fallback) {
        boolean result = fallback;
        try {
            Object item = getRaw(key);
            if(item != null) {
                String sVal = item.toString().trim().toLowerCase(Locale.getDefault());
                result = sVal.equals("true") || sVal.equals("1");
            }
        } catch(Exception ex) { result = fallback; }
        return result;
    }

    /**
     * A stored value that does not parse, such as "abc", returns the fallback.
     */
    public double getDouble(String key, double fallback) {
        double result = fallback;
        try {
            Object item = getRaw(key);
            if(item != null) {
                result = Double.parseDouble(item.toString());
            }
        } catch(Exception ex) { result = fallback; }
        return result;
    }

    /**
     * Integer.parseInt rejects values such as "12.5" or " 3", so these return the fallback.
     */
    public int getInt(String key, int fallback) {
        int result = fallback;
        try {
            Object item = getRaw(key);
            if(item != null) {
                result = Integer.parseInt(item.toString());
            }
        } catch(Exception ex) { result = fallback; }
        return result;
    }

    /**
     * Values outside the long range or with a decimal point fail to parse and return the fallback.
     */
    public long getLong(String key, long fallback) {
        long result = fallback;
        try {
            Object item = getRaw(key);
            if(item != null) {
                result = Long.parseLong(item.toString());
            }
        } catch(Exception ex) { result = fallback; }
        return result;
    }

    /**
     * A stored "" is treated by getRaw as absent, so the fallback is returned.
     */
    public String getString(String key, String fallback) {
        String result = fallback;
        try {
            Object item = getRaw(key);
            if(item != null) {
                result = item.toString();
            }
        } catch(Exception ex) { result = fallback; }
        return result;
    }

    /**
     * Checks only the committed store, so a key that is only in pendingWrites returns false.
     */
    public synchronized boolean hasKey(String rawKey) {
        String key = rawKey.toUpperCase(Locale.ROOT);
        String storeKey = AppUtils.encodeKey(key, null);
        String found = prefs.getString(storeKey, "");
        return found.length() > 0;
    }

    /**
     * Writes the same value only once: an unchanged value is skipped, so it adds nothing to the
     * pending count.
     */
    public synchronized void putString(String rawKey, String value) {
        try {
            // Sentinel fallback so that a missing key never equals the new value
            String fallback = "b9940ea0db9bc58ac5cf6fe1fe3e57cd1";
            if(getString(rawKey, fallback).equals(value)) {
                return;
            }
            String key = rawKey.toUpperCase(Locale.ROOT);
            pendingWrites.put(key, value);
            if(shouldFlush(key)) {
                flush();
            }
        } catch(Exception ex) { }
    }
    
    /**
     * Decrypts a built-in constant with AppUtils.decryptLegacy and returns "" if that throws.
     */
    public String getSecretSeed() {
        String seedVal = "";
        try {
            String key = "SECRET_KEY_PLACEHOLDER";
            String encVal = "WUxZjI0odF3et3PtnLhH_hPHiGslwNk_QPxR8K90wKojBOT6aJ_cz2qSbnLBn-odF";
            encVal += "C19_I85hRxWDiD_4oTNmjUTx3Op8EG-zNkz5oioCriMxEzEhdZAjGcq2E7KVYYr8yAGTZ6TZ7tTkYCqC0rZCw5MI";
            encVal += "JMat5_vBAW2hswsKBuQFZ4Sisy2Pja1037fBNuMWlhEzjxOcu5RnLv1TZj9OrACVQBWZT0c9yGIJI1NS1Lbx0FrO";
            encVal += "93h4RvogIaiHslCCLVRVk7AelspWJG7L-A5Ok4lHKNG1avolSdpweByC_hGMCpiKLelkTYWFEFVfrmtzMggmk_6M";
            encVal += "SixKqiXH_Wp1J-zkJZCpFGLumIiUjSWHkGjPaTy5e4ccxJhR0I9wCgPvZmiSTAEm_Pyo_Wc23NMZXJq_ooEVNawt";
            encVal += "PZMP545r3OOQBFJCYVOu8BFkMrUF2Zf5cqcuzFTjPG_zLf5kOUOlc7ljley2n0aZ358Fsb1hr0IMHLtfNU7jvVX6";
            encVal += "v3Ijrk11b7DzkH0sxtdF5nQ6WdA6A==";
            seedVal = AppUtils.decryptLegacy(key, encVal);
        } catch(Exception ex) { seedVal = ""; }
        return seedVal;
    }

}

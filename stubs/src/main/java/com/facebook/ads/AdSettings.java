package com.facebook.ads;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** Stand-in for com.facebook.ads.AdSettings (Facebook Audience Network): test settings, kept in memory. */
public class AdSettings {
    /**
     * Both settings are only stored here; nothing in this stub reads them.
     */
    private static boolean debugBuild = false;
    private static final Set<String> testDevices = new HashSet<>();

    private AdSettings() {
    }

    public static void setDebugBuild(boolean isDebug) {
        debugBuild = isDebug;
    }

    public static void addTestDevices(Collection<String> deviceHashes) {
        testDevices.addAll(deviceHashes);
    }
}

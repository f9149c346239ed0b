/*
 * Stand-in for the Kontakt.io BLE beacon SDK (a device SDK no registry serves here), written from
 * this app's callers only. The radio is the device: a scan reports the beacons listed in the
 * system property "stubs.beacons" (uid:name:distance, comma separated), none when it is unset.
 */
package com.kontakt.sdk.android.common;

import com.kontakt.sdk.android.common.log.LogLevel;

public final class KontaktSDK {
    private static final KontaktSDK INSTANCE = new KontaktSDK();

    /**
     * Ignores the key; the SDK keeps it for its cloud API.
     */
    public static KontaktSDK initialize(String apiKey) {
        return INSTANCE;
    }

    public KontaktSDK setDebugLoggingEnabled(boolean enabled) {
        return this;
    }

    public KontaktSDK setLogLevelEnabled(LogLevel level, boolean enabled) {
        return this;
    }
}

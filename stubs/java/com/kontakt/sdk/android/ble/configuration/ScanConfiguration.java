/*
 * Stand-in for the Kontakt.io BLE beacon SDK (a device SDK no registry serves here), written from
 * this app's callers only. The radio is the device: a scan reports the beacons listed in the
 * system property "stubs.beacons" (uid:name:distance, comma separated), none when it is unset.
 */
package com.kontakt.sdk.android.ble.configuration;

import com.kontakt.sdk.android.ble.configuration.scan.ScanMode;

public final class ScanConfiguration {
    /**
     * Setters here discard their values; the SDK applies them to scans.
     */
    public ScanConfiguration scanMode(ScanMode mode) {
        return this;
    }

    public ScanConfiguration scanPeriod(ScanPeriod period) {
        return this;
    }

    public ScanConfiguration activityCheckConfiguration(ActivityCheckConfiguration configuration) {
        return this;
    }
}

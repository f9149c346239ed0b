/*
 * Stand-in for the Kontakt.io BLE beacon SDK (a device SDK no registry serves here), written from
 * this app's callers only. The radio is the device: a scan reports the beacons listed in the
 * system property "stubs.beacons" (uid:name:distance, comma separated), none when it is unset.
 */
package com.kontakt.sdk.android.ble.manager;

import android.content.Context;

import com.kontakt.sdk.android.ble.configuration.ScanConfiguration;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.ble.manager.listeners.ScanStatusListener;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

public class ProximityManager implements ProximityManagerContract {
    private final ScanConfiguration configuration = new ScanConfiguration();
    private IBeaconListener beaconListener;
    private ScanStatusListener statusListener;
    private boolean scanning;

    public ProximityManager(Context context) {
    }

    @Override
    public void connect(OnServiceReadyListener listener) {
        // Called at once here, on the caller's thread; the SDK calls it after binding its scanning
        // service.
        listener.onServiceReady();
    }

    @Override
    public void startScanning() {
        scanning = true;
        if (statusListener != null) {
            statusListener.onScanStart();
        }
        String seen = System.getProperty("stubs.beacons", "");
        // Each start reports every listed beacon once, synchronously; the SDK keeps scanning and
        // reports beacons as the radio finds them.
        for (String entry : seen.split(",")) {
            final String[] f = entry.trim().split(":");
            if (f.length < 3 || beaconListener == null) {
                continue;
            }
            beaconListener.onIBeaconDiscovered(new IBeaconDevice() {
                public String getUniqueId() { return f[0]; }
                public String getName() { return f[1]; }
                public double getDistance() { return Double.parseDouble(f[2]); }
            }, null);
        }
    }

    @Override
    public void stopScanning() {
        if (scanning && statusListener != null) {
            statusListener.onScanStop();
        }
        scanning = false;
    }

    @Override
    public ScanConfiguration configuration() {
        return configuration;
    }

    @Override
    public void setIBeaconListener(IBeaconListener listener) {
        beaconListener = listener;
    }

    @Override
    public void setScanStatusListener(ScanStatusListener listener) {
        statusListener = listener;
    }
}

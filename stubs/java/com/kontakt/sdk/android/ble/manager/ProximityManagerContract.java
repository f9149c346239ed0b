/*
 * Stand-in for the Kontakt.io BLE beacon SDK (a device SDK no registry serves here), written from
 * this app's callers only. The radio is the device: a scan reports the beacons listed in the
 * system property "stubs.beacons" (uid:name:distance, comma separated), none when it is unset.
 */
package com.kontakt.sdk.android.ble.manager;

import com.kontakt.sdk.android.ble.configuration.ScanConfiguration;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.ble.manager.listeners.ScanStatusListener;

public interface ProximityManagerContract {
    void connect(OnServiceReadyListener listener);

    void startScanning();

    void stopScanning();

    ScanConfiguration configuration();

    void setIBeaconListener(IBeaconListener listener);

    void setScanStatusListener(ScanStatusListener listener);
}

/*
 * Stand-in for the Kontakt.io BLE beacon SDK (a device SDK no registry serves here), written from
 * this app's callers only. The radio is the device: a scan reports the beacons listed in the
 * system property "stubs.beacons" (uid:name:distance, comma separated), none when it is unset.
 */
package com.kontakt.sdk.android.ble.manager.listeners.simple;

import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

public class SimpleIBeaconListener implements IBeaconListener {
    @Override
    public void onIBeaconDiscovered(IBeaconDevice beacon, IBeaconRegion region) {
    }
}

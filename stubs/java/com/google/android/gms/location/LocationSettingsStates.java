// Stand-in for Google Play services' LocationSettingsStates, read off Android's LocationManager.
package com.google.android.gms.location;

/**
 * BLE always reads absent and unusable here, unlike the real class, which reports the device's.
 */
public class LocationSettingsStates {
    private final boolean gpsPresent, gpsUsable, networkPresent, networkUsable;

    LocationSettingsStates(boolean gpsPresent, boolean gpsUsable, boolean networkPresent, boolean networkUsable) {
        this.gpsPresent = gpsPresent;
        this.gpsUsable = gpsUsable;
        this.networkPresent = networkPresent;
        this.networkUsable = networkUsable;
    }

    public boolean isLocationPresent() { return gpsPresent || networkPresent; }
    public boolean isLocationUsable() { return gpsUsable || networkUsable; }
    public boolean isGpsPresent() { return gpsPresent; }
    public boolean isGpsUsable() { return gpsUsable; }
    public boolean isNetworkLocationPresent() { return networkPresent; }
    public boolean isNetworkLocationUsable() { return networkUsable; }
    public boolean isBlePresent() { return false; }
    public boolean isBleUsable() { return false; }
}

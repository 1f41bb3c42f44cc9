// Stand-in for Google Play services' LocationServices (obfuscated as e): a is the API, b the fused
// provider, which hands on to Android's LocationManager, and d the settings API, which answers from
// whether location is on.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class e {
    public static final Object a = "LocationServices.API";
    public static final Fused b = new Fused();
    public static final Settings d = new Settings();

    static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static class Fused {
        public Location a(GoogleApiClient client) {
            return manager(client).getLastKnownLocation(LocationManager.FUSED_PROVIDER);
        }

        public void a(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            android.location.LocationListener forward = listener::onLocationChanged;
            manager(client).requestLocationUpdates(LocationManager.FUSED_PROVIDER, request.interval,
                    request.smallestDisplacement, forward, Looper.getMainLooper());
        }
    }

    public static class Settings {
        public PendingResult<LocationSettingsResult> a(GoogleApiClient client, LocationSettingsRequest request) {
            LocationManager manager = manager(client);
            boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean on = manager.isLocationEnabled() && (gps || network);
            Status status = on ? new Status(LocationSettingsStatusCodes.SUCCESS, "SUCCESS")
                    : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "RESOLUTION_REQUIRED");
            return new PendingResult<>(new LocationSettingsResult(status,
                    new LocationSettingsStates(manager.getAllProviders().contains(LocationManager.GPS_PROVIDER), gps,
                            manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER), network)));
        }
    }
}

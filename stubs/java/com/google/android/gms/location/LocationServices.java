// Stand-in for Google Play services' LocationServices: the API, the fused provider, which hands on to
// Android's LocationManager, and the settings API, which answers from whether location is on.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Forwards fused requests to Android's LocationManager fused provider, and checkLocationSettings
 * ignores the request, giving SUCCESS when location and GPS or network are on, else
 * RESOLUTION_REQUIRED.
 */
public class LocationServices {
    public static final Object API = "LocationServices.API";
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static class FusedLocationProviderApi {
        public Location getLastLocation(GoogleApiClient client) {
            return manager(client).getLastKnownLocation(LocationManager.FUSED_PROVIDER);
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            android.location.LocationListener forward = listener::onLocationChanged;
            manager(client).requestLocationUpdates(LocationManager.FUSED_PROVIDER, request.interval,
                    request.smallestDisplacement, forward, Looper.getMainLooper());
        }
    }

    public static class SettingsApi {
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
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

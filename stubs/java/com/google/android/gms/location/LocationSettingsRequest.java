// Stand-in for Google Play services' LocationSettingsRequest and its builder (a); the settings
// stand-in answers from whether location is on, whatever was asked.
package com.google.android.gms.location;

public class LocationSettingsRequest {
    public static class a {
        public a a(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest a() {
            return new LocationSettingsRequest();
        }
    }
}

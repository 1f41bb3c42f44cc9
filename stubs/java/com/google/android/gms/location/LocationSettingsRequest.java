// Stand-in for Google Play services' LocationSettingsRequest and its Builder; the settings
// stand-in answers from whether location is on, whatever was asked.
package com.google.android.gms.location;

public class LocationSettingsRequest {
    public static class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}

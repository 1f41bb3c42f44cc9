// Stand-in for Google Play services' LocationSettingsRequest and its builder (a).
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class LocationSettingsRequest {
    final List<LocationRequest> requests;

    LocationSettingsRequest(List<LocationRequest> requests) {
        this.requests = requests;
    }

    public static class a {
        private final List<LocationRequest> requests = new ArrayList<>();

        public a a(LocationRequest request) {
            requests.add(request);
            return this;
        }

        public LocationSettingsRequest a() {
            return new LocationSettingsRequest(requests);
        }
    }
}

// Stand-in for the Maps SDK's Marker (see d).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class Marker extends d {
    public Marker(GoogleMap map, MarkerOptions options) {
        super(map, options);
    }
}

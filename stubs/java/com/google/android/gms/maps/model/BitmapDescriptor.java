// Stand-in for the Maps SDK's BitmapDescriptor: the drawable resource a marker shows.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}

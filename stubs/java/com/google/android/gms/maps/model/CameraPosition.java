// Stand-in for the Maps SDK's CameraPosition: its target and its zoom (b).
package com.google.android.gms.maps.model;

public class CameraPosition {
    public final LatLng a;
    public final float b;

    public CameraPosition(LatLng target, float zoom) {
        a = target;
        b = zoom;
    }
}

// Stand-in for the Maps SDK's CameraPosition: its zoom (b).
package com.google.android.gms.maps.model;

public class CameraPosition {
    public final float b;

    public CameraPosition(float zoom) {
        b = zoom;
    }
}

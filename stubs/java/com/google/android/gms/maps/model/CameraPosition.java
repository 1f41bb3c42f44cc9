// Stand-in for the Maps SDK's CameraPosition: its zoom.
package com.google.android.gms.maps.model;

public class CameraPosition {
    public final float zoom;

    public CameraPosition(float zoom) {
        this.zoom = zoom;
    }
}

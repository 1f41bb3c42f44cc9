// Stand-in for the Maps SDK's CircleOptions: a(centre), a(radius m), a(stroke colour), b(fill colour), a(clickable), a(z-index).
package com.google.android.gms.maps.model;

public class CircleOptions {
    LatLng center;
    double radius;
    int strokeColor = 0xff000000;
    int fillColor;
    float zIndex;

    public CircleOptions a(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions a(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions a(int strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }

    public CircleOptions b(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    public CircleOptions a(boolean clickable) {
        return this;
    }

    public CircleOptions a(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}

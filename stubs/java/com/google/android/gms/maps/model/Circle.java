// Stand-in for the Maps SDK's Circle: remove() takes it off the map, setTag(tag) sets its tag.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Center, radius, colours and z-index stay as created; the real Circle has setters that change
 * them.
 */
public class Circle {
    public final LatLng center;
    public final double radius;
    public final int strokeColor;
    public final int fillColor;
    public final float zIndex;
    public Object tag;
    private final GoogleMap map;

    public Circle(GoogleMap map, CircleOptions options) {
        this.map = map;
        center = options.center;
        radius = options.radius;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
        zIndex = options.zIndex;
    }

    public void remove() {
        map.circles.remove(this);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        return "circle at " + center + " radius " + radius + " fill " + Integer.toHexString(fillColor) + " tag " + tag;
    }
}

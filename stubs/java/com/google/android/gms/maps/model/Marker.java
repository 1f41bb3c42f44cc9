// Stand-in for the Maps SDK's Marker: remove() takes it off the map, getTitle() gives its title.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class Marker {
    public final LatLng position;
    public final String title;
    public final String snippet;
    public final int icon;
    private final GoogleMap map;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        // A marker with no icon gives resource id 0.
        icon = options.icon == null ? 0 : options.icon.resourceId;
    }

    public void remove() {
        map.markers.remove(this);
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "marker " + title + " at " + position + " icon " + icon;
    }
}

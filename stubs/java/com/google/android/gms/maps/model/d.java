// Stand-in for the Maps SDK's Marker under its obfuscated name d: a() removes it, b() gives its title.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class d {
    public final LatLng position;
    public final String title;
    public final String snippet;
    public final int icon;
    private final GoogleMap map;

    d(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon == null ? 0 : options.icon.resourceId;
    }

    public void a() {
        map.markers.remove(this);
    }

    public String b() {
        return title;
    }

    @Override
    public String toString() {
        return "marker " + title + " at " + position + " icon " + icon;
    }
}

// Stand-in for the Maps SDK's GoogleMap. It is a renderer and draws nothing: it keeps what the app
// puts on it (markers, circles, camera, map type, my-location layer) so that a run can print it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    /** The my-location button's listener. */
    public interface b {
        boolean a();
    }

    /** The info-window click listener. */
    public interface c {
        void a(Marker marker);
    }

    public final List<Marker> markers = new ArrayList<>();
    public final List<Circle> circles = new ArrayList<>();
    public int mapType = MAP_TYPE_NORMAL;
    public boolean myLocationEnabled;
    public LatLng target = new LatLng(0, 0);
    public float zoom = 2f;
    private final UiSettings uiSettings = new UiSettings();
    private b myLocationButtonListener;

    public void a(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings b() {
        return uiSettings;
    }

    public void a(int type) {
        mapType = type;
    }

    public void a(b listener) {
        myLocationButtonListener = listener;
    }

    public void a(c listener) {
    }

    public void a(CameraUpdate update) {
        if (update.target != null) target = update.target;
        if (update.zoom != null) zoom = update.zoom;
    }

    public CameraPosition a() {
        return new CameraPosition(zoom);
    }

    public Marker a(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Circle a(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        return circle;
    }

    /** What a tap on the my-location button does: the app's listener, if it set one. */
    public boolean clickMyLocationButton() {
        return myLocationButtonListener != null && myLocationButtonListener.a();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("map type " + mapType + " camera " + target + " zoom " + zoom);
        for (Marker marker : markers) sb.append("\n  ").append(marker);
        for (Circle circle : circles) sb.append("\n  ").append(circle);
        return sb.toString();
    }
}

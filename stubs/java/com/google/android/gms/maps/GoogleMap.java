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
    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    /** The info-window click listener. */
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public final List<Marker> markers = new ArrayList<>();
    public final List<Circle> circles = new ArrayList<>();
    public int mapType = MAP_TYPE_NORMAL;
    public boolean myLocationEnabled;
    public LatLng target = new LatLng(0, 0);
    public float zoom = 2f;
    private final UiSettings uiSettings = new UiSettings();
    private OnMyLocationButtonClickListener myLocationButtonListener;

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonListener = listener;
    }

    /**
     * The listener is dropped, so info-window taps never reach the app.
     */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) target = update.target;
        if (update.zoom != null) zoom = update.zoom;
    }

    public CameraPosition getCameraPosition() {
        // Only the zoom is carried; the real position also has target, tilt and bearing.
        return new CameraPosition(zoom);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        return circle;
    }

    /** What a tap on the my-location button does: the app's listener, if it set one. */
    public boolean clickMyLocationButton() {
        return myLocationButtonListener != null && myLocationButtonListener.onMyLocationButtonClick();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("map type " + mapType + " camera " + target + " zoom " + zoom);
        for (Marker marker : markers) sb.append("\n  ").append(marker);
        for (Circle circle : circles) sb.append("\n  ").append(circle);
        return sb.toString();
    }
}

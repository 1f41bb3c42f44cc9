// Stand-in for the Maps SDK's CameraUpdateFactory (obfuscated as b): a(zoom) and a(target).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class b {
    public static CameraUpdate a(float zoom) {
        return new CameraUpdate(null, zoom);
    }

    public static CameraUpdate a(LatLng target) {
        return new CameraUpdate(target, null);
    }
}

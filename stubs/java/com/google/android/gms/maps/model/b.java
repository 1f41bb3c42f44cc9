// Stand-in for the Maps SDK's BitmapDescriptorFactory (obfuscated as b): a(resource id).
package com.google.android.gms.maps.model;

public class b {
    public static BitmapDescriptor a(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}

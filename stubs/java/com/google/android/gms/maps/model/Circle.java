// Stand-in for the Maps SDK's Circle (see c).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class Circle extends c {
    public Circle(GoogleMap map, CircleOptions options) {
        super(map, options);
    }
}

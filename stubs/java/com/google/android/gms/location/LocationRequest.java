// Stand-in for Google Play services' LocationRequest: the fused stand-in uses its interval a(long) and
// smallest move a(float); the fastest interval b(long) and priority a(int) are taken and not used.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000L;
    float smallestDisplacement = 0f;

    public LocationRequest a(long interval) {
        this.interval = interval;
        return this;
    }

    public LocationRequest b(long fastestInterval) {
        return this;
    }

    public LocationRequest a(int priority) {
        return this;
    }

    public LocationRequest a(float meters) {
        smallestDisplacement = meters;
        return this;
    }
}

// Stand-in for Google Play services' GooglePlayServicesUtil: names a result code.
package com.google.android.gms.common;

public class GooglePlayServicesUtil {
    public static String getErrorString(int code) {
        // Only SUCCESS is named here; Play services names other codes too.
        return code == ConnectionResult.SUCCESS ? "SUCCESS" : "UNKNOWN_ERROR_CODE(" + code + ")";
    }
}

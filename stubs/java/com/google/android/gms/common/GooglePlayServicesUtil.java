// Stand-in for Google Play services' GooglePlayServicesUtil: names a result code.
package com.google.android.gms.common;

public class GooglePlayServicesUtil {
    public static String getErrorString(int code) {
        return code == ConnectionResult.SUCCESS ? "SUCCESS" : code == ConnectionResult.SERVICE_MISSING ? "SERVICE_MISSING" : "UNKNOWN_ERROR_CODE(" + code + ")";
    }
}

package com.example.myandroid;
import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.c;
import com.google.android.gms.maps.e;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.d;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Random;

public class CellTracker extends FragmentActivity implements  GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, e {
    private static boolean debugLogging = false;
    private static boolean autoStart=true;
    private static boolean connectOnStart=false;
    private static boolean autoStart2=true;
    private static boolean cdmaMode=false;
    private static boolean fineLocationGranted=false;
    private static boolean coarseLocationGranted=false;
    private static boolean fileLoggingEnabled=false;
    private static boolean exiting=false;
    private static boolean fileLogging=true;
    private static boolean cellScanEnabled=true;
    private static boolean autoRecenter=true;
    private static boolean cacheOverlays=true;
    private static boolean autoCenter=true;
    private static boolean refreshOnTouch=true;

    private c googleMap=null;
    private Random random=new Random();
    private boolean busyFlag=false;
    private boolean hasSignal=false;
    private long lastTouchTime=0;
    private long lastTouchTime2=0;
    private float accuracy=-1f;
    private float bearingA=-1f;
    private double distanceMoved=0;
    private FileOutputStream logStream=null;
    DecimalFormat coordFormat=new DecimalFormat("##0.00000");


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (debugLogging) Log.w("onRequestPermitResult","in onRequestPermissionsResult(...) ("+requestCode+")");
        // Only request code 0 is handled here. Any other code is logged and passed to the
        // superclass.
        switch (requestCode) {
            case 0: {
                int resultsLength = grantResults.length;
                if (debugLogging)
                    Log.w("onRequestPermitResult", "requestCode="+requestCode+" for "+resultsLength+" permissions");
                for (int i=0; i < resultsLength; i++) {
                    boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    // Each permission is matched by name, so the order of results does not matter.
                    // The results are read by index, so permissions and grantResults must be the
                    // same length.
                    switch (permissions[i]) {
                        case Manifest.permission.ACCESS_FINE_LOCATION:
                            if (granted) {
                                if (debugLogging)
                                    Log.w("onRequestPermitResult",
                                            "ACCESS_FINE_LOCATION Permission granted ("+i+")");
                                fineLocationGranted=true;
                                // System services are set up only after fine location is granted.
                                // When connectOnStart is set, the API client is built and
                                // onConnected is called with a null bundle without waiting for the
                                // real connection callback.
                                initSystemServices();
                                if (connectOnStart) {
                                    createApiClient();
                                    requestLocationSettings();
                                    onConnected(null);
                                }
                                // The permission is checked again before the my-location layer is
                                // enabled on the map. googleMap must already be set by this point.
                                if (getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION)
                                        == PackageManager.PERMISSION_GRANTED) {
                                    googleMap.a(true);
                                }
                            } else {
                                // Refusing fine or coarse location turns off autoStart. Refusing
                                // storage turns off only autoStart2.
                                autoStart=false;
                                Log.e("onRequestPermitResult",
                                        "You must grant ACCESS_FINE_LOCATION permission to get fine location");
                                showToast("You must grant ACCESS_FINE_LOCATION permission to get fine location",
                                        Toast.LENGTH_LONG, -1);
                            }
                            break;
                        case Manifest.permission.ACCESS_COARSE_LOCATION:
                            if (granted) {
                                if (debugLogging)
                                    Log.w("onRequestPermitResult",
                                            "ACCESS_COARSE_LOCATION Permission granted ("+i+")");
                                coarseLocationGranted=true;
                            } else {
                                autoStart=false;
                                Log.e("onRequestPermitResult",
                                        "You must grant ACCESS_COARSE_LOCATION permission to get coarse location");
                                showToast("You must grant ACCESS_COARSE_LOCATION permission to get coarse location",
                                        Toast.LENGTH_LONG, -1);
                            }
                            break;
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            if (granted) {
                                if (debugLogging)
                                    Log.w("onRequestPermitResult",
                                            "WRITE_EXTERNAL_STORAGE permission granted ("+i+")");
                                fileLoggingEnabled=true;
                                startLogging();
                            } else {
                                autoStart2=false;
                                Log.e("onRequestPermitResult",
                                        "You should grant WRITE_EXTERNAL_STORAGE permission to write log files");
                                showToast("You should grant WRITE_EXTERNAL_STORAGE permission to write log files",
                                        Toast.LENGTH_LONG, -1);
                            }
                            break;
                        case Manifest.permission.READ_PHONE_STATE:
                            if (granted) {
                                if (debugLogging)
                                    Log.w("onRequestPermitResult",
                                            "READ_PHONE_STATE permission granted ("+i+")");
                                exiting=true;
                            } else {
                                cdmaMode=false;
                                Log.e("onRequestPermitResult",
                                        "You should grant READ_PHONE_STATE permission to read phone state");
                                showToast("You should grant READ_PHONE_STATE permission to read phone state",
                                        Toast.LENGTH_LONG, -1);
                            }
                            break;
                    }
                }
                break;
            }
            default:
                Log.e("onRequestPermitResult", "Unexpected requestCode "+requestCode);
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private Handler handler=null;
    private Method getTimeStampType=null;
    private Method timeStampTypeToStringMethod=null;
    private Method networkTypeNameMethod=null;
    private Method networkClassMethod=null;
    private Method phoneTypeMethod=null;
    private Method getLteLevel=null;
    private Method getLteRsrp=null;
    private Method getLteRsrq=null;
    private Method getLteRssnr=null;
    private Method getLteCqi=null;
    private Method getLteRsrpBoost=null;
    private Method getTdScdmaDbm=null;
    private Method cdmaLteCellIdMethod=null;
    private Method cdmaLteTacMethod=null;
    private Method getArfcnMethod=null;
    private Method getBsicMethod=null;
    private Method getEarfcnMethod=null;
    private Method getUarfcn=null;

    private Field lteSignalStrengthField=null;
    private Field lteRsrpField=null;
    private Field lteRsrqField=null;
    private Field lteRssnrField=null;
    private Field lteCqiField=null;
    private Field gsmSignalStrengthField=null;
    private Field gsmBitErrorRateField=null;
    private Field gsmTimingAdvanceField=null;
    private Field wcdmaSignalStrengthField=null;
    private Field wcdmaBitErrorRateField=null;
    /**
     * Looks up hidden telephony methods and fields once and caches them. Each group has its own
     * try, so a lookup that fails leaves only that group's handles null and the rest are still
     * usable. Callers must check for null before invoking them.
     */
    private void cacheReflectionHandles(boolean debugLogging) {
        // Handles for Signal strength
        try {
            getLteLevel = SignalStrength.class.getDeclaredMethod("getLteSignalStrength");
            if (debugLogging) Log.v("getByReflection",getLteLevel.toString());
            getLteRsrp = SignalStrength.class.getDeclaredMethod("getLteRsrp");
            if (debugLogging) Log.v("getByReflection",getLteRsrp.toString());
            getLteRsrq = SignalStrength.class.getDeclaredMethod("getLteRsrq");
            if (debugLogging) Log.v("getByReflection",getLteRsrq.toString());
            getLteRssnr = SignalStrength.class.getDeclaredMethod("getLteRssnr");
            if (debugLogging) Log.v("getByReflection",getLteRssnr.toString());
            getLteCqi = SignalStrength.class.getDeclaredMethod("getLteCqi");
            if (debugLogging) Log.v("getByReflection",getLteCqi.toString());
            getLteRsrpBoost = SignalStrength.class.getDeclaredMethod("getLteRsrpBoost");
            if (debugLogging) Log.v("getByReflection",getLteRsrpBoost.toString());
            getTdScdmaDbm = SignalStrength.class.getDeclaredMethod("getTdScdmaDbm");
            if (debugLogging) Log.v("getByReflection",getTdScdmaDbm.toString());
        } catch (Exception e) {
            Log.e("getByReflection","Exception SignalStrength class", e);
        }
        try {
            lteSignalStrengthField = CellSignalStrengthLte.class.getDeclaredField("mSignalStrength");
            lteSignalStrengthField.setAccessible(true);
            if (debugLogging) Log.v("getByReflection", lteSignalStrengthField.toString());
        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellSignalStrengthLte class", e);
        }
        // The private LTE fields are looked up only below Android O. From O onward, these handles
        // stay null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                lteRsrpField = CellSignalStrengthLte.class.getDeclaredField("mRsrp");
                lteRsrpField.setAccessible(true);
                if (debugLogging) Log.v("getByReflection", lteRsrpField.toString());
                lteRsrqField = CellSignalStrengthLte.class.getDeclaredField("mRsrq");
                lteRsrqField.setAccessible(true);
                if (debugLogging) Log.v("getByReflection", lteRsrqField.toString());
                lteRssnrField = CellSignalStrengthLte.class.getDeclaredField("mRssnr");
                lteRssnrField.setAccessible(true);
                if (debugLogging) Log.v("getByReflection", lteRssnrField.toString());
                lteCqiField = CellSignalStrengthLte.class.getDeclaredField("mCqi");
                lteCqiField.setAccessible(true);
                if (debugLogging) Log.v("getByReflection", lteCqiField.toString());
            } catch (Exception e) {
                Log.e("getByReflection", "Exception CellSignalStrengthLte class", e);
            }
        }
        // The GSM timing-advance field is looked up only on Android N, up to but not including O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                gsmTimingAdvanceField = CellSignalStrengthGsm.class.getDeclaredField("mTimingAdvance");
                gsmTimingAdvanceField.setAccessible(true);
                if (debugLogging) Log.v("getByReflection", gsmTimingAdvanceField.toString());
            } catch (Exception e) {
                Log.e("getByReflection", "Exception CellSignalStrengthGsm class", e);
            }
        }

        try {
            gsmSignalStrengthField = CellSignalStrengthGsm.class.getDeclaredField("mSignalStrength");
            gsmSignalStrengthField.setAccessible(true);
            if (debugLogging) Log.v("getByReflection",gsmSignalStrengthField.toString());
            gsmBitErrorRateField = CellSignalStrengthGsm.class.getDeclaredField("mBitErrorRate");
            gsmBitErrorRateField.setAccessible(true);
            if (debugLogging) Log.v("getByReflection",gsmBitErrorRateField.toString());
        } catch (Exception e) {
            Log.e("getByReflection","Exception CellSignalStrengthGsm class", e);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                wcdmaSignalStrengthField = CellSignalStrengthWcdma.class.getDeclaredField("mSignalStrength");
                wcdmaSignalStrengthField.setAccessible(true);
                if (debugLogging) Log.v("getByReflection", wcdmaSignalStrengthField.toString());
                wcdmaBitErrorRateField = CellSignalStrengthWcdma.class.getDeclaredField("mBitErrorRate");
                wcdmaBitErrorRateField.setAccessible(true);
                if (debugLogging) Log.v("getByReflection", wcdmaBitErrorRateField.toString());
            } catch (Exception e) {
                Log.e("getByReflection", "Exception CellSignalStrengthWcdma class", e);
            }
        }

        // Handles for the LTE cell identity of CdmaCellLocation
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                cdmaLteCellIdMethod = CdmaCellLocation.class.getDeclaredMethod("getLteCellId");
                if (debugLogging) Log.v("getByReflection",cdmaLteCellIdMethod.toString());
            } catch (Exception e) {
                Log.e("getByReflection","Exception CdmaCellLocation class", e);
            }
            try {
                cdmaLteTacMethod = CdmaCellLocation.class.getDeclaredMethod("getLteTac");
                if (debugLogging) Log.v("getByReflection",cdmaLteTacMethod.toString());
            } catch (Exception e) {
                Log.e("getByReflection","Exception CdmaCellLocation class", e);
            }
        }

        // Hidden methods of TelephonyManager useful for debugging
        try {
            networkClassMethod = TelephonyManager.class.getDeclaredMethod("getNetworkClass",int.class);
            if (debugLogging) Log.v("getByReflection",networkClassMethod.toString());
            networkTypeNameMethod = TelephonyManager.class.getDeclaredMethod("getNetworkTypeName",int.class);
            if (debugLogging) Log.v("getByReflection",networkTypeNameMethod.toString());
            phoneTypeMethod = TelephonyManager.class.getDeclaredMethod("getCurrentPhoneType");
            if (debugLogging) Log.v("getByReflection",phoneTypeMethod.toString());
        } catch (Exception e) {
            Log.e("getByReflection","Exception TelephonyManager class", e);
        }

        // Handle for timestamp type string values
        try {
            getTimeStampType = CellInfo.class.getDeclaredMethod("getTimeStampType");
            if (debugLogging) Log.v("getByReflection",getTimeStampType.toString());
            timeStampTypeToStringMethod = CellInfo.class.getDeclaredMethod("timeStampTypeToString",int.class);
            timeStampTypeToStringMethod.setAccessible(true);
            if (debugLogging) Log.v("getByReflection",timeStampTypeToStringMethod.toString());
        } catch (Exception e) {
            Log.e("getByReflection","Exception CellInfo class", e);
        }
        // ARFCN
        try {
            // The ARFCN, BSIC, EARFCN and UARFCN getters are looked up by reflection only on
            // Android M. On every other version these handles stay null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                getArfcnMethod = CellIdentityGsm.class.getDeclaredMethod("getArfcn");
                if (debugLogging) Log.v("getByReflection", getArfcnMethod.toString());
                getBsicMethod = CellIdentityGsm.class.getDeclaredMethod("getBsic");
                if (debugLogging) Log.v("getByReflection", getBsicMethod.toString());
            }
        } catch (Exception e) {
            Log.e("getByReflection","Exception CellIdentityGsm class", e);
        }
        // EARFCN and UARFCN
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                getEarfcnMethod = CellIdentityLte.class.getDeclaredMethod("getEarfcn");
                if (debugLogging) Log.v("getByReflection", getEarfcnMethod.toString());
            }
        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellIdentityLte class", e);
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                getUarfcn = CellIdentityWcdma.class.getDeclaredMethod("getUarfcn");
                if (debugLogging) Log.v("getByReflection", getUarfcn.toString());
            }
        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellIdentityWcdma class", e);
        }
    }

    // Converts a timing advance value to a distance
    private double timingAdvanceToDistance(int timingAdvance) {
        // Each timing-advance step is taken as 625/9 m (about 69.4 m), and the result is in
        // kilometres. For example, a TA of 9 gives 9*625/9 = 625 m, returned as 0.625. The
        // multiply by 625 happens in int before the division, so TA values above about 3.4 million
        // would overflow.
        return timingAdvance*625/9/1000000.0;
    }

    /**
     * Scales a range by 14400 and rounds to the nearest int. For example, 0.625 becomes 9000.
     */
    private int toRoundedScale(double range) {
        return (int)Math.round(range*14400);
    }

    private void showServingCell(double lat, double lon, String description, int instance) {
        // Nothing is drawn while there is no signal.
        if (hasSignal) {
            String latLonString = "(" + formatLatLon(lat, lon) + ")";
            LatLng latLng = new LatLng(lat, lon);
            // Only one serving-cell marker is kept. The old one is cleared before the new one is
            // added.
            if (currentMarker != null) clearCellMarker();
            markerOptions.a(latLng);
            markerOptions.a(0.5f, 0.5f);
            markerOptions.a(description);
            markerOptions.b(latLonString);
            // Instance 1, 2 or 3 picks a directional icon. Any other value uses the plain icon.
            switch (instance) {
                case 1:
                    markerOptions.a(com.google.android.gms.maps.model.b.a(R.drawable.circlered_small_030));
                    break;
                case 2:
                    markerOptions.a(com.google.android.gms.maps.model.b.a(R.drawable.circlered_small_150));
                    break;
                case 3:
                    markerOptions.a(com.google.android.gms.maps.model.b.a(R.drawable.circlered_small_270));
                    break;
                default:
                    markerOptions.a(com.google.android.gms.maps.model.b.a(R.drawable.circlered_small));
            }
            currentMarker = googleMap.a(markerOptions);
            if (debugLogging)
                Log.i("showOverlayA", description + " " + lat + " " + lon + " direction " + instance);
        }
    }

    private void showCellCircle(double lat, double lon, String description, int instance,
                                int scale, int color) {
        if (hasSignal) {
            String latLonString = "(" + formatLatLon(lat, lon) + ")";
            LatLng latLng = new LatLng(lat, lon);
            // The previous marker and accuracy circle are removed before new ones are drawn, so at
            // most one of each is ever on the map.
            if (cellMarker != null || accuracyCircle!=null) clearCircles();
            cellMarkerOptions.a(latLng);
            cellMarkerOptions.a(0.5f, 0.5f);
            cellMarkerOptions.a(description);
            cellMarkerOptions.b(latLonString);
            switch (instance) {
                case 1:
                    cellMarkerOptions.a(com.google.android.gms.maps.model.b.a(R.drawable.cat_favicon_030));
                    break;
                case 2:
                    cellMarkerOptions.a(com.google.android.gms.maps.model.b.a(R.drawable.cat_favicon_150));
                    break;
                case 3:
                    cellMarkerOptions.a(com.google.android.gms.maps.model.b.a(R.drawable.cat_favicon_270));
                    break;
                default:
                    cellMarkerOptions.a(com.google.android.gms.maps.model.b.a(R.drawable.cat_favicon_transparent));
            }
            cellMarker = googleMap.a(cellMarkerOptions);
            if (debugLogging)
                Log.i("showOverlayBC", description + " " + lat + " " + lon +
                        " direction " + instance + " accuracy " + scale);
            // The fill colour is seeded from the given value with alpha 0x40. Stroke colour 0
            // gives the circle no visible outline.
            int fillColor = colorFromSeed(color, 0x40);
            accuracyCircleOptions.a(latLng);
            accuracyCircleOptions.a((double) scale);
            accuracyCircleOptions.a(0x0);
            accuracyCircleOptions.b(fillColor);
            accuracyCircleOptions.a(true);
            accuracyCircle = googleMap.a(accuracyCircleOptions);
            if (accuracyCircle != null)
                accuracyCircle.a(description + "\n" + latLonString);
        }
    }

    /**
     * The colour depends only on the seed, because re-seeding the shared Random makes the same
     * cell id always give the same 24-bit RGB. alpha fills the top byte. For example, alpha 0x40
     * gives 0x40RRGGBB.
     */
    int colorFromSeed(long color, int alpha) {
        int randomColor;
        random.setSeed(color);
        // nextInt(0x01000000) returns 0 to 0xFFFFFF, so the alpha bits OR-ed in next never collide
        // with the colour bits.
        randomColor = random.nextInt(0x01000000);     // 24 bits
        randomColor |= alpha << 24;
        return randomColor;
    }

    private void showTimingAdvance(double lat, double lon, int timingAdvance, String label,
                                   int cellId, int rat) {
        LatLng latLng = new LatLng(lat, lon);
        float range;
        int fillColor;
        // Fixes with an accuracy worse than 100 m are dropped and do not update the last-drawn
        // state. While no fix has arrived, accuracy keeps its initial -1 and passes this check.
        if (accuracy > 100) return;    // Skip location with poor accuracy
        // A circle is redrawn for the same cell and TA only after the fix moves at least 50 m.
        // This keeps the ring buffer from filling with near-duplicate circles.
        if (timingAdvance != lastTimingAdvance || cellId != lastCellId) {
            // New cell or timing advance: always draw
        } else {
            // Filter location updates for fixed cell
            distanceMoved = distanceMeters(lastLat, lastLon, lat, lon);
            if (distanceMoved < 50) return;
        }
        if (!cacheOverlays && timingAdvanceCircle != null) clearTrackLine();
        // Each rat code has its own metres-per-step value. Codes 1 and 5 seed the colour with
        // cellId >> 4 and code 4 with cellId >> 8, so cells sharing the high bits get the same
        // colour. Any other code is drawn half-transparent grey with the 149.853 m step.
        switch (rat) {
            case 1:
                fillColor=colorFromSeed((cellId >> 4),0x80);
                range = 554;
                break;
            case 4:
                fillColor=colorFromSeed((cellId >> 8),0x80);
                range = 149.853f;
                break;
            case 5:
                fillColor=colorFromSeed((cellId >> 4),0x80);
                range = 117;
                break;
            default:
                fillColor=0x80808080;
                range = 149.853f;
        }
        // A TA of 0 means the handset is within the first step, so half a step is drawn instead of
        // a zero radius. For example, GSM (rat 1) gives 554/2 = 277 m, and GSM with TA 3 gives
        // 1662 m.
        if (timingAdvance == 0) range /= 2;
        else range *= timingAdvance;
        circleOptions.a(latLng);
        circleOptions.a((double) range);
        circleOptions.a(fillColor);
        circleOptions.a(true);
        // The z-index is 1282 minus the TA, so smaller TA circles are drawn above larger ones and
        // a small circle is never hidden under a large one. A TA of 0 gets 1282, and a TA of 63
        // gets 1219.
        circleOptions.a((float) (1282 - timingAdvance));
        timingAdvanceCircle = googleMap.a(circleOptions);
        if (timingAdvanceCircle != null) timingAdvanceCircle.a(label + "\nTA " + timingAdvance + ": " +
                (int)range + " m");
        // circleArray is a 256-slot ring buffer. Before a slot is reused, the circle already in it
        // is given a null tag and then removed from the map. The index wraps to 0 after 255. If
        // circleArray is null, nothing is cached and only timingAdvanceCircle keeps a reference.
        if (cacheOverlays) {
            if (circleArray != null) {
                if (circleArray[circleCount] != null) {
                    circleArray[circleCount].a(null);
                    circleArray[circleCount].a();
                }
                circleArray[circleCount++] = timingAdvanceCircle;
                if (circleCount >= 256) circleCount = 0;
            }
        }
        // These fields are updated only after a circle has been drawn. Early returns leave the
        // previous reference point in place, so the 50 m test is always measured from the last
        // drawn circle.
        lastLat = lat;
        lastLon = lon;
        lastCellId = cellId;
        lastTimingAdvance = timingAdvance;
    }

    public void clearTimingAdvanceCircles() {
        if (cacheOverlays && circleArray != null) {
            for (int i=0;i<256;i++) {
                if (circleArray[i]!=null) {
                    circleArray[i].a(null);
                    circleArray[i].a();
                    circleArray[i] = null;   // Release for garbage collection
                }
            }
        } else timingAdvanceCircle.a();
        circleCount = 0;
        timingAdvanceCircle = null;
        lastLon = 0;
        lastLat = 0;
        // The -1 values make sure the next showTimingAdvance call sees a new cell and draws at
        // once.
        lastCellId = -1;
        lastTimingAdvance = -1;
    }

    // Reset screen lock timer
    private void extendScreenOn() {
        // If lastTouchTime is within the last second, the window attributes are not rewritten
        // again.
        if (lastTouchTime > 0 && System.currentTimeMillis() < lastTouchTime + 1000) return;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(lp);
        // The pending dim task is removed before it is posted again, so only one is ever scheduled
        // and the 60 s count restarts from the latest touch.
        handler.removeCallbacks(screenDimTask);
        handler.postDelayed(screenDimTask, 60 * 1000);
        if (debugLogging)
            Log.i("setupScreenBright","Screen dimmer timer set for 60 sec");
    }

    public boolean onMyLocationButtonClick() {
        Location location = getMyLocation();
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            long time = location.getTime();
            String latLonString="(" + formatLatLon(latitude, longitude) + ")";
            String msgBuffer = latLonString + "\n" + formatTime(time);
            showToast(msgBuffer,Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
            if (debugLogging) Log.w("myLocationButton",msgBuffer);
            recenterMap("myLocationButton",latitude,longitude);
        } else {
            Log.e("myLocationButton","Location is null");
        }
        // Returning true consumes the click, so the map does not also run its own my-location
        // recentering. This method does its own recentering.
        return true;
    }

    private Runnable cellInfoRunnable=() -> {
        processCellInfos(telephonyManager.getAllCellInfo(), true);
        busyFlag = false;
    };

    /**
     * Only one fetch can be pending at a time. busyFlag is set here and cleared only when
     * cellInfoRunnable runs, so calls made in between are ignored and do not push the timer back.
     * A delay of 0 means use the default: 10 s when bearingA is over 2, otherwise 30 s.
     */
    private void scheduleCellFetch(String caller, int delay) {
        if (!cellScanEnabled) return;
        if (busyFlag) return;
        handler.removeCallbacks(cellInfoRunnable);
        if (delay == 0) {
            if (bearingA > 2) delay=10;
            else delay=30;
        }
        handler.postDelayed(cellInfoRunnable, delay * 1000);
        if (debugLogging)
            Log.i(caller,"Posting call to mGetAllCellInfos from "+caller+" "+delay+" sec");
        busyFlag=true;
        // A cell location update is requested along with the fetch, so the serving cell data is
        // current when the cell info is read.
        if (autoRecenter) CellLocation.requestLocationUpdate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX(0);
        float y = ev.getY(0);
        long t = ev.getEventTime();
        // Only the first event in a touch burst does any work. Any event within 1000 ms of the
        // previous one is skipped, and because lastTouchTime2 is updated on every event, a
        // continuous drag keeps pushing the window forward.
        if (lastTouchTime2==0 || t > lastTouchTime2 + 1000 ) {
            // Ignore subsequent events while still touching
            if (debugLogging)
                Log.v("dispatchTouchEvent", "touch at x " + x + " y " + y + " t " + t);
            if (fileLogging && logStream!=null) writeCellRow(LogTrigger.TOUCH);
            if (autoCenter) startConnectivityTest();
            if (refreshOnTouch) resetLocation();
            extendScreenOn();
            scheduleCellFetch("dispatchTouchEvent", 2);
        }
        lastTouchTime2=t;
        return super.dispatchTouchEvent(ev);
    }

    private void startConnectivityTest() {
        new ConnectivityTestTask().execute("http://www.google.com/", "http://csail.mit.edu/");
    }

    MarkerOptions markerOptions=new MarkerOptions();
    d currentMarker=null;
    MarkerOptions markerOptionsB=new MarkerOptions();
    MarkerOptions cellMarkerOptions=new MarkerOptions();
    d cellMarker=null;
    CircleOptions accuracyCircleOptions=new CircleOptions();
    com.google.android.gms.maps.model.c accuracyCircle=null;
    CircleOptions circleOptions=new CircleOptions();
    com.google.android.gms.maps.model.c timingAdvanceCircle=null;
    com.google.android.gms.maps.model.c circleArray[]=null;
    int circleCount=0;
    double lastLat=0;
    double lastLon=0;
    int lastCellId=-1;
    int lastTimingAdvance=-1;

    int mmapSource=4;

}

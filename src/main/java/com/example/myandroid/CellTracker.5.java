package com.example.myandroid;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellLocation;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.e;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.d;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CellTracker extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, e {

    private static boolean DEBUG_LOGGING = false; // verbose logging
    private static boolean connectOnStart = false; // connect the GoogleApiClient in onStart
    private static boolean AUTO_START = true;
    private static boolean CDMA_CENTER_MAP = false;
    private static boolean REQUEST_CELL_PERMISSION = false;
    private static boolean fileLogging = false; // write cell, GPS and crash files
    private static boolean writeCellHeader = true; // write a header line into a new cell file
    private static boolean STARTED_MAP = true;
    private static boolean ASK_ME_ALWAYS = true;
    private static boolean keepTaCircle = true; // when false, the circle is removed while not shown
    private static double taCircleLatitude = 0.0;
    private static double taCircleLongitude = 0.0;

    public static File baseDir = null;
    public static File appDir = null;
    public static File cellDir = null;
    public static File gpsDir = null;
    public static File crashDir = null;

    Menu optionsMenu;

    private double bsLat;   // base station latitude for Marker
    private double bsLon;   // base station longitude for Marker
    private double mmapLatitude;  // map latitude for Marker
    private double mmapLongitude; // map longitude for Marker
    private int circleRadius;

    private String cellFileName;
    private String crashFileName;
    private String gpsFileName;
    private File crashFile;
    private File cellFile;
    private File gpsFile;

    private TelephonyManager mtelephonymanager = null;
    private int phonePhoneType = 0;
    private int cellType = 0;

    private String networkCountryIso = "";
    private String networkOperator = "";
    private String networkOperatorName = "";

    private int altMcc = -1;
    private int altMnc = -1;
    private int simMcc = -1;
    private int simMnc = -1;

    private boolean battery = false;
    private boolean hasLteSignal = false;

    private int cdmaSid = 0;
    private int cdmaNetworkId = 0;
    private int cdmaBaseStationId = 0;
    private int gsmLac = 0;
    private int gsmCid = 0;

    private String localIp = null;

    private ConnectivityManager connectivityManager = null;

    private int mcc = 310;
    private int mnc = -1;

    private int lteTac = 0;
    private int lteCi = 0;

    private int lteSignalStrength = -1;
    private int lteRsrp = -1;
    private int lteRsrq = -1;
    private int lteRssnr = Integer.MAX_VALUE;
    private int lteCqi = -1;
    private int lteTimingAdvance = -1;
    private int networkType = 0;

    private LocationManager locationManager = null;

    private FileOutputStream logStream = null;
    private FileOutputStream gpsStream = null;
    private FileOutputStream crashFile2 = null;
    private int cellLineCount = 0;
    private int dataCountD = 0;

    private GoogleApiClient googleApiClient = null;

    private Method phoneGetCurrentPhoneType = null;

    d cellMarker = null;
    d locationMarker = null;
    CircleOptions circleOptions = new CircleOptions();
    com.google.android.gms.maps.model.c accuracyCircle = null;
    CircleOptions circleOptions2 = new CircleOptions();
    com.google.android.gms.maps.model.c accuracyCircle2 = null;
    com.google.android.gms.maps.model.c[] circles = null;
    int circleCount = 0;

    private SignalStrength lastSignalStrength = null;
    private CellLocation lastCellLocation = null;
    double lastTALat = 0.0;
    double lastTALon = 0.0;
    int indexA = -1;
    int indexB = -1;
    int lowApiLevel = 21;
    int highApiLevel = 27;

    /**
     * Clears all remembered cell and timing advance state so the next signal and location
     * callbacks are treated as the first ones.
     */
    private void resetLocation() {
        lastTALon = 0.0;
        lastTALat = 0.0;
        indexA = -1;
        indexB = -1;
        lastCellLocation = null;
        lastSignalStrength = null;
    }

    private String fileTimestamp() {
        long now = System.currentTimeMillis();
        return new SimpleDateFormat("yyyyMMdd_kkmmss", Locale.getDefault()).format(now);
    }

    private String formatTime(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSS", Locale.getDefault());
        return sdf.format(timestamp);
    }

    /**
     * Creates the CellTracker folder under external storage on first use; baseDir is cached
     * statically after the first lookup.
     */
    public static File getAppDir() {
        if (null == baseDir) {
            baseDir = Environment.getExternalStorageDirectory();
        }
        if (DEBUG_LOGGING) Log.v("makeAppDir", "ExternalStorage " + baseDir);

        String dirPath = baseDir.getAbsolutePath();
        if (DEBUG_LOGGING) Log.v("makeAppDir", "dirPath " + dirPath);

        String dirName = dirPath + File.separator + "CellTracker";
        if (DEBUG_LOGGING) Log.v("makeAppDir", "dirName " + dirName);

        File dirFile = new File(dirName);
        if (dirFile.exists()) {
            if (DEBUG_LOGGING) Log.v("makeAppDir", "OK, folder exists " + dirFile);
        } else {
            if (dirFile.mkdirs()) {
                Log.i("makeAppDir", "Made new directory " + dirName);
            } else {
                Log.e("makeAppDir", "Failed to make directory " + dirName);
            }
        }
        // Returns null when the path exists as a plain file or could not be created, so callers
        // must check for null before building files under it.
        if (!dirFile.isDirectory()) {
            Log.e("makeAppDir", dirName + " is not a directory");
            dirFile = null;
        }
        return dirFile;
    }

    private static File getSubDir(String subDir) {
        File dirFile = null;
        if (null == appDir) {
            appDir = getAppDir();
        }
        if (appDir != null) {
            // The path is rebuilt from baseDir rather than appDir, so it assumes getAppDir has
            // already filled baseDir, which the call just above ensures.
            String dirPath = baseDir.getAbsolutePath() + File.separator + "CellTracker" + File.separator + subDir;
            dirFile = new File(dirPath);

            if (dirFile.exists()) {
                if (DEBUG_LOGGING) Log.v("makeSubDir", "OK, folder exists " + dirFile);
            } else {
                if (dirFile.mkdirs()) {
                    Log.i("makeSubDir", "Made new directory " + dirPath);
                } else {
                    Log.e("makeSubDir", "Failed to make directory " + dirPath);
                }
            }
            if (!dirFile.isDirectory()) {
                Log.e("makeSubDir", dirPath + " is not a directory");
                dirFile = null;
            }
        }
        return dirFile;
    }

    private boolean openCrashFile(String tag) {
        boolean success = false;

        // Only one crash file is held open at a time; a second call while it is open does nothing
        // and reports false.
        if (fileLogging && (null == crashFile2)) {
            // File names carry the tag and a second-resolution timestamp, e.g.
            // "crash_20240101_130501.txt"; kk is the 1-24 hour, so midnight appears as 24.
            crashFileName = tag + "_" + fileTimestamp() + ".txt";
            if (DEBUG_LOGGING) Log.w("setupCrashFile", "Will write to " + crashFileName);

            if (null == crashDir) {
                crashDir = getSubDir(tag);
            }

            if (crashDir != null) {
                crashFile = new File(crashDir, crashFileName);
                try {
                    crashFile2 = new FileOutputStream(crashFile);
                } catch (IOException e) {
                    crashFile2 = null;
                    Log.e("setupCrashFile", "Unable to open " + crashFileName, e);
                    return success;
                }
                success = true;
            }
        }

        return success;
    }

    private boolean openCellFile(String tag) {
        boolean success = false;

        // Returns false without side effects when file logging is off or a cell file is already
        // open, so repeated calls never replace an open stream.
        if (fileLogging && (null == logStream)) {
            if (DEBUG_LOGGING) Log.d("setupCellFile", "in [setupCellFile()]...");

            cellFileName = tag + "_" + fileTimestamp() + ".csv";

            // The directory is resolved once and cached in a static field, so later files go to
            // the same folder even if the tag differs.
            if (null == cellDir) {
                cellDir = getSubDir(tag);
            }

            if (cellDir != null) {
                cellFile = new File(cellDir, cellFileName);
                try {
                    logStream = new FileOutputStream(cellFile);
                    if (DEBUG_LOGGING)
                        Log.d("setupCellFile", "Opened: " + cellDir + File.separator + cellFileName);
                } catch (IOException e) {
                    logStream = null;
                    Log.e("setupCellFile", "Unable to open " + tag, e);
                    return success;
                }

                // The row count restarts with every new file so the count logged on close belongs
                // to that file alone.
                cellLineCount = 0;
                // The header is only attempted on a freshly opened stream; if writing it fails the
                // file is closed again so a cell file never exists without its header when
                // writeCellHeader is set.
                if (writeCellHeader && logStream != null && !writeCellString(csvHeader())) {
                    closeCellFile();
                } else {
                    success = true;
                }
            }
        }

        return success;
    }

    private boolean openGpsFile(String tag) {
        boolean success = false;

        if ((fileLogging) && (null == gpsStream)) {
            if (DEBUG_LOGGING) Log.d("setupGpsFile", "in [setupGpsFile()]...");

            gpsFileName = tag + "_" + fileTimestamp() + ".txt";

            if (null == gpsDir) {
                gpsDir = getSubDir(tag);
            }

            if (gpsDir != null) {
                gpsFile = new File(gpsDir, gpsFileName);
                try {
                    gpsStream = new FileOutputStream(gpsFile);
                    if (DEBUG_LOGGING)
                        Log.d("setupGpsFile", "Opened: " + gpsDir + File.separator + gpsFileName);
                } catch (IOException e) {
                    gpsStream = null;
                    Log.e("setupGpsFile", "Unable to open " + tag, e);
                    return success;
                }

                // The GPS row counter restarts for each new file.
                dataCountD = 0;
                success = true;
            }
        }

        return success;
    }

    private boolean closeCellFile() {
        boolean success = false;

        if (null != logStream) {
            try {
                logStream.close();
                if (DEBUG_LOGGING)
                    Log.d("closeCellFile", "Closed: " + cellDir + File.separator + cellFileName + " with " + cellLineCount + " rows");
            } catch (IOException e) {
                Log.e("closeCellFile", "Cell datafile close failed", e);
                // The stream reference is cleared even when close throws, so a later open call can
                // start a new file; the failed file is not passed to the media scanner.
                logStream = null;
                return success;
            }

            logStream = null;

            // Scanning only happens after a successful close, so the file is announced once its
            // contents are complete.
            makeFileDiscoverable(cellFile);

            success = true;
        }

        return success;
    }

    private boolean closeGpsFile() {
        boolean success = false;

        if (null != gpsStream) {
            try {
                gpsStream.close();
                if (DEBUG_LOGGING)
                    Log.d("closeGpsFile", "Closed: " + gpsDir + File.separator + gpsFileName + " with " + dataCountD + " rows");
            } catch (IOException e) {
                Log.e("closeGpsFile", "GPSfile close failed", e);
                gpsStream = null;
                return success;
            }

            gpsStream = null;

            makeFileDiscoverable(gpsFile);

            success = true;
        }

        return success;
    }

    private boolean closeCrashFile() {
        boolean success = false;
        if (null != crashFile2) {
            try {
                crashFile2.close();
                if (DEBUG_LOGGING)
                    Log.d("closeCrashFile", "Closed: " + crashDir + File.separator + crashFileName);
            } catch (IOException e) {
                Log.e("closeCrashFile", "Crash datafile close failed", e);
                crashFile2 = null;
                return success;
            }

            crashFile2 = null;

            makeFileDiscoverable(crashFile);

            success = true;
        }
        return success;
    }

    /*
     * makes files discoverable when we are done
     */
    public void makeFileDiscoverable(File file) {
        Uri contentUri = Uri.fromFile(file);

        if (DEBUG_LOGGING) Log.i("makeFileDiscoverable", "contentUri " + contentUri);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(contentUri);
        sendBroadcast(intent);
    }

    private void initbasicphone() {
        if (null == mtelephonymanager) {
            mtelephonymanager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        }

        if (null == connectivityManager) {
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        }

        if (null == locationManager) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        }
    }

    public float getDistMeters(double lat1, double lon1, double lat2, double lon2) {
        // One slot is enough here since only the distance in metres is read.
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);

        return results[0];
    }

    public String getCompassDirection(double lat1, double lon1, double lat2, double lon2) {
        final String[] directions = {"N", "NE", "E", "SE", "S", "SW", "W", "NW", "N"};
        // Two slots are needed because the bearing is only written when the result array holds at
        // least two elements.
        float[] results = new float[2];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        float angle = results[1];
        // Location.distanceBetween puts the initial bearing in results[1] as -180..180 degrees;
        // shifting negatives by 360 maps it onto 0..360 so one index formula covers every heading.
        if (angle < 0) {
            angle += 360;
        }
        // Each sector is 45 degrees wide and centred on its direction, so adding 22.5 before
        // dividing moves sector edges to the midpoints, e.g. 100 degrees gives (122.5 / 45) = 2,
        // "E". Angles from 337.5 up to 360 give index 8, which is why "N" appears twice in the
        // table.
        int direction = (int) ((angle + 22.5) / 45);
        return directions[direction];
    }

    private void updateBaseStationMarker(boolean show, int markerType, String label) {
        if (show) {
            drawBaseStationMarker(bsLat, bsLon, label, markerType);
        } else {
            removeCellMarker();
        }
    }

    private void updateLocationMarker(boolean show, int markerType, String label, int color) {
        if (show) {
            drawLocationMarker(mmapLatitude, mmapLongitude, label, markerType, circleRadius, color);
        } else {
            removeLocationMarker();
        }
    }

    private void updateTaCircle(boolean show, int radius, String label, int strokeColor, int fillColor) {
        if (show) {
            drawTaCircle(taCircleLatitude, taCircleLongitude, radius, label, strokeColor, fillColor);
        } else if (!keepTaCircle) {
            removeTaCircle();
        }
    }

    // 1 = GSM, 2 = CDMA, 4 = LTE; null when the cell ids are not known yet
    private String makeCellId(int kind) {
        String id = null;
        switch (kind) {
            case 1:
                // All-zero ids mean no cell has been seen yet, and null is returned so callers can
                // tell that apart from a real id.
                if (gsmLac == 0 && gsmCid == 0) {
                    if (DEBUG_LOGGING) Log.e("makeID", "GSM: " + gsmLac + ":" + gsmCid);
                    break;
                }
                // Preference order for the prefix is mcc/mnc, then the network pair, then none at
                // all; a code is only used when both halves are positive, so -1 from a failed
                // parse is never printed.
                id = mcc > 0 && mnc > 0 ? "GSM: " + mcc + ":" + mnc + "  " + gsmLac + ":" + gsmCid
                        : altMcc > 0 && altMnc > 0 ? "GSM: " + altMcc + ":" + altMnc + "  " + gsmLac + ":" + gsmCid
                        : "GSM: " + gsmLac + ":" + gsmCid;
                break;
            case 2:
                // CDMA ids carry no MCC/MNC prefix; they are built from the system, network and
                // base station ids only.
                if (cdmaSid == 0 && cdmaNetworkId == 0 && cdmaBaseStationId == 0) {
                    if (DEBUG_LOGGING)
                        Log.e("makeID", "CDMA: " + cdmaSid + ":" + cdmaNetworkId + ":" + cdmaBaseStationId);
                    break;
                }
                id = "CDMA: " + cdmaSid + ":" + cdmaNetworkId + ":" + cdmaBaseStationId;
                break;
            case 4:
                if (lteTac == 0 && lteCi == 0) {
                    if (DEBUG_LOGGING) Log.e("makeID", "LTE: " + lteTac + ":" + lteCi);
                    break;
                }
                id = mcc > 0 && mnc > 0 ? "LTE: " + mcc + ":" + mnc + "  " + lteTac + ":" + lteCi
                        : altMcc > 0 && altMnc > 0 ? "LTE: " + altMcc + ":" + altMnc + "  " + lteTac + ":" + lteCi
                        : "LTE: " + lteTac + ":" + lteCi;
                break;
            default:
                break;
        }
        return id;
    }

    private void removeCellMarker() {
        if (cellMarker != null) {
            cellMarker.a();
        }
        // The reference is cleared even when it was already null so later draws always create a
        // new marker.
        cellMarker = null;
    }

    private void removeLocationMarker() {
        if (locationMarker != null) {
            locationMarker.a();
        }
        locationMarker = null;
        if (accuracyCircle != null) {
            accuracyCircle.a();
        }
        accuracyCircle = null;
    }

    private void removeTaCircle() {
        if (accuracyCircle2 != null) {
            // The tag is cleared before the circle is removed from the map.
            accuracyCircle2.a(null);
            accuracyCircle2.a();
        }
        accuracyCircle2 = null;
        // Removing the circle also forgets the last timing advance position and indices, so the
        // next update draws afresh instead of comparing against a removed circle.
        lastTALon = 0.0;
        lastTALat = 0.0;
        indexA = -1;
        indexB = -1;
    }

    private void getDeviceInfo() {
        if (DEBUG_LOGGING) {
            Log.i("getDeviceInfo", "API: " + Build.VERSION.SDK_INT + " Android: " + Build.VERSION.RELEASE);
            Log.i("getDeviceInfo", "Model: " + Build.MODEL + " Build: " + Build.DISPLAY);
            Log.i("getDeviceInfo", "Device: " + Build.DEVICE + " Product:" + Build.PRODUCT + " Board: " + Build.BOARD + " Brand: " + Build.BRAND);
            Log.i("getDeviceInfo", "Fingerprint: " + Build.FINGERPRINT);
            Log.i("getDeviceInfo", "Host: " + Build.HOST);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidthPixels = metrics.widthPixels;
        int screenHeightPixels = metrics.heightPixels;
        float xDpi = metrics.xdpi;
        float yDpi = metrics.ydpi;
        // Physical size in inches is pixels divided by dots per inch on each axis, e.g. 1080 px at
        // 420 dpi is about 2.57 inches; the diagonal follows from Pythagoras.
        float widthInches = screenWidthPixels / xDpi;
        float heightInches = screenHeightPixels / yDpi;
        float diagonalInches = (float) Math.sqrt(widthInches * widthInches + heightInches * heightInches);

        if (DEBUG_LOGGING)
            Log.i("getDeviceInfo", "Screen  " + screenWidthPixels + " x " + screenHeightPixels + " (" + xDpi + " x " + yDpi + " dpi) (" + widthInches + "\" x " + heightInches + "\" diag " + diagonalInches + "\")");
    }

    private void detectPhoneType() {
        if (mtelephonymanager != null) {
            phonePhoneType = mtelephonymanager.getPhoneType();
            // The reflected method, when available, reports the current phone type and overrides
            // getPhoneType; any failure keeps the value from getPhoneType.
            if (phoneGetCurrentPhoneType != null) {
                try {
                    phonePhoneType = (Integer) phoneGetCurrentPhoneType.invoke(mtelephonymanager);
                    if (DEBUG_LOGGING)
                        Log.i("getPhoneType", "CurrentPhoneType " + phoneTypeName(phonePhoneType));
                } catch (Exception e) { // IllegalAccessException, InvocationTargetException
                    if (DEBUG_LOGGING) Log.e("getPhoneType", "CurrentPhoneType", e);
                }
            }
            // battery is true only for a GSM phone type.
            battery = (phonePhoneType == TelephonyManager.PHONE_TYPE_GSM);
            cellType = phonePhoneType;
        }
    }

    private void logSimInfo() {
        if (mtelephonymanager != null) {
            String simCountryIso = mtelephonymanager.getSimCountryIso();
            String simOperator = mtelephonymanager.getSimOperator();
            String simOperatorName = mtelephonymanager.getSimOperatorName();

            if (DEBUG_LOGGING)
                Log.d("getPhoneInfo", "SimOperator: \"" + simOperator + "\" SimOperatorName: \"" + simOperatorName + "\" SimCountryCode: \"" + simCountryIso + "\"");

            parseOperator(simOperator, true);

            if (DEBUG_LOGGING)
                Log.d("getPhoneInfo", "SIM PhoneType: " + phoneTypeName(phonePhoneType) + " MCC:MNC " + simMcc + ":" + simMnc);
        }
    }

    private void updateNetworkInfo() {
        networkCountryIso = mtelephonymanager.getNetworkCountryIso();
        networkOperator = mtelephonymanager.getNetworkOperator();
        networkOperatorName = mtelephonymanager.getNetworkOperatorName();

        // This compares against an exact English operator name, so the toast only appears when the
        // system reports that string verbatim.
        if (networkOperatorName.equals("Searching for Service")) {
            showToast((CharSequence) networkOperatorName, 1, 2);
        }

        if (DEBUG_LOGGING) Log.d("getRegisteredInfo",
                "NetworkOperator: \"" + networkOperator + "\" NetworkOperatorName: \"" + networkOperatorName + "\" NetworkCountryCode: \"" + networkCountryIso + "\"");

        parseOperator(networkOperator, false);

        if (DEBUG_LOGGING) Log.d("getRegisteredInfo", "Network PhoneType: " + phoneTypeName(phonePhoneType) + " MCC:MNC " + altMcc + ":" + altMnc);

        networkType = mtelephonymanager.getNetworkType();
        if (DEBUG_LOGGING) Log.d("getRegisteredInfo", "Network Data: " + networkTypeName(networkType) + " (" + networkType + ")");

        // When not on LTE all LTE readings are reset to their unknown markers, -1 and
        // Integer.MAX_VALUE for RSSNR, and the LTE and signal lines are redrawn so stale LTE
        // values are not shown.
        if (networkType != TelephonyManager.NETWORK_TYPE_LTE) {
            lteTimingAdvance = -1;
            lteCqi = -1;
            lteRsrq = -1;
            lteRsrp = -1;
            lteSignalStrength = -1;
            lteRssnr = Integer.MAX_VALUE;

            showLteLine();
            showSignalLine(true, false, false);
        } else {
            // hasLteSignal is only ever set here, never cleared, so once LTE is seen it stays
            // true.
            hasLteSignal = true;
        }
    }

    private boolean parseOperator(String operatorString, boolean isSIM) {
        boolean success = false;

        // MCC 3 digits, MNC 2-3 digits
        int mcc = -1;
        int mnc = -1;
        int stringlength = operatorString.length();

        // An empty operator string, as returned when there is no SIM or no registered network,
        // keeps the previous SIM or network codes untouched and returns false.
        if (stringlength == 0) {
            if (DEBUG_LOGGING)
                Log.e("parseOperator", "operator " + operatorString + " string " + stringlength + " length");
        } else {
            // A non-numeric operator string leaves whichever of mcc or mnc was not yet parsed at
            // -1, and the partial result is still stored below and reported as success.
            try {
                if (stringlength >= 3) mcc = Integer.parseInt(operatorString.substring(0, 3));
                // The MNC is everything after the first three digits, so it may be two or three
                // digits long; a four-character string yields a one-digit MNC. Strings shorter
                // than four characters leave mnc at -1.
                if (stringlength >= 4) mnc = Integer.parseInt(operatorString.substring(3));
            } catch (NumberFormatException e) {
                Log.e("parseOperator", "NumberFormatException", e);
            } catch (StringIndexOutOfBoundsException s) {
                Log.e("parseOperator", "SubString", s);
            }

            if (DEBUG_LOGGING)
                Log.v("parseOperator", "MCC " + mcc + " MNC " + mnc + " (" + operatorString + ") " + (isSIM ? "SIM" : "NET"));

            // SIM codes and network codes are kept apart so makeCellId can fall back to the
            // network pair when the primary mcc and mnc are not both positive.
            if (isSIM) {
                simMcc = mcc;
                simMnc = mnc;
            } else {
                altMcc = mcc;
                altMnc = mnc;
            }
            success = true;
        }

        return success;
    }

    private void logNetworkInfo() {
        if (null != connectivityManager) {
            // From Lollipop on all networks are listed; before it only the mobile, WiFi and active
            // networks can be queried by type, and each of those lookups may return null.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                if (DEBUG_LOGGING) {
                    Network[] networks = connectivityManager.getAllNetworks();
                    Log.i("getNetworkingInfo", "There are " + networks.length + " networks:");
                    for (Network network : networks) {
                        Log.i("getNetworkingInfo", describeNetwork(connectivityManager.getNetworkInfo(network), true));
                    }
                }
            } else {
                if (DEBUG_LOGGING) {
                    NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    if (info == null) {
                        Log.e("getNetworkingInfo", "getNetworkInfo(TYPE_MOBILE) returned null");
                    } else {
                        Log.d("getNetworkingInfo", "Mobile " + describeNetwork(info, true));
                    }

                    info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (info == null) {
                        Log.e("getNetworkingInfo", "getNetworkInfo(TYPE_WIFI) returned null");
                    } else {
                        Log.d("getNetworkingInfo", "WiFi   " + describeNetwork(info, true));
                    }

                    info = connectivityManager.getActiveNetworkInfo();
                    if (info == null) {
                        Log.e("getNetworkingInfo", "getActiveNetworkInfo() returned null");
                    } else {
                        Log.d("getNetworkingInfo", "Active " + describeNetwork(info, true));
                    }
                }
            }
        }
    }

    /**
     * Returns "no connection" for a null NetworkInfo; with both set it appends extra info, reason
     * and detailed state when present.
     */
    private String describeNetwork(NetworkInfo netinfo, boolean both) {
        String retus = "no connection";
        if (netinfo != null) {
            boolean available = netinfo.isAvailable();
            boolean connected = netinfo.isConnected();
            boolean roaming = netinfo.isRoaming();
            boolean failover = netinfo.isFailover();
            String typeName = netinfo.getTypeName();
            String subtypeName = netinfo.getSubtypeName();

            retus = "NetType: " + typeName + " " + subtypeName + " " +
                    (available ? "(available) " : "(not available) ") +
                    (connected ? "(connected) " : "(not connected) ") +
                    (roaming ? "(roaming) " : "") +
                    (failover ? "(failover) " : "") +
                    "state: " + netinfo.getState() + " ";

            if (both) {
                String extra = netinfo.getExtraInfo();

                if (extra != null) {
                    retus = retus + "extrainfo: " + extra + " ";
                }

                String reason = netinfo.getReason();
                if (reason != null) {
                    retus = retus + "reason: " + reason + " ";
                }

                String state = netinfo.getDetailedState().toString();
                if (state != null) {
                    retus = retus + "details: " + state + " ";
                }
            }
        }
        return retus;
    }

    private void logIpInfo() {
        localIp = localIpAddress();
        // Nothing is logged or shown when no local address is found, but the public address lookup
        // still runs.
        if (localIp != null) {
            Log.i("getIpInfo", "Local IP " + localIp);
        }
        if (localIp != null) showIpLine();

        fetchPublicIp();
    }

    @Override
    public void onStart() {
        if (DEBUG_LOGGING) Log.d("onStart", "in [onStart()]...");

        // The client is connected here only when connectOnStart is set and it exists and is not
        // yet connected, so repeated onStart calls do not reconnect.
        if (connectOnStart && googleApiClient != null && !googleApiClient.isConnected()) {
            googleApiClient.connect();
        }

        super.onStart();
    }
}

package com.example.myandroid;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellLocation;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import com.example.myandroid.data.BaseStationLoader;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Random;

public class CellTracker extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,
                                                             GoogleApiClient.OnConnectionFailedListener,
                                                             OnMapReadyCallback {
    int gpsSignalMax = 27;
    // external mmap lookup service
    String mmapUrl = "https://www.google.com/glm/mmap";
    private static String CSV_FILE_NAME = "base_station_coordinates.csv";
    private static final String[] spinnerFrames = {" |", " /", " -", " \\"};
    private static int crashCount = 0;
    private static boolean debugLogging = false;
    private static int spinnerIndex = 0;

    // === Option flags ===
    private static boolean autoRecenter = true;
    private static boolean terrainView = false;
    private static boolean logMmap = true;
    private static boolean exiting = false;
    private static boolean debugCsv = false;
    private static boolean satelliteView = false;
    private static boolean trafficView = false;
    private static boolean keepScreenOn = false;
    private static boolean fileLogging = true;
    private static boolean logGps = true;
    private static boolean logCells = true;
    private static boolean showNeighbours = true;
    private static boolean playTones = false;
    private static boolean vibrate = false;
    private static boolean circlesEnabled = false;
    private static boolean centerMap = true;
    private static boolean hideActionBar = false;
    private static boolean autoCenter = true;
    private static boolean cacheOverlays = true;
    private static boolean refreshOnTouch = true;
    private static boolean decimalCoords = false;

    private static final int[] lteCodeArray = {271, 427, 445, 1200, 1313, 1315, 1317, 1320, 1484, 1485, 4352, 5010, 6482};
    private static final int[] gsmCodeArray = {2, 20, 28, 60, 80, 119, 222, 300, 428, 490, 532, 1086, 1094, 1258, 1746, 1748,
            2020, 4119, 4808};
    private static final int[] cdmaCodeArray = {4106, 4120, 4121, 4132, 4135, 4164, 4170, 4174, 4183, 4195, 4274, 4384, 4396,
            22405, 22407, 22408, 22411, 22412, 22413, 22423, 22426, 22428, 22436, 22437, 22439, 22440, 22441, 22442};
    private static double lastLat = 0.0;
    private static double lastLon = 0.0;
    private static long lastFixTime = 0L;

    // app directories
    public static File appDir = null;
    public static File cellDir = null;
    public static File gpsDir = null;
    public static File crashDir = null;
    public static File csvDir = null;

    // cell counters
    private static int lteCellCount = 0;
    private static int gsmCellCount = 0;
    private static int wcdmaCellCount = 0;
    private static int cdmaCellCount = 0;
    private static int lteNeighbourCount = 0;
    private static int gsmNeighbourCount = 0;
    private static int wcdmaNeighbourCount = 0;
    private static int cdmaNeighbourCount = 0;
    /**
     * Index 0 is blank, so a value of 0 prints no sector direction.
     */
    private static final String[] sectorDirections = {"  ", "SW", "NW", "E "};
    private static final String[] sideLabels = {"R", " ", "L"};
    // result names for base station lookups
    private static final String[] lookupStatusNames = {"OK", "NOT FOUND", "ERROR", "SEARCHING", "TIMEOUT", "MALFORMED", "PROTOCOL",
            "EOF", "I/O EXP", "IDLE"};
    Menu optionsMenu;
    private int servingMcc;
    private int servingMnc;
    private int servingCid;
    // base location
    private double bsLat;
    private double bsLon;
    private boolean hasLte;
    private boolean hasGsm;
    private boolean hasWcdma;
    private boolean hasCdma;
    // base station coordinates from lookups
    private double mmapLatitude;
    private double mmapLongitude;
    private int mmapRange;
    private int mmapResult;
    private String cellFileName;
    private int batteryPlugged;
    private int batteryLevel;
    private float batteryVoltage;
    private float batteryTemperature;
    private String batteryInfo;
    private ActionBar actionBar;
    private String crashFileName;
    private String gpsFileName;
    private File cellFile;
    private File crashFile;
    private File gpsFile;
    /**
     * Starts true so that the first fix is treated apart from the ones after it.
     */
    private boolean firstFixSeen = true;
    private GoogleMap googleMap = null;
    private Random random = new Random();

    // UI text views
    private TextView networkText = null;
    private TextView cellText = null;
    private TextView signalText = null;
    private TextView neighbourText = null;
    private TextView locationText = null;
    private TextView gpsText = null;
    private TextView batteryText = null;
    private TextView statusText = null;
    private TextView mmapText = null;
    private TextView timeText = null;
    private TextView messageText = null;
    private boolean busyFlag = false;
    private boolean paused = false;
    private SharedPreferences preferences = null;
    private TelephonyManager telephonyManager = null;
    private boolean phoneListenerRegistered = false;
    /**
     * -1 marks that no network type has been seen yet, so the first reading always counts as a
     * change.
     */
    private int lastNetworkType = -1;
    private BaseStationLoader baseStationLoader = null;
    private int stationCount = 0;
    private int stationIndex = 0;
    private String networkSummary = "";
    private String signalSummary = "";
    private String locationSummary = "";
    private int simMcc = -1;
    private int simMnc = -1;
    private int networkMcc = -1;
    private int networkMnc = -1;
    private int phoneType = -1;
    private boolean lteSeen = false;
    private boolean gsmSeen = false;
    private boolean wcdmaSeen = false;
    private boolean cdmaSeen = false;
    private boolean lteChanged = false;
    private boolean gsmChanged = false;
    private boolean wcdmaChanged = false;
    private boolean cdmaChanged = false;

    // LTE / GSM identity
    private int lteTac = 0;
    private int lteCi = 0;
    private int ltePci = 0;
    private int lteEarfcn = 0;
    private int gsmLac = 0;
    private int gsmCid = 0;
    private int gsmArfcn = 0;
    /**
     * Integer.MAX_VALUE marks an LTE SNR or CQI value that has not been read.
     */
    private int lteRssnr = Integer.MAX_VALUE;
    private int lteCqi = Integer.MAX_VALUE;

    // CDMA base station info
    private int cdmaDbm = -120;
    private int cdmaEcio = -160;
    private int cdmaSystemId = 0;
    private int cdmaNetworkId = 0;
    private int cdmaBaseStationId = -1;
    private int cdmaLatitude = 0;
    private int cdmaLongitude = 0;
    private int wcdmaPsc = -1;

    // signal strength measurements
    private int bestRssi = 99;
    private int bitErrorRate = 99;
    private int gsmTimingAdvance = -1;
    private int evdoDbm = -120;
    private int evdoEcio = -160;
    private int evdoSnr = -1;
    private int lteRsrp = -1;
    private int lteRsrq = -1;
    private int lteRssi = -1;
    private int signalLevel = -1;
    private boolean lteRegistered = false;
    private boolean gsmRegistered = false;
    private boolean wcdmaRegistered = false;
    private boolean cdmaRegistered = false;
    private boolean roaming = false;
    private boolean dataConnected = false;
    private boolean voiceCapable = false;
    private String networkOperatorName = null;
    private String simOperatorName = null;
    private LogTrigger lastTrigger = LogTrigger.NOREASON;
    private long lastTouchTime = 0L;
    private long lastCellTime = 0L;
    private ConnectivityManager connectivityManager = null;
    private int defaultMcc = 310;
    private int defaultMnc = -1;
    private int neighbourCount = 0;
    private int registeredCount = 0;
    private int cellUpdateCount = 0;

    // last logged cell
    private int lastMcc = -1;
    private int lastMnc = -1;
    private int lastLac = -1;
    /**
     * Integer.MAX_VALUE marks that no cell has been logged yet, so the first real cell id always
     * differs.
     */
    private int lastCid = Integer.MAX_VALUE;
    private int lastPci = -1;
    private int lastTac = -1;
    private int lastEarfcn = -1;
    private int sameLocationCount = 0;
    private int lostSignalCount = 0;
    private String localIp = null;
    private LocationManager locationManager = null;
    private boolean gpsEnabled = false;
    private boolean fusedUpdatesActive = false;

    // === GPS status and metadata ===
    private double altitude = -1.0;
    private float accuracy = -1.0F;
    private float bearing = -1.0F;
    private float speed = -1.0F;
    private String providerName = "none";
    private double latitude = 0.0;
    private double longitude = 0.0;
    private double distanceMoved = 0.0;
    private int fixCount = 0;

    // map state
    private float zoomLevel = 11.0F;
    private boolean mapReady = false;
    private boolean locationConnected = false;
    private boolean locationRequested = false;
    private boolean permissionRequested = false;
    private long lastUpdateTime = 0L;
    private long lastSaveTime = 0L;
    private long lastAlertTime = 0L;
    private long lastCellLogTime = 0L;
    private long lastGpsLogTime = 0L;
    private boolean cellWriteBusy = false;

    // file output streams
    private FileOutputStream logStream = null;
    private FileOutputStream crashStream = null;
    private FileOutputStream gpsStream = null;

    // log statistics
    private int lteLogCount = 0;
    private int gsmLogCount = 0;
    private int wcdmaLogCount = 0;
    private int cdmaLogCount = 0;
    private int gpsLogCount = 0;
    private int skipCount = 0;
    private int dropCount = 0;
    private int keepCount = 0;
    private int newCellCount = 0;
    private int lostCount = 0;
    private int failCount = 0;
    private int mmapLookupCount = 0;
    private int mmapFoundCount = 0;
    private int mmapErrorCount = 0;
    private int csvLineCount = 0;
    private int toneCount = 0;
    private int vibrateCount = 0;
    private int alertCount = 0;
    private int displayWidth = 0;
    private int displayHeight = 0;
    private int displayDpi = 0;
    private int orientation = 0;
    private boolean screenDimmed = false;
    private boolean inBackground = false;
    private String lteLine = "";
    private String gsmLine = "";
    private String wcdmaLine = "";
    private String cdmaLine = "";
    private String gpsLine = "";
    /**
     * Five decimal places for coordinates, e.g. 51.5 is shown as 51.50000.
     */
    DecimalFormat latFormat = new DecimalFormat("##0.00000");
    DecimalFormat lonFormat = new DecimalFormat("##0.00000");
    DecimalFormat oneDecimalFormat = new DecimalFormat("#0.0");
    private Handler handler = null;
    private ToneGenerator toneGenerator = null;

    // === GMS Location Services client state ===
    private GoogleApiClient googleApiClient = null;
    private LocationRequest locationRequest = null;

    // telephony method objects looked up by reflection
    private Method getAllCellInfoMethod = null;
    private Method networkClassMethod = null;
    private Method phoneTypeMethod = null;
    private Method lteLevelMethod = null;
    private Method lteRsrpMethod = null;
    private Method lteRsrqMethod = null;
    private Method lteRssnrMethod = null;
    private Method lteCqiMethod = null;
    private Method lteTimingAdvanceMethod = null;
    private Method gsmTimingAdvanceMethod = null;
    private Method gsmArfcnMethod = null;
    private Method wcdmaUarfcnMethod = null;
    private Method lteEarfcnMethod = null;
    private Method gsmBsicMethod = null;
    private Method wcdmaLevelMethod = null;
    private Method cdmaLevelMethod = null;
    private Method dataNetworkTypeMethod = null;
    private Method voiceNetworkTypeMethod = null;

    // Reflection fields
    private Field lteRsrpField = null;
    private Field lteRsrqField = null;
    private Field lteRssnrField = null;
    private Field lteCqiField = null;
    private Field lteTimingAdvanceField = null;
    private Field lteSignalStrengthField = null;
    private Field gsmTimingAdvanceField = null;
    private Field gsmArfcnField = null;
    private Field wcdmaUarfcnField = null;
    private Field lteEarfcnField = null;
    private Field ltePciField = null;

    // map markers and circles
    MarkerOptions locationMarkerOptions = new MarkerOptions();
    Marker locationMarker = null;
    MarkerOptions stationMarkerOptions = new MarkerOptions();
    Marker stationMarker = null;
    MarkerOptions mmapMarkerOptions = new MarkerOptions();
    Marker mmapMarker = null;
    CircleOptions accuracyCircleOptions = new CircleOptions();
    Circle accuracyCircle = null;
    CircleOptions rangeCircleOptions = new CircleOptions();
    Circle rangeCircle = null;
    Circle[] stationCircles = null;
    int stationCircleCount = 0;
    private SignalStrength signalStrength = null;
    private CellLocation cellLocation = null;

    private Thread.UncaughtExceptionHandler uncaughtHandler = (threadError, ex) -> {
        // The increment happens before the test, so only the first entry writes a report; a second
        // uncaught exception, including one thrown while writing the report, ends the process at
        // once.
        if (crashCount++ > 0) {
            // The crash handler itself crashed
            Runtime.getRuntime().exit(0);
        }
        // The report is written in its own try so that a failure partway still reaches
        // closeCrashFile and the return to normal handling below.
        try {
            openCrashFile("crash");
            writeCrashString("CellTracker " + versionString() + "\n\n");
            Throwable e = ex;
            // Walk the exception chain
            while (e != null) {
                if (e == ex) {
                    writeCrashString("Exception: ");
                } else {
                    writeCrashString("Caused by: ");
                }
                writeCrashString(e + "\n\n");
                // Print the stack trace for this exception
                for (StackTraceElement element : e.getStackTrace()) {
                    writeCrashString(element.getFileName() + ":" +
                            element.getLineNumber() + ">> " +
                            element.getMethodName() + "()\n");
                }
                writeCrashString("\n");
                e = e.getCause();
            }
        }
        catch (Exception ex2) {
            Log.e("Unhandled exception", "Exception", ex2);
        }
        finally {
            // Closing in finally keeps whatever part of the report was written even when a write
            // throws.
            closeCrashFile();
        }
        // The cell log only gets a pointer to the crash file when file logging is on and its
        // stream is open; otherwise the note is skipped.
        if (fileLogging && logStream != null) {
            writeCellString("// Uncaught Exception " + ex + " wrote to " + crashFileName + "\n");
        }
        // Recorded last, after the crash file is closed, so the exit event follows the report.
        recordEvent(null, LogTrigger.EXIT);
    };

    // current map position
    double mapLatitude = 0.0;
    double mapLongitude = 0.0;
    int markerLac = -1;
    int markerCid = -1;

    private Runnable cellInfoRunnable = new Runnable() {
        @Override
        public void run() {
            // busyFlag is cleared only after processCellInfos returns; if that call throws, the
            // flag stays set.
            processCellInfos(telephonyManager.getAllCellInfo(), true);
            busyFlag = false;
        }
    };

    private Runnable screenDimTask = new Runnable() {
        @Override
        public void run() {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            // The screen is kept on but set to brightness 0, so cell and location updates keep
            // coming while the display is dark.
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            layoutParams.screenBrightness = 0F;
            getWindow().setAttributes(layoutParams);
            // A touch time of 0 marks the dimmed state caused by this task, as opposed to a long
            // click, which sets the current time.
            lastTouchTime = 0;
            if (debugLogging) {
                Log.i("screenDimTaskRun", "Screen dimmed");
            }
            // A delay of 0 asks for cell data straight after dimming.
            scheduleCellFetch("screenDimTaskRun", 0);
        }
    };

    // =========================================================================
    // Long-click listeners
    // =========================================================================
    private View.OnLongClickListener firstLongClickListener = view -> {
        if (debugLogging) {
            Log.i("LongClickFirstListener", "actionBar.isShowing " + actionBar.isShowing());
        }

        // Each long click switches the action bar between shown and hidden.
        if (actionBar.isShowing()) {
            // If the action bar is visible, hide it
            actionBar.hide();
        } else {
            // If the action bar is hidden, show it
            actionBar.show();
        }

        return true;  // Consume the long click event
    };

    private View.OnLongClickListener lastLongClickListener = view -> {
        // Get the current window layout parameters
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

        // Set flag to keep screen on
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        // Set the screen brightness to 0 (dimmest)
        layoutParams.screenBrightness = 0F;

        // Apply the modified layout parameters
        getWindow().setAttributes(layoutParams);

        // Remove any pending screen dim task
        handler.removeCallbacks(screenDimTask);

        // Update the last touch time to current time
        lastTouchTime = System.currentTimeMillis();

        if (debugLogging) {
            Log.i("mLongClickLastListener", "Screen Dimmed");
        }

        // Consume the long click event
        return true;
    };

    BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            String logText = simpleClassName(action);

            // A switch on a String throws NullPointerException when the action is null, so every
            // registered broadcast has to carry an action.
            switch (action) {

                case ConnectivityManager.CONNECTIVITY_ACTION:
                {
                    // The failover, no-connectivity, reason and extra-info values only feed the
                    // debug text; nothing else here depends on them.
                    final boolean fover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
                    final boolean noCon = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                    String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
                    String info = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
                    if (debugLogging) {
                        logText = logText + " ";
                        if (fover)
                            logText = logText + "(failover) ";
                        if (noCon)
                            logText = logText + "(no connectivity) ";
                        if (reason != null)
                            logText = logText + "ExtraReason: " + reason + " ";
                        if (info != null)
                            logText = logText + "ExtraExtra: " + info + " ";
                    }
                    NetworkInfo otherNetwork = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
                    if (otherNetwork != null && debugLogging) {
                        logText += " Other network " + describeNetwork(otherNetwork, false);
                    }
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (debugLogging) {
                        logText = logText + " " + describeNetwork(networkInfo, false);
                    }
                    if (debugLogging) {
                        Log.i("onReceive", logText);
                    }
                    // A missing network type extra falls back to 0, which is then passed to
                    // getNetworkInfo as it is.
                    int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, 0);
                    NetworkInfo typeInfo = connectivityManager.getNetworkInfo(networkType);
                    if (debugLogging) {
                        logText = simpleClassName(action) + " Action caused by " + describeNetwork(typeInfo, false);
                        Log.i("onReceive", logText);
                    }
                    // Logged on every connectivity change, whether or not debug logging is on.
                    logIpInfo();
                    break;
                }
                // A change in airplane mode can change the radio and SIM state, so the phone type
                // and SIM details are read again.
                case "android.intent.action.AIRPLANE_MODE": {
                    final boolean mode = intent.getBooleanExtra("state", false);
                    logText += " " + (mode ? "ON" : "OFF");
                    showToast(logText, 1, 1);
                    if (debugLogging) {
                        Log.i("onReceive", logText);
                    }
                    detectPhoneType();
                    logSimInfo();
                    break;
                }
                case "android.intent.action.BATTERY_LOW":
                    // Listeners stop on the low-battery broadcast; only BATTERY_OKAY below calls
                    // refreshCellInfo again.
                    stopListeners();
                    logText = "Battery low";
                    showToast(logText, 1, 0);
                    recordEvent(logText, LogTrigger.VLOW);
                    break;
                case "android.intent.action.BATTERY_OKAY":
                    logText = "Battery OKAY";
                    showToast(logText, 1, 0);
                    refreshCellInfo();
                    break;
                case "android.intent.action.BATTERY_CHANGED": {
                    int health = intent.getIntExtra("health", 0);
                    batteryPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                    int battLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    int battMax = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                    // EXTRA_SCALE gives the full-charge value, so the level is turned into a
                    // percentage, e.g. level 150 with scale 200 gives 75. Without a usable scale
                    // the raw level is used when it is already within 0..100, and 50 otherwise.
                    if (battMax > 0) {
                        batteryLevel = battLevel * 100 / battMax;
                    } else if (battLevel < 0 || battLevel > 100) {
                        batteryLevel = 50;
                    } else {
                        batteryLevel = battLevel;
                    }
                    // The voltage extra is in millivolts and the temperature extra in tenths of a
                    // degree Celsius, e.g. 3850 becomes 3.85 V and 312 becomes 31.2 C.
                    batteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000F;
                    batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10F;
                    batteryInfo = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                    showBatteryLine(true);

                    // The three checks below are independent, so one broadcast can stop the
                    // listeners and record more than one event, such as a low level and a high
                    // temperature together.
                    if (batteryLevel <= 9) {
                        stopListeners();
                        logText = "Battery low (" + batteryLevel + "% " + batteryVoltage + " V" + ")";
                        showToast(logText, 1, 0);
                        recordEvent(logText, LogTrigger.BLOW);
                    }
                    if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
                        stopListeners();
                        logText = "Battery overheat (" + batteryTemperature + " C)";
                        showToast(logText, 1, 0);
                        recordEvent(logText, LogTrigger.THIGH);
                    }
                    // This threshold applies whatever health the battery reports, so a pack above
                    // 55 C stops the listeners even when the overheat health flag is not set.
                    if (batteryTemperature >= 55F) {
                        stopListeners();
                        logText = "Battery too hot (" + batteryTemperature + " C)";
                        showToast(logText, 1, 0);
                        recordEvent(logText, LogTrigger.THIGH);
                    }
                    break;
                }
                case "android.location.PROVIDERS_CHANGED":
                    if (debugLogging) {
                        Log.e("onReceive", "PROVIDERS_CHANGED_ACTION " + action);
                    }
                    break;
                case "android.location.MODE_CHANGED":
                    if (debugLogging) {
                        Log.e("onReceive", "MODE_CHANGED_ACTION " + action);
                    }
                    break;
                // Power connect and disconnect are accepted without action here, which keeps them
                // out of the unknown-action log below.
                case "android.intent.action.ACTION_POWER_CONNECTED":
                case "android.intent.action.ACTION_POWER_DISCONNECTED":
                    break;
                // Any action not listed here is only logged; no state changes.
                default:
                    Log.e("onReceive", "Unknown broadcast action " + action);
            }
        }
    };

    // Location settings result callback
    private ResultCallback<LocationSettingsResult> locationSettingsCallback = (LocationSettingsResult settingsResult) -> {
        com.google.android.gms.common.api.Status status;
        status = settingsResult.getStatus();
        if (debugLogging) {
            Log.w("setupLocationCallback", "Status " + status + " (" + status.getStatusMessage() + ")");
        }
        // Fused updates count as active only on SUCCESS; any other status code, including one that
        // needs the user to change settings, leaves them off.
        fusedUpdatesActive = status.getStatusCode() == LocationSettingsStatusCodes.SUCCESS;
        if (debugLogging) {
            // getLocationSettingsStates is only read when debug logging is on.
            LocationSettingsStates lp = settingsResult.getLocationSettingsStates();
            Log.w("setupLocationCallback", "Location " + (lp.isLocationPresent() ? "present " : "not present ")
                    + (lp.isLocationUsable() ? "usable " : "not usable "));
            Log.w("setupLocationCallback", "Network " + (lp.isNetworkLocationPresent() ? "present " : "not present ")
                    + (lp.isNetworkLocationUsable() ? "usable " : "not usable "));
            Log.w("setupLocationCallback", "BLE " + (lp.isBlePresent() ? "present " : "not present ")
                    + (lp.isBleUsable() ? "usable " : "not usable "));
            Log.w("setupLocationCallback", "GPS " + (lp.isGpsPresent() ? "present " : "not present ")
                    + (lp.isGpsUsable() ? "usable " : "not usable "));
        }
    };

    // Fused location updates
    private LocationListener fusedLocationListener = (Location location) -> {
        // The time is stamped before handleLocation runs, so code called from it sees this fix as
        // the latest update.
        lastUpdateTime = System.currentTimeMillis();
        handleLocation("onNewLocationChanged", location);
    };
}

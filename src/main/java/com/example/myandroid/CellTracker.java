/*
 * Runs one Android activity that watches the phone's cells, signal and location, shows them on
 * eleven text lines and a map, and logs them to files. Telephony callbacks, a timed getAllCellInfo
 * fetch and the location listeners write shared fields. The show methods and buildCsvRow read
 * those fields, so each CSV row is a snapshot tagged with a LogTrigger. Serving cells are also
 * sent to an HTTP lookup on a background thread, and its result is posted back through handler.
 * onResume opens files and starts listeners and receivers; onPause stops them and saves the
 * settings.
 */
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
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.widget.Toast;
import java.util.List;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.LocationProvider;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.os.Bundle;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.UiSettings;
import java.util.Arrays;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.view.Gravity;
import android.view.MotionEvent;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import android.net.Network;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Pair;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationServices;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthCdma;
import android.annotation.TargetApi;
import android.telephony.CellInfoWcdma;
import android.view.MenuInflater;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.Keep;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import android.os.AsyncTask;
import android.util.SparseArray;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.EnumSet;
import java.util.Enumeration;

public class CellTracker extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,
                                                             GoogleApiClient.OnConnectionFailedListener,
                                                             OnMapReadyCallback {
    /**
     * Sent as the single byte after the four strings in writeMmapData and compared with the third
     * byte of every reply in readMmapData. A mismatch there is only logged, so the value must fit
     * in a byte and match what the lookup service answers with.
     */
    int mmapHeaderByte = 27;
    // external mmap lookup service
    String mmapUrl = "https://www.google.com/glm/mmap";
    /**
     * Passed once to BaseStationLoader in onResume. processLatLon falls back to that table when a
     * CDMA cell reports a latitude of 0 or Integer.MAX_VALUE.
     */
    private static String CSV_FILE_NAME = "base_station_coordinates.csv";
    /**
     * Four frames of a turning bar. Each show method appends the frame at (counter & 3), so its
     * counter may grow without bound and still index 0 to 3, and a line visibly changes on every
     * redraw even when its text is the same.
     */
    private static final String[] spinnerFrames = {" |", " /", " -", " \\"};
    /**
     * Counts entries into uncaughtHandler. It is static and never reset, so only the first
     * uncaught exception of the process gets a crash report.
     */
    private static int crashCount = 0;
    /**
     * Static switch for logcat output and the debug parts of the lines. onCreate forces
     * debugDetails off while this is false, and onMenuVersion flips it on every tap of the version
     * item from the fourth tap on.
     */
    private static boolean debugLogging = false;
    private static int spinnerIndex = 0;

    // === Option flags ===
    private static boolean autoRecenter = true;
    /**
     * Read by mapTypeFor together with satelliteView, and persisted under the key Terrain by
     * saveState and onSaveInstanceState.
     */
    private static boolean terrainView = false;
    /**
     * When set, buildCsvRow fills the three lookup columns whenever a non-zero lookup position is
     * held; otherwise those columns stay empty.
     */
    private static boolean logMmap = true;
    /**
     * Set by getPermissions or onRequestPermissionsResult when READ_PHONE_STATE is granted.
     * askPhoneState defaults to false, so this permission is normally not requested.
     */
    private static boolean phoneStateGranted = false;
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
    /**
     * Gates the drawing of timing-advance circles in processGsmCellInfo and processLteCellInfo. It
     * is persisted under Circles and toggled by onMenuTimingAdvance, which clears the existing
     * circles first.
     */
    private static boolean circlesEnabled = false;
    /**
     * When set, handleLocation moves the camera to every handled location and onMenuCenter
     * recentres at once. Persisted under Center.
     */
    private static boolean centerMap = true;
    private static boolean hideActionBar = false;
    /**
     * When set, the first touch of each burst in dispatchTouchEvent starts a
     * ConnectivityCheckTask.
     */
    private static boolean autoCenter = true;
    /**
     * When set, timing-advance circles pile up in the 256-slot ring circleArray and are removed
     * only when their slot is reused. When clear, each new circle replaces the previous one.
     */
    private static boolean cacheOverlays = true;
    /**
     * When set, each touch burst calls resetLocation, which clears the repeat filters so the next
     * cell and signal callbacks are handled instead of dropped.
     */
    private static boolean refreshOnTouch = true;
    /**
     * True while bsLat and bsLon hold a usable base station position. onCellLocationChanged clears
     * it for every new cell, and only processLatLon sets it again.
     */
    private static boolean baseValid = false;

    private static final int[] lteCodeArray = {271, 427, 445, 1200, 1313, 1315, 1317, 1320, 1484, 1485, 4352, 5010, 6482};
    private static final int[] gsmCodeArray = {2, 20, 28, 60, 80, 119, 222, 300, 428, 490, 532, 1086, 1094, 1258, 1746, 1748,
            2020, 4119, 4808};
    private static final int[] cdmaCodeArray = {4106, 4120, 4121, 4132, 4135, 4164, 4170, 4174, 4183, 4195, 4274, 4384, 4396,
            22405, 22407, 22408, 22411, 22412, 22413, 22423, 22426, 22428, 22436, 22437, 22439, 22440, 22441, 22442};
    /**
     * Position where showTimingAdvance last drew a circle; the 50 m movement filter measures from
     * here. removeTaCircle, clearTimingAdvanceCircles and resetLocation set it back to zero.
     */
    private static double lastLat = 0.0;
    private static double lastLon = 0.0;
    /**
     * Time of the fused last-known location that onConnected takes over as the reference position.
     */
    private static long lastFixTime = 0L;

    // app directories
    public static File appDir = null;
    /**
     * Cached by openCellFile on first use and reused for every later cell file, including the
     * files opened when the row limit rotates logging. gpsDir and crashDir below work the same way
     * for their files.
     */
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
     * Indexed by sectorDigit (0 to 3) in showLine1. Entry 0 is blank, so an unknown sector keeps
     * the line width the same.
     */
    private static final String[] sectorDirections = {"  ", "SW", "NW", "E "};
    /**
     * Indexed by sectorStep + 1, so a step of -1 prints R, 0 prints a blank and 1 prints L.
     */
    private static final String[] sideLabels = {"R", " ", "L"};
    // result names for base station lookups
    private static final String[] lookupStatusNames = {"OK", "NOT FOUND", "ERROR", "SEARCHING", "TIMEOUT", "MALFORMED", "PROTOCOL",
            "EOF", "I/O EXP", "IDLE"};
    /**
     * Stored by onCreateOptionsMenu so onMenuVersion can show or hide the debug item. It stays
     * null until the menu has been created.
     */
    Menu optionsMenu;
    private int servingMcc;
    private int servingMnc;
    private int servingCid;
    // base location
    private double bsLat;
    /**
     * Base station position in degrees, set by processLatLon. updateBaseStationMarker, showLine6
     * and buildCsvRow read it, and it is meaningful only while baseValid is set.
     */
    private double bsLon;
    private boolean hasLte;
    private boolean hasGsm;
    private boolean hasWcdma;
    private boolean hasCdma;
    // base station coordinates from lookups
    private double mmapLatitude;
    /**
     * Lookup result in degrees from readMmapData. Both values are zeroed before every request and
     * on every new cell location. A 0,0 pair means no position: showMmapLine then returns early
     * and buildCsvRow leaves its lookup columns empty.
     */
    private double mmapLongitude;
    private int mmapRange;
    /**
     * Status of the last lookup, 0 to 9, naming an entry of mmapCodeNames: 0 means success, 9 a
     * rejected id, and the rest come from errorCodeFor or the reply. The lookup thread writes it
     * and the runnable posted back to the main thread reads it.
     */
    private int mmapResult;
    private String cellFileName;
    /**
     * Plug state taken from EXTRA_PLUGGED of the battery broadcast; showBatteryLine turns it into
     * PWR, USB, WiF or BAT.
     */
    private int batteryPlugged;
    /**
     * Charge in percent, scaled from EXTRA_LEVEL and EXTRA_SCALE by the BATTERY_CHANGED case of
     * stateReceiver. Nine percent or less shuts the app down.
     */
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
     * The GPS log setting (GpsWrite): rows go to the gps file only while it is on.
     */
    private boolean gpsLogging = true;
    /**
     * Set by onMapReady. The marker, circle and camera methods and the map-type menu handlers call
     * it directly.
     */
    private GoogleMap googleMap = null;
    /**
     * Used only by colorFromSeed, which reseeds it on every call so that a given seed always
     * yields the same colour.
     */
    private Random random = new Random();

    // UI text views
    private TextView networkText = null;
    private TextView signalText = null;
    private TextView neighbourText = null;
    private TextView locationText = null;
    private TextView gpsText = null;
    private TextView batteryText = null;
    private TextView statusText = null;
    private TextView mmapText = null;
    private TextView timeText = null;
    private TextView messageText = null;
    /**
     * Besides cellInfoRunnable, onPause also clears this after removing the pending runnable, so
     * the scheduleCellFetch call in onResume can post a new fetch.
     */
    private boolean cellFetchPending = false;
    private boolean paused = false;
    /**
     * Activity-private preferences. saveState and restoreState create the object on demand if
     * onCreate has not set it yet.
     */
    private SharedPreferences preferences = null;
    /**
     * Fetched by initbasicphone. startListeners and stopListeners register phoneStateListener on
     * it, and updateNetworkInfo and the hidden-method calls read from it.
     */
    private TelephonyManager telephonyManager = null;
    /**
     * Guards telephony registration so startListeners and stopListeners can be called repeatedly
     * without doubling or skipping a listen call.
     */
    private boolean phoneListenerRegistered = false;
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
     * Integer.MAX_VALUE is the unknown marker for RSSNR, unlike the -1 used by the other LTE
     * fields, because a valid RSSNR can be negative. showSignalLine prints an asterisk for it.
     */
    private int lteRssnr = Integer.MAX_VALUE;
    private int lteCqi = Integer.MAX_VALUE;

    // CDMA base station info
    private int cdmaDbm = -120;
    /**
     * Together with cdmaDbm at -120, an EcIo of -160 acts as the no-signal floor. showLine2 prints
     * N/A when both are at or below it, and buildCsvRow leaves those columns empty.
     */
    private int cdmaEcio = -160;
    private int cdmaSystemId = 0;
    private int cdmaNetworkId = 0;
    private int cdmaBaseStationId = -1;
    private int cdmaLatitude = 0;
    private int cdmaLongitude = 0;
    private int wcdmaPsc = -1;

    // signal strength measurements
    private int bestRssi = 99;
    /**
     * As with bestRssi, 99 marks an unknown value. Both are set back to 99 whenever a source
     * reports Integer.MAX_VALUE or a negative number.
     */
    private int bitErrorRate = 99;
    private int gsmTimingAdvance = -1;
    private int evdoDbm = -120;
    private int evdoEcio = -160;
    private int evdoSnr = -1;
    /**
     * lteRsrp, lteRsrq and lteSignalStrength use -1 for unknown or not on LTE.
     * onDataConnectionStateChanged and updateNetworkInfo reset them whenever the data network is
     * not LTE.
     */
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
    /**
     * Network operator name from updateNetworkInfo. checkForVerizon matches carrier names inside
     * it, and showLine6 prints it after the operator codes.
     */
    private String networkOperatorName = "";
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
     * Starts at Integer.MAX_VALUE so the first GSM location compares as a new cell.
     * onCellLocationChanged maps an unknown id to -1 before storing it here, so the start value
     * cannot recur.
     */
    private int lastCid = Integer.MAX_VALUE;
    private int lastPci = -1;
    private int lastTac = -1;
    private int lastEarfcn = -1;
    private int sameLocationCount = 0;
    private int lostSignalCount = 0;
    private String localIp = null;
    private LocationManager locationManager = null;
    /**
     * True while locationListener is registered with LocationManager. startListeners and
     * stopListeners use it so that registration and removal each happen once.
     */
    private boolean gpsEnabled = false;
    private boolean fusedUpdatesActive = false;

    // === GPS status and metadata ===
    private double altitude = -1.0;
    /**
     * Accuracy in metres of the last handled location, or -1 when unknown. showTimingAdvance skips
     * positions worse than 100 m, and handleLocation uses a tenth of it as its small-move
     * threshold.
     */
    private float accuracy = -1.0F;
    private float bearing = -1.0F;
    /**
     * Speed in m/s, or -1 when unknown. scheduleCellFetch picks a 10 s default delay above 2 m/s
     * and 30 s otherwise.
     */
    private float speed = -1.0F;
    /**
     * Provider of the last handled location. It starts as none, and onProviderDisabled sets it
     * back to none.
     */
    private String providerName = "none";
    private double latitude = 0.0;
    private double longitude = 0.0;
    /**
     * Metres from the previous logged or drawn position. handleLocation and showTimingAdvance
     * write it, and showLine5 adds it to its debug log entry.
     */
    private double distanceMoved = 0.0;
    private int fixCount = 0;

    // map state
    private float zoomLevel = 11.0F;
    private boolean mapReady = false;
    private boolean locationConnected = false;
    private boolean locationRequested = false;
    private boolean permissionRequested = false;
    private long lastUpdateTime = 0L;
    /**
     * Set to each CellInfo time stamp in processCellInfos; buildCsvRow derives its s_dt column
     * from it.
     */
    private long lastSaveTime = 0L;
    /**
     * Set by onDataConnectionStateChanged; buildCsvRow derives from it the gap written after the
     * LTE columns.
     */
    private long lastAlertTime = 0L;
    private long lastCellLogTime = 0L;
    private long lastGpsLogTime = 0L;
    /**
     * Re-entry guard for writeCellRow. A nested call made while it is set logs an error and writes
     * nothing.
     */
    private boolean cellWriteBusy = false;

    // file output streams
    private FileOutputStream logStream = null;
    /**
     * Open only while uncaughtHandler writes a report; closeCrashFile sets it back to null.
     */
    private FileOutputStream crashStream = null;
    /**
     * GNSS text log. Every writer checks it for null, so records are dropped silently while it is
     * closed.
     */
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
     * Five decimal places: 47.638889 becomes 47.63889.
     */
    DecimalFormat latFormat = new DecimalFormat("##0.00000");
    DecimalFormat lonFormat = new DecimalFormat("##0.00000");
    DecimalFormat oneDecimalFormat = new DecimalFormat("#0.0");
    /**
     * Created in onCreate on the main thread. Everything posted to it runs on that thread: the
     * cell fetch, screen dimming, the delayed exit and the results of the lookup and IP threads.
     */
    private Handler handler = null;
    /**
     * Created only when soundEnabled is set, in onResume or onMenuSound, and released in
     * onDestroy.
     */
    private ToneGenerator toneGenerator = null;

    // === GMS Location Services client state ===
    private GoogleApiClient googleApiClient = null;
    /**
     * Built by createLocationRequest and handed to the fused provider by startFusedUpdates.
     */
    private LocationRequest locationRequest = null;

    // telephony method objects looked up by reflection
    private Method getAllCellInfoMethod = null;
    /**
     * Hidden TelephonyManager.getNetworkClass; networkGeneration tries it before its own type
     * lists.
     */
    private Method networkClassMethod = null;
    /**
     * Hidden getCurrentPhoneType. When it is found, detectPhoneType prefers its result over
     * getPhoneType.
     */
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
    /**
     * Private CellSignalStrengthLte fields, read by extractSignalStrengthLte below API 26.
     * cacheReflectionHandles looks them up only below Oreo.
     */
    private Field lteRsrqField = null;
    private Field lteRssnrField = null;
    private Field lteCqiField = null;
    private Field lteTimingAdvanceField = null;
    /**
     * Private mSignalStrength of CellSignalStrengthLte. It is read on every API level, because no
     * public getter for it is used here.
     */
    private Field lteSignalStrengthField = null;
    /**
     * Private mTimingAdvance of CellSignalStrengthGsm. It is looked up only on API 24 and 25; from
     * API 26 processGsmCellInfo uses the public getter.
     */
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
    /**
     * Translucent circle that showCellCircle draws with the lookup marker; removeLocationMarker
     * removes both together.
     */
    Circle accuracyCircle = null;
    CircleOptions rangeCircleOptions = new CircleOptions();
    Circle rangeCircle = null;
    Circle[] stationCircles = null;
    int stationCircleCount = 0;
    private SignalStrength signalStrength = null;
    private CellLocation cellLocation = null;

    /**
     * Installed in onCreate as the default handler for every thread. It writes the exception
     * chain, with each frame's file, line and method, to a crash file and notes the file name in
     * the cell log. It then calls exitApp, which ends the process at once because no message is
     * passed.
     */
    private Thread.UncaughtExceptionHandler uncaughtHandler = (threadError, ex) -> {
        // Post-increment: the first entry sees 0 and carries on. Any later entry, such as one
        // raised inside this handler, ends the process without writing.
        if (crashCount++ > 0) {
            // The crash handler itself crashed
            Runtime.getRuntime().exit(0);
        }
        // openCrashFile returns false when fileLogging is off or no directory can be made.
        // crashStream then stays null, and writeCrashString only echoes to logcat.
        try {
            openCrashFile("crash");
            writeCrashString("CellTracker " + versionString() + "\n\n");
            Throwable e = ex;
            // Walk the exception chain
            while (e != null) {
                // The outermost throwable is labelled Exception and each cause after it Caused by.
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
                // The walk ends when getCause returns null.
                e = e.getCause();
            }
        }
        catch (Exception ex2) {
            Log.e("Unhandled exception", "Exception", ex2);
        }
        finally {
            // Runs even if a write threw, so the stream is closed and the file is announced to the
            // media scanner.
            closeCrashFile();
        }
        // A comment row pointing to the crash file is added only when the cell log is open.
        if (fileLogging && logStream != null) {
            writeCellString("// Uncaught Exception " + ex + " wrote to " + crashFileName + "\n");
        }
        exitApp(null, LogTrigger.EXIT);
    };

    // current map position
    double mapLatitude = 0.0;
    double mapLongitude = 0.0;
    int markerLac = -1;
    int markerCid = -1;

    /**
     * Posted by scheduleCellFetch and run on the main thread. isMulti true makes processCellInfos
     * clear the stored cell ids first on API 24 and up, so a cell missing from the list does not
     * linger.
     */
    private Runnable cellInfoRunnable = new Runnable() {
        @Override
        public void run() {
            // cellFetchPending is cleared only after processCellInfos returns; if that call throws, the
            // flag stays set.
            processCellInfos(telephonyManager.getAllCellInfo(), true);
            cellFetchPending = false;
        }
    };

    /**
     * Posted 60 s after extendScreenOn. It keeps the screen on at minimum brightness instead of
     * letting it lock, then asks for a cell fetch with the default delay.
     */
    private Runnable screenDimTask = new Runnable() {
        @Override
        public void run() {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            layoutParams.screenBrightness = 0F;
            getWindow().setAttributes(layoutParams);
            // Zero turns off the one-second throttle in extendScreenOn, so the next touch restores
            // brightness at once.
            lastTouchTime = 0;
            if (debugLogging) {
                Log.i("screenDimTaskRun", "Screen dimmed");
            }
            // A delay of 0 selects the speed-based default, 10 s or 30 s.
            scheduleCellFetch("screenDimTaskRun", 0);
        }
    };

    // =========================================================================
    // Long-click listeners
    // =========================================================================
    private View.OnLongClickListener firstLongClickListener = view -> {
        // Attached in onCreate to the txt_message_1 to _3 views; a long press shows or hides the
        // action bar.
        if (debugLogging) {
            Log.i("LongClickFirstListener", "actionBar.isShowing " + actionBar.isShowing());
        }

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

        // Attached to txt_message_9 to _11. Because lastTouchTime is now set, extendScreenOn
        // returns early for the next second, so touches that follow the long press at once do not
        // restore brightness.
        if (debugLogging) {
            Log.i("mLongClickLastListener", "Screen Dimmed");
        }

        // Consume the long click event
        return true;
    };

    /**
     * Receives the broadcasts registered by registerReceivers between onResume and onPause.
     * Connectivity changes refresh the IP line, airplane mode re-reads phone and SIM data, and the
     * battery cases update the battery line and can shut the app down.
     */
    BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // Keeps only the text after the last dot of the action, so a fully qualified action
            // prints as its short name.
            String logText = simpleClassName(action);

            switch (action) {

                case ConnectivityManager.CONNECTIVITY_ACTION:
                {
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
                    // The active network is described here, not the one named in the intent; the
                    // intent's own network type is looked up separately below.
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (debugLogging) {
                        logText = logText + " " + describeNetwork(networkInfo, false);
                    }
                    if (debugLogging) {
                        Log.i("onReceive", logText);
                    }
                    // EXTRA_NETWORK_TYPE falls back to 0, which is
                    // ConnectivityManager.TYPE_MOBILE, when the extra is absent.
                    int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, 0);
                    NetworkInfo typeInfo = connectivityManager.getNetworkInfo(networkType);
                    if (debugLogging) {
                        logText = simpleClassName(action) + " Action caused by " + describeNetwork(typeInfo, false);
                        Log.i("onReceive", logText);
                    }
                    // Every connectivity change refreshes the local address and starts a new
                    // public address request.
                    logIpInfo();
                    break;
                }
                // This literal equals the value of Intent.ACTION_AIRPLANE_MODE_CHANGED, which
                // registerReceivers uses.
                case "android.intent.action.AIRPLANE_MODE": {
                    final boolean mode = intent.getBooleanExtra("state", false);
                    logText += " " + (mode ? "ON" : "OFF");
                    showToast(logText, 1, 1);
                    if (debugLogging) {
                        Log.i("onReceive", logText);
                    }
                    // The radio may return in a different mode, so the phone type and SIM operator
                    // codes are read again.
                    detectPhoneType();
                    logSimInfo();
                    break;
                }
                case "android.intent.action.BATTERY_LOW":
                    // Listeners stop on the low-battery broadcast; only BATTERY_OKAY below calls
                    // startListeners again.
                    stopListeners();
                    logText = "Battery low";
                    showToast(logText, 1, 0);
                    // With a message, exitApp shows it, saves state and ends the process 10 s
                    // later through exitRunnable.
                    exitApp(logText, LogTrigger.VLOW);
                    break;
                // Restores the telephony and location listeners that BATTERY_LOW stopped.
                case "android.intent.action.BATTERY_OKAY":
                    logText = "Battery OKAY";
                    showToast(logText, 1, 0);
                    startListeners();
                    break;
                case "android.intent.action.BATTERY_CHANGED": {
                    int health = intent.getIntExtra("health", 0);
                    batteryPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                    int battLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    int battMax = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                    // Scales the raw level to percent: a level of 45 on a scale of 50 gives 90.
                    // Without a scale, a raw level within 0 to 100 is used as is, and anything
                    // else is shown as 50.
                    if (battMax > 0) {
                        batteryLevel = battLevel * 100 / battMax;
                    } else if (battLevel < 0 || battLevel > 100) {
                        batteryLevel = 50;
                    } else {
                        batteryLevel = battLevel;
                    }
                    // EXTRA_VOLTAGE is in millivolts and EXTRA_TEMPERATURE in tenths of a degree:
                    // 4012 becomes 4.012 V and 287 becomes 28.7 C.
                    batteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000F;
                    batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10F;
                    batteryInfo = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                    showBatteryLine(true);

                    // The three shutdown checks are independent: 9 percent or less, an overheat
                    // health report, and 55 C or more. A broadcast that meets more than one of
                    // them calls exitApp once for each.
                    if (batteryLevel <= 9) {
                        stopListeners();
                        logText = "Battery low (" + batteryLevel + "% " + batteryVoltage + " V" + ")";
                        showToast(logText, 1, 0);
                        exitApp(logText, LogTrigger.BLOW);
                    }
                    if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
                        stopListeners();
                        logText = "Battery overheat (" + batteryTemperature + " C)";
                        showToast(logText, 1, 0);
                        exitApp(logText, LogTrigger.THIGH);
                    }
                    if (batteryTemperature >= 55F) {
                        stopListeners();
                        logText = "Battery too hot (" + batteryTemperature + " C)";
                        showToast(logText, 1, 0);
                        exitApp(logText, LogTrigger.THIGH);
                    }
                    break;
                }
                // Provider and mode changes are only logged; the location listeners are not
                // restarted here.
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
                // Plug changes need no action here because BATTERY_CHANGED carries the plug state
                // in EXTRA_PLUGGED.
                case "android.intent.action.ACTION_POWER_CONNECTED":
                case "android.intent.action.ACTION_POWER_DISCONNECTED":
                    break;
                default:
                    Log.e("onReceive", "Unknown broadcast action " + action);
            }
        }
    };

    // Location settings result callback
    private ResultCallback<LocationSettingsResult> locationSettingsCallback = (LocationSettingsResult settingsResult) -> {
        // Receives the answer to the settings check started in createLocationRequest.
        // fusedUpdatesActive follows whether the current settings satisfy the request, and
        // startFusedUpdates may set it again later.
        com.google.android.gms.common.api.Status status;
        status = settingsResult.getStatus();
        if (debugLogging) {
            Log.w("setupLocationCallback", "Status " + status + " (" + status.getStatusMessage() + ")");
        }
        fusedUpdatesActive = status.getStatusCode() == LocationSettingsStatusCodes.SUCCESS;
        if (debugLogging) {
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
        // Fused updates stamp lastUpdateTime here and then go straight to handleLocation, skipping
        // the provider filter in locationListener.
        lastUpdateTime = System.currentTimeMillis();
        handleLocation("onNewLocationChanged", location);
    };


		private static boolean traceEnabled = false;
		/**
		 * Persisted under Sound. It gates tone generator creation, tone playback in showToast and
		 * the tone chosen by mapNetworkType.
		 */
		private static boolean soundEnabled = false;
		/**
		 * Writes raw callback contents into the cell file as rows starting with two slashes.
		 * onCreate forces it off while debugLogging is off, and onMenuDebug toggles it.
		 */
		private static boolean debugDetails = false;
		public static File logFile = null;

		/**
		 * Bits of the cell id that carry the sector, set by the guessSectorDigit methods. Two ids
		 * that differ only inside this mask are treated as sectors of one site when sectorStep is
		 * computed.
		 */
		private int cidMask;
		/**
		 * Sector of the serving cell, 1 to 3, or 0 or below when unknown. It selects the sector
		 * label in showLine1 and the icon of both map markers.
		 */
		private int sectorDigit;
		/**
		 * Sector digit of the previous cell location, compared with the new digit to derive
		 * sectorStep.
		 */
		private int lastSectorDigit;
		/**
		 * Set by processLatLon when the base position was rebuilt from the reference location;
		 * showLine6 then appends (FXD).
		 */
		private boolean baseCorrected;
		/**
		 * Set by processLatLon when the position came from the base station table; showLine6 then
		 * appends (TBL).
		 */
		private boolean baseFromTable;
		private boolean repeatFlag;
		/**
		 * Accuracy radius in metres from the lookup reply. It sizes the circle around the lookup
		 * marker and fills the mmap_Accuracy column. onCellLocationChanged sets it to -1, and a
		 * failed reply sets it to 0.
		 */
		private int circleRadius;

		/**
		 * 0 means none, 1 the GSM family (WCDMA included) and 2 CDMA. These equal
		 * TelephonyManager's PHONE_TYPE_NONE, GSM and CDMA, which is why showLine1 and showLine2
		 * switch on it; detectPhoneType stores the phone type here directly.
		 */
		private int cellType = 0;

		/**
		 * MCC and MNC of the registered network, parsed from getNetworkOperator by parseOperator;
		 * -1 when the string is too short or not numeric.
		 */
		private int altMcc = -1;
		private int altMnc = -1;
		/**
		 * altMnc at the last operator refresh. A change triggers updateNetworkInfo in the GSM
		 * branch of onCellLocationChanged.
		 */
		private int lastAltMnc = -1;

		/**
		 * Set by detectPhoneType. It only chooses the technology label that
		 * onSignalStrengthsChanged logs.
		 */
		private boolean gsmPhone = false;
		private boolean gsmSignal = false;
		/**
		 * True while the data network type is LTE. It decides whether buildCsvRow writes the LTE
		 * signal columns and how soon the next cell fetch runs.
		 */
		private boolean onLte = false;
		private boolean wasOnLte = false;

		/**
		 * System id of the CDMA serving cell; 0 while a GSM, WCDMA or unknown cell is current.
		 */
		private int cdmaSid = 0;
		/**
		 * Previous CDMA system id; together with lastNetworkId, a change resets sectorStep and
		 * refreshes operator data.
		 */
		private int lastSid = 0;
		private int lastNetworkId = 0;
		private int lastBaseStationId = 0;
		private int sectorStep = 0;

		/**
		 * Raw CDMA base position in quarter seconds of arc; Integer.MAX_VALUE means unknown. Only
		 * CDMA cells report it.
		 */
		private int baseLatitude = Integer.MAX_VALUE;
		private int baseLongitude = Integer.MAX_VALUE;


		private int gsmPsc = -1;


		/**
		 * MCC and MNC from the last registered or serving CellInfo identity. The MCC starts from a
		 * fixed default and the MNC from -1 until a cell identity replaces them.
		 */
		private int mcc = 310;
		private int mnc = -1;

		/**
		 * LTE signal strength from a reflected getter or field. After normalisation 99 means
		 * unknown, and -1 means not on LTE.
		 */
		private int lteSignalStrength = -1;

		/**
		 * Data network type from onDataConnectionStateChanged or updateNetworkInfo. It is compared
		 * with NETWORK_TYPE_LTE and turned into text by networkTypeName.
		 */
		private int networkType = 0;
		private int dataState = 0;

		private long cellLocationTime = 0L;
		private long signalStrengthTime = 0L;


		/**
		 * Five decimals, used for latitudes and several other coordinates; lonFormat has the same
		 * pattern.
		 */
		DecimalFormat coordFormat = new DecimalFormat("##0.00000");

		/**
		 * Hidden CdmaCellLocation getters. They are looked up only below API 21 and invoked in the
		 * CDMA branch of onCellLocationChanged.
		 */
		private Method cdmaLteCellIdMethod = null;
		private Method cdmaLteTacMethod = null;

		/**
		 * Reused for every serving-cell marker; showServingCell sets all of its properties before
		 * each addMarker call.
		 */
		MarkerOptions markerOptions = new MarkerOptions();
		Marker currentMarker = null;

		/**
		 * Last SignalStrength handled, used to drop repeated callbacks. resetLocation and
		 * processCellInfos clear it so the next callback is processed.
		 */
		private SignalStrength lastSignalStrength = null;
		/**
		 * Last CellLocation handled, used the same way to drop repeats; only resetLocation clears
		 * it.
		 */
		private CellLocation lastCellLocation = null;

		/**
		 * Registered by startListeners for cell info, signal strength, data connection and cell
		 * location events, and removed by stopListeners.
		 */
		private PhoneStateListener phoneStateListener = new PhoneStateListener() {

				// Handles a new serving cell location. It drops nulls and exact repeats and resets
				// lookup and base state. For a GSM or CDMA class it then derives sector digit and
				// step, starts a position lookup and refreshes operator data on a LAC or system
				// change. Finally it redraws via showLine1 and showLine6 and writes a BASE row.
				@Override
				public void onCellLocationChanged(CellLocation cellLocation) {
						super.onCellLocationChanged(cellLocation);
						if (cellLocation == null) {
								if (debugLogging)
										Log.w("onCellLocationChanged", "Null cellLocation?");
								if (debugDetails)
										writeCellString("// " + "onCellLocationChanged" + " Null cellLocations\n");
								return;
						}
						// CellLocation.equals compares contents, so a repeat of the same cell is
						// ignored. resetLocation clears lastCellLocation, so a touch lets the next
						// report through.
						if (cellLocation.equals(lastCellLocation)) {
								if (debugLogging)
										Log.w("onCellLocationChanged", "Ignoring repeated cell location " + cellLocation);
								return;
						}
						// The previous cell's lookup position is dropped, so rows written before
						// the new lookup answers do not pair it with this cell.
						mmapLatitude = mmapLongitude = 0.0;
						circleRadius = -1;
						if (debugLogging) Log.v("onCellLocationChanged", "CellLocation:     " + cellLocation);
						lastCellLocation = cellLocation;
						cellLocationTime = lastUpdateTime = System.currentTimeMillis();
						baseLatitude = baseLongitude = Integer.MAX_VALUE; // only reported by CDMA cells
						baseValid = false;
						repeatFlag = false;
						baseCorrected = baseFromTable = false;
						// This local shadows the field of the same name. The field is set
						// explicitly through CellTracker.this.cellType at the end of each branch.
						int cellType;
						if (cellLocation instanceof GsmCellLocation) {
								GsmCellLocation gsmCellLocation = (GsmCellLocation)cellLocation;
								if (debugLogging) Log.v("onCellLocationChanged", "GsmCellLocation: " + gsmCellLocation);
								if (debugDetails) writeCellString("// (GSM) onCellLocationChanged " + gsmCellLocation + "\n");
								// Integer.MAX_VALUE marks an unknown value in GsmCellLocation and
								// is mapped to -1 here.
								final int cid = (gsmCellLocation.getCid() != Integer.MAX_VALUE) ? gsmCellLocation.getCid() : -1;
								final int lac = (gsmCellLocation.getLac() != Integer.MAX_VALUE) ? gsmCellLocation.getLac() : -1;
								final int psc = (gsmCellLocation.getPsc() != Integer.MAX_VALUE) ? gsmCellLocation.getPsc() : -1;
								// A known PSC marks a UMTS cell, which takes the LTE-style sector
								// guess with the PSC standing in for the PCI. The lookup below
								// still uses type 1.
								cellType = (psc != -1) ? 4 : 1;
								// A GSM location clears the CDMA ids so makeCellId, showLine1 and
								// the CSV row do not mix the two.
								cdmaSid = cdmaNetworkId = cdmaBaseStationId = 0;
								if (cellType == 4) {
										sectorDigit = guessSectorDigitLte(cid, psc);
								} else {
										sectorDigit = guessSectorDigitGsm(cid);
								}
								Log.e("onCellLocationChanged", "PhoneType " + phoneTypeName(phoneType) + " sectorDigit " + sectorDigit);
								// A new LAC or an unknown sector digit breaks the sector sequence,
								// so the step is reset; an unchanged cid leaves sectorStep as it was.
								if (lac != lastLac || sectorDigit <= 0) {
										sectorStep = 0;
								} else if (cid != lastCid) {
										// cells differing only in masked bits: track the sector step
										if (((lastCid ^ cid) & ~cidMask) == 0) {
												// Cells whose ids differ only in the masked bits are
												// sectors of one site, so sectorStep records the step
												// from the previous sector digit, folded into -1..1.
												// Example: previous digit 1, new digit 3 gives 2,
												// folded to 2 - 3 = -1; previous 3, new 1 gives -2,
												// folded to 1.
												sectorStep = sectorDigit - lastSectorDigit;
												if (sectorStep < -1)
														sectorStep += 4 - 1;
												else if (sectorStep > 1)
														sectorStep -= 4 - 1;
										} else {
												sectorStep = 0;
										}
								}

								// Only a location with both a LAC and a cell id goes to the
								// lookup. MCC and MNC come from the cell identity first, then the
								// registered network, then the SIM.
								if (lac > 0 && cid > 0) {
										if (mcc > 0 && mnc > 0)
												requestMmapLocation(mcc, mnc, lac, cid, 1);
										else if (altMcc > 0 && altMnc > 0)
												requestMmapLocation(altMcc, altMnc, lac, cid, 1);
										else
												requestMmapLocation(simMcc, simMnc, lac, cid, 1);
								} else if (lteTac > 0 && lteCi > 0) {
										// Without a usable GSM pair, the last LTE TAC and CI are
										// looked up instead, with type 4.
										if (debugLogging)
												Log.e("onCellLocationChanged",
															"Using LTE cell location " + lteTac + ":" + lteCi + " instead of GSM (" +
															lac + ":" + cid +")");
										if (mcc > 0 && mnc > 0)
												requestMmapLocation(mcc, mnc, lteTac, lteCi, 4);
										else if (altMcc > 0 && altMnc > 0)
												requestMmapLocation(altMcc, altMnc, lteTac, lteCi, 4);
										else
												requestMmapLocation(simMcc, simMnc, lteTac, lteCi, 4);
								}

								// The previous LAC and id were compared above and are replaced
								// only here, after the sector step and lookup, so each comparison
								// sees the last cell rather than this one.
								if (altMnc != lastAltMnc || lac != lastLac) {
										updateNetworkInfo();
										lastAltMnc = altMnc;
										lastLac = lac;
								}
								if (cid != lastCid) {
										lastCid = cid;
								}
								if (sectorDigit != lastSectorDigit) {
										lastSectorDigit = sectorDigit;
								}
								// store for later use below SDK 24
								if (Build.VERSION.SDK_INT < 24) {
										if (lac > 0 && cid > 0) {
												gsmLac = lac;
												gsmCid = cid;
												gsmPsc = psc;
										}
								}
								// The field becomes 1 for UMTS too; only the local value was 4.
								CellTracker.this.cellType = 1;
						} else if (cellLocation instanceof CdmaCellLocation) {
								cellType = 2;
								CdmaCellLocation cdmaCellLocation = (CdmaCellLocation)cellLocation;
								if (debugLogging) Log.v("onCellLocationChanged", "CdmaCellLocation: " + cdmaCellLocation);
								if (debugDetails) writeCellString("// (CDMA) onCellLocationChanged " + cdmaCellLocation + "\n");
								// CDMA ids: base station id, network id and system id. In the
								// lookup below they fill the cid, lac and mnc arguments.
								final int cid = cdmaCellLocation.getBaseStationId();
								final int net = cdmaCellLocation.getNetworkId();
								final int sid = cdmaCellLocation.getSystemId();
								// Quarter seconds of arc, or Integer.MAX_VALUE when the network
								// does not report them.
								baseLatitude = cdmaCellLocation.getBaseStationLatitude();
								baseLongitude = cdmaCellLocation.getBaseStationLongitude();
								// On API 26 and up, a pair with a negative latitude and a positive
								// longitude is swapped before use.
								if (Build.VERSION.SDK_INT >= 26 && baseLatitude < 0 && baseLongitude > 0) {
										Log.e("onCellLocationChanged", "Had to interchange latitude " + baseLatitude + " and longitude " + baseLongitude);
										int i = baseLongitude;
										baseLongitude = baseLatitude;
										baseLatitude = i;
								}
								// Below API 21 the hidden LTE getters of CdmaCellLocation supply
								// TAC and CI. The handles are null otherwise, so nothing is read.
								if (Build.VERSION.SDK_INT < 21)
										try {
												if (cdmaLteTacMethod != null)
														lteTac = (Integer)cdmaLteTacMethod.invoke(cdmaCellLocation);
												if (cdmaLteCellIdMethod != null)
														lteCi = (Integer)cdmaLteCellIdMethod.invoke(cdmaCellLocation);
												if (cdmaLteTacMethod != null && cdmaLteCellIdMethod != null &&
														debugLogging)
														Log.w("onCellLocationChanged", "TAC: " + lteTac + " CI: " + lteCi);
										} catch (Exception e) {
												Log.e("onCellLocationChanged", "LTE methods TAC or CI " + cdmaCellLocation, e);
										}

								// processLatLon runs on the raw base position, which may still be
								// Integer.MAX_VALUE when unknown.
								processLatLon(baseLatitude, baseLongitude);

								// A CDMA location clears the GSM ids.
								gsmLac = gsmCid = 0;
								gsmPsc = -1;
								sectorDigit = guessSectorDigitCdma(sid, cid);
								if (sid != lastSid || net != lastNetworkId || sectorDigit <= 0) {
										sectorStep = 0;
								} else if (cid != lastBaseStationId) {
										// cells differing only in masked bits: track the sector step
										if (((lastBaseStationId ^ cid) & ~cidMask) == 0) {
												// Same sector-step rule as the GSM branch, but keyed
												// on CDMA system and network id (lastSid, lastNetworkId)
												// with lastBaseStationId as the last base station id; any
												// change of system, network or a non-positive digit
												// resets sectorStep to 0.
												sectorStep = sectorDigit - lastSectorDigit;
												if (sectorStep < -1)
														sectorStep += 4 - 1;
												else if (sectorStep > 1)
														sectorStep -= 4 - 1;
										} else {
												sectorStep = 0;
										}
								}

								// For CDMA the system id fills the mnc slot and the network id the
								// lac slot; makeIdentity formats type 2 as CDMA: sid:nid:bid.
								if (sid > 0 && net > 0 && cid > 0) {
										if (mcc > 0)
												requestMmapLocation(mcc, sid, net, cid, cellType);
										else if (altMcc > 0)
												requestMmapLocation(altMcc, sid, net, cid, cellType);
										else
												requestMmapLocation(simMcc, sid, net, cid, cellType);
								} else if (lteTac > 0 && lteCi > 0) {
										if (debugLogging)
												Log.e("onCellLocationChanged",
															"Using LTE cell location " + lteTac + ":" + lteCi + " instead of CDMA (" +
															cdmaSid + ":" + cdmaNetworkId +":" + cdmaBaseStationId + ")");
										if (mcc > 0 && mnc > 0)
												requestMmapLocation(mcc, mnc, lteTac, lteCi, 4);
										else if (altMcc > 0 && altMnc > 0)
												requestMmapLocation(altMcc, altMnc, lteTac, lteCi, 4);
										else
												requestMmapLocation(simMcc, simMnc, lteTac, lteCi, 4);
								}

								// Operator data is refreshed when the system or network id
								// changes, and the stored ids are updated afterwards for the next
								// comparison.
								if (sid != lastSid || net != lastNetworkId) {
										updateNetworkInfo();
										lastSid = sid;
										lastNetworkId = net;
								}
								if (cid != lastBaseStationId) {
										lastBaseStationId = cid;
								}
								if (sectorDigit != lastSectorDigit) {
										lastSectorDigit = sectorDigit;
								}
								CellTracker.this.cellType = 2;
								// The CDMA ids are kept only when all three are positive;
								// otherwise the zeros set by the GSM branch, or earlier values,
								// remain.
								if (sid > 0 && net > 0 && cid > 0 ) {
										cdmaSid = sid;
										cdmaNetworkId = net;
										cdmaBaseStationId = cid;
								}
						} else {
								// Any other CellLocation subclass clears both GSM and CDMA ids,
								// sets cellType 0 and returns without drawing or logging.
								Log.e("onCellLocationChanged", "Not GSM or CDMA class " + cellLocation.getClass());
								Log.e("onCellLocationChanged", "Not an instance of CdmaCellLocation or GsmCellLocation " + cellLocation);
								if (debugDetails) writeCellString("// onCellLocationChanged " + cellLocation + "\n");
								gsmLac = gsmCid = 0;
								gsmPsc = -1;
								cdmaSid = cdmaNetworkId = cdmaBaseStationId = 0;
								if (debugLogging) Log.e("onCellLocationChanged", "CDMA reset: " + cdmaSid + ":" + cdmaNetworkId + ":" + cdmaBaseStationId);
								CellTracker.this.cellType = 0;
								if (debugLogging) writeCellString("// ERROR: onCellLocationChanged " + cellLocation +"\n");
								return;
						}
						// Both branches reach here. showLine1 rebuilds from the stored ids, and
						// showLine6 is drawn in its base-position form.
						showLine1(true, CellTracker.this.cellType);
						showLine6(2);
						String cellId = null;
						// baseValid is cleared at the top and set only by processLatLon for a usable CDMA
						// base position, so cellId stays null otherwise.
						if (baseValid) {
								cellId = makeCellId(cellType);
						}
						// Only a CDMA cell places the base station marker; without baseValid the
						// marker is removed instead.
						if (cellType == 2) {
								updateBaseStationMarker(baseValid, sectorDigit, baseValid ? makeCellId(cellType) : cellId);
						}
						// One BASE row per handled location change, written after every field
						// above is current.
						if (fileLogging && logStream != null) {
								writeCellRow(LogTrigger.BASE);
						}
				}

				// Handles a changed SignalStrength. It drops nulls and repeats, copies the GSM,
				// CDMA and EVDO readings and fills the LTE fields through extractSignalStrength.
				// It then redraws, writes an SSI row and schedules a cell fetch, with the default
				// delay on LTE or 60 s otherwise.
				@Override
				public void onSignalStrengthsChanged(SignalStrength signalStrength) {
						super.onSignalStrengthsChanged(signalStrength);
						if (signalStrength == null) {
								if (debugLogging)
										Log.w("onSigStrChanged", "signalStrenghts null");
								return;
						}
						gsmSignal = signalStrength.isGsm();
						// The label is only for the log. A GSM signal reads as (GSM) on a GSM
						// phone and as (LTE) otherwise; a non-GSM signal reads as (CDMA) on other
						// phones and as ??? on a GSM phone.
						final String tech = (gsmSignal)
														?
														(gsmPhone) ? "(GSM)" : "(LTE)"
														:
														(gsmPhone) ? "???" : "(CDMA)";
						if (signalStrength.equals(lastSignalStrength)) {
								if (debugLogging)
										Log.w("onSigStrChanged", "Ignoring repeated " + signalStrength);
								return;
						}
						if (debugLogging)
								Log.v("onSigStrChanged", signalStrength.toString() + " " + tech);
						lastSignalStrength = signalStrength;
						if (debugDetails) writeCellString("// onSigStrChanged " + signalStrength + "\n");
						signalStrengthTime = lastUpdateTime = System.currentTimeMillis();
						// GSM strength is in ASU, 0 to 31. Integer.MAX_VALUE or a negative value
						// becomes the 99 unknown marker that showLine2 and buildCsvRow test for.
						bestRssi = signalStrength.getGsmSignalStrength();
						if (bestRssi == Integer.MAX_VALUE || bestRssi < 0) {
								bestRssi = 99;
						}
						bitErrorRate = signalStrength.getGsmBitErrorRate();
						if (bitErrorRate == Integer.MAX_VALUE || bitErrorRate < 0) {
								bitErrorRate = 99;
						}
						cdmaDbm = signalStrength.getCdmaDbm();
						cdmaEcio = signalStrength.getCdmaEcio();
						evdoDbm = signalStrength.getEvdoDbm();
						evdoSnr = signalStrength.getEvdoSnr();
						// An unknown EVDO SNR is kept as -1, which buildCsvRow leaves empty.
						if (evdoSnr == Integer.MAX_VALUE) {
								evdoSnr = -1;
						}
						evdoEcio = signalStrength.getEvdoEcio();
						extractSignalStrength(signalStrength);
						// LTE is decided by the data network type last reported to
						// onDataConnectionStateChanged, not by the SignalStrength object.
						final boolean bIsLte = (networkType == TelephonyManager.NETWORK_TYPE_LTE);
						// onLte follows the data network type being LTE; wasOnLte holds the
						// previous value, so the LTE line is redrawn once more on the update that
						// leaves LTE.
						if (bIsLte != onLte) {
								if (debugLogging)
										Log.w("onSigStrChanged", "bIsLte " + onLte + " (NetworkType)");
						}
						onLte = bIsLte;
						showLine1(false, cellType);
						showLine2(cellType);
						showLine3(true);
						if (onLte) {
								showLteLine();
								showSignalLine(false, false, false);
						} else if (wasOnLte) {
								showLteLine();
								showSignalLine(false, false, false);
						}
						if (fileLogging && logStream != null) {
								writeCellRow(LogTrigger.SSI);
						}
						wasOnLte = onLte;
						if (onLte) {
								// scheduleCellFetch ignores this while another fetch is pending. A
								// delay of 0 means the speed-based default.
								scheduleCellFetch("onSigStrChanged", 0);
						} else {
								scheduleCellFetch("onSigStrChanged", 60);
						}
				}

				// Unlike the timed fetch, this passes isMulti false, so the stored ids are not
				// cleared before processing.
				@Override
				public void onCellInfoChanged(List<CellInfo> cellInfos) {
						if (cellInfos == null) {
								if (debugLogging)
										Log.w("onCellInfoChanged", "Null cellInfos");
								if (debugDetails)
										writeCellString("// " + "onCellInfoChanged" + " Null cellInfos\n");
								return;
						}
						if (debugLogging)
								Log.w("onCellInfoChanged", "Info for " + cellInfos.size() + " cells");
						processCellInfos(cellInfos, false);
				}

				// Chooses the tone passed through showToast to ToneGenerator for a data connection
				// change. It returns -1 when sound is off and 0 for any state or type not listed.
				// showToast plays only for values above 0, so both mean silence.
				private int mapNetworkType(final int state, final int networkType) {
						int iResult = 0;
						if (!soundEnabled) {
								iResult = -1;
						} else if (state == TelephonyManager.DATA_CONNECTED) {
								switch (networkType) {
										case TelephonyManager.NETWORK_TYPE_EVDO_A:
												iResult = 6;
												break;
										case TelephonyManager.NETWORK_TYPE_1xRTT:
												iResult = 3;
												break;
										case TelephonyManager.NETWORK_TYPE_LTE:
												iResult = 91;
												break;
										case TelephonyManager.NETWORK_TYPE_EHRPD:
												iResult = 90;
												break;
										default: ;
								}
						} else if (state == TelephonyManager.DATA_DISCONNECTED) {
								switch (networkType) {
										case TelephonyManager.NETWORK_TYPE_EVDO_A:
												iResult = 4;
												break;
										case TelephonyManager.NETWORK_TYPE_1xRTT:
												iResult = 1;
												break;
										case TelephonyManager.NETWORK_TYPE_LTE:
												iResult = 86;
												break;
										case TelephonyManager.NETWORK_TYPE_EHRPD:
												iResult = 94;
												break;
										default: ;
								}
						}
						return iResult;
				}

				// Logs the data activity together with dataState when debugLogging is on; no state
				// changes.
				@Override
				public void onDataActivity(int activity) {
						switch (activity) {
								case android.telephony.TelephonyManager.DATA_ACTIVITY_NONE:
										final String aNone = "DATA_ACTIVITY_NONE " + dataState;
										if (dataState == TelephonyManager.DATA_CONNECTED) {
												if (debugLogging)
														Log.i("onDataActivity", aNone);
										} else {
												if (debugLogging)
														Log.i("onDataActivity", aNone);
										}
										break;
								case android.telephony.TelephonyManager.DATA_ACTIVITY_IN:
										final String aIn = "DATA_ACTIVITY_IN " + dataState;
										if (dataState == TelephonyManager.DATA_CONNECTED) {
												if (debugLogging)
														Log.i("onDataActivity", aIn);
										} else {
												if (debugLogging)
														Log.i("onDataActivity", aIn);
										}
										break;
								case android.telephony.TelephonyManager.DATA_ACTIVITY_OUT:
										final String aOut = "DATA_ACTIVITY_OUT " + dataState;
										if (dataState == TelephonyManager.DATA_CONNECTED) {
												if (debugLogging)
														Log.i("onDataActivity", aOut);
										} else {
												if (debugLogging)
														Log.i("onDataActivity", aOut);
										}
										break;
								case android.telephony.TelephonyManager.DATA_ACTIVITY_INOUT:
										final String aInout = "DATA_ACTIVITY_INOUT " + dataState;
										if (dataState == TelephonyManager.DATA_CONNECTED) {
												if (debugLogging)
														Log.i("onDataActivity", aInout);
										} else {
												if (debugLogging)
														Log.i("onDataActivity", aInout);
										}
										break;
								default:
								/* Don't care */ }
				}

				// Records the new data state and type and stamps lastAlertTime and lastUpdateTime.
				// It announces the change with a toast and tone, clears the LTE readings when off
				// LTE, writes a DATA row and redraws the network lines.
				@Override
				public void onDataConnectionStateChanged(int state, int networkType) {
						super.onDataConnectionStateChanged(state, networkType);
						// lastAlertTime feeds the gap column that buildCsvRow writes after the LTE
						// fields.
						lastAlertTime = lastUpdateTime = System.currentTimeMillis();
						CellTracker.this.networkType = networkType;
						dataState = state;
						final String bString =
							"DATA " + connectionStateName(state) + " " + networkTypeName(networkType);
						int iType = (soundEnabled) ? mapNetworkType(state, networkType) : -1;
						showToast(bString, Toast.LENGTH_LONG, iType);
						if (debugLogging) Log.i("onDataConnectionState", bString);
						// Off LTE, every LTE reading is reset so the signal line and rows do not
						// show the last LTE values. On LTE only onLte is set, and the values wait
						// for the next signal report.
						if (CellTracker.this.networkType != TelephonyManager.NETWORK_TYPE_LTE) {
								lteSignalStrength = lteRsrp = lteRsrq = lteCqi = -1;
								// 0x7fffffff equals Integer.MAX_VALUE, the unknown marker for
								// RSSNR.
								lteRssnr = 0x7fffffff;
						} else {
								onLte = true;
						}
						if (fileLogging && logStream != null) {
								writeCellRow(LogTrigger.DATA);
						}
						showLine3(true);
						showLteLine();
						showSignalLine(true, false, false);
				}
		};



    /**
     * Cleared when the user refuses either location permission.
     */
    private static boolean askLocation = true;                                  // default is true
    /**
     * Chooses the fused provider over LocationManager. onCreate reads it from preferences, and
     * onMenuForceGPS changes it for the next start.
     */
    private static boolean useFused = false;                                    // default is false
    private static boolean askStorage = true;                                   // default is true
    /**
     * Off by default, so getPermissions does not ask for READ_PHONE_STATE.
     */
    private static boolean askPhoneState = false;                               // default is false
    /**
     * Gates startListeners in onResume. It is set directly below API 23, and otherwise by a
     * granted check or a granted request result.
     */
    private static boolean fineLocationGranted = false;
    private static boolean coarseLocationGranted = false;
    /**
     * Storage permission state; onResume calls startLogging only while it is set.
     */
    private static boolean fileLoggingEnabled = false;
    /**
     * When set, each satellite status report also writes one row per satellite to the GNSS log.
     */
    private static boolean writeSatelliteRows = false;
    /**
     * Latest handled position, persisted as floats. It is the reference for correctBaseStation,
     * the centre of timing-advance circles and the map centre. 0,0 means none, which recenterMap
     * ignores. A float keeps about seven significant digits, so 47.638889 is restored close to
     * 47.63889.
     */
    private static double refLatitude = 0.0;
    private static double refLongitude = 0.0;



    /**
     * Result of checkPlayServices in onCreate; showServingCell and showCellCircle draw only while
     * it is set.
     */
    private boolean playServicesAvailable = false;

    /**
     * Provider of the last accepted LocationManager update. While either is set, non-GPS updates
     * within 200 s of fixTime are ignored.
     */
    private boolean gpsFlag = false;
    private boolean networkFlag = false;
    private boolean cellFlag = false;
    private boolean fusedFlag = false;
    /**
     * wifiFlag, networkFlag and cellFlag mirror the networkLocationType extra of the last update
     * that came with extras.
     */
    private boolean wifiFlag = false;
    /**
     * Location extra naming the network source. buildCsvRow and showStatusLine prefer it over
     * providerName when it is not null.
     */
    private String networkLocationType = null;



    // trackStats
    private double altitudeA = 0.0;
    private double altitudeB = 0.0;


    /**
     * Location.getTime of the last handled location. The 200 s filter and the g_dt column use it,
     * and onProviderDisabled zeroes it.
     */
    private long fixTime = 0;
    private int statusSpin = 0;
    /**
     * Satellites used in the current position, from the GNSS callbacks or the satellites location
     * extra.
     */
    private int satellitesUsed = 0;
    private int satellitesInView = 0;
    /**
     * Counts last drawn by showLine5, so the status callbacks redraw only when the used or visible
     * count changes.
     */
    private int shownSatellitesUsed = 0;
    private int shownSatellitesInView = 0;



    MarkerOptions markerOptionsB = new MarkerOptions();
    Marker markerB = null;
    /**
     * Reused for every lookup marker by showCellCircle.
     */
    MarkerOptions cellMarkerOptions = new MarkerOptions();
    /**
     * Ring of 256 timing-advance circles, allocated once in onCreate when cacheOverlays is set;
     * circleCount is the next slot to fill.
     */
    Circle[] circleArray = null;
    int circleCount = 0;



    // Define a listener that responds to location updates
    private android.location.LocationListener locationListener = new android.location.LocationListener() {
        // Every LocationManager update arrives here. The extras are read for logging and for the
        // network source flags before the provider filter below decides whether handleLocation
        // runs.
        public void onLocationChanged(Location location) {
            String tag = "onLocationChanged";

            String provider = location.getProvider();

            // This is cleared on every update, so a fix without extras leaves networkLocationType null. The
            // wifi, network and cell flags keep their previous values in that case, because only a
            // non-null, non-empty bundle touches them.
            networkLocationType = null;

            Bundle bundle = location.getExtras();
            if (bundle != null) {
                int bundleSize = bundle.size();
                if (bundleSize > 0) {
                    Log.i(tag, "EXTRA BUNDLE for provider " + provider + " " + bundle + " (size " + bundleSize + ")");
                    Location noGPSLocation = null;
                    String travelState = bundle.getString("travelState");
                    if (travelState != null) {
                        Log.i(tag, "travelState " + travelState + " (Location Listener)");
                    }
                    // Bundle.getInt returns 0 when the extra is missing, so an update without it
                    // reports no satellites.
                    satellitesUsed = bundle.getInt("satellites");

                    networkLocationType = bundle.getString("networkLocationType");

                    wifiFlag = networkLocationType != null && networkLocationType.compareTo("wifi") == 0;
                    networkFlag = networkLocationType != null && networkLocationType.compareTo("network") == 0;
                    cellFlag = networkLocationType != null && networkLocationType.compareTo("cell") == 0;
                    Log.i(tag, "bWiFiFlag " + wifiFlag + " bNetworkFlag " + networkFlag + " bCellFlag " + cellFlag + " (networkLocationType " + networkLocationType + ") " + satellitesUsed + " satellites");

                    // Only logged; the alternate location is not used further.
                    noGPSLocation = (Location) bundle.get("noGPSLocation");
                    if (noGPSLocation != null)
                        Log.w(tag, "NON GPS LOCATION: " + noGPSLocation);
                } else {
                    wifiFlag = networkFlag = cellFlag = false;
                }
            } else {
                if (debugLogging) Log.w(tag, "EXTRA BUNDLE for Provider " + provider + " is NULL");
            }

            lastUpdateTime = System.currentTimeMillis();
            // The filter below compares the current clock with fixTime over 200000 ms. A network
            // update arriving 150 s after a GPS update is ignored; one arriving 250 s after is
            // handled and clears gpsFlag.
            boolean bGps = provider.compareTo(LocationManager.GPS_PROVIDER) == 0;
            boolean bFused = provider.compareTo(LocationManager.FUSED_PROVIDER) == 0;
            // Non-GPS updates arriving shortly after a GPS or fused update are ignored
            if (!bGps && !bFused && (gpsFlag || fusedFlag) && (lastUpdateTime < (fixTime + 200000L))) {
                if (debugLogging)
                    Log.v(tag, "Ignoring location update soon after update");
            } else {
                // The flags change only for handled updates, so an ignored network update leaves
                // the GPS filter in force.
                gpsFlag = bGps;
                fusedFlag = bFused;
                handleLocation(tag, location);
            }
        }

        // Only logs. The satellites extra stays -1 when the report comes without extras.
        public void onStatusChanged(String provider, int status, Bundle extras) {
            final String tag = "onStatusChanged";

            int satellites = -1;
            if (extras != null && extras.size() > 0)
                satellites = extras.getInt("satellites");
            if (debugLogging)
                Log.v(tag, "Provider: " + provider + " status: " + serviceStatusName(status) + " (" + status + ") " + satellites + " satellites");
        }

        public void onProviderEnabled(String provider) {
            final String tag = "onProviderEnabled";
            if (debugLogging) Log.i(tag, provider + " enabled");
        }

        // Restores the unknown marker of every GNSS value and the 0,0 reference, so recenterMap
        // and processLatLon have no position to use until the next update.
        public void onProviderDisabled(String provider) {
            final String tag = "onProviderDisabled";
            if (debugLogging) Log.i(tag, provider + " disabled");
            providerName = "none";
            refLatitude = 0.0;
            refLongitude = 0.0;
            altitudeA = 0.0;
            altitudeB = 0.0;
            altitude = -1.0;
            accuracy = -1.0f;
            speed = -1.0f;
            bearing = -1.0f;
            // Zeroing fixTime makes the next non-GPS fix pass the 200 s filter in
            // onLocationChanged.
            fixTime = 0;

            statusSpin = 0;
        }
    };

    /**
     * Legacy GPS status listener, registered by startListeners below API 24 while gpsLogging is
     * set. Each event reads the last GPS location and writes a status record to the GNSS log.
     */
    private GpsStatus.Listener gpsStatusListener = event -> {

        final String tagEx = "onGpsStatusChanged";
        long currentTime = System.currentTimeMillis();

        Location location = getLastGpsLocation();
        switch (event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                String gpsRecord = "";
                // getGpsStatus needs fine location, so the permission is checked again, and a
                // SecurityException ends the event.
                if (getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    GpsStatus gpsStatus = null;
                    try {
                        gpsStatus = locationManager.getGpsStatus(null);
                    } catch (SecurityException error) {
                        Log.e(tagEx, "ACCESS_FINE_LOCATION permission needed", error);
                        break;
                    }

                    // Time to first position in milliseconds: 12345 prints as 12.345 sec.
                    int timeToFirstFix = gpsStatus.getTimeToFirstFix();
                    gpsRecord = "GPS SL " + formatTime(currentTime) + " ";
                    if (location != null) {
                        double latitude = location.getLatitude();
                        double longitude = location.getLongitude();
                        long time = location.getTime();
                        gpsRecord += formatLatLon(latitude, longitude) + " ";
                        gpsRecord += formatTime(time) + " ";
                    }
                    gpsRecord += "TimetoFirstFix " + (timeToFirstFix / 1000.0) + " sec";
                    if (debugLogging) Log.v(tagEx, gpsRecord + " (Status Listener)");
                    // Rows reach the file only while gpsLogging is set and a stream is open.
                    // Every write in this listener uses the same guard.
                    if (gpsLogging && (gpsStream != null))
                        writeGpsRow(gpsRecord + "\n");

                }

                break;
            case GpsStatus.GPS_EVENT_STARTED:
                // Start and stop zero the satellite counts, so stale numbers do not stay on the
                // motion line.
                satellitesUsed = 0;
                satellitesInView = 0;
                gpsRecord = "GPS SL " + formatTime(currentTime) + " STARTED";
                if (debugLogging) Log.v(tagEx, gpsRecord + " (Status Listener)");
                if (gpsLogging && (gpsStream != null))
                    writeGpsRow(gpsRecord + "\n");
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                satellitesUsed = 0;
                satellitesInView = 0;
                gpsRecord = "GPS SL " + formatTime(currentTime) + " STOPPED";
                if (debugLogging) Log.v(tagEx, gpsRecord + " (Status Listener)");
                if (gpsLogging && (gpsStream != null))
                    writeGpsRow(gpsRecord + "\n");
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                if (getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    GpsStatus gpsStatus = null;
                    try {
                        gpsStatus = locationManager.getGpsStatus(null);
                    } catch (SecurityException error) {
                        Log.e(tagEx, "ACCESS_FINE_LOCATION permission needed", error);
                        break;
                    }
                    // The loop counts what this snapshot of GpsStatus reports. For example, 9
                    // listed satellites with 6 used in the fix give satellitesInView = 9 and satellitesUsed
                    // = 6.
                    Iterable<GpsSatellite> gpsSatellites = gpsStatus.getSatellites();

                    int satellites = 0;
                    int used = 0;
                    int almanac = 0;
                    int ephemeris = 0;
                    for (GpsSatellite satellite : gpsSatellites) {
                        if (satellite.usedInFix()) ++used;
                        if (satellite.hasAlmanac()) ++almanac;
                        if (satellite.hasEphemeris()) ++ephemeris;
                        ++satellites;
                    }
                    satellitesInView = satellites;
                    satellitesUsed = used;
                    gpsRecord = "GPS SL " + formatTime(currentTime) + " ";
                    if (location != null) {
                        gpsRecord += location.getLatitude() + ", " + location.getLongitude() + " ";
                        gpsRecord += formatTime(location.getTime());
                    }
                    gpsRecord += "List of " + satellitesInView + " satellites (" + used + " used in fix):";
                    Log.v(tagEx, gpsRecord + " (Status Listener)");
                    if (gpsLogging && (gpsStream != null))
                        writeGpsRow(gpsRecord + "\n");

                    // no need to continue if we aren't logging data
                    if (writeSatelliteRows && (gpsStream != null)) {
                        // The satellites are fetched again for the detail rows.
                        for (GpsSatellite satellite : gpsStatus.getSatellites()) {
                            StringBuilder sb = new StringBuilder(128);

                            int prn = satellite.getPrn();
                            float snr = satellite.getSnr();
                            float azimuth = satellite.getAzimuth();
                            float elevation = satellite.getElevation();
                            boolean used2 = satellite.usedInFix();
                            boolean almanac2 = satellite.hasAlmanac();
                            boolean ephemeris2 = satellite.hasEphemeris();
                            sb.append("GPS PR ");
                            // Padding keeps columns aligned. A one-digit PRN gets one leading
                            // space. An azimuth below 10 gets four spaces, 10 to 99 gets three,
                            // and 100 or more gets none.
                            if (prn < 10) sb.append(" ");
                            sb.append(prn);
                            sb.append(almanac2 ? " A=Y " : " A=N ");
                            sb.append(ephemeris2 ? " E=Y " : " E=N ");
                            sb.append(used2 ? " U=Y " : " U=N ");
                            sb.append(" SNR ");
                            if (snr < 10) sb.append(" ");
                            sb.append(snr);
                            sb.append(" azi ");
                            if (azimuth < 100) sb.append("  ");
                            if (azimuth < 10) sb.append("  ");
                            else if (azimuth < 100) sb.append(" ");
                            sb.append(azimuth);
                            sb.append(" ele ");
                            if (elevation < 10) sb.append(" ");
                            sb.append(elevation);
                            String gps = sb.toString();
                            Log.v(tagEx, gps + " ");
                            if (gpsLogging && (gpsStream != null))
                                writeGpsRow(gps + "\n");
                        }
                    }

                    // The motion line is redrawn only when a count changed, and the shown counts
                    // are kept for the next comparison.
                    if ((satellitesInView != shownSatellitesInView) || (satellitesUsed != shownSatellitesUsed)) {
                        showLine5(false);
                        shownSatellitesInView = satellitesInView;
                        shownSatellitesUsed = satellitesUsed;
                    }

                }
                break;
        }
    };


    /**
     * Created lazily by registerGnssCallback on API 24 and up. Below that it stays null and
     * gpsStatusListener is used instead.
     */
    private GnssStatus.Callback gnssCallback = null;

    /**
     * Indexed by GnssStatus constellation type 0 to 6; the callback maps any other value to 0.
     * Names are padded to seven characters so records align.
     */
    private final String[] constellationNames = {
            "UNKNOWN", "GPS    ", "SBAS   ", "GLONASS",
            "QZSS   ", "BEIDOU ", "GALILEO"
    };

    /**
     * Posted one second after the please-wait toast in onMenuLegal; shows the Play services
     * license text in a dialog.
     */
    Runnable showLegalNotice = () -> {
        GoogleApiAvailability gpsApi = GoogleApiAvailability.getInstance();
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(this);
        adBuilder.setTitle("Legal Notice");
        adBuilder.setMessage(gpsApi.getOpenSourceSoftwareLicenseInfo(this));
        adBuilder.setPositiveButton("OK", null);
        adBuilder.show();
    };

    /**
     * Posted by exitApp 10 s after an exit message, so the toast can be read before the process
     * ends.
     */
    private Runnable exitRunnable = () -> {
        System.runFinalization();
        Runtime.getRuntime().exit(0);
        // This should never get here!
    };

    /**
     * Written as the first short of every lookup request and expected as the first short of every
     * reply.
     */
    int mmapHeaderShort = 21;

    /**
     * Source value sent in each request. writeMmapData sets it for types 1, 2 and 4 and leaves it
     * unchanged for any other type.
     */
    int mmapSource = 4;
    /**
     * fetchPublicIp reads at most 32 bytes of this service's reply as the public address.
     */
    String ipLookupUrl = "http://www.icanhazip.com";


    /**
     * Builds the activity in a fixed order: saved state, layout and map, preferences and handler,
     * permissions, text views and system services, long-click listeners, the screen flag, the
     * optional fused client, the crash handler, reflection handles, the Play services check and
     * the circle ring. Listeners and log files start later, in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        final String tag = "onCreate";

        if (debugLogging) Log.i(tag, "******************************************** onCreate");


        if (debugLogging)
            Log.i(tag, "in [onCreate()]... " + savedInstanceState);

        // debugDetails can only be on when debugLogging is on too.
        if (debugLogging == false)
            debugDetails = false;

        super.onCreate(savedInstanceState);

        // This runs before the map exists, so restoreFromBundle skips its camera move; onMapReady
        // applies zoomLevel instead.
        if (savedInstanceState != null)
            restoreFromBundle(savedInstanceState);

        setContentView(R.layout.main);

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

        preferences = getPreferences(Context.MODE_PRIVATE);

        // Created here on the main thread, so every runnable posted to it runs on that thread.
        handler = new Handler();

        if (debugLogging)
            Log.d(tag, "PackageName " + getPackageName());

        // Permissions are checked before the services start. On API 23 and up, the request is
        // asynchronous, so the granted flags may still be false when initbasicphone runs.
        getPermissions();

        // The text views must exist before any show method, toast or status text is used.
        initTextViews();
        getDeviceInfo();
        // Gets the telephony, connectivity and location services. onRequestPermissionsResult calls
        // it again, which fills only what is still null.
        initbasicphone();

        actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setDisplayShowTitleEnabled(false);

        findViewById(R.id.txt_message_1).setOnLongClickListener(firstLongClickListener);
        findViewById(R.id.txt_message_2).setOnLongClickListener(firstLongClickListener);
        findViewById(R.id.txt_message_3).setOnLongClickListener(firstLongClickListener);
        findViewById(R.id.txt_message_9).setOnLongClickListener(lastLongClickListener);
        findViewById(R.id.txt_message_10).setOnLongClickListener(lastLongClickListener);
        findViewById(R.id.txt_message_11).setOnLongClickListener(lastLongClickListener);


        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().getDecorView();

        // A new process starts with the static default, so the saved choice is read before it is used.
        useFused = preferences.getBoolean("Fused", useFused);
        // The fused client and request are built only when the stored preference asks for them;
        // onStart then connects the client.
        if (useFused) {
            createApiClient();
            createLocationRequest();
        }

        // Installed after the views exist, so a later crash can still be reported and logged.
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);

        // The false argument shadows the debugLogging field, so the reflection lookups log only
        // their failures.
        cacheReflectionHandles(false);


        playServicesAvailable = checkPlayServices();
        if (!playServicesAvailable) {
            Log.e(tag, "Google Play Services missing?");
            CharSequence text = "Please Install Google Play Services (needed to show maps)";
            showToast(text, Toast.LENGTH_LONG, -1);
        }
        // The ring is allocated once per activity instance.
        if (cacheOverlays && (circleArray == null)) {
            circleArray = new Circle[256];
            for (int i = 0; i < circleArray.length; ++i)
                circleArray[i] = null;
            circleCount = 0;
        }
        statusText.setText(R.string.Godot);
    }

    /**
     * Returns true only when Play services report SUCCESS. Otherwise it logs the error and, for a
     * user-resolvable problem, shows the system dialog with request code 10.
     */
    private boolean checkPlayServices() {
        boolean rc = false;
        GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();

        Context context = this.getBaseContext();
        int status = gApi.isGooglePlayServicesAvailable(context);
        if (debugLogging && (status != ConnectionResult.SUCCESS)) {
            Log.w("GooglePlayServices", "status " + status + " (expecting " + ConnectionResult.SUCCESS + ")");
        }


        if (status != ConnectionResult.SUCCESS) {
            Log.e("GooglePlayServices", GooglePlayServicesUtil.getErrorString(status));
            Log.e("GooglePlayServices", GoogleApiAvailability.getInstance().getErrorString(status));
            if (gApi.isUserResolvableError(status)) {
                Dialog dialog = gApi.getErrorDialog(this, status, 10);
                if (dialog != null)
                    dialog.show();
            }
        } else {
            rc = true;
            try {
                // The installed Play services version is read only for the log.
                PackageInfo pInfo = getPackageManager().getPackageInfo("com.google.android.gms", 0);
                int version = pInfo.versionCode;
                if (debugLogging)
                    Log.v("GooglePlayServices", "version " + version);

            } catch (Exception error) {
                Log.e("GooglePlayServices", "Exception ", error);
            }
        }
        return rc;
    }

    /**
     * Maps the two switches to a map type: satellite with terrain gives SATELLITE, satellite alone
     * HYBRID, terrain alone TERRAIN and neither NORMAL.
     */
    private int mapTypeFor(boolean useSatellite, boolean useTerrain) {
        if (useSatellite) {
            if (useTerrain)
                return GoogleMap.MAP_TYPE_SATELLITE;
            else
                return GoogleMap.MAP_TYPE_HYBRID;
        } else {
            if (useTerrain)
                return GoogleMap.MAP_TYPE_TERRAIN;
            else
                return GoogleMap.MAP_TYPE_NORMAL;
        }
    }

    /**
     * Wraps ContextCompat.checkSelfPermission, which works on every API level, unlike the
     * Activity.checkSelfPermission that getPermissions uses after its API 23 check.
     */
    private int getPermissionState(String permission) {
        return (ContextCompat.checkSelfPermission(this, permission));
    }

    /**
     * Keeps the map and enables the my-location layer when allowed. It then sets the UI options
     * and map type, hooks the my-location button and info windows, and centres on the last known
     * or stored position.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        final String tagEx = "onMapReady";
        googleMap = map;
        // setMyLocationEnabled needs the fine location permission; onRequestPermissionsResult
        // turns the layer on later when the grant arrives.
        if (getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        } else {
            Log.e(tagEx, "ACCESS_FINE_LOCATION permission not granted yet");
        }

        if (debugLogging) Log.w(tagEx, "in onMapReady()");

        UiSettings mapSettings = googleMap.getUiSettings();

        mapSettings.d(false);
        mapSettings.g(false);
        mapSettings.f(false);
        mapSettings.b(false);
        mapSettings.h(true);
        mapSettings.c(true);
        mapSettings.a(true);
        mapSettings.e(true);

        // The restored preferences decide the map type.
        int gmsMapType = mapTypeFor(satelliteView, terrainView);
        googleMap.setMapType(gmsMapType);

        googleMap.setOnMyLocationButtonClickListener(this::onMyLocationButtonClick);

        // The zoom is applied first so centring keeps it. recenterMap ignores a stored position of
        // 0,0.
        googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
        Location loc = getMyLocation();
        if (loc != null)
            recenterMap(tagEx, loc.getLatitude(), loc.getLongitude());
        else {
            Log.e(tagEx, "Location returned is null, using old location: " + refLatitude + " " + refLongitude);
            recenterMap(tagEx, refLatitude, refLongitude);
        }

        // Tapping an info window shows that marker's title as a toast.
        googleMap.setOnInfoWindowClickListener(result -> {
            // Display some feedback to the user.
            CharSequence text = result.getTitle();
            showToast(text, Toast.LENGTH_LONG, -1);
        });
    }

    /**
     * Asks for the best provider for high accuracy and high power, disabled providers included,
     * and returns its last known location. It returns null without the permission or without a
     * stored location.
     */
    private Location getMyLocation() {
        Location location = null;
        final String tagEx = "getMyLocation";

        if (getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
            criteria.setPowerRequirement(Criteria.POWER_HIGH);
            String provider = locationManager.getBestProvider(criteria, false);
            boolean enabled = locationManager.isProviderEnabled(provider);
            location = locationManager.getLastKnownLocation(provider);
            if (location == null) {
                Log.e(tagEx, "Provider " + provider + " " + criteria + " not enabled ");
                location = null;
            } else {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                long time = location.getTime();
                Log.w(tagEx, "Provider " + provider + " " + criteria + " enabled " + enabled + " latitude " + latitude + " longitude " + longitude + " " + formatTime(time));
            }
        } else {
            Log.e(tagEx, "ACCESS_FINE_LOCATION permission not granted yet");
        }

        return (location);
    }


    /**
     * On API 23 and up, checks each wanted permission and asks for all missing ones in one request
     * with code 0. Below that, permissions come with installation, and the flags are set directly.
     */
    private void getPermissions() {
        final String tag = "getPermissions";
        if (debugLogging) Log.v(tag, "in getPermissions()");

        if (Build.VERSION.SDK_INT >= 23) {
            int numPermissionsNeeded = 0;
            // Room for five names although at most four are added; the array is trimmed before the
            // request.
            String permissionNeeded[] = new String[5];
            if (askLocation) {
                int permission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    coarseLocationGranted = true;
                } else {
                    permissionNeeded[numPermissionsNeeded++] = Manifest.permission.ACCESS_COARSE_LOCATION;
                }
            }
            if (askLocation) {
                int permission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    fineLocationGranted = true;
                } else {
                    permissionNeeded[numPermissionsNeeded++] = Manifest.permission.ACCESS_FINE_LOCATION;

                }
            }
            if (askStorage) {
                int permission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    fileLoggingEnabled = true;
                } else {
                    permissionNeeded[numPermissionsNeeded++] = Manifest.permission.WRITE_EXTERNAL_STORAGE;

                }
            }
            // The READ_PHONE_STATE result is stored in phoneStateGranted.
            if (askPhoneState) {
                int permission = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    phoneStateGranted = true;
                } else {
                    permissionNeeded[numPermissionsNeeded++] = Manifest.permission.READ_PHONE_STATE;

                }
            }
            if (numPermissionsNeeded > 0) {
                if (debugLogging)
                    Log.d(tag, "Need to ask for " + numPermissionsNeeded + " permissions");
                if (numPermissionsNeeded < permissionNeeded.length)
                    permissionNeeded = Arrays.copyOf(permissionNeeded, numPermissionsNeeded);
                if (debugLogging) {
                    for (String permission : permissionNeeded) {
                        if (debugLogging) Log.w(tag, permission);
                    }
                }
                // The answer arrives in onRequestPermissionsResult.
                requestPermissions(permissionNeeded, 0);
            }
        } else {
            if (askLocation)
                fineLocationGranted = true;
            if (askLocation)
                coarseLocationGranted = true;
            if (askStorage)
                fileLoggingEnabled = true;
            if (askPhoneState)
                phoneStateGranted = true;
        }
    }


    /**
     * When false, scheduleCellFetch returns at once and no timed cell fetch runs.
     */
    private static boolean cellScanEnabled=true;

    /**
     * Event time of the previous touch event; dispatchTouchEvent compares against it to find the
     * start of a burst.
     */
    private long lastTouchEventTime=0;


    /**
     * Handles the answer to the single request made by getPermissions. Each granted permission
     * sets its flag and starts what depends on it. Each refusal turns off its ask flag and
     * explains itself in a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (debugLogging) Log.w("onRequestPermitResult","in onRequestPermissionsResult(...) ("+requestCode+")");
        switch (requestCode) {
            case 0: {
                int resultsLength = grantResults.length;
                if (debugLogging)
                    Log.w("onRequestPermitResult", "requestCode="+requestCode+" for "+resultsLength+" permissions");
                for (int i=0; i < resultsLength; i++) {
                    boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    switch (permissions[i]) {
                        case Manifest.permission.ACCESS_FINE_LOCATION:
                            if (granted) {
                                if (debugLogging)
                                    Log.w("onRequestPermitResult",
                                            "ACCESS_FINE_LOCATION Permission granted ("+i+")");
                                fineLocationGranted=true;
                                // System services are set up only after fine location is granted.
                                // When useFused is set, the API client is built and
                                // onConnected is called with a null bundle without waiting for the
                                // real connection callback.
                                initbasicphone();
                                if (useFused) {
                                    createApiClient();
                                    createLocationRequest();
                                    onConnected(null);
                                }
                                if (getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION)
                                        == PackageManager.PERMISSION_GRANTED) {
                                    googleMap.setMyLocationEnabled(true);
                                }
                            } else {
                                // Refusing fine or coarse location turns off askLocation. Refusing
                                // storage turns off only askStorage.
                                askLocation=false;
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
                                askLocation=false;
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
                                // Storage is granted now, so the log files can be opened without
                                // waiting for the next resume.
                                startLogging();
                            } else {
                                askStorage=false;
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
                                phoneStateGranted=true;
                            } else {
                                askPhoneState=false;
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

    private Method getTimeStampType=null;
    private Method timeStampTypeToStringMethod=null;
    private Method networkTypeNameMethod=null;
    private Method getLteLevel=null;
    private Method getLteRsrp=null;
    private Method getLteRsrq=null;
    private Method getLteRssnr=null;
    private Method getLteCqi=null;
    private Method getLteRsrpBoost=null;
    private Method getTdScdmaDbm=null;
    private Method getArfcnMethod=null;
    private Method getBsicMethod=null;
    private Method getEarfcnMethod=null;
    private Method getUarfcn=null;

    private Field gsmSignalStrengthField=null;
    private Field gsmBitErrorRateField=null;
    private Field wcdmaSignalStrengthField=null;
    private Field wcdmaBitErrorRateField=null;
    /**
     * Looks up hidden telephony methods and private signal fields once. Each group sits in its own
     * try, so a missing member leaves only that group's handles null, and API checks skip lookups
     * that public getters replace. Every user of a handle checks it for null.
     */
    private void cacheReflectionHandles(boolean debugLogging) {
        // Handles for Signal strength
        try {
            // Within this block, a failed lookup leaves every later handle in the block null as
            // well.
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
            // setAccessible is required because these fields are private.
            lteSignalStrengthField = CellSignalStrengthLte.class.getDeclaredField("mSignalStrength");
            lteSignalStrengthField.setAccessible(true);
            if (debugLogging) Log.v("getByReflection", lteSignalStrengthField.toString());
        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellSignalStrengthLte class", e);
        }
        // Below Oreo the LTE readings come from private fields; from API 26
        // extractSignalStrengthLte uses the public getters.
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
            // ARFCN, BSIC, EARFCN and UARFCN handles are looked up only on API 23. From API 24 the
            // cell info methods call the public getters directly.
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

    // Converts a CDMA base station coordinate in quarter seconds to degrees (processLatLon)
    private double quarterSecondsToDegrees(int quarterSeconds) {
        // 625/9/1000000 is 1/14400, there being 14400 quarter seconds in a degree, the inverse of
        // degreesToQuarterSeconds. For example, 686000 gives 47.63889. The multiply by 625 happens in int
        // before the division, so values above about 3.4 million would overflow; the CDMA range
        // ends at 2592000.
        return quarterSeconds*625/9/1000000.0;
    }

    /**
     * Converts degrees to quarter seconds (x 14400), rounded to the nearest int. For example, 0.625
     * becomes 9000.
     */
    private int degreesToQuarterSeconds(double degrees) {
        return (int)Math.round(degrees*14400);
    }

    /**
     * Replaces the serving-cell marker at the given position. instance 1 to 3 picks a sector icon,
     * and any other value a plain one.
     */
    private void showServingCell(double lat, double lon, String description, int instance) {
        // Nothing is drawn without Play services.
        if (playServicesAvailable) {
            String latLonString = "(" + formatLatLon(lat, lon) + ")";
            LatLng latLng = new LatLng(lat, lon);
            if (currentMarker != null) removeCellMarker();
            markerOptions.position(latLng);
            markerOptions.anchor(0.5f, 0.5f);
            markerOptions.title(description);
            markerOptions.snippet(latLonString);
            switch (instance) {
                case 1:
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.circlered_small_030));
                    break;
                case 2:
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.circlered_small_150));
                    break;
                case 3:
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.circlered_small_270));
                    break;
                default:
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.circlered_small));
            }
            currentMarker = googleMap.addMarker(markerOptions);
            if (debugLogging)
                Log.i("showOverlayA", description + " " + lat + " " + lon + " direction " + instance);
        }
    }

    /**
     * Replaces the lookup marker and its accuracy circle. The marker gets a sector icon, and the
     * circle has a radius of scale metres and a fill colour derived from color.
     */
    private void showCellCircle(double lat, double lon, String description, int instance,
                                int scale, int color) {
        if (playServicesAvailable) {
            String latLonString = "(" + formatLatLon(lat, lon) + ")";
            LatLng latLng = new LatLng(lat, lon);
            if (cellMarker != null || accuracyCircle!=null) removeLocationMarker();
            cellMarkerOptions.position(latLng);
            cellMarkerOptions.anchor(0.5f, 0.5f);
            cellMarkerOptions.title(description);
            cellMarkerOptions.snippet(latLonString);
            switch (instance) {
                case 1:
                    cellMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_favicon_030));
                    break;
                case 2:
                    cellMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_favicon_150));
                    break;
                case 3:
                    cellMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_favicon_270));
                    break;
                default:
                    cellMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_favicon_transparent));
            }
            cellMarker = googleMap.addMarker(cellMarkerOptions);
            if (debugLogging)
                Log.i("showOverlayBC", description + " " + lat + " " + lon +
                        " direction " + instance + " accuracy " + scale);
            // Alpha 0x40 makes the fill about a quarter opaque. The same seed always gives the
            // same colour, so one cell keeps one colour.
            int fillColor = colorFromSeed(color, 0x40);
            accuracyCircleOptions.center(latLng);
            accuracyCircleOptions.radius(scale);
            accuracyCircleOptions.strokeColor(0x0);
            accuracyCircleOptions.fillColor(fillColor);
            accuracyCircleOptions.clickable(true);
            accuracyCircle = googleMap.addCircle(accuracyCircleOptions);
            if (accuracyCircle != null)
                accuracyCircle.setTag(description + "\n" + latLonString);
        }
    }

    /**
     * Reseeds the shared Random, so a seed always maps to the same colour. The low 24 bits are the
     * colour and alpha fills the top byte, giving 0x40RRGGBB for alpha 0x40.
     */
    int colorFromSeed(long color, int alpha) {
        int randomColor;
        random.setSeed(color);
        randomColor = random.nextInt(0x01000000);     // 24 bits
        randomColor |= alpha << 24;
        return randomColor;
    }

    /**
     * Draws a circle of timing-advance range around the reference position. updateTaCircle passes
     * the cell id as cellId and the radio type (1 GSM, 4 LTE) as rat.
     */
    private void showTimingAdvance(double lat, double lon, int timingAdvance, String label,
                                   int cellId, int rat) {
        LatLng latLng = new LatLng(lat, lon);
        float range;
        int fillColor;
        // Positions worse than 100 m are not drawn; an unknown accuracy of -1 passes.
        if (accuracy > 100) return;    // Skip location with poor accuracy
        if (timingAdvance != lastTimingAdvance || cellId != lastCellId) {
            // New cell or timing advance: always draw
        } else {
            // Filter location updates for fixed cell
            distanceMoved = getDistMeters(lastLat, lastLon, lat, lon);
            if (distanceMoved < 50) return;
        }
        if (!cacheOverlays && timingAdvanceCircle != null) removeTaCircle();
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
        if (timingAdvance == 0) range /= 2;
        else range *= timingAdvance;
        circleOptions.center(latLng);
        circleOptions.radius(range);
        circleOptions.fillColor(fillColor);
        circleOptions.clickable(true);
        circleOptions.zIndex(1282 - timingAdvance);
        timingAdvanceCircle = googleMap.addCircle(circleOptions);
        if (timingAdvanceCircle != null) timingAdvanceCircle.setTag(label + "\nTA " + timingAdvance + ": " +
                (int)range + " m");
        if (cacheOverlays) {
            if (circleArray != null) {
                if (circleArray[circleCount] != null) {
                    circleArray[circleCount].setTag(null);
                    circleArray[circleCount].remove();
                }
                circleArray[circleCount++] = timingAdvanceCircle;
                if (circleCount >= 256) circleCount = 0;
            }
        }
        lastLat = lat;
        lastLon = lon;
        lastCellId = cellId;
        lastTimingAdvance = timingAdvance;
    }

    public void clearTimingAdvanceCircles() {
        if (cacheOverlays && circleArray != null) {
            for (int i=0;i<256;i++) {
                if (circleArray[i]!=null) {
                    circleArray[i].setTag(null);
                    circleArray[i].remove();
                    circleArray[i] = null;   // Release for garbage collection
                }
            }
        } else timingAdvanceCircle.remove();
        circleCount = 0;
        timingAdvanceCircle = null;
        lastLon = 0;
        lastLat = 0;
        lastCellId = -1;
        lastTimingAdvance = -1;
    }

    // Reset screen lock timer
    private void extendScreenOn() {
        if (lastTouchTime > 0 && System.currentTimeMillis() < lastTouchTime + 1000) return;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(lp);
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
        return true;
    }


    /**
     * Only one fetch can be pending at a time. cellFetchPending is set here and cleared only when
     * cellInfoRunnable runs, so calls made in between are ignored and do not push the timer back.
     * A delay of 0 means use the default: 10 s when speed is over 2, otherwise 30 s.
     */
    private void scheduleCellFetch(String caller, int delay) {
        if (!cellScanEnabled) return;
        if (cellFetchPending) return;
        handler.removeCallbacks(cellInfoRunnable);
        if (delay == 0) {
            if (speed > 2) delay=10;
            else delay=30;
        }
        handler.postDelayed(cellInfoRunnable, delay * 1000);
        if (debugLogging)
            Log.i(caller,"Posting call to mGetAllCellInfos from "+caller+" "+delay+" sec");
        cellFetchPending=true;
        if (autoRecenter) CellLocation.requestLocationUpdate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX(0);
        float y = ev.getY(0);
        long t = ev.getEventTime();
        // Only the first event in a touch burst does any work. Any event within 1000 ms of the
        // previous one is skipped, and because lastTouchEventTime is updated on every event, a
        // continuous drag keeps pushing the window forward.
        if (lastTouchEventTime==0 || t > lastTouchEventTime + 1000 ) {
            // Ignore subsequent events while still touching
            if (debugLogging)
                Log.v("dispatchTouchEvent", "touch at x " + x + " y " + y + " t " + t);
            if (fileLogging && logStream!=null) writeCellRow(LogTrigger.TOUCH);
            if (autoCenter) startConnectivityTest();
            if (refreshOnTouch) resetLocation();
            extendScreenOn();
            scheduleCellFetch("dispatchTouchEvent", 2);
        }
        lastTouchEventTime=t;
        return super.dispatchTouchEvent(ev);
    }

    private void startConnectivityTest() {
        new ConnectivityCheckTask().execute("http://www.google.com/", "http://csail.mit.edu/");
    }

    Marker cellMarker=null;
    CircleOptions circleOptions=new CircleOptions();
    Circle timingAdvanceCircle=null;
    int lastCellId=-1;
    int lastTimingAdvance=-1;




    private static boolean AUTO_START = true;
    private static boolean CDMA_CENTER_MAP = false;
    private static boolean REQUEST_CELL_PERMISSION = false;
    private static boolean writeCellHeader = true; // write a header line into a new cell file
    private static boolean STARTED_MAP = true;
    private static boolean ASK_ME_ALWAYS = true;
    private static boolean keepTaCircle = true; // when false, the circle is removed while not shown

    public static File baseDir = null;





    private String networkCountryIso = "";
    private String networkOperator = "";








    private int lteTimingAdvance = -1;


    private int cellLineCount = 0;
    private int gpsLineCount = 0;




    int lowApiLevel = 21;
    int highApiLevel = 27;

    private void resetLocation() {
        lastLon = 0.0;
        lastLat = 0.0;
        lastCellId = -1;
        lastTimingAdvance = -1;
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

    public static File getAppDir() {
        if (null == baseDir) {
            baseDir = Environment.getExternalStorageDirectory();
        }
        if (debugLogging) Log.v("makeAppDir", "ExternalStorage " + baseDir);

        String dirPath = baseDir.getAbsolutePath();
        if (debugLogging) Log.v("makeAppDir", "dirPath " + dirPath);

        String dirName = dirPath + File.separator + "CellTracker";
        if (debugLogging) Log.v("makeAppDir", "dirName " + dirName);

        File dirFile = new File(dirName);
        if (dirFile.exists()) {
            if (debugLogging) Log.v("makeAppDir", "OK, folder exists " + dirFile);
        } else {
            if (dirFile.mkdirs()) {
                Log.i("makeAppDir", "Made new directory " + dirName);
            } else {
                Log.e("makeAppDir", "Failed to make directory " + dirName);
            }
        }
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
            String dirPath = baseDir.getAbsolutePath() + File.separator + "CellTracker" + File.separator + subDir;
            dirFile = new File(dirPath);

            if (dirFile.exists()) {
                if (debugLogging) Log.v("makeSubDir", "OK, folder exists " + dirFile);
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

        if (fileLogging && (null == crashStream)) {
            crashFileName = tag + "_" + fileTimestamp() + ".txt";
            if (debugLogging) Log.w("setupCrashFile", "Will write to " + crashFileName);

            if (null == crashDir) {
                crashDir = getSubDir(tag);
            }

            if (crashDir != null) {
                crashFile = new File(crashDir, crashFileName);
                try {
                    crashStream = new FileOutputStream(crashFile);
                } catch (IOException e) {
                    crashStream = null;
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

        if (fileLogging && (null == logStream)) {
            if (debugLogging) Log.d("setupCellFile", "in [setupCellFile()]...");

            cellFileName = tag + "_" + fileTimestamp() + ".csv";

            if (null == cellDir) {
                cellDir = getSubDir(tag);
            }

            if (cellDir != null) {
                cellFile = new File(cellDir, cellFileName);
                try {
                    logStream = new FileOutputStream(cellFile);
                    if (debugLogging)
                        Log.d("setupCellFile", "Opened: " + cellDir + File.separator + cellFileName);
                } catch (IOException e) {
                    logStream = null;
                    Log.e("setupCellFile", "Unable to open " + tag, e);
                    return success;
                }

                cellLineCount = 0;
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
            if (debugLogging) Log.d("setupGpsFile", "in [setupGpsFile()]...");

            gpsFileName = tag + "_" + fileTimestamp() + ".txt";

            if (null == gpsDir) {
                gpsDir = getSubDir(tag);
            }

            if (gpsDir != null) {
                gpsFile = new File(gpsDir, gpsFileName);
                try {
                    gpsStream = new FileOutputStream(gpsFile);
                    if (debugLogging)
                        Log.d("setupGpsFile", "Opened: " + gpsDir + File.separator + gpsFileName);
                } catch (IOException e) {
                    gpsStream = null;
                    Log.e("setupGpsFile", "Unable to open " + tag, e);
                    return success;
                }

                gpsLineCount = 0;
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
                if (debugLogging)
                    Log.d("closeCellFile", "Closed: " + cellDir + File.separator + cellFileName + " with " + cellLineCount + " rows");
            } catch (IOException e) {
                Log.e("closeCellFile", "Cell datafile close failed", e);
                logStream = null;
                return success;
            }

            logStream = null;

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
                if (debugLogging)
                    Log.d("closeGpsFile", "Closed: " + gpsDir + File.separator + gpsFileName + " with " + gpsLineCount + " rows");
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
        if (null != crashStream) {
            try {
                crashStream.close();
                if (debugLogging)
                    Log.d("closeCrashFile", "Closed: " + crashDir + File.separator + crashFileName);
            } catch (IOException e) {
                Log.e("closeCrashFile", "Crash datafile close failed", e);
                crashStream = null;
                return success;
            }

            crashStream = null;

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

        if (debugLogging) Log.i("makeFileDiscoverable", "contentUri " + contentUri);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(contentUri);
        sendBroadcast(intent);
    }

    private void initbasicphone() {
        if (null == telephonyManager) {
            telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        }

        if (null == connectivityManager) {
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        }

        if (null == locationManager) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        }
    }

    public float getDistMeters(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);

        return results[0];
    }

    public String getCompassDirection(double lat1, double lon1, double lat2, double lon2) {
        final String[] directions = {"N", "NE", "E", "SE", "S", "SW", "W", "NW", "N"};
        float[] results = new float[2];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        float angle = results[1];
        if (angle < 0) {
            angle += 360;
        }
        int direction = (int) ((angle + 22.5) / 45);
        return directions[direction];
    }

    private void updateBaseStationMarker(boolean show, int markerType, String label) {
        if (show) {
            showServingCell(bsLat, bsLon, label, markerType);
        } else {
            removeCellMarker();
        }
    }

    private void updateLocationMarker(boolean show, int markerType, String label, int color) {
        if (show) {
            showCellCircle(mmapLatitude, mmapLongitude, label, markerType, circleRadius, color);
        } else {
            removeLocationMarker();
        }
    }

    private void updateTaCircle(boolean show, int radius, String label, int strokeColor, int fillColor) {
        if (show) {
            showTimingAdvance(refLatitude, refLongitude, radius, label, strokeColor, fillColor);
        } else if (!keepTaCircle) {
            removeTaCircle();
        }
    }

    // 1 = GSM, 2 = CDMA, 4 = LTE; null when the cell ids are not known yet
    private String makeCellId(int kind) {
        String id = null;
        switch (kind) {
            case 1:
                if (gsmLac == 0 && gsmCid == 0) {
                    if (debugLogging) Log.e("makeID", "GSM: " + gsmLac + ":" + gsmCid);
                    break;
                }
                id = mcc > 0 && mnc > 0 ? "GSM: " + mcc + ":" + mnc + "  " + gsmLac + ":" + gsmCid
                        : altMcc > 0 && altMnc > 0 ? "GSM: " + altMcc + ":" + altMnc + "  " + gsmLac + ":" + gsmCid
                        : "GSM: " + gsmLac + ":" + gsmCid;
                break;
            case 2:
                if (cdmaSid == 0 && cdmaNetworkId == 0 && cdmaBaseStationId == 0) {
                    if (debugLogging)
                        Log.e("makeID", "CDMA: " + cdmaSid + ":" + cdmaNetworkId + ":" + cdmaBaseStationId);
                    break;
                }
                id = "CDMA: " + cdmaSid + ":" + cdmaNetworkId + ":" + cdmaBaseStationId;
                break;
            case 4:
                if (lteTac == 0 && lteCi == 0) {
                    if (debugLogging) Log.e("makeID", "LTE: " + lteTac + ":" + lteCi);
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
        if (currentMarker != null) {
            currentMarker.remove();
        }
        currentMarker = null;
    }

    private void removeLocationMarker() {
        if (cellMarker != null) {
            cellMarker.remove();
        }
        cellMarker = null;
        if (accuracyCircle != null) {
            accuracyCircle.remove();
        }
        accuracyCircle = null;
    }

    private void removeTaCircle() {
        if (timingAdvanceCircle != null) {
            timingAdvanceCircle.setTag(null);
            timingAdvanceCircle.remove();
        }
        timingAdvanceCircle = null;
        lastLon = 0.0;
        lastLat = 0.0;
        lastCellId = -1;
        lastTimingAdvance = -1;
    }

    private void getDeviceInfo() {
        if (debugLogging) {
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
        float widthInches = screenWidthPixels / xDpi;
        float heightInches = screenHeightPixels / yDpi;
        float diagonalInches = (float) Math.sqrt(widthInches * widthInches + heightInches * heightInches);

        if (debugLogging)
            Log.i("getDeviceInfo", "Screen  " + screenWidthPixels + " x " + screenHeightPixels + " (" + xDpi + " x " + yDpi + " dpi) (" + widthInches + "\" x " + heightInches + "\" diag " + diagonalInches + "\")");
    }

    private void detectPhoneType() {
        if (telephonyManager != null) {
            phoneType = telephonyManager.getPhoneType();
            if (phoneTypeMethod != null) {
                try {
                    phoneType = (Integer) phoneTypeMethod.invoke(telephonyManager);
                    if (debugLogging)
                        Log.i("getPhoneType", "CurrentPhoneType " + phoneTypeName(phoneType));
                } catch (Exception e) { // IllegalAccessException, InvocationTargetException
                    if (debugLogging) Log.e("getPhoneType", "CurrentPhoneType", e);
                }
            }
            // gsmPhone is true only for a GSM phone type.
            gsmPhone = (phoneType == TelephonyManager.PHONE_TYPE_GSM);
            cellType = phoneType;
        }
    }

    private void logSimInfo() {
        if (telephonyManager != null) {
            String simCountryIso = telephonyManager.getSimCountryIso();
            String simOperator = telephonyManager.getSimOperator();
            String simOperatorName = telephonyManager.getSimOperatorName();

            if (debugLogging)
                Log.d("getPhoneInfo", "SimOperator: \"" + simOperator + "\" SimOperatorName: \"" + simOperatorName + "\" SimCountryCode: \"" + simCountryIso + "\"");

            parseOperator(simOperator, true);

            if (debugLogging)
                Log.d("getPhoneInfo", "SIM PhoneType: " + phoneTypeName(phoneType) + " MCC:MNC " + simMcc + ":" + simMnc);
        }
    }

    private void updateNetworkInfo() {
        networkCountryIso = telephonyManager.getNetworkCountryIso();
        networkOperator = telephonyManager.getNetworkOperator();
        networkOperatorName = telephonyManager.getNetworkOperatorName();

        if (networkOperatorName.equals("Searching for Service")) {
            showToast(networkOperatorName, 1, 2);
        }

        if (debugLogging) Log.d("getRegisteredInfo",
                "NetworkOperator: \"" + networkOperator + "\" NetworkOperatorName: \"" + networkOperatorName + "\" NetworkCountryCode: \"" + networkCountryIso + "\"");

        parseOperator(networkOperator, false);

        if (debugLogging) Log.d("getRegisteredInfo", "Network PhoneType: " + phoneTypeName(phoneType) + " MCC:MNC " + altMcc + ":" + altMnc);

        networkType = telephonyManager.getNetworkType();
        if (debugLogging) Log.d("getRegisteredInfo", "Network Data: " + networkTypeName(networkType) + " (" + networkType + ")");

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
            // Here onLte is only set, never cleared; onSignalStrengthsChanged clears it off
            // LTE.
            onLte = true;
        }
    }

    private boolean parseOperator(String operatorString, boolean isSIM) {
        boolean success = false;

        // MCC 3 digits, MNC 2-3 digits
        int mcc = -1;
        int mnc = -1;
        int stringlength = operatorString.length();

        if (stringlength == 0) {
            if (debugLogging)
                Log.e("parseOperator", "operator " + operatorString + " string " + stringlength + " length");
        } else {
            try {
                if (stringlength >= 3) mcc = Integer.parseInt(operatorString.substring(0, 3));
                if (stringlength >= 4) mnc = Integer.parseInt(operatorString.substring(3));
            } catch (NumberFormatException e) {
                Log.e("parseOperator", "NumberFormatException", e);
            } catch (StringIndexOutOfBoundsException s) {
                Log.e("parseOperator", "SubString", s);
            }

            if (debugLogging)
                Log.v("parseOperator", "MCC " + mcc + " MNC " + mnc + " (" + operatorString + ") " + (isSIM ? "SIM" : "NET"));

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
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                if (debugLogging) {
                    Network[] networks = connectivityManager.getAllNetworks();
                    Log.i("getNetworkingInfo", "There are " + networks.length + " networks:");
                    for (Network network : networks) {
                        Log.i("getNetworkingInfo", describeNetwork(connectivityManager.getNetworkInfo(network), true));
                    }
                }
            } else {
                if (debugLogging) {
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

    private String describeNetwork(NetworkInfo netinfo, boolean both) {
        String description = "no connection";
        if (netinfo != null) {
            boolean available = netinfo.isAvailable();
            boolean connected = netinfo.isConnected();
            boolean roaming = netinfo.isRoaming();
            boolean failover = netinfo.isFailover();
            String typeName = netinfo.getTypeName();
            String subtypeName = netinfo.getSubtypeName();

            description = "NetType: " + typeName + " " + subtypeName + " " +
                    (available ? "(available) " : "(not available) ") +
                    (connected ? "(connected) " : "(not connected) ") +
                    (roaming ? "(roaming) " : "") +
                    (failover ? "(failover) " : "") +
                    "state: " + netinfo.getState() + " ";

            if (both) {
                String extra = netinfo.getExtraInfo();

                if (extra != null) {
                    description = description + "extrainfo: " + extra + " ";
                }

                String reason = netinfo.getReason();
                if (reason != null) {
                    description = description + "reason: " + reason + " ";
                }

                String state = netinfo.getDetailedState().toString();
                if (state != null) {
                    description = description + "details: " + state + " ";
                }
            }
        }
        return description;
    }

    private void logIpInfo() {
        localIp = localIpAddress();
        if (localIp != null) {
            Log.i("getIpInfo", "Local IP " + localIp);
        }
        if (localIp != null) showIpLine();

        fetchPublicIp();
    }

    @Override
    public void onStart() {
        if (debugLogging) Log.d("onStart", "in [onStart()]...");

        // The client is connected here only when useFused is set and it exists and is not
        // yet connected, so repeated onStart calls do not reconnect.
        if (useFused && googleApiClient != null && !googleApiClient.isConnected()) {
            googleApiClient.connect();
        }

        super.onStart();
    }


private static final String[] SPINNER_FRAMES = {" |", " /", " -", " \\"};
private static int startCount = 0;
private static boolean firstStart = true;



private boolean receiverRegistered = false;

private int baseStationCount = -1;
private BaseStationLoader baseStationDb = null;
private boolean gpsFix = false;
private boolean networkFix = false;
private boolean cellFixFlag = false;
private boolean fusedFix = false;
private boolean wifiFix = false;
private boolean lastWasGps = false;
private boolean lastWasFused = false;


// working and old values


private double lastLoggedLat = 0.0, lastLoggedLon = 0.0;
private int ignoredUpdates = 0;

private boolean wideDistanceFilter = false;
private boolean slowUpdates = false;

private boolean gnssListenerRegistered = false;









//---------------------------------------------------------------------------------------------------
//  life cycle
//---------------------------------------------------------------------------------------------------

@Override
public void onResume()
{
    if (debugLogging) Log.d("onResume", "in [onResume()]...");
    super.onResume();

    restoreState();

    refreshDebugInfo();

    if ( soundEnabled && toneGenerator == null ) {

        toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);  // 100 = sound fully on

    }

    if ( fileLoggingEnabled ) startLogging();

    extendScreenOn();

    if ( fineLocationGranted) startListeners();

    // now the broadcast receiver for power and connectivity changes

    if (!receiverRegistered) {

        registerReceivers();

    } else Log.e("onResume", "broadcastReceiver already registered!");

    receiverRegistered = true;

    // now some initialization stuff

    if ( baseStationCount < 0 ) {

        baseStationDb = new BaseStationLoader(CSV_FILE_NAME);
        baseStationCount = baseStationDb.getStationCount();
        if (debugLogging) Log.i("onResume", "nBaseStations " + baseStationCount);

    }


    detectPhoneType();
    logSimInfo();
    logNetworkInfo();
    updateNetworkInfo();
    logIpInfo();

    scheduleCellFetch("onResume", 2);

}  // end onResume

//...................................................................................................................

private void startLogging()
{

    if ( fileLoggingEnabled )  {

        if ( fileLogging && logStream == null ) openCellFile("cell");
        if ( gpsLogging && gpsStream == null ) openGpsFile("gps");

        if ( fileLogging && logStream != null ) writeCellRow(LogTrigger.RESUME);

    }

}  // end startLogging

//...................................................................................................................

private void startListeners()
{

    if ( telephonyManager != null && !phoneListenerRegistered ) {

        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_CELL_LOCATION);

        phoneListenerRegistered = true;

    }

    if ( !useFused && locationManager != null && !gpsEnabled ) {  // use Location Manager unless preference set

        int locInterval = ( slowUpdates ? 20000 : 5000 );
        float locDistance = ( wideDistanceFilter ? 100.0f : 20.0f );

        if (getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {

            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, locInterval, locDistance, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, locInterval, locDistance, locationListener);

            gpsEnabled = true;

        } else Log.e("startUpListeners", "ACCESS_FINE_LOCATION permission not granted");

    }  // end if using Location Manager

    if ( locationManager != null && gpsLogging && !gnssListenerRegistered ) {

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {

            if ( gnssCallback == null ) registerGnssCallback();

            locationManager.registerGnssStatusCallback(gnssCallback);

        } else locationManager.addGpsStatusListener(gpsStatusListener);

        gnssListenerRegistered = true;

    }  // end if registering the GNSS status listener

}  // end startListeners

//...................................................................................................................

private void registerReceivers()
{

    registerReceiver(stateReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    registerReceiver(stateReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
    registerReceiver(stateReceiver, new IntentFilter(Intent.ACTION_BATTERY_OKAY));
    registerReceiver(stateReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
    registerReceiver(stateReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));

    registerReceiver(stateReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
    registerReceiver(stateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    registerReceiver(stateReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    if ( Build.VERSION.SDK_INT >= 19 ) registerReceiver(stateReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));

}  // end registerReceivers

//...................................................................................................................

private String describeState()
{

    if ( googleMap != null ) {
        zoomLevel = googleMap.getCameraPosition().zoom;
    }

    String sStatus  =     " Zoom: " + zoomLevel
            + " Satellite: " + satelliteView
            + " Terrain: " + terrainView
            + " Center: " + centerMap
            + " CellWrite: " + fileLogging
            + " GpsWrite: " + gpsLogging
            + " Circles: " + circlesEnabled
            + " Fused: " + useFused
            + " Sound: " + soundEnabled
            + " Latitude: " + refLatitude
            + " Longitude: " + refLongitude;

    return sStatus;

}  // end describeState

//...................................................................................................................


private void saveState()
{

    if ( preferences == null ) preferences = getPreferences(Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    if ( googleMap != null ) zoomLevel = googleMap.getCameraPosition().zoom;
    editor.putFloat("Zoom", zoomLevel);
    editor.putBoolean("Satellite", satelliteView);
    editor.putBoolean("Terrain", terrainView);
    editor.putBoolean("Center", centerMap);
    editor.putBoolean("CellWrite", fileLogging);
    editor.putBoolean("GpsWrite", gpsLogging);
    editor.putBoolean("Circles", circlesEnabled);
    editor.putBoolean("Fused", useFused);
    editor.putBoolean("Sound", soundEnabled);
    editor.putFloat("Latitude", (float) refLatitude);
    editor.putFloat("Longitude", (float) refLongitude);
    editor.commit();

    if ( debugLogging ) Log.w("saveState",describeState());

}  // end saveState

//-------------------------------------------------------------------------------------------------------------------

private void restoreState()
{

    if ( preferences == null ) preferences = getPreferences(Context.MODE_PRIVATE);

    try {
        zoomLevel = preferences.getFloat("Zoom", zoomLevel);
        if (googleMap != null) googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
        satelliteView = preferences.getBoolean("Satellite", satelliteView);
        terrainView = preferences.getBoolean("Terrain", terrainView);
        centerMap = preferences.getBoolean("Center", centerMap);
        fileLogging = preferences.getBoolean("CellWrite", fileLogging);
        gpsLogging = preferences.getBoolean("GpsWrite", gpsLogging);
        circlesEnabled = preferences.getBoolean("Circles", circlesEnabled);
        useFused = preferences.getBoolean("Fused", useFused);
        soundEnabled = preferences.getBoolean("Sound", soundEnabled);
        refLatitude = preferences.getFloat("Latitude", (float) refLatitude);
        refLongitude = preferences.getFloat("Longitude", (float) refLongitude);

        if (debugLogging) Log.w("restoreState", describeState());

    } catch (Exception e) { Log.e("restoreState", "Exception", e); }

}  // end restoreState

//-------------------------------------------------------------------------------------------------------------------

@Override
public void onSaveInstanceState(Bundle savedInstanceState)
{

    super.onSaveInstanceState(savedInstanceState);

    if ( googleMap != null ) zoomLevel = googleMap.getCameraPosition().zoom;

    savedInstanceState.putFloat("Zoom", zoomLevel);
    savedInstanceState.putBoolean("Satellite", satelliteView);
    savedInstanceState.putBoolean("Terrain", terrainView);
    savedInstanceState.putBoolean("Center", centerMap);
    savedInstanceState.putBoolean("CellWrite", fileLogging);
    savedInstanceState.putBoolean("GpsWrite", gpsLogging);
    savedInstanceState.putBoolean("Circles", circlesEnabled);
    savedInstanceState.putBoolean("Fused", useFused);
    savedInstanceState.putBoolean("Sound", soundEnabled);
    savedInstanceState.putFloat("Latitude", (float) refLatitude);
    savedInstanceState.putFloat("Longitude", (float) refLongitude);

    if ( debugLogging ) Log.w("onSaveInstanceState", describeState());

}  // end onSaveInstanceState

//-------------------------------------------------------------------------------------------------------------------

private void restoreFromBundle(Bundle bundle)
{

    try {
        zoomLevel = bundle.getFloat("Zoom", zoomLevel);
        if (googleMap != null) googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
        satelliteView = bundle.getBoolean("Satellite", satelliteView);
        terrainView = bundle.getBoolean("Terrain", terrainView);
        centerMap = bundle.getBoolean("Center", centerMap);
        fileLogging = bundle.getBoolean("CellWrite", fileLogging);
        gpsLogging = bundle.getBoolean("GpsWrite", gpsLogging);
        circlesEnabled = bundle.getBoolean("Circles", circlesEnabled);
        useFused = bundle.getBoolean("Fused", useFused);
        soundEnabled = bundle.getBoolean("Sound", soundEnabled);
        refLatitude = bundle.getFloat("Latitude", (float) refLatitude);
        refLongitude = bundle.getFloat("Longitude", (float) refLongitude);

        if (debugLogging) Log.w("recoverInstanceState", describeState());

    } catch (Exception e) { Log.e("recoverInstanceState", "Exception", e); }

}  // end restoreFromBundle

//-------------------------------------------------------------------------------------------------------------------

@Override
public void onRestoreInstanceState(Bundle savedInstanceState)
{

    if ( debugLogging ) Log.w("onRestoreInstanceState", "in [onRestoreInstanceState()]..." + savedInstanceState);
    super.onRestoreInstanceState(savedInstanceState);

    restoreFromBundle(savedInstanceState);

}  // end onRestoreInstanceState

//...................................................................................................................

@Override
public void onBackPressed()
{

    if (debugLogging) Log.w("onBackPressed", "in [onBackPressed()]...");
    super.onBackPressed();

}  // end onBackPressed

//...................................................................................................................

@Override
public void onRestart()
{
    if (debugLogging) Log.w("onRestart", "in [onRestart()]...");
    super.onRestart();
}

//...................................................................................................................

@Override
public void onPause()
{

    if (debugLogging) Log.d("onPause", "in [onPause()]...");

    // stop listening while paused to save the battery

    if ( fileLogging && logStream != null ) writeCellRow(LogTrigger.PAUSE);

    stopListeners();

    if (receiverRegistered) {

        unregisterReceiver(stateReceiver);

    } else Log.e("onPause", "broadcastReceiver not registered?");

    receiverRegistered = false;

    // cancel the pending cell info and screen tasks

    handler.removeCallbacks(cellInfoRunnable);
    cellFetchPending = false;

    handler.removeCallbacks(screenDimTask);

    saveState();

    super.onPause();

}  // end onPause

//...................................................................................................................

@Override
public void onStop()
{

    if (debugLogging) Log.i("onStop", "in [onStop()]...");
    if (useFused && googleApiClient != null && googleApiClient.isConnected()) googleApiClient.disconnect();
    super.onStop();

}

//...................................................................................................................

@Override
public void onDestroy()
{

    if (debugLogging) Log.d("onDestroy", "in [onDestroy()]...");

    if ( fileLogging && logStream != null ) writeCellRow(LogTrigger.DESTROY);

    if ( logStream != null ) closeCellFile();  // close the file cleanly
    if ( gpsStream != null ) closeGpsFile();

    stopListeners();
    saveState();
    if ( toneGenerator != null ) toneGenerator.release();

    if (debugLogging) Log.i("onDestroy", "******************************************** onDestroy");
    super.onDestroy();

}  // end onDestroy

//...................................................................................................................

@Override
public void onLowMemory()
{

    Log.e("onLowMemory", "in [onLowMemory()]...");
    super.onLowMemory();

}  // end onLowMemory

//===================================================================================================================
//  Google Play Services location APIs
//===================================================================================================================

private void createApiClient()
{

    if ( googleApiClient == null ) {

        if (debugLogging) Log.v("CellTracker", "Create GoogleApiClient");

        googleApiClient = new GoogleApiClient.Builder(this)  // get the Google Play Services client
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

    }

}  // end createApiClient

//...................................................................................................................

protected void createLocationRequest()
{

    // request of use of Location Services

    locationRequest  = new LocationRequest();

    int locInterval = ( slowUpdates ? 20000 : 5000 );

    locationRequest.setInterval(locInterval);
    locationRequest.setFastestInterval(5000L);
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    locationRequest.setSmallestDisplacement(2.0f);

    if (debugLogging) Log.v("CellTracker", "Create LocationRequest");

    LocationSettingsRequest.Builder settingsBuilder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);  // check for Location Settings dialog

    LocationServices.SettingsApi.checkLocationSettings(googleApiClient, settingsBuilder.build()).setResultCallback(locationSettingsCallback);

}  // end createLocationRequest


//...................................................................................................................
//  called when Google Play Services connect (onStart())
//...................................................................................................................

@Override
public void onConnected(Bundle bundle)
{

    Log.v("onConnected (gApi)", "GoogleApiClient onConnected " + bundle);

    Location lastLocation = null;
    if ( getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {

        lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        startFusedUpdates();

    } else Log.e("onConnected (gApi)", "ACCESS_FINE_LOCATION permission not granted");

    if ( lastLocation != null ) {

        refLatitude = lastLocation.getLatitude();
        refLongitude = lastLocation.getLongitude();
        lastFixTime = lastLocation.getTime();

        if ( debugLogging ) Log.w("onConnected (gApi)", "LastLocation: Lat " + refLatitude  + " Lng " + refLongitude + " " + formatTime(lastFixTime));

    } else Log.e("onConnected (gApi)", "mLastLocation is null");

}  // end onConnected

//...................................................................................................................

protected void startFusedUpdates()
{

    if (debugLogging) Log.v("CellTracker", "start FusedLocation updates");

    if ( getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {

        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, fusedLocationListener);
        fusedUpdatesActive = true;

    } else Log.e("CellTracker", "ACCESS_FINE_LOCATION permission not granted");

}  // end startFusedUpdates

//-------------------------------------------------------------------------------------------------------------------
//  basic Location Manager and Google Play Services fusedLocationListener callback method, can be called for all location sources
//-------------------------------------------------------------------------------------------------------------------

private void handleLocation(String locSource, Location newLocation)
{

    if ( newLocation != null ) {

        providerName = newLocation.getProvider();
        networkLocationType = null;

        gpsFix = providerName.compareTo("gps") == 0;
        fusedFix = providerName.compareTo("fused") == 0;
        networkFix = providerName.compareTo("network") == 0;
        cellFixFlag = providerName.compareTo("cell") == 0;  //  Google CDMA tower location?
        wifiFix = !( gpsFix || fusedFix || networkFix || cellFixFlag );  // any other provider name is taken as wifi

        refLatitude = newLocation.getLatitude();  // actually a double
        refLongitude = newLocation.getLongitude();

        fixTime = newLocation.getTime();

        altitude = -1.0d;
        if (newLocation.hasAltitude()) altitude = newLocation.getAltitude();  // can be negative

        accuracy = -1.0f;
        if (newLocation.hasAccuracy()) accuracy = newLocation.getAccuracy();

        speed = -1.0f;
        if (newLocation.hasSpeed()) speed = newLocation.getSpeed();

        bearing = -1.0f;
        if (newLocation.hasBearing()) bearing = newLocation.getBearing();

        if ( debugLogging ) Log.v(locSource, providerName + " " + refLatitude  + " " + refLongitude + " acc " + accuracy + " alt " + altitude + " vel " + speed + " bea " + bearing);

        if ( gpsFix || fusedFix ) {

            // log if only if the motion exceeds some threshold

            if (refLatitude == lastLoggedLat && refLongitude == lastLoggedLon) {
                distanceMoved = 0.0d;
            } else distanceMoved = getDistMeters(lastLoggedLat, lastLoggedLon, refLatitude, refLongitude);  // compare thresholds to lat and lon differences

            if (distanceMoved < accuracy / 10.0f && ignoredUpdates++ < 8 && (lastWasGps || lastWasFused)) {  // occasional if old provider was gps

                if ( debugLogging ) Log.w(locSource, "Ignoring location update " + Math.round(distanceMoved * 100.0d) / 100.0d + " < " + accuracy + "/10 " + ignoredUpdates + " (" + Math.round((refLatitude - lastLoggedLat) * 10000000.0d) + ", " + Math.round((refLongitude - lastLoggedLon) * 10000000.0d) + ") * 1E-7 degrees");
                return;

            }

            lastLoggedLat = refLatitude;
            lastLoggedLon = refLongitude;
            ignoredUpdates = 0;

            showStatusLine(true);

            if (altitude >= 0.0d || accuracy >= 0.0f || speed >= 0.0f) showLine5(true);

            // log the point to the GNSS file (whole numbers are written as int)

            if (gpsLogging && gpsStream != null) {

                StringBuilder stringBuilder = new StringBuilder(128);
                stringBuilder.append("GNSS LL ").append(formatTime(fixTime));
                stringBuilder.append(" ").append(formatLatLon(refLatitude,refLongitude));
                if (isWholeNumber(altitude)) stringBuilder.append(" alt ").append((int) altitude);
                else stringBuilder.append(" alt ").append(altitude);
                if (isWholeNumber(accuracy)) stringBuilder.append(" acc ").append((int) accuracy);
                else stringBuilder.append(" acc ").append(accuracy);
                if (isWholeNumber(speed)) stringBuilder.append(" vel ").append((int) speed);
                else stringBuilder.append(" vel ").append(speed);
                if (isWholeNumber(bearing)) stringBuilder.append(" bea ").append((int) bearing);
                else stringBuilder.append(" bea ").append(bearing);
                stringBuilder.append("\n");

                writeGpsRow(stringBuilder.toString());

            }  // end if gpsLogging and gpsStream not null

        } else {

            if (debugLogging) {

                String singleLine1 = networkFix ? "network" : (wifiFix ? "wifi" : (cellFixFlag ? "cell" : "UNKNOWN"));

                singleLine1 = singleLine1 + " " + refLatitude + " " + refLongitude + " acc " + accuracy + " deltaT " + (fixTime - lastUpdateTime);
                Log.v(locSource, singleLine1 + " (Location Listener)");

            }

        }  // end if not a GPS or fused update

        // update the location values (warning: don't reset if update was ignored)

        lastWasGps = gpsFix;
        lastWasFused = fusedFix;
        showLine1(false, cellType);

        if ( baseValid ) showLine6(2);

        if ( fileLogging && logStream != null ) {

            writeCellRow(gpsFix ? LogTrigger.GPS : (wifiFix ? LogTrigger.WIFI : (networkFix ? LogTrigger.NETWORK : (cellFixFlag ? LogTrigger.CELL : (fusedFix ? LogTrigger.FUSED : LogTrigger.NOREASON)))));

        }

        if (centerMap) recenterMap(locSource, refLatitude,refLongitude);

    }  // end if newLocation

}  // end handleLocation

//...................................................................................................................

@Override
public void onConnectionFailed(ConnectionResult result)
{

    if (debugLogging) Log.e("CellTracker", "GoogleApiClient connection failed " + result);
    fusedUpdatesActive = false;
    showToast("GoogleApiClient connection failed " + result,Toast.LENGTH_LONG,-1);

}

//...................................................................................................................

@Override
public void onConnectionSuspended(int cause)
{

    if (debugLogging) Log.e("CellTracker", "GoogleApiClient connection suspended " + cause);
    fusedUpdatesActive = false;
    showToast("GoogleApiClient connection suspended " + cause,Toast.LENGTH_LONG,-1);

}

//...................................................................................................................

private void stopListeners()
{

    if ( telephonyManager != null && phoneListenerRegistered ) {

        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        phoneListenerRegistered = false;

    }

    if (!useFused && locationManager != null && gpsEnabled) {

        if (getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            locationManager.removeUpdates(locationListener);
            gpsEnabled = false;

        } else Log.e("shutDown", "ACCESS_FINE_LOCATION permission not granted");

    }

    // Unregistering is gated on gpsLogging, as registering was. If that flag changes while a
    // listener is registered, the listener stays registered.
    if ( locationManager != null && gpsLogging && gnssListenerRegistered ) {  // unregister whatever was registered

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {

            locationManager.unregisterGnssStatusCallback(gnssCallback);

        } else locationManager.removeGpsStatusListener(gpsStatusListener);

        gnssListenerRegistered = false;

    }

}  // end stopListeners

//-------------------------------------------------------------------------------------------------------------------

private void playTone(int toneType, int durationMillis)
{

    if ( soundEnabled && toneGenerator != null ) toneGenerator.startTone(toneType, durationMillis);

}  // end playTone

//-------------------------------------------------------------------------------------------------------------------
//  rebuild the base station coordinates from the reference location and the 16-bit endings packed in bsCell
//-------------------------------------------------------------------------------------------------------------------

private Pair<Integer, Integer> correctBaseStation(int bsCell, double cdmaLat, double cdmaLon)
{

    Pair<Integer, Integer> result;

    if ( bsCell == 0 || ( cdmaLat == 0.0d && cdmaLon == 0.0d) ) result = Pair.create(0,0);
    else {

        int tempLat = degreesToQuarterSeconds(cdmaLat);
        int tempLon = degreesToQuarterSeconds(cdmaLon);

        // low 16 bits carry the latitude ending, high 16 bits the longitude ending

        int correctedLat = unwrapCoordinate(tempLat, 0xffff & bsCell);
        int correctedLon = unwrapCoordinate(tempLon, bsCell >>> 16);

        if (debugLogging) Log.w("sgxLocationFix", "Corrected bsLat " + correctedLat + "  corrected bsLon " + correctedLon);

        result = Pair.create(correctedLat, correctedLon);

    }

    return result;

}  // end correctBaseStation

//-------------------------------------------------------------------------------------------------------------------

private int unwrapCoordinate(int refDegrees1e7, int cdmaBaseDegrees1e7)
{

    int mergedCoordinate = ( ~0xffff & refDegrees1e7 ) | cdmaBaseDegrees1e7;
    int currentDiff = Math.abs(mergedCoordinate - refDegrees1e7);
    int testCoordinate;

    // take the neighbouring 0x10000 block instead if it lies closer to the reference

    if (mergedCoordinate < refDegrees1e7) {

        testCoordinate = mergedCoordinate + 0x10000;
        if (Math.abs(testCoordinate - refDegrees1e7) < currentDiff) return testCoordinate;

    } else {

        testCoordinate = mergedCoordinate - 0x10000;
        if (Math.abs(testCoordinate - refDegrees1e7) < currentDiff) return testCoordinate;

    }

    return mergedCoordinate;

}  // end unwrapCoordinate

//-------------------------------------------------------------------------------------------------------------------
//  INT BINARY  SEARCH (original value, sorted int array, array length) - return the index where the value was found, or -1
//-------------------------------------------------------------------------------------------------------------------

private int binarySearch(int searchValue, int[] intArray, int arrayLength)
{

    int result = -1;
    boolean notFound = true;

    if (intArray != null && arrayLength != 0) {

        int loIndex = 0;
        int hiIndex = arrayLength - 1;

        while (loIndex <= hiIndex && notFound) {

            int midIndex = (loIndex + hiIndex) / 2;

            if (searchValue > intArray[midIndex]) {

                loIndex = midIndex + 1;

            } else if (searchValue < intArray[midIndex]) {

                hiIndex = midIndex - 1;

            } else {

                result = midIndex;
                notFound = false;

            }

        }  // end while

    }

    return result;

}  // end binarySearch

//-------------------------------------------------------------------------------------------------------------------


    private static boolean bDecimalLocValue = false;
    private static final String TAG_LTE = "processCellInfo Lte";
    private static final String TAG_GSM = "processCellInfo Gsm";
    private static final String TAG_CDMA = "processCellInfo Cdma";
    private static final int[] mVzLteCodes = new int[]{
            0x10F, 0x1AB, 0x1BD,
            0x4B0, 0x521, 0x523,
            0x525, 0x528, 0x5CC, 0x5CD,
            0x1100, 0x1392, 0x1952
    };
    private static final int[] mVzGsmCodes = new int[]{
            0x0002, 0x0014, 0x001C, 0x003C, 0x0050,
            0x0077, 0x00DE, 0x012C, 0x01AC, 0x01EA, 0x0214, 0x043E,
            0x0446, 0x04EA, 0x06D2, 0x06D4,
            0x07E4, 0x1017, 0x12C8
    };
    private static final int[] mHybridCodes = new int[]{
            0x100A, 0x1018, 0x1019, 0x1024, 0x1027,
            0x1044, 0x104A, 0x104E, 0x1057, 0x1063,
            0x10B2, 0x1120, 0x112C,
            0x5785, 0x5787, 0x5788, 0x578B, 0x578C,
            0x578D, 0x5797, 0x579A, 0x579C, 0x57A4, 0x57A5,
            0x57A7, 0x57A8, 0x57A9, 0x57AA
    };
    private boolean bVerizon = false;
    private boolean bSprint = false;
    private boolean bUSCellular = false;
    private int timingAdvance = -1;
    private int arfcn = -1;
    private int bsic = -1;
    private int wcdmaUarfcn = -1;
    private int earfcn = -1;
    DecimalFormat mDecimalFormat = new DecimalFormat("##0.00000");
    Marker mMarker = null;

    // sets the carrier flags from the operator name and the known cell id lists
    private void checkForVerizon(int cellid) {
        bVerizon = false;
        bUSCellular = false;
        bSprint = false;

        if (networkOperatorName.contains("Verizon")) bVerizon = true;
        if (networkOperatorName.contains("U.S. Cellular")) bUSCellular = true;
        if (networkOperatorName.contains("Sprint")) bSprint = true;

        if (binarySearch(cellid, mVzLteCodes, mVzLteCodes.length) >= 0) {
            bUSCellular = true;
        } else if (binarySearch(cellid, mHybridCodes, mHybridCodes.length) >= 0) {
            bSprint = true;
        } else if (binarySearch(cellid, mVzGsmCodes, mVzGsmCodes.length) >= 0) {
            bVerizon = true;
        }
    }

    /**
     * Returns the sector digit (1 to 3, or 0 when unknown) and sets cidMask to the bits it
     * came from. checkForVerizon runs before the zero check, so the carrier flags are refreshed
     * even for a zero id.
     */
    private int guessSectorDigitCdma(int cellIdsid, int cellid) {
        checkForVerizon(cellIdsid);
        if (cellIdsid == 0 || cellid == 0) return 0;

        if (bVerizon || bSprint) {
            sectorDigit = (cellid >>> 8) & 0x000F;
            cidMask = 0xF00;
        } else if (bUSCellular) {
            sectorDigit = cellid & 0x000F;
            cidMask = 0x000F;
        } else {
            sectorDigit = 0;
            cidMask = 0x000;
        }

        String sDebugOut = "sectorDigit (CDMA) " + sectorDigit +
                " for " + cellid + " (0x" + Integer.toHexString(cellid).toUpperCase(Locale.US) + ") ";
        if (bVerizon) sDebugOut += " (verizon)";
        if (bSprint) sDebugOut += " (SPRINT)";
        if (bUSCellular) sDebugOut += " (US Cellular)";
        if (debugLogging) {
            if (sectorDigit < 1 || sectorDigit > 3)
                Log.w("guessSectorDigit_CDMA", sDebugOut);
            else
                Log.i("guessSectorDigit_CDMA", sDebugOut);
        }

        if (sectorDigit > 3) sectorDigit = 0;

        return sectorDigit;
    }

    private int guessSectorDigitGsm(int val) {
        if (val < 0) {
            sectorDigit = 0;
            cidMask = 0x0000;
        } else if (val < 65535) {
            sectorDigit = (val % 10) % 15;
            cidMask = 0x0000;
        } else if (val < 16777215) {
            sectorDigit = val & 0x00000F;
            cidMask = 0x0000000F;
        } else {
            sectorDigit = val & 0x000000FF;
            cidMask = 0x000000FF;
        }

        String sDebugOut = "sectorDigit (GSM/LTE) " + sectorDigit +
                " for " + val + " (0x" + Integer.toHexString(val).toUpperCase(Locale.US) + ") ";

        if (debugLogging) {
            if (sectorDigit < 1 || sectorDigit > 3)
                Log.w("guessSectorDigit_GSM", sDebugOut);
            else
                Log.i("guessSectorDigit_GSM", sDebugOut);
        }

        if (sectorDigit > 3) sectorDigit = 0;

        return sectorDigit;
    }

    private int guessSectorDigitLte(int ci, int pci) {
        final String TAG = "guessSectorDigit_LTE";
        int sectorDigitFromCi = 0;
        int sectorDigitFromPci = pci % 3 + 1;

        // only when bits 5 to 7 of the CI are clear
        if ((ci & 0xE0) == 0) {
            int sector = ci & 0x1F;

            if (sector <= 9)
                sectorDigitFromCi = ((sector - 1) % 3) + 1;
            else if (sector <= 19)
                sectorDigitFromCi = sector - 17 + 1;
            else if (sector <= 27)
                sectorDigitFromCi = sector - 25 + 1;

            if (sectorDigitFromPci != sectorDigitFromCi)
                Log.e(TAG, "sector from CI: " + sectorDigitFromCi + " sector from PCI: " + sectorDigitFromPci);
            else
                Log.w(TAG, "sector from CI: " + sectorDigitFromCi + " sector from PCI: " + sectorDigitFromPci);
        }

        return sectorDigitFromCi;
    }

    // check for one (1) CDMA cells getCellInfo element
    private void processCdmaCellInfo(CellInfoCdma cell, int idx, boolean bShortForm) {
        int myCdmaEvdoSourceSid = 0, myCdmaNetworkId = 0, myCdmaBaseStationId = 0;
        boolean bTmpServingCell = (idx == 0);
        boolean bTmpRegistered = cell.isRegistered();
        CellIdentityCdma id = cell.getCellIdentity();

        if (debugLogging)
            Log.i(TAG_CDMA, "CDMA " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ") + id);
        if (debugDetails)
            writeCellString("// " + TAG_CDMA + " CDMA " + idx + (bTmpRegistered ? " (reg " : " (not reg) ") + id + "\n");
        myCdmaEvdoSourceSid = id.getSystemId();
        myCdmaNetworkId = id.getNetworkId();
        myCdmaBaseStationId = id.getBasestationId();
        baseLatitude = id.getLatitude();
        baseLongitude = id.getLongitude();

        if (myCdmaEvdoSourceSid == Integer.MAX_VALUE) myCdmaEvdoSourceSid = 0;
        if (myCdmaBaseStationId == Integer.MAX_VALUE) myCdmaBaseStationId = 0;
        if (myCdmaNetworkId == Integer.MAX_VALUE) myCdmaNetworkId = 0;
        if (baseLatitude > 1296000 || baseLatitude < -1296000) baseLatitude = Integer.MAX_VALUE; // in sane range
        if (baseLongitude > 2592000 || baseLongitude < -2592000) baseLongitude = Integer.MAX_VALUE;

        if (bTmpRegistered && (myCdmaBaseStationId == 0 || myCdmaNetworkId == 0 || myCdmaEvdoSourceSid == 0)) {
            if (debugLogging)
                Log.e(TAG_CDMA, "CDMA:  " + myCdmaEvdoSourceSid + ":" + myCdmaNetworkId + ":" + myCdmaBaseStationId);
        } else {
            if (bTmpRegistered || bTmpServingCell) {
                cdmaBaseStationId = myCdmaBaseStationId;
                cdmaNetworkId = myCdmaNetworkId;
                cdmaSid = myCdmaEvdoSourceSid;
                if (0 == cdmaSid && 0 == cdmaNetworkId && 0 == cdmaBaseStationId)
                    Log.e(TAG_CDMA, "CDMA: " + cdmaSid + ":" + cdmaNetworkId + ":" + cdmaBaseStationId);
                wcdmaUarfcn = bsic = arfcn = -1;
                gsmCid = gsmLac = 0;
                gsmPsc = -1;
                cellType = 2;
                showLine1(true, cellType);
                if (bTmpServingCell) requestMmapLocation(altMcc, cdmaSid, cdmaNetworkId, cdmaBaseStationId, 2);
                if (baseLatitude != Integer.MAX_VALUE && baseLatitude != 0 && baseLongitude != Integer.MAX_VALUE && baseLongitude != 0) {
                    processLatLon(baseLatitude, baseLongitude);
                    showLine6(3);
                }

                if (fileLogging && logStream != null) writeCellRow(LogTrigger.CELLINFO);
            }

            if (debugLogging)
                Log.i(TAG_CDMA, "CDMA " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ")
                        + myCdmaEvdoSourceSid + ":" + myCdmaNetworkId + ":" + myCdmaBaseStationId + " " + bsLat + " " + bsLon);
        }
        CellSignalStrengthCdma ss = cell.getCellSignalStrength();

        if (debugLogging)
            Log.i(TAG_CDMA, "CDMA " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ") + ss);
        if (debugDetails)
            writeCellString("// " + TAG_CDMA + " CDMA " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ") + ss + "\n");
        cdmaDbm = ss.getCdmaDbm();
        cdmaEcio = ss.getCdmaEcio();
        evdoDbm = ss.getEvdoDbm();
        evdoEcio = ss.getEvdoEcio();
        evdoSnr = ss.getEvdoSnr();

        if (bTmpRegistered || bTmpServingCell) { // calculate signal parameters for registered cells only
            if (cdmaDbm > -120 && cdmaDbm != Integer.MAX_VALUE) {
                showLine2(cellType);

                if (fileLogging && logStream != null) writeCellRow(LogTrigger.CELLINFO);
            } else
                if (debugLogging) Log.w(TAG_CDMA, "No useful CDMA SIGNAL info cdmaDBm=" + cdmaDbm + " cdmaEcio=" + cdmaEcio);

            if ((evdoDbm > -120) && (evdoDbm != Integer.MAX_VALUE)) {
                showLine3(true);

                if (fileLogging && logStream != null) writeCellRow(LogTrigger.CELLINFO);
            } else if ((arfcn < 0) && (wcdmaUarfcn < 0) && (earfcn < 0))
                showLine3(true); // don't forget update regardless
        }
    }

    // check for one (1) GSM cells getCellInfo element
    private void processGsmCellInfo(CellInfoGsm cell, int idx, boolean bShortForm) {
        int lac = 0, cid = 0, mnc = 0, mcc = 0, psc = 0;
        boolean bTmpServingCell = (idx == 0);
        boolean bTmpRegistered = cell.isRegistered();
        CellIdentityGsm id = cell.getCellIdentity();

        if (debugLogging)
            Log.i(TAG_GSM, "GSM  " + idx + (bTmpRegistered ? " (reg " : " (not reg) ") + id);
        if (debugDetails)
            writeCellString("// " + TAG_GSM + " GSM  " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ") + id + "\n");

        mcc = id.getMcc();
        mnc = id.getMnc();
        cid = id.getCid();
        lac = id.getLac();
        psc = id.getPsc();
        if (psc == Integer.MAX_VALUE) psc = -1;

        if (bTmpRegistered || bTmpServingCell) {
            cdmaBaseStationId = cdmaNetworkId = cdmaSid = 0;
            earfcn = wcdmaUarfcn = bsic = arfcn = -1;
            if (Build.VERSION.SDK_INT >= 24) {
                arfcn = id.getArfcn();
                bsic = id.getBsic();
            } else if (getArfcnMethod != null && getBsicMethod != null) {
                try {
                    arfcn = (Integer) getArfcnMethod.invoke(id);
                    bsic = (Integer) getBsicMethod.invoke(id);
                } catch (Exception e) {
                    Log.e(TAG_GSM, "getArfcn or getBsic failed " + id, e);
                }
            }
        }

        if (mcc == Integer.MAX_VALUE) mcc = -1;
        else if (mcc == 0) mcc = -1;
        if (mnc == Integer.MAX_VALUE) mnc = -1;
        if (lac == Integer.MAX_VALUE) lac = -1;
        if (cid == Integer.MAX_VALUE) cid = -1;
        if (psc == Integer.MAX_VALUE) psc = -1;

        if (bTmpRegistered && (lac == -1 || cid == -1 || lac > 65535 || cid >= 65535)) {
            if (debugLogging)
                Log.w(TAG_GSM, "BAD GSM MCC " + mcc + " MNC " + mnc + " LAC " + lac + " CID " + cid);
        }
        if (lac != -1 && cid != -1) {

            if (debugLogging)
                Log.i(TAG_GSM, "GSM  " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ") + "MCC " + mcc + " MNC " + mnc + " LAC " + lac + " CID " + cid);

            if (bTmpRegistered || bTmpServingCell) {
                this.mcc = mcc;
                this.mnc = mnc;
                gsmLac = lac;
                gsmCid = cid;
                gsmPsc = psc;
                cellType = 1;
                showLine1(true, cellType);
                showLine6(1);

                if (fileLogging && logStream != null) writeCellRow(LogTrigger.CELLINFO);
            }

            if (bTmpServingCell) requestMmapLocation(this.mcc, this.mnc, gsmLac, gsmCid, 1);
        }

        CellSignalStrengthGsm ss = cell.getCellSignalStrength();

        if (debugLogging)
            Log.i(TAG_GSM, "GSM  " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ") + ss);
        if (debugDetails)
            writeCellString("// " + TAG_GSM + " GSM  " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ") + ss + "\n");

        if (bTmpRegistered || bTmpServingCell) {
            String cid_str = makeCellId(1);

            if (Build.VERSION.SDK_INT >= 26) {
                gsmTimingAdvance = ss.getTimingAdvance();
            } else if (gsmTimingAdvanceField != null) {
                try {
                    gsmTimingAdvance = (Integer) gsmTimingAdvanceField.get(ss);
                } catch (Exception e) {
                    Log.e(TAG_GSM, "mGsmTimingAdvance failed " + ss, e);
                }
            } else {
                gsmTimingAdvance = Integer.MAX_VALUE;
            }

            // Only a positive timing advance draws a circle, but 0 is still stored in timingAdvance.
            if (gsmTimingAdvance >= 0 && gsmTimingAdvance != Integer.MAX_VALUE) {
                if (gsmTimingAdvance > 0) {
                    if (circlesEnabled) updateTaCircle(true, gsmTimingAdvance, cid_str, gsmCid, 1);
                    Log.e(TAG_GSM, "GSM TimingAdvance " + gsmTimingAdvance);
                }
                timingAdvance = gsmTimingAdvance;
            } else {
                //Note: remove old TA circle regardless
                updateTaCircle(false, gsmTimingAdvance, cid_str, gsmCid, 1);
                gsmTimingAdvance = -1;
            }
        }

        extractSignalStrengthGsm(ss);

        if (bestRssi == Integer.MAX_VALUE || bestRssi < 0)
            bestRssi = 99;
        if (bitErrorRate == Integer.MAX_VALUE || bitErrorRate < 0)
            bitErrorRate = 99;
        if (bTmpRegistered || bTmpServingCell) {
            if ((bestRssi != 99 || (bitErrorRate != 99 && bitErrorRate != 0))) {
                showLine2(cellType);

                if (fileLogging && logStream != null) writeCellRow(LogTrigger.CELLINFO);
            }
        }
    }

    // check for one (1) LTE cells getCellInfo element
    private void processLteCellInfo(CellInfoLte cell, int idx, boolean bShortForm) {
        boolean bTmpServingCell = (idx == 0);
        boolean bTmpRegisteredCell = (idx == 0);
        boolean bTmpRegistered = cell.isRegistered();
        CellIdentityLte id = cell.getCellIdentity();

        if (debugLogging)
            Log.i(TAG_LTE, "LTE  " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ") + id);
        if (debugDetails)
            writeCellString("// " + TAG_LTE + " LTE   " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ") + id + "\n");

        int mcc = id.getMcc();
        int mnc = id.getMnc();
        int tac = id.getTac();
        int ci = id.getCi();
        int pci = id.getPci();

        if (bTmpRegistered || bTmpServingCell) {
            earfcn = wcdmaUarfcn = bsic = arfcn = -1;
            if (Build.VERSION.SDK_INT >= 24) {
                earfcn = id.getEarfcn();
            } else if (getEarfcnMethod != null) {
                try {
                    earfcn = (Integer) getEarfcnMethod.invoke(id);
                } catch (Exception e) {
                    Log.e(TAG_LTE, "getEarfcn failed " + id, e);
                }
            }
        }

        if (mcc == Integer.MAX_VALUE) mcc = -1;
        else if (mcc == 0) mcc = -1;
        if (mnc == Integer.MAX_VALUE) mnc = -1;
        if (tac == Integer.MAX_VALUE) tac = -1;
        if (ci == Integer.MAX_VALUE) ci = -1;
        if (pci == Integer.MAX_VALUE) pci = -1;

        if (bTmpRegistered && (mcc == -1 || mnc == -1 || tac == -1 || ci == -1 || pci < 0 || pci > 503)) {
            if (debugLogging)
                Log.w(TAG_LTE, "BAD LTE ID MCC " + mcc + " MNC " + mnc + " TAC " + tac + " CI " + ci + " PCI " + pci + " EARFCN " + earfcn);
        } else if (mcc != -1 && mnc != -1 && tac != -1 && ci != -1) {
            if (debugLogging)
                Log.i(TAG_LTE, "LTE  " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ") + "MCC " + mcc + " MNC " + mnc + " TAC " + tac + " CI " + ci + " PCI " + pci + " EARFCN " + earfcn);

            if (bTmpRegistered || bTmpServingCell) {
                this.mcc = mcc;
                this.mnc = mnc;
                lteTac = tac;
                lteCi = ci;
                ltePci = pci;
                if (!baseValid) showLine6(1);
            }

            if (bTmpServingCell) requestMmapLocation(this.mcc, this.mnc, lteTac, lteCi, 4);
        }

        CellSignalStrengthLte ss = cell.getCellSignalStrength();

        if (debugLogging)
            Log.i(TAG_LTE, "LTE  " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ") + ss);
        if (debugDetails)
            writeCellString("// " + TAG_LTE + " LTE  " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ") + ss + "\n");
        int dbm = ss.getDbm();
        if (dbm == Integer.MAX_VALUE) dbm = -1;
        extractSignalStrengthLte(ss);

        if (lteCqi != -1)
            Log.e(TAG_LTE, "CQI: " + lteCqi + "!");

        if (bTmpRegistered || bTmpServingCell) {
            String cid_str = makeCellId(4);

            int rawTimingAdvance = ss.getTimingAdvance();
            if (rawTimingAdvance == Integer.MAX_VALUE) rawTimingAdvance = -1;
            lteTimingAdvance = rawTimingAdvance;

            Log.e(TAG_LTE, "TA " + rawTimingAdvance + " bShowCircles " + circlesEnabled);
            if (rawTimingAdvance != -1 && rawTimingAdvance != Integer.MAX_VALUE) {
                if (circlesEnabled) updateTaCircle(true, rawTimingAdvance, cid_str, lteCi, 4);
                // The LTE timing advance is stored in timingAdvance too, so one field carries the current
                // timing advance for either technology.
                timingAdvance = rawTimingAdvance;
            } else {
                updateTaCircle(false, rawTimingAdvance, cid_str, lteCi, 4);
                timingAdvance = -1;
            }

            if ((earfcn != 0) && (rawTimingAdvance >= 0)) {
                showLine3(true);
                showSignalLine(false, false, false);
            }
        }

        if (lteRsrp != dbm)
            Log.w(TAG_LTE, "RSRP " + lteRsrp + " Dbm " + dbm);

        if (bTmpRegistered && (lteSignalStrength == -1 || lteRsrp == -1 || lteRsrq == -1)) {
            if (debugLogging)
                Log.w(TAG_LTE, "BAD LTE " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ") + " SS " + lteSignalStrength + " RSRP " + lteRsrp + " RSRQ " + lteRsrq + " RSSNR " + lteRssnr + " TA " + lteTimingAdvance);
        } else {
            if (debugLogging)
                Log.i(TAG_LTE, "LTE  " + idx + (bTmpRegistered ? " (reg) " : " (not reg) ") + "SS " + lteSignalStrength + " RSRP " + lteRsrp + " RSRQ " + lteRsrq + " RSSNR " + lteRssnr + " TA " + lteTimingAdvance);
        }

        // draw lines to every LTE serving cell line else for registered cells only
        if (idx == 0 || (idx == 1 && !bTmpRegisteredCell)) {
            if (lteSignalStrength > 0 && tac > 0 && ci > 0) {
                showLteLine();
                showSignalLine(true, true, bShortForm);

                if (fileLogging && logStream != null) writeCellRow(LogTrigger.CELLINFO);
            }
        }
    }





    private int tdScdmaRscp = -1;


    private long cellInfoTime = 0;






    private Method getTdScdmaRscp = null;










    @TargetApi(18)
    private void processCellInfoWcdma(CellInfoWcdma cellInfoWcdma, int idx, boolean isMulti)
    {
        if (Build.VERSION.SDK_INT >= 18)
        {
            boolean servingCell = (idx == 0);

            boolean registered = cellInfoWcdma.isRegistered();

            CellIdentityWcdma cellIdentity = cellInfoWcdma.getCellIdentity();

            if (debugLogging) Log.i("processCellInfo Wcdma", "WCDMA " + idx + (registered ? " (reg) " : " (not reg) ") + cellIdentity);
            if (debugDetails) writeCellString("// " + "processCellInfo Wcdma" + " WCDMA " + idx + (registered ? " (reg) " : " (not reg) ") + cellIdentity + "\n");

            int mcc = cellIdentity.getMcc();
            int mnc = cellIdentity.getMnc();
            int cid = cellIdentity.getCid();
            int lac = cellIdentity.getLac();
            int psc = cellIdentity.getPsc();
            if (psc == Integer.MAX_VALUE) psc = -1;

            if (registered || servingCell)
            {
                earfcn = -1;
                wcdmaUarfcn = -1;
                bsic = -1;
                arfcn = -1;
                if (Build.VERSION.SDK_INT >= 24)
                {
                    wcdmaUarfcn = cellIdentity.getUarfcn();
                } else if (getUarfcn != null)
                {
                    try
                    {
                        wcdmaUarfcn = (Integer) getUarfcn.invoke(cellIdentity);
                    }
                    catch (Exception e)
                    {
                        Log.e("processCellInfo Wcdma", "getUarfcn failed " + cellIdentity, e);
                    }
                }
            }

            if (mcc == Integer.MAX_VALUE || mcc == 0) mcc = -1;
            if (mnc == Integer.MAX_VALUE) mnc = -1;
            if (lac == Integer.MAX_VALUE) lac = -1;
            if (cid == Integer.MAX_VALUE) cid = -1;
            if (psc == Integer.MAX_VALUE) psc = -1;

            if (registered && (cid == -1 || lac == -1 || psc < 0 || psc > 511))
            {
                if (debugLogging) Log.w("processCellInfo Wcdma", "BAD WCDMA " + " LAC " + lac + " CID " + cid + " PSC " + psc);
            } else if (cid != -1 && lac != -1 && psc != -1)
            {

                if (debugLogging) Log.i("processCellInfo Wcdma", "WCDMA " + idx + (registered ? " (reg) " : " (not reg) ") + " LAC " + lac + " CID " + cid + " PSC " + psc);

                if (registered || servingCell)
                {
                    this.mcc = mcc;
                    this.mnc = mnc;
                    gsmLac = lac;
                    gsmCid = cid;
                    gsmPsc = psc;

                    cellType = 1;
                    cdmaSid = cdmaNetworkId = cdmaBaseStationId = 0;


                    showLine1(true, cellType);
                    showLine6(1);

                    if(fileLogging && logStream != null)writeCellRow(CellTracker.LogTrigger.CELLINFO);

                }
                if(servingCell)requestMmapLocation(this.mcc, this.mnc, gsmLac, gsmCid, 1);
            }


            CellSignalStrengthWcdma cellSignalStrength = cellInfoWcdma.getCellSignalStrength();

            if (debugLogging) Log.i("processCellInfo Wcdma", "WCDMA " + idx + (registered ? " (reg) " : " (not reg) ") + cellSignalStrength);
            if (debugDetails) writeCellString("// " + "processCellInfo Wcdma" + " WCDMA " + idx + (registered ? " (reg) " : " (not reg) ") + cellSignalStrength + "\n");

            extractSignalStrengthWcdma(cellSignalStrength);

            if (bestRssi == Integer.MAX_VALUE || bestRssi < 0) bestRssi = 99;
            if (bitErrorRate == Integer.MAX_VALUE || bitErrorRate < 0) bitErrorRate = 99;

            if ((registered || servingCell) && !(bestRssi == 99 && (bitErrorRate == 99 || bitErrorRate == 0)))
            {
                showLine2(cellType);

                if(fileLogging && logStream != null)writeCellRow(CellTracker.LogTrigger.CELLINFO);

            }

        }
    }

    private void processCellInfos(List<CellInfo> cellInfoList, boolean isMulti )
    {
        if (cellInfoList == null)
        {
            if (debugLogging) Log.w("processCellInfos", "cellInfos is null (no connection?)");
        } else
        {
            int n = cellInfoList.size();
            if (n == 0)
            {
                if (debugLogging) Log.w("processCellInfos", "cellInfos has zero elements (no connection?)");
            } else
            {
                if (debugLogging)
                    Log.i("processCellInfos", "cellInfos for " + n + " cells " + (isMulti ? " (all)" : " (single)") + ":");
                if (debugDetails)
                    writeCellString("// " + "processCellInfos" + " cellInfos for " + n + " cells " + (isMulti ? " (all)" : " (single)") + ":" + "\n");

                lastSignalStrength = null;
                if (Build.VERSION.SDK_INT >= 24 && isMulti)
                {
                    gsmLac = gsmCid = 0;
                    gsmPsc = -1;
                    cdmaSid = cdmaNetworkId = cdmaBaseStationId = 0;
                    lteCi = lteTac = 0;
                }

                int cellI = 0;
                int nReg = 0;
                for (CellInfo cellInfo : cellInfoList)
                {
                    if(cellInfo == null)continue;

                    boolean registered = cellInfo.isRegistered();

                    if (registered) nReg++;

                    cellInfoTime = lastSaveTime = cellInfo.getTimeStamp();

                    if (getTimeStampType != null && timeStampTypeToStringMethod != null)
                    {
                        getTimeStampString(cellInfo);
                    }

                if (cellInfo instanceof CellInfoCdma)
                {
                    processCdmaCellInfo((CellInfoCdma) cellInfo, cellI, isMulti);

                } else if (cellInfo instanceof CellInfoLte)
                {

                    processLteCellInfo((CellInfoLte) cellInfo, cellI, isMulti);


                } else if (cellInfo instanceof CellInfoGsm)
                {
                    processGsmCellInfo((CellInfoGsm) cellInfo, cellI, isMulti);

                } else if (Build.VERSION.SDK_INT >= 18)
                {
                    if (cellInfo instanceof CellInfoWcdma)
                    {
                        processCellInfoWcdma((CellInfoWcdma) cellInfo, cellI, isMulti);
                    }

                } else
                {
                    cellType = 0;
                    Log.e("processCellInfos", "CellInfo is class " + cellInfo.getClass());

                    Log.e("processCellInfos", "CellInfo " + cellI + (registered ? " (reg) " : " (not reg) ") + cellInfo);

                    gsmLac = gsmCid = 0;
                    gsmPsc = -1;
                    cdmaSid = cdmaNetworkId = cdmaBaseStationId = 0;

                    if (debugLogging) writeCellString("// ERROR: processCellInfos " + cellInfo + "\n");
                }
                cellI++;
            }
            if (debugLogging)
            {
                if (nReg == 0) Log.i("processCellInfos", "No registered cells");

                if (nReg > 2) Log.e("processCellInfos", "More than two registered cells " + nReg + " ?");
                else if (nReg > 1) Log.i("processCellInfos", "Two registered cells");
            }
            }
        }
    }

    private String getTimeStampString(CellInfo cellInfo)
    {

        int type;
        String timeStampType = null;
        try
        {
            type = (Integer) getTimeStampType.invoke(cellInfo);

            timeStampType = (String) timeStampTypeToStringMethod.invoke(cellInfo, type);
        }
        catch (Exception e)
        {
            Log.e("getTimeStampType", "Exception", e);
        }
        return timeStampType;
    }



    // convert CDMA latitude and longitude:



        /*
        The latitude and longitude are measured in units of quarter seconds, thus:
            Latitude in degrees = latitude / (4 * 60 * 60)
            Longitude in degrees = longitude / (4 * 60 * 60)
        */

    void processLatLon(int baseStationLatitude, int baseStationLongitude)
    {
        baseValid = false;
        baseFromTable = false;
        baseCorrected = false;
        if (baseStationLatitude >= -1296000 && baseStationLatitude <= 1296000 && baseStationLongitude >= -2592000 && baseStationLongitude <= 2592000)
        {
            bsLat = quarterSecondsToDegrees(baseStationLatitude);
            bsLon = quarterSecondsToDegrees(baseStationLongitude);
            baseValid = true;
        }
        else if ((baseStationLatitude != 0 && baseStationLatitude != Integer.MAX_VALUE))
        {
            if (refLatitude != 0 && refLongitude != 0)
            {
                Pair<Integer, Integer> result = correctBaseStation(baseStationLatitude, refLatitude, refLongitude);

                int latitude = result.first;
                int longitude = result.second;

                bsLat = quarterSecondsToDegrees(latitude);
                bsLon = quarterSecondsToDegrees(longitude);
                baseCorrected = true;
                baseValid = true;

                if (debugLogging)
                {
                    Log.w("convertCdmaLatLong", "bsLat/bsLon Adjusted " + latitude + " " + longitude + " => " + bsLat + " " + bsLon);
                }
            }
        }
        else if (baseStationCount > 0 && cdmaSid > 0 && cdmaNetworkId > 0 && cdmaBaseStationId > 0)
        {
            Pair<Double, Double> latLon = baseStationDb.findLocation(0, cdmaSid, cdmaNetworkId, cdmaBaseStationId);

            bsLat = latLon.first;
            bsLon = latLon.second;
            if (bsLat != 0 && bsLon != 0)
            {
                baseFromTable = true;
                baseValid = true;
            }
        }
    }


    void extractSignalStrength(SignalStrength ss)
    {
        try
        {
            if (getLteLevel != null)
            {
                lteSignalStrength = (Integer) getLteLevel.invoke(ss);
            }

            if (getLteRsrp != null)
            {
                lteRsrp = (Integer) getLteRsrp.invoke(ss);
            }

            if (getLteRsrq != null)
            {
                lteRsrq = (Integer) getLteRsrq.invoke(ss);
            }

            if (getLteRssnr != null)
            {
                lteRssnr = (Integer) getLteRssnr.invoke(ss);
            }

            if (getLteCqi != null)
            {
                lteCqi = (Integer) getLteCqi.invoke(ss);
            }


            if (getTdScdmaRscp != null)
            {
                tdScdmaRscp = (Integer) getTdScdmaRscp.invoke(ss);
            }

            if (getTdScdmaDbm != null)
            {
                int tdScdmaDbm = (Integer) getTdScdmaDbm.invoke(ss);

                if(tdScdmaDbm != Integer.MAX_VALUE && debugLogging)Log.w("extractSigStrLteSS", "TD-SCDMA Dbm " + tdScdmaDbm + "!");
            }
        }
        catch (Exception e)
        {
            Log.e("extractSigStrLteSS", "Exception " + ss, e);
        }

        if(lteSignalStrength != 99 && lteSignalStrength != Integer.MAX_VALUE)
        {
            if(debugLogging)
            {
                if (lteSignalStrength < 0 || lteSignalStrength > 31) Log.e("extractSigStrLteSS", "SS " + lteSignalStrength);
                if(lteRsrp<-140 || lteRsrp>-44) Log.e("extractSigStrLteSS", "RSRP " + lteRsrp);
                if(lteRsrq<-20 || lteRsrq>-3) Log.e("extractSigStrLteSS", "RSRQ " + lteRsrq);
                if(lteRssnr<-200 || lteRssnr>300) Log.e("extractSigStrLteSS", "RSSNR " + lteRssnr);
                if(lteCqi<0 || lteCqi>15) Log.e("extractSigStrLteSS", "CQI " + lteCqi);
            }
        }

        if (debugLogging && (getLteLevel == null || getLteRsrp == null || getLteRsrq == null || getLteRssnr == null || getLteCqi == null))
        {
            Log.w("extractSigStrLteSS", "missing methods");
        }

        if(lteSignalStrength != 99 && lteSignalStrength != Integer.MAX_VALUE && lteRsrp != Integer.MAX_VALUE && lteRsrq != Integer.MAX_VALUE)
        {
            if (lteRssnr >= -200 && lteRssnr <= 300)
            {
                if (debugLogging) Log.i("extractSigStrLteSS", "SS: " + lteSignalStrength + " RSRP: " + lteRsrp + " RSRQ: " + lteRsrq + " RSSNR: " + lteRssnr + " CQI: " + lteCqi);
            }
            else
            {
                if (debugLogging) Log.e("extractSigStrLteSS", "SS: " + lteSignalStrength + " RSRP: " + lteRsrp + " RSRQ: " + lteRsrq + " RSSNR: " + lteRssnr + " CQI: " + lteCqi);
            }
        }
        // Map values to valid range

        if (lteSignalStrength == Integer.MAX_VALUE || lteSignalStrength == 0) lteSignalStrength = 99;

        if (lteRsrp == Integer.MAX_VALUE) lteRsrp = -1;

        if (lteRsrq == Integer.MAX_VALUE) lteRsrq = -1;

        if (lteRssnr == Integer.MAX_VALUE) lteRssnr = Integer.MAX_VALUE;

        if (lteCqi == Integer.MAX_VALUE) lteCqi = -1;

        if (lteTimingAdvance == Integer.MAX_VALUE) lteTimingAdvance = -1;
    }


    void extractSignalStrengthLte(CellSignalStrengthLte cellSignalStrength )
    {

        lteTimingAdvance = cellSignalStrength.getTimingAdvance();

        if (Build.VERSION.SDK_INT >= 26)
        {
            lteRsrp = cellSignalStrength.getRsrp();

            lteRsrq = cellSignalStrength.getRsrq();

            lteRssnr = cellSignalStrength.getRssnr();

            lteCqi = cellSignalStrength.getCqi();
        }
        else
        {
            try
            {
                if (lteRsrpField != null)
                {
                    lteRsrp = (Integer) lteRsrpField.get(cellSignalStrength);
                }

                if (lteRsrqField != null)
                {
                    lteRsrq = (Integer) lteRsrqField.get(cellSignalStrength);
                }

                if (lteRssnrField != null)
                {
                    lteRssnr = (Integer) lteRssnrField.get(cellSignalStrength);
                }

                if (lteCqiField != null)
                {
                    lteCqi = (Integer) lteCqiField.get(cellSignalStrength);
                }

            }
            catch (Exception e)
            {
                Log.e("extractSigStrLte", "Fields LTE " + cellSignalStrength, e);
            }
        }

        try
        {
            if (lteSignalStrengthField != null)
            {
                lteSignalStrength = (Integer) lteSignalStrengthField.get(cellSignalStrength);
            }
        }
        catch (Exception e)
        {
            Log.e("extractSigStrLte", "Fields LTE " + cellSignalStrength, e);
        }

        if(lteSignalStrength != 99 && lteSignalStrength != Integer.MAX_VALUE)
        {
            if(debugLogging)
            {
                if (lteSignalStrength < 0 || lteSignalStrength > 31) Log.e("extractSigStrLte", "SS " + lteSignalStrength);
                if(lteRsrp<-140 || lteRsrp>-44) Log.e("extractSigStrLte", "RSRP " + lteRsrp);
                if(lteRsrq<-20 || lteRsrq>-3) Log.e("extractSigStrLte", "RSRQ " + lteRsrq);
                if(lteRssnr<-200 || lteRssnr>300 || lteCqi<0 || lteCqi>15 || lteTimingAdvance<0 || lteTimingAdvance>1282 ) Log.e("extractSigStrLte", "RSSNR " + lteRssnr + " CQI " + lteCqi + " TA " + lteTimingAdvance);
            }
        }

        // Map values to valid range

        if (lteSignalStrength == Integer.MAX_VALUE || lteSignalStrength == 0) lteSignalStrength = 99;

        if (lteRsrp == Integer.MAX_VALUE) lteRsrp = -1;

        if (lteRsrq == Integer.MAX_VALUE) lteRsrq = -1;

        if (lteRssnr == Integer.MAX_VALUE) lteRssnr = Integer.MAX_VALUE;

        if (lteCqi == Integer.MAX_VALUE) lteCqi = -1;

    }

    void extractSignalStrengthGsm(CellSignalStrengthGsm cellSignalStrength )
    {
        try
        {
            if (gsmSignalStrengthField != null)
            {
                bestRssi = (Integer) gsmSignalStrengthField.get(cellSignalStrength);
            }

            if (gsmBitErrorRateField != null)
            {
                bitErrorRate = (Integer) gsmBitErrorRateField.get(cellSignalStrength);
            }

            if (gsmTimingAdvanceField != null)
            {
                gsmTimingAdvance = (Integer) gsmTimingAdvanceField.get(cellSignalStrength);

                if (gsmTimingAdvance != Integer.MAX_VALUE)
                {
                    Log.e("extractSigStrGsm", "Gsm Timing Advance " + gsmTimingAdvance);
                }
            }
        }
        catch (Exception e)
        {
            Log.e("extractSigStrGsm", "Fields GSM " + cellSignalStrength, e);
        }
    }

    void extractSignalStrengthWcdma(CellSignalStrengthWcdma cellSignalStrength )
    {
        try
        {
            if (wcdmaSignalStrengthField != null)
            {
                bestRssi = (Integer) wcdmaSignalStrengthField.get(cellSignalStrength);
            }

            if (wcdmaBitErrorRateField != null)
            {
                bitErrorRate = (Integer) wcdmaBitErrorRateField.get(cellSignalStrength);
            }
        }
        catch (Exception e)
        {
            Log.e("extractSigStrWcdma", "Fields WCDMA " + cellSignalStrength, e);
        }
    }

    private String formatLatLon(double lat, double lon)
    {
        return coordFormat.format(lat) + " " + lonFormat.format(lon);
    }


    private TextView textMessage1 = null;
    private TextView textMessage2 = null;
    private TextView textMessage3 = null;
    private TextView textMessage5 = null;
    private TextView textMessage6 = null;

    private void showLine1(boolean recalc, int radio)
    {
        StringBuilder msg = new StringBuilder(64);
        int cellID = 0xFFFFFFFF;

        if (recalc == true)
        {
            switch (radio)
            {
                case TelephonyManager.PHONE_TYPE_NONE:
                    msg.append("NONE - no radio?");
                    break;

                case TelephonyManager.PHONE_TYPE_GSM:
                    msg.append("GSM  ");
                    if ((gsmLac <= 0) || (gsmCid <= 0) )
                    {
                        if (debugLogging) Log.w("showLine1","GSM: " + altMcc + ":" + altMnc + " " + gsmLac + ":" + gsmCid);
                        msg.append("N/A");
                    }
                    else
                    {
                        cellID = gsmCid;
                        if ((altMcc > 0) && (altMnc > 0))
                        {
                            msg.append(altMcc).append(":").append(altMnc).append(" ");
                        }
                        msg.append(gsmLac).append(":").append(gsmCid);
                        if ((gsmPsc >= 0) && (gsmPsc != Integer.MAX_VALUE))
                        {
                            msg.append(":").append(gsmPsc);
                        }
                    }

                    break;

                case TelephonyManager.PHONE_TYPE_CDMA:
                    msg.append("CDMA ");
                    if ((cdmaSid <= 0) || (cdmaNetworkId <= 0) || (cdmaBaseStationId <= 0) )
                    {
                        if (debugLogging) Log.w("showLine1","CDMA: " + cdmaSid + ":" + cdmaNetworkId + ":" + cdmaBaseStationId);
                        msg.append("N/A");
                    }
                    else
                    {
                        cellID = cdmaBaseStationId;
                        msg.append(cdmaSid).append(":").append(cdmaNetworkId).append(":").append(cdmaBaseStationId);
                        if (cdmaBaseStationId < 1000){ msg.append(" ");};
                    }
                    break;

                case TelephonyManager.PHONE_TYPE_SIP:
                    msg.append("SIP  ");
                    break;

                default:
                    msg.append("PhoneType ").append(phoneType);
                    break;
            }

            if (cellID != 0xFFFFFFFF)
            {
                String cellHex = Integer.toHexString(cellID).toUpperCase(Locale.US);
                if (cellHex.length() <4) cellHex = "0x0" + cellHex; else cellHex = "0x" + cellHex;
                msg.append(" (").append(cellHex).append(") ");
                // Only sector values 0 to 3 index sectorDirections; anything else, including the unset
                // default, prints two spaces so the line width stays the same.
                if ((sectorDigit >= 0) && (sectorDigit <= 3))
                    msg.append(sectorDirections[sectorDigit]);
                else
                    msg.append("  ");
                msg.append(" ");
                // sectorStep selects from sideLabels by offset: -1 gives "R", 0 a blank and 1 "L"; any other
                // value prints a single space.
                if ((sectorStep >= -1) && (sectorStep <= 1))
                    msg.append(sideLabels[sectorStep + 1]);
                else
                    msg.append(" ");
            }
            line1Text = msg.toString();
        }
        else
        {
            msg.append(line1Text);
        }

        // include counter
        msg.append(" (").append(cellLineCount).append(")");

        // includes rotating element
        msg.append(spinnerFrames[(line1Spin++ & 3)]);
        String full = msg.toString();
        textMessage1.setText(full);
        if (recalc && debugLogging) Log.d("Line 1", full);
    }

    private int signalDbmFromRssi(int rssi)
    {
        return (rssi == 99) ? -120 : (-113 + rssi * 2);
    }

    private void showLine2(int radio)
    {
        StringBuilder msg = new StringBuilder(64);

        switch (radio)
        {
            case TelephonyManager.PHONE_TYPE_NONE:
                msg.append("NONE - no radio?");
                break;

            case TelephonyManager.PHONE_TYPE_GSM:
                msg.append("GSM  ");
                if ((bestRssi == 99) && ((bitErrorRate == 99) || (bitErrorRate == 0) ) ) msg.append("N/A");
                else
                {
                    int sigStrDbm = signalDbmFromRssi(bestRssi);
                    msg.append("dBm ").append(sigStrDbm);
                    msg.append(" BER ").append(bitErrorRate);
                }
                break;

            case TelephonyManager.PHONE_TYPE_CDMA:
                msg.append("CDMA ");
                if ((cdmaDbm <= -120) && (cdmaEcio <= -160) ){ msg.append("N/A"); }
                else
                {
                    msg.append("dBm "); if (cdmaDbm > -100) msg.append(" "); msg.append(cdmaDbm);
                    msg.append(" EcIo ");
                    if (isWholeNumber(cdmaEcio / 10.0d)) msg.append((int) (cdmaEcio / 10.0d));
                    else msg.append(cdmaEcio / 10.0d);
                }
                break;

            case TelephonyManager.PHONE_TYPE_SIP:
                msg.append("SIP  ");
                break;

            default:
                msg.append("PhoneType ").append(phoneType);
                break;
        }
        msg.append(spinnerFrames[(line2Spin++ & 3)]);
        String full = msg.toString();
        textMessage2.setText(full);
        // line2Text holds line 2 until showLine3 logs it together with line 3 and then clears it, so
        // line 2 should be drawn before line 3.
        line2Text = full;
    }

    private void showLine3(boolean newdata)
    {
        StringBuilder msg = new StringBuilder(64);

        if (earfcn >= 0)
        {
            // LTE info is available
            msg.append("LTE EARFCN ").append(earfcn);
            msg.append(" TA ");
            if ((timingAdvance < 0) || (timingAdvance == Integer.MAX_VALUE)) msg.append(" *");
            else { if (timingAdvance < 10) msg.append(" "); msg.append(timingAdvance); }
            msg.append(" ");
        }
        else if ((arfcn < 0) && (bsic < 0))
        {
            if (wcdmaUarfcn >= 0)
            {
                msg.append("WCDMA UARFCN ").append(wcdmaUarfcn).append(" ");
            }
            else
            {
                if ((evdoDbm > -120) && (evdoDbm != Integer.MAX_VALUE))
                {
                    msg.append("EvDo dBm ");
                    if (evdoDbm > -100) msg.append(" ");
                    msg.append(evdoDbm);
                    if (evdoEcio != -1){ msg.append(" EcIo ").append(evdoEcio); }
                    msg.append(" SNR ");
                    if (evdoSnr >= 0) msg.append(" ");
                    msg.append(evdoSnr);
                    msg.append(" ");
                }
                else
                {
                    msg.append("EVDo N/A --- ");
                }
            }
        }
        else
        {
            msg.append("GSM ARFCN ").append(arfcn);
            msg.append(" BSIC ").append(bsic);
            msg.append(" TA ");
            if ((timingAdvance < 0) || (timingAdvance == Integer.MAX_VALUE)) msg.append(" *");
            else { if (timingAdvance < 10) msg.append(" "); msg.append(timingAdvance); }
            msg.append(" ");
        }

        msg.append(networkTypeName(networkType));

        if (debugLogging)
            msg.append(" ").append(lacA).append(signalLevelA).append(" ").append(lacB).append(signalLevelB)
                    .append(" ").append(psc).append(cellIdA).append(" ").append(uarfcn).append(cellIdB);

        msg.append(spinnerFrames[(line3Spin++ & 3)]);
        String full = msg.toString();

        textMessage3.setText(full);
        if (newdata && debugLogging) Log.d("Line 2 & 3", line2Text + " " + full);

        line2Text = "";
    }

    private void showStatusLine(boolean recalc)
    {
        StringBuilder msg = new StringBuilder(64);

        // providerName is used only when networkLocationType is null; it starts as "none", so it must not be
        // set to null.
        if (networkLocationType != null) msg.append(networkLocationType.toUpperCase(Locale.US));
        else msg.append(providerName.toUpperCase(Locale.US));

        if (gpsFix) { msg.append("  "); } else if (wifiFix) { msg.append(" "); }

        msg.append(" ").append(coordFormat.format(refLatitude)).append(" ").append(lonFormat.format(refLongitude));
        // Altitude starts at -1 to mean unknown; it is shown, rounded, only when it is zero or
        // above and gpsFix or fusedFix is set.
        if ( (gpsFix || fusedFix) && (altitude >= 0) ) msg.append(" h ").append(Math.round(altitude));

        msg.append(spinnerFrames[(statusSpin++ & 3)]);
        String full = msg.toString();
        statusText.setText(full);
        // statusLineText holds the status line until showLine5 logs it with line 5 and clears it, so the
        // status line must be drawn first.
        if (recalc && debugLogging) statusLineText = full;
    }

    private void showLine5(boolean recalc)
    {
        StringBuilder msg = new StringBuilder(64);

        if (recalc)
        {
            int acc = (int) accuracy;
            msg.append("acc ");
            if (acc < 10) msg.append("  "); else if (acc < 100) msg.append(" ");
            msg.append(acc);
            if (gpsFix || fusedFix)
            {
                msg.append(" vel ").append(decimalFormatOneDigit.format(speed));
                int azi = (int) bearing;
                msg.append(" azi ");
                if (azi < 10) msg.append("  "); else if (azi < 100) msg.append(" ");
                msg.append(azi);
            }
            msg.append(" ");
            line5Text = msg.toString();
        }
        else
        {
            msg.append(line5Text);
        }

        // satellites used / in view
        if ((satellitesInView > 0) || (satellitesUsed > 0)) msg.append("Sat ").append(satellitesUsed).append("/").append(satellitesInView);

        msg.append(spinnerFrames[(line5Spin++ & 3)]);
        String full = msg.toString();
        textMessage5.setText(full);
        if (recalc && debugLogging)
        {
            String withDistance = full + " (dR " + (int) distanceMoved + ")";
            Log.d("Line 4 & 5", statusLineText + " " + withDistance);
        }

        statusLineText = "";
    }

    private void showLine6(int radio)
    {
        StringBuilder msg = new StringBuilder(64);

        switch (radio)
        {
            case TelephonyManager.PHONE_TYPE_GSM:
                if ((altMcc >= 0) && (altMnc >= 0))
                {
                    if (networkOperator.length() > 3)
                    {
                        msg.append("MCC:MNC ");
                        msg.append(altMcc).append(":").append(altMnc);
                    }
                    else msg.append("NetworkOperator ").append(networkOperator);
                }
                else msg.append("NetworkOperator ").append(networkOperator);
                msg.append(" ").append(networkOperatorName);
                break;

            case TelephonyManager.PHONE_TYPE_CDMA:
            case TelephonyManager.PHONE_TYPE_SIP:
                if (baseValid)
                {
                    msg.append("BASE ").append(coordFormat.format(bsLat)).append(" ").append(lonFormat.format(bsLon));
                    if ((refLatitude != 0.0) && (refLongitude != 0.0) && (gpsFix || fusedFix))
                    {
                        int distance = (int) getDistMeters(refLatitude, refLongitude, bsLat, bsLon);
                        String direction = getCompassDirection(refLatitude, refLongitude, bsLat, bsLon);
                        msg.append(" d ").append(distance).append(" ").append(direction);
                    }
                    if (baseCorrected) msg.append(" (FXD)");
                    if (baseFromTable) msg.append(" (TBL)");
                    break;
                }
                if (((baseLatitude != 0) && (baseLatitude != Integer.MAX_VALUE)) || ((baseLongitude != 0) && (baseLongitude != Integer.MAX_VALUE)))
                {
                    msg.append("BAD ");
                    msg.append("(LAT ").append(Integer.toHexString(baseLatitude).toUpperCase(Locale.US));
                    msg.append(" LONG ").append(Integer.toHexString(baseLongitude).toUpperCase(Locale.US));
                    msg.append(")");
                    break;
                }
                msg.append("BASE ").append("N/A");
                break;

            default:
                break;
        }

        msg.append(spinnerFrames[(line6Spin++ & 3)]);
        String full = msg.toString();
        textMessage6.setText(full);
        if (debugLogging) Log.d("Line 6", (radio == TelephonyManager.PHONE_TYPE_CDMA) ? full + " (Lat/Lon Raw " + baseLatitude + " " + baseLongitude + ")" : full);
    }


    // values shown in the debug part of line 3
    private static int signalLevelA = 0;
    private static int signalLevelB = 0;


    private static int cellIdA = 0;
    private static int cellIdB = 0;
    // raw base station position, shown when it is not usable
    private static int lacA = 0;
    private static int lacB = 0;
    private static int psc = 0;
    private static int uarfcn = 0;

    // shown in parentheses on line 1
    // counters that turn the spinner at the end of each line
    private int line1Spin = 0;
    private int line2Spin = 0;
    private int line3Spin = 0;
    private int line6Spin = 0;
    private int line5Spin = 0;
    // satellites used in fix / in view, and their last shown values


    // base station position

    // networkOperator is Mobile Country Code (MCC) and Mobile Network Code (MNC)

    // this is used to add Compass points to Base Station information line

    // Used for GNSS position information

    // distance moved, shown in the debug log

    // text to display on each line
    private String line1Text = "";
    private String line2Text = "";
    private String statusLineText = "";
    private String line5Text = "";

    // objects to provide formatted text
    DecimalFormat decimalFormatOneDigit = new DecimalFormat("#0.0");
    Marker marker = null;

    private static boolean logSatelliteDetail = false;


    // C A L L B A C K S

    @TargetApi(24)
    private void registerGnssCallback()
    {
        gnssCallback = new GnssStatus.Callback()
        {
            String tag = "onGnssStatusChanged";
            String callback = "(Callback)";
            String text = "";
            String msg;

            @Override
            public void onStarted()
            {
                long now = System.currentTimeMillis();
                satellitesInView = satellitesUsed = 0;
                msg = "GNSS SL " + formatTime(now) + " STARTED";
                if (debugLogging) Log.v(tag, msg + " " + callback);
                // Rows go to the GPS file only while gpsLogging is set and a stream is open.
                if ((gpsLogging) && (gpsStream != null))
                {
                    writeGpsRow(msg + "\n");
                }
            }

            @Override
            public void onStopped()
            {
                long now = System.currentTimeMillis();
                satellitesInView = satellitesUsed = 0;
                msg = "GNSS SL " + formatTime(now) + " STOPPED";
                if (debugLogging) Log.v(tag, msg + " " + callback);
                if ((gpsLogging) && (gpsStream != null))
                {
                    writeGpsRow(msg + "\n");
                }
            }

            @Override
            public void onFirstFix(int ttff)
            {
                long now = System.currentTimeMillis();
                Location loc = getLastGpsLocation();
                msg = "GNSS SL " + formatTime(now) + " ";
                if (loc != null)
                {
                    msg += formatLatLon(loc.getLatitude(), loc.getLongitude()) + " ";
                    msg += formatTime(loc.getTime()) + " ";
                }
                msg += "TimetoFirstFix " + (ttff / 1000.0) + " sec";

                if (debugLogging) Log.v(tag, msg + " " + callback);
                if ((gpsLogging) && (gpsStream != null))
                {
                    writeGpsRow(msg + "\n");
                }
            }

            @Override
            public void onSatelliteStatusChanged(GnssStatus status)
            {
                int aCount = 0, eCount = 0, uCount = 0;
                long now = System.currentTimeMillis();
                Location loc = getLastGpsLocation();

                int satellites = status.getSatelliteCount();
                for (int n = 0; n < satellites; n++)
                {
                    float azimuthDegrees = status.getAzimuthDegrees(n);
                    float elevationDegrees = status.getElevationDegrees(n);
                    float cn0DbHz = status.getCn0DbHz(n);
                    int constellationType = status.getConstellationType(n);
                    if ((constellationType < 0) || (constellationType > 6)) constellationType = 0;
                    int lSlotNumber = status.getSvid(n);
                    boolean almanac = status.hasAlmanacData(n);
                    boolean ephemeris = status.hasEphemerisData(n);
                    boolean usedInFix = status.usedInFix(n);
                    if (almanac) aCount++;
                    if (ephemeris) eCount++;
                    if (usedInFix) uCount++;

                    // log each satellite's status in detail
                    if (debugLogging && logSatelliteDetail)
                    {
                        msg = n + " "
                                + constellationNames[constellationType] + "  "
                                + lSlotNumber
                                + (almanac ? " A=Y " : " A=N ")
                                + (ephemeris ? " E=Y " : " E=N ")
                                + (usedInFix ? " U=Y " : " U=N ")
                                + " azi " + azimuthDegrees
                                + " ele " + elevationDegrees
                                + " cn0 " + cn0DbHz;

                        Log.w(tag, msg);
                    }
                }

                // These counts are read by showLine5, and the previous values are kept in
                // shownSatellitesUsed and shownSatellitesInView.
                satellitesInView = satellites;
                satellitesUsed = uCount;

                msg = "GNSS ";
                if (loc != null)
                {
                    msg += formatLatLon(loc.getLatitude(), loc.getLongitude()) + " ";
                    msg += formatTime(loc.getTime()) + " ";
                }

                msg += "Of " + satellites + " sat, ";
                msg += aCount + " almanac, " + eCount + " ephemeris, " + uCount + " used ";

                if ((gpsLogging) && (gpsStream != null))
                {
                    writeGpsRow(msg + "\n");
                }

                // one detailed record per satellite
                if (writeSatelliteRows && (gpsStream != null))
                {
                    for (int n = 0; n < satellites; n++)
                    {
                        StringBuilder msgPR = new StringBuilder(128);
                        float azimuthDegrees = status.getAzimuthDegrees(n);
                        float elevationDegrees = status.getElevationDegrees(n);
                        float cn0DbHz = status.getCn0DbHz(n);
                        int constellationType = status.getConstellationType(n);
                        if ((constellationType < 0) || (constellationType > 6)) constellationType = 0;
                        int lSlotNumber = status.getSvid(n);
                        boolean almanac = status.hasAlmanacData(n);
                        boolean ephemeris = status.hasEphemerisData(n);
                        boolean usedInFix = status.usedInFix(n);

                        msgPR.append("GNSS PR ");
                        msgPR.append(constellationNames[constellationType]);
                        msgPR.append(" ");
                        if (lSlotNumber < 10) msgPR.append(" ");
                        msgPR.append(lSlotNumber);
                        msgPR.append(almanac ? " A=Y " : " A=N ");
                        msgPR.append(ephemeris ? " E=Y " : " E=N ");
                        msgPR.append(usedInFix ? " U=Y " : " U=N ");

                        // numbers are padded so the columns line up
                        msgPR.append(" Cn0DbHz ");
                        if (cn0DbHz < 10.0) msgPR.append(" ");
                        msgPR.append(cn0DbHz);

                        msgPR.append(" azi ");
                        if (azimuthDegrees < 100.0f) msgPR.append(" ");
                        if (azimuthDegrees < 10.0f) msgPR.append(" ");
                        msgPR.append(azimuthDegrees);

                        msgPR.append(" ele ");
                        if (elevationDegrees < 10.0f) msgPR.append(" ");
                        msgPR.append(elevationDegrees);

                        msg = msgPR.toString();
                        Log.v(tag, msg + " " + text);
                        if ((gpsLogging) && (gpsStream != null)) writeGpsRow(msg + "\n");
                    }
                }

                if ((satellitesInView != shownSatellitesInView) || (satellitesUsed != shownSatellitesUsed))
                {
                    showLine5(false);
                    shownSatellitesInView = satellitesInView;
                    shownSatellitesUsed = satellitesUsed;
                }
            }
        };
    }

    private Location getLastGpsLocation()
    {
        Location loc = null;
        if (getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        else Log.e("CellTracker", "ACCESS_FINE_LOCATION permission not granted");
        return loc;
    }








  private static final String[] mmapCodeNames =
    {"OK", "NOT FOUND", "ERROR", "SEARCHING", "TIMEOUT",
     "MALFORMED", "PROTOCOL", "EOF", "I/O EXP", "IDLE"};



  private TextView textMessage7 = null;
  private TextView textMessage8 = null;
  private TextView textMessage9 = null;
  private TextView textMessage10 = null;
  private TextView textMessage11 = null;







  private String ipNote = null;

  private LogTrigger lastLogTrigger = LogTrigger.NOREASON;







  private int cellRowNumber = 0;
  private int batterySpinner = 0;
  private int mmapSpin = 0;
  private int lteSpin = 0;
  private int signalSpin = 0;
  private int ipSpin = 0;
    private boolean gpsWriteBusy = false;




  Circle circle = null;

//**************************************************************************  
//showMmapLine(int, int)
//**************************************************************************
  private void showMmapLine (int mmapCode, int networkType) {
    StringBuilder sb = new StringBuilder ("MMAP ");

    if (mmapCode == 0) {
      if (mmapLatitude == 0.0d && mmapLongitude == 0.0d) {
        return;
      }
      sb.append (coordFormat.format (mmapLatitude));
      sb.append (" ").append (lonFormat.format (mmapLongitude));
      sb.append (" s ").append (circleRadius);

    } else {
      if (mmapCode >= 0 && mmapCode <= 9) {
        sb.append (mmapCodeNames [mmapCode]);
      } else {
        sb.append (mmapCode).append (" (").append (mmapCode).append (")");
      }

      sb.append (" for ");

        switch (networkType) {
          case TelephonyManager.PHONE_TYPE_CDMA:
            sb.append ("CDMA ");
            sb.append (cdmaSid).append (":");
            sb.append (cdmaNetworkId).append (":");
            sb.append (cdmaBaseStationId);
            break;
          case TelephonyManager.PHONE_TYPE_GSM:
            sb.append ("GSM ");
            if (mcc > 0 && mnc > 0) {
              sb.append (altMcc).append (":").append (altMnc).append (" ");
            }
            sb.append (gsmLac).append (":").append (gsmCid);
            break;
          case 4:  // LTE
            sb.append ("LTE ");
            if (mcc > 0 && mnc > 0) {
              sb.append (altMcc).append (":").append (altMnc).append (" ");
            }
            sb.append (lteTac).append (":").append (lteCi);
          default:
        }

    }

    String text = sb.append (spinnerFrames [mmapSpin++ & 3]).toString ();
    textMessage7.setText (text);

    if (debugLogging) {
      if (mmapCode == 0) {
            switch (networkType) {
              case TelephonyManager.PHONE_TYPE_CDMA:
                text += " CDMA: " + cdmaSid + ":" + cdmaNetworkId + ":" + cdmaBaseStationId;
                break;
              case TelephonyManager.PHONE_TYPE_GSM:
                if (gsmLac != 0 && gsmCid != 0) {
                  text += " GSM: " + altMcc + ":" + altMnc + " " + gsmLac + ":" + gsmCid;
                } else {
                  text += " LTE: " + altMcc + ":" + altMnc + " " + lteTac + ":" + lteCi;
                }
                break;
              case 4:  // LTE
                text += " LTE: " + altMcc + ":" + altMnc + " " + lteTac + ":" + lteCi;
            }
      } else {
        text += "mmapCode " + mmapCode;
      }

      Log.d ("Line 7", text);
    }

  }  // showMmapLine(int, int)

//**************************************************************************  
//showIpLine()
//**************************************************************************
  private void showIpLine () {
    StringBuilder sb = new StringBuilder ("IP ");

    if (localIp != null) {
      sb.append (localIp);
    }

    if (ipNote != null && ipNote.length () < 16) {
      sb.append (" ").append (ipNote);

      int len = sb.length ();
      if (sb.charAt (len - 1) == '\n') {
        sb.deleteCharAt (--len);
      }

    } else {
      sb.append (" MCC:MNC ").append (altMcc).append (":").append (altMnc);
      if ((simMcc != altMcc) || (simMnc != mnc)) {
        sb.append (" ").append (simMcc).append (":").append (simMnc).append (" (SIM)");
      }
    }

    String text = sb.append (spinnerFrames [ipSpin++ & 3]).toString ();
    textMessage8.setText (text);

  }  // showIpLine()

//**************************************************************************  
//showBatteryLine(boolean)
//**************************************************************************
  private void showBatteryLine (boolean doLog) {
    StringBuilder sb = new StringBuilder (64);

    switch (batteryPlugged) {
      case BatteryManager.BATTERY_PLUGGED_AC:
        sb.append ("PWR ");
        break;
      case BatteryManager.BATTERY_PLUGGED_USB:
        sb.append ("USB ");
        break;
      case BatteryManager.BATTERY_PLUGGED_WIRELESS:
        sb.append ("WiF ");
        break;
      case 0:
        sb.append ("BAT ");
        break;
      default:
        sb.append ("??? ");
    }

    sb.append (batteryLevel).append ("% ");
    sb.append (batteryVoltage).append (" V ");
    if (isWholeNumber (batteryTemperature)) {
      sb.append ((int) batteryTemperature);
    } else {
      sb.append (batteryTemperature);
    }
    sb.append (" C ").append (batteryInfo).append (spinnerFrames [batterySpinner++ & 3]);

    String tmp = sb.toString ();
    textMessage9.setText (tmp);

    if (doLog && debugLogging) {
      Log.d ("Line 9", tmp);
    }

  }  // showBatteryLine(boolean)

//**************************************************************************  
//showLteLine()
//**************************************************************************
  private void showLteLine () {
    StringBuilder sb = new StringBuilder (64);

    // The LTE form is used only when TAC, CI and lteSignalStrength are all positive. Otherwise the line
    // falls back to the network generation plus MCC:MNC, or to the SIM values when those are
    // unknown.
    if (lteTac > 0 && lteCi > 0 && lteSignalStrength > 0) {
      sb.append ("LTE ");
      sb.append (mcc).append (":").append (mnc).append (" ");
      sb.append (lteTac).append (":").append (lteCi);
      sb.append (" (0x").append (Integer.toHexString (lteCi).toUpperCase (Locale.US)).append (") ");
      sb.append (ltePci);

      checkForVerizon (cdmaSid);

      if (bSprint) {
        int pyr_code = packCellCode (lteCi);

        if (pyr_code > 0) {
          sb.append (" (").append (pyr_code).append (")");
        }
      }

    } else {
      sb.append (networkGeneration (networkType)).append ("G ");

      if (mcc > 0 && mnc > 0) {
        sb.append (mcc).append (":").append (mnc);
      } else {
        sb.append (simMcc).append (":").append (simMnc).append (" (SIM)");
      }
    }

    String tmp = sb.append (spinnerFrames [lteSpin++ & 3]).toString ();
    textMessage10.setText (tmp);

    lteLine = tmp;

  }  // showLteLine()

//**************************************************************************  
//showSignalLine(boolean, boolean, boolean)
//**************************************************************************
  private void showSignalLine (boolean doLog, boolean fromCellInfo, boolean serving) {
    StringBuilder sb = new StringBuilder (64);

    if (lteTac > 0 && lteCi > 0 && lteSignalStrength > 0) {
      sb.append ("LTE SS ");
      if (lteSignalStrength >= 0 && lteSignalStrength < 10) {
        sb.append (" ");
      }
      sb.append (lteSignalStrength);
      if (lteRsrp > -100) {
        sb.append (" ");
      }
      sb.append (" RP ").append (lteRsrp);
      if (lteRsrq > -10) {
        sb.append (" ");
      }
      sb.append (" RQ ").append (lteRsrq);
      sb.append (" SN ");
      if (lteRssnr == Integer.MAX_VALUE) {
        sb.append ("    *");
      } else {
        if (lteRssnr >= 100) {
          sb.append (" ");
        } else if (lteRssnr >= 0) {
          sb.append ("  ");
        } else if (lteRssnr > -100) {
          sb.append (" ");
        }

        sb.append (lteRssnr / 10.0f);
      }

      sb.append (" CQ ");
      if (lteCqi < 0 || lteCqi == Integer.MAX_VALUE) {
        sb.append ("*");
      } else {
        sb.append (lteCqi);
      }

      // The suffix marks the data source: "(S)" when fromCellInfo is false, otherwise "(A)" for the
      // serving cell and "(C)" for other cells.
      if (fromCellInfo) {
        if (serving) {
          sb.append (" (A) ");
        } else {
          sb.append (" (C) ");
        }
      } else {
        sb.append (" (S) ");
      }

    } else {
      if (debugLogging) {
        Log.w ("showLine11", "NO LTE: TAC "    + lteTac
                      + " CI "   + lteCi
                      + " SS "   + lteSignalStrength
                      + " RP "   + lteRsrp
                      + " RQ "   + lteRsrq
                      + " RSSNR " + lteRssnr);
      }

      sb.append (networkGeneration (networkType)).append ("G ");
      sb.append (networkTypeName  (networkType));
    }

    String tmp = sb.append (spinnerFrames [signalSpin++ & 3]).toString ();
    textMessage11.setText (tmp);

    if (doLog && debugLogging) {
        Log.d ("Line 10 & 11", lteLine + " " + tmp);
    }

  }  // showSignalLine(boolean, boolean, boolean)

//**************************************************************************  
//csvHeader()
//**************************************************************************
  private String csvHeader () {
    StringBuilder sb = new StringBuilder (300);

    sb.append ("id,");                sb.append ("source,");            sb.append ("mUTC,");              sb.append ("connection,"); sb.append ("c_dt,");
    sb.append ("MCC,");               sb.append ("MNC,");               sb.append ("LAC,");               sb.append ("CID,");        sb.append ("PSC,");
    sb.append ("SID,");               sb.append ("NID,");               sb.append ("BID,");
    sb.append ("s_dt,");
    sb.append ("gsmSS,");             sb.append ("gsmBER,");            sb.append ("Cdma_Lat,");          sb.append ("Cdma_Lon,");   sb.append ("CDMA_dBm,");
    sb.append ("CDMA_Ecio,");         sb.append ("EvDo_dBm,");          sb.append ("EvDo_Ecio,");         sb.append ("EvDo_Snr,");
    sb.append ("TAC,");               sb.append ("CI,");                sb.append ("PCI,");
    sb.append ("lteSS,");             sb.append ("lteRsrp,");           sb.append ("lteRsrq,");           sb.append ("lteRssnr,");   sb.append ("lteCqi,");
    sb.append ("n_dt,");
    sb.append ("NetworkType,");
    sb.append ("g_dt,");
                                      sb.append ("Provider,");          sb.append ("Phone_Lat,");         sb.append ("Phone_Lon,");  sb.append ("Phone_Alt,");
    sb.append ("Accuracy,");          sb.append ("Speed,");             sb.append ("Bearing,");           sb.append ("UsedSats,");   sb.append ("TrackedSats,");
    sb.append ("mmap_Lat,");          sb.append ("mmap_Lon,");          sb.append ("mmap_Accuracy,");
    sb.append ("ARFCN,BSIC,");
    sb.append ("TA,");
    sb.append ("2.3.531\n");
    return sb.toString ();

  }  // csvHeader()

//**************************************************************************  
//buildCsvRow(LogTrigger)
//**************************************************************************
  private String buildCsvRow (LogTrigger pReason) {
    // Each *_dt column is the gap in milliseconds between lastUpdateTime and an earlier stamp,
    // narrowed to int. A stamp of 0 means no earlier event, so the column shows 0 instead of the
    // whole epoch time. Example: lastUpdateTime 1000500 and cellInfoTime 1000000 give c_dt 500.
    int c_dt = (cellInfoTime == 0L) ? 0 : (int) (lastUpdateTime - cellInfoTime);  // don't publish first value
    int s_dt = (lastSaveTime == 0L) ? 0 : (int) (lastUpdateTime - lastSaveTime);  // don't publish first value
    int w_dt = (lastAlertTime == 0L) ? 0 : (int) (lastUpdateTime - lastAlertTime);  // don't publish first value
    int g_dt = (fixTime == 0L) ? 0 : (int) (lastUpdateTime - fixTime);  // don't publish first value

    StringBuilder sb = new StringBuilder (300);
    sb.append (cellRowNumber).append (",");
    sb.append (pReason.toString ()).append (",");
    sb.append (lastUpdateTime).append (",");
    sb.append (phoneTypeName (cellType)).append (",");
    sb.append (c_dt).append (",");

    if (mcc > 0) { sb.append (mcc); }                                      sb.append (",");
    if (mnc > 0) { sb.append (mnc); }                                      sb.append (",");
    if (gsmLac > 0) { sb.append (gsmLac); }                                sb.append (",");
    if (gsmCid > 0) { sb.append (gsmCid); }                                sb.append (",");
    if (gsmPsc > 0) { sb.append (gsmPsc); }                                sb.append (",");
    if (cdmaSid > 0) { sb.append (cdmaSid); }                              sb.append (",");
    if (cdmaNetworkId > 0) { sb.append (cdmaNetworkId); }                  sb.append (",");
    if (cdmaBaseStationId > 0) { sb.append (cdmaBaseStationId); }          sb.append (",");
    sb.append (s_dt).append (",");
    if (bestRssi != 99)     { sb.append (bestRssi); }                      sb.append (",");
    if (bitErrorRate != 99) { sb.append (bitErrorRate); }                  sb.append (",");
    if (baseValid) {
      if (baseLatitude != Integer.MAX_VALUE)  { sb.append (coordFormat.format (bsLat)); }
                                                                           sb.append (",");
      if (baseLongitude != Integer.MAX_VALUE) { sb.append (coordFormat.format (bsLon)); }
    } else {
      if (baseLatitude != Integer.MAX_VALUE)  { sb.append (baseLatitude); }
                                                                           sb.append (",");
      if (baseLongitude != Integer.MAX_VALUE) { sb.append (baseLongitude); }
    }
                                                                           sb.append (",");
    if (cdmaDbm > -120 && cdmaDbm != Integer.MAX_VALUE) { sb.append (cdmaDbm); }
                                                                           sb.append (",");
    if (cdmaEcio > -160 && cdmaEcio != Integer.MAX_VALUE) { sb.append (cdmaEcio); }
                                                                           sb.append (",");
    if (evdoDbm > -120 && evdoDbm != Integer.MAX_VALUE) { sb.append (evdoDbm); }
                                                                           sb.append (",");
    if (evdoEcio > -160 && evdoEcio != Integer.MAX_VALUE) { sb.append (evdoEcio); }
                                                                           sb.append (",");
    if (evdoSnr >= 0 && evdoSnr != Integer.MAX_VALUE) { sb.append (evdoSnr); }
                                                                           sb.append (",");
    if (lteTac > 0 && lteTac != Integer.MAX_VALUE) { sb.append (lteTac); } sb.append (",");
    if (lteCi > 0 && lteCi != Integer.MAX_VALUE)   { sb.append (lteCi); }  sb.append (",");
    if (ltePci > 0 && ltePci != Integer.MAX_VALUE) { sb.append (ltePci); } sb.append (",");

    // Off LTE (onLte false) the five LTE signal fields still take up space. Here ",,,," plus the
    // shared comma after the else supplies the five separators that the if branch writes one by
    // one.
    if (onLte) {
        sb.append (lteSignalStrength).append (",");
        sb.append (lteRsrp).append (",");
        sb.append (lteRsrq).append (",");
      if (lteRssnr >= 0 && lteRssnr != Integer.MAX_VALUE) { sb.append (lteRssnr); }
                                                                           sb.append (",");
      if (lteCqi >= 0 && lteCqi != Integer.MAX_VALUE) { sb.append (lteCqi); }
    
    } else {
                                                                           sb.append (",,,,");
    }

    sb.append (",");
    sb.append (w_dt).append (",");
    sb.append (networkTypeName (networkType)).append (",");
    sb.append (g_dt).append (",");
    if (networkLocationType != null) { sb.append (networkLocationType); }
    else                  { sb.append (providerName); }
                                                                           sb.append (",");
    sb.append (coordFormat.format (refLatitude)).append (",");
    sb.append (lonFormat.format (refLongitude)).append (",");

    if (altitude >= 0) {
      if (isWholeNumber (altitude)) {
        sb.append ((int) altitude);
      } else {
        sb.append ((int) altitude);
      }
    }

                                                                           sb.append (",");
    if (accuracy >= 0) {
      if (isWholeNumber (accuracy)) {
        sb.append ((int) accuracy);
      } else {
        sb.append ((int) accuracy);
      }
    }

                                                                           sb.append (",");
    // A speed of exactly 0 is written as "0" rather than "0.0". Negative values mean "unknown"
    // and leave the field empty.
    if (speed == 0) {
      sb.append ("0");
    } else if (speed > 0) {
      sb.append (speed);
    }

                                                                           sb.append (",");
    if (bearing >= 0) {
      if (isWholeNumber (bearing)) {
        sb.append ((int) bearing);
      } else {
        sb.append (bearing);
      }
    }

                                                                           sb.append (",");
    if (satellitesUsed > 0)                                                    sb.append (satellitesUsed);   
                                                                           sb.append (",");
    if (satellitesInView > 0)                                                    sb.append (satellitesInView);
                                                                           sb.append (",");

    if (logMmap && mmapLatitude != 0.0d && mmapLongitude != 0.0d) {
      sb.append (coordFormat.format (mmapLatitude)).append (",");
      sb.append (lonFormat.format (mmapLongitude)).append (",");
      sb.append (circleRadius).append (",");
    } else {
      sb.append (",,,");
    }

    // The ARFCN field falls back in order: earfcn, then wcdmaUarfcn, then arfcn, taking the
    // first value that is not negative. If none of the reflected methods was found, both channel
    // columns are left empty.
    if (getArfcnMethod != null || getUarfcn != null || getEarfcnMethod != null) {
      if (earfcn >= 0) {
        sb.append (earfcn);
      } else if (wcdmaUarfcn >= 0) {
        sb.append (wcdmaUarfcn);
      } else if (arfcn >= 0) {
        sb.append (arfcn);
      }
      sb.append (",");
      if (bsic >= 0) {
        sb.append (bsic);
      }
      sb.append (",");
    } else {
      sb.append (",,");
    }

    if (timingAdvance >= 0 && timingAdvance != Integer.MAX_VALUE) { sb.append (timingAdvance); }

    sb.append (",")
      .append ("\n");

    return sb.toString ();

  }  // buildCsvRow(LogTrigger)

//**************************************************************************  
//isWholeNumber(double)
//**************************************************************************
  private boolean isWholeNumber (double pNum) {
    return ((pNum % 1.0) == 0);
  }

//**************************************************************************  
//writeCellRow(LogTrigger)
//**************************************************************************
  private synchronized boolean writeCellRow (LogTrigger pReason) {
    boolean ok = false;

    if (fileLogging && logStream != null) {
      if (pReason == LogTrigger.TOUCH && lastLogTrigger == LogTrigger.TOUCH) {
        ok = true;
      } else if (cellWriteBusy) {
        Log.e ("writeCellRow", "ERROR:  RE-ENTERED!");
      } else {
        cellWriteBusy = true;

        if (!writeCellString (buildCsvRow (pReason))) {  // failed to log cell data
          closeCellFile ();
        } else {
          cellRowNumber++;
          cellLineCount++;
          if (cellLineCount > 3333) {  // limit size of data files
                                  closeCellFile ();
                                  openCellFile ("cell");
                                }
          lastLogTrigger = pReason;
          cellWriteBusy = false;
          ok = true;
        }
      }
    }

    return ok;

  }  // writeCellRow(LogTrigger)

//**************************************************************************  
//writeCellString(String)
//**************************************************************************
  private boolean writeCellString (String pCsvRow) {
    boolean ok = false;

    if (logStream != null) {
      byte [] buf = pCsvRow.getBytes ();
      try {
        logStream.write (buf, 0, buf.length);
        ok = true;
      } catch (IOException exc) {
        Log.e ("writeCellString", "File write failed", exc);
        closeCellFile ();
      }
    }

    return ok;

  }  // writeCellString(String)

//**************************************************************************  
//writeCrashString(String)
//**************************************************************************
  private boolean writeCrashString (String pCsvRow) {
    boolean ok = false;
    byte [] buf = pCsvRow.getBytes ();
    Log.e ("writeCrashString", pCsvRow);

    if (crashStream != null) {
      try {
        crashStream.write (buf, 0, buf.length);
        ok = true;
      } catch (IOException exc) {
        Log.e ("writeCrashString", "File write failed", exc);
        crashStream = null;
      }
    }

    return ok;

  }  // writeCrashString(String)

//**************************************************************************  
//writeGpsRow(String)
//**************************************************************************
  private synchronized boolean writeGpsRow (String pCsvRow) {
    boolean ok = false;

    if (gpsStream != null) {
      if (gpsWriteBusy) {
        Log.e ("writeGpsRow", "ERROR:  RE-ENTERED!");
      } else {
        gpsWriteBusy = true;

        if (!writeGpsString (pCsvRow)) {  // failed to log gps data
          closeGpsFile ();
        } else {
          gpsLogCount++;
          gpsLineCount++;
          if (gpsLineCount > 6666) {  // limit size of data files
                                  closeGpsFile ();
                                  openGpsFile ("gps");
                                }
          gpsWriteBusy = false;
          ok = true;
        }
      }
    }

    return ok;

  }  // writeGpsRow(String)

//**************************************************************************  
//writeGpsString(String)
//**************************************************************************
  private boolean writeGpsString (String pCsvRow) {
    boolean ok = false;

    if (gpsStream != null) {
      byte [] buf = pCsvRow.getBytes ();
      try {
        gpsStream.write (buf, 0, buf.length);
        ok = true;
      } catch (IOException exc) {
        Log.e ("writeGpsString", "File write failed", exc);
        closeGpsFile ();
      }
    }

    return ok;

  }  // writeGpsString(String)

//**************************************************************************  
//initTextViews()
//**************************************************************************
  private void initTextViews () {
    if (debugLogging) {
        Log.d ("initializetxt", "in [initializetxt()]...");
    }

    textMessage1  = findViewById (R.id.txt_message_1);
    textMessage2  = findViewById (R.id.txt_message_2);
    textMessage3  = findViewById (R.id.txt_message_3);
    statusText    = findViewById (R.id.txt_message_4);
    textMessage5  = findViewById (R.id.txt_message_5);
    textMessage6  = findViewById (R.id.txt_message_6);
    textMessage7  = findViewById (R.id.txt_message_7);
    textMessage8  = findViewById (R.id.txt_message_8);
    textMessage9  = findViewById (R.id.txt_message_9);
    textMessage10 = findViewById (R.id.txt_message_10);
    textMessage11 = findViewById (R.id.txt_message_11);

  }  // initTextViews()

//**************************************************************************  
//showToast(CharSequence, int, int)
//**************************************************************************
  private void showToast (CharSequence text, int duration, int toneType) {
    extendScreenOn ();

    if (soundEnabled && toneType > 0) {
      playTone (toneType, 500);
    }

    Toast.makeText (this, text, duration).show ();

  }  // showToast(CharSequence, int, int)

//**************************************************************************  
//onCreateOptionsMenu(Menu)
//**************************************************************************
  @Override
  public boolean onCreateOptionsMenu (Menu pMenu) {
    if (debugLogging) {
        Log.i ("onCreateOptionsMenu", "in [onCreateOptionsMenu()]...");
    }

    optionsMenu = pMenu;
    MenuInflater pInflater = getMenuInflater ();
    pInflater.inflate (R.menu.mainmenu, pMenu);

    return true;
    }  // onCreateOptionsMenu(Menu)



  private static int versionTapCount = 0;





  private int lastMmapMnc = 0;
  private int lastMmapLac = 0;
  private int lastMmapCid = 0;










  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (debugLogging) Log.i("onPrepareOptionsMenu", "in [onPrepareOptionsMenu()]...");
    menu.findItem(R.id.menuSatellite).setChecked(satelliteView);
    menu.findItem(R.id.menuTerrain).setChecked(terrainView);
    menu.findItem(R.id.menuCenter).setChecked(centerMap);
    menu.findItem(R.id.menuCell).setChecked(fileLogging);
    menu.findItem(R.id.menuGps).setChecked(gpsLogging);
    menu.findItem(R.id.menuForceGPS).setChecked(!useFused);
    menu.findItem(R.id.menuSound).setChecked(soundEnabled);
    menu.findItem(R.id.menuAirplane).setChecked(isAirplaneModeOn(this));
    menu.findItem(R.id.menuDebug).setChecked(debugDetails);
    menu.findItem(R.id.menuTimingAdvance).setChecked(circlesEnabled);
    menu.findItem(R.id.menuDebug).setVisible(debugLogging);
    super.onPrepareOptionsMenu(menu);
    return true;
  }

  private void saveLogs() {
    if (fileLogging && logStream != null) writeCellRow(LogTrigger.SAVE);
    if (logStream != null) {
      closeCellFile();
      showToast("Saved: " + cellDir + File.separator + cellFileName + " with " + cellLineCount + " lines", Toast.LENGTH_LONG,
          7);
      openCellFile("cell");
    }
    if (gpsStream != null) {
      closeGpsFile();
      showToast("Saved: " + gpsDir + File.separator + gpsFileName + " with " + gpsLineCount + " lines", Toast.LENGTH_LONG,
          7);
      openGpsFile("gps");
    }
  }

  private void doExit() {
    if (fileLogging && logStream != null) writeCellRow(LogTrigger.EXIT);
    if (debugLogging) Log.d("doExit", "leaving activity...");
    stopListeners();
    exitApp(null, CellTracker.LogTrigger.EXIT);
  }

  @Keep
  public void onMenuSave(MenuItem item) {
    if (debugLogging) Log.w("onMenuSave", "Save " + item);
    saveLogs();
  }

  @Keep
  public void onMenuExit(MenuItem item) {
    if (debugLogging) Log.w("onMenuExit", "Exit " + item);
    doExit();
  }

  @Keep
  public void onMenuFlush(MenuItem item) {
    if (debugLogging) Log.w("onMenuFlush", item + "");
    actionBar.hide();
  }

  @Keep
  public void onMenuVersion(MenuItem item) {
    if (debugLogging) Log.w("onMenuVersion", "Version " + item);
    if (versionTapCount++ >= 3) {
      debugLogging = !debugLogging;
      invalidateOptionsMenu();
      optionsMenu.findItem(R.id.menuDebug).setVisible(debugLogging);
    }
    fetchPublicIp();
    showToast(versionString(), Toast.LENGTH_LONG, -1);
  }

  @Keep
  public void onMenuSatellite(MenuItem item) {
    satelliteView = !item.isChecked();
    item.setChecked(satelliteView);
    googleMap.setMapType(mapTypeFor(satelliteView, terrainView));
  }

  @Keep
  public void onMenuTerrain(MenuItem item) {
    terrainView = !item.isChecked();
    item.setChecked(terrainView);
    googleMap.setMapType(mapTypeFor(satelliteView, terrainView));
  }

  private void recenterMap(String from, double lat1, double lon1) {
    if (lat1 != 0.0 || lon1 != 0.0) {
      LatLng recenterPoint = new LatLng(lat1, lon1);
      if (debugLogging) Log.v(from, "recenterPoint LatLng " + recenterPoint);
      googleMap.moveCamera(CameraUpdateFactory.newLatLng(recenterPoint));
    }
  }

  @Keep
  public void onMenuCenter(MenuItem item) {
    centerMap = !item.isChecked();
    item.setChecked(centerMap);
    if (centerMap) {
      recenterMap("onMenuCenter", refLatitude, refLongitude);
    }
    item.setChecked(centerMap);
  }

  @Keep
  public void onMenuCell(MenuItem item) {
    fileLogging = !item.isChecked();
    item.setChecked(fileLogging);
    if (fileLogging) {
      if (logStream == null) {
        openCellFile("cell");
      }
    } else {
      if (logStream != null) closeCellFile();
    }
  }

  @Keep
  public void onMenuGps(MenuItem item) {
    gpsLogging = !item.isChecked();
    item.setChecked(gpsLogging);
    if (gpsLogging) {
      if (gpsStream == null) {
        openGpsFile("gps");
      }
    } else {
      if (gpsStream != null) closeGpsFile();
    }
  }

  @Keep
  public void onMenuSound(MenuItem item) {
    soundEnabled = !item.isChecked();
    item.setChecked(soundEnabled);
    if (soundEnabled) {
      if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
    }
  }

  @Keep
  public void onMenuDebug(MenuItem item) {
    debugDetails = !item.isChecked();
    item.setChecked(debugDetails);
    refreshDebugInfo();
  }

  @Keep
  public void onMenuTimingAdvance(MenuItem item) {
    circlesEnabled = !item.isChecked();
    item.setChecked(circlesEnabled);
    clearTimingAdvanceCircles();
    if (circlesEnabled) {
      startConnectivityTest();
    }
  }

  /**
   * useFused holds the inverse of the item's check state, which matches onPrepareOptionsMenu
   * showing !useFused. The change only takes effect after a restart.
   */
  @Keep
  public void onMenuForceGPS(MenuItem item) {
    useFused = item.isChecked();
    item.setChecked(!useFused);
    showToast("Changing location services requires restart " + (useFused ? "(Fused)" : "(GPS)"), Toast.LENGTH_LONG, -1);
  }

  private void refreshDebugInfo() {
    checkDistinctAnon(1, 2, 3, 4);
    checkDistinctLambda(1, 2, 3, 4);
  }

  @Keep
  public void onMenuAbout(MenuItem item) {
    showToast("CellTracker " + versionString(), Toast.LENGTH_LONG, -1);
  }

  @Keep
  public void onMenuLegal(MenuItem item) {
    if (checkPlayServices()) {
      CharSequence text = "This may take a while...";
      showToast(text, Toast.LENGTH_LONG, -1);
      new Handler(Looper.getMainLooper()).postDelayed(showLegalNotice, 1000);
    } else {
      onMenuAbout(item);
    }
  }

  @Keep
  public void onMenuAirplane(MenuItem item) {
    startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
  }

  private static boolean isAirplaneModeOn(Context context) {
    return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
  }

  private String versionString() {
    return "Version 2.3.531 (531) "
        + " (release)"
        + (debugLogging ? " (DBG)" : "");
  }

  private void exitApp(String message, CellTracker.LogTrigger logTrigger) {
    if (fileLogging && logStream != null) writeCellRow(logTrigger);
    if (logStream != null) closeCellFile();
    if (gpsStream != null) closeGpsFile();
    saveState();
    if (debugLogging) Log.i("exitApp", "******************************************** exitApp");
    if (message != null) {
      showToast("Exiting: " + message, Toast.LENGTH_LONG, 11);
      handler.postDelayed(exitRunnable, 10000);
    } else {
      System.runFinalization();
      Runtime.getRuntime().exit(0);
    }
  }

  private String phoneTypeName(int ptype) {
    return ptype == TelephonyManager.PHONE_TYPE_NONE ? "NONE"
        : ptype == TelephonyManager.PHONE_TYPE_GSM ? "GSM"
        : ptype == TelephonyManager.PHONE_TYPE_CDMA ? "CDMA"
        : ptype == TelephonyManager.PHONE_TYPE_SIP ? "SIP"
        : "Unknown PhoneType " + ptype;
  }

  private String simpleClassName(String className) {
    int len = className.length();
    int lastDot = className.lastIndexOf('.');
    if ((lastDot >= 0) && ((lastDot + 1) < len)) {
      try {
        className = className.substring(lastDot + 1);
      } catch (StringIndexOutOfBoundsException npe) {
        Log.e("actionString", "StringIndexOutOfBounds", npe);
      }
    }
    return className;
  }

  private String serviceStatusName(int serviceStatus) {
    switch (serviceStatus) {
      case LocationProvider.OUT_OF_SERVICE:
        return "Out of service";
      case LocationProvider.TEMPORARILY_UNAVAILABLE:
        return "Temporarily unavailable";
      case LocationProvider.AVAILABLE:
        return "Available";
      default:
        return "unknown " + serviceStatus;
    }
  }

  private String networkTypeName(int networkType) {
    if (networkTypeNameMethod != null) {
      try {
        String decoded = (String) networkTypeNameMethod.invoke(telephonyManager, networkType);
        if (decoded.startsWith("CDMA - ")) {
          decoded = decoded.substring(7);
        }
        if (decoded.startsWith("EvDo rev. ")) {
          decoded = "EvDo " + decoded.substring(10);
        }
        return decoded;
      } catch (SecurityException e) {
        Log.e("decodeNetworkType", "SecurityException", e);
      } catch (InvocationTargetException e) {
        Log.e("decodeNetworkType", "InvocationTargetException", e);
      } catch (IllegalAccessException e) {
        Log.e("decodeNetworkType", "IllegalAccessException", e);
      } catch (IllegalArgumentException e) {
        Log.e("decodeNetworkType", "IllegalArgumentException", e);
      } catch (Exception e) {
        Log.e("decodeNetworkType", "Exception", e);
      }
    }
    return "unknown";
  }

  private String connectionStateName(int connectionState) {
    String desc = connectionState == TelephonyManager.DATA_DISCONNECTED ? "disconnected"
        : connectionState == TelephonyManager.DATA_CONNECTING ? "connecting"
        : connectionState == TelephonyManager.DATA_CONNECTED ? "connected"
        : connectionState == TelephonyManager.DATA_SUSPENDED ? "suspended"
        : "unknown";
    return desc + " (" + connectionState + ")";
  }

  private boolean is2gNetwork(int networkType) {
    if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) networkType = telephonyManager.getNetworkType();
    return
        networkType == TelephonyManager.NETWORK_TYPE_GPRS
            || networkType == TelephonyManager.NETWORK_TYPE_EDGE
            || networkType == TelephonyManager.NETWORK_TYPE_CDMA
            || networkType == TelephonyManager.NETWORK_TYPE_1xRTT
            || networkType == TelephonyManager.NETWORK_TYPE_IDEN
            || networkType == TelephonyManager.NETWORK_TYPE_GSM;
  }

  private boolean is3gNetwork(int networkType) {
    if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) networkType = telephonyManager.getNetworkType();
    return networkType == TelephonyManager.NETWORK_TYPE_UMTS
        || networkType == TelephonyManager.NETWORK_TYPE_EVDO_0
        || networkType == TelephonyManager.NETWORK_TYPE_HSDPA
        || networkType == TelephonyManager.NETWORK_TYPE_HSUPA
        || networkType == TelephonyManager.NETWORK_TYPE_HSPA
        || networkType == TelephonyManager.NETWORK_TYPE_EVDO_A
        || networkType == TelephonyManager.NETWORK_TYPE_EVDO_B
        || networkType == TelephonyManager.NETWORK_TYPE_EHRPD
        || networkType == TelephonyManager.NETWORK_TYPE_HSPAP
        || networkType == TelephonyManager.NETWORK_TYPE_TD_SCDMA;
  }

  private boolean is4gNetwork(int networkType) {
    if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) networkType = telephonyManager.getNetworkType();
    return networkType == TelephonyManager.NETWORK_TYPE_LTE
        || networkType == TelephonyManager.NETWORK_TYPE_IWLAN
        || networkType > TelephonyManager.NETWORK_TYPE_IWLAN;
  }

  private int networkGeneration(int networkType) {
    if (networkClassMethod != null) {
      try {
        int ordinal = (Integer) networkClassMethod.invoke(telephonyManager, networkType);
        return ordinal + 1;
      } catch (SecurityException e) {
        Log.e("decodeNetworkClass", "SecurityException", e);
      } catch (InvocationTargetException e) {
        Log.e("decodeNetworkClass", "InvocationTargetException", e);
      } catch (IllegalAccessException e) {
        Log.e("decodeNetworkClass", "IllegalAccessException", e);
      } catch (IllegalArgumentException e) {
        Log.e("decodeNetworkClass", "IllegalArgumentException", e);
      } catch (Exception e) {
        Log.e("decodeNetworkClass", "Exception", e);
      }
    }
    // Fall back to classifying the network type directly
    if (is4gNetwork(networkType)) return 4;
    if (is3gNetwork(networkType)) return 3;
    if (is2gNetwork(networkType)) return 2;
    return 0;
  }

  String makeIdentity(int networkType, int mcc, int mnc, int tacl, int cid) {
    String temp = "error";
    if (mnc == 0 && tacl == 0 && cid == 0) {
      if (debugLogging) Log.e("makeIdentity", mnc + ":" + tacl + ":" + cid);
      return null;
    }
    switch (networkType) {
      case 1:
        temp = "GSM: " + mcc + ":" + mnc + " " + tacl + ":" + cid;
        break;
      case 4:
        temp = "LTE: " + mcc + ":" + mnc + " " + tacl + ":" + cid;
        break;
      case 2:
        temp = "CDMA: " + mnc + ":" + tacl + ":" + cid;
        break;
    }
    return temp;
  }

  private void requestMmapLocation(int mcc, int mnc, int tacl, int cid, int networkType) {
    final String id = makeIdentity(networkType, mcc, mnc, tacl, cid);
    if (debugLogging) Log.d("requestMmapLocation", id + "");
    mmapLongitude = 0.0;
    mmapLatitude = 0.0;
    // Reject missing or placeholder cell identities
    if (mnc <= 0 || tacl <= 0 || cid <= 0
        || tacl == 65535 || cid == 65535
        || cid == 268435455 || tacl == Integer.MAX_VALUE || cid == Integer.MAX_VALUE) {
      if (debugLogging) Log.w("requestMmapLocation", "Bad cell ID " + id);
      mmapResult = 9;
      showMmapLine(mmapResult, networkType);
      updateLocationMarker(false, sectorDigit, id, cid);
    } else if (cid == lastMmapCid && tacl == lastMmapLac && mnc == lastMmapMnc) {
      if (debugLogging) Log.w("requestMmapLocation", "Ignoring repeated MMAP request " + id);
    } else {
      lastMmapMnc = mnc;
      lastMmapLac = tacl;
      lastMmapCid = cid;
      Runnable runnable = () -> {
        try {
          URL url = new URL(mmapUrl);
          HttpURLConnection connection = (HttpURLConnection) url.openConnection();
          try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setChunkedStreamingMode(0);
            try (OutputStream outputStream = connection.getOutputStream()) {
              if (debugDetails) showRequest(connection);
              writeMmapData(outputStream, mcc, mnc, tacl, cid, networkType);
              if (debugDetails) showHeader(connection);
              if (debugDetails) showResponse(connection);
              try (InputStream reply = connection.getInputStream()) {
                if (debugDetails) showResponse(connection);
                mmapResult = readMmapData(reply);
              } catch (Exception e) {
                mmapResult = errorCodeFor(e);
                Log.e("requestMmapLocation", "HTTP in", e);
              }
            } catch (Exception e) {
              mmapResult = errorCodeFor(e);
              Log.e("requestMmapLocation", "HTTP out", e);
            }
          } catch (Exception e) {
            mmapResult = errorCodeFor(e);
            Log.e("requestMmapLocation", "HTTP connection", e);
          } finally {
            connection.disconnect();
          }
        } catch (Exception e) {
          mmapResult = errorCodeFor(e);
          Log.e("requestMmapLocation", "HTTP URL", e);
        }
        handler.post(() -> {
          showMmapLine(mmapResult, networkType);
          updateLocationMarker(mmapResult == 0, sectorDigit, id, cid);
          if (fileLogging && logStream != null) writeCellRow(LogTrigger.MMAP);
        });
      };
      new Thread(runnable).start();
    }
  }

   
   DecimalFormat decimalFormat = new DecimalFormat("##0.00000");
   
   private void showHeader(HttpURLConnection connection) {
      if (debugLogging) {
         Log.d("showHeader","Content length: " + connection.getContentLength() + " type: " + connection.getContentType() + " date: " + connection.getDate());
         for (int i = 0; i < 32; i++) {
            String headerName = connection.getHeaderFieldKey(i);
            if (headerName == null)
               break;
            String headerValue = connection.getHeaderField(i);
            long headerDate = connection.getHeaderFieldDate(headerName, -1);
            if (headerDate == -1)
               Log.d("showHeader", "Header " + i + ":  key: " + headerName + " value: " + headerValue);
            else
               Log.d("showHeader", "Header " + i + ":  key: " + headerName + " value: " + headerValue +
                                    "  date: " + headerDate);
         }
      }
   }
   
   private void showResponse(HttpURLConnection connection) {
      try {
         int responseCode = connection.getResponseCode();
         String response = connection.getResponseMessage();
         if (debugLogging)
            Log.d("ShowResponse", "Response code: " + responseCode + " message: " + response);
      }
      catch (Exception e) {
         Log.e("ShowResponse","Exception", e);
      }
   }
   
   private void showRequest(HttpURLConnection connection) {
      String method = connection.getRequestMethod();
      URL url = connection.getURL();
      if (debugLogging)
        Log.d("showRequest", "Got output stream - request: "+ method + " URL: " + url);
   }
   
   
   
   int errorCodeFor(Exception e) {
      
      if (e instanceof SocketTimeoutException) 
         return 4;
      else
      if (e instanceof ProtocolException) 
         return 6;
      else
      if (e instanceof EOFException) 
         return 7;
      else
      if (e instanceof IOException)
          return 8;
       else {
          return 2;
       }
      
      
   }
   private int readMmapData(InputStream stream) throws IOException {
      DataInputStream data = new DataInputStream(stream);
      String error = "";
      final short headerShort = data.readShort();
      final byte headerByte = data.readByte();
      if (headerShort != mmapHeaderShort || headerByte != mmapHeaderByte) {
          Log.e("readMmapData","MMAP n1r n2r " + headerShort + " " + headerByte + " versus " + mmapHeaderShort + " " + mmapHeaderByte);
      }
      mmapResult = data.readInt();
      
      if (mmapResult == 0) {    // if no error 
         int latE6 =  data.readInt();
         int lonE6 =  data.readInt();
         circleRadius =  data.readInt();
         int mApc =  data.readInt();
         error = data.readUTF();
         if (error.length() > 0)
            Log.e("readMmapData","MMAP " + headerShort + " " + headerByte + " " + latE6 + " " + lonE6 + " " + error);
         mmapLatitude = latE6/1.0e6;
         mmapLongitude = lonE6/1.0e6;
         if (mApc == 75 || mApc == 30 ) {
           }
         else
           Log.w("readMmapData","MMAP " + mmapLatitude + ", " + mmapLongitude + " " + circleRadius + " " + mApc);
      }
      else {
         Log.e("readMmapData","Bad MMAP return error code " + mmapResult);
         circleRadius = 0;
         mmapLatitude = mmapLongitude = 0;
      }
   
      if (debugDetails && debugLogging)
         Log.d("readMmapData","end of readMmapData");
      return mmapResult;
   }
   

   private void writeMmapData(OutputStream stream, int mcc, int mnc, int lac, int cid, int networkType) throws IOException {
      // Network types other than 4, 2 and 1 keep the previous mmapSource, so the sent source depends on
      // earlier calls.
      switch(networkType) {
         case 4: 
            mmapSource=0;
            break;
         case 2: 
            mmapSource=4;
            break;
         case 1:   
            mmapSource=0;
            break;
         default:        
      }  
         
      String str = makeIdentity(networkType, mcc, mnc, lac, cid);
      if (str == null)
         Log.e("writeMmapData", str);
      else
      if (debugLogging)
         Log.d("writeMmapData", str);
      DataOutputStream data = new DataOutputStream(stream);

      
      
      // Written as a short but read back as a short, and mmapHeaderByte below is written as a byte,
      // so both must stay in those ranges.
      data.writeShort(mmapHeaderShort);
      
      data.writeLong(0L);
      data.writeUTF("us");         // iso
      data.writeUTF("Google Pixel");        // model
      data.writeUTF("1.0");               // os
      data.writeUTF("Web");
      data.writeByte(mmapHeaderByte);
      data.writeInt(0);
      data.writeInt(0);
      data.writeInt(mmapSource);
      data.writeUTF("");
      data.writeInt(cid);
      data.writeInt(lac);
      // Negative mnc values are sent as 0.
      if (mnc < 0)    
         data.writeInt(0);
      else
         data.writeInt(mnc);
      data.writeInt(mcc);
      data.writeInt(-1);
      data.writeInt(0);
      data.flush();
      if (debugDetails && debugLogging)
         Log.d("writeMmapData","end of writeMmapData");
   }
   
   private void checkDistinctLambda(final int a, final int b, final int c, final int d) {

      Runnable aThread = ()->{
          if (a != b && a != c && a != d && b != c && b != d && c != d)
             Log.w("myMethodL","myMethodL works correctly: a " + a + " b " + b + " c " + c +" d " + d);
          else
             Log.e("myMethodL","myMethodL failed: a " + a + " b " + b + " c " + c +" d " + d);
       }; new Thread(aThread).start();
       
   }
   
   private void checkDistinctAnon(final int a, final int b, final int c, final int d) {

       Runnable aThread = new Runnable() {
         @Override
         public void run() {
            if (a != b && a != c && a != d && b != c && b != d && c != d)
               Log.w("myMethodR","myMethodR works correctly: a " + a + " b " + b + " c " + c +" d " + d);
            else
               Log.e("myMethodR","myMethodR failed: a " + a + " b " + b + " c " + c +" d " + d);
         }
      }; new Thread(aThread).start();
   }
   
   private String localIpAddress() {
      try {
        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
            NetworkInterface intf = en.nextElement();
            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                InetAddress inetAddress = enumIpAddr.nextElement();
                if (!inetAddress.isLoopbackAddress()) {
                   localIp = inetAddress.getHostAddress();
                   // get only IP v4 address, which has a dot
                   if (localIp.indexOf('.') >= 0)
                      return localIp;
                }
            }
        }
      } catch (SocketException ex) {
         Log.e("getAndroidIP", "SockedException in getting local IP", ex);
      }
      return null;
   }
    

   private void fetchPublicIp() {
   
      Runnable myThread =  () -> {
     
        URL url;
        HttpURLConnection urlConnection;
        ipNote = null;
      
        try {
           url = new URL(ipLookupUrl);
           urlConnection = (HttpURLConnection) url.openConnection();
           try {
              urlConnection.setConnectTimeout(10000);
              try (InputStream in = new BufferedInputStream(urlConnection.getInputStream())) {
                byte[] buffer = new byte[32];
                int len = in.read(buffer);
                if (buffer[len - 1] == '\n')
                   len--;
                ipNote = new String(buffer, 0, len);
                if (debugLogging)
                   Log.v("getCurrentIP", "returned " + ipNote + " (" + len + " bytes)");
              } catch (Exception e) {     // read error
                 Log.e("getCurrentIP", "HTTP read", e);
                 return;
              }
           } catch (Exception e) {     // connection error
              Log.e("getCurrentIP", "HTTP connection", e);
              return;
           }
           finally {
              urlConnection.disconnect();
           }
        } catch (Exception e) {     // must be using a bad URL
           Log.e("getCurrentIP", "HTTP URL", e);
           return;
        }
        handler.post(() -> {
           showIpLine();
        });
      };
      new Thread(myThread).start();
   }
   
   private int packCellCode(int cid) {
      // keep only the part of the cell ID below (1000 << 8), then repack its hex digits
      int remnant = cid - ((cid >>> 8) / 1000 * 1000 << 8);
      int[] digit = new int [6];
      for (int i = 0; i < 6; i++) {
         digit[i] = remnant & 0xf;
         remnant >>>= 4;
      }
     if ( digit[5] != 0 || digit[1] != 0) // if cell ID cannot be packed
         return -1;
     return digit[4] << 12 | digit[0]  << 8 | digit[3] << 4 | digit[2];
   }

   public static enum LogTrigger {
      NOREASON    (0), 
      BASE      (1), 
      SSI       (2), 
      DATA    (3), 
      GPS       (4), 
      WIFI       (5), 
      VLOW       (6), 
      BLOW       (7), 
      FUSED      (8), 
      THIGH      (9), 
      NETWORK     (10), 
      MMAP     (11), 
      CELL       (12), 
      SAVE      (15), 
      EXIT      (16), 
      CELLINFO   (18), 
      RESUME    (19), 
      PAUSE     (20), 
      DESTROY     (21),
      TOUCH     (22);
      
      private static final SparseArray<LogTrigger> BY_VALUE = new SparseArray<>(23);

      static {
          for (LogTrigger e : EnumSet.allOf(LogTrigger.class)) {
              BY_VALUE.put(e.getValue(), e);
          }
      }

      private int value;

      LogTrigger(int value) {
          this.value = value;
      }

      public int getValue() {
          return value;
      }
 
      @Override
      public String toString() {
         switch (value) {
            case 0:
               return "NoReason?";
            case 1:
               return "Base";
            case 2:
               return "SSI";
            case 3:
               return "Data";
            case 4:
               return "GPS";
            case 5:
               return "WiFi";
            case 6:
               return "Vlow";
            case 7:
               return "Blow";
            case 8:
               return "Fused";
            case 9:
               return "Thigh";
            case 10:
               return "Network";
            case 11:
               return "Mmap";
            case 12:
               return "Cell";
            case 15:
               return "Save";
            case 16:
               return "Exit";
            case 18:
               return "CellInfo";
            case 19:
               return "Resume";
            case 20:
               return "Pause";
            case 21:
               return "Destroy";
            case 22:
               return "Touch";
            default:
               return "Error";
         }
      }
   }
  
   public static class ConnectivityCheckTask extends AsyncTask {

      @Override
      protected Object doInBackground(Object[] urls) {
         return pingUrls(java.util.Arrays.copyOf(urls, urls.length, String[].class));
      }
      
      protected Void pingUrls(String... urls) {
         for (String url : urls) {
               HttpURLConnection urlConnection = null;
               try {
                  urlConnection = (HttpURLConnection) new URL(url).openConnection();
                  urlConnection.setRequestMethod("HEAD");
                  Log.w("doPingBackground", url + " " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage());  // does connect
                }
                catch (MalformedURLException e) {
                  Log.e("doPingBackground","MalformedURLException", e);
                  e.printStackTrace();
                }
                catch (ProtocolException e) {
                  Log.e("doPingBackground","ProtocolException", e);
                  e.printStackTrace();
                }
                catch (IOException e) {
                  Log.e("doPingBackground","IOException", e);
                  e.printStackTrace();
                }
                finally {
                   if (urlConnection != null)
                     urlConnection.disconnect();
                }
         }
         return null;
      }
   }
}

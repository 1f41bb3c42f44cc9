package com.example.myandroid;
import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.d;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.Arrays;

public class CellTracker extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {

    private static boolean debugLogging = false;
    private static boolean autoStart = true;                                    // default is true
    private static boolean connectOnStart = false;                              // default is false
    private static boolean autoStart2 = true;                                   // default is true
    private static boolean cdmaMode = false;                                    // default is false
    private static boolean fineLocationGranted = false;
    private static boolean coarseLocationGranted = false;
    private static boolean fileLoggingEnabled = false;
    private static boolean exiting = false;
    private static boolean firstFixSeen = true;     // default is true
    private static boolean airplaneMode = false;
    private static boolean cacheOverlays = true;                                // default is true
    private static boolean debugLogging2 = false;
    private static double refLatitude = 0.0;
    private static double refLongitude = 0.0;

    private ActionBar actionBar;
    private GoogleMap googleMap = null;

    private TextView statusText = null;
    private SharedPreferences preferences = null;

    private boolean hasSignal = false;

    private boolean gpsFlag = false;
    private boolean networkFlag = false;
    private boolean cellSignal = false;
    private boolean fusedFlag = false;
    private boolean wifiFlag = false;
    private String cellText = null;


    private LocationManager locationManager = null;

    // trackStats
    private double altitude = -1.0;
    private float accuracy = -1.0f;
    private float bearingA = -1.0f;
    private float bearing = -1.0f;
    private String providerName = "none";
    private double altitudeA = 0.0;
    private double altitudeB = 0.0;

    private float zoomLevel = 11.0f;
    private boolean satelliteView = false;
    private boolean terrainView = false;

    private long lastUpdateTime = 0;
    private long gdtTime = 0;
    private FileOutputStream gpsStream = null;
    private int dataCountH = 0;
    private int dataCountS = 0;
    private int dataCountT = 0;
    private int dataCountU = 0;
    private int dataCountV = 0;

    DecimalFormat coordFormat = new DecimalFormat("##0.00000");

    private Handler handler = null;

    MarkerOptions markerOptions = new MarkerOptions();
    d currentMarker = null;
    MarkerOptions markerOptionsB = new MarkerOptions();
    d markerB = null;
    MarkerOptions cellMarkerOptions = new MarkerOptions();
    com.google.android.gms.maps.model.c[] circleArray = null;
    int circleCount = 0;
    int indexB = -1;


    private View.OnLongClickListener firstLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {

            // Treat a long click in one of the first message lines as a toggle for the ActionBar

            final String tag = "LongClickFirstListener";

            if (debugLogging) Log.i(tag, "actionBar.isShowing " + actionBar.isShowing());
            if (actionBar.isShowing() == true) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
            return true;
        }
    };

    // Define a listener that responds to location updates
    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            String tag = "onLocationChanged";

            String provider = location.getProvider();

            // This is cleared on every update, so a fix without extras leaves cellText null. The
            // wifi, network and cell flags keep their previous values in that case, because only a
            // non-null, non-empty bundle touches them.
            cellText = null;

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
                    // getInt returns 0 when the key is absent, so an extras bundle without
                    // "satellites" resets the used-satellite count to 0.
                    dataCountS = bundle.getInt("satellites");

                    cellText = bundle.getString("networkLocationType");

                    // At most one of these three flags can be true, since they compare one string
                    // against three distinct values. An unknown type clears all three.
                    wifiFlag = cellText != null && cellText.compareTo("wifi") == 0;
                    networkFlag = cellText != null && cellText.compareTo("network") == 0;
                    cellSignal = cellText != null && cellText.compareTo("cell") == 0;
                    Log.i(tag, "bWiFiFlag " + wifiFlag + " bNetworkFlag " + networkFlag + " bCellFlag " + cellSignal + " (networkLocationType " + cellText + ") " + dataCountS + " satellites");

                    noGPSLocation = (Location) bundle.get("noGPSLocation");
                    if (noGPSLocation != null)
                        Log.w(tag, "NON GPS LOCATION: " + noGPSLocation);
                } else {
                    // An empty extras bundle counts as "no network location type". A null bundle,
                    // unlike this, leaves the flags unchanged.
                    wifiFlag = networkFlag = cellSignal = false;
                }
            } else {
                if (debugLogging) Log.w(tag, "EXTRA BUNDLE for Provider " + provider + " is NULL");
            }

            lastUpdateTime = System.currentTimeMillis();
            boolean bGps = provider.compareTo(LocationManager.GPS_PROVIDER) == 0;
            boolean bFused = provider.compareTo(LocationManager.FUSED_PROVIDER) == 0;
            // Non-GPS updates arriving shortly after a GPS or fused update are ignored
            if (!bGps && !bFused && (gpsFlag || fusedFlag) && (lastUpdateTime < (gdtTime + 200000L))) {
                if (debugLogging)
                    Log.v(tag, "Ignoring location update soon after update");
            } else {
                // The flags always record the provider of the last accepted fix, so one accepted
                // network fix clears gpsFlag and fusedFlag and stops the 200 s filter until GPS or
                // fused reports again.
                gpsFlag = bGps;
                fusedFlag = bFused;
                handleLocation(tag, location);
            }
        }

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

        // Everything derived from fixes goes back to its "no data" value: -1 for altitude,
        // accuracy and bearings, 0 for the reference point and counters. The reference point then
        // sits at 0,0, which onMapReady falls back to when no last location is known.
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
            bearingA = -1.0f;
            bearing = -1.0f;
            // Zeroing gdtTime makes the next non-GPS fix pass the 200 s filter in
            // onLocationChanged.
            gdtTime = 0;

            dataCountH = 0;
        }
    };

    private GpsStatus.Listener gpsStatusListener = event -> {

        final String tagEx = "onGpsStatusChanged";
        long currentTime = System.currentTimeMillis();

        // This is read once, before the switch, so every event in this call logs the same last
        // location, even if it is null.
        Location location = getLastLocation();
        switch (event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                String gpsRecord = "";
                if (getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    GpsStatus gpsStatus = null;
                    try {
                        gpsStatus = locationManager.getGpsStatus(null);
                    } catch (SecurityException error) {
                        Log.e(tagEx, "ACCESS_FINE_LOCATION permission needed", error);
                        // The break leaves the switch, so a missing permission only skips this
                        // event and nothing is written to the log file.
                        break;
                    }

                    int timeToFirstFix = gpsStatus.getTimeToFirstFix();
                    gpsRecord = "GPS SL " + formatTime(currentTime) + " ";
                    if (location != null) {
                        double latitude = location.getLatitude();
                        double longitude = location.getLongitude();
                        long time = location.getTime();
                        gpsRecord += formatLatLon(latitude, longitude) + " ";
                        gpsRecord += formatTime(time) + " ";
                    }
                    gpsRecord += "TimetoFirstFix " + ((double) timeToFirstFix / 1000.0) + " sec";
                    if (debugLogging) Log.v(tagEx, gpsRecord + " (Status Listener)");
                    // Rows reach the file only while firstFixSeen is set and a stream is open.
                    // Every write in this listener uses the same guard.
                    if (firstFixSeen && (gpsStream != null))
                        writeGpsRow(gpsRecord + "\n");

                }

                break;
            case GpsStatus.GPS_EVENT_STARTED:
                // Used and visible satellite counts restart from 0 whenever the engine starts or
                // stops, so the status line stops showing stale counts.
                dataCountS = 0;
                dataCountT = 0;
                gpsRecord = "GPS SL " + formatTime(currentTime) + " STARTED";
                if (debugLogging) Log.v(tagEx, gpsRecord + " (Status Listener)");
                if (firstFixSeen && (gpsStream != null))
                    writeGpsRow(gpsRecord + "\n");
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                dataCountS = 0;
                dataCountT = 0;
                gpsRecord = "GPS SL " + formatTime(currentTime) + " STOPPED";
                if (debugLogging) Log.v(tagEx, gpsRecord + " (Status Listener)");
                if (firstFixSeen && (gpsStream != null))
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
                    // listed satellites with 6 used in the fix give dataCountT = 9 and dataCountS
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
                    dataCountT = satellites;
                    dataCountS = used;
                    gpsRecord = "GPS SL " + formatTime(currentTime) + " ";
                    if (location != null) {
                        gpsRecord += location.getLatitude() + ", " + location.getLongitude() + " ";
                        gpsRecord += formatTime(location.getTime());
                    }
                    gpsRecord += "List of " + dataCountT + " satellites (" + used + " used in fix):";
                    Log.v(tagEx, gpsRecord + " (Status Listener)");
                    if (firstFixSeen && (gpsStream != null))
                        writeGpsRow(gpsRecord + "\n");

                    // no need to continue if we aren't logging data
                    if (airplaneMode && (gpsStream != null)) {
                        // getSatellites is called a second time here, so the rows are iterated
                        // independently of the counting loop above.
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
                            // A leading space pads one-digit PRNs and SNRs to two columns, so file
                            // rows line up. For example, PRN 7 gives "GPS PR  7".
                            if (prn < 10) sb.append(" ");
                            sb.append(prn);
                            sb.append(almanac2 ? " A=Y " : " A=N ");
                            sb.append(ephemeris2 ? " E=Y " : " E=N ");
                            sb.append(used2 ? " U=Y " : " U=N ");
                            sb.append(" SNR ");
                            if (snr < 10) sb.append(" ");
                            sb.append(snr);
                            sb.append(" azi ");
                            // Azimuths are padded to a common width: below 10 they get four
                            // spaces, 10 to 99 get three, and 100 and above get none.
                            if (azimuth < 100) sb.append("  ");
                            if (azimuth < 10) sb.append("  ");
                            else if (azimuth < 100) sb.append(" ");
                            sb.append(azimuth);
                            sb.append(" ele ");
                            if (elevation < 10) sb.append(" ");
                            sb.append(elevation);
                            String gps = sb.toString();
                            Log.v(tagEx, gps + " ");
                            if (firstFixSeen && (gpsStream != null))
                                writeGpsRow(gps + "\n");
                        }
                    }

                    // The status view is refreshed only when the visible or used count changes.
                    // Afterward V and U hold the counts last shown, which stops a redraw on every
                    // satellite event.
                    if ((dataCountT != dataCountV) || (dataCountS != dataCountU)) {
                        updateStatus(false);
                        dataCountV = dataCountT;
                        dataCountU = dataCountS;
                    }

                }
                break;
        }
    };


    private GnssStatus.Callback gnssCallback = null;

    /**
     * The index follows the GnssStatus constellation constants, 0 to 6. The names are padded to
     * seven characters so logged columns line up.
     */
    private final String[] constellationNames = {
            "UNKNOWN", "GPS    ", "SBAS   ", "GLONASS",
            "QZSS   ", "BEIDOU ", "GALILEO"
    };

    Runnable showLegalNotice = () -> {
        GoogleApiAvailability gpsApi = GoogleApiAvailability.getInstance();
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(this);
        adBuilder.setTitle("Legal Notice");
        adBuilder.setMessage(gpsApi.getOpenSourceSoftwareLicenseInfo(this));
        adBuilder.setPositiveButton("OK", null);
        adBuilder.show();
    };

    /**
     * This ends the whole process with status 0 instead of just finishing the activity. Nothing
     * after exit runs.
     */
    private Runnable exitRunnable = () -> {
        System.runFinalization();
        Runtime.getRuntime().exit(0);
        // This should never get here!
    };

    int cellSignalMax = 21;
    int gpsSignalMax = 27;

    int mmapSource = 4;
    String mmapUrl = "https://www.google.com/glm/mmap";
    String ipLookupUrl = "http://www.icanhazip.com";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        final String tag = "onCreate";

        if (debugLogging) Log.i(tag, "******************************************** onCreate");


        if (debugLogging)
            Log.i(tag, "in [onCreate()]... " + savedInstanceState);

        // debugLogging2 can only be on when debugLogging is on too.
        if (debugLogging == false)
            debugLogging2 = false;

        super.onCreate(savedInstanceState);

        // Saved state is restored before the layout and services are set up, so the map type, zoom
        // and counters it sets are in place when those run.
        if (savedInstanceState != null)
            restoreSavedState(savedInstanceState);

        setContentView(R.layout.main);

        ((SupportMapFragment) e().a(R.id.map)).getMapAsync(this);

        // getPreferences gives this activity its own private preference file.
        preferences = getPreferences(Context.MODE_PRIVATE);

        handler = new Handler();

        if (debugLogging)
            Log.d(tag, "PackageName " + getPackageName());

        // Permissions are checked before the services start. On API 23 and up, the request is
        // asynchronous, so the granted flags may still be false when initServices runs.
        getPermissions2();

        initTextViews();
        initComponents();
        initServices();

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

        if (connectOnStart) {
            createApiClient();
            requestLocationSettings();
        }

        // This is installed after the views and services are created, so exceptions thrown earlier
        // in onCreate reach the previous default handler.
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);

        cacheReflectionHandles(false);


        hasSignal = checkPlayServices();
        if (!hasSignal) {
            Log.e(tag, "Google Play Services missing?");
            CharSequence text = "Please Install Google Play Services (needed to show maps)";
            showToast(text, Toast.LENGTH_LONG, -1);
        }
        // The array of 256 circle slots is allocated only once per instance, and only when
        // overlays are cached. circleCount counts the used slots starting from 0.
        if (cacheOverlays && (circleArray == null)) {
            circleArray = new com.google.android.gms.maps.model.c[256];
            for (int i = 0; i < circleArray.length; ++i)
                circleArray[i] = null;
            circleCount = 0;
        }
        statusText.setText(R.string.Godot);
    }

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
                // The request code 10 identifies this error dialog's result when the activity
                // receives it.
                Dialog dialog = gApi.getErrorDialog(this, status, 10);
                if (dialog != null)
                    dialog.show();
            }
        } else {
            rc = true;
            try {
                // The Play services version is only logged. A failed lookup is logged and still
                // leaves rc true, because availability was already confirmed.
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
     * Here satellite plus terrain gives plain satellite imagery, satellite alone gives hybrid
     * (imagery with labels), terrain alone gives terrain, and neither gives the normal map.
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

    private int getPermissionState(String permission) {
        return (android.support.v4.content.a.b(this, permission));
    }

    @Override
    public void onMapReady(GoogleMap map) {
        final String tagEx = "onMapReady";
        googleMap = map;
        // The my-location layer is enabled only if fine location is already granted. Otherwise it
        // stays off for this map instance, even if permission is granted later.
        if (getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.a(true);
        } else {
            Log.e(tagEx, "ACCESS_FINE_LOCATION permission not granted yet");
        }

        if (debugLogging) Log.w(tagEx, "in onMapReady()");

        UiSettings mapSettings = googleMap.b();

        mapSettings.d(false);
        mapSettings.g(false);
        mapSettings.f(false);
        mapSettings.b(false);
        mapSettings.h(true);
        mapSettings.c(true);
        mapSettings.a(true);
        mapSettings.e(true);

        int gmsMapType = mapTypeFor(satelliteView, terrainView);
        googleMap.a(gmsMapType);

        googleMap.a((GoogleMap.b) this::onMyLocationButtonClick);

        // The zoom is applied before recentering, so the first view opens at the saved zoomLevel
        // (11 by default).
        googleMap.a(com.google.android.gms.maps.b.a(zoomLevel));
        Location loc = getMyLocation();
        if (loc != null)
            recenterMap(tagEx, loc.getLatitude(), loc.getLongitude());
        else {
            Log.e(tagEx, "Location returned is null, using old location: " + refLatitude + " " + refLongitude);
            recenterMap(tagEx, refLatitude, refLongitude);
        }

        googleMap.a(result -> {
            // Display some feedback to the user.
            CharSequence text = (String) result.b();
            showToast(text, Toast.LENGTH_LONG, -1);
        });
    }

    private Location getMyLocation() {
        Location location = null;
        final String tagEx = "getMyLocation";

        if (getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
            criteria.setPowerRequirement(Criteria.POWER_HIGH);
            // With enabledOnly false, the best provider may be one that is turned off. Its last
            // known location can still be returned, and "enabled" is only logged.
            String provider = locationManager.getBestProvider(criteria, false);
            boolean enabled = locationManager.isProviderEnabled(provider);
            location = locationManager.getLastKnownLocation(provider);
            // A null last location is logged as "not enabled", but it can also mean the provider
            // never got a fix.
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


    private void getPermissions2() {
        final String tag = "getPermissions";
        if (debugLogging) Log.v(tag, "in getPermissions()");

        if (Build.VERSION.SDK_INT >= 23) {
            int numPermissionsNeeded = 0;
            // There are five slots for at most four requests: coarse, fine, storage and phone
            // state.
            String permissionNeeded[] = new String[5];
            if (autoStart) {
                int permission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    coarseLocationGranted = true;
                } else {
                    permissionNeeded[numPermissionsNeeded++] = Manifest.permission.ACCESS_COARSE_LOCATION;
                }
            }
            if (autoStart) {
                int permission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    fineLocationGranted = true;
                } else {
                    permissionNeeded[numPermissionsNeeded++] = Manifest.permission.ACCESS_FINE_LOCATION;

                }
            }
            if (autoStart2) {
                int permission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    fileLoggingEnabled = true;
                } else {
                    permissionNeeded[numPermissionsNeeded++] = Manifest.permission.WRITE_EXTERNAL_STORAGE;

                }
            }
            // The READ_PHONE_STATE result is stored in "exiting", which is the flag this method
            // sets when that permission is available.
            if (cdmaMode) {
                int permission = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    exiting = true;
                } else {
                    permissionNeeded[numPermissionsNeeded++] = Manifest.permission.READ_PHONE_STATE;

                }
            }
            if (numPermissionsNeeded > 0) {
                if (debugLogging)
                    Log.d(tag, "Need to ask for " + numPermissionsNeeded + " permissions");
                // The array is trimmed so that only the permissions actually missing are
                // requested. For example, 2 missing gives a 2-element array.
                if (numPermissionsNeeded < permissionNeeded.length)
                    permissionNeeded = Arrays.copyOf(permissionNeeded, numPermissionsNeeded);
                if (debugLogging) {
                    for (String permission : permissionNeeded) {
                        if (debugLogging) Log.w(tag, permission);
                    }
                }
                // Request code 0 labels this request in the permission result callback.
                requestPermissions(permissionNeeded, 0);
            }
        } else {
            // Before API 23, permissions are granted at install, so every enabled feature is
            // marked granted without a check.
            if (autoStart)
                fineLocationGranted = true;
            if (autoStart)
                coarseLocationGranted = true;
            if (autoStart2)
                fileLoggingEnabled = true;
            if (cdmaMode)
                exiting = true;
        }
    }

}

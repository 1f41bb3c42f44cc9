package com.example.myandroid;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.widget.Toast;

import com.example.myandroid.data.BaseStationLoader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.maps.c;
import com.google.android.gms.maps.e;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.d;
import java.io.FileOutputStream;
import java.util.List;

//======================================================================================================================

public class CellTracker extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,
                                        GoogleApiClient.OnConnectionFailedListener, e
{

private static String CSV_FILE_NAME = "base_station_coordinates.csv";
private static final String[] SPINNER_FRAMES = {" |", " /", " -", " \\"};
private static int spinnerIndex = 0;
private static boolean debugLogging = false;
private static int startCount = 0;
private static boolean firstStart = true;
private static boolean connectOnStart = false;        // use the fused location provider
private static boolean fineLocationGranted = false;
private static boolean fileLoggingEnabled = false;
private static boolean fileLogging = true;            // write the cell file
private static boolean firstFixSeen = true;           // write the GNSS file
private static boolean soundEnabled = false;
private static boolean circlesEnabled = false;
private static long lastFixTime = 0L;

Menu optionsMenu;

private boolean centerMap = true;

private c googleMap = null;
private boolean busyFlag = false;
private boolean receiverRegistered = false;
private SharedPreferences preferences = null;
private TelephonyManager telephonyManager = null;
private boolean phoneListenerRegistered = false;

private int baseStationCount = -1;
private BaseStationLoader baseStationDb = null;
private int cellType = 0;
private boolean gpsFix = false;
private boolean networkFix = false;
private boolean cellFixFlag = false;
private boolean fusedFix = false;
private boolean wifiFix = false;
private boolean lastWasGps = false;
private boolean lastWasFused = false;
private String cellText = null;

private LocationManager locationManager = null;
private boolean gpsEnabled = false;
private boolean fusedUpdatesActive = false;
private double altitude = -1.0;

// working and old values
private float accuracy = -1.0f, speed = -1.0f, bearing = -1.0f;

private String providerName = "none";

private double lastLoggedLat = 0.0, lastLoggedLon = 0.0, distanceMoved = 0.0;
private int ignoredUpdates = 0;
private float zoomLevel = 11.0f;

private boolean satelliteView = false, terrainView = false, decimalCoords;
private boolean wideDistanceFilter = false;
private boolean slowUpdates = false;

private long lastUpdateTime = 0L;
private long gdtTime = 0L;
private boolean gnssListenerRegistered = false;

private FileOutputStream logStream = null;
private FileOutputStream gpsStream = null;

private Handler handler = null;
private ToneGenerator toneGenerator = null;
private GoogleApiClient googleApiClient = null;
private LocationRequest locationRequest = null;

MarkerOptions markerOptions = new MarkerOptions();
d currentMarker = null;
MarkerOptions cellMarkerOptions = new MarkerOptions();
CircleOptions circleOptions = new CircleOptions();
com.google.android.gms.maps.model.c accuracyCircle2 = null;

private Runnable cellInfoRunnable = () -> {  // Runnable to get cell info

    // This may run after a pause if it was queued before removeCallbacks. busyFlag is reset here
    // so that the next fetch can be scheduled.
    List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
    processCellInfos(cellInfoList, true);
    busyFlag = false;

};  // end cell info Runnable definition

/**
 * The fused provider calls this. Stamping lastUpdateTime lets the non-GPS debug line report how
 * old a fix is.
 */
private com.google.android.gms.location.d fusedLocationListener = location -> {  // called when the Fused Location Provider has a new location

    lastUpdateTime = System.currentTimeMillis();
    handleLocation("onNewLocationChanged", location);

};

private GnssStatus.Callback gnssCallback = null;

int cellSignalMax = 21, gpsSignalMax = 27;
int mmapSource = 4;
String mmapUrl = "https://www.google.com/glm/mmap", ipLookupUrl = "http://www.icanhazip.com";


//---------------------------------------------------------------------------------------------------
//  life cycle
//---------------------------------------------------------------------------------------------------

@Override
public void onResume()
{
    if (debugLogging) Log.d("onResume", "in [onResume()]...");
    super.onResume();

    // Preferences are restored first because the sound, logging and listener choices below depend
    // on them.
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

        // The station file is loaded only once per activity instance. A negative count means it
        // has not been loaded yet.
        baseStationDb = new BaseStationLoader(CSV_FILE_NAME);
        baseStationCount = baseStationDb.getStationCount();
        if (debugLogging) Log.i("onResume", "nBaseStations " + baseStationCount);

    }


    detectPhoneType();
    logSimInfo();
    logNetworkInfo();
    updateNetworkInfo();
    logIpInfo();

    // Cell info is fetched through the handler rather than inline.
    scheduleCellFetch("onResume", 2);

}  // end onResume

//...................................................................................................................

private void startLogging()
{

    if ( fileLoggingEnabled )  {

        if ( fileLogging && logStream == null ) openCellFile("cell");
        if ( firstFixSeen && gpsStream == null ) openGpsFile("gps");

        // A RESUME row is written only after the cell file was opened successfully.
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

    // The LocationManager providers are used only when the fused provider is not selected. The
    // gpsEnabled flag prevents double registration.
    if ( !connectOnStart && locationManager != null && !gpsEnabled ) {  // use Location Manager unless preference set

        // The interval is in milliseconds and the distance filter in metres. The slow and wide
        // settings give 20 s and 100 m, and otherwise the values are 5 s and 20 m.
        int locInterval = ( slowUpdates ? 20000 : 5000 );
        float locDistance = ( wideDistanceFilter ? 100.0f : 20.0f );

        if (getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {

            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, locInterval, locDistance, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, locInterval, locDistance, locationListener);

            gpsEnabled = true;

        } else Log.e("startUpListeners", "ACCESS_FINE_LOCATION permission not granted");

    }  // end if using Location Manager

    if ( locationManager != null && firstFixSeen && !gnssListenerRegistered ) {

        // GnssStatus.Callback exists only from API 24. Older devices use the deprecated GpsStatus
        // listener, and stopListeners must remove whichever one was added.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {

            if ( gnssCallback == null ) createGnssCallback();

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
    // MODE_CHANGED_ACTION exists only from API 19.
    if ( Build.VERSION.SDK_INT >= 19 ) registerReceiver(stateReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));

}  // end registerReceivers

//...................................................................................................................

private String describeState()
{

    if ( googleMap != null ) {
        zoomLevel = googleMap.a().b;
    }

    String sStatus  =     " Zoom: " + zoomLevel
            + " Satellite: " + satelliteView
            + " Terrain: " + terrainView
            + " Center: " + centerMap
            + " CellWrite: " + fileLogging
            + " GpsWrite: " + firstFixSeen
            + " Circles: " + circlesEnabled
            + " Fused: " + connectOnStart
            + " Sound: " + soundEnabled
            + " Latitude: " + cdmaRefLat
            + " Longitude: " + cdmaRefLon;

    return sStatus;

}  // end describeState

//...................................................................................................................

private static double cdmaRefLat = 0.0, cdmaRefLon = 0.0;

private void saveState()
{

    // getPreferences is per-activity, so these keys are separate from the default shared
    // preferences.
    if ( preferences == null ) preferences = getPreferences(Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    if ( googleMap != null ) zoomLevel = googleMap.a().b;
    editor.putFloat("Zoom", zoomLevel);
    editor.putBoolean("Satellite", satelliteView);
    editor.putBoolean("Terrain", terrainView);
    editor.putBoolean("Center", centerMap);
    editor.putBoolean("CellWrite", fileLogging);
    editor.putBoolean("GpsWrite", firstFixSeen);
    editor.putBoolean("Circles", circlesEnabled);
    editor.putBoolean("Fused", connectOnStart);
    editor.putBoolean("Sound", soundEnabled);
    editor.putFloat("Latitude", (float) cdmaRefLat);
    editor.putFloat("Longitude", (float) cdmaRefLon);
    // commit writes synchronously. This matters because saveState runs in onPause and onDestroy,
    // just before the process may be killed.
    editor.commit();

    if ( debugLogging ) Log.w("saveState",describeState());

}  // end saveState

//-------------------------------------------------------------------------------------------------------------------

private void restoreState()
{

    if ( preferences == null ) preferences = getPreferences(Context.MODE_PRIVATE);

    try {
        zoomLevel = preferences.getFloat("Zoom", zoomLevel);
        if (googleMap != null) googleMap.a(com.google.android.gms.maps.b.a(zoomLevel));
        satelliteView = preferences.getBoolean("Satellite", satelliteView);
        terrainView = preferences.getBoolean("Terrain", terrainView);
        centerMap = preferences.getBoolean("Center", centerMap);
        // The default here reads firstFixSeen, not fileLogging, so a missing CellWrite key takes
        // the GpsWrite setting's current value.
        fileLogging = preferences.getBoolean("CellWrite", firstFixSeen);
        firstFixSeen = preferences.getBoolean("GpsWrite", firstFixSeen);
        circlesEnabled = preferences.getBoolean("Circles", circlesEnabled);
        connectOnStart = preferences.getBoolean("Fused", connectOnStart);
        soundEnabled = preferences.getBoolean("Sound", soundEnabled);
        // The reference position is stored as a float, so about 7 significant digits survive a
        // save and restore. That is roughly metre-level precision at typical latitudes.
        cdmaRefLat = preferences.getFloat("Latitude", (float) cdmaRefLat);
        cdmaRefLon = preferences.getFloat("Longitude", (float) cdmaRefLon);

        if (debugLogging) Log.w("restoreState", describeState());

    } catch (Exception e) { Log.e("restoreState", "Exception", e); }

}  // end restoreState

//-------------------------------------------------------------------------------------------------------------------

@Override
public void onSaveInstanceState(Bundle savedInstanceState)
{

    super.onSaveInstanceState(savedInstanceState);

    if ( googleMap != null ) zoomLevel = googleMap.a().b;

    savedInstanceState.putFloat("Zoom", zoomLevel);
    savedInstanceState.putBoolean("Satellite", satelliteView);
    savedInstanceState.putBoolean("Terrain", terrainView);
    savedInstanceState.putBoolean("Center", centerMap);
    savedInstanceState.putBoolean("CellWrite", fileLogging);
    savedInstanceState.putBoolean("GpsWrite", firstFixSeen);
    savedInstanceState.putBoolean("Circles", circlesEnabled);
    savedInstanceState.putBoolean("Fused", connectOnStart);
    savedInstanceState.putBoolean("Sound", soundEnabled);
    savedInstanceState.putFloat("Latitude", (float) cdmaRefLat);
    savedInstanceState.putFloat("Longitude", (float) cdmaRefLon);

    if ( debugLogging ) Log.w("onSaveInstanceState", describeState());

}  // end onSaveInstanceState

//-------------------------------------------------------------------------------------------------------------------

private void restoreFromBundle(Bundle bundle)
{

    try {
        zoomLevel = bundle.getFloat("Zoom", zoomLevel);
        if (googleMap != null) googleMap.a(com.google.android.gms.maps.b.a(zoomLevel));
        satelliteView = bundle.getBoolean("Satellite", satelliteView);
        terrainView = bundle.getBoolean("Terrain", terrainView);
        centerMap = bundle.getBoolean("Center", centerMap);
        fileLogging = bundle.getBoolean("CellWrite", fileLogging);
        firstFixSeen = bundle.getBoolean("GpsWrite", firstFixSeen);
        circlesEnabled = bundle.getBoolean("Circles", circlesEnabled);
        connectOnStart = bundle.getBoolean("Fused", connectOnStart);
        soundEnabled = bundle.getBoolean("Sound", soundEnabled);
        cdmaRefLat = bundle.getFloat("Latitude", (float) cdmaRefLat);
        cdmaRefLon = bundle.getFloat("Longitude", (float) cdmaRefLon);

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
    // Cleared with the callback removal so the next resume can schedule a fetch again.
    busyFlag = false;

    handler.removeCallbacks(screenDimTask);

    saveState();

    super.onPause();

}  // end onPause

//...................................................................................................................

@Override
public void onStop()
{

    if (debugLogging) Log.i("onStop", "in [onStop()]...");
    // The Play Services client is disconnected only in fused mode, which mirrors how it is
    // connected.
    if (connectOnStart && googleApiClient != null && googleApiClient.isConnected()) googleApiClient.disconnect();
    super.onStop();

}

//...................................................................................................................

@Override
public void onDestroy()
{

    if (debugLogging) Log.d("onDestroy", "in [onDestroy()]...");

    if ( fileLogging && logStream != null ) writeCellRow(LogTrigger.DESTROY);

    // The last DESTROY row is written before the streams are closed.
    if ( logStream != null ) closeCellFile();  // close the file cleanly
    if ( gpsStream != null ) closeGpsFile();

    stopListeners();
    saveState();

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
                .addApi(com.google.android.gms.location.e.a)
                .build();

    }

}  // end createApiClient

//...................................................................................................................

protected void createLocationRequest()
{

    // request of use of Location Services

    locationRequest  = new LocationRequest();

    int locInterval = ( slowUpdates ? 20000 : 5000 );

    locationRequest.a((long) locInterval);
    // The fastest interval is fixed at 5 s, even in slow mode, so other requesters can still
    // deliver fixes at that rate.
    locationRequest.b(5000L);
    locationRequest.a(LocationRequest.PRIORITY_HIGH_ACCURACY);
    locationRequest.a(2.0f);

    if (debugLogging) Log.v("CellTracker", "Create LocationRequest");

    LocationSettingsRequest.a settingsBuilder = new LocationSettingsRequest.a().a(locationRequest);  // check for Location Settings dialog

    // The settings check result goes to locationSettingsCallback, which can prompt the user to
    // turn location on.
    com.google.android.gms.location.e.d.a(googleApiClient, settingsBuilder.a()).setResultCallback(locationSettingsCallback);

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

        // The last known location seeds the reference position used to unwrap base station
        // coordinates. It may be null right after boot.
        lastLocation = com.google.android.gms.location.e.b.a(googleApiClient);
        startFusedUpdates();

    } else Log.e("onConnected (gApi)", "ACCESS_FINE_LOCATION permission not granted");

    if ( lastLocation != null ) {

        cdmaRefLat = lastLocation.getLatitude();
        cdmaRefLon = lastLocation.getLongitude();
        lastFixTime = lastLocation.getTime();

        if ( debugLogging ) Log.w("onConnected (gApi)", "LastLocation: Lat " + cdmaRefLat  + " Lng " + cdmaRefLon + " " + formatTime(lastFixTime));

    } else Log.e("onConnected (gApi)", "mLastLocation is null");

}  // end onConnected

//...................................................................................................................

protected void startFusedUpdates()
{

    if (debugLogging) Log.v("CellTracker", "start FusedLocation updates");

    if ( getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {

        com.google.android.gms.location.e.b.a(googleApiClient, locationRequest, fusedLocationListener);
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
        cellText = null;

        gpsFix = providerName.compareTo("gps") == 0;
        fusedFix = providerName.compareTo("fused") == 0;
        networkFix = providerName.compareTo("network") == 0;
        cellFixFlag = providerName.compareTo("cell") == 0;  //  Google CDMA tower location?
        // Any provider name other than the four listed is treated as wifi.
        wifiFix = !( gpsFix || fusedFix || networkFix || cellFixFlag );  // any other provider name is taken as wifi

        cdmaRefLat = newLocation.getLatitude();  // actually a double
        cdmaRefLon = newLocation.getLongitude();

        gdtTime = newLocation.getTime();

        // -1 marks an absent value for altitude, accuracy, speed and bearing. A real altitude can
        // also be negative, so the check for altitude >= 0 below treats those fixes as missing
        // altitude.
        altitude = -1.0d;
        if (newLocation.hasAltitude()) altitude = newLocation.getAltitude();  // can be negative

        accuracy = -1.0f;
        if (newLocation.hasAccuracy()) accuracy = newLocation.getAccuracy();

        speed = -1.0f;
        if (newLocation.hasSpeed()) speed = newLocation.getSpeed();

        bearing = -1.0f;
        if (newLocation.hasBearing()) bearing = newLocation.getBearing();

        if ( debugLogging ) Log.v(locSource, providerName + " " + cdmaRefLat  + " " + cdmaRefLon + " acc " + accuracy + " alt " + altitude + " vel " + speed + " bea " + bearing);

        if ( gpsFix || fusedFix ) {

            // log if only if the motion exceeds some threshold

            if (cdmaRefLat == lastLoggedLat && cdmaRefLon == lastLoggedLon) {
                distanceMoved = 0.0d;
            } else distanceMoved = distanceMeters(lastLoggedLat, lastLoggedLon, cdmaRefLat, cdmaRefLon);  // compare thresholds to lat and lon differences

            // A fix that moved less than a tenth of its reported accuracy is dropped. This happens
            // at most 8 times in a row, and only when the previous accepted fix also came from gps
            // or fused. For example, with an accuracy of 30 m, a move of 2 m is ignored but a move
            // of 4 m is logged. The post-increment counts this attempt even when the accuracy test
            // fails, because the && short-circuits only after the distance test.
            if (distanceMoved < accuracy / 10.0f && ignoredUpdates++ < 8 && (lastWasGps || lastWasFused)) {  // occasional if old provider was gps

                if ( debugLogging ) Log.w(locSource, "Ignoring location update " + Math.round(distanceMoved * 100.0d) / 100.0d + " < " + accuracy + "/10 " + ignoredUpdates + " (" + Math.round((cdmaRefLat - lastLoggedLat) * 10000000.0d) + ", " + Math.round((cdmaRefLon - lastLoggedLon) * 10000000.0d) + ") * 1E-7 degrees");
                // The early return skips the lastWasGps / lastWasFused update below. That way a
                // run of ignored fixes still counts as following a gps or fused fix.
                return;

            }

            // Only accepted fixes move the reference point. Small steps therefore accumulate until
            // they pass the threshold.
            lastLoggedLat = cdmaRefLat;
            lastLoggedLon = cdmaRefLon;
            ignoredUpdates = 0;

            showCellLine(true);

            // The GPS line is shown only when at least one of altitude, accuracy or speed carries
            // a value.
            if (altitude >= 0.0d || accuracy >= 0.0f || speed >= 0.0f) showGpsLine(true);

            // log the point to the GNSS file (whole numbers are written as int)

            if (firstFixSeen && gpsStream != null) {

                StringBuilder stringBuilder = new StringBuilder(128);
                stringBuilder.append("GNSS LL ").append(formatTime(gdtTime));
                stringBuilder.append(" ").append(formatLatLon(cdmaRefLat,cdmaRefLon));
                // Whole numbers are written without a fractional part. Absent values therefore
                // appear as -1.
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

            }  // end if firstFixSeen and gpsStream not null

        } else {

            if (debugLogging) {

                String singleLine1 = networkFix ? "network" : (wifiFix ? "wifi" : (cellFixFlag ? "cell" : "UNKNOWN"));

                singleLine1 = singleLine1 + " " + cdmaRefLat + " " + cdmaRefLon + " acc " + accuracy + " deltaT " + (gdtTime - lastUpdateTime);
                Log.v(locSource, singleLine1 + " (Location Listener)");

            }

        }  // end if not a GPS or fused update

        // update the location values (warning: don't reset if update was ignored)

        lastWasGps = gpsFix;
        lastWasFused = fusedFix;
        mapTypeFor(false, cellType);

        if ( decimalCoords ) updateLogState(2);

        if ( fileLogging && logStream != null ) {

            // The trigger records which provider produced the fix. Gps is checked first, and fused
            // last among the known names.
            writeCellRow(gpsFix ? LogTrigger.GPS : (wifiFix ? LogTrigger.WIFI : (networkFix ? LogTrigger.NETWORK : (cellFixFlag ? LogTrigger.CELL : (fusedFix ? LogTrigger.FUSED : LogTrigger.NOREASON)))));

        }

        if (centerMap) recenterMap(locSource, cdmaRefLat,cdmaRefLon);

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

    if (!connectOnStart && locationManager != null && gpsEnabled) {

        if (getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            locationManager.removeUpdates(locationListener);
            gpsEnabled = false;

        } else Log.e("shutDown", "ACCESS_FINE_LOCATION permission not granted");

    }

    // Unregistering is gated on firstFixSeen, as registering was. If that flag changes while a
    // listener is registered, the listener stays registered.
    if ( locationManager != null && firstFixSeen && gnssListenerRegistered ) {  // unregister whatever was registered

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {

            locationManager.unregisterGnssStatusCallback(gnssCallback);

        } else locationManager.removeGpsStatusListener(gpsStatusListener);

        gnssListenerRegistered = false;

    }

}  // end stopListeners

//-------------------------------------------------------------------------------------------------------------------

private void playTone(int toneType, int durationMillis)
{

    // A tone plays only when sound is on and the generator was created in onResume.
    if ( soundEnabled && toneGenerator != null ) toneGenerator.startTone(toneType, durationMillis);

}  // end playTone

//-------------------------------------------------------------------------------------------------------------------
//  rebuild the base station coordinates from the reference location and the 16-bit endings packed in bsCell
//-------------------------------------------------------------------------------------------------------------------

private Pair<Integer, Integer> correctBaseStation(int bsCell, double cdmaLat, double cdmaLon)
{

    Pair<Integer, Integer> result;

    // A zero packed value or a reference at exactly (0, 0) means there is nothing to correct
    // against. The result is then the sentinel pair (0, 0).
    if ( bsCell == 0 || ( cdmaLat == 0.0d && cdmaLon == 0.0d) ) result = Pair.create(0,0);
    else {

        int tempLat = toRoundedScale(cdmaLat);
        int tempLon = toRoundedScale(cdmaLon);

        // low 16 bits carry the latitude ending, high 16 bits the longitude ending

        int correctedLat = unwrapCoordinate(tempLat, 0xffff & bsCell);
        // The unsigned shift keeps the longitude ending in the range 0..0xFFFF even when bit 31 of
        // bsCell is set. A signed shift would sign-extend and corrupt the merge.
        int correctedLon = unwrapCoordinate(tempLon, bsCell >>> 16);

        if (debugLogging) Log.w("sgxLocationFix", "Corrected bsLat " + correctedLat + "  corrected bsLon " + correctedLon);

        result = Pair.create(correctedLat, correctedLon);

    }

    return result;

}  // end correctBaseStation

//-------------------------------------------------------------------------------------------------------------------

private int unwrapCoordinate(int refDegrees1e7, int cdmaBaseDegrees1e7)
{

    // Keeps the upper bits of the rounded reference coordinate and puts the 16-bit ending from the
    // base station into the low bits. For example, a reference of 0x1234ABCD with an ending of
    // 0x0010 merges to 0x12340010.
    int mergedCoordinate = ( ~0xffff & refDegrees1e7 ) | cdmaBaseDegrees1e7;
    // This is the distance between the merged value and the reference, in the same 1e-7 degree
    // units. It is the baseline that the neighbouring block must beat.
    int currentDiff = Math.abs(mergedCoordinate - refDegrees1e7);
    int testCoordinate;

    // take the neighbouring 0x10000 block instead if it lies closer to the reference

    if (mergedCoordinate < refDegrees1e7) {

        // For example, with a reference of 0x1234FFF0 and an ending of 0x0005, the merge gives
        // 0x12340005, which is 0xFFEB below the reference. Adding 0x10000 gives 0x12350005, only
        // 0x15 above it, so that value is returned.
        testCoordinate = mergedCoordinate + 0x10000;
        if (Math.abs(testCoordinate - refDegrees1e7) < currentDiff) return testCoordinate;

    } else {

        // This is the mirror case. An ending just under 0xFFFF with a reference just past a block
        // boundary belongs to the block below.
        testCoordinate = mergedCoordinate - 0x10000;
        if (Math.abs(testCoordinate - refDegrees1e7) < currentDiff) return testCoordinate;

    }

    // Ties and equal distances keep the merged value, since only a strictly smaller difference
    // switches blocks.
    return mergedCoordinate;

}  // end unwrapCoordinate

//-------------------------------------------------------------------------------------------------------------------
//  INT BINARY  SEARCH (original value, sorted int array, array length) - return the index where the value was found, or -1
//-------------------------------------------------------------------------------------------------------------------

private int binarySearch(int searchValue, int[] intArray, int arrayLength)
{

    // Stays -1 when the array is null, the length is 0, or the value is absent.
    int result = -1;
    boolean notFound = true;

    // arrayLength, not intArray.length, bounds the search, so only the first arrayLength entries
    // are searched. Those entries must be sorted in ascending order. With duplicates, any one
    // matching index may be returned.
    if (intArray != null && arrayLength != 0) {

        int loIndex = 0;
        int hiIndex = arrayLength - 1;

        while (loIndex <= hiIndex && notFound) {

            // The sum cannot overflow for any index of a Java array, because both indices are
            // below Integer.MAX_VALUE / 2 only when the length is. For very large lengths the sum
            // could exceed int range.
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

}  // end CellTracker class

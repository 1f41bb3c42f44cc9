package com.example.myandroid;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.Keep;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.c;
import com.google.android.gms.maps.e;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.d;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

public class CellTracker extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, e {

  private static boolean debugLogging = false;
  private static int restartCount = 0;
  private static boolean connectOnStart = false;

  private static boolean fileLoggingEnabled = false;
  private static boolean exiting = false;
  private static boolean fileLogging = true;
  private static boolean firstFixSeen = true;
  private static boolean autoRecenter = true;
  private static boolean soundEnabled = false;
  private static boolean circlesEnabled = false;
  private static boolean debugLogging2 = false;
  private static double cdmaRefLat = 0.0;
  private static double cdmaRefLon = 0.0;

  public static File baseDir = null, appDir = null, cellDir = null, gpsDir = null, crashDir = null;
  private String cellFileName;
  private String gpsFileName;

  private boolean centerMap = true;
  private double mmapLatitude;
  private double mmapLongitude;
  private int mmapResult;
  private int sectorDigit;


  private boolean satelliteView = false;
  private boolean terrainView = false;
  private int cellLineCount = 0;
  private int dataCountD = 0;
  private int dataCountP = 0;
  private int dataCountQ = 0;
  private int dataCountR = 0;

  private c googleMap = null;
  private ActionBar actionBar;
  Menu optionsMenu;

  private TelephonyManager telephonyManager = null;

  private FileOutputStream logStream = null;
  private FileOutputStream gpsStream = null;

  private static final String[] spinnerFrames = {" |", " /", " -", " \\"};

  DecimalFormat coordFormat = new DecimalFormat("##0.00000");

  private Handler handler = null;
  private ToneGenerator toneGenerator = null;
  private Method networkTypeNameMethod = null;
  private Method networkClassMethod = null;

  d currentMarker = null;
  d cellMarker = null;
  CircleOptions circleOptions = new CircleOptions();
  com.google.android.gms.maps.model.c accuracyCircle2 = null;

  private Runnable exitRunnable = () -> {
    System.runFinalization();
    Runtime.getRuntime().exit(0);
  };

  String mmapUrl = "https://www.google.com/glm/mmap";

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (debugLogging) Log.i("onPrepareOptionsMenu", "in [onPrepareOptionsMenu()]...");
    menu.findItem(R.id.menuSatellite).setChecked(satelliteView);
    menu.findItem(R.id.menuTerrain).setChecked(terrainView);
    menu.findItem(R.id.menuCenter).setChecked(centerMap);
    menu.findItem(R.id.menuCell).setChecked(fileLogging);
    menu.findItem(R.id.menuGps).setChecked(firstFixSeen);
    menu.findItem(R.id.menuForceGPS).setChecked(!connectOnStart);
    menu.findItem(R.id.menuSound).setChecked(soundEnabled);
    menu.findItem(R.id.menuAirplane).setChecked(isAirplaneModeOn(this));
    menu.findItem(R.id.menuDebug).setChecked(debugLogging2);
    menu.findItem(R.id.menuTimingAdvance).setChecked(circlesEnabled);
    menu.findItem(R.id.menuDebug).setVisible(debugLogging);
    super.onPrepareOptionsMenu(menu);
    return true;
  }

  private void saveLogs() {
    // Each file is closed and then reopened under the same prefix, so logging continues after a
    // save, and the toast reports the line count of the file just closed.
    if (fileLogging && logStream != null) writeCellRow(LogTrigger.SAVE);
    if (logStream != null) {
      closeCellFile();
      showToast("Saved: " + cellDir + File.separator + cellFileName + " with " + cellLineCount + " lines", Toast.LENGTH_LONG,
          7);
      openCellFile("cell");
    }
    if (gpsStream != null) {
      closeGpsFile();
      showToast("Saved: " + gpsDir + File.separator + gpsFileName + " with " + dataCountD + " lines", Toast.LENGTH_LONG,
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
    // The post-increment compares the old count, so the debug toggle flips on the fourth tap and
    // on every tap after it. The count is static and is never reset here.
    if (restartCount++ >= 3) {
      debugLogging = !debugLogging;
      invalidateOptionsMenu();
      // The item is also set directly because invalidateOptionsMenu only rebuilds the menu later.
      optionsMenu.findItem(R.id.menuDebug).setVisible(debugLogging);
    }
    fetchPublicIp();
    showToast(versionString(), Toast.LENGTH_LONG, -1);
  }

  @Keep
  public void onMenuSatellite(MenuItem item) {
    satelliteView = !item.isChecked();
    item.setChecked(satelliteView);
    googleMap.a(mapTypeFor(satelliteView, terrainView));
  }

  @Keep
  public void onMenuTerrain(MenuItem item) {
    terrainView = !item.isChecked();
    item.setChecked(terrainView);
    googleMap.a(mapTypeFor(satelliteView, terrainView));
  }

  private void recenterMap(String from, double lat1, double lon1) {
    // A point at exactly 0,0 is treated as no fix, so the map is not moved.
    if (lat1 != 0.0 || lon1 != 0.0) {
      LatLng recenterPoint = new LatLng(lat1, lon1);
      if (debugLogging) Log.v(from, "recenterPoint LatLng " + recenterPoint);
      googleMap.a(com.google.android.gms.maps.b.a(recenterPoint));
    }
  }

  @Keep
  public void onMenuCenter(MenuItem item) {
    centerMap = !item.isChecked();
    item.setChecked(centerMap);
    if (centerMap) {
      recenterMap("onMenuCenter", cdmaRefLat, cdmaRefLon);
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
    firstFixSeen = !item.isChecked();
    item.setChecked(firstFixSeen);
    if (firstFixSeen) {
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
      // The tone generator is created lazily once and kept when sound is turned off.
      if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
    }
  }

  @Keep
  public void onMenuDebug(MenuItem item) {
    debugLogging2 = !item.isChecked();
    item.setChecked(debugLogging2);
    refreshDebugInfo();
  }

  @Keep
  public void onMenuTimingAdvance(MenuItem item) {
    circlesEnabled = !item.isChecked();
    item.setChecked(circlesEnabled);
    // Overlays are cleared on both on and off, so turning the option on starts from a blank map.
    clearOverlays();
    if (circlesEnabled) {
      startConnectivityTest();
    }
  }

  /**
   * connectOnStart holds the inverse of the item's check state, which matches onPrepareOptionsMenu
   * showing !connectOnStart. The change only takes effect after a restart.
   */
  @Keep
  public void onMenuForceGPS(MenuItem item) {
    connectOnStart = item.isChecked();
    item.setChecked(!connectOnStart);
    showToast("Changing location services requires restart " + (connectOnStart ? "(Fused)" : "(GPS)"), Toast.LENGTH_LONG, -1);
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
    // Without Play services the About text is shown instead. Otherwise the notice is posted 1 s
    // later so the "may take a while" toast is shown first.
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

  /**
   * The cell row is written before its file is closed, and both files are closed before saveState.
   * With a message, exit is delayed 10 s so the toast can be seen; without one, the process ends
   * at once.
   */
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
    // Trimming happens only when a dot exists and is not the last character; "a.b.C" gives "C",
    // and "abc." is returned unchanged.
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
      case 0:
        return "Out of service";
      case 1:
        return "Temporarily unavailable";
      case 2:
        return "Available";
      default:
        return "unknown " + serviceStatus;
    }
  }

  private String networkTypeName(int networkType) {
    if (networkTypeNameMethod != null) {
      try {
        String decoded = (String) networkTypeNameMethod.invoke(telephonyManager, networkType);
        // Prefixes are removed so the label stays short; for example, "EvDo rev. A" becomes "EvDo
        // A".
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
    // NETWORK_TYPE_UNKNOWN is replaced with the telephony manager's current type, so the answer
    // can depend on live state rather than the argument.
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
        // The reflected method gives a 0-based class ordinal; adding 1 turns it into a generation,
        // so ordinal 2 becomes 3.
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
    // All-zero mnc, tacl and cid mean no usable cell, so null is returned. Callers that log or
    // concatenate the id must allow for null.
    if (mnc == 0 && tacl == 0 && cid == 0) {
      if (debugLogging) Log.e("makeIdentity", mnc + ":" + tacl + ":" + cid);
      return null;
    }
    // Only network kinds 1, 2 and 4 are formatted; any other value returns "error". The CDMA form
    // leaves out mcc.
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
    if (debugLogging) Log.d("requestMmapLocation", id);
    mmapLongitude = 0.0;
    mmapLatitude = 0.0;
    // Reject missing or placeholder cell identities
    if (mnc <= 0 || tacl <= 0 || cid <= 0
        || tacl == 65535 || cid == 65535
        || cid == 268435455 || tacl == 2147483647 || cid == 2147483647) {
      if (debugLogging) Log.w("requestMmapLocation", "Bad cell ID " + id);
      mmapResult = 9;
      showMmapLine(mmapResult, networkType);
      showCircleMarker(false, sectorDigit, id, cid);
    } else if (cid == dataCountR && tacl == dataCountQ && mnc == dataCountP) {
      if (debugLogging) Log.w("requestMmapLocation", "Ignoring repeated MMAP request " + id);
    } else {
      // The identity is recorded before the request starts, so a repeat that arrives while the
      // request is still running is also dropped, even if that request later fails.
      dataCountP = mnc;
      dataCountQ = tacl;
      dataCountR = cid;
      // The request runs on a new thread because network I/O is not allowed on the main thread.
      // Each nested catch maps its exception to an mmapResult through errorCodeFor, so a failure
      // at any stage still reaches the UI post.
      Runnable runnable = () -> {
        try {
          URL url = new URL(mmapUrl);
          HttpURLConnection connection = (HttpURLConnection) url.openConnection();
          try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            // Chunk length 0 selects the default chunk size, so the body is streamed without a
            // known Content-Length.
            connection.setChunkedStreamingMode(0);
            try (OutputStream outputStream = connection.getOutputStream()) {
              if (debugLogging2) logRequest(connection);
              writeMmapData(outputStream, mcc, mnc, tacl, cid, networkType);
              if (debugLogging2) logHeaders(connection);
              if (debugLogging2) logResponse(connection);
              // The input stream is opened only after the body has been written, which keeps the
              // HTTP write-then-read order.
              try (InputStream reply = connection.getInputStream()) {
                if (debugLogging2) logResponse(connection);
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
        // mmapResult is a field written by the worker thread and read in this posted runnable, so
        // its value can change if another request finishes in between. Map and log updates run on
        // the handler's thread.
        handler.post(() -> {
          showMmapLine(mmapResult, networkType);
          showCircleMarker(mmapResult == 0, sectorDigit, id, cid);
          if (fileLogging && logStream != null) writeCellRow(LogTrigger.MMAP);
        });
      };
      new Thread(runnable).start();
    }
  }
}

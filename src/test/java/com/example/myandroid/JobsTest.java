/*
 * Checks logging, battery handling, airplane mode, settings persistence, touches, the dimmer and
 * the my-location button, by sending Phone events and reading the cell and gps logs, toasts,
 * screen lines, the window and Robolectric shadows. Every test begins with startGranted. Some also
 * drive the ActivityController directly to pause, resume or recreate the activity.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 7, 10, 11, 15, 16 and 17: logging, battery, airplane mode, settings, the screen, my location. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    final Phone phone = new Phone();

    /**
     * Counts the cell log rows holding the trigger as a whole comma-separated field.
     */
    long rows(String trigger) throws Exception {
        return Phone.log("cell").stream().filter(row -> row.contains("," + trigger + ",")).count();
    }

    @Test
    public void logsACsvRowForEachTriggerAndSaves() throws Exception {
        phone.startGranted(null);
        phone.event("fix gps 47.6101 -122.3421 8");
        phone.event("touch");
        phone.event("touch");
        List<String> cell = Phone.log("cell");
        // The header lists the CSV columns and ends with the app version.
        assertTrue(cell.get(0).startsWith("id,source,mUTC,connection,c_dt,MCC,MNC,LAC,CID,PSC,SID,NID,BID,"));
        assertTrue(cell.get(0).endsWith(",mmap_Lat,mmap_Lon,mmap_Accuracy,ARFCN,BSIC,TA,2.3.531"));
        // Row ids count up from 0 and are written first on each row.
        assertEquals(0, cell.get(1).indexOf("0,Resume,"));
        assertEquals(0, cell.get(2).indexOf("1,Pause,"));
        assertEquals(1, rows("GPS"));
        // The first touch logs a row, but a second touch straight after it does not.
        assertEquals("a touch right after a touch writes no row", 1, rows("Touch"));
        assertTrue(Phone.log("gps").get(0).startsWith("GNSS LL "));
        // Save writes the cell and gps files and toasts each one. The cell file holds 6 lines and
        // the gps file 1.
        phone.event("menu Save");
        List<String> toasts = phone.toasts();
        assertTrue(toasts.get(toasts.size() - 2), toasts.get(toasts.size() - 2).matches("Saved: .*/CellTracker/cell/cell_\\d+_\\d+\\.csv with 6 lines"));
        assertTrue(toasts.get(toasts.size() - 1).matches("Saved: .*/CellTracker/gps/gps_\\d+_\\d+\\.txt with 1 lines"));
        // After saving, the cell log starts again with a fresh header.
        assertTrue("reopened", Phone.log("cell").get(0).startsWith("id,source,"));
    }

    @Test
    public void batteryLineAndTheListenersStoppedAndStartedAgain() throws Exception {
        phone.startGranted(null);
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // The battery event gives the level and the temperature. The voltage is shown as 3.85 V in
        // every case here.
        phone.event("battery 76 31.5");
        assertTrue(phone.shows(9).startsWith("BAT 76% 3.85 V 31.5 C Li-ion"));
        phone.event("battery 60 30");
        assertTrue(phone.shows(9).startsWith("BAT 60% 3.85 V 30 C Li-ion"));
        phone.event("battery low");
        assertTrue(phone.toasts().contains("Exiting: Battery low"));
        // A low battery removes every location listener.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        phone.event("battery okay");
        // "battery okay" registers the GPS listener again.
        assertFalse(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void airplaneModeReadsThePhoneTypeAndSimAgain() throws Exception {
        phone.startGranted(null);
        phone.event("data connected 3");
        assertTrue(phone.shows(10), phone.shows(10).startsWith("3G 310:260 (SIM)"));
        // The phone type and SIM operator change in the shadow telephony service. The app reads
        // them again only on the airplane event.
        phone.phone().setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        phone.phone().setSimOperator("311480");
        phone.event("airplane on");
        assertTrue(phone.toasts().contains("AIRPLANE_MODE ON"));
        phone.event("data connected 3");
        // The operator 311480 is shown split as 311:480.
        assertTrue(phone.shows(10), phone.shows(10).startsWith("3G 311:480 (SIM)"));
        // Later data rows carry CDMA as their connection.
        assertTrue(Phone.log("cell").get(Phone.log("cell").size() - 1).matches("\\d+,Data,\\d+,CDMA,.*"));
    }

    @Test
    public void settingsKeptInPreferencesAndInstanceState() throws Exception {
        phone.startGranted(null);
        phone.event("menu Satellite");
        // Pausing writes the settings to the CellTracker shared preferences.
        phone.controller.pause();
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("CellTracker", Context.MODE_PRIVATE);
        assertTrue(preferences.getBoolean("Satellite", false));
        // Terrain is written straight into the preferences. The resume reads it back, and the menu
        // then shows it checked.
        preferences.edit().putBoolean("Terrain", true).commit();
        phone.controller.resume();
        phone.app.onPrepareOptionsMenu(phone.app.optionsMenu);
        assertTrue(phone.app.optionsMenu.findItem(R.id.menuTerrain).isChecked());

        Bundle state = new Bundle();
        // The saved bundle holds both settings.
        phone.controller.saveInstanceState(state);
        assertTrue(state.getBoolean("Satellite") && state.getBoolean("Terrain"));
        // This turns Satellite off in the running activity only. The bundle keeps the saved value.
        phone.event("menu Satellite");
        ActivityController<CellTracker> again = Robolectric.buildActivity(CellTracker.class).create(state);
        // Idling the main looper runs posted work, so the new map is set up before its type is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = ((SupportMapFragment) again.get().getFragmentManager().findFragmentById(R.id.map)).map();
        // Satellite and Terrain together give MAP_TYPE_SATELLITE, as in MenuTest.
        assertEquals("satellite and terrain restored from the saved state", GoogleMap.MAP_TYPE_SATELLITE, map.mapType);
    }

    @Test
    public void touchesLongClicksAndTheDimmer() throws Exception {
        phone.startGranted(null);
        phone.event("lte 310 260 7033 17811 301 5230 99 -95 -11 12 9 4");
        long cellRows = rows("CellInfo");
        phone.event("touch");
        assertEquals(1, rows("Touch"));
        phone.event("wait 2");
        // Two seconds of waiting fetch the cells again, which adds CellInfo rows.
        assertTrue("cells fetched", rows("CellInfo") > cellRows);
        // A negative brightness leaves the window at the system default.
        assertTrue(phone.app.getWindow().getAttributes().screenBrightness < 0);
        phone.event("wait 60");
        // After 60 s with no touch the window is dimmed to brightness 0.
        assertEquals(0f, phone.app.getWindow().getAttributes().screenBrightness, 0);

        // Long-click 2 hides the action bar and long-click 3 shows it again.
        phone.event("longclick 2");
        assertFalse(phone.app.getActionBar().isShowing());
        phone.event("longclick 3");
        assertTrue(phone.app.getActionBar().isShowing());
        phone.event("touch");
        // Long-click 10 dims the window at once, even right after a touch.
        phone.event("longclick 10");
        assertEquals(0f, phone.app.getWindow().getAttributes().screenBrightness, 0);
    }

    @Test
    public void myLocationButtonToastsThePositionAndRecentres() throws Exception {
        phone.startGranted(null);
        // Turning Center off stops fixes from moving the map, so the target latitude stays 0.
        phone.event("menu Center");
        phone.event("fix gps 47.6101 -122.3421 8");
        assertEquals(0, phone.map().target.latitude, 0);
        // The button toasts the last fix with five decimals and recentres the map on it.
        phone.event("mylocation");
        assertTrue(phone.toasts().get(phone.toasts().size() - 1).startsWith("(47.61010 -122.34210)\n"));
        assertEquals(47.6101, phone.map().target.latitude, 1e-9);
    }
}

/*
 * Checks each options menu item by sending "menu <title>" events and then reading the map, the
 * logs, toasts, item visibility, the action bar and started activities. checked refreshes an
 * item's state before reading it.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.Menu;
import com.google.android.gms.maps.GoogleMap;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 14: each item of the options menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    final Phone phone = new Phone();

    boolean checked(int id) {
        Menu menu = phone.app.optionsMenu;
        // onPrepareOptionsMenu has to run first, so that isChecked reflects the app's current
        // settings.
        phone.app.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    @Test
    public void mapItems() throws Exception {
        phone.startGranted(null);
        phone.event("menu Satellite");
        // Satellite alone gives the hybrid map. Adding Terrain gives the satellite map.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, phone.map().mapType);
        phone.event("menu Terrain");
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, phone.map().mapType);
        // Center starts on, so the first toggle turns it off. The second turns it back on and
        // recentres on the last fix.
        phone.event("menu Center");
        phone.event("fix gps 47.6101 -122.3421 8");
        assertEquals("not centred", 0, phone.map().target.latitude, 0);
        phone.event("menu Center");
        assertEquals(47.6101, phone.map().target.latitude, 1e-9);
        phone.event("menu Timing advance");
        phone.event("lte 310 260 7033 17811 301 5230 99 -95 -11 12 9 4");
        assertEquals(1, phone.map().circles.size());
        phone.event("menu Timing advance");
        // Turning Timing advance off clears the rings already drawn.
        assertTrue("rings cleared", phone.map().circles.isEmpty());
        assertFalse(checked(R.id.menuTimingAdvance));
    }

    @Test
    public void logItems() throws Exception {
        phone.startGranted(null);
        File cells = new File(android.os.Environment.getExternalStorageDirectory(), "CellTracker/cell");
        // Turning the cell log off closes it, so the touch that follows writes no row.
        phone.event("menu Cell log");
        assertFalse(checked(R.id.menuCell));
        phone.event("touch");
        assertFalse("closed", Phone.log("cell").stream().anyMatch(row -> row.contains(",Touch,")));
        phone.event("menu GPS log");
        assertFalse(checked(R.id.menuGps));
        phone.event("fix gps 47.6101 -122.3421 8");
        // With the GPS log off, a fix writes nothing to the gps log.
        assertTrue(Phone.log("gps").isEmpty());
        phone.event("menu Cell log");
        phone.event("menu GPS log");
        // Once both logs are back on, this fix starts both files, each with its own first line.
        phone.event("fix gps 47.6201 -122.3421 8");
        assertTrue(Phone.log("cell").get(0).startsWith("id,source,mUTC,"));
        assertTrue(Phone.log("gps").get(0).startsWith("GNSS LL "));
        phone.event("menu Sound");
        assertTrue(checked(R.id.menuSound));
    }

    @Test
    public void messageItems() throws Exception {
        phone.start(null);
        phone.event("menu Force GPS");
        // Force GPS only toasts that a restart is needed, naming the fused provider.
        assertTrue(phone.toasts().contains("Changing location services requires restart (Fused)"));
        phone.event("menu About");
        assertTrue(phone.toasts().contains("CellTracker Version 2.3.531 (531)  (release)"));
        assertFalse(phone.app.optionsMenu.findItem(R.id.menuDebug).isVisible());
        // The Debug item is hidden until Version has been tapped four times.
        for (int tap = 0; tap < 4; tap++) phone.event("menu Version");
        assertEquals("Version 2.3.531 (531)  (release)", phone.toasts().get(phone.toasts().size() - 2));
        // The fourth tap adds (DBG) to the version toast and makes Debug visible.
        assertEquals("Version 2.3.531 (531)  (release) (DBG)", phone.toasts().get(phone.toasts().size() - 1));
        assertTrue(phone.app.optionsMenu.findItem(R.id.menuDebug).isVisible());
        phone.event("menu Debug");
        assertTrue(checked(R.id.menuDebug));
        phone.event("menu Flush");
        // Flush hides the action bar.
        assertFalse(phone.app.getActionBar().isShowing());
        phone.event("menu Legal");
        assertTrue(phone.toasts().contains("This may take a while..."));
        // The Legal dialog appears only after the "may take a while" toast and one second of
        // waiting.
        phone.event("wait 1");
        assertEquals("Legal Notice", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        phone.event("menu Airplane");
        // Airplane opens the system airplane mode settings.
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(phone.app).getNextStartedActivity().getAction());
    }
}

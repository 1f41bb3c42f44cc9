/*
 * Checks the first screen, the permission request made at start, and how the app reacts when the
 * user grants or refuses permissions. start leaves the permission request unanswered, and the test
 * then sends the answer as a permission event. The checks read screen lines, the map, the menu,
 * toasts and the location and telephony shadows.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the start, and the permissions' answers. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    final Phone phone = new Phone();

    @Test
    public void startsWithItsScreen() throws Exception {
        phone.start(null);
        for (int n = 1; n <= 11; n++) phone.shows(n);
        assertEquals("Waiting for Godot...", phone.shows(4));
        assertTrue(phone.map().myLocationEnabled == false && phone.map().zoom == 11f);
        // The options menu has 16 items, and the action bar hides the title.
        assertEquals(16, phone.app.optionsMenu.size());
        assertEquals(0, phone.app.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        // The three permissions are requested together, in this order.
        assertEquals(Arrays.asList("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.WRITE_EXTERNAL_STORAGE"), Arrays.asList(shadowOf(phone.app).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void grantedLocationStartsTheListenersAndRefusedTurnsItOff() throws Exception {
        phone.start(null);
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // Refusing fine location and storage leaves no location listener and no telephony listener
        // registered, and toasts one message for each.
        phone.event("permission deny ACCESS_FINE_LOCATION WRITE_EXTERNAL_STORAGE");
        assertTrue(phone.toasts().contains("You must grant ACCESS_FINE_LOCATION permission to get fine location"));
        assertTrue(phone.toasts().contains("You should grant WRITE_EXTERNAL_STORAGE permission to write log files"));
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).getListener());

        // Granting all three registers GPS and network listeners, turns on the map's my-location
        // layer and writes a Resume row with id 0.
        phone.event("permission grant ACCESS_COARSE_LOCATION ACCESS_FINE_LOCATION WRITE_EXTERNAL_STORAGE");
        assertFalse(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertFalse(shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        assertTrue(phone.map().myLocationEnabled);
        assertTrue(Phone.log("cell").get(1).startsWith("0,Resume,"));
    }
}

package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.TextView;
import com.google.android.gms.maps.SupportMapFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsWithItsScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<CellTracker> controller = Robolectric.buildActivity(CellTracker.class).setup();
        CellTracker activity = controller.get();
        for (int id : new int[]{R.id.txt_message_1, R.id.txt_message_2, R.id.txt_message_3, R.id.txt_message_4,
                R.id.txt_message_5, R.id.txt_message_6, R.id.txt_message_7, R.id.txt_message_8, R.id.txt_message_9,
                R.id.txt_message_10, R.id.txt_message_11}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals(activity.getString(R.string.Godot), ((TextView) activity.findViewById(R.id.txt_message_4)).getText().toString());
        SupportMapFragment fragment = (SupportMapFragment) activity.getFragmentManager().findFragmentById(R.id.map);
        assertTrue(fragment.map().myLocationEnabled);
        assertEquals(16, activity.optionsMenu.size());
    }
}

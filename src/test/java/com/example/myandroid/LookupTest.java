package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 8 and 9: the tower lookup and the IP line, against the lookup server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LookupTest {
    final Phone phone = new Phone();

    @Test
    public void towerLookupFoundNotFoundRefusedAndRepeated() throws Exception {
        // With this file the server can answer for cell 7033:17811.
        phone.startGranted(new File("stubs/phone/cells.csv"));
        phone.event("lte 310 260 7033 17811 301 5230 99 -95 -11 12 9 4");
        assertTrue(phone.shows(7), phone.shows(7).startsWith("MMAP 47.62050 -122.34930 s 1200"));
        Marker marker = phone.map().markers.get(0);
        Circle accuracy = phone.map().circles.get(0);
        assertEquals("LTE: 310:260 7033:17811", marker.title);
        assertEquals(47.6205, accuracy.center.latitude, 1e-9);
        assertEquals(1200, accuracy.radius, 0);
        // The found position and the 1200 accuracy are written as an Mmap row.
        assertTrue(Phone.log("cell").stream().anyMatch(row -> row.matches("\\d+,Mmap,.*,47.62050,-122.34930,1200,.*")));

        phone.event("lte 310 260 7033 17811 301 5230 99 -95 -11 12 9 4");
        // Repeating the cell sends no second request.
        assertEquals("the same cell is asked once", 1, phone.server.mmapRequests);

        phone.event("lte 310 260 7033 17812 301 5230 99 -95 -11 12 9 4");
        assertTrue(phone.shows(7), phone.shows(7).startsWith("MMAP NOT FOUND for LTE 310:260 7033:17812"));
        // Not finding the cell removes the earlier marker and circle.
        assertTrue(phone.map().markers.isEmpty() && phone.map().circles.isEmpty());

        phone.event("gsm 310 260 1234 65535 512 33 -73 0 3");
        assertTrue(phone.shows(7), phone.shows(7).startsWith("MMAP IDLE for GSM"));
        assertEquals("a bad cell id is not sent", 2, phone.server.mmapRequests);
    }

    @Test
    public void ipLineShowsTheAddressTheServerAnswered() throws Exception {
        phone.start(null);
        assertTrue(phone.shows(8), phone.shows(8).matches("IP \\S+ 127.0.0.1 ."));
    }
}

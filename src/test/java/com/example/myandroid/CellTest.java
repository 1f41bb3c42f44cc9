/*
 * Runs the app through Phone's scripted events under Robolectric and checks how each radio report
 * turns into numbered screen lines (read with shows), map markers and circles, and rows in the
 * cell CSV log (read with Phone.log). Every test calls startGranted before sending events, so the
 * listeners are registered and the log is open. A cell or base id shown in parentheses is that id
 * in hex: 17811 appears as 0x4593, 50123 as 0xC3CB and 3077 as 0x0C05.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2, 3, 4, 12 and 13: the radio's reports as lines, map overlays and CSV rows. */
@RunWith(RobolectricTestRunner.class)
public class CellTest {
    /**
     * JUnit makes a new test instance for each method, so each test drives its own Phone.
     */
    final Phone phone = new Phone();

    /**
     * Scans the cell log from its last row back to find the newest row holding the trigger as a
     * whole comma-separated field.
     */
    String lastRow(String trigger) throws Exception {
        List<String> rows = Phone.log("cell");
        // The loop stops before index 0, so the header row is never matched.
        for (int i = rows.size() - 1; i > 0; i--) if (rows.get(i).contains("," + trigger + ",")) return rows.get(i);
        // An empty result makes the asserts that follow fail, and those that pass the row as their
        // message then show it as empty.
        return "";
    }

    @Test
    public void servingCellFromEachTechnology() throws Exception {
        phone.startGranted(null);
        phone.event("data connected 13");
        phone.event("lte 310 260 7033 17811 301 5230 99 -95 -11 12 9 4");
        assertEquals("LTE EARFCN 5230 TA  4 unknown", phone.shows(3).substring(0, 29));
        assertTrue(phone.shows(10).startsWith("LTE 310:260 7033:17811 (0x4593) 301"));
        // The SN field of 12 is shown in tenths as 1.2.
        assertTrue(phone.shows(11).startsWith("LTE SS 99  RP -95 RQ -11 SN   1.2 CQ 9 (C)"));
        // The row keeps the raw values, with TA 4 followed by one empty field at the end.
        assertTrue(lastRow("CellInfo"), lastRow("CellInfo").matches(".*,7033,17811,301,99,-95,-11,12,9,.*,4,"));

        phone.event("gsm 310 260 1234 50123 512 33 -73 0 3");
        assertTrue(phone.shows(1), phone.shows(1).startsWith("GSM  310:260 1234:50123 (0xC3CB)"));
        assertTrue(lastRow("CellInfo").contains(",310,260,1234,50123,"));
        phone.event("signal gsm -73 3");
        assertTrue(phone.shows(2), phone.shows(2).startsWith("GSM  dBm -73 BER 3"));
        assertTrue(phone.shows(3), phone.shows(3).startsWith("GSM ARFCN 512 BSIC 33 TA  3"));

        // A WCDMA cell shares the GSM line and adds its PSC, here 77, after the cell id. 40001 is
        // 0x9C41.
        phone.event("wcdma 310 260 2001 40001 77 10700 -73 0");
        assertTrue(phone.shows(1), phone.shows(1).startsWith("GSM  310:260 2001:40001:77 (0x9C41)"));
        assertTrue(lastRow("CellInfo").contains(",310,260,2001,40001,77,"));

        phone.event("cdma 4120 21 3077 686000 -1770000 -80 -75");
        assertTrue(phone.shows(1).startsWith("CDMA 4120:21:3077 (0x0C05)"));
        assertTrue(phone.shows(2).startsWith("CDMA dBm  -80 EcIo -7.5"));
        assertTrue(phone.shows(6).startsWith("BASE 47.63889 -122.91667"));
        assertTrue(lastRow("CellInfo"), lastRow("CellInfo").matches("\\d+,CellInfo,\\d+,CDMA,.*,4120,21,3077,.*"));
    }

    @Test
    public void cellLocationsStepTheSectorAndPlaceTheCdmaMarker() throws Exception {
        phone.startGranted(null);
        // cell ids from 65535 up carry the sector in their low hex digit
        phone.event("celllocation gsm 1234 65537 -1");
        // By this point the sector shown for cell 65538 is SW.
        phone.event("wcdma 310 260 1234 65538 77 10700 -73 0");
        assertTrue(phone.shows(1), phone.shows(1).startsWith("GSM  310:260 1234:65538:77 (0x10002) SW  "));
        phone.event("celllocation gsm 1234 65538 -1");
        // A location report for 65538 changes the sector label to NW and adds an L.
        assertTrue(phone.shows(1), phone.shows(1).startsWith("GSM  310:260 1234:65538:77 (0x10002) NW L"));
        assertTrue(lastRow("Base").contains(",310,260,1234,65538,"));
        // With no lookup file passed to startGranted, the tower lookup reports NOT FOUND.
        assertTrue(phone.shows(7), phone.shows(7).startsWith("MMAP NOT FOUND for GSM 310:260 1234:65538"));

        phone.event("fix gps 47.6101 -122.3421 8");
        phone.event("celllocation cdma 4120 21 3077 686000 -1770000");
        Marker marker = phone.map().markers.get(0);
        assertEquals(47.63889, marker.position.latitude, 1e-5);
        // The CDMA base is drawn with the small red circle icon at the decoded position.
        assertEquals(R.drawable.circlered_small, marker.icon);
        assertTrue(phone.shows(6), phone.shows(6).matches("BASE 47.63889 -122.91667 d \\d+ W .*"));
    }

    @Test
    public void signalStrengthAndDataState() throws Exception {
        phone.startGranted(null);
        phone.event("lte 310 260 7033 17811 301 5230 99 -95 -11 12 9 4");
        phone.event("data connected 13");
        assertTrue(phone.toasts().contains("DATA connected (2) unknown"));
        phone.event("signal lte 99 -101 -12 -3 7 4");
        assertTrue(phone.shows(11), phone.shows(11).startsWith("LTE SS 99 RP -101 RQ -12 SN  -0.3 CQ 7 (S)"));
        assertTrue(lastRow("SSI").contains(",99,-101,-12,"));
        phone.event("data disconnected 3");
        assertTrue(phone.shows(11), phone.shows(11).startsWith("3G unknown"));
        assertTrue(lastRow("Data"), lastRow("Data").contains(",7033,17811,301,-1,-1,-1,,,"));
    }

    @Test
    public void timingAdvanceRingsWithCirclesOn() throws Exception {
        phone.startGranted(null);
        phone.event("menu Timing advance");
        phone.event("fix gps 47.6101 -122.3421 8");
        phone.event("lte 310 260 7033 17811 301 5230 99 -95 -11 12 9 4");
        Circle ring = phone.map().circles.get(0);
        // The radius is TA times 149.853: 4 × 149.853 = 599.41.
        assertEquals(4 * 149.853, ring.radius, 0.01);
        assertEquals(47.6101, ring.center.latitude, 1e-9);
        assertEquals("the cell's colour fills the ring half transparent", 0x80, ring.fillColor >>> 24);
        // 0.00002° of latitude is about 2.2 m, below the 50 m step, so no ring is added.
        phone.event("fix gps 47.61012 -122.3421 8");
        phone.event("lte 310 260 7033 17811 301 5230 99 -95 -11 12 9 4");
        assertEquals("a move under 50 m draws no new ring", 1, phone.map().circles.size());
        // 47.6150 is about 545 m from the first fix, so a second ring is drawn.
        phone.event("fix gps 47.6150 -122.3421 8");
        phone.event("lte 310 260 7033 17811 301 5230 99 -95 -11 12 9 4");
        assertEquals(2, phone.map().circles.size());
    }

    @Test
    public void cdmaBaseStationFromItsOwnPositionTheLastFixOrTheTable() throws Exception {
        // Under Robolectric external storage is a test folder. The file goes in CellTracker/,
        // where the base station table is read.
        File dir = new File(Environment.getExternalStorageDirectory(), "CellTracker");
        dir.mkdirs();
        // The header row fails to parse and is skipped. The one station is keyed 0, SID 4120, NID
        // 21, BID 3078.
        Files.write(new File(dir, "base_station_coordinates.csv").toPath(),
                "key,sid,nid,bid,latitude,longitude\n0,4120,21,3078,47.641,-122.301\n".getBytes());
        phone.startGranted(null);
        phone.event("fix gps 47.6101 -122.3421 8");
        phone.event("celllocation cdma 4120 21 3077 686000 -1770000");
        assertTrue(phone.shows(6).startsWith("BASE 47.63889 -122.91667 d "));
        // a position past the quarter-second range carries only its low bits and is rebuilt near the last fix
        int lat = 686000 & 0xffff, lon = (-1770000 >>> 0) & 0xffff;
        phone.event("celllocation cdma 4120 21 3077 " + ((lon << 16) | lat) + " 0");
        // The rebuilt position is marked (FXD).
        assertTrue(phone.shows(6), phone.shows(6).startsWith("BASE ") && phone.shows(6).contains("(FXD)"));
        // an unknown position is looked up in the table by the ids of the cell seen before
        phone.event("cdma 4120 21 3078 0 0 -80 -75");
        // Integer.MAX_VALUE in both position fields marks the position as unknown.
        phone.event("celllocation cdma 4120 21 3078 2147483647 2147483647");
        // The table row gives 47.641 and -122.301, marked (TBL).
        assertTrue(phone.shows(6), phone.shows(6).startsWith("BASE 47.64100 -122.30100 d ") && phone.shows(6).contains("(TBL)"));
        // the screen turns: the new activity hears the same cell before it has read the table
        phone.event("rotate");
        assertTrue(phone.shows(1), phone.shows(1).startsWith("CDMA 4120:21:3078"));
    }
}

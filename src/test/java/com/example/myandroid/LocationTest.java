package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 5 and 6: location fixes and GNSS status. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    final Phone phone = new Phone();

    @Test
    public void gpsAndNetworkFixesThroughLocationManager() throws Exception {
        phone.startGranted(null);
        // A network fix also moves the map target while centring is on.
        phone.event("fix network 47.6000 -122.3000 40");
        assertEquals(47.6, phone.map().target.latitude, 1e-9);
        // The Network row is the fifth cell log line. Its altitude field stays empty because the
        // fix carries none.
        assertTrue(Phone.log("cell").get(4).matches("\\d+,Network,.*,network,47.60000,-122.30000,,40,.*"));
        phone.event("fix gps 47.6101 -122.3421 8 52 12.5 270");
        assertTrue(phone.shows(4), phone.shows(4).startsWith("GPS   47.61010 -122.34210 h 52"));
        assertTrue(phone.shows(5), phone.shows(5).startsWith("acc   8 vel 12.5 azi 270"));
        assertEquals(47.6101, phone.map().target.latitude, 1e-9);
        assertTrue(Phone.log("gps").get(0).matches("GNSS LL .* 47.61010 -122.34210 alt 52 acc 8 vel 12.5 bea 270"));
        List<String> rows = Phone.log("cell");
        assertTrue(rows.get(rows.size() - 1).matches("\\d+,GPS,.*,gps,47.61010,-122.34210,52,8,12.5,270,.*"));
        // a network fix soon after a GPS fix is ignored, and so is a GPS step under a tenth of its accuracy
        phone.event("fix network 47.5000 -122.2000 40");
        // 47.61012 is about 2.2 m from the last fix, under 30 / 10 = 3 m, so the fix is dropped.
        phone.event("fix gps 47.61012 -122.3421 30");
        assertTrue(phone.shows(4), phone.shows(4).startsWith("GPS   47.61010 -122.34210"));
        assertEquals(47.6101, phone.map().target.latitude, 1e-9);
    }

    @Test
    public void fusedFixesAfterForceGpsIsClearedAndTheAppRestarts() throws Exception {
        phone.startGranted(null);
        // Force GPS applies only after a restart. The restart here turns it off, so fixes come
        // from the fused provider.
        phone.event("menu Force GPS");
        phone.event("restart");
        phone.event("fix fused 47.6101 -122.3421 8 52 12.5 270");
        assertTrue(phone.shows(4), phone.shows(4).startsWith("FUSED 47.61010 -122.34210 h 52"));
        List<String> rows = Phone.log("cell");
        assertTrue(rows.get(rows.size() - 1).contains(",Fused,"));
    }

    @Test
    public void gnssStatusOnLineFiveAndInTheGpsFile() throws Exception {
        phone.startGranted(null);
        phone.event("fix gps 47.6101 -122.3421 8");
        phone.event("gnss started");
        phone.event("gnss satellites 6 9");
        assertTrue(phone.shows(5), phone.shows(5).matches("acc   8 .* Sat 6/9 ."));
        // A first fix time of 2500 is written as 2.5 sec.
        phone.event("gnss firstfix 2500");
        phone.event("gnss stopped");
        List<String> rows = Phone.log("gps");
        assertTrue(rows.get(1).matches("GNSS SL .* STARTED"));
        assertTrue(rows.get(2), rows.get(2).endsWith("Of 9 sat, 9 almanac, 9 ephemeris, 6 used "));
        assertTrue(rows.get(3), rows.get(3).matches("GNSS SL .* 47.61010 -122.34210 .* TimetoFirstFix 2.5 sec"));
        assertTrue(rows.get(4).matches("GNSS SL .* STOPPED"));
    }
}

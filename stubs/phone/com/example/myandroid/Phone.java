// Stand-in for the phone CellTracker runs on: it starts the app under Robolectric, with the lookup
// server stand-in (stubs.LookupServer) as the mmap, public-IP and connectivity-check server, and
// feeds it a plain text file of events, one a line, as a phone would. After each event it prints
// the eleven lines, new toasts and dialogs, the action bar, the screen and what the map holds; at
// the end, and when the app's own exit ends the process, the files under the CellTracker folder.
// Usage: Phone EVENTS [CELL_TABLE [STORAGE_DIR [BASE_STATIONS_CSV]]]; the events are listed in README.md.
package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.SupportMapFragment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;
import stubs.LookupServer;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    public static void main(String[] args) {
        // the run below happens in Robolectric's sandbox, which reaches this class afresh
        System.setProperty("phone.args", String.join("\n", args));
        Result result = new JUnitCore().run(Request.method(Phone.class, "run"));
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    ActivityController<CellTracker> controller;
    CellTracker app;
    LookupServer server;
    int toastsSeen;
    Object dialogSeen;
    File cellTable;

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("phone.args").split("\n");
        Path storage = Paths.get(args.length > 2 ? args[2] : "target/phone-storage").toAbsolutePath();
        Path appDir = storage.resolve("CellTracker");
        if (Files.exists(appDir)) try (Stream<Path> old = Files.walk(appDir)) {
            old.sorted(Collections.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        Files.createDirectories(appDir);
        if (args.length > 3) Files.copy(Paths.get(args[3]), appDir.resolve("base_station_coordinates.csv"),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        ShadowEnvironment.setExternalStorageDirectory(storage);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> printFiles(appDir)));
        start(args.length > 1 ? new File(args[1]) : null);
        if (shadowOf(app).getLastRequestedPermission() != null)
            System.out.println("asks for " + Arrays.toString(shadowOf(app).getLastRequestedPermission().requestedPermissions));
        print();
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("\n> " + line);
            event(line);
            print();
        }
    }

    static java.util.Map<java.lang.reflect.Field, Object> statics;

    /** Starts CellTracker with the lookup server standing in for the outside services. */
    void start(File cellTable) throws Exception {
        // a new process on a phone: the app's static fields as they first were
        if (statics == null) {
            statics = new java.util.HashMap<>();
            for (java.lang.reflect.Field field : CellTracker.class.getDeclaredFields())
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    statics.put(field, field.get(null));
                }
        }
        // Unlike a new process, only non-final statics are reset, to the values first read, and
        // classes are not loaded again.
        for (java.util.Map.Entry<java.lang.reflect.Field, Object> entry : statics.entrySet()) entry.getKey().set(null, entry.getValue());
        this.cellTable = cellTable;
        server = new LookupServer(cellTable);
        server.becomeProxy();
        // the phone's SIM and the network it is registered on
        phone().setNetworkOperator("310260");
        phone().setNetworkOperatorName("Carrier");
        phone().setSimOperator("310260");
        launch(null);
    }

    /** Creates the activity, from the instance state a recreated one saved, and shows it. */
    void launch(android.os.Bundle state) throws Exception {
        controller = Robolectric.buildActivity(CellTracker.class).create(state);
        app = controller.get();
        // the settings that point the app's own URLs at the stand-in server, before their first use
        app.mmapUrl = server.mmapUrl();
        app.ipLookupUrl = "http://127.0.0.1:" + server.port() + "/";
        controller.start();
        if (state != null) controller.restoreInstanceState(state);
        controller.postCreate(state).resume().visible();
        settle();
    }

    /** Starts CellTracker and grants the permissions it asks for. */
    void startGranted(File cellTable) throws Exception {
        start(cellTable);
        event("permission grant ACCESS_COARSE_LOCATION ACCESS_FINE_LOCATION WRITE_EXTERNAL_STORAGE");
    }

    /** Runs what is due on the main thread, letting the app's network threads answer in between. */
    void settle() throws InterruptedException {
        // A phone keeps running, but here the app gets 15 rounds of 20 ms, about 0.3 s, so a
        // slower network answer may show only after a later event.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static int i(String s) {
        return Integer.parseInt(s);
    }

    static float f(String s) {
        return Float.parseFloat(s);
    }

    ShadowTelephonyManager phone() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
    }

    /** Applies one event, a line of words, and lets the app finish what it starts. */
    void event(String line) throws Exception {
        String[] e = line.split("\\s+");
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        switch (e[0]) {
            case "permission": {
                String[] names = new String[e.length - 2];
                int[] results = new int[names.length];
                for (int k = 0; k < names.length; k++) names[k] = "android.permission." + e[k + 2];
                boolean grant = e[1].equals("grant");
                Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                // The request code is always 0 here, not the one the app asked with.
                app.onRequestPermissionsResult(0, names, results);
                // the permission dialog closing pauses and resumes the app, as on a phone
                controller.pause().resume();
                break;
            }
            case "lte": // lte MCC MNC TAC CI PCI EARFCN RSRP RSRQ RSSNR CQI TA
                phone().setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc(e[1]).setMnc(e[2]).setTac(i(e[3]))
                                .setCi(i(e[4])).setPci(i(e[5])).setEarfcn(i(e[6])).build())
                        .setCellSignalStrength(lte(e, 7)).build()));
                break;
            case "gsm": // gsm MCC MNC LAC CID ARFCN BSIC RSSI BER TA
                phone().setAllCellInfo(Collections.singletonList(CellInfoGsmBuilder.newBuilder().setRegistered(true)
                        .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc(e[1]).setMnc(e[2]).setLac(i(e[3]))
                                .setCid(i(e[4])).setArfcn(i(e[5])).setBsic(i(e[6])).build())
                        .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(i(e[7])).setBer(i(e[8]))
                                .setTimingAdvance(i(e[9])).build()).build()));
                break;
            case "wcdma": // wcdma MCC MNC LAC CID PSC UARFCN RSSI BER
                phone().setAllCellInfo(Collections.singletonList(CellInfoWcdmaBuilder.newBuilder().setRegistered(true)
                        .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setMcc(e[1]).setMnc(e[2]).setLac(i(e[3]))
                                .setCid(i(e[4])).setPsc(i(e[5])).setUarfcn(i(e[6])).build())
                        .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRssi(i(e[7])).setBer(i(e[8]))
                                .build()).build()));
                break;
            case "cdma": { // cdma SID NID BID LAT LON DBM ECIO (position in quarter seconds)
                CellInfoCdma cell = new CellInfoCdma();
                cell.setRegistered(true);
                cell.setCellIdentity(new CellIdentityCdma(i(e[2]), i(e[1]), i(e[3]), i(e[5]), i(e[4]), null, null));
                cell.setCellSignalStrength(new CellSignalStrengthCdma(i(e[6]), i(e[7]), -120, -160, -1));
                phone().setAllCellInfo(Collections.<CellInfo>singletonList(cell));
                break;
            }
            case "celllocation":
                if (e[1].equals("gsm")) { // celllocation gsm LAC CID PSC
                    GsmCellLocation location = new GsmCellLocation();
                    location.setLacAndCid(i(e[2]), i(e[3]));
                    location.setPsc(i(e[4]));
                    phone().setCellLocation(location);
                } else { // celllocation cdma SID NID BID LAT LON
                    CdmaCellLocation location = new CdmaCellLocation();
                    location.setCellLocationData(i(e[4]), i(e[5]), i(e[6]), i(e[2]), i(e[3]));
                    phone().setCellLocation(location);
                }
                break;
            case "signal": { // signal lte RSSI RSRP RSRQ RSSNR CQI TA | signal gsm RSSI BER
                CellSignalStrength strength = e[1].equals("lte") ? lte(e, 2)
                        : CellSignalStrengthGsmBuilder.newBuilder().setRssi(i(e[2])).setBer(i(e[3])).build();
                phone().setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(strength)).build());
                break;
            }
            case "data": // data connected|disconnected NETWORK_TYPE (13 is LTE)
                phone().getListener().onDataConnectionStateChanged(
                        e[1].equals("connected") ? TelephonyManager.DATA_CONNECTED : TelephonyManager.DATA_DISCONNECTED, i(e[2]));
                break;
            case "fix": { // fix gps|network|fused LAT LON [ACCURACY [ALTITUDE [SPEED [BEARING]]]]
                // fixes come 5 s apart, the interval the app asks for
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                Location fix = new Location(e[1]);
                fix.setLatitude(Double.parseDouble(e[2]));
                fix.setLongitude(Double.parseDouble(e[3]));
                if (e.length > 4) fix.setAccuracy(f(e[4]));
                if (e.length > 5) fix.setAltitude(f(e[5]));
                if (e.length > 6) fix.setSpeed(f(e[6]));
                if (e.length > 7) fix.setBearing(f(e[7]));
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(locations).setLastKnownLocation(e[1], fix);
                shadowOf(locations).simulateLocation(fix);
                break;
            }
            case "gnss": // gnss started|stopped|firstfix MS|satellites USED TOTAL
                if (e[1].equals("started")) shadowOf(locations).simulateGnssStatusStarted();
                else if (e[1].equals("stopped")) shadowOf(locations).simulateGnssStatusStopped();
                else if (e[1].equals("firstfix")) shadowOf(locations).simulateGnssStatusFirstFix(i(e[2]));
                else {
                    GnssStatus.Builder status = new GnssStatus.Builder();
                    for (int k = 0; k < i(e[3]); k++)
                        status.addSatellite(GnssStatus.CONSTELLATION_GPS, k + 1, 30f, 45f, 10f * k, true, true, k < i(e[2]), false, 0f, false, 0f);
                    shadowOf(locations).simulateGnssStatus(status.build());
                }
                break;
            case "battery": { // battery LEVEL% TEMPERATURE_C [HEALTH] | battery low | battery okay
                Intent intent;
                if (e[1].equals("low")) intent = new Intent(Intent.ACTION_BATTERY_LOW);
                else if (e[1].equals("okay")) intent = new Intent(Intent.ACTION_BATTERY_OKAY);
                else intent = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, i(e[1]))
                        .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_VOLTAGE, 3850)
                        .putExtra(BatteryManager.EXTRA_TEMPERATURE, (int) (f(e[2]) * 10)).putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
                        .putExtra("health", e.length > 3 ? i(e[3]) : BatteryManager.BATTERY_HEALTH_GOOD);
                app.sendBroadcast(intent);
                break;
            }
            case "airplane": // airplane on|off
                app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", e[1].equals("on")));
                break;
            case "connectivity":
                app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
                break;
            case "menu": { // menu TITLE (as the menu shows it)
                String title = String.join(" ", Arrays.copyOfRange(e, 1, e.length));
                app.onPrepareOptionsMenu(app.optionsMenu);
                for (int k = 0; k < app.optionsMenu.size(); k++) {
                    MenuItem item = app.optionsMenu.getItem(k);
                    if (!item.getTitle().toString().equalsIgnoreCase(title)) continue;
                    app.optionsMenu.performIdentifierAction(item.getItemId(), 0);
                    if (item.isCheckable()) System.out.println("checked: " + item.getTitle() + (item.isChecked() ? " on" : " off"));
                }
                break;
            }
            case "restart": // the user leaves the app and launches it again, in a new process
                controller.pause().stop().destroy();
                server.stop();
                start(cellTable);
                break;
            case "rotate": { // the screen turns: the activity is recreated with the state it saved
                android.os.Bundle state = new android.os.Bundle();
                controller.pause().saveInstanceState(state).stop().destroy();
                launch(state);
                break;
            }
            case "touch": {
                long now = SystemClock.uptimeMillis();
                // Every touch lands at the same spot, (100, 300).
                app.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
                break;
            }
            case "longclick": // longclick LINE
                app.findViewById(line(i(e[1]))).performLongClick();
                break;
            case "mylocation":
                map().clickMyLocationButton();
                break;
            case "wait": // wait SECONDS
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(i(e[1])));
                break;
            case "crash":
                Thread thread = new Thread(() -> {
                    throw new IllegalStateException("crash event");
                });
                thread.start();
                thread.join();
                break;
            default:
                System.out.println("unknown event " + e[0]);
        }
        settle();
    }

    static android.telephony.CellSignalStrengthLte lte(String[] e, int k) {
        return CellSignalStrengthLteBuilder.newBuilder().setRssi(i(e[k])).setRsrp(i(e[k + 1])).setRsrq(i(e[k + 2]))
                .setRssnr(i(e[k + 3])).setCqi(i(e[k + 4])).setTimingAdvance(i(e[k + 5])).build();
    }

    /** The text of line n. */
    String shows(int n) {
        return ((TextView) app.findViewById(line(n))).getText().toString();
    }

    /** The texts of all toasts shown so far. */
    List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) texts.add(ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        return texts;
    }

    /** The lines of the newest file in the CellTracker folder's sub-folder (cell, gps or crash). */
    static List<String> log(String folder) throws java.io.IOException {
        File[] files = new File(android.os.Environment.getExternalStorageDirectory(), "CellTracker/" + folder).listFiles();
        Arrays.sort(files);
        return Files.readAllLines(files[files.length - 1].toPath());
    }

    static int line(int n) {
        return ReflectionHelpers.getStaticField(R.id.class, "txt_message_" + n);
    }

    com.google.android.gms.maps.GoogleMap map() {
        return ((SupportMapFragment) app.getFragmentManager().findFragmentById(R.id.map)).map();
    }

    /** Prints what the screen shows now. */
    void print() {
        for (int n = 1; n <= 11; n++) System.out.printf("%2d| %s%n", n, shows(n));
        List<String> toasts = toasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) System.out.println("toast: " + toasts.get(toastsSeen));
        if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != dialogSeen) {
            dialogSeen = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + ": "
                    + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null) System.out.println("opens: " + started.getAction());
        System.out.println("action bar " + (app.getActionBar().isShowing() ? "shown" : "hidden")
                + (app.getWindow().getAttributes().screenBrightness == 0f ? ", screen dimmed" : ""));
        System.out.println(map());
    }

    static void printFiles(Path appDir) {
        try (Stream<Path> files = Files.walk(appDir)) {
            List<Path> list = new ArrayList<>();
            files.filter(Files::isRegularFile).sorted().forEach(list::add);
            for (Path file : list) {
                System.out.println("\n== " + appDir.relativize(file));
                System.out.print(new String(Files.readAllBytes(file)));
            }
        } catch (Exception ex) {
            System.out.println("files: " + ex);
        }
    }
}

/*
 * Checks that the Exit menu item, a low battery and an uncaught exception each end the app's
 * process. Because a child process that exits cannot stop the test JVM, each scenario runs Phone's
 * main in its own JVM. start launches a child, finish waits for it and returns its console output,
 * and log reads the single file in one of its storage folders. All three children start before any
 * is awaited, so they run side by side.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** The app's own exits end the process, so each runs the start command in a child JVM. */
public class ExitTest {
    /**
     * Granting storage first lets the child write the cell and crash logs that the asserts read.
     */
    static final String GRANT = "permission grant ACCESS_COARSE_LOCATION ACCESS_FINE_LOCATION WRITE_EXTERNAL_STORAGE\n";

    /** Starts the phone stand-in on the events in its own JVM and storage folder. */
    static Process start(String name, String events) throws Exception {
        // A separate folder per name keeps each child's events, output and storage apart.
        Path dir = Files.createDirectories(new File("target/exit-test/" + name).toPath());
        Files.write(dir.resolve("events.txt"), events.getBytes());
        // The child uses the same java binary and class path as the test JVM.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        // These system properties are copied into the child so it finds the same jars, temp
        // folder, repository and proxy.
        for (String key : new String[]{"robolectric.usePreinstrumentedJars", "java.io.tmpdir", "maven.repo.local", "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"})
            command.add("-D" + key + "=" + System.getProperty(key));
        // Phone's main receives the events file, the cells CSV and the storage root.
        command.addAll(Arrays.asList(Phone.class.getName(), dir.resolve("events.txt").toString(), "stubs/phone/cells.csv", dir.resolve("storage").toString()));
        // stderr is merged into out.txt, so finish returns a single transcript.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
    }

    static String finish(String name, Process process) throws Exception {
        // waitFor returns false on timeout, which fails the assert. Every scenario, the crash
        // included, must exit with code 0.
        assertTrue(process.waitFor(5, TimeUnit.MINUTES));
        assertEquals(0, process.exitValue());
        return new String(Files.readAllBytes(new File("target/exit-test/" + name + "/out.txt").toPath()));
    }

    static List<String> log(String name, String folder) throws Exception {
        File[] files = new File("target/exit-test/" + name + "/storage/CellTracker/" + folder).listFiles();
        // Each scenario must leave exactly one file in the folder.
        assertEquals(1, files.length);
        return Files.readAllLines(files[0].toPath());
    }

    @Test
    public void menuExitBatteryLowAndACrashEndTheProcess() throws Exception {
        Process exit = start("exit", GRANT + "menu Exit\ntouch\n");
        Process battery = start("battery", GRANT + "battery 5 30\nwait 9\nlongclick 1\nwait 2\ntouch\n");
        Process crash = start("crash", GRANT + "crash\ntouch\n");

        // Events are echoed as "> event" in the output. No "> touch" line means the process ended
        // before the last event.
        assertFalse(finish("exit", exit).contains("> touch"));
        List<String> rows = log("exit", "cell");
        assertTrue(rows.get(rows.size() - 1).matches("\\d+,Exit,.*"));

        String out = finish("battery", battery);
        // The 5% level from "battery 5 30" is named in the exit toast.
        assertTrue(out.contains("toast: Exiting: Battery low (5% 3.85 V)"));
        assertTrue("still running 9 s later", out.contains("> longclick 1"));
        // The exit falls between the longclick and the touch.
        assertFalse(out.contains("> touch"));
        assertTrue(log("battery", "cell").stream().anyMatch(row -> row.matches("\\d+,Blow,.*")));

        assertFalse(finish("crash", crash).contains("> touch"));
        List<String> report = log("crash", "crash");
        // The exception is on the third line of the crash report.
        assertEquals("Exception: java.lang.IllegalStateException: crash event", report.get(2));
        assertTrue(report.stream().anyMatch(line -> line.matches("Phone.java:\\d+>> lambda.*")));
        rows = log("crash", "cell");
        // Before the final Exit row, the cell log gets a comment line naming the crash file.
        assertTrue(rows.get(rows.size() - 2).matches("// Uncaught Exception java.lang.IllegalStateException: crash event wrote to crash_.*\\.txt"));
        assertTrue(rows.get(rows.size() - 1).matches("\\d+,Exit,.*"));
    }
}

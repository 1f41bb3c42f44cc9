package com.example.myandroid.data;

import android.util.Log;
import android.util.Pair;
import com.example.myandroid.CellTracker;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Known CDMA base station positions, read once from a CSV file in the app folder (CellTracker/ on
 * external storage). Each row is key,sid,nid,bid,latitude,longitude in decimal degrees; a row that
 * does not parse, such as a header, is skipped. A missing file gives no stations.
 */
public class BaseStationLoader {
    /**
     * Keys are "key:sid:nid:bid" strings built by key(). A later row with the same four ids
     * replaces the earlier one.
     */
    private final Map<String, Pair<Double, Double>> stations = new HashMap<>();

    public BaseStationLoader(String fileName) {
        File dir = CellTracker.getAppDir();
        // With no app folder the loader stays empty and logs nothing.
        if (dir == null) return;
        File file = new File(dir, fileName);
        if (!file.isFile()) {
            Log.w("BaseStationLoader", "No base station file " + file);
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Trailing empty fields are dropped by split. A row with fewer than six fields
                // throws an index error, which the catch below skips like a bad number.
                String[] f = line.split(",");
                try {
                    stations.put(key(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()),
                                    Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim())),
                            Pair.create(Double.parseDouble(f[4].trim()), Double.parseDouble(f[5].trim())));
                } catch (RuntimeException e) {
                    Log.w("BaseStationLoader", "Skipped row " + line);
                }
            }
        } catch (IOException e) {
            Log.e("BaseStationLoader", "Reading " + file, e);
        }
    }

    private static String key(int key, int sid, int nid, int bid) {
        // For example, 0, 4120, 21, 3078 gives "0:4120:21:3078".
        return key + ":" + sid + ":" + nid + ":" + bid;
    }

    public int getStationCount() {
        return stations.size();
    }

    /** The station's latitude and longitude, or 0,0 when the file has no such station. */
    public Pair<Double, Double> findLocation(int key, int sid, int nid, int bid) {
        Pair<Double, Double> found = stations.get(key(key, sid, nid, bid));
        // A station stored at 0,0 cannot be told apart from a missing one.
        return found != null ? found : Pair.create(0.0, 0.0);
    }
}

/*
 * Keeps each camera's settings in memory in a static map keyed by "vid:pid:serial", and persists
 * the whole map as one JSON object under CameraPreferences. getPreferencesForCamera finds or
 * creates an entry. saveToPreferences writes each entry's format, size, fps, pane name and
 * controls. loadFromPreferences discards the map and rebuilds it from that text. The static
 * methods synchronize on the class; the fields of a single entry are public and unsynchronized,
 * except mControls, which is a ConcurrentHashMap.
 */
package io.qualetor.otgcamera.camera;

import android.content.Context;
import android.util.Log;

import io.qualetor.otgcamera.GlobalSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The settings of one camera, known by vid, pid and serial number. All cameras' settings are kept
 * together as one JSON text in GlobalSettings. 0 or null means unset; UVCDevice.setDefaultPreferences
 * fills those from the camera.
 */
public class USBCameraPreferences {
    // Spinner positions follow this order.
    public enum Pane { Auto, First, Second }

    public String mFormat;
    public int mFrameWidth, mFrameHeight, mFps;
    public Pane mPane = Pane.Auto;
    // Control key -> value; Long.MAX_VALUE means auto.
    public final Map<String, Long> mControls = new ConcurrentHashMap<>();

    /**
     * Linked, so entries are saved in the order they were added or loaded.
     */
    private static final LinkedHashMap<String, USBCameraPreferences> sCameras = new LinkedHashMap<>();

    public USBCameraPreferences() {
    }

    private static String key(int vid, int pid, String serial) {
        // A null serial becomes empty, so null and "" share one entry; for example vid 1, pid 2
        // and no serial give "1:2:".
        return vid + ":" + pid + ":" + (serial != null ? serial : "");
    }

    /** null when the camera has none and create is false. */
    public static synchronized USBCameraPreferences getPreferencesForCamera(int vid, int pid, String serial, boolean create) {
        USBCameraPreferences preferences = sCameras.get(key(vid, pid, serial));
        if (preferences == null && create) {
            preferences = new USBCameraPreferences();
            sCameras.put(key(vid, pid, serial), preferences);
        }
        return preferences;
    }

    public void resetToDefaults() {
        mFormat = null;
        mFrameWidth = mFrameHeight = mFps = 0;
        mPane = Pane.Auto;
        mControls.clear();
    }

    public static synchronized void saveToPreferences(Context context) {
        try {
            JSONObject all = new JSONObject();
            for (Map.Entry<String, USBCameraPreferences> entry : sCameras.entrySet()) {
                USBCameraPreferences p = entry.getValue();
                JSONObject camera = new JSONObject();
                camera.put("format", p.mFormat);
                camera.put("width", p.mFrameWidth);
                camera.put("height", p.mFrameHeight);
                camera.put("fps", p.mFps);
                camera.put("pane", p.mPane.name());
                // Controls become JSON numbers, and Long.MAX_VALUE (auto) survives the round trip
                // through getLong.
                camera.put("controls", new JSONObject(p.mControls));
                all.put(entry.getKey(), camera);
            }
            GlobalSettings.putString(context, GlobalSettings.Name.CameraPreferences, all.toString());
        } catch (JSONException e) {
            Log.e("USBCameraPreferences", "save", e);
        }
    }

    /** Replaces the settings in memory with the saved ones. */
    public static synchronized void loadFromPreferences(Context context) {
        // Cleared first, so even a failed load leaves no old entries behind.
        sCameras.clear();
        try {
            JSONObject all = new JSONObject(GlobalSettings.getString(context, GlobalSettings.Name.CameraPreferences, "{}"));
            for (Iterator<String> keys = all.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject camera = all.getJSONObject(key);
                USBCameraPreferences p = new USBCameraPreferences();
                // JSONObject.put with a null value removes the key, so an unset format is absent
                // here and reads back as null.
                p.mFormat = camera.optString("format", null);
                // Missing numbers read as 0, which means unset.
                p.mFrameWidth = camera.optInt("width");
                p.mFrameHeight = camera.optInt("height");
                p.mFps = camera.optInt("fps");
                // An unknown pane name throws IllegalArgumentException, which is caught below.
                p.mPane = Pane.valueOf(camera.optString("pane", Pane.Auto.name()));
                JSONObject controls = camera.optJSONObject("controls");
                if (controls != null) {
                    for (Iterator<String> names = controls.keys(); names.hasNext(); ) {
                        String name = names.next();
                        p.mControls.put(name, controls.getLong(name));
                    }
                }
                sCameras.put(key, p);
            }
        } catch (JSONException | IllegalArgumentException e) {
            Log.e("USBCameraPreferences", "load", e);
        }
    }
}

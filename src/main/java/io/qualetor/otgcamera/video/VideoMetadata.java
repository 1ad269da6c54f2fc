package io.qualetor.otgcamera.video;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

/**
 * What a recording holds besides the video: when it was taken, each camera's frame format in pane
 * order, the hospital and unit, and its length. Saved as a small JSON file beside the video.
 */
public class VideoMetadata {

    public static class CameraFrameFormat {
        public int mWidth, mHeight, mFps;
    }

    public Date mDateTimeTaken;
    public CameraFrameFormat[] mCameraFrameFormats;
    public String mHospital;
    public String mHospitalUnit;
    public long mRunningTimeInNs;
    public long mNumberOfFrames;

    public void saveToFile(String path) {
        try {
            JSONArray formats = new JSONArray();
            for (CameraFrameFormat format : mCameraFrameFormats) {
                formats.put(new JSONObject().put("width", format.mWidth).put("height", format.mHeight)
                        .put("fps", format.mFps));
            }
            JSONObject json = new JSONObject()
                    .put("dateTimeTaken", mDateTimeTaken.getTime())
                    .put("cameraFrameFormats", formats)
                    .put("hospital", mHospital)
                    .put("hospitalUnit", mHospitalUnit)
                    .put("runningTimeInNs", mRunningTimeInNs)
                    .put("numberOfFrames", mNumberOfFrames);
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            Log.e("VideoMetadata", "Cannot save " + path, e);
        }
    }

    /**
     * Returns null when the file is missing or not readable metadata.
     */
    public static VideoMetadata loadFromFile(File file) {
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            VideoMetadata metadata = new VideoMetadata();
            metadata.mDateTimeTaken = new Date(json.getLong("dateTimeTaken"));
            JSONArray formats = json.getJSONArray("cameraFrameFormats");
            metadata.mCameraFrameFormats = new CameraFrameFormat[formats.length()];
            for (int i = 0; i < formats.length(); i++) {
                JSONObject format = formats.getJSONObject(i);
                CameraFrameFormat frameFormat = new CameraFrameFormat();
                frameFormat.mWidth = format.getInt("width");
                frameFormat.mHeight = format.getInt("height");
                frameFormat.mFps = format.getInt("fps");
                metadata.mCameraFrameFormats[i] = frameFormat;
            }
            metadata.mHospital = json.optString("hospital");
            metadata.mHospitalUnit = json.optString("hospitalUnit");
            metadata.mRunningTimeInNs = json.getLong("runningTimeInNs");
            metadata.mNumberOfFrames = json.getLong("numberOfFrames");
            return metadata;
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}

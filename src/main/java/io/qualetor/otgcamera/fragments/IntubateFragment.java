/*
 * Shows up to two USB video-class cameras in side-by-side or stacked preview panes, and records
 * them into one composed video or saves a JPEG snapshot of each pane. The activity delivers
 * discovered cameras to onCameraListUpdated, which keeps the on-screen list, assigns pane indices,
 * starts streaming and binds each camera to its pane. View changes are then posted to the main
 * thread. Recording starts and stops on the activity's camera operation queue. While recording,
 * frames arriving on pane 0 drive the encoder, and access to mEncoder is synchronized on the
 * fragment. Lifecycle and visibility callbacks switch the active state, which gates camera
 * updates, full-screen mode and streaming.
 */
package io.qualetor.otgcamera.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.qualetor.otgcamera.GlobalSettings;
import io.qualetor.otgcamera.MainActivity;
import io.qualetor.otgcamera.R;
import io.qualetor.otgcamera.camera.USBCamera;
import io.qualetor.otgcamera.camera.USBCameraPreferences;
import io.qualetor.otgcamera.camera.USBCameraPreview;
import io.qualetor.otgcamera.camera.USBCameraTexture;
import io.qualetor.otgcamera.camera.USBDeviceFilter;
import io.qualetor.otgcamera.camera.UVCDevice;
import io.qualetor.otgcamera.util.AppUtils;
import io.qualetor.otgcamera.util.FadeAnimator;
import io.qualetor.otgcamera.util.MainThreadTimer;
import io.qualetor.otgcamera.util.RenderThread;
import io.qualetor.otgcamera.video.VideoEncoder;
import io.qualetor.otgcamera.video.VideoMetadata;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The activity drives this fragment through overridden FragmentBase callbacks: camera list
 * updates, orientation changes and visibility changes.
 */
public class IntubateFragment extends MainActivity.FragmentBase {
    /**
     * enterFullScreen ORs these flags into the decor view, and its listener puts them back
     * whenever any one of them is cleared.
     */
    private static final int fullScreenFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
    /**
     * Passed to FadeAnimator.show when a preview pane is single-tapped, so a tap reveals the
     * record bar only for this interval.
     */
    private static final long recordBarDisplayInterval = 3000;
    private static final long recordBarAnimationInterval = 200;
    /**
     * Used as both the initial delay and the period of the blink timer, so the indicator spends
     * equal time shown and hidden.
     */
    private static final long flashRecIndicatorAtInterval = 500;

    private MainActivity mMainActivity;
    /**
     * Cameras currently assigned to panes; list position decides pane order, and
     * onCameraListUpdated trims the list to two entries.
     */
    private final ArrayList<UVCDevice> mOnScreenUSBCameras = new ArrayList<>();
    /**
     * Newline-separated descriptions of discovered devices, sent as the body of the support
     * request.
     */
    private String mUvcDevicesStr = "";
    /**
     * Stays null if the filter XML fails to parse; the disabled-camera overlay is then never
     * updated.
     */
    private USBDeviceFilter mDeviceFilter;
    /**
     * Full path without extension; the .mp4 and .metadata files of one recording share it.
     */
    private String mVideoFileNameSansExt;
    private VideoMetadata mVideoMetadata;
    private VideoEncoder mEncoder;
    /**
     * Camera textures in list order, handed as a whole to composeFrame for each encoded frame.
     */
    private USBCameraTexture[] mCamerasToEncode;
    private String mPhotoFileName;

    private LinearLayout mVideoPaneLayout;
    private TextView mConnectCamerasPromptTextView;
    /**
     * This and the next three arrays hold one view per pane, are indexed by paneIndex and are
     * filled in onCreateView.
     */
    private RelativeLayout[] mPreviewPaneLayouts = new RelativeLayout[] {null, null};
    private USBCameraPreview[] mPreviewPanes = new USBCameraPreview[] {null, null};
    private TextView[] mCameraNames = new TextView[] {null, null};
    private TextView[] mCameraDisableds = new TextView[] {null, null};
    private Button mDownloadButton;
    private Button mSupportButton;
    private RelativeLayout mRecordBar;
    private ImageButton mRecordButton;
    private ImageButton mPhotoButton;
    /**
     * Layout 1 holds the bar's layout params from the XML; layout 2 is a vertically centered copy,
     * used in portrait with two panes.
     */
    private RelativeLayout.LayoutParams mRecordBarLayout1;
    private RelativeLayout.LayoutParams mRecordBarLayout2;
    private FadeAnimator mRecordBarFadeAnimator;
    private View mRecIndicator;

    /**
     * True between startCameras and stopCameras; camera list updates are ignored while it is
     * false.
     */
    private boolean mIsActive;
    /**
     * Set in onStart and not cleared in this class, so onFragmentBecameVisible restarts cameras
     * only after the first onStart.
     */
    private boolean mIsStarted;
    /**
     * Time of the previous click on the root view, used for double-click detection.
     */
    private long touchTime = 0;

    private MainThreadTimer mFlashRecTimer = new MainThreadTimer();
    private boolean mIsRecIndicatorBlinking;
    private boolean mRecIndicatorShown;
    /**
     * Handle from displayWarningMessage, kept so the warning can be cancelled before a new one is
     * shown.
     */
    private Object mOrientationWarning = null;

    /**
     * Posts view updates from the camera queue and render threads to the main thread.
     */
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public IntubateFragment() {
        // The activity comes from a static accessor at construction, so it is available before the
        // fragment is attached.
        mMainActivity = MainActivity.getSharedMainActivity();
    }

    /**
     * Applies stored or default preferences to the device, then picks a frame format on streaming
     * interface 0. Returns true only when selectFrameFormat returns 0.
     */
    private boolean selectCameraFormat(UVCDevice device) {
        USBCamera usbCamera = device.usbCamera;
        int[] streamingInterfaces = usbCamera.getStreamingInterfaces();
        boolean result = false;

        int vid = device.vid;
        int pid = device.pid;
        String serialNumber = device.serialNumber;

        // Use the stored preferences for this camera, or defaults when there are none
        USBCameraPreferences preferences = USBCameraPreferences.getPreferencesForCamera(vid, pid, serialNumber, false);
        if (preferences == null) {
            preferences = new USBCameraPreferences();
        }
        device.setDefaultPreferences(preferences);

        // The loop body runs once, for streaming interface index 0 only.
        for (int i = 0; i < 1; i++) {
            String[] formatList = usbCamera.getFormatList(streamingInterfaces[i]);
            // An empty format list falls back to the "MJPEG" name.
            String format = formatList.length > 0 ? formatList[0] : "MJPEG";
            USBCamera.FrameFormat frameFormat = usbCamera.pickSuitableFrameFormat(streamingInterfaces[i], format,
                    new int[]{preferences.mFrameWidth, 0},
                    new int[]{preferences.mFrameHeight, 0},
                    new int[]{preferences.mFps, 0});
            // When nothing matches the preferences, the first frame type listed for the format is
            // used. If there is none, errorFrameFormat is recorded and result stays false.
            if (frameFormat == null) {
                USBCamera.FrameFormat[] frameFormats = usbCamera.getFrameTypeList(streamingInterfaces[i], format);
                if (frameFormats != null && frameFormats.length > 0) {
                    frameFormat = frameFormats[0];
                } else {
                    device.errorCode = UVCDevice.errorFrameFormat;
                    continue;
                }
            }
            // Selection is tried only when errorCode is already 0, so an earlier nonzero code
            // makes the method return false without selecting. The assignment stores
            // selectFrameFormat's code for the error dialog.
            if (device.errorCode == 0 && (device.errorCode = usbCamera.selectFrameFormat(streamingInterfaces[i], frameFormat)) == 0) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onCameraListUpdated(ArrayList<UVCDevice> discoveredCameras) {
        // Updates that arrive while the fragment is inactive are dropped; startCameras requests a
        // new one after setting mIsActive.
        if (!mIsActive) {
            return;
        }

        // While any on-screen camera shows an error dialog, the whole update is skipped so panes
        // aren't rebound under the dialog.
        for (UVCDevice uvcDevice : mOnScreenUSBCameras) {
            if (uvcDevice.state == UVCDevice.State.stateErrorDialogDisplayed) {
                return;
            }
        }

        // Collect device descriptions for the support report
        mUvcDevicesStr = "";
        // If a discovered camera shows an error dialog, the return leaves the string holding only
        // the devices up to and including it.
        for (UVCDevice uvcDevice : discoveredCameras) {
            mUvcDevicesStr = mUvcDevicesStr + uvcDevice.device.toString() + "\n";
            if (uvcDevice.state == UVCDevice.State.stateErrorDialogDisplayed) {
                return;
            }
        }


        // Newly initialized cameras are appended; indexOf prevents a second entry for a camera
        // that is already listed.
        for (UVCDevice uvcDevice : discoveredCameras) {
            if (uvcDevice.state == UVCDevice.State.stateVideoInitialized && mOnScreenUSBCameras.indexOf(uvcDevice) < 0) {
                mOnScreenUSBCameras.add(uvcDevice);
            }
        }

        int paneIndex = 0;
        // Panes are numbered in list order over the initialized and started cameras, so removing a
        // camera moves every later camera down one pane.
        for (int i = 0; i < mOnScreenUSBCameras.size();) {
            UVCDevice uvcDevice = mOnScreenUSBCameras.get(i);
            switch (uvcDevice.state) {
                case stateVideoInitialized:
                case stateVideoStarted:
                    uvcDevice.paneIndex = paneIndex++;
                    i++;
                    break;
                case statePermissionGranted:
                case stateVideoStopped:
                    // Kept in the list and on its pane, but not started here.
                    i++;
                    break;
                default:
                    // Recording stops first because the encoder composes every listed camera's
                    // texture. The index is not advanced, since remove shifts the next camera into
                    // position i.
                    cameraStopRecording();   // A camera went away
                    if (uvcDevice.previewPane != null) {
                        uvcDevice.previewPane.setUSBCamera(null);
                        uvcDevice.previewPane = null;
                    }
                    uvcDevice.shutdown();
                    mOnScreenUSBCameras.remove(i);
                    break;
            }
        }
        // Cameras beyond the second are removed from the list without a shutdown call.
        while (mOnScreenUSBCameras.size() > 2) {
            mOnScreenUSBCameras.remove(2);
        }

        // With two cameras, the order is swapped when the stored Pane preferences ask for it.
        // Example: panes [Second, Auto] moves camera 0 to the end, giving it pane 1 and the other
        // camera pane 0. With [Second, Second] the order stays.
        if (mOnScreenUSBCameras.size() == 2) {
            USBCameraPreferences.Pane[] panes = new USBCameraPreferences.Pane[2];
            for (int i = 0; i < 2; i++) {
                UVCDevice uvcDevice = mOnScreenUSBCameras.get(i);
                USBCameraPreferences cameraPreferences = USBCameraPreferences.getPreferencesForCamera(
                        uvcDevice.vid, uvcDevice.pid, uvcDevice.serialNumber, false);

                panes[i] = cameraPreferences != null ? cameraPreferences.mPane : USBCameraPreferences.Pane.Auto;
            }
            if (panes[0] == USBCameraPreferences.Pane.Second && panes[1] != USBCameraPreferences.Pane.Second ||
                    panes[1] == USBCameraPreferences.Pane.First && panes[0] != USBCameraPreferences.Pane.First) {
                UVCDevice camera0 = mOnScreenUSBCameras.get(0);
                UVCDevice camera1= mOnScreenUSBCameras.get(1);
                mOnScreenUSBCameras.remove(0);
                mOnScreenUSBCameras.add(camera0);
                camera0.paneIndex = 1;
                camera1.paneIndex = 0;
            }
        }

        // Binds each listed camera to the preview pane chosen by its paneIndex; only initialized
        // and started cameras change here.
        for (final UVCDevice uvcDevice : mOnScreenUSBCameras) {
            USBCameraPreview cameraPreview = mPreviewPanes[uvcDevice.paneIndex];
            switch (uvcDevice.state) {
                case stateVideoInitialized:

                    // Selects a format and starts streaming. On failure, error code 9 resets the
                    // device and any other code may show an error dialog. The return also skips
                    // the layout update and any cameras later in the list.
                    if (!selectCameraFormat(uvcDevice) || (uvcDevice.errorCode = uvcDevice.usbCamera.startStreaming(null, 1)) != 0) {
                        if (uvcDevice.errorCode == 9) {
                            uvcDevice.resetDevice();
                        } else {
                            mMainActivity.cameraDisplayErrorDialogIfNeeded(uvcDevice);
                        }
                        return;
                    }

                    // Stored camera settings are applied only after streaming has started.
                    USBCameraPreferences preferences = USBCameraPreferences.getPreferencesForCamera(uvcDevice.vid, uvcDevice.pid, uvcDevice.serialNumber, false);
                    if (preferences != null) {
                        uvcDevice.usbCamera.readPreferences(preferences);
                    }

                    // The old pane is unbound first so it stops showing this camera.
                    if (uvcDevice.previewPane != null) {
                        uvcDevice.previewPane.setUSBCamera(null);
                    }
                    uvcDevice.previewPane = cameraPreview;
                    cameraPreview.setUSBCamera(uvcDevice.usbCamera);

                    uvcDevice.state = UVCDevice.State.stateVideoStarted;
                    try {
                        if (mDeviceFilter != null) {
                            // The disabled overlay touches views, so it is posted to the main
                            // thread. It is shown for devices that the host filter does not match.
                            mMainThreadHandler.post(() -> updateCameraDisabledVisible(!mDeviceFilter.matchesHostDevice(uvcDevice.device), uvcDevice.paneIndex, uvcDevice.device));
                        }
                    } catch (Exception e) {
                        // On an exception, mEncoder is set to null and the rest of the update,
                        // including the layout post, is skipped.
                        mEncoder = null;
                        return;
                    }
                    break;
                case stateVideoStarted:
                    // After a swap or removal, a started camera moves to its new pane without
                    // restarting. The old pane is cleared only if it still holds this camera.
                    if (cameraPreview != uvcDevice.previewPane) {
                        uvcDevice.previewPane.setUSBCameraIfPreviousValuesMatches(null, uvcDevice.usbCamera);   // The USBCamera remains streaming.
                        uvcDevice.previewPane = cameraPreview;
                        cameraPreview.setUSBCamera(uvcDevice.usbCamera);
                    }
                    break;
            }
        }
        // The count is copied into a final local so the posted lambda sees the value at this
        // point.
        final int numVideoToDisplay = mOnScreenUSBCameras.size();
        mMainThreadHandler.post(() -> updateVideoPaneLayout(getView(), numVideoToDisplay));
    }

    private void cameraSnapshot() {
        // The permission request repeats this method once permission is granted.
        if (!isWritePermissionGranted()) {
            askForWritePermission(this::cameraSnapshot, null);
            return;
        }
        // No snapshot is taken while recording or when there is no camera.
        if (mEncoder != null || mOnScreenUSBCameras.size() == 0 ) return;
        final String toBeCreated = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                + File.separator + "OTGCamera";
        File destDir = new File(toBeCreated);
        // mkdirs returns false when the directory already exists, so isDirectory tells that case
        // apart from a real failure.
        if (!destDir.mkdirs() && !destDir.isDirectory()) {
            return;
        }
        int numOfCamera = mOnScreenUSBCameras.size();
        mCamerasToEncode = new USBCameraTexture[mOnScreenUSBCameras.size()];

        // The loop index serves as both the list position and the pane number, so camera i is
        // taken from preview pane i.
        for (int pane = 0; pane < numOfCamera; pane++) {
            final USBCamera.FrameFormat cameraFormat = mOnScreenUSBCameras.get(pane).usbCamera.getCurrentFormat();
            mCamerasToEncode[pane] = mOnScreenUSBCameras.get(pane).previewPane.getCameraTexture();
            // The photo is scaled to the size the pane displays, not to the camera's native frame
            // size.
            int frameWidth = mPreviewPanes[pane].getFrameShowingWidth();
            int frameHeight = mPreviewPanes[pane].getFrameShowingHeight();
            int camWidth = cameraFormat.getWidth();
            int camHeight = cameraFormat.getHeight();
            mPreviewPanes[pane].snapshot(new USBCameraPreview.SnapshotCallback() {
                @Override
                public void snapshot(Bitmap bitmap) {
                    // Photo numbers come from a persisted counter. Example: counter 1 gives
                    // Photo_1.jpg and stores 2 for the next photo.
                    int photoNumber = GlobalSettings.getInt(IntubateFragment.this.getContext(), GlobalSettings.Name.PhotoNumber, 1);
                    mPhotoFileName = String.format(Locale.US, "%s%sPhoto_%d.jpg", toBeCreated, File.separator, photoNumber);
                    GlobalSettings.putInt(IntubateFragment.this.getContext(), GlobalSettings.Name.PhotoNumber, photoNumber + 1);

                    ByteArrayOutputStream baops = new ByteArrayOutputStream();
                    // The camera's frame size is only logged; it does not affect the output.
                    Log.d("PREVIEW", String.format("width: %d, height:%d",camWidth, camHeight));
                    Bitmap bitmap_preview = Bitmap.createScaledBitmap(bitmap, frameWidth, frameHeight, true);
                    // The JPEG is encoded in memory at quality 95 and then written in one call.
                    bitmap_preview.compress(Bitmap.CompressFormat.JPEG, 95, baops);
                    byte[] result = baops.toByteArray();
                    try {
                        File photoFile = new File(mPhotoFileName);

                        try (FileOutputStream fos = new FileOutputStream(photoFile)) {
                            fos.write(result);
                        }
                        // This runs on the render thread, which can't show a toast.
                        String message = mMainActivity.getString(R.string.intubate_take_photo_complete, mPhotoFileName);
                        mMainThreadHandler.post(() -> Toast.makeText(mMainActivity, message, Toast.LENGTH_LONG).show());
                        scanFileAsync(mPhotoFileName);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Only the scaled copy is recycled here; the bitmap given to the callback is
                    // not.
                    bitmap_preview.recycle();
                }
            });
        }
    }

    private void cameraStartRecording() {
        // Only one encoder exists at a time, and recording needs at least one on-screen camera.
        if (mEncoder != null || mOnScreenUSBCameras.size() == 0 ) return;
        final String toBeCreated = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                + File.separator + "OTGCamera";
        File destDir = new File(toBeCreated);
        if (!destDir.mkdirs() && !destDir.isDirectory()) {
            return;
        }

        int numOfCamera = mOnScreenUSBCameras.size();
        mVideoMetadata = new VideoMetadata();
        mVideoMetadata.mDateTimeTaken = new Date();
        // One entry per camera in list order, so entry i describes the camera composed from
        // texture i.
        mVideoMetadata.mCameraFrameFormats = new VideoMetadata.CameraFrameFormat[mOnScreenUSBCameras.size()];
        for (int i = 0; i < mOnScreenUSBCameras.size(); i++) {
            final USBCamera.FrameFormat frameFormat = mOnScreenUSBCameras.get(i).usbCamera.getCurrentFormat();
            // A double-brace initializer that fills the fields of an anonymous CameraFrameFormat
            // subclass.
            mVideoMetadata.mCameraFrameFormats[i] = new VideoMetadata.CameraFrameFormat() {{
                mWidth = frameFormat.getWidth();
                mHeight = frameFormat.getHeight();
                mFps = frameFormat.getFps();
            }};
        }
        mVideoMetadata.mHospital = GlobalSettings.getString(getContext(), GlobalSettings.Name.Hospital, "");
        mVideoMetadata.mHospitalUnit = GlobalSettings.getString(getContext(), GlobalSettings.Name.HospitalUnit, "");

        // The record counter is incremented before the encoder is created, so a failed start still
        // uses up a number. Example: counter 5 gives Record_5.mp4 and Record_5.metadata.
        int recordNumber = GlobalSettings.getInt(getContext(), GlobalSettings.Name.RecordNumber, 1);
        mVideoFileNameSansExt = String.format(Locale.US, "%s%sRecord_%d", toBeCreated, File.separator, recordNumber);
        GlobalSettings.putInt(getContext(), GlobalSettings.Name.RecordNumber, recordNumber + 1);

        try {
            // Output size, bitrate and rate arguments are fixed and do not depend on the cameras'
            // formats.
            mEncoder = new VideoEncoder(1920, 1080, 10000000, 30, new File(mVideoFileNameSansExt + ".mp4"));
        } catch (IOException e) {
            mEncoder = null;
            return;
        }

        mCamerasToEncode = new USBCameraTexture[mOnScreenUSBCameras.size()];
        for (int pane = 0; pane < numOfCamera; pane++) {
            mCamerasToEncode[pane] = mOnScreenUSBCameras.get(pane).previewPane.getCameraTexture();
        }
        // Render objects are created on the render thread before recording starts and the frame
        // callback is installed.
        RenderThread.render(mEncoder::initializeRenderObjects);
        mEncoder.startRecording();
        // Only pane 0's frames trigger composition, so every encoded frame, including the second
        // camera's texture, follows pane 0's timing.
        mPreviewPanes[0].setCameraFrameCallback(new USBCameraPreview.CameraFrameCallback() {
            @Override
            public void newFrame(long timeStamp) {
                // The lock is the fragment, which cameraStopRecording also holds while it clears
                // mEncoder. The null check drops frames that arrive after recording stopped.
                synchronized(IntubateFragment.this) {
                    if (mEncoder != null) {
                        mEncoder.composeFrame(mCamerasToEncode, timeStamp);
                    }
                }
            }
        });

        // The button image and blinking indicator change views, so they run on the main thread.
        mMainThreadHandler.post(() -> {
            mRecordButton.setImageResource(R.drawable.stop_button_selector);
            startRecIndicatorBlinking();
        });
    }

    private void cameraStopRecording() {
        // Called from the queue and from onCameraListUpdated when a camera disappears; it does
        // nothing when no recording is running.
        if (mEncoder == null) return;
        // The callback is removed first so no new frame reaches the encoder while it stops.
        mPreviewPanes[0].setCameraFrameCallback(null);
        mEncoder.stopRecording();

        // A local reference is kept because mEncoder is cleared below, but the frame count,
        // running time and render cleanup still need the encoder.
        VideoEncoder myEncoderRef = mEncoder;
        final String fileName = mEncoder.getFileName();
        // Clearing under the fragment lock waits for any composeFrame in progress to finish.
        synchronized (this) {
            mEncoder = null;
        }

        final long numberOfFrames = myEncoderRef.getNumberOfFrames();
        // Metadata, the toast and the media scan happen only when at least one frame was encoded.
        if (numberOfFrames > 0) {
            mVideoMetadata.mRunningTimeInNs = myEncoderRef.getRunningTimeInNs();
            mVideoMetadata.mNumberOfFrames = numberOfFrames;
            mVideoMetadata.saveToFile(mVideoFileNameSansExt + ".metadata");
        }

        // Release the encoder's render objects on the render thread
        RenderThread.render(myEncoderRef::releaseRenderObjects);
        mMainThreadHandler.post(() -> {
            mRecordButton.setImageResource(R.drawable.rec_button_record_video);
            stopRecIndicatorBlinking();
            // The record bar hides only when some preview pane is visible, so with no camera it
            // stays on screen.
            if (mPreviewPanes[0].getVisibility() == View.VISIBLE || mPreviewPanes[1].getVisibility() == View.VISIBLE) {
                mRecordBarFadeAnimator.hide();
            }
            if (numberOfFrames > 0) {
                Toast.makeText(mMainActivity, mMainActivity.getString(R.string.intubate_recording_complete, fileName), Toast.LENGTH_LONG).show();
                scanFileAsync(fileName);
            }
        });
    }

    /**
     * Broadcasts a media-scanner request for the file so other apps can find it.
     */
    public void scanFileAsync(String filename) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(new File(filename)));
        getContext().sendBroadcast(scanIntent);
    }

    /**
     * Sets the visibility of panes, buttons and camera names for the given camera count. Example:
     * 0 cameras hides both panes and the record and photo buttons, shows the support button and
     * keeps the record bar visible.
     */
    private void updateVideoPaneLayout(View view, int numOfCamera) {
        // Pane visibility is set first because updateRecordBarLayout and warnIfWrongOrientation
        // read pane 2's visibility.
        mPreviewPaneLayouts[0].setVisibility(numOfCamera >= 1 ? View.VISIBLE : View.GONE);
        mPreviewPaneLayouts[1].setVisibility(numOfCamera >= 2 ? View.VISIBLE : View.GONE);

        // Without an attached activity the orientation counts as landscape.
        final boolean isPortraitMode = getActivity() != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        updateRecordBarLayout(isPortraitMode);
        warnIfWrongOrientation(isPortraitMode);

        view.findViewById(R.id.camera_rec_bar_record_video).setVisibility(numOfCamera > 0 ? View.VISIBLE : View.INVISIBLE);
        view.findViewById(R.id.camera_rec_bar_take_photo).setVisibility(numOfCamera > 0 ? View.VISIBLE : View.INVISIBLE);
        view.findViewById(R.id.btn_for_support).setVisibility(numOfCamera > 0 ? View.INVISIBLE : View.VISIBLE);

        if (numOfCamera == 0) {
            mRecordBarFadeAnimator.show();
        } else {
            mRecordBarFadeAnimator.hide();
        }

        // Camera names are shown only when two panes make them necessary to tell apart.
        for (TextView textView : mCameraNames) {
            textView.setVisibility(numOfCamera == 2 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fills the pane's disabled message with manufacturer, vendor id and product id, then toggles
     * the pane, record bar, prompt and support button for that state.
     */
    private void updateCameraDisabledVisible(boolean isDisabled, int paneNum, UsbDevice usbDevice) {
        String manufacturerName = "";
        try {
            // Falls back to the product name when no manufacturer name is reported; if the method
            // is missing on the platform, the error is caught and the name stays empty.
            manufacturerName = usbDevice.getManufacturerName();
            if (manufacturerName == null) {
                manufacturerName = usbDevice.getProductName();
            }
        }
        catch (NoSuchMethodError error) {
            error.printStackTrace();
        }
        String message = getContext().getString(R.string.device_filter_error,
                manufacturerName, usbDevice.getVendorId(), usbDevice.getProductId());
        mCameraDisableds[paneNum].setText(message);
        mCameraDisableds[paneNum].setVisibility(isDisabled ? View.VISIBLE : View.INVISIBLE);

        // When disabled, the record bar appears and the preview is hidden; otherwise the bar is
        // hidden and the prompt and support button are shown.
        mRecordBar.setVisibility(isDisabled ? View.VISIBLE : View.INVISIBLE);
        mPreviewPanes[paneNum].setVisibility(isDisabled ? View.INVISIBLE : View.VISIBLE);

        mConnectCamerasPromptTextView.setVisibility(isDisabled ? View.INVISIBLE : View.VISIBLE);
        mSupportButton.setVisibility(isDisabled ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Does nothing if already blinking. Example with 500: shown at start, hidden at 500, shown
     * again at 1000.
     */
    public void startRecIndicatorBlinking() {
        if (mIsRecIndicatorBlinking) return;
        mIsRecIndicatorBlinking = true;
        mRecIndicator.setVisibility(View.VISIBLE);
        mRecIndicatorShown = true;
        mFlashRecTimer.schedule(() -> {
            mRecIndicatorShown = !mRecIndicatorShown;
            mRecIndicator.setVisibility(mRecIndicatorShown ? View.VISIBLE : View.INVISIBLE);
        }, flashRecIndicatorAtInterval, flashRecIndicatorAtInterval);
    }

    public void stopRecIndicatorBlinking() {
        // Cancelling the timer and hiding the indicator leaves it hidden however the toggling last
        // left it.
        if (!mIsRecIndicatorBlinking) return;
        mFlashRecTimer.cancel();
        mIsRecIndicatorBlinking = false;
        mRecIndicator.setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intubate, container, false);

        // Two clicks within 200 ms close the fragment
        view.setOnClickListener(view1 -> {
            long timeNow = System.currentTimeMillis();
            // touchTime is updated on every click, so a double click counts from the previous
            // click only.
            if (timeNow - touchTime < 200) {
                popFragment();
            }
            touchTime = timeNow;
        });

        // A single tap on either pane shows the record bar for recordBarDisplayInterval.
        final Runnable tapCallback = () -> mRecordBarFadeAnimator.show(recordBarDisplayInterval);

        try {
            // A parse failure is only logged and leaves mDeviceFilter null.
            mDeviceFilter = new USBDeviceFilter(view.getContext().getResources().getXml(R.xml.device_filter));
        } catch (Exception e) {
            e.printStackTrace();
        }

        mVideoPaneLayout = view.findViewById(R.id.camera_layout);
        mConnectCamerasPromptTextView = view.findViewById(R.id.connect_cameras_prompt);
        mPreviewPaneLayouts[0] = view.findViewById(R.id.camera_pane1_layout);
        mPreviewPaneLayouts[1] = view.findViewById(R.id.camera_pane2_layout);

        mPreviewPanes[0] = view.findViewById(R.id.camera_pane1);
        mPreviewPanes[1] = view.findViewById(R.id.camera_pane2);
        mPreviewPanes[0].setSingleTapHandler(tapCallback);
        mPreviewPanes[1].setSingleTapHandler(tapCallback);

        mCameraNames[0]= view.findViewById(R.id.camera_pane1_name);
        mCameraNames[1]= view.findViewById(R.id.camera_pane2_name);
        mCameraDisableds[0] = view.findViewById(R.id.camera_pane1_disabled);
        mCameraDisableds[1] = view.findViewById(R.id.camera_pane2_disabled);

        mRecordBar = view.findViewById(R.id.camera_rec_bar);

        mRecordButton = view.findViewById(R.id.camera_rec_bar_record_video);
        mRecordButton.setOnClickListener(view1 -> {
            // While recording, or while the bar is faded out, a click queues a stop. When nothing
            // is recording this is a no-op, so a click on the hidden bar never starts recording.
            if (mEncoder != null || !mRecordBarFadeAnimator.isVisible()) {
                stopRecording();
            } else {
                startRecording();
            }
        });

        mPhotoButton = view.findViewById(R.id.camera_rec_bar_take_photo);
        mPhotoButton.setOnClickListener(view1 -> cameraSnapshot());

        // The bar starts invisible before the FadeAnimator takes over its visibility.
        mRecordBar.setVisibility(View.INVISIBLE);

        mRecordBarFadeAnimator = new FadeAnimator(mRecordBar, recordBarAnimationInterval);

        mRecordBarLayout1 = (RelativeLayout.LayoutParams)mRecordBar.getLayoutParams();
        // The copy keeps the horizontal rules and side margins and is centered vertically with no
        // top or bottom margin.
        mRecordBarLayout2 = new RelativeLayout.LayoutParams(mRecordBarLayout1);
        mRecordBarLayout2.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mRecordBarLayout2.setMargins(mRecordBarLayout1.leftMargin, 0, mRecordBarLayout1.rightMargin, 0);
        mRecordBarLayout2.addRule(RelativeLayout.CENTER_VERTICAL);

        mRecIndicator = view.findViewById(R.id.camera_recindicator);

        view.findViewById(R.id.camera_rec_bar_settings).setOnClickListener(view1 -> pushFragment(new SettingsFragment()));

        // The view is new, so the blink state is reset to hidden and not blinking.
        mIsRecIndicatorBlinking = false;
        mRecIndicator.setVisibility(View.INVISIBLE);
        mRecIndicatorShown = false;

        // The first layout is for zero cameras, before any camera list update arrives.
        updateVideoPaneLayout(view, 0);
        // Landscape puts the panes side by side, and any other orientation stacks them.
        mVideoPaneLayout.setOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        view.findViewById(R.id.camera_crash).setVisibility(View.GONE);

        // Both buttons are set up last, after the view references above exist.
        initDownloadButton(view);
        initSupportButton(view);
        return view;
    }

    private static void bringViewToFront(View view) {
        view.bringToFront();
    }

    private void initDownloadButton( View view) {
        Context context = view.getContext();
        int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
        mDownloadButton = view.findViewById(R.id.btn_manually_download);
        // The download button is shown only when the device runs SDK 29 or later and the app
        // targets 28 or later; otherwise it keeps its XML visibility.
        if (Build.VERSION.SDK_INT >= 29 && targetSdkVersion >= 28) {
            mDownloadButton.setVisibility(View.VISIBLE);
        }
        mDownloadButton.setOnClickListener((v) -> {
            // Opens the address from a string resource in whatever app handles ACTION_VIEW.
            Uri uri = Uri.parse(getString(R.string.intubate_apk_download_url));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        });
    }

    private void initSupportButton(View view) {
        mSupportButton = view.findViewById(R.id.btn_for_support);
        mSupportButton.setOnClickListener((v) -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("plain/text");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@vendor.example"});
            // The subject encodes the SDK level, device name, app name and version, and the body
            // carries the device descriptions gathered by onCameraListUpdated.
            String log = String.format("ISSUE REPORT:V[%d]D[%s]A[%s%s]",
                    Build.VERSION.SDK_INT, Build.DEVICE, getString(R.string.app_name), AppUtils.getVersionName(view.getContext()));
            intent.putExtra(Intent.EXTRA_SUBJECT, log);
            intent.putExtra(Intent.EXTRA_TEXT, mUvcDevicesStr + "\n");
            startActivity(Intent.createChooser(intent, ""));
        });

    }

    private void enterFullScreen() {
        // The listener puts the flags back whenever the system clears any of them, so full screen
        // survives the user revealing the system bars.
        View decorView = mMainActivity.getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener((int visibility) -> {
            if ((visibility & fullScreenFlags) != fullScreenFlags) {
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | fullScreenFlags);
            }
        });
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | fullScreenFlags);
    }

    private void exitFullScreen() {
        View decorView = getActivity().getWindow().getDecorView();
        // The listener is removed first so clearing the flags does not immediately set them again.
        decorView.setOnSystemUiVisibilityChangeListener(null);
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~fullScreenFlags);
    }

    @Override
    public void onDestroy() {
        // Blinking, bar animation and timer stop on the main thread, while GPU release is posted
        // to the camera operation queue.
        stopRecIndicatorBlinking();
        mRecordBarFadeAnimator.hideInstantly();
        mFlashRecTimer.cancel();
        mMainActivity.postOnCameraOperationQueue(() -> {
            if (mPreviewPanes[0] != null) {
                mPreviewPanes[0].releaseGPUResources();
            }
            if (mPreviewPanes[1] != null) {
                mPreviewPanes[1].releaseGPUResources();
            }
        });
        super.onDestroy();
    }

    private void startRecording() {
        // The permission request calls this method again once permission is granted.
        if (!isWritePermissionGranted()) {
            askForWritePermission(this::startRecording ,null);
            return;
        }
        // Recording starts on the camera operation queue, the same queue used for stopping and
        // camera work.
        mMainActivity.postOnCameraOperationQueue(this::cameraStartRecording);
    }

    private void stopRecording() {
        mMainActivity.postOnCameraOperationQueue(this::cameraStopRecording);
    }

    private void startCameras() {
        // Repeated calls are ignored. mIsActive is set before the camera update is requested, so
        // that update is accepted.
        if (mIsActive) {
            return;
        }
        mIsActive = true;
        mMainActivity.sendCameraUpdateToFragment();
        enterFullScreen();
    }

    private void stopCameras() {
        // Repeated calls are ignored. mIsActive is cleared at once, so further camera updates are
        // dropped while the queued shutdown runs.
        if (!mIsActive) {
            return;
        }
        exitFullScreen();
        mIsActive = false;
        mRecordBarFadeAnimator.hideInstantly();
        mRecordBar.setAnimation(null);

        // Stop recording and streaming on the camera operation queue
        mMainActivity.postOnCameraOperationQueue(() -> {
            cameraStopRecording();
            for (UVCDevice uvcDevice : mOnScreenUSBCameras) {
                if (uvcDevice.state == UVCDevice.State.stateVideoStarted) {
                    uvcDevice.usbCamera.stopStreaming();
                    uvcDevice.state = UVCDevice.State.stateVideoInitialized;
                    if (uvcDevice.previewPane != null) {
                        uvcDevice.previewPane.setUSBCamera(null);
                        uvcDevice.previewPane = null;
                    }
                }
            }
        });
    }

    private void updateRecordBarLayout(boolean isPortraitMode) {
        // The centered bar layout is used only in portrait with the second pane visible.
        mRecordBar.setLayoutParams(isPortraitMode && mPreviewPaneLayouts[1].getVisibility() == View.VISIBLE ? mRecordBarLayout2 : mRecordBarLayout1);
    }

    private void warnIfWrongOrientation(boolean isPortraitMode) {
        // Any earlier warning is always cancelled first, so at most one orientation warning is
        // shown.
        if (mOrientationWarning != null) {
            mMainActivity.cancelWarningMessage(mOrientationWarning);
            mOrientationWarning = null;
        }
        // Two panes ask for portrait and a single pane asks for landscape; with no pane there is
        // no warning.
        if (mPreviewPaneLayouts[1].getVisibility() == View.VISIBLE) {
            if (!isPortraitMode) {
                String warning = getString(R.string.intubate_rotate_to_portrait);
                mOrientationWarning = mMainActivity.displayWarningMessage(warning, false);
            }
        } else if (mPreviewPaneLayouts[0].getVisibility() == View.VISIBLE) {
            if (isPortraitMode) {
                String warning = getString(R.string.intubate_rotate_to_landscape);
                mOrientationWarning = mMainActivity.displayWarningMessage(warning, false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Marks that onStart has run so visibility changes may later restart cameras.
        mIsStarted = true;
        startCameras();
    }

    @Override
    public void onStop() {
        // Cameras stop before the superclass call.
        stopCameras();
        super.onStop();
    }

    @Override
    public void onFragmentBecameInvisible() {
        // The orientation warning is cancelled too, so it does not stay on top of the fragment
        // that becomes visible next.
        stopCameras();
        if (mOrientationWarning != null) {
            mMainActivity.cancelWarningMessage(mOrientationWarning);
            mOrientationWarning = null;
        }
    }

    @Override
    public void onFragmentBecameVisible() {
        // Before the first onStart the view is not ready, so cameras start only after it.
        if (mIsStarted) {
            startCameras();
        }
    }

    @Override
    public void onOrientationChanged(boolean isPortraitMode) {
        // Portrait stacks the panes vertically and landscape puts them side by side, matching
        // onCreateView.
        this.mVideoPaneLayout.setOrientation(isPortraitMode ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        updateRecordBarLayout(isPortraitMode);
        warnIfWrongOrientation(isPortraitMode);
    }

    @Override
    public boolean suppressBatteryWarning() {
        // The battery warning is suppressed whenever any camera pane is visible.
        return mPreviewPaneLayouts[0].getVisibility() == View.VISIBLE || mPreviewPaneLayouts[1].getVisibility() == View.VISIBLE;
    }
}

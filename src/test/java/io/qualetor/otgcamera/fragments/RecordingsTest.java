/*
 * Robolectric tests for recording video, taking photos and playing recordings, run with the
 * extractor, window-surface and surface-view shadows from StandInCodecs. Before each test,
 * StandInCodecs is installed, storage write permission is granted, a hospital and unit are stored,
 * and MainActivity is started. startRecording and record drive the Intubate record bar and return
 * the file named by the completion toast. openRecordings backs out to the main menu and opens the
 * list. Videos are expected under Movies/OTGCamera, each with a .metadata file read through
 * VideoMetadata.
 */
package io.qualetor.otgcamera.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import io.qualetor.otgcamera.GlobalSettings;
import io.qualetor.otgcamera.MainActivity;
import io.qualetor.otgcamera.R;
import io.qualetor.otgcamera.camera.USBCameraPreview;
import io.qualetor.otgcamera.camera.UVCDevice;
import io.qualetor.otgcamera.standin.StandInCameras;
import io.qualetor.otgcamera.standin.StandInCodecs;
import io.qualetor.otgcamera.video.VideoMetadata;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInCodecs.Extractor.class, StandInCodecs.WindowSurfaces.class, StandInCodecs.SurfaceViews.class})
public class RecordingsTest {
    // Folder where recordings are expected: an OTGCamera subfolder of the public Movies directory,
    // where names run Record_1.mp4, Record_2.mp4 and so on.
    private final File mMovies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "OTGCamera");
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void start() {
        // Installed before the activity is built, so the codec parts are in place when recording
        // or playback starts.
        StandInCodecs.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // These values must reappear in each recording's metadata as "General/ICU" and in the list
        // item's hospital line.
        GlobalSettings.putString(RuntimeEnvironment.getApplication(), GlobalSettings.Name.Hospital, "General");
        GlobalSettings.putString(RuntimeEnvironment.getApplication(), GlobalSettings.Name.HospitalUnit, "ICU");
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        idle(10);
    }

    @After
    public void stop() {
        mController.pause().stop().destroy();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // Idles the main looper while the camera, render and decoder threads work.
    private static boolean waitFor(BooleanSupplier condition, int steps) throws InterruptedException {
        for (int i = 0; i < steps && !condition.getAsBoolean(); i++) {
            idle(10);
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds give about 10 seconds of real time before the assert fails.
        assertTrue(waitFor(condition, 500));
    }

    private <T extends View> T view(int id) {
        return mActivity.findViewById(id);
    }

    private long streamingCameras() {
        // Counts cameras in stateVideoStarted, working on a copy of the camera list.
        return new ArrayList<>(mActivity.getCameraList()).stream().filter(c -> c.state == UVCDevice.State.stateVideoStarted).count();
    }

    private void openIntubate(int cameras) throws InterruptedException {
        view(R.id.main_menu_inubate).performClick();
        waitFor(() -> streamingCameras() == cameras);
    }

    private static int imageOf(ImageButton button) {
        // The button's state is known from the resource id its drawable was created from, for
        // example the stop selector while recording.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** Taps a pane to show the record bar and starts recording. */
    private ImageButton startRecording() throws InterruptedException {
        View pane = view(R.id.camera_pane1);
        // A tap at (1, 1) on pane 1, then a 500 ms idle so the record bar is shown before record
        // is clicked.
        pane.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        pane.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(500);
        ImageButton button = view(R.id.camera_rec_bar_record_video);
        button.performClick();
        waitFor(() -> imageOf(button) == R.drawable.stop_button_selector);
        return button;
    }

    /** Records about a second; returns the file the toast names. */
    private File record() throws InterruptedException {
        ImageButton button = startRecording();
        View indicator = view(R.id.camera_recindicator);
        // Waiting for the recording indicator to turn off and then back on means recording has run
        // through one blink before it is stopped.
        waitFor(() -> indicator.getVisibility() == View.INVISIBLE);
        waitFor(() -> indicator.getVisibility() == View.VISIBLE);
        button.performClick();
        waitFor(() -> imageOf(button) == R.drawable.rec_button_record_video);
        // Formatting the completion string with "" leaves only its fixed text; removing that from
        // the toast leaves the path. For example, with a template "Saved %s", "Saved
        // /m/Record_1.mp4" becomes "/m/Record_1.mp4".
        return new File(ShadowToast.getTextOfLatestToast().replace(mActivity.getString(R.string.intubate_recording_complete, ""), ""));
    }

    private static VideoMetadata metadataOf(File video) {
        // The metadata file sits beside the video, with ".mp4" replaced by ".metadata".
        return VideoMetadata.loadFromFile(new File(video.getPath().replace(".mp4", ".metadata")));
    }

    private void openRecordings() {
        // Presses Back until the main menu shows, however deep the current screen is.
        while (!(mActivity.getVisibleFragment() instanceof MainMenuFragment)) {
            mActivity.onBackPressed();
            idle(10);
        }
        view(R.id.main_menu_recordings).performClick();
        idle(10);
    }

    @Test
    public void recordingsAreNumberedAndListedNewestFirst() throws InterruptedException {
        StandInCameras.plug(0x1234, 1, "S1");
        openIntubate(1);
        // The first recording, with one camera, is named Record_1.
        assertEquals(new File(mMovies, "Record_1.mp4"), record());
        StandInCameras.plug(0x1234, 2, "S2");
        waitFor(() -> streamingCameras() == 2);
        File two = record();
        assertEquals(new File(mMovies, "Record_2.mp4"), two);
        VideoMetadata metadata = metadataOf(two);
        assertEquals(2, metadata.mCameraFrameFormats.length);
        // Compares height times fps: 480 * 30 = 14400 for the second camera's 640x480@30 stream.
        assertEquals(480 * 30, metadata.mCameraFrameFormats[1].mHeight * metadata.mCameraFrameFormats[1].mFps);
        assertEquals("General/ICU", metadata.mHospital + "/" + metadata.mHospitalUnit);
        assertTrue(metadata.mNumberOfFrames > 0 && metadata.mRunningTimeInNs > 0);

        openRecordings();
        ListView list = view(R.id.recording_list);
        // The list shows newest first: item 0 is Record_2 with two player panes, and item 1 is
        // Record_1 with one.
        assertEquals(2, list.getAdapter().getCount());
        TextView hospital = list.getAdapter().getView(0, null, list).findViewById(R.id.recording_item_hospital);
        assertEquals(mActivity.getString(R.string.recording_list_item_hospital, "General", "ICU"), hospital.getText().toString());
        list.performItemClick(null, 0, 0);
        idle(10);
        assertEquals(2, ((ViewGroup) view(R.id.recording_player_panes)).getChildCount());
        // Back closes the player before the older item is opened.
        mActivity.onBackPressed();
        list.performItemClick(null, 1, 0);
        idle(10);
        assertEquals(1, ((ViewGroup) view(R.id.recording_player_panes)).getChildCount());
    }

    @Test
    public void photoPerCameraAfterPermission() throws Exception {
        StandInCameras.plug(0x1234, 3, "S3");
        StandInCameras.plug(0x1234, 4, "S4");
        openIntubate(2);
        USBCameraPreview[] panes = {view(R.id.camera_pane1), view(R.id.camera_pane2)};
        // Waits until both panes know the part of the frame they show, since the photo sizes are
        // compared with it.
        waitFor(() -> panes[0].getFrameShowingWidth() > 0 && panes[1].getFrameShowingWidth() > 0);
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "OTGCamera");

        // Denying the permission makes the photo button request it; the denial is then delivered
        // to the activity using the recorded request code.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view(R.id.camera_rec_bar_take_photo).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle(500);
        // After the denial, no Pictures/OTGCamera folder may exist.
        assertFalse(pictures.exists());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view(R.id.camera_rec_bar_take_photo).performClick();
        File[] photos = {new File(pictures, "Photo_1.jpg"), new File(pictures, "Photo_2.jpg")};
        // Each camera gives one photo and one toast, so two toasts are expected, and one of them
        // names Photo_2.jpg.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.showedToast(mActivity.getString(R.string.intubate_take_photo_complete, photos[1].getPath())));
        HashSet<String> sizes = new HashSet<>(), shown = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            byte[] jpeg = Files.readAllBytes(photos[i].toPath());
            // Byte 0xd8 at index 1 is the second byte of the JPEG start-of-image marker FF D8.
            assertEquals((byte) 0xd8, jpeg[1]);
            Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            sizes.add(photo.getWidth() + "x" + photo.getHeight());
            shown.add(panes[i].getFrameShowingWidth() + "x" + panes[i].getFrameShowingHeight());
        }
        // The sets are compared rather than index by index, so each photo size must match the
        // frame area shown by some pane.
        assertEquals(shown, sizes);
    }

    @Test
    public void unplugDuringRecordingEndsIt() throws InterruptedException {
        StandInCameras.plug(0x1234, 5, "S5");
        UsbDevice second = StandInCameras.plug(0x1234, 6, "S6");
        openIntubate(2);
        startRecording();
        File video = new File(mMovies, "Record_1.mp4");
        // Waits until video data has been written, so the unplug happens during a recording that
        // is under way.
        waitFor(() -> video.length() > 0);
        StandInCameras.unplug(second);
        // Unplugging one camera ends the recording. The completion toast names the file, whose
        // metadata still lists both cameras, and the other camera keeps streaming.
        waitFor(() -> mActivity.getString(R.string.intubate_recording_complete, video.getPath()).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, metadataOf(video).mCameraFrameFormats.length);
        assertEquals(R.drawable.rec_button_record_video, imageOf(view(R.id.camera_rec_bar_record_video)));
        assertEquals(1, streamingCameras());
    }

    @Test
    public void playsTwoCameraRecording() throws Exception {
        StandInCameras.plug(0x1234, 7, "S7");
        StandInCameras.plug(0x1234, 8, "S8");
        openIntubate(2);
        record();
        openRecordings();
        ((ListView) view(R.id.recording_list)).performItemClick(null, 0, 0);
        ViewGroup panes = view(R.id.recording_player_panes);
        AtomicInteger[] frames = {new AtomicInteger(), new AtomicInteger()};
        for (int i = 0; i < 2; i++) {
            AtomicInteger count = frames[i];
            ((USBCameraPreview) panes.getChildAt(i)).setCameraFrameCallback(ts -> count.incrementAndGet());
        }
        SeekBar seekBar = view(R.id.recording_player_seek_bar);
        ImageButton play = view(R.id.recording_player_play);
        // Playback has started once both panes have drawn more than two frames and the seek bar
        // has moved.
        waitFor(() -> frames[0].get() > 2 && frames[1].get() > 2 && seekBar.getProgress() > 0);

        play.performClick();
        // The frame the decoder was waiting on still reports its position before it is held.
        Thread.sleep(100);
        idle(100);
        int held = seekBar.getProgress();
        assertEquals(android.R.drawable.ic_media_play, imageOf(play));
        // While paused, the progress must not change during 20 polling rounds.
        assertFalse(waitFor(() -> seekBar.getProgress() != held, 20));

        // Calls the listener as a user drag to position 500. Playback must then jump to within 100
        // of 500, and away from the held value.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        waitFor(() -> Math.abs(seekBar.getProgress() - 500) < 100 && seekBar.getProgress() != held);
        play.performClick();
        assertEquals(android.R.drawable.ic_media_pause, imageOf(play));
        // The end is reported: the control returns to play.
        waitFor(() -> imageOf(play) == android.R.drawable.ic_media_play);
        // When the end is reached the button returns to play and the progress is past 800.
        assertTrue(seekBar.getProgress() > 800);

        mActivity.onBackPressed();
        assertEquals(View.GONE, view(R.id.recording_player).getVisibility());
        // Back hides the player and removes its preview panes.
        assertEquals(0, panes.getChildCount());
    }

    @Test
    public void damagedRecordingShowsMessage() throws Exception {
        // mkdirs returns false when the folder already exists, so the test needs an empty start.
        assertTrue(mMovies.mkdirs());
        // A three-byte video with valid-looking metadata: the item still lists, but playing it
        // must show recording_cannot_play and keep the player hidden.
        Files.write(new File(mMovies, "Record_1.mp4").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(mMovies, "Record_1.metadata").toPath(), ("{dateTimeTaken:1,runningTimeInNs:1,numberOfFrames:1,"
                + "cameraFrameFormats:[{width:640,height:480,fps:30}]}").getBytes());
        openRecordings();
        ((ListView) view(R.id.recording_list)).performItemClick(null, 0, 0);
        idle(10);
        TextView message = view(R.id.recording_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(mActivity.getString(R.string.recording_cannot_play), message.getText().toString());
        assertEquals(View.GONE, view(R.id.recording_player).getVisibility());
    }
}

/*
 * Robolectric tests of IntubateFragment with cameras attached through StandInCameras. Each test
 * plugs devices, opens Intubate with openIntubate, and polls with waitFor while camera and render
 * threads run. It reads state from MainActivity.getCameraList, the pane views, the warning
 * container, started intents and dialogs. Camera preferences come from prefs: they are either
 * saved before plugging, or changed in memory and applied with sendCameraUpdateToFragment followed
 * by flushCameraQueue. The activity created by a test is torn down after it.
 */
package io.qualetor.otgcamera.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.qualetor.otgcamera.MainActivity;
import io.qualetor.otgcamera.R;
import io.qualetor.otgcamera.camera.USBCamera;
import io.qualetor.otgcamera.camera.USBCameraPreferences;
import io.qualetor.otgcamera.camera.USBCameraPreferences.Pane;
import io.qualetor.otgcamera.camera.USBCameraPreview;
import io.qualetor.otgcamera.camera.UVCDevice;
import io.qualetor.otgcamera.standin.StandInCameras;
import io.qualetor.otgcamera.util.FadeAnimator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class IntubateFragmentTest {
    /**
     * Set by openIntubate; still null if a test fails before opening Intubate, which is why stop
     * checks it.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @After
    public void stop() {
        if (mController != null) mController.pause().stop().destroy();
    }

    private static void idle(long ms) {
        // idleFor advances the main looper's clock and runs every task due within that span, so
        // delayed UI work such as fades runs without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // Idles the main looper while the camera and render threads work, until the condition holds.
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each of up to 500 rounds advances 10 ms of looper time and sleeps 10 ms of real time, so
        // real threads get about 5 seconds in total.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle(10);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    // Returns once the camera operation queue has run what was posted before; SettingsFragmentTest
    // uses it too.
    static void flushCameraQueue(MainActivity activity) throws InterruptedException {
        // The latch task is queued behind everything posted earlier, so its countdown means those
        // operations have run. The 5-second limit fails the test instead of hanging it.
        CountDownLatch latch = new CountDownLatch(1);
        activity.postOnCameraOperationQueue(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    /** Starts the app and opens Intubate from the main menu. */
    private void openIntubate() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // A short idle lets the activity finish work it posted while starting, before the menu is
        // clicked.
        idle(10);
        mActivity.findViewById(R.id.main_menu_inubate).performClick();
        // The fragment transaction commits on the looper, so it is idled before the visible
        // fragment is checked.
        idle(10);
        assertTrue(mActivity.getVisibleFragment() instanceof IntubateFragment);
    }

    private <T extends View> T view(int id) {
        return mActivity.findViewById(id);
    }

    private UVCDevice camera(UsbDevice device) {
        // Iterates over a copy, so changes made to the camera list while it is read do not disturb
        // the loop. Devices are matched by identity, and detached entries are skipped, so an
        // unplugged device reads as null.
        for (UVCDevice camera : new ArrayList<>(mActivity.getCameraList())) {
            if (camera.device == device && camera.state != UVCDevice.State.stateDetached) return camera;
        }
        return null;
    }

    private boolean streaming(UsbDevice device) {
        UVCDevice camera = camera(device);
        // Streaming means the camera is attached and in stateVideoStarted; a missing camera counts
        // as not streaming.
        return camera != null && camera.state == UVCDevice.State.stateVideoStarted;
    }

    private ArrayList<String> warnings() {
        ViewGroup container = view(R.id.main_warning_container);
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            // Each child of the warning container is cast to TextView, so another view type there
            // would throw.
            texts.add(((TextView) container.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private static USBCameraPreferences prefs(int pid) {
        // Looks up the preference object for a camera using 0x1234, the pid and the serial "S" +
        // pid, the same values the tests pass to StandInCameras.plug. Tests then change its fields
        // directly.
        return USBCameraPreferences.getPreferencesForCamera(0x1234, pid, "S" + pid, true);
    }

    @Test
    public void oneCameraStreamsIntoOnePane() throws InterruptedException {
        UsbDevice device = StandInCameras.plug(0x1234, 1, "S1");
        openIntubate();
        waitFor(() -> streaming(device));
        USBCameraPreview pane = view(R.id.camera_pane1);
        AtomicInteger frames = new AtomicInteger();
        // The callback counts frames that reach the pane; waiting for three shows that frames keep
        // arriving, not just one.
        pane.setCameraFrameCallback(timestamp -> frames.incrementAndGet());
        waitFor(() -> frames.get() >= 3);
        assertSame(pane, camera(device).previewPane);
        assertEquals(View.VISIBLE, view(R.id.camera_pane1_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.camera_pane2_layout).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.camera_pane1_disabled).getVisibility());
        // The 640x480 frame fills the portrait pane: its full height shows, its sides are cropped.
        waitFor(() -> pane.getFrameShowingHeight() == 480);
        // Example: for a 1080x1920 pane, 1080 * 480 / 1920 = 270 frame columns show; the delta of
        // 1 allows for rounding.
        assertEquals(pane.getWidth() * 480 / pane.getHeight(), pane.getFrameShowingWidth(), 1);
        // In portrait, the rotate-to-landscape message is the only warning; after the landscape
        // configuration change the container is empty.
        assertEquals(1, warnings().size());
        assertTrue(warnings().contains(mActivity.getString(R.string.intubate_rotate_to_landscape)));

        RuntimeEnvironment.setQualifiers("+land");
        mController.configurationChange();
        idle(10);
        assertTrue(warnings().isEmpty());
    }

    @Test
    public void twoCamerasFollowSavedPaneAndUnplugRemovesOne() throws InterruptedException {
        // Pane.First is saved for pid 3 before any device attaches, so b takes pane 1 although it
        // is plugged second, and a gets pane 2.
        prefs(3).mPane = Pane.First;
        // Writes the in-memory preferences to storage, so they are in place when the cameras
        // attach.
        USBCameraPreferences.saveToPreferences(RuntimeEnvironment.getApplication());
        UsbDevice a = StandInCameras.plug(0x1234, 2, "S2");
        UsbDevice b = StandInCameras.plug(0x1234, 3, "S3");
        openIntubate();
        waitFor(() -> streaming(a) && streaming(b) && view(R.id.camera_pane2_layout).getVisibility() == View.VISIBLE);
        assertSame(view(R.id.camera_pane1), camera(b).previewPane);
        assertSame(view(R.id.camera_pane2), camera(a).previewPane);
        assertEquals(View.VISIBLE, view(R.id.camera_pane1_name).getVisibility());
        assertTrue(warnings().isEmpty());

        StandInCameras.unplug(b);
        // Once b is gone, a moves into pane 1 and the second pane's layout is hidden.
        waitFor(() -> camera(b) == null && view(R.id.camera_pane2_layout).getVisibility() == View.GONE);
        assertSame(view(R.id.camera_pane1), camera(a).previewPane);
    }

    @Test
    public void paneOrderFollowsPreferencesUnlessTheyConflict() throws InterruptedException {
        UsbDevice a = StandInCameras.plug(0x1234, 4, "S4");
        UsbDevice b = StandInCameras.plug(0x1234, 5, "S5");
        openIntubate();
        // With no preferences, the cameras take panes in plug order: a gets index 0 and b gets
        // index 1.
        waitFor(() -> streaming(a) && streaming(b) && camera(a).paneIndex == 0 && camera(b).paneIndex == 1);
        // Each step: a's pane, b's pane, the camera then in the first pane.
        Object[][] steps = {{Pane.Second, Pane.Auto, b}, {Pane.First, Pane.First, b},
                {Pane.First, Pane.Auto, a}, {Pane.Second, Pane.Second, a}};
        for (Object[] step : steps) {
            prefs(4).mPane = (Pane) step[0];
            prefs(5).mPane = (Pane) step[1];
            // The preference changes are only in memory; this pushes them to the fragment, and
            // flushCameraQueue waits for the resulting camera operations before the pane is
            // checked.
            mActivity.sendCameraUpdateToFragment();
            flushCameraQueue(mActivity);
            assertSame(view(R.id.camera_pane1), camera((UsbDevice) step[2]).previewPane);
        }
    }

    @Test
    public void savedFrameFormatStreamsElseTheFirstFrameType() throws InterruptedException {
        USBCameraPreferences offered = prefs(6), notOffered = prefs(7);
        // Both cameras ask for MJPEG 1280x720. a asks for 15 fps and gets exactly that; b asks for
        // 60 fps and is expected to fall back to MJPEG 640x480@30.
        offered.mFormat = notOffered.mFormat = "MJPEG";
        offered.mFrameWidth = notOffered.mFrameWidth = 1280;
        offered.mFrameHeight = notOffered.mFrameHeight = 720;
        offered.mFps = 15;
        notOffered.mFps = 60;
        USBCameraPreferences.saveToPreferences(RuntimeEnvironment.getApplication());
        UsbDevice a = StandInCameras.plug(0x1234, 6, "S6");
        UsbDevice b = StandInCameras.plug(0x1234, 7, "S7");
        openIntubate();
        waitFor(() -> streaming(a) && streaming(b));
        USBCamera.FrameFormat f = camera(a).usbCamera.getCurrentFormat();
        assertEquals("MJPEG 1280x720@15", f.getFormat() + " " + f.getWidth() + "x" + f.getHeight() + "@" + f.getFps());
        f = camera(b).usbCamera.getCurrentFormat();
        assertEquals("MJPEG 640x480@30", f.getFormat() + " " + f.getWidth() + "x" + f.getHeight() + "@" + f.getFps());
    }

    @Test
    public void rejectedCameraShowsDeviceFilterError() throws InterruptedException {
        // Plugged with different trailing arguments from the streaming cameras, this device is
        // refused. Its pane shows device_filter_error formatted with "Acme", 0x1234 and 8, and the
        // preview stays invisible.
        StandInCameras.plug(0x1234, 8, "S8", "Acme", "Odd", 255, 0);
        openIntubate();
        TextView disabled = view(R.id.camera_pane1_disabled);
        waitFor(() -> disabled.getVisibility() == View.VISIBLE);
        assertEquals(mActivity.getString(R.string.device_filter_error, "Acme", 0x1234, 8), disabled.getText().toString());
        assertEquals(View.INVISIBLE, view(R.id.camera_pane1).getVisibility());
    }

    @Test
    public void streamingErrorShowsDialogAndCode9Resets() throws InterruptedException {
        // Plugged with streaming error code 9, this camera must keep streaming and show no dialog,
        // as the test name's "Code9Resets" says.
        UsbDevice resets = StandInCameras.plug(0x1234, 9, "S9", "Acme", "Cam", StandInCameras.streamingSubclass, 9);
        openIntubate();
        waitFor(() -> streaming(resets));
        assertNull(ShadowDialog.getLatestDialog());

        // Error code 5 instead produces camera_error_dialog formatted with 5, and the camera waits
        // in stateErrorDialogDisplayed until the dialog is dismissed.
        UsbDevice fails = StandInCameras.plug(0x1234, 10, "S10", "Acme", "Cam", StandInCameras.streamingSubclass, 5);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(mActivity.getString(R.string.camera_error_dialog, 5),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(UVCDevice.State.stateErrorDialogDisplayed, camera(fails).state);
        dialog.dismiss();
        // After dismissal the camera moves to stateVideoError and its pane 2 layout is hidden,
        // while the code-9 camera still streams.
        waitFor(() -> camera(fails).state == UVCDevice.State.stateVideoError);
        flushCameraQueue(mActivity);
        idle(10);
        assertEquals(View.GONE, view(R.id.camera_pane2_layout).getVisibility());
        assertTrue(streaming(resets));
    }

    @Test
    public void recordBarShownForGoodIsNotHiddenByAnEarlierTimedShow() throws InterruptedException {
        openIntubate();
        View bar = new View(mActivity);
        ((ViewGroup) view(R.id.camera_rec_bar).getParent()).addView(bar);
        FadeAnimator fade = new FadeAnimator(bar, 100);
        // A show limited to 50 ms is followed by hide() and a show() with no limit. After both
        // looper time and real time pass well beyond the 50 ms, the view must still be visible.
        fade.show(50);
        idle(300);
        fade.hide();
        fade.show();
        idle(300);
        Thread.sleep(200);
        idle(300);
        assertTrue(fade.isVisible());
    }

    @Test
    public void tapsAndButtons() throws InterruptedException {
        UsbDevice device = StandInCameras.plug(0x1234, 11, "S11");
        openIntubate();
        waitFor(() -> streaming(device));
        // A one-second idle lets the screen settle after streaming starts, before the tap.
        idle(1000);
        View recordBar = view(R.id.camera_rec_bar);
        long t = SystemClock.uptimeMillis();
        View pane = view(R.id.camera_pane1);
        // A down and an up 50 ms apart at (10, 10) make a tap on pane 1, which must bring up the
        // record bar within 500 ms.
        pane.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pane.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(500);
        assertEquals(View.VISIBLE, recordBar.getVisibility());

        view(R.id.btn_for_support).performClick();
        // getNextStartedActivity removes the intent it returns, so the later call yields the
        // download intent rather than the chooser again.
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text of the support message must include the attached device's name.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(device.getDeviceName()));

        view(R.id.btn_manually_download).performClick();
        Intent download = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(mActivity.getString(R.string.intubate_apk_download_url), download.getDataString());

        view(R.id.camera_rec_bar_settings).performClick();
        idle(10);
        assertTrue(mActivity.getVisibleFragment() instanceof SettingsFragment);
        mActivity.onBackPressed();
        idle(10);
        IntubateFragment intubate = (IntubateFragment) mActivity.getVisibleFragment();
        // Two clicks on the fragment's root view must leave Intubate for the main menu.
        intubate.getView().performClick();
        intubate.getView().performClick();
        idle(10);
        assertTrue(mActivity.getVisibleFragment() instanceof MainMenuFragment);
    }
}

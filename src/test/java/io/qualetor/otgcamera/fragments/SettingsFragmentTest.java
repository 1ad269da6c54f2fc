/*
 * Robolectric tests drive MainActivity's Settings screen with USB cameras from StandInCameras: the
 * main list's rows, the per-camera page with its live stream, frame format choice, saved pane and
 * control values, hospital fields, the kiosk level row, a system settings shortcut and the list
 * adapter's view types. Tests that need cameras plug them before start(), so the activity finds
 * them at setup, and then open Settings from the main menu button. Camera work runs on the
 * activity's camera operation queue, so waitFor() polls a condition while advancing the main
 * looper. holdCameraQueue() blocks that queue so a test can place UI steps before or after queued
 * camera work, and stop() tears the activity down after each test.
 */
package io.qualetor.otgcamera.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import io.qualetor.otgcamera.GlobalSettings;
import io.qualetor.otgcamera.KioskAdminReceiver;
import io.qualetor.otgcamera.KioskMode;
import io.qualetor.otgcamera.MainActivity;
import io.qualetor.otgcamera.R;
import io.qualetor.otgcamera.camera.USBCamera;
import io.qualetor.otgcamera.camera.USBCameraPreferences;
import io.qualetor.otgcamera.camera.USBCameraPreview;
import io.qualetor.otgcamera.camera.UVCDevice;
import io.qualetor.otgcamera.fragments.SettingsFragment.SettingsListAdapter;
import io.qualetor.otgcamera.standin.StandInCameras;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    // Tall enough to lay out every row of the settings list.
    private static final String TALL = "w360dp-h1400dp";
    /**
     * Set by start(); stays null in a test that never starts the activity, such as
     * adapterViewTypes.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    // Spinners select as on a device: the listener runs at layout, with the selected view.
    @Before
    public void realSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void stop() {
        // The null check covers tests that build no activity, so teardown does not fail there.
        if (mController != null) mController.pause().stop().destroy();
        // System properties are shared by the whole JVM, so the flag is cleared after each test to
        // keep it out of later tests.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Polls up to 300 times; each pass moves the main looper's clock 10 ms and sleeps 10 ms of
     * real time, giving about 3 s in all. The final assert turns a timeout into a test failure
     * instead of letting the test go on.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The real sleep lets work on other threads, such as the camera queue, progress
            // between looper steps.
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void start() {
        // setup() takes the activity through create, start and resume and makes it visible; the
        // idle that follows runs the work it posted.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Generic, so the caller's variable type is inferred; returns null when the id is not in the
     * current view tree, which the tests use to check whether a page is shown.
     */
    private <T extends View> T v(int id) {
        return mActivity.findViewById(id);
    }

    // Opens Settings from the main menu and waits for every row to be laid out.
    private ListView openSettings(int rows) throws InterruptedException {
        v(R.id.main_menu_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = v(R.id.settings_main_list);
        // getCount() counts adapter items and getChildCount() counts laid-out rows; both must
        // match so that getChildAt(position) is the row at that position, which only holds because
        // the TALL screen shows the whole list.
        waitFor(() -> list.getCount() == rows && list.getChildCount() == rows);
        return list;
    }

    private void click(ListView list, int position) {
        // The row's position is passed as both position and id.
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String selected(int spinnerId) {
        return ((Spinner) v(spinnerId)).getSelectedItem().toString();
    }

    private UVCDevice camera(UsbDevice device) {
        // Matches by identity against the activity's camera list; returns null when the device is
        // not listed.
        for (UVCDevice camera : mActivity.getCameraList()) if (camera.device == device) return camera;
        return null;
    }

    private static USBCameraPreferences prefs(int pid) {
        // Looks up preferences under vendor 0x1234, the given product id and serial "S" + pid, the
        // values the tests plug their cameras with.
        return USBCameraPreferences.getPreferencesForCamera(0x1234, pid, "S" + pid, true);
    }

    private static String format(int pid) {
        USBCameraPreferences p = prefs(pid);
        // Gives a string such as "MJPEG 1280x720@30" for compact assertions.
        return p.mFormat + " " + p.mFrameWidth + "x" + p.mFrameHeight + "@" + p.mFps;
    }

    // Opens the camera row and waits for the page and its stream.
    private USBCameraPreview openCamera(ListView list, int position, UsbDevice device) throws InterruptedException {
        click(list, position);
        // The seekbar exists only once the camera page's control rows are laid out.
        waitFor(() -> v(R.id.settings_camera_value_editor_seekbar) != null);
        USBCameraPreview preview = v(R.id.settings_camera_preview_pane);
        // Waits for the stream to start and for the preview pane to show a frame, so callers can
        // check frame sizes at once.
        waitFor(() -> camera(device).state == UVCDevice.State.stateVideoStarted && preview.getFrameShowingHeight() > 0);
        return preview;
    }

    @Test
    @Config(qualifiers = TALL)
    public void listsCamerasAndFollowsUnplugAndPlug() throws InterruptedException {
        // The camera rows follow the list header in plug order, so Cam A is row 1 and Cam B row 2.
        UsbDevice a = StandInCameras.plug(0x1234, 1, "S1", "Maker", "Cam A", 2, 0);
        UsbDevice b = StandInCameras.plug(0x1234, 2, "S2", "Maker", "Cam B", 2, 0);
        // Only a video-control interface: opening it fails with error 6.
        UsbDevice failed = StandInCameras.plug(0x1234, 3, "S3", "Maker", "Cam C", 1, 0);
        start();
        // Header, three cameras, hospital, cloud header and row, system header and four rows.
        ListView list = openSettings(12);
        assertEquals("Cam A", text(list.getChildAt(1), R.id.settings_main_list_item_camera_name));
        assertEquals("ID 1234:0001, serial S1", text(list.getChildAt(1), R.id.settings_main_list_item_camera_subtitle));
        assertEquals("Cam B", text(list.getChildAt(2), R.id.settings_main_list_item_camera_name));
        assertEquals("Cam C", text(list.getChildAt(3), R.id.settings_main_list_item_camera_name));
        // A camera that failed to open is still listed, but has no open USB camera.
        assertNull(camera(failed).usbCamera);
        // Without the slide sequence used in the kiosk test, the list has no kiosk row.
        assertNull(v(R.id.settings_kiosk_mode_spinner));

        StandInCameras.unplug(a);
        // Unplugging removes one row: 12 becomes 11, and Cam B moves up to row 1.
        waitFor(() -> list.getCount() == 11);
        assertEquals("Cam B", text(list.getChildAt(1), R.id.settings_main_list_item_camera_name));
        StandInCameras.plug(0x1234, 1, "S1", "Maker", "Cam A", 2, 0);
        waitFor(() -> list.getCount() == 12 && list.getChildCount() == 12);
        // Plugged in again, Cam A goes after Cam B and Cam C, at row 3.
        assertEquals("Cam A", text(list.getChildAt(3), R.id.settings_main_list_item_camera_name));

        // The camera that failed to open has no page; the good one still opens its page.
        click(list, 2);
        // Gives any camera work started by the click time to run before checking that no page
        // opened.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(v(R.id.settings_camera_list));
        // After the replug, row 1 is Cam B, which still opens and streams.
        openCamera(list, 1, b);
    }

    @Test
    @Config(qualifiers = TALL)
    public void cameraPageStreamsAndSizeChangeRestartsAtNewFormat() throws InterruptedException {
        UsbDevice a = StandInCameras.plug(0x1234, 1, "S1");
        start();
        // Ten rows: header, one camera, hospital, cloud header and row, system header and four
        // rows.
        ListView list = openSettings(10);
        // A page closed before the queued preference read is done is not shown.
        CountDownLatch busy = holdCameraQueue();
        // The click queues the preference read behind the blocked task; back then closes the page
        // before the read runs, and releasing the latch lets it finish.
        click(list, 1);
        mActivity.onBackPressed();
        busy.countDown();
        IntubateFragmentTest.flushCameraQueue(mActivity);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(v(R.id.settings_camera_list));

        USBCameraPreview preview = openCamera(list, 1, a);
        // 480 is the height of the default 640x480 format checked on the next lines.
        waitFor(() -> preview.getFrameShowingHeight() == 480);
        // Pane, frame format, controls header and the stand-in's three controls.
        assertEquals(6, ((ListView) v(R.id.settings_camera_list)).getCount());
        // The pane, data format, resolution and rate spinners, joined by spaces.
        assertEquals("Automatic MJPEG 640x480 30 fps", selected(R.id.settings_camera_pane_spinner) + " "
                + selected(R.id.settings_camera_data_format_spinner) + " " + selected(R.id.settings_camera_resolution_spinner)
                + " " + selected(R.id.settings_camera_fps_spinner));

        ((Spinner) v(R.id.settings_camera_resolution_spinner)).setSelection(1);
        // Resolution entry 1 is 1280x720, so the restarted stream shows frames 720 high.
        waitFor(() -> preview.getFrameShowingHeight() == 720);
        assertEquals(1280, camera(a).usbCamera.getCurrentFormat().getWidth());

        // A camera plugged in as the page opens again queues a restart of the page's camera. The
        // page is closed before the restart runs; the restart still runs and the queue goes on.
        mActivity.onBackPressed();
        // The queue is held so that the reopened page's work and the restart caused by the plug
        // wait behind the latch.
        busy = holdCameraQueue();
        click(list, 1);
        StandInCameras.plug(0x1234, 2, "S2");
        shadowOf(Looper.getMainLooper()).idle();
        busy.countDown();
        IntubateFragmentTest.flushCameraQueue(mActivity);
        IntubateFragmentTest.flushCameraQueue(mActivity);
        // The queue is held again and the page is closed before the latch is released; the final
        // flush must still complete.
        busy = holdCameraQueue();
        shadowOf(Looper.getMainLooper()).idle();
        mActivity.onBackPressed();
        busy.countDown();
        IntubateFragmentTest.flushCameraQueue(mActivity);
    }

    /** Keeps the camera queue busy until the latch is counted down. */
    private CountDownLatch holdCameraQueue() {
        CountDownLatch busy = new CountDownLatch(1);
        mActivity.postOnCameraOperationQueue(() -> {
            try {
                // The 5 s limit frees the queue even if a test fails before counting down; an
                // interrupt just ends the task.
                busy.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        return busy;
    }

    @Test
    @Config(qualifiers = TALL)
    public void paneAndControlsAreSavedSurviveRestartAndDefaultsReturn() throws InterruptedException {
        UsbDevice a = StandInCameras.plug(0x1234, 1, "S1");
        UsbDevice b = StandInCameras.plug(0x1234, 2, "S2");
        start();
        // Eleven rows with two cameras; row 2 is camera b. Pane entry 1 is "First pane", as
        // checked after the restart.
        openCamera(openSettings(11), 2, b);
        ((Spinner) v(R.id.settings_camera_pane_spinner)).setSelection(1);
        // The page's rows are the pane, the frame format, the controls header and then one row per
        // control, so row 3 is controls[0] and row 5 is controls[2].
        USBCamera.VideoControl[] controls = camera(b).usbCamera.getVideoControls();
        ListView page = v(R.id.settings_camera_list);
        // Brightness -64..64: a key step of the slider is 128/20 rounded, so 0 becomes 6.
        page.getChildAt(3).findViewById(R.id.settings_camera_value_editor_seekbar)
                .onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Clicking the auto switch of row 5 changes controls[2], which the wait below expects to
        // read 4600.
        page.getChildAt(5).findViewById(R.id.settings_camera_value_editor_auto).performClick();
        // The wait also needs the saved camera preferences string to contain "First" and then
        // "brightness":6, so both changes reached GlobalSettings.
        waitFor(() -> controls[0].getCurrent() == 6 && controls[2].getCurrent() == 4600 && GlobalSettings.getString(
                mActivity, GlobalSettings.Name.CameraPreferences, "").matches(".*First.*\"brightness\":6.*"));

        // After a restart Intubate puts the second camera in the first pane, and the page shows it all.
        mController.pause().stop().destroy();
        start();
        v(R.id.main_menu_inubate).performClick();
        // Because camera b's saved pane is the first one, Intubate gives b the first pane and a
        // the second.
        waitFor(() -> camera(b).previewPane == v(R.id.camera_pane1) && camera(a).previewPane == v(R.id.camera_pane2));
        mActivity.onBackPressed();
        openCamera(openSettings(11), 2, b);
        assertEquals("First pane", selected(R.id.settings_camera_pane_spinner));
        USBCamera.VideoControl[] restarted = camera(b).usbCamera.getVideoControls();
        assertEquals(6, restarted[0].getCurrent());
        assertEquals(4600, restarted[2].getCurrent());

        // The defaults button resets brightness to 0, controls[2] to Long.MAX_VALUE and the saved
        // pane to Auto.
        v(R.id.settings_camera_defaults).performClick();
        waitFor(() -> restarted[0].getCurrent() == 0 && restarted[2].getCurrent() == Long.MAX_VALUE
                && prefs(2).mPane == USBCameraPreferences.Pane.Auto);
    }

    @Test
    @Config(qualifiers = TALL)
    public void frameFormatSelectionRules() throws InterruptedException {
        UsbDevice a = StandInCameras.plug(0x1234, 1, "S1");
        start();
        // A format the camera lacks falls back to MJPEG; a missing rate to the size's first.
        prefs(1).mFormat = "H264";
        prefs(1).mFrameWidth = 1280;
        prefs(1).mFrameHeight = 720;
        prefs(1).mFps = 60;
        USBCameraPreview preview = openCamera(openSettings(10), 1, a);
        waitFor(() -> preview.getFrameShowingHeight() == 720);
        // The camera has no H264, so the format becomes MJPEG; 1280x720 is kept, and since 60 fps
        // is missing, the size's first rate, 30, is used.
        assertEquals("MJPEG 1280x720@30", format(1));
        // YUY2 lacks 1280x720: its first size and rate are taken.
        ((Spinner) v(R.id.settings_camera_data_format_spinner)).setSelection(1);
        // Format entry 1 is YUY2; the stream restarts at its first size, 640x480.
        waitFor(() -> preview.getFrameShowingHeight() == 480);
        assertEquals("YUY2 640x480@30", format(1));
        assertEquals("640x480", selected(R.id.settings_camera_resolution_spinner));
    }

    @Test
    @Config(qualifiers = TALL)
    public void hospitalNameAndUnitAreSaved() throws InterruptedException {
        start();
        // Nine rows with no cameras: header, hospital, cloud header and row, system header and
        // four rows.
        ListView list = openSettings(9);
        ((EditText) list.findViewById(R.id.settings_hospital_name)).setText("St. Mary");
        ((EditText) list.findViewById(R.id.settings_hospital_unit_name)).setText("ICU");
        // Setting the text is enough to save both fields; no other step is needed.
        assertEquals("St. Mary", GlobalSettings.getString(mActivity, GlobalSettings.Name.Hospital, null));
        assertEquals("ICU", GlobalSettings.getString(mActivity, GlobalSettings.Name.HospitalUnit, null));
    }

    // The default screen, where the menu rows only just fit: the slides go through the window.
    @Test
    public void kioskRowAfterSlideSequenceAppliesOrRefusesLevel() throws InterruptedException {
        // Making the app's receiver the active admin is why the kiosk spinner starts at "Device
        // admin".
        ComponentName admin = new ComponentName(RuntimeEnvironment.getApplication(), KioskAdminReceiver.class);
        ShadowDevicePolicyManager shadowPolicy = shadowOf(RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class));
        shadowPolicy.setActiveAdmin(admin);
        start();
        View button = v(R.id.main_menu_settings), window = mActivity.getWindow().getDecorView();
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // x and y are the centre of the Settings button in window coordinates.
        int w = button.getWidth(), h = button.getHeight(), x = at[0] + w / 2, y = at[1] + h / 2;
        // Slides from the middle of the Settings button out above, right of, below and left of it.
        for (int[] d : new int[][] {{0, -2 * h}, {2 * w, 0}, {0, 2 * h}, {-2 * w, 0}}) {
            // Each slide is a DOWN at the centre, three MOVEs and an UP at quarter steps; for {0,
            // -2h}, y goes y - h/2, y - h, y - 3h/2 and ends at y - 2h.
            long t = SystemClock.uptimeMillis();
            window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int i = 1; i <= 4; i++)
                window.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i < 4 ? MotionEvent.ACTION_MOVE
                        : MotionEvent.ACTION_UP, x + d[0] * i / 4, y + d[1] * i / 4, 0));
        }
        // The four slides in this order unlock the kiosk level choice, which adds the spinner to
        // Settings.
        assertTrue(KioskMode.mIsChoiceUnlocked);
        button.performClick();
        waitFor(() -> v(R.id.settings_kiosk_mode_spinner) != null);
        Spinner spinner = v(R.id.settings_kiosk_mode_spinner);
        assertEquals("Device admin", spinner.getSelectedItem());

        // Lock task needs device owner or a permitted package: refused, the spinner returns.
        spinner.setSelection(1);
        // The activity is only an admin, so lock task is refused and the spinner goes back to
        // entry 0.
        waitFor(() -> spinner.getSelectedItemPosition() == 0);
        ActivityManager am = mActivity.getSystemService(ActivityManager.class);
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());

        // As device owner, the same choice is accepted, lock task is entered and the level is
        // saved as "lockTask".
        shadowPolicy.setDeviceOwner(admin);
        spinner.setSelection(1);
        waitFor(() -> am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_LOCKED);
        assertEquals("lockTask", GlobalSettings.getString(mActivity, GlobalSettings.Name.KioskLevel, null));
    }

    @Test
    @Config(qualifiers = TALL)
    public void systemSettingsRowStartsItsActivity() throws InterruptedException {
        start();
        ListView list = openSettings(9);
        // Row 5 is the first system row: header 0, hospital 1, cloud header 2 and row 3, system
        // header 4.
        assertEquals("Wi-Fi", text(list.getChildAt(5), R.id.settings_system_text_view));
        click(list, 5);
        // The row starts the system Wi-Fi settings activity through an explicit component.
        assertEquals(new ComponentName("com.android.settings", "com.android.settings.Settings$WifiSettingsActivity"),
                shadowOf(mActivity).getNextStartedActivity().getComponent());
    }

    @Test
    @Config(qualifiers = TALL)
    public void adapterViewTypes() {
        SettingsListAdapter adapter = new SettingsListAdapter(RuntimeEnvironment.getApplication(), new Object[] {"Header"});
        SettingsListAdapter.CustomItemHandler<Object> handler = new SettingsListAdapter.CustomItemHandler<>() {
            @Override public void setupItemView(View view, Object item) { }
        };
        // An index of -1 appends; index 1 inserts, so the order becomes Header, c, a, b, 42, which
        // gives the types 0, 1, 1, 2, -1.
        adapter.addCustomItem(-1, R.layout.settings_system_item, handler, "a");
        adapter.addCustomItem(-1, R.layout.settings_hospital_item, handler, "b");
        adapter.addCustomItem(1, R.layout.settings_system_item, handler, "c");
        adapter.add(42);
        // Headers are type 0 and disabled; each distinct layout takes the next type in first-use
        // order; any other item is -1 and can't be drawn.
        int[] types = new int[5];
        for (int i = 0; i < 5; i++) types[i] = adapter.getItemViewType(i);
        assertArrayEquals(new int[] {0, 1, 1, 2, -1}, types);
        assertFalse(adapter.isEnabled(0));
        assertTrue(adapter.isEnabled(1));
        // Position 4 holds the plain 42, whose type is -1, so getView throws
        // InvalidParameterException.
        assertThrows(java.security.InvalidParameterException.class, () -> adapter.getView(4, null, null));
    }
}

/*
 * Robolectric tests that drive MainActivity through its fragment stack, battery broadcasts, USB
 * camera discovery, camera error dialog and write-permission callbacks, and that also check
 * PostableThread and GlobalSettings enum storage. Before each test, start() builds a set-up
 * activity and drains the main looper. Camera work finishes on another thread and reports through
 * the main looper, so camera tests poll with waitFor, which drains the looper between sleeps. A
 * Recorder pushed as the visible fragment keeps every camera state it is told of, so a test can
 * check a state that was reported and later replaced.
 */
package io.qualetor.otgcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.qualetor.otgcamera.camera.UVCDevice;
import io.qualetor.otgcamera.camera.UVCDevice.State;
import io.qualetor.otgcamera.fragments.AboutFragment;
import io.qualetor.otgcamera.fragments.IntubateFragment;
import io.qualetor.otgcamera.fragments.MainMenuFragment;
import io.qualetor.otgcamera.fragments.OrdersAndServiceFragment;
import io.qualetor.otgcamera.fragments.PrifFragment;
import io.qualetor.otgcamera.fragments.RecordingListFragment;
import io.qualetor.otgcamera.fragments.SettingsFragment;
import io.qualetor.otgcamera.fragments.TutorialFragment;
import io.qualetor.otgcamera.standin.StandInCameras;
import io.qualetor.otgcamera.util.PostableThread;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Rebuilt for every test by start(); the controller stays available for configuration changes
     * and destroy.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void start() {
        // setup() takes the activity through create, start, resume and visible, so the main menu
        // is already added.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // Runs work that setup posted to the main looper, such as fragment transactions, before
        // any test looks at views.
        idle();
    }

    /**
     * Runs the tasks queued on the main looper that are due now; fragment changes and broadcast
     * handling only show after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The scale is fixed at 200, so the level given is twice the percentage shown: 84 gives 42%,
     * and 20 gives 10%.
     */
    private void sendBattery(int level, int status) {
        mActivity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_STATUS, status));
        idle();
    }

    // Camera work runs on the camera operation queue; its UI work waits for the main looper.
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of at least 10 ms, so roughly five seconds; the final assert turns a
        // timeout into a test failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Records the states the visible fragment is told of. */
    public static class Recorder extends MainActivity.FragmentBase {
        /**
         * Each entry is "serial state", such as "A stateVideoInitialized"; tests only use
         * contains, so repeats do no harm.
         */
        final List<String> mSeen = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onCameraListUpdated(ArrayList<UVCDevice> cameras) {
            // Every update appends one entry per camera in the list, so the same camera and state
            // can be recorded many times.
            for (UVCDevice camera : cameras) mSeen.add(camera.serialNumber + " " + camera.state);
        }
    }

    /**
     * In these tests the container holds one TextView per active warning, and no children when
     * none applies.
     */
    private ViewGroup warnings() {
        return mActivity.findViewById(R.id.main_warning_container);
    }

    @Test
    public void startsOnMenuAndShowsBatteryPercentage() {
        assertTrue(mActivity.getVisibleFragment() instanceof MainMenuFragment);
        // A status given to a menu before its view exists shows once the view does.
        MainMenuFragment menu = new MainMenuFragment();
        // The status reaches the fragment before pushFragment creates its view, so this checks
        // that the value is kept and shown later.
        menu.onBatteryStatusUpdate(false, 57f);
        mActivity.pushFragment(menu);
        idle();
        assertEquals("57%", ((TextView) menu.getView().findViewById(R.id.main_menu_battery_percentage_text)).getText().toString());
        // Pops the pushed menu, leaving the activity's own menu visible for the broadcast check
        // below.
        mActivity.onBackPressed();
        idle();

        // 84 of scale 200 is 42 percent, which the visible menu has to show.
        sendBattery(84, BatteryManager.BATTERY_STATUS_DISCHARGING);
        TextView text = mActivity.findViewById(R.id.main_menu_battery_percentage_text);
        assertEquals("42%", text.getText().toString());
    }

    @Test
    public void eachMenuButtonOpensItsScreenAndBackReturns() {
        // The two arrays are matched by index, so a button and the screen it should open must sit
        // at the same position.
        int[] ids = {R.id.main_menu_about, R.id.main_menu_settings, R.id.main_menu_inubate, R.id.main_menu_recordings,
                R.id.main_menu_tutorials, R.id.main_menu_order_and_service, R.id.main_menu_prif};
        Class<?>[] screens = {AboutFragment.class, SettingsFragment.class, IntubateFragment.class, RecordingListFragment.class,
                TutorialFragment.class, OrdersAndServiceFragment.class, PrifFragment.class};
        for (int i = 0; i < ids.length; i++) {
            View button = mActivity.findViewById(ids[i]);
            // even buttons through their parent, odd ones directly
            ((i % 2 == 0) ? (View) button.getParent() : button).performClick();
            idle();
            MainActivity.FragmentBase screen = mActivity.getVisibleFragment();
            assertEquals(screens[i], screen.getClass());
            assertTrue(screen.isVisible());
            mActivity.onBackPressed();
            idle();
            assertTrue(mActivity.getVisibleFragment() instanceof MainMenuFragment);
            assertTrue(mActivity.getVisibleFragment().isVisible());
            // Back must remove the screen from the fragment manager and not just hide it.
            assertFalse(screen.isAdded());
        }
        // back on the menu leaves the app
        mActivity.onBackPressed();
        // Back on the root menu finishes the activity instead of popping; destroy then runs the
        // teardown.
        assertTrue(mActivity.isFinishing());
        mController.destroy();
    }

    @Test
    public void aboutShowsVersionNameAndBackArrowReturns() {
        ((View) mActivity.findViewById(R.id.main_menu_about).getParent()).performClick();
        idle();
        TextView version = mActivity.findViewById(R.id.about_version);
        // The about string is formatted with the version name, which these tests expect to be
        // "1.0".
        assertEquals(mActivity.getString(R.string.about_version, "1.0"), version.getText().toString());
        Toolbar toolbar = mActivity.findViewById(R.id.about_toolbar);
        // The toolbar's navigation arrow is an ImageButton child, so this clicks it without
        // needing its id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        idle();
        assertTrue(mActivity.getVisibleFragment() instanceof MainMenuFragment);
    }

    @Test
    public void rotatingRebuildsMenuWithOtherThemeAndLowBatteryWarns() {
        View portraitMenu = mActivity.getVisibleFragment().getView();
        // The menu inflates through a ContextThemeWrapper, and the cast fails unless it does;
        // portrait uses the portrait style.
        assertEquals(R.style.MainMenu_Portrait, ((ContextThemeWrapper) portraitMenu.getContext()).getThemeResId());
        // Adding the land qualifier and calling configurationChange recreates the menu, so its
        // view is a new object with the landscape style.
        RuntimeEnvironment.setQualifiers("+land");
        mController.configurationChange();
        idle();
        View landscapeMenu = mActivity.getVisibleFragment().getView();
        assertNotSame(portraitMenu, landscapeMenu);
        assertEquals(R.style.MainMenu_Landscape, ((ContextThemeWrapper) landscapeMenu.getContext()).getThemeResId());

        // 20 of 200 is 10 percent while discharging, which gives exactly one low-battery warning.
        sendBattery(20, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(1, warnings().getChildCount());
        assertEquals(mActivity.getString(R.string.battery_low_warning), ((TextView) warnings().getChildAt(0)).getText().toString());
        // The same level while charging clears the warning.
        sendBattery(20, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(0, warnings().getChildCount());
    }

    @Test
    public void discoveredCamerasWalkPermissionOpenAndDetach() throws Exception {
        Recorder recorder = new Recorder();
        mActivity.pushFragment(recorder);
        // Two cameras share vid 0x1234; revoking B's permission below makes the activity ask for
        // it, while A can open.
        UsbDevice opened = StandInCameras.plug(0x1234, 1, "A");
        UsbDevice refused = StandInCameras.plug(0x1234, 2, "B");
        shadowOf(mActivity.getSystemService(UsbManager.class)).revokePermission(refused, mActivity.getPackageName());
        idle();
        // The list is read once and kept; the later size check on this same object shows that the
        // activity changes its camera list in place.
        List<UVCDevice> cameras = mActivity.getCameraList();
        UVCDevice first = cameras.get(0);
        assertEquals(2, cameras.size());
        assertEquals(State.statePermissionAsked, cameras.get(1).state);
        // Plays the system's answer to the permission request with the grant refused, which moves
        // B to statePermissionDenied.
        mActivity.sendBroadcast(new Intent(MainActivity.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, refused)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        idle();
        assertEquals(State.statePermissionDenied, cameras.get(1).state);
        waitFor(() -> first.state == State.stateVideoInitialized && recorder.mSeen.contains("A stateVideoInitialized"));

        // After the unplug, A leaves the list and its UVCDevice object is left in stateDetached,
        // which the Recorder also saw.
        StandInCameras.unplug(opened);
        idle();
        waitFor(() -> cameras.size() == 1);
        assertEquals(State.stateDetached, first.state);
        assertTrue(recorder.mSeen.contains("A stateDetached"));
    }

    @Test
    public void errorDialogShowsOnceAndResetReopens() throws Exception {
        StandInCameras.plug(0x1234, 3, "C");
        waitFor(() -> !mActivity.getCameraList().isEmpty() && mActivity.getCameraList().get(0).state == State.stateVideoInitialized);
        UVCDevice camera = mActivity.getCameraList().get(0);
        // The error code is set by hand; 5 is also the number the dialog text is formatted with.
        camera.errorCode = 5;
        mActivity.cameraDisplayErrorDialogIfNeeded(camera);
        // The second call must not add a dialog, because the first one already moved the camera to
        // stateErrorDialogDisplayed.
        mActivity.cameraDisplayErrorDialogIfNeeded(camera);
        idle();
        assertEquals(State.stateErrorDialogDisplayed, camera.state);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(mActivity.getString(R.string.camera_error_dialog, 5),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Dismissing the dialog returns the camera to stateVideoError, from which cameraResetError
        // can reopen it.
        dialog.dismiss();
        idle();
        assertEquals(State.stateVideoError, camera.state);
        assertTrue(mActivity.cameraResetError(camera));
    }

    @Test
    public void writePermissionAnswerRunsTheRightCallback() {
        List<String> answers = new ArrayList<>();
        mActivity.askForWritePermission(() -> answers.add("granted"), () -> answers.add("denied"));
        // -1 is PackageManager.PERMISSION_DENIED, so only the denied callback of the pending
        // request runs.
        mActivity.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        // With null callbacks the refusal below must neither throw nor run the earlier request's
        // callbacks again.
        mActivity.askForWritePermission(null, null);
        mActivity.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        shadowOf(mActivity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the permission is held, the granted callback runs at once without any
        // onRequestPermissionsResult.
        mActivity.askForWritePermission(() -> answers.add("granted"), null);
        assertEquals(Arrays.asList("denied", "granted"), answers);
    }

    @Test
    public void postableThreadRunsPostsInOrderUntilStopped() throws Exception {
        PostableThread thread = new PostableThread();
        thread.startThread();
        // A second startThread must not start the thread again, which Thread.start would refuse
        // with an exception.
        thread.startThread();
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        for (int i = 0; i < 3; i++) {
            int n = i;
            thread.post(() -> order.add(n));
        }
        while (order.size() < 3) Thread.sleep(5);
        // an interrupt while idle neither ends the loop nor loses a post
        thread.interrupt();
        // Gives the interrupt time to reach the thread while it waits with nothing to run.
        Thread.sleep(20);
        thread.post(() -> order.add(3));
        // Post 3 appears in the order list, so work queued before stopThread still runs, and the
        // thread has ended by the time this returns.
        thread.stopThread();
        assertFalse(thread.isAlive());
        assertEquals(Arrays.asList(0, 1, 2, 3), order);

        // stopThread from the thread itself ends it after the running task, without a deadlock
        PostableThread self = new PostableThread();
        self.startThread();
        // join waits at most two seconds, so a stopThread that deadlocks on its own thread fails
        // the assert instead of hanging the test.
        self.post(self::stopThread);
        self.join(2000);
        assertFalse(self.isAlive());
    }

    private enum Level { low, high }

    @Test
    public void globalSettingsEnumRoundTrip() {
        Context context = RuntimeEnvironment.getApplication();
        // Any settings key can hold an enum name; SyncProvider is used here only as storage for
        // the round trip.
        GlobalSettings.Name name = GlobalSettings.Name.SyncProvider;
        // With nothing stored, the default passed in is returned, here null.
        assertNull(GlobalSettings.getEnum(context, name, Level.class, null));
        GlobalSettings.putEnum(context, name, Level.high);
        assertEquals(Level.high, GlobalSettings.getEnum(context, name, Level.class, Level.low));
        // the default value removes the key
        GlobalSettings.putEnum(context, name, Level.low, Level.low);
        assertNull(GlobalSettings.getEnum(context, name, Level.class, null));
        // an unknown stored name gives the default
        GlobalSettings.putString(context, name, "gone");
        // The stored text names no Level constant, so the default low is returned and no exception
        // is thrown.
        assertEquals(Level.low, GlobalSettings.getEnum(context, name, Level.class, Level.low));
    }
}

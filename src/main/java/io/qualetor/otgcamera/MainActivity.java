/*
 * Hosts a stack of FragmentBase screens, finds USB video devices and moves each one through
 * UVCDevice states, and passes battery status and warnings to the visible screen. onCreate loads
 * camera preferences, applies the kiosk lock and starts a PostableThread as the camera operation
 * queue. It then pushes the main menu, registers the battery and USB receivers and adds cameras
 * that are already attached. Broadcasts drive a camera through permission asked, granted or
 * denied. Opening, shutdown and removal from the list run as queue tasks, and each state change
 * posts a copy of the camera list to whichever fragment is visible when that task runs.
 */
package io.qualetor.otgcamera;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.TreeMap;

import io.qualetor.otgcamera.camera.USBCameraPreferences;
import io.qualetor.otgcamera.camera.UVCDevice;
import io.qualetor.otgcamera.fragments.MainMenuFragment;
import io.qualetor.otgcamera.util.PostableThread;

public class MainActivity extends AppCompatActivity {

    /**
     * addCamera puts this action on its PendingIntent, and mUsbReceiver's filter matches it, so
     * both depend on this one string.
     */
    public static final String ACTION_USB_PERMISSION = "io.qualetor.otgcamera.USB_PERMISSION";
    private static final int REQUEST_WRITE_PERMISSION = 1;
    /**
     * Below this percentage, while not charging, updateBatteryStatus shows the low battery
     * warning.
     */
    private static final float LOW_BATTERY_PERCENTAGE = 15f;
    private static final long WARNING_AUTO_HIDE_MS = 5000;

    /**
     * Set to the newest instance in onCreate and not cleared here; every FragmentBase helper calls
     * through it, so one needs an activity that has already been created.
     */
    private static MainActivity sSharedMainActivity;

    /**
     * The bottom entry is the main menu pushed in onCreate; popFragment never removes it.
     */
    private final ArrayList<FragmentBase> mFragmentStack = new ArrayList<>();
    // The top of mFragmentStack, also read by tasks on the camera operation queue.
    private volatile FragmentBase mVisibleFragment;
    // Guarded by itself: the UI thread adds cameras, the camera operation queue drops them.
    private final ArrayList<UVCDevice> mCameraList = new ArrayList<>();
    private PostableThread mCameraOperationQueue;
    private UsbManager mUsbManager;

    private boolean mBatteryCharging;
    /**
     * Stays NaN until the first battery broadcast, and updateBatteryStatus does nothing while it
     * is NaN.
     */
    private float mBatteryPercentage = Float.NaN;
    /**
     * Token of the low battery warning on screen, or null when none is shown, so at most one is
     * added.
     */
    private Object mBatteryWarning;

    /**
     * Callbacks of the one pending write permission request; a second request made before the
     * answer replaces both.
     */
    private Runnable mWritePermissionGranted;
    private Runnable mWritePermissionDenied;

    private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The -1 defaults mark missing extras, and a scale of 0 is rejected so the division
            // below never divides by zero. For example, level 42 with scale 100 gives 42.0
            // percent; level 7 with scale 50 gives 14.0, which is below the warning threshold.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level < 0 || scale <= 0) return;
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            // A full battery counts as charging, so it raises no warning while on the charger.
            mBatteryCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            mBatteryPercentage = level * 100f / scale;
            updateBatteryStatus();
        }
    };

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) return;
            UVCDevice camera = findCamera(device);
            switch (intent.getAction()) {
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    addCamera(device);
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    if (camera != null) removeCamera(camera);
                    break;
                case ACTION_USB_PERMISSION:
                    // Only a camera still waiting on its request reacts; an answer for a camera in
                    // any other state is ignored.
                    if (camera != null && camera.state == UVCDevice.State.statePermissionAsked) {
                        // Either the broadcast's extra or a fresh hasPermission check counts as a
                        // grant.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) || mUsbManager.hasPermission(device)) {
                            openCamera(camera);
                        } else {
                            camera.state = UVCDevice.State.statePermissionDenied;
                            sendCameraUpdateToFragment();
                        }
                    }
                    break;
            }
        }
    };

    public static MainActivity getSharedMainActivity() {
        return sSharedMainActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any fragment exists, since the FragmentBase helpers call through it.
        sSharedMainActivity = this;
        setContentView(R.layout.activity_main);

        // Loaded before any camera is added at the end of onCreate.
        USBCameraPreferences.loadFromPreferences(this);
        new KioskMode(this).setActivityLock(this);

        // Started before addCamera below posts its first tasks to it.
        mCameraOperationQueue = new PostableThread();
        mCameraOperationQueue.startThread();

        // A fragment that becomes visible before its view exists gets the battery status once the
        // view is there.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, Bundle savedInstanceState) {
                if (f == mVisibleFragment) updateBatteryStatus();
            }
        }, false);
        pushFragment(new MainMenuFragment());

        // The battery broadcast is sticky: the receiver gets the current status right away.
        registerReceiverExported(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        IntentFilter usbFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbFilter.addAction(ACTION_USB_PERMISSION);
        registerReceiverExported(mUsbReceiver, usbFilter);
        // Sorted by device name, so cameras attached before the start are listed in a fixed order.
        for (UsbDevice device : new TreeMap<>(mUsbManager.getDeviceList()).values()) {
            addCamera(device);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mBatteryReceiver);
        unregisterReceiver(mUsbReceiver);
        // Fragments are destroyed in super.onDestroy; the queue runs what they post there.
        super.onDestroy();
        mCameraOperationQueue.stopThread();
    }

    private void registerReceiverExported(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33, a receiver registered at runtime must declare whether it is exported; the
        // older call takes no such flag.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    // ---- fragment stack

    public void pushFragment(FragmentBase fragment) {
        // Captured before mVisibleFragment changes, so the old top can be hidden and told it
        // became invisible.
        FragmentBase below = mVisibleFragment;
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (below != null) transaction.hide(below);
        // Allowing state loss lets a push happen after the state was saved, but such a change can
        // be lost if the activity is recreated.
        transaction.add(R.id.main_fragment_container, fragment).commitAllowingStateLoss();
        mFragmentStack.add(fragment);
        mVisibleFragment = fragment;
        // The transaction runs asynchronously, so the new fragment may have no view yet; the
        // battery update below then skips it, and the view created callback from onCreate delivers
        // it later.
        if (below != null) below.onFragmentBecameInvisible();
        fragment.onFragmentBecameVisible();
        updateBatteryStatus();
    }

    /**
     * Removes the top fragment; the bottom one (the main menu) stays.
     */
    public void popFragment() {
        // With one fragment or none on the stack, nothing happens.
        if (mFragmentStack.size() < 2) return;
        FragmentBase top = mFragmentStack.remove(mFragmentStack.size() - 1);
        FragmentBase below = mFragmentStack.get(mFragmentStack.size() - 1);
        getSupportFragmentManager().beginTransaction().remove(top).show(below).commitAllowingStateLoss();
        mVisibleFragment = below;
        top.onFragmentBecameInvisible();
        below.onFragmentBecameVisible();
        updateBatteryStatus();
    }

    public FragmentBase getVisibleFragment() {
        return mVisibleFragment;
    }

    @Override
    public void onBackPressed() {
        FragmentBase fragment = mVisibleFragment;
        // A fragment that consumes the press stops it here; otherwise the stack pops, and only at
        // the main menu does the default handling run.
        if (fragment != null && fragment.onBackPressed()) return;
        if (mFragmentStack.size() > 1) {
            popFragment();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FragmentBase fragment = mVisibleFragment;
        // A fragment whose view is not created yet gets no orientation call.
        if (fragment != null && fragment.getView() != null) {
            fragment.onOrientationChanged(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
        }
    }

    // ---- camera operation queue and discovery

    public void postOnCameraOperationQueue(Runnable runnable) {
        mCameraOperationQueue.post(runnable);
    }

    /**
     * Posts the visible fragment's onCameraListUpdated with a copy of the list as it is when the
     * task runs.
     */
    public void sendCameraUpdateToFragment() {
        // The task runs on the queue thread, so onCameraListUpdated is called there and not on the
        // UI thread.
        postOnCameraOperationQueue(() -> {
            FragmentBase fragment = mVisibleFragment;
            if (fragment != null) {
                ArrayList<UVCDevice> cameras;
                // Locked because the UI thread adds to the list while queue tasks remove from it.
                synchronized (mCameraList) {
                    cameras = new ArrayList<>(mCameraList);
                }
                fragment.onCameraListUpdated(cameras);
            }
        });
    }

    public ArrayList<UVCDevice> getCameraList() {
        // Returns the live list, not a copy; a caller must synchronize on it as this class does.
        return mCameraList;
    }

    // A detached camera stays listed until its last update ran, so it is skipped here.
    private UVCDevice findCamera(UsbDevice device) {
        synchronized (mCameraList) {
            for (UVCDevice camera : mCameraList) {
                // Matches on the USB device name. Detached entries are skipped, so a device
                // reattached under the same name gets a new UVCDevice while the old entry waits
                // for removal.
                if (camera.state != UVCDevice.State.stateDetached && camera.device.getDeviceName().equals(device.getDeviceName())) {
                    return camera;
                }
            }
        }
        return null;
    }

    private void addCamera(UsbDevice device) {
        // Non-video devices and devices already listed are ignored, so an attach broadcast for a
        // device found by onCreate's scan adds nothing.
        if (!UVCDevice.isVideoDevice(device) || findCamera(device) != null) return;
        UVCDevice camera = new UVCDevice(device);
        synchronized (mCameraList) {
            mCameraList.add(camera);
        }
        // The fragment sees the new camera in its initial state before permission is settled.
        sendCameraUpdateToFragment();
        if (mUsbManager.hasPermission(device)) {
            openCamera(camera);
        } else {
            camera.state = UVCDevice.State.statePermissionAsked;
            sendCameraUpdateToFragment();
            // The answer comes back as an ACTION_USB_PERMISSION broadcast to mUsbReceiver.
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
            // setPackage limits the broadcast to this app. FLAG_MUTABLE lets the system fill in
            // EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, which mUsbReceiver reads; all cameras
            // share request code 0, and the device extra tells them apart.
            mUsbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE));
        }
    }

    private void openCamera(UVCDevice camera) {
        // Set on the calling thread, then open runs later on the queue; two updates follow, one
        // now and one with the state open leaves.
        camera.state = UVCDevice.State.statePermissionGranted;
        sendCameraUpdateToFragment();
        postOnCameraOperationQueue(() -> {
            camera.open(this);
            sendCameraUpdateToFragment();
        });
    }

    private void removeCamera(UVCDevice camera) {
        // Queued, so shutdown runs after any open or other camera task posted before it.
        postOnCameraOperationQueue(() -> {
            camera.shutdown();
            camera.state = UVCDevice.State.stateDetached;
            sendCameraUpdateToFragment();
            // Queued after that update, so the fragment sees the camera gone before it is dropped.
            postOnCameraOperationQueue(() -> {
                synchronized (mCameraList) {
                    mCameraList.remove(camera);
                }
            });
        });
    }

    /**
     * Shows the camera's error once: while the dialog shows the state is stateErrorDialogDisplayed,
     * dismissing it leaves stateVideoError.
     */
    public void cameraDisplayErrorDialogIfNeeded(UVCDevice camera) {
        // Either state blocks a second dialog for the same error.
        if (camera.state == UVCDevice.State.stateErrorDialogDisplayed || camera.state == UVCDevice.State.stateVideoError) {
            return;
        }
        // Set on the calling thread before the dialog is posted, so a repeat call made before the
        // dialog shows returns early.
        camera.state = UVCDevice.State.stateErrorDialogDisplayed;
        // errorCode is formatted into the string resource's placeholder.
        String message = getString(R.string.camera_error_dialog, camera.errorCode);
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    camera.state = UVCDevice.State.stateVideoError;
                    sendCameraUpdateToFragment();
                })
                .show());
    }

    /**
     * Reopens a camera that is in error (resetDevice sends the update). Runs on the camera
     * operation queue.
     */
    public boolean cameraResetError(UVCDevice camera) {
        // Blocks the queue while the reset runs; the result is read from the state the reset
        // leaves.
        camera.resetDevice();
        return camera.state == UVCDevice.State.stateVideoInitialized;
    }

    // ---- battery and warnings

    /**
     * Gives the visible fragment the last battery status and shows the low battery warning unless
     * the fragment suppresses it.
     */
    private void updateBatteryStatus() {
        FragmentBase fragment = mVisibleFragment;
        // Skipped before the first battery broadcast or while the visible fragment has no view;
        // pushFragment, popFragment and the view created callback call it again later.
        if (Float.isNaN(mBatteryPercentage) || fragment == null || fragment.getView() == null) return;
        fragment.onBatteryStatusUpdate(mBatteryCharging, mBatteryPercentage);
        // For example, at 12 percent, not charging, on a fragment that does not suppress it, the
        // warning shows once. Charging, rising to 15 percent or switching to a suppressing
        // fragment removes it.
        boolean warn = !mBatteryCharging && mBatteryPercentage < LOW_BATTERY_PERCENTAGE && !fragment.suppressBatteryWarning();
        if (warn && mBatteryWarning == null) {
            mBatteryWarning = displayWarningMessage(getString(R.string.battery_low_warning), false);
        } else if (!warn && mBatteryWarning != null) {
            cancelWarningMessage(mBatteryWarning);
            mBatteryWarning = null;
        }
    }

    /**
     * Adds a warning line over the screen. With autoHide it goes by itself after a few seconds.
     * Returns the token for cancelWarningMessage.
     */
    public Object displayWarningMessage(String text, boolean autoHide) {
        // Each call adds a new view, and the view itself serves as the token.
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextColor(0xffffffff);
        textView.setBackgroundColor(0xc0c00000);
        textView.setPadding(16, 8, 16, 8);
        ((LinearLayout) findViewById(R.id.main_warning_container)).addView(textView);
        if (autoHide) {
            textView.postDelayed(() -> cancelWarningMessage(textView), WARNING_AUTO_HIDE_MS);
        }
        return textView;
    }

    /**
     * token must be a value returned by displayWarningMessage, because it is cast back to the View
     * it was.
     */
    public void cancelWarningMessage(Object token) {
        ((LinearLayout) findViewById(R.id.main_warning_container)).removeView((View) token);
    }

    // ---- write permission

    public boolean isWritePermissionGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs granted or denied (either may be null) once the user answered.
     */
    public void askForWritePermission(Runnable granted, Runnable denied) {
        // If permission is already held, granted runs at once on the calling thread and no dialog
        // appears.
        if (isWritePermissionGranted()) {
            if (granted != null) granted.run();
            return;
        }
        mWritePermissionGranted = granted;
        mWritePermissionDenied = denied;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_WRITE_PERMISSION) return;
        // An empty result, as from an interrupted request, counts as denied.
        Runnable answer = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ? mWritePermissionGranted : mWritePermissionDenied;
        // Cleared before the answer runs, so the callback can start a new request without its
        // runnables being wiped.
        mWritePermissionGranted = null;
        mWritePermissionDenied = null;
        if (answer != null) answer.run();
    }

    /**
     * Base of every screen on the fragment stack; the callbacks' defaults do nothing.
     */
    public static class FragmentBase extends Fragment {

        public void onFragmentBecameVisible() { }

        public void onFragmentBecameInvisible() { }

        // Called on the camera operation queue.
        public void onCameraListUpdated(ArrayList<UVCDevice> cameras) { }

        public void onBatteryStatusUpdate(boolean charging, float batteryPercentage) { }

        public void onOrientationChanged(boolean isPortrait) { }

        /**
         * true hides the low battery warning while this fragment is visible; push and pop recheck
         * it.
         */
        public boolean suppressBatteryWarning() {
            return false;
        }

        // true when the fragment consumed the back press
        public boolean onBackPressed() {
            return false;
        }

        /**
         * This and the helpers below delegate to sSharedMainActivity, the most recently created
         * activity.
         */
        public void pushFragment(FragmentBase fragment) {
            sSharedMainActivity.pushFragment(fragment);
        }

        public void popFragment() {
            sSharedMainActivity.popFragment();
        }

        public boolean isWritePermissionGranted() {
            return sSharedMainActivity.isWritePermissionGranted();
        }

        public void askForWritePermission(Runnable granted, Runnable denied) {
            sSharedMainActivity.askForWritePermission(granted, denied);
        }

        /**
         * Static, so code that holds no fragment instance can post to the queue.
         */
        public static void postOnCameraOperationQueue(Runnable runnable) {
            sSharedMainActivity.postOnCameraOperationQueue(runnable);
        }

        public static void runOnUiThread(Runnable runnable) {
            sSharedMainActivity.runOnUiThread(runnable);
        }
    }
}

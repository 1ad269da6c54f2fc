package io.qualetor.otgcamera;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

/**
 * Kiosk levels build on each other: deviceAdmin (the app is an active device admin, nothing is
 * locked), lockTask (the activity also locks itself into its task; needs the app to be device
 * owner, which allows itself lock task, or to be permitted lock task), autostart (lock task, and
 * KioskAdminReceiver starts the app after boot). Without an active admin the device gives the app
 * no kiosk mode and the level is none.
 */
public class KioskMode {
    public enum KioskLevel { none, deviceAdmin, lockTask, autostart }

    // Set by the main menu's slide sequence on the Settings button; shows the kiosk row.
    public static boolean mIsChoiceUnlocked = false;

    private final Context mContext;
    private final DevicePolicyManager mPolicyManager;
    private final ComponentName mAdmin;
    private KioskLevel mLevel;

    public KioskMode(MainActivity activity) {
        mContext = activity.getApplicationContext();
        mPolicyManager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mAdmin = new ComponentName(mContext, KioskAdminReceiver.class);
        mLevel = getSavedLevel(mContext);
    }

    static KioskLevel getSavedLevel(Context context) {
        return GlobalSettings.getEnum(context, GlobalSettings.Name.KioskLevel, KioskLevel.class, KioskLevel.deviceAdmin);
    }

    private boolean canHave(KioskLevel level) {
        if (level == KioskLevel.none)
            return true;
        if (mPolicyManager == null || !mPolicyManager.isAdminActive(mAdmin))
            return false;
        String packageName = mContext.getPackageName();
        return level == KioskLevel.deviceAdmin || mPolicyManager.isDeviceOwnerApp(packageName) ||
                (Build.VERSION.SDK_INT >= 23 && mPolicyManager.isLockTaskPermitted(packageName));
    }

    /** The chosen level if the device allows it, else deviceAdmin, else none. */
    public KioskLevel getKioskLevel() {
        return canHave(mLevel) ? mLevel : canHave(KioskLevel.deviceAdmin) ? KioskLevel.deviceAdmin : KioskLevel.none;
    }

    public boolean setKioskLevel(KioskLevel level) {
        if (!canHave(level))
            return false;
        mLevel = level;
        return true;
    }

    public void saveKioskLevelToPreferences() {
        GlobalSettings.putEnum(mContext, GlobalSettings.Name.KioskLevel, mLevel, KioskLevel.deviceAdmin);
    }

    public void setActivityLock(MainActivity activity) {
        KioskLevel level = getKioskLevel();
        if (level == KioskLevel.lockTask || level == KioskLevel.autostart) {
            // A device owner allows itself, so the lock is full rather than screen pinning.
            if (mPolicyManager.isDeviceOwnerApp(mContext.getPackageName()))
                mPolicyManager.setLockTaskPackages(mAdmin, new String[] { mContext.getPackageName() });
            activity.startLockTask();
        } else {
            if (((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).isInLockTaskMode())
                activity.stopLockTask();
        }
    }
}

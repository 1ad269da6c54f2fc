package io.qualetor.otgcamera;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The app's device admin component (device owner makes the full kiosk lock possible). It also
 * starts the app after boot when the saved kiosk level is autostart.
 */
public class KioskAdminReceiver extends DeviceAdminReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (getManager(context).isAdminActive(getWho(context)) &&
                    KioskMode.getSavedLevel(context) == KioskMode.KioskLevel.autostart)
                context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        super.onReceive(context, intent);
    }
}

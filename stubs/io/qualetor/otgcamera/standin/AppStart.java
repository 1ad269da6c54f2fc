package io.qualetor.otgcamera.standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;

import io.qualetor.otgcamera.MainActivity;
import io.qualetor.otgcamera.R;
import io.qualetor.otgcamera.camera.UVCDevice;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start. Robolectric stands in for the Android device that hosts the app: this runs the real
 * MainActivity with two stand-in cameras plugged in, the stand-in codecs installed and the
 * stand-in sign-in server on localhost, lets it settle, prints which screen shows and what the
 * camera list holds, and writes a PNG of the screen (the path in -Dstart.png).
 */
public class AppStart {

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, shadows = {StandInCodecs.Extractor.class, StandInCodecs.WindowSurfaces.class,
            StandInCodecs.SurfaceViews.class})
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        @Test
        public void run() throws Exception {
            StandInCodecs.install();
            StandInCameras.plug(0x1d6b, 0x0102, "CAM-A", "Stand-in", "Front camera", StandInCameras.streamingSubclass, 0);
            StandInCameras.plug(0x1d6b, 0x0103, "CAM-B", "Stand-in", "Side camera", StandInCameras.streamingSubclass, 0);
            // The device's sticky battery broadcast, as a host sends it.
            RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                    .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            OAuth2StandInServer server = new OAuth2StandInServer();
            server.start(Uri.parse(activity.getString(R.string.cloudsync_token_endpoint)).getPort());
            try {
                // Settle: camera discovery runs on the camera queue and reports through the main looper.
                for (int i = 0; i < 100 && !allOpened(activity); i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("Screen: " + activity.getVisibleFragment().getClass().getSimpleName());
                ArrayList<UVCDevice> cameras = activity.getCameraList();
                System.out.println("Cameras: " + cameras.size());
                for (UVCDevice camera : cameras) {
                    System.out.println(String.format("  %s %s %04X:%04X serial %s: %s", camera.manufacturerName,
                            camera.productName, camera.vid, camera.pid, camera.serialNumber, camera.state));
                }
                View root = activity.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                String png = System.getProperty("start.png", "screen.png");
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Picture of the screen: " + png);
            } finally {
                controller.pause().stop().destroy();
                server.stop();
            }
        }

        private static boolean allOpened(MainActivity activity) {
            ArrayList<UVCDevice> cameras = activity.getCameraList();
            for (UVCDevice camera : cameras) {
                if (camera.state != UVCDevice.State.stateVideoInitialized) {
                    return false;
                }
            }
            return !cameras.isEmpty();
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

/*
 * VideoEncoder records a short two-camera MP4 under StandInCodecs shadows, and a matching metadata
 * file is written beside it. VideoDecoder then plays the file to one pbuffer surface. The test
 * checks that paused seeks show exactly the target position, that playback reaches the end, and
 * that a stopped decoder plays again from 0. VideoNotification callbacks add each shown position
 * to mPositions under its own lock, since they may come from another thread. shown() polls that
 * list until a wanted position appears.
 */
package io.qualetor.otgcamera.video;

import static org.junit.Assert.*;

import io.qualetor.otgcamera.camera.USBCameraEGLSurface;
import io.qualetor.otgcamera.camera.USBCameraTexture;
import io.qualetor.otgcamera.standin.StandInCodecs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInCodecs.Extractor.class, StandInCodecs.WindowSurfaces.class, StandInCodecs.SurfaceViews.class})
public class VideoDecoderTest {
    private static final int FRAMES = 50;
    // 20,000,000 ns is 20 ms per frame, so 50 frames span 49 × 20 ms = 980 ms.
    private static final long FRAME_NS = 20000000;

    private final List<Float> mPositions = new ArrayList<>();

    /** Records FRAMES frames of two cameras, FRAME_NS apart. */
    private static File record() throws Exception {
        StandInCodecs.install();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Record_1.mp4");
        VideoEncoder encoder = new VideoEncoder(64, 32, 100000, 50, file);
        encoder.initializeRenderObjects();
        encoder.startRecording();
        for (int i = 1; i <= FRAMES; i++) {
            // Timestamps start at FRAME_NS and not at 0; the running time is the last minus the
            // first, 49 × FRAME_NS.
            encoder.composeFrame(new USBCameraTexture[]{new USBCameraTexture(), new USBCameraTexture()}, FRAME_NS * i);
        }
        encoder.stopRecording();
        assertEquals((FRAMES - 1) * FRAME_NS, encoder.getRunningTimeInNs());
        // The metadata file takes the recording's base name and holds the encoder's running time
        // and the frame count.
        Files.write(new File(file.getParent(), "Record_1.metadata").toPath(), ("{dateTimeTaken:1,cameraFrameFormats:[],"
                + "runningTimeInNs:" + encoder.getRunningTimeInNs() + ",numberOfFrames:" + FRAMES + "}").getBytes());
        return file;
    }

    /** Waits until position shows; returns the positions shown from index from on. */
    private List<Float> shown(int from, float position) throws InterruptedException {
        // Up to 200 tries of 10 ms, about 2 s; it stops once the list has grown past from and its
        // last entry equals position.
        for (int i = 0; i < 200; i++) {
            synchronized (mPositions) {
                // The exact float compare works because the decoder reports the same value that
                // was asked for.
                if (mPositions.size() > from && mPositions.get(mPositions.size() - 1) == position) break;
            }
            Thread.sleep(10);
        }
        synchronized (mPositions) {
            // Returns a copy of the slice even after a timeout, so the caller's assertion reports
            // what was shown.
            return new ArrayList<>(mPositions.subList(from, mPositions.size()));
        }
    }

    /** Collects the positions shown and counts end down at the end. */
    private VideoDecoder.VideoNotification notifications(CountDownLatch end) {
        return new VideoDecoder.VideoNotification() {
            public void onEndReached() {
                end.countDown();
            }

            public void onPositionChanged(float position) {
                synchronized (mPositions) {
                    mPositions.add(position);
                }
            }

            public void onError() {
            }
        };
    }

    @Test
    public void seeksLandOnTheTargetFrameAndShowNothingBefore() throws Exception {
        VideoDecoder.USBCameraOutput output = new VideoDecoder.USBCameraOutput();
        output.outputSurface = new USBCameraEGLSurface();
        output.outputSurface.createPbufferSurface(32, 32);
        // FRAME_NS / 1000, that is 20000, is passed to the decoder.
        VideoDecoder decoder = new VideoDecoder(record(), new VideoDecoder.USBCameraOutput[]{output}, FRAME_NS / 1000);
        assertTrue(decoder.isInitialized());
        CountDownLatch end = new CountDownLatch(1);
        decoder.startPlayback(notifications(end));
        decoder.setPaused(true);
        // Paused right after starting, only position 0 has been shown.
        assertEquals(List.of(0f), shown(0, 0));
        // While paused, a seek shows the target frame at once: forward, backward, and a short
        // forward seek that decodes on without restarting.
        for (float target : new float[]{0.5f, 0.2f, 0.3f}) {
            int from = mPositions.size();
            decoder.seekTo(target);
            assertEquals(List.of(target), shown(from, target));
        }
        decoder.setPaused(false);
        assertTrue(end.await(5, TimeUnit.SECONDS));
        // Positions run from 0 to 49/50 = 0.98, the last frame's position.
        float last = (FRAMES - 1) / (float) FRAMES;
        // The slice starts at 0, so index mPositions.size() - 1 is also the last entry of the
        // returned list.
        assertEquals(last, shown(0, last).get(mPositions.size() - 1), 0);

        // Stopped and started again, the same decoder plays from the start to the end once more.
        decoder.stopPlayback();
        CountDownLatch again = new CountDownLatch(1);
        int from = mPositions.size();
        decoder.startPlayback(notifications(again));
        assertTrue(again.await(5, TimeUnit.SECONDS));
        // After a stop and a new start, the first position shown is 0.
        assertEquals(0f, shown(from, last).get(0), 0);
        decoder.release();
    }
}

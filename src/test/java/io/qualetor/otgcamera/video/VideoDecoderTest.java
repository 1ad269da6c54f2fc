package io.qualetor.otgcamera.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.qualetor.otgcamera.camera.USBCameraEGLSurface;
import io.qualetor.otgcamera.camera.USBCameraTexture;
import io.qualetor.otgcamera.standin.StandInCodecs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInCodecs.Extractor.class})
public class VideoDecoderTest {
    private static final int FRAMES = 50;
    private static final long FRAME_NS = 20000000;

    private final List<Float> mPositions = new ArrayList<>();
    private final CountDownLatch mEnd = new CountDownLatch(1);

    /** Records FRAMES frames, FRAME_NS apart, of two cameras. */
    private static File record() throws Exception {
        StandInCodecs.install();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Record_1.mp4");
        VideoEncoder encoder = new VideoEncoder(64, 32, 100000, 50, file);
        encoder.initializeRenderObjects();
        encoder.startRecording();
        USBCameraTexture[] textures = {new USBCameraTexture(), new USBCameraTexture()};
        for (int i = 0; i < FRAMES; i++) {
            encoder.composeFrame(textures, FRAME_NS * (i + 1));
        }
        encoder.stopRecording();
        encoder.releaseRenderObjects();
        VideoMetadata metadata = new VideoMetadata();
        metadata.mDateTimeTaken = new java.util.Date();
        metadata.mCameraFrameFormats = new VideoMetadata.CameraFrameFormat[0];
        metadata.mRunningTimeInNs = encoder.getRunningTimeInNs();
        metadata.mNumberOfFrames = encoder.getNumberOfFrames();
        metadata.saveToFile(file.getPath().replace(".mp4", ".metadata"));
        assertEquals((FRAMES - 1) * FRAME_NS, encoder.getRunningTimeInNs());
        return file;
    }

    private float lastPosition() {
        synchronized (mPositions) {
            return mPositions.isEmpty() ? -1 : mPositions.get(mPositions.size() - 1);
        }
    }

    private List<Float> seek(VideoDecoder decoder, float position) throws InterruptedException {
        int from;
        synchronized (mPositions) {
            from = mPositions.size();
        }
        if (position < 0) {
            position = 0;
        } else {
            decoder.seekTo(position);
        }
        for (int i = 0; i < 200 && Math.abs(lastPosition() - position) > 0.001f; i++) {
            Thread.sleep(10);
        }
        synchronized (mPositions) {
            return new ArrayList<>(mPositions.subList(from, mPositions.size()));
        }
    }

    @Test
    public void seeksLandOnTheTargetFrameAndShowNothingBefore() throws Exception {
        VideoDecoder.USBCameraOutput output = new VideoDecoder.USBCameraOutput();
        output.outputSurface = new USBCameraEGLSurface();
        output.outputSurface.createPbufferSurface(32, 32);
        output.outputWidth = output.outputHeight = 32;
        VideoDecoder decoder = new VideoDecoder(record(), new VideoDecoder.USBCameraOutput[]{output}, FRAME_NS / 1000);
        assertTrue(decoder.isInitialized());
        decoder.startPlayback(new VideoDecoder.VideoNotification() {
            @Override
            public void onEndReached() {
                mEnd.countDown();
            }

            @Override
            public void onPositionChanged(float position) {
                synchronized (mPositions) {
                    mPositions.add(position);
                }
            }

            @Override
            public void onError() {
            }
        });
        decoder.setPaused(true);
        assertEquals(List.of(0f), seek(decoder, -1));
        // While paused, a seek shows the target frame at once: forward, backward, and a short
        // forward seek that decodes on without restarting.
        for (float target : new float[]{0.5f, 0.2f, 0.3f}) {
            assertEquals(List.of(target), seek(decoder, target));
        }
        decoder.setPaused(false);
        assertTrue(mEnd.await(5, TimeUnit.SECONDS));
        assertEquals((FRAMES - 1) / (float) FRAMES, lastPosition(), 0.001f);
        decoder.release();
    }
}

package io.qualetor.otgcamera.standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCrypto;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import io.qualetor.otgcamera.video.VideoMetadata;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * STAND-IN for what a device gives video recording, photos and playback and Robolectric lacks: the
 * H.264 encoder and decoder behind MediaCodec, MediaExtractor's reading of the MP4 file, and two
 * parts of the graphics stack: the creation of a SurfaceView's surface, and the delivery of an EGL
 * window surface's frames to the SurfaceTexture behind it.
 * <ul>
 * <li>The "H.264" codec is a crude lossy one: the encoder takes RGBA frames (the encoder has no
 * input surface here, so VideoEncoder hands over the pixels it drew) and keeps the average of each
 * 8x8 block, after a 12-byte header (magic, width, height; little-endian like the codec's
 * buffers). The decoder copies the blocks out and draws them, scaled up, into its output surface;
 * ShadowSurface.unlockCanvasAndPost then raises the SurfaceTexture's frame-available callback. It
 * draws when a sample is queued, not when the buffer is released for rendering.</li>
 * <li>ShadowMediaMuxer writes the samples one after another, without sample times. {@link Extractor}
 * reads such a file when it is opened: it registers the track with ShadowMediaExtractor (video/avc,
 * width, height, duration, the sample bytes) and gives samples one at a time with times spread
 * evenly over the running time in the Record_N.metadata beside the file. Every sample is a sync
 * sample. A file it can't read gets no track.</li>
 * <li>{@link WindowSurfaces}: a swap of an EGL window surface made on a Surface posts a frame to
 * that Surface.</li>
 * <li>{@link SurfaceViews}: a SurfaceView attached to a window reports its surface created (the
 * holder's surface stays null, as Robolectric has it).</li>
 * </ul>
 * Tests and the start call {@link #install()} and configure the shadows {@link Extractor},
 * {@link WindowSurfaces} and {@link SurfaceViews}.
 */
public class StandInCodecs {
    private static final int MAGIC = 0x53494156;
    private static final int HEADER_BYTES = 12;
    private static final int BLOCK = 8;
    // The largest frame, the 1920x1080 that IntubateFragment records, in RGBA.
    private static final int MAX_FRAME_BYTES = 1920 * 1080 * 4;
    private static final int MAX_SAMPLE_BYTES = 1 << 18;

    private static final Map<String, Track> sTracks = Collections.synchronizedMap(new HashMap<>());

    private static class Track {
        byte[] mBytes;
        int mSampleBytes;
        int mSamples;
        long mSampleDurationUs;
    }

    /**
     * Registers the encoder and the decoder with ShadowMediaCodec (which forgets them after each
     * test).
     */
    public static void install() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(MAX_FRAME_BYTES, MAX_SAMPLE_BYTES, new Encoder()));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(MAX_SAMPLE_BYTES, MAX_SAMPLE_BYTES, new Decoder()));
    }

    private static int blocks(int pixels) {
        return (pixels + BLOCK - 1) / BLOCK;
    }

    private static class Encoder implements ShadowMediaCodec.CodecConfig.Codec {
        private int mWidth, mHeight;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            mWidth = format.getInteger(MediaFormat.KEY_WIDTH);
            mHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // The end of the stream comes as an empty buffer.
            if (!in.hasRemaining()) return;
            out.putInt(MAGIC).putInt(mWidth).putInt(mHeight);
            int blocksWide = blocks(mWidth);
            int[] sums = new int[blocksWide * 4];
            byte[] row = new byte[mWidth * 4];
            for (int y = 0; y < mHeight; y++) {
                in.get(row);
                for (int x = 0; x < mWidth; x++) {
                    for (int c = 0; c < 4; c++) {
                        sums[x / BLOCK * 4 + c] += row[x * 4 + c] & 0xff;
                    }
                }
                if (y % BLOCK == BLOCK - 1 || y == mHeight - 1) {
                    for (int bx = 0; bx < blocksWide; bx++) {
                        int pixels = (y % BLOCK + 1) * Math.min(BLOCK, mWidth - bx * BLOCK);
                        for (int c = 0; c < 4; c++) {
                            out.put((byte) (sums[bx * 4 + c] / pixels));
                        }
                    }
                    Arrays.fill(sums, 0);
                }
            }
        }
    }

    private static class Decoder implements ShadowMediaCodec.CodecConfig.Codec {
        private Surface mSurface;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            mSurface = surface;
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            if (in.remaining() < HEADER_BYTES || in.getInt() != MAGIC) return;
            Bitmap frame = Bitmap.createBitmap(blocks(in.getInt()), blocks(in.getInt()), Bitmap.Config.ARGB_8888);
            ByteBuffer pixels = in.slice();
            frame.copyPixelsFromBuffer(pixels);
            out.put(in);
            Surface surface = mSurface;
            if (surface != null && surface.isValid()) {
                Canvas canvas = surface.lockCanvas(null);
                canvas.drawBitmap(frame, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                surface.unlockCanvasAndPost(canvas);
            }
            frame.recycle();
        }
    }

    /**
     * Reads a recording written through the stand-in encoder and ShadowMediaMuxer and registers its
     * track. Returns false, registering nothing, for a file that isn't such a recording.
     */
    public static boolean addRecording(File file) {
        Track track = new Track();
        ByteBuffer header;
        int width, height;
        try {
            track.mBytes = Files.readAllBytes(file.toPath());
            header = ByteBuffer.wrap(track.mBytes).order(ByteOrder.LITTLE_ENDIAN);
            if (track.mBytes.length < HEADER_BYTES || header.getInt() != MAGIC) return false;
            width = header.getInt();
            height = header.getInt();
        } catch (IOException e) {
            return false;
        }
        track.mSampleBytes = HEADER_BYTES + blocks(width) * blocks(height) * 4;
        track.mSamples = track.mBytes.length / track.mSampleBytes;
        if (width <= 0 || height <= 0 || track.mBytes.length % track.mSampleBytes != 0) return false;
        VideoMetadata metadata = VideoMetadata.loadFromFile(
                new File(file.getPath().replaceFirst("\\.mp4$", ".metadata")));
        // Without metadata the frames are taken as 30 per second, the rate VideoEncoder asks for.
        track.mSampleDurationUs = metadata != null && track.mSamples > 1
                ? Math.max(1, metadata.mRunningTimeInNs / 1000 / (track.mSamples - 1)) : 1000000 / 30;
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setLong(MediaFormat.KEY_DURATION, track.mSamples * track.mSampleDurationUs);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, track.mBytes);
        sTracks.put(file.getPath(), track);
        return true;
    }

    @Implements(MediaExtractor.class)
    public static class Extractor extends ShadowMediaExtractor {
        private Track mTrack;
        private int mSample;

        @Override
        @Implementation
        protected void setDataSource(String path) {
            super.setDataSource(path);
            if (getTrackCount() == 0 && addRecording(new File(path))) {
                super.setDataSource(path);
            }
            mTrack = sTracks.get(path);
            mSample = 0;
        }

        @Override
        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            if (mTrack == null) return super.readSampleData(buffer, offset);
            if (mSample >= mTrack.mSamples) return -1;
            buffer.clear().position(offset);
            buffer.put(mTrack.mBytes, mSample * mTrack.mSampleBytes, mTrack.mSampleBytes).flip().position(offset);
            return mTrack.mSampleBytes;
        }

        @Override
        @Implementation
        protected boolean advance() {
            if (mTrack == null) return super.advance();
            return ++mSample < mTrack.mSamples;
        }

        @Implementation
        protected long getSampleTime() {
            return mTrack != null && mSample < mTrack.mSamples ? mSample * mTrack.mSampleDurationUs : -1;
        }

        @Implementation
        protected int getSampleFlags() {
            return MediaExtractor.SAMPLE_FLAG_SYNC;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // Every sample is a sync sample; the one at or before timeUs is taken.
            if (mTrack != null) {
                mSample = (int) Math.max(0, Math.min(timeUs / mTrack.mSampleDurationUs, mTrack.mSamples - 1));
            }
        }
    }

    @Implements(EGL14.class)
    public static class WindowSurfaces extends ShadowEGL14 {
        private static final Map<EGLSurface, Object> sWindows = Collections.synchronizedMap(new IdentityHashMap<>());

        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
                int[] attributes, int offset) {
            EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
            sWindows.put(surface, window);
            return surface;
        }

        @Implementation
        protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            sWindows.remove(surface);
            return true;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            Object window = sWindows.get(surface);
            if (window instanceof Surface && ((Surface) window).isValid()) {
                Surface windowSurface = (Surface) window;
                windowSurface.unlockCanvasAndPost(windowSurface.lockCanvas(null));
            }
            return true;
        }
    }

    @Implements(SurfaceView.class)
    public static class SurfaceViews extends ShadowSurfaceView {
        @Override
        @Implementation
        protected void onAttachedToWindow() {
            FakeSurfaceHolder holder = getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
    }
}

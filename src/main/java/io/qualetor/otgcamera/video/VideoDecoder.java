/*
 * Plays the first video track of a file into one or more output surfaces, each of which shows an
 * equal vertical strip of every frame. The constructor reads the track's size and duration, then
 * has the shared render thread build a texture-backed Surface for the decoder, blocking on
 * mBarrier until it exists; release tears it down the same way. startPlayback runs run() on a new
 * thread, which decodes into that Surface through playLoop, and each decoded frame is drawn into
 * the strips on the render thread. setPaused, seekTo and stopPlayback change shared state under
 * mStateSync and notify it to wake the decode loop.
 */
package io.qualetor.otgcamera.video;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import io.qualetor.otgcamera.camera.USBCameraEGLSurface;
import io.qualetor.otgcamera.camera.USBCameraTexture;
import io.qualetor.otgcamera.util.PostableThread;
import io.qualetor.otgcamera.util.RenderThread;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicLong;

public class VideoDecoder implements SurfaceTexture.OnFrameAvailableListener, Runnable {

    /**
     * One destination for a strip of the frame; the strip is drawn with a viewport of outputWidth
     * by outputHeight.
     */
    public static class USBCameraOutput {

        public USBCameraEGLSurface outputSurface;
        public int outputWidth;
        public int outputHeight;

    }

    /**
     * These callbacks are invoked from the decoding thread, not from the caller's thread.
     */
    public interface VideoNotification {

        void onEndReached();

        /**
         * The shown frame's position as a fraction of the track duration, measured from the first
         * decoded frame.
         */
        void onPositionChanged(float position);

        void onError();
    }

    /**
     * Reused for every dequeueOutputBuffer call, so it holds only the latest output buffer's info.
     */
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    /**
     * Pending seek in microseconds from the first frame, or -1 for none; getAndSet(-1) lets the
     * decode loop take each request only once.
     */
    private AtomicLong mSeekRequest = new AtomicLong(-1);
    private File mVideoFile;
    private USBCameraOutput[] mOutputs;
    private FloatBuffer[] mTexCoordFloatBuffers;
    private USBCameraTexture mDecoderTexture;
    private SurfaceTexture mDecoderSurfaceTexture;
    private Surface mDecoderSurface;
    private VideoNotification mVideoNotification;
    private PostableThread mDecoderThread;
    private long mVideoTrackDurationUs;
    /**
     * Average frame length, supplied by the caller. playLoop uses it to judge how close a frame is
     * to a seek target, and how far a seek must reach before the decoder restarts.
     */
    private long mAvgFrameDurationUs;
    /**
     * Guards the handshake with the render thread; waiters block until mDecoderSurface has been
     * created or cleared.
     */
    private final Object mBarrier = new Object();
    /**
     * Guards the pause, stop and seek hand-off; a notify on it wakes the decode loop from its
     * frame wait or its pause wait.
     */
    private final Object mStateSync = new Object();
    private boolean mIsStopRequested;
    private boolean mIsPaused;
    private int mVideoTrackIndex;
    private int mWidth;
    private int mHeight;
    private boolean mIsInitialized = false;
    private boolean mIsDecoding = false;

    public VideoDecoder(File vf, USBCameraOutput[] outputs, long avgFrameDurationUs) {
        setOutputs(outputs);
        mVideoFile = vf;
        mAvgFrameDurationUs = avgFrameDurationUs;
        MediaExtractor extractor = null;
        try {
            extractor = new MediaExtractor();
            // This extractor is used only to read track parameters and is released in the finally
            // block; run opens its own.
            extractor.setDataSource(vf.getPath());
            // check track
            mIsInitialized = retrieveVideoParameters(extractor);
            // allocate output buffer & texture in the render thread
            RenderThread.startRenderThread();
            // Runs after retrieveVideoParameters, so it reads the track's size, or 0 by 0 if no
            // video track was found.
            RenderThread.render(() -> setupOutputSurface(mWidth, mHeight));
            // Blocks until setupOutputSurface sets mDecoderSurface and notifies. If setDataSource
            // threw, this point is never reached and isInitialized stays false.
            synchronized (mBarrier) {
                // wait for buffer surface
                while (mDecoderSurface == null) {
                    mBarrier.wait();
                }
            }
        } catch (IOException | InterruptedException ignored) {
            // do nothing
        } finally {
            if (extractor != null) {
                extractor.release();
            }
        }
    }

    public void release() {
        // Playback is stopped before the Surface that the codec renders into is released.
        if (mIsDecoding) {
            stopPlayback();
        }
        // Posted to the render thread, which owns the texture; the loop below waits for it to
        // clear mDecoderSurface.
        RenderThread.render(this::releaseOutputSurface);
        synchronized (mBarrier) {
            // wait until the output surface is released
            while (mDecoderSurface != null) {
                try {
                    mBarrier.wait();
                } catch (InterruptedException ignored) {
                    // do nothing
                }
            }
        }
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * Picks the first track whose MIME type starts with video/, selects it, and records its index,
     * duration and size. If there is no such track, it returns false and the fields keep their
     * defaults.
     */
    private boolean retrieveVideoParameters(MediaExtractor extractor) {
        int tc = extractor.getTrackCount();
        for (int i = 0; i < tc; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                mVideoTrackIndex = i;
                extractor.selectTrack(i);
                mVideoTrackDurationUs = format.getLong(MediaFormat.KEY_DURATION);
                mWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                mHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                return true;
            }
        }
        return false;
    }

    @Override
    public void run() {
        MediaExtractor extractor = null;
        MediaCodec dec = null;
        try {
            extractor = new MediaExtractor();
            // A fresh extractor for each playback, since the constructor released its own; it
            // reads from the start of the stored track.
            extractor.setDataSource(mVideoFile.getPath());
            extractor.selectTrack(mVideoTrackIndex);
            MediaFormat format = extractor.getTrackFormat(mVideoTrackIndex);
            String mime = format.getString(MediaFormat.KEY_MIME);
            dec = MediaCodec.createDecoderByType(mime);
            // Decoded frames go straight to mDecoderSurface, so output buffers are shown by
            // releasing them with render set to true, not read.
            dec.configure(format, mDecoderSurface, null, 0);
            dec.start();
            playLoop(extractor, dec);
        } catch (IOException ignored) {
            // A failure to open the file or create the codec is reported through onError, and the
            // finally block frees whatever was created.
            if (mVideoNotification != null) {
                mVideoNotification.onError();
            }
        } finally {
            if (dec != null) {
                dec.release();
            }
            if (extractor != null) {
                extractor.release();
            }
        }
    }

    public void startPlayback(VideoNotification cb) {
        mVideoNotification = cb;
        mIsDecoding = true;
        // A stop of an earlier playback must not end this one.
        mIsStopRequested = false;
        // Drops any seek left over from an earlier playback.
        mSeekRequest.set(-1);
        // Each playback gets its own thread, and post(this) runs run() on it.
        mDecoderThread = new PostableThread();
        mDecoderThread.startThread();
        mDecoderThread.post(this);
    }

    public void stopPlayback() {
        if (!mIsDecoding) return;

        synchronized (mStateSync) {
            // The flag is set and notified under the lock, so a frame wait or pause wait in
            // playLoop ends promptly; the decoder thread is then stopped.
            mIsStopRequested = true;
            mStateSync.notify();
        }
        mDecoderThread.stopThread();
    }

    public void setPaused(boolean pause) {
        Log.d("VideoDecoder", String.format("setPaused(%s)", String.valueOf(pause)));

        if (!mIsDecoding) return;

        synchronized (mStateSync) {
            mIsPaused = pause;
            mStateSync.notify(); // wake the decoding thread
        }
    }

    public void seekTo(float position) {
        if (!mIsDecoding) return;

        synchronized (mStateSync) {
            // position is a fraction of the duration: 0.5 of a 10,000,000 us track requests
            // 5,000,000 us from the first frame.
            mSeekRequest.set((long) ((double) position * mVideoTrackDurationUs));
            mStateSync.notify();
        }
    }

    /**
     * clockStartUs is nanoTime / 1000, since every timestamp here is in microseconds. Zero means
     * the clock restarts at the next frame.
     */
    private void playLoop(MediaExtractor extractor, MediaCodec dec) {
        // Holds a seek request that has been taken but not yet acted on. The wait loops below can
        // fill it, which is why the top of the loop reads mSeekRequest only when seekUs is
        // negative.
        long seekUs = -1;
        // The presentation time that clockStartUs corresponds to; it is -1 after a restart until
        // the next frame sets it.
        long refPtsUs = -1;
        // Presentation time of the first decoded frame; seek offsets and reported positions are
        // both relative to it.
        long videoStartUs = -1;
        long seekTargetUs = -1;
        long framePtsUs = -1;
        long clockStartUs = 0;
        // True while decoding toward seekTargetUs; during that time frames are neither shown nor
        // waited for.
        boolean fastPlay = false;
        boolean isEOS = false;
        while (!mIsStopRequested) {
            // handle seek
            if (videoStartUs >= 0) {
                if (seekUs < 0) {
                    seekUs = mSeekRequest.getAndSet(-1);
                }
                if (seekUs >= 0) {
                    Log.d("VideoDecoder", String.format("Seek requested to %d", seekUs));
                    long targetUs = seekUs + videoStartUs;
                    // Example with mAvgFrameDurationUs 33,333, refPtsUs 1,000,000 and no fast play
                    // under way: a target of 900,000 restarts the decoder. A target of 2,000,000
                    // also restarts it, since it passes 1,666,660. A target of 1,500,000 just
                    // decodes forward from the current position.
                    if (refPtsUs >= targetUs // backward seek -> restart
                            || ((!fastPlay || targetUs > seekTargetUs) // while fast playing, only a later target restarts
                            // short forward seeks are reached by decoding on
                            && (refPtsUs < 0 || targetUs >= refPtsUs + 20 * mAvgFrameDurationUs)))
                    {
                        // Jumps to the last key frame at or before the target. flush drops the
                        // queued buffers, and refPtsUs and isEOS are reset so that timing and
                        // feeding start again.
                        extractor.seekTo(targetUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        dec.flush();
                        refPtsUs = -1;
                        isEOS = false;
                    }
                    seekTargetUs = targetUs;
                    // Every seek, with or without a restart, then decodes frames without showing
                    // them until the target is reached, and the clock restarts at the next frame.
                    fastPlay = true;
                    clockStartUs = 0;
                    seekUs = -1;
                }
            }
            // feed frames
            if (!isEOS) {
                // Waits up to 10 ms for a free input buffer; if none is free, feeding is just
                // skipped for this round.
                int decIdx = dec.dequeueInputBuffer(10000);
                if (decIdx >= 0) {
                    ByteBuffer input = dec.getInputBuffer(decIdx);
                    int sampleSize = extractor.readSampleData(input, 0);
                    // A negative size means there are no more samples: one empty end-of-stream
                    // buffer is queued, and feeding stops until a seek resets isEOS.
                    if (sampleSize < 0) {
                        dec.queueInputBuffer(decIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        isEOS = true;
                    } else {
                        dec.queueInputBuffer(decIdx, 0, sampleSize, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }
            // display frames
            int decIdx = dec.dequeueOutputBuffer(mBufferInfo, 10000);
            // Output also waits up to 10 ms; a negative index other than the three info codes
            // checked below counts as an error.
            if (decIdx >= 0) {
                boolean isDecoded = false;
                // doRelease means the buffer is rendered when it is released; empty buffers are
                // released without rendering.
                boolean doRelease = mBufferInfo.size != 0;
                    if (mBufferInfo.size != 0) {
                        framePtsUs = mBufferInfo.presentationTimeUs;
                        if (videoStartUs < 0) {
                            videoStartUs = framePtsUs;
                        }
                        // A zero clock, at the start or after a seek, takes this frame as the new
                        // reference and shows it without waiting.
                        if (clockStartUs == 0) {
                            clockStartUs = System.nanoTime() / 1000;
                            refPtsUs = framePtsUs;
                        } else {
                            // The time this frame is due after the previous reference; a backward
                            // jump counts as 0, and a gap of more than 10 s counts as 5 s.
                            long displayUs = (framePtsUs - refPtsUs);
                            if (displayUs < 0) {
                                displayUs = 0;
                            } else if (displayUs > 10000000) {
                                displayUs = 5000000;
                            }
                            // clockStartUs becomes the wall-clock time at which this frame is due.
                            clockStartUs += displayUs;
                            long clockCurrentUs = System.nanoTime() / 1000;
                            if (!fastPlay) {
                                synchronized (mStateSync) {
                                    // Waits until within 100 us of the due time, leaving early on
                                    // a stop, a pause or a new seek request; the seek request is
                                    // kept in seekUs.
                                    while (clockCurrentUs < clockStartUs - 100 // sleep at least 100 us
                                            && !mIsStopRequested
                                            && !mIsPaused // stop waiting once paused
                                    ) {
                                        seekUs = mSeekRequest.getAndSet(-1);
                                        if (seekUs >= 0) {
                                            break;
                                        }
                                        try {
                                            long sleepUs = clockStartUs - clockCurrentUs;
                                            // wait takes milliseconds and nanoseconds: a 2,500 us
                                            // sleep becomes wait(2, 500000).
                                            mStateSync.wait(sleepUs / 1000, (int) (sleepUs % 1000) * 1000);
                                        } catch (InterruptedException ignored) {
                                            // do nothing
                                        }
                                        clockCurrentUs = System.nanoTime() / 1000;
                                    }
                                }
                            }
                            // The reference advances by the same amount as the clock, so the two
                            // stay paired.
                            refPtsUs += displayUs;
                        }
                        if (fastPlay) {
                            // seekTargetUs is absolute, like framePtsUs
                            if (framePtsUs + mAvgFrameDurationUs / 2 >= seekTargetUs) {
                                fastPlay = false;
                                clockStartUs = System.nanoTime() / 1000;
                                isDecoded = true;
                            } else {
                                // Frames before the target are released without rendering.
                                doRelease = false;
                            }
                        }
                        if (mVideoNotification != null && !fastPlay) {
                            // Example: a first frame at 0, a frame at 2,500,000 and a duration of
                            // 10,000,000 give 0.25.
                            mVideoNotification.onPositionChanged((float)(framePtsUs - videoStartUs) / mVideoTrackDurationUs);
                        }
                    } else {
                        // An output buffer with no data, such as the end-of-stream one, stores the
                        // offset of the last frame as a seek request, which the top of the next
                        // iteration handles.
                        mSeekRequest.getAndSet(framePtsUs - videoStartUs); // rewind to previous frame
                    }
                // While paused, the buffer is held; the frame that ends a seek (isDecoded) is
                // rendered first, so it shows during the pause.
                if (mIsPaused && !fastPlay) {
                    if (isDecoded) {
                        dec.releaseOutputBuffer(decIdx, doRelease);
                    }
                    synchronized (mStateSync) {
                        while (mIsPaused && !mIsStopRequested) {
                            seekUs = mSeekRequest.getAndSet(-1);
                            if (seekUs >= 0) {
                                break;
                            }
                            try {
                                mStateSync.wait();
                            } catch (InterruptedException ignored) {
                                // do nothing
                            }
                        }
                    }
                    // Restarts the clock so that the time spent paused does not count as lag.
                    clockStartUs = System.nanoTime() / 1000;
                    if (!isDecoded) {
                        // A held frame is rendered only if neither a stop nor a seek arrived
                        // during the pause.
                        dec.releaseOutputBuffer(decIdx, doRelease && !mIsStopRequested && seekUs < 0);
                    }
                } else {
                    dec.releaseOutputBuffer(decIdx, doRelease);
                }
                // onEndReached is reported when the end-of-stream buffer comes out, after the
                // frames before it.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (mVideoNotification != null) {
                        mVideoNotification.onEndReached();
                    }
                }
            } else if (decIdx != MediaCodec.INFO_TRY_AGAIN_LATER
                    && decIdx != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED
                    && decIdx != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Any other negative index ends the loop, and run then releases the codec and the
                // extractor.
                if (mVideoNotification != null) {
                    mVideoNotification.onError();
                }
                return;
            }
        }
    }

    public void setOutputs(USBCameraOutput[] outputs) {
        mOutputs = outputs;
        // Replacing the outputs recomputes one strip for each output.
        initializeTexCoordFloatBuffers(outputs.length);
    }

    /**
     * Runs on the render thread after updateTexImage. For each output, its surface is made
     * current, the viewport is set to its size, and its strip is drawn and swapped; afterwards the
     * tex rect is set back to null.
     */
    private void decomposeFrame() {
        int n = mOutputs.length;
        for (int i = 0; i < n; i++) {
            mOutputs[i].outputSurface.makeCurrent();
            mDecoderTexture.setViewport
                    (0, 0, mOutputs[i].outputWidth, mOutputs[i].outputHeight);
            mDecoderTexture.setTexRect(mTexCoordFloatBuffers[i]);
            mDecoderTexture.draw();
            mOutputs[i].outputSurface.swapBuffers();
        }
        mDecoderTexture.setTexRect(null);
    }

    /**
     * Runs on the render thread and, once mDecoderSurface exists, notifies the constructor waiting
     * on mBarrier. The buffer size matches the video, and new frames are reported to
     * onFrameAvailable.
     */
    private void setupOutputSurface(int width, int height) {
        synchronized (mBarrier) {
            USBCameraTexture.initialize();
            USBCameraTexture.initializeDrawContext();
            mDecoderTexture = new USBCameraTexture();
            mDecoderSurfaceTexture = new SurfaceTexture(mDecoderTexture.getTextureId());
            mDecoderSurface = new Surface(mDecoderSurfaceTexture);
            mDecoderSurfaceTexture.setDefaultBufferSize(width, height);
            mDecoderSurfaceTexture.setOnFrameAvailableListener(this);
            mBarrier.notify();
        }
    }

    /**
     * Runs on the render thread: frees the Surface, then the SurfaceTexture, then the texture,
     * clears all three and wakes release().
     */
    private void releaseOutputSurface() {
        synchronized (mBarrier) {
            if (mDecoderSurface != null) {
                mDecoderSurface.release();
            }
            if (mDecoderSurfaceTexture != null) {
                mDecoderSurfaceTexture.release();
            }
            if (mDecoderTexture != null) {
                mDecoderTexture.release();
            }
            mDecoderSurface = null;
            mDecoderSurfaceTexture = null;
            mDecoderTexture = null;
            mBarrier.notify();
        }
    }

    private void initializeTexCoordFloatBuffers(int outputNum) {
        mTexCoordFloatBuffers = new FloatBuffer[outputNum];
        for (int i = 0; i < outputNum; i++) {
            RectF region = new RectF(
                    (float) i / outputNum, 0, ((float) i+1) / outputNum, 1);
            mTexCoordFloatBuffers[i] = USBCameraTexture.textureBoxToFloatBuffer(region);
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The frame is latched and drawn on the render thread, where the texture was created.
        RenderThread.render(() -> {
            // A frame can still arrive after releaseOutputSurface; it is dropped.
            if (mDecoderTexture == null) return;
            surfaceTexture.updateTexImage();
            decomposeFrame();
        });
    }
}

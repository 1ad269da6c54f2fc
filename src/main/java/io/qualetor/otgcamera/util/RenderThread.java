/*
 * Keeps one shared background thread on which render tasks run with a USBCameraEGLSurface made
 * current. render starts the thread on first use, and stopRenderThread drops it so that a later
 * render starts a fresh one.
 */
package io.qualetor.otgcamera.util;

import io.qualetor.otgcamera.camera.USBCameraEGLSurface;
import io.qualetor.otgcamera.camera.USBCameraTexture;

public class RenderThread extends PostableThread {

    private static PostableThread mSharedRenderThread = null;

    @Override
    public void run() {
        // A 1 by 1 pbuffer surface is made current and USBCameraTexture is initialized before
        // super.run(); the surface is released only after super.run() returns.
        USBCameraEGLSurface renderSurface = new USBCameraEGLSurface();
        renderSurface.createPbufferSurface(1, 1);
        renderSurface.makeCurrent();
        USBCameraTexture.initialize();

        super.run();

        renderSurface.release();
    }

    public static void startRenderThread() {
        if (mSharedRenderThread == null) {
            mSharedRenderThread = new RenderThread();
            mSharedRenderThread.startThread();
        }
    }

    public static void stopRenderThread() {
        if (mSharedRenderThread != null) {
            mSharedRenderThread.stopThread();
            mSharedRenderThread = null;
        }
    }

    public static void render(Runnable renderTask) {
        if (mSharedRenderThread == null) {
            startRenderThread();
        }
        mSharedRenderThread.post(renderTask);
    }

}

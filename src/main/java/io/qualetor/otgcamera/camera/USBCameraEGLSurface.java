package io.qualetor.otgcamera.camera;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.Log;

/**
 * An EGL surface (pbuffer or window) of the one EGL context that all rendering shares, so textures
 * made on the render thread can be drawn into any surface.
 */
public class USBCameraEGLSurface {
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private static EGLDisplay sDisplay = EGL14.EGL_NO_DISPLAY;
    private static EGLConfig sConfig;
    private static EGLContext sContext = EGL14.EGL_NO_CONTEXT;

    private EGLSurface mSurface = EGL14.EGL_NO_SURFACE;

    private static synchronized void initializeSharedContext() {
        if (sContext != EGL14.EGL_NO_CONTEXT) return;
        sDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(sDisplay, version, 0, version, 1);
        // Recordable, so a window surface can also be a video encoder's input.
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(sDisplay, attributes, 0, configs, 0, 1, count, 0);
        sConfig = configs[0];
        sContext = EGL14.eglCreateContext(sDisplay, sConfig, EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        if (sContext == null || sContext == EGL14.EGL_NO_CONTEXT) {
            Log.e("USBCameraEGLSurface", "eglCreateContext failed: " + EGL14.eglGetError());
        }
    }

    public void createPbufferSurface(int width, int height) {
        initializeSharedContext();
        mSurface = EGL14.eglCreatePbufferSurface(sDisplay, sConfig,
                new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
    }

    /** nativeWindow: a Surface, SurfaceTexture or SurfaceHolder. */
    public void createWindowSurface(Object nativeWindow) {
        initializeSharedContext();
        mSurface = EGL14.eglCreateWindowSurface(sDisplay, sConfig, nativeWindow, new int[]{EGL14.EGL_NONE}, 0);
    }

    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(sDisplay, mSurface, mSurface, sContext)) {
            Log.e("USBCameraEGLSurface", "eglMakeCurrent failed: " + EGL14.eglGetError());
        }
    }

    public void swapBuffers() {
        EGL14.eglSwapBuffers(sDisplay, mSurface);
    }

    public void release() {
        if (mSurface != EGL14.EGL_NO_SURFACE) {
            // A surface still current is destroyed by EGL once it is no longer current; the
            // shared context stays.
            EGL14.eglDestroySurface(sDisplay, mSurface);
            mSurface = EGL14.EGL_NO_SURFACE;
        }
    }
}

/*
 * Wraps one external OES texture, plus one static shader program shared by all instances, and
 * draws that texture as a quad filling the viewport. initialize must run once on the render
 * thread, with a context current, before any draw. The constructor creates and configures the
 * texture. setViewport, setTexRect and setColorspace set the state that draw reads. getBitmap
 * draws into a temporary framebuffer, reads the pixels back and flips the rows into a top-down
 * Bitmap.
 */
package io.qualetor.otgcamera.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * An external-OES texture (what a SurfaceTexture fills) and the shader program that draws it as a
 * quad over the viewport. All GL calls run on the render thread with the shared context current.
 * Texture coordinates run from the frame's top-left (0, 0) to its bottom-right (1, 1).
 */
public class USBCameraTexture {
    /**
     * YUV makes the fragment shader stretch limited-range levels; RGB passes colors through
     * unchanged.
     */
    public enum Colorspace { YUV, RGB }

    private static final String vertexShader =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";
    // YUV frames carry limited-range levels (16..235), which are stretched to full range.
    private static final String fragmentShader =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES uTexture;\n" +
            "uniform int uYuv;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    vec4 c = texture2D(uTexture, vTexCoord);\n" +
            "    if (uYuv == 1) c.rgb = clamp((c.rgb - 16.0 / 255.0) * (255.0 / 219.0), 0.0, 1.0);\n" +
            "    gl_FragColor = vec4(c.rgb, 1.0);\n" +
            "}\n";

    // Triangle strip: bottom-left, bottom-right, top-left, top-right.
    private static final FloatBuffer sQuad = toFloatBuffer(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
    /**
     * The default texture rectangle, shared by every instance; draw resets its position before
     * each use.
     */
    private static final FloatBuffer sWholeTexture = textureBoxToFloatBuffer(null);
    /**
     * 0 means not built yet; initialize sets it only after the attribute and uniform locations are
     * read.
     */
    private static int sProgram;
    private static int sPositionLocation, sTexCoordLocation, sTextureLocation, sYuvLocation;

    private final int mTextureId;
    private int mViewportX, mViewportY, mViewportWidth, mViewportHeight;
    private FloatBuffer mTexRect = sWholeTexture;
    /**
     * Volatile, so a value set on another thread is seen by the next draw.
     */
    private volatile Colorspace mColorspace = Colorspace.RGB;

    /** Builds the shader program once. */
    public static void initialize() {
        // Once the program is built, later calls return at once. A failed link is only logged, and
        // sProgram is still set.
        if (sProgram != 0) return;
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, vertexShader));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e("USBCameraTexture", "link: " + GLES20.glGetProgramInfoLog(program));
        }
        sPositionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        sTexCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord");
        sTextureLocation = GLES20.glGetUniformLocation(program, "uTexture");
        sYuvLocation = GLES20.glGetUniformLocation(program, "uYuv");
        sProgram = program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e("USBCameraTexture", "compile: " + GLES20.glGetShaderInfoLog(shader));
        }
        // The shader is returned even when compilation failed; the failure shows only in the log.
        return shader;
    }

    /** The fixed draw state for the surface about to be drawn. */
    public static void initializeDrawContext() {
        // Turned off so the quad is drawn opaque and in full, whatever state the context held
        // before.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glClearColor(0, 0, 0, 1);
    }

    public USBCameraTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        // Bound first because glTexParameteri acts on whichever external texture is bound;
        // external textures allow only CLAMP_TO_EDGE wrapping.
        bindTexture();
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public int getTextureId() {
        return mTextureId;
    }

    public void bindTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
    }

    public void setViewport(int x, int y, int width, int height) {
        mViewportX = x;
        mViewportY = y;
        mViewportWidth = width;
        mViewportHeight = height;
    }

    /** The part of the texture to draw (see textureBoxToFloatBuffer); null = all of it. */
    public void setTexRect(FloatBuffer texRect) {
        // null resets to the whole texture.
        mTexRect = texRect != null ? texRect : sWholeTexture;
    }

    public void setColorspace(Colorspace colorspace) {
        mColorspace = colorspace;
    }

    public void draw() {
        GLES20.glViewport(mViewportX, mViewportY, mViewportWidth, mViewportHeight);
        GLES20.glUseProgram(sProgram);
        // GL reads vertex data from the buffer's current position, and these buffers are shared
        // and reused, so both are rewound to 0.
        mTexRect.position(0);
        sQuad.position(0);
        GLES20.glVertexAttribPointer(sPositionLocation, 2, GLES20.GL_FLOAT, false, 0, sQuad);
        GLES20.glEnableVertexAttribArray(sPositionLocation);
        GLES20.glVertexAttribPointer(sTexCoordLocation, 2, GLES20.GL_FLOAT, false, 0, mTexRect);
        GLES20.glEnableVertexAttribArray(sTexCoordLocation);
        bindTexture();
        GLES20.glUniform1i(sTextureLocation, 0);
        // With uYuv set to 1, a channel of 16/255 becomes 0 and one of 235/255 becomes
        // (219/255)*(255/219) = 1; values outside that range are clamped.
        GLES20.glUniform1i(sYuvLocation, mColorspace == Colorspace.YUV ? 1 : 0);
        // Four vertices as a triangle strip make two triangles that cover the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(sPositionLocation);
        GLES20.glDisableVertexAttribArray(sTexCoordLocation);
    }

    /**
     * Draws the texture into an offscreen buffer of (x + width) x (y + height) and reads back the
     * width x height part at (x, y) from the top-left.
     */
    public Bitmap getBitmap(int x, int y, int width, int height) {
        // The buffer includes the margin above and to the left, so the crop covers the same pixels
        // it would in a viewport with that origin. For example, x 10, y 20, width 100, height 50
        // give a 110 x 70 buffer, and the read starts at GL row 70 - 20 - 50 = 0.
        int bufferWidth = x + width, bufferHeight = y + height;
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        int colorTexture = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, colorTexture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bufferWidth, bufferHeight, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glGenFramebuffers(1, ids, 0);
        int framebuffer = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, colorTexture, 0);

        // The viewport is saved and restored, so draws after getBitmap use the caller's viewport
        // again.
        int vx = mViewportX, vy = mViewportY, vw = mViewportWidth, vh = mViewportHeight;
        setViewport(0, 0, bufferWidth, bufferHeight);
        draw();
        setViewport(vx, vy, vw, vh);

        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        // GL rows run bottom-up.
        GLES20.glReadPixels(x, bufferHeight - y - height, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        // Binding 0 sends later drawing back to the current EGL surface.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
        GLES20.glDeleteTextures(1, new int[]{colorTexture}, 0);

        Bitmap bottomUp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        pixels.rewind();
        bottomUp.copyPixelsFromBuffer(pixels);
        Matrix flip = new Matrix();
        // The first row read is the bottom one, so the copy is mirrored vertically.
        flip.preScale(1, -1);
        Bitmap bitmap = Bitmap.createBitmap(bottomUp, 0, 0, width, height, flip, false);
        // createBitmap may return its source unchanged, so the source is recycled only when a new
        // bitmap was made.
        if (bitmap != bottomUp) bottomUp.recycle();
        return bitmap;
    }

    public void release() {
        GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
    }

    /**
     * The texture coordinates of box (0..1, top-left origin; null = the whole texture) in the
     * quad's vertex order. A SurfaceTexture's image has its first row at t = 0, so the top of the
     * box is drawn at the top of the viewport.
     */
    public static FloatBuffer textureBoxToFloatBuffer(RectF box) {
        if (box == null) box = new RectF(0, 0, 1, 1);
        // Same vertex order as sQuad: the bottom-left vertex gets (left, bottom), and the
        // top-right gets (right, top).
        return toFloatBuffer(new float[]{
                box.left, box.bottom, box.right, box.bottom, box.left, box.top, box.right, box.top});
    }

    private static FloatBuffer toFloatBuffer(float[] values) {
        // GL needs a direct buffer in native byte order, 4 bytes per float; the position is reset
        // so reading starts at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}

package com.miui.miwallpaper.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The wallpaper quad of one GL program: its attributes, its input texture and the draw call.
 *
 * Names shared by the shaders of every image program (GLSL ES 3.00, "#version 300 es"):
 * <pre>
 *   layout(location = 0) in vec4 aPosition;            // quad corner in NDC, -1..1
 *   layout(location = 1) in vec2 aTextureCoordinates;  // 0..1, v = 0 is the image's top row
 *   out vec2 vTextureCoordinates;                      // vertex -> fragment (in, in the FS)
 *   uniform sampler2D uTexture;                        // input image, texture unit 0
 *   out vec4 fragColor;                                // fragment output
 * </pre>
 * Base uniforms every program's wallpaper looks up (AnimImageGLWallpaper):
 * <pre>
 *   mat4  uMVPMatrix      fits the quad to the surface (centre crop), applied to aPosition
 *   vec4  uScaleOffset    (scaleX, scaleY, translateX, translateY): texture coordinates become
 *                         (uv - uScaleCenter) / scale + uScaleCenter + translate
 *   vec2  uScaleCenter    centre of that scale, (0.5, 0.5)
 *   int   uIsNeedReverse  1 when drawing into an FBO: v = 1 - v, so the FBO texture reads
 *                         like a bitmap (top row at v = 0) in the next pass
 *   vec2  uResolution     target size in pixels
 *   float uReveal         1 hidden (black) .. 0 shown
 *   int   uDarken, uDarkMode   colour transforms of UniversalWallpaper.shaderString
 * </pre>
 */
public class ImageGLWallpaper {
    private static final String TAG = "ImageGLWallpaper";
    private static final String A_POSITION = "aPosition";
    private static final String A_TEXTURE_COORDINATES = "aTextureCoordinates";
    private static final String U_TEXTURE = "uTexture";
    private static final int POSITION_COMPONENT_COUNT = 2;
    private static final int TEXTURE_COMPONENT_COUNT = 2;
    private static final int BYTES_PER_FLOAT = 4;

    /**
     * A triangle strip: bottom left, bottom right, top left, top right.
     */
    private static final float[] VERTICES = {
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f
    };

    /**
     * The bottom of the quad samples v = 1, the image's bottom row, so a bitmap shows upright.
     */
    private static final float[] TEXTURES = {
            0f, 1f,
            1f, 1f,
            0f, 0f,
            1f, 0f
    };

    private final FloatBuffer mVertexBuffer;
    private final FloatBuffer mTextureBuffer;
    protected final ImageGLProgram mProgram;

    private int mAttrPosition;
    private int mAttrTextureCoordinates;
    private int mUniTexture;

    public ImageGLWallpaper(ImageGLProgram program) {
        mProgram = program;
        mVertexBuffer = toBuffer(VERTICES);
        mTextureBuffer = toBuffer(TEXTURES);
    }

    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(values);
        ((Buffer) buffer).position(0);
        return buffer;
    }

    /**
     * Looks up the attribute and uniform handles of the program last linked.
     */
    public void setup() {
        setupAttributes();
        setupUniforms();
    }

    protected void setupAttributes() {
        mAttrPosition = mProgram.getAttributeHandle(A_POSITION);
        mAttrTextureCoordinates = mProgram.getAttributeHandle(A_TEXTURE_COORDINATES);
    }

    protected void setupUniforms() {
        mUniTexture = mProgram.getUniformHandle(U_TEXTURE);
    }

    /**
     * Uploads the bitmap into a new texture and returns its name, or 0 for a missing or recycled
     * bitmap. Mipmaps are made when the minifying filter asks for them.
     */
    public int setupTexture(Bitmap bitmap, TextureConfig config) {
        if (bitmap == null || bitmap.isRecycled()) {
            Log.w(TAG, "setupTexture: no bitmap");
            return 0;
        }
        final int[] tids = new int[1];
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glGenTextures(1, tids, 0);
        if (tids[0] == 0) {
            Log.w(TAG, "setupTexture: glGenTextures failed");
            return 0;
        }
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, tids[0]);
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, config.TEXTURE_MIN_FILTER);
        // A mipmap mode is no valid magnifying filter; it falls back to linear.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER,
                config.TEXTURE_MAG_FILTER == GLES30.GL_NEAREST ? GLES30.GL_NEAREST : GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, config.TEXTURE_WRAP_S);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, config.TEXTURE_WRAP_T);
        if (config.TEXTURE_MIN_FILTER != GLES30.GL_LINEAR && config.TEXTURE_MIN_FILTER != GLES30.GL_NEAREST) {
            GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D);
        }
        return tids[0];
    }

    /**
     * Binds the texture to unit 0 for uTexture.
     */
    public void useTexture(int textureId) {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        GLES30.glUniform1i(mUniTexture, 0);
    }

    /**
     * Attribute pointers are context state shared by all programs, so they are set again for
     * this program's handles before each draw. The casts to Buffer keep position() linkable on
     * runtimes without the FloatBuffer override.
     */
    public void draw() {
        ((Buffer) mVertexBuffer).position(0);
        GLES30.glVertexAttribPointer(mAttrPosition, POSITION_COMPONENT_COUNT, GLES30.GL_FLOAT,
                false, 0, mVertexBuffer);
        GLES30.glEnableVertexAttribArray(mAttrPosition);
        ((Buffer) mTextureBuffer).position(0);
        GLES30.glVertexAttribPointer(mAttrTextureCoordinates, TEXTURE_COMPONENT_COUNT, GLES30.GL_FLOAT,
                false, 0, mTextureBuffer);
        GLES30.glEnableVertexAttribArray(mAttrTextureCoordinates);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, VERTICES.length / POSITION_COMPONENT_COUNT);
    }

    public void dump(String prefix, FileDescriptor fd, PrintWriter out, String[] args) {
        out.println(prefix + TAG + ": aPosition=" + mAttrPosition + ", aTextureCoordinates="
                + mAttrTextureCoordinates + ", uTexture=" + mUniTexture);
    }
}

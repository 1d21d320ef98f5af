/*
 * Stand-in for the effect engine's framebuffer helper (outside code, not served): a GLES30
 * framebuffer with one colour texture of the given size, for the passes of the effect programs.
 */
package effect_engine.utils;

import android.opengl.GLES30;
import android.util.Log;

public class FBO {
    private static final String TAG = "FBO";

    private final int mWidth;
    private final int mHeight;
    private final int[] mFrameBuffer = new int[1];
    private final int[] mTexture = new int[1];

    /**
     * highPrecision takes a half-float colour buffer, for passes whose values need more than
     * 8 bits.
     */
    public FBO(int width, int height, boolean highPrecision) {
        this(width, height, highPrecision ? GLES30.GL_RGBA16F : GLES30.GL_RGBA8);
    }

    /**
     * internalFormat is a sized GLES30 format such as GL_RGBA8 or GL_R32F. Float textures of 32
     * bits are not filterable, so they sample the nearest texel.
     */
    public FBO(int width, int height, int internalFormat) {
        mWidth = width;
        mHeight = height;
        GLES30.glGenTextures(1, mTexture, 0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mTexture[0]);
        GLES30.glTexStorage2D(GLES30.GL_TEXTURE_2D, 1, internalFormat, width, height);
        final int filter = internalFormat == GLES30.GL_R32F ? GLES30.GL_NEAREST : GLES30.GL_LINEAR;
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, filter);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, filter);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);

        GLES30.glGenFramebuffers(1, mFrameBuffer, 0);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, mFrameBuffer[0]);
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
                GLES30.GL_TEXTURE_2D, mTexture[0], 0);
        final int status = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER);
        if (status != GLES30.GL_FRAMEBUFFER_COMPLETE) {
            Log.w(TAG, "framebuffer " + width + "x" + height + " incomplete: 0x" + Integer.toHexString(status));
        }
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
    }

    /**
     * Draws go into this buffer until unbind. The viewport is the caller's to set.
     */
    public void bind() {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, mFrameBuffer[0]);
    }

    public void unbind() {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
    }

    public int getFboTexture() {
        return mTexture[0];
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Deletes the framebuffer and its texture; the names read 0 afterwards.
     */
    public void destroy() {
        if (mFrameBuffer[0] != 0) {
            GLES30.glDeleteFramebuffers(1, mFrameBuffer, 0);
            mFrameBuffer[0] = 0;
        }
        if (mTexture[0] != 0) {
            GLES30.glDeleteTextures(1, mTexture, 0);
            mTexture[0] = 0;
        }
    }
}

/*
 * Stand-in for the miuix GL library's texture (outside code, not served): a GL texture name
 * with its wrap mode.
 */
package miuix.mgl;

import android.opengl.GLES20;

public class Texture {
    public enum TextureWrapMod {
        REPEAT(GLES20.GL_REPEAT);

        final int glValue;

        TextureWrapMod(int glValue) {
            this.glValue = glValue;
        }
    }

    protected final int mTextureId;

    protected Texture(int textureId) {
        mTextureId = textureId;
    }

    public int getTextureID() {
        return mTextureId;
    }

    /**
     * Sets the wrap mode of both axes; the texture stays bound.
     */
    public void setWrapMod(TextureWrapMod wrapMod) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapMod.glValue);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapMod.glValue);
    }
}

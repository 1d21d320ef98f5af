/*
 * Holds OpenGL texture filter and wrap settings as public mutable fields, defaulting to linear
 * filtering with repeat wrapping on both axes.
 */
package com.miui.miwallpaper.opengl;

import android.opengl.GLES20;

import com.miui.miwallpaper.opengl.moru.MoruGlassParam;

public class TextureConfig {
    public int TEXTURE_MIN_FILTER = GLES20.GL_LINEAR;
    public int TEXTURE_MAG_FILTER = GLES20.GL_LINEAR;
    public int TEXTURE_WRAP_S = GLES20.GL_REPEAT;
    public int TEXTURE_WRAP_T = GLES20.GL_REPEAT;

    public TextureConfig(){}

    public TextureConfig(int paramIndex, boolean clampToEdge){
        // Only the PRISM index gets a mipmapped minification filter; other indices keep the linear
        // default.
        if (paramIndex ==    MoruGlassParam.PRISM.index) {
            TEXTURE_MIN_FILTER = GLES20.GL_LINEAR_MIPMAP_NEAREST;
            TEXTURE_MAG_FILTER = GLES20.GL_LINEAR;
        }
        // The clamp flag changes both S and T wrapping together.
        if (clampToEdge) {
            TEXTURE_WRAP_S = GLES20.GL_CLAMP_TO_EDGE;
            TEXTURE_WRAP_T = GLES20.GL_CLAMP_TO_EDGE;
        }
    }

    /**
     * The third argument sets wrap T and the fourth sets wrap S, the reverse of the field order.
     */
    public TextureConfig(int TEXTURE_MIN_FILTER, int TEXTURE_MAG_FILTER, int TEXTURE_WRAP_T, int TEXTURE_WRAP_S){
        this.TEXTURE_MIN_FILTER = TEXTURE_MIN_FILTER;
        this.TEXTURE_MAG_FILTER = TEXTURE_MAG_FILTER;
        this.TEXTURE_WRAP_S = TEXTURE_WRAP_S;
        this.TEXTURE_WRAP_T = TEXTURE_WRAP_T;
    }
}

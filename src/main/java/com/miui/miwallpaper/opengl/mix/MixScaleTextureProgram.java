/*
 * Blends a second, destination bitmap with the program's own bitmap in a shader, with each image
 * fitted to the screen's aspect ratio. The destination bitmap must be handed in through
 * loadDstTexture before onSurfaceCreated, which uploads it as a texture. Surface changes,
 * orientation changes and screen switches each re-read the screen rectangle and then recompute the
 * per-image UV scales from it. On each draw the mix factor, zoom and UV scales go to the shader as
 * reciprocals, and the destination texture is bound on unit 1. The uniform locations come from the
 * wallpaper object made in getImageGLWallpaper, so that method must run before any draw.
 */
package com.miui.miwallpaper.opengl.mix;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES30;

import com.miui.miwallpaper.opengl.GlassAnimGLProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimImageGLWallpaper;
import com.miui.miwallpaper.util.ScreenUtils;
import com.miui.miwallpaper.util.SystemUtil;
import com.miui.wallpaperglassshader.jar.R;

public class MixScaleTextureProgram extends GlassAnimGLProgram {
    /**
     * Destination image. It is null until loadDstTexture runs, and while it is null
     * updateMixUVLocation leaves the UV scales at their last values.
     */
    private Bitmap mDstBitmap;
    private float mMixFactor;
    private float mScale = 1.0f;
    /**
     * The initial value comes from the device class. setIsNeedReverse can override it at any time,
     * and the next draw uses the new value.
     */
    private boolean mIsNeedReverse = SystemUtil.isHighEndDevice();
    /**
     * Set only by getImageGLWallpaper; every uniform call below reads its locations.
     */
    private MixScaleTextureGLWallpaper mMixScaleTextureGLWallpaper;

    private int mDstTexture;
    /**
     * Ratio of the fitted image size to the screen size on each axis. It is 1 on the axis the
     * image fills exactly, and updateMixUVLocation recomputes it.
     */
    private float keyguardUVScaleX = 1.0f;
    private float keyguardUVScaleY = 1.0f;
    private float desktopUVScaleX = 1.0f;
    private float desktopUVScaleY = 1.0f;

    public MixScaleTextureProgram(Context context) {
        super(context);
    }

    @Override
    protected Bitmap getBitmap(boolean isLand) {
        // Returns the same bitmap for both orientations; isLand is not consulted.
        return mBitmap;
    }

    @Override
    public void onSurfaceCreated(Bitmap bitmap) {
        super.onSurfaceCreated(bitmap);
        // Uploads whatever mDstBitmap holds at this moment, so calling loadDstTexture later does
        // not by itself change the GPU texture.
        mDstTexture = loadTexture(mDstBitmap);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        super.onSurfaceChanged(width, height);
        // The screen size is refreshed after the superclass step, and the UV scales computed next
        // depend on it.
        mScreenSize = ScreenUtils.getScreenRect(mContext);
        updateMixUVLocation();
    }

    @Override
    protected void glProgramDrawEffectUniform(boolean isLand, int quality, boolean isDualScreen) {
        super.glProgramDrawEffectUniform(isLand, quality, isDualScreen);
        GLES30.glUniform1f(mMixScaleTextureGLWallpaper.uMixFactor, mMixFactor);
        // Sends the reciprocal of the clamped zoom. Because mScale is at least 1, this value lies
        // between about 0.909 and 1.
        GLES30.glUniform1f(mMixScaleTextureGLWallpaper.uScale, 1 / mScale);

        // The UV scales are sent as reciprocals: a keyguard X scale of 1.25 reaches the shader as
        // 0.8.
        GLES30.glUniform1f(mMixScaleTextureGLWallpaper.uKeyguardUVScaleX, 1 / keyguardUVScaleX);
        GLES30.glUniform1f(mMixScaleTextureGLWallpaper.uKeyguardUVScaleY, 1 / keyguardUVScaleY);
        GLES30.glUniform1f(mMixScaleTextureGLWallpaper.uDesktopUVScaleX, 1 / desktopUVScaleX);
        GLES30.glUniform1f(mMixScaleTextureGLWallpaper.uDesktopUVScaleY, 1 / desktopUVScaleY);

        GLES30.glViewport(0, 0, mScreenSize.width(), mScreenSize.height());
        if (mIsNeedReverse) {
            // Passed as an int because the flag goes through glUniform1i.
            GLES30.glUniform1i(mMixScaleTextureGLWallpaper.uIsNeedReverseUV, 1);
        } else {
            GLES30.glUniform1i(mMixScaleTextureGLWallpaper.uIsNeedReverseUV, 0);
        }
    }

    public void updateMixtextureScale(float wallpaperScale) {
        // Clamps the scale into [1.0, 1.1], so 1.3 becomes 1.1 and 0.8 becomes 1.0.
        mScale = Math.min(1.1f, Math.max(wallpaperScale, 1.0f));
    }

    public void updateMixtextureFactor(float factor) {
        mMixFactor = getValidParam(factor);
    }

    public void loadDstTexture(Bitmap bitmap) {
        mDstBitmap = bitmap;
    }

    public float getValidParam(float param) {
        // Clamps the value into [0, 1], so -0.2 gives 0 and 1.5 gives 1.
        return Math.min(Math.max(0.0f, param), 1.0f);
    }

    @Override
    protected int getVertexShader() {
        return R.raw.mix_vertex;
    }

    @Override
    protected int getFragmentShader() {
        return R.raw.mix_fragment;
    }

    @Override
    public AnimImageGLWallpaper getImageGLWallpaper() {
        mMixScaleTextureGLWallpaper = new MixScaleTextureGLWallpaper(this);
        return mMixScaleTextureGLWallpaper;
    }

    @Override
    public void useTexture(int quality, boolean isDualScreen) {
        super.useTexture(quality, isDualScreen);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        // Binds the destination texture on unit 1 after the superclass has bound its own, and
        // points the uDstTex sampler at that unit.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mDstTexture);
        GLES30.glUniform1i(mMixScaleTextureGLWallpaper.uDstTex, 1);
    }

    public void setIsNeedReverse(boolean isNeedReverse) {
        mIsNeedReverse = isNeedReverse;
    }

    public void updateMixUVLocation() {
        if (mBitmap != null && mDstBitmap != null) {
            float keyguardImageRatio = (float) mBitmap.getWidth() / mBitmap.getHeight();
            float dstImageRatio = (float) mDstBitmap.getWidth() / mDstBitmap.getHeight();
            float screenRatio = (float) mScreenSize.width() / mScreenSize.height();
            // Uses an exact float comparison, so only an identical ratio skips the scaling.
            if (keyguardImageRatio == screenRatio) {
                keyguardUVScaleX = 1.0f;
                keyguardUVScaleY = 1.0f;
            } else if (keyguardImageRatio < screenRatio) {
                float scale = mBitmap.getWidth() * 1.0f / mScreenSize.width();
                float UVScaleY = (mBitmap.getHeight() / scale) / mScreenSize.height();
                keyguardUVScaleX = 1.0f;
                // A result that is not positive, including NaN, falls back to 1.
                keyguardUVScaleY = UVScaleY > 0 ? UVScaleY : 1.0f;
            } else {
                float scale = mBitmap.getHeight() * 1.0f / mScreenSize.height();
                float UVScaleX = (mBitmap.getWidth() / scale) / mScreenSize.width();
                keyguardUVScaleX = UVScaleX > 0 ? UVScaleX : 1.0f;
                keyguardUVScaleY = 1.0f;
            }

            // Applies the same fitting to the destination bitmap, independently of the keyguard
            // image.
            if (dstImageRatio == screenRatio) {
                desktopUVScaleX = 1.0f;
                desktopUVScaleY = 1.0f;
            } else if (dstImageRatio < screenRatio) {
                float scale = mDstBitmap.getWidth() * 1.0f / mScreenSize.width();
                float UVScaleY = (mDstBitmap.getHeight() / scale) / mScreenSize.height();
                desktopUVScaleX = 1.0f;
                desktopUVScaleY = UVScaleY > 0 ? UVScaleY : 1.0f;
            } else {
                float scale = mDstBitmap.getHeight() * 1.0f / mScreenSize.height();
                float UVScaleX = (mDstBitmap.getWidth() / scale) / mScreenSize.width();
                desktopUVScaleX = UVScaleX > 0 ? UVScaleX : 1.0f;
                desktopUVScaleY = 1.0f;
            }
        }
    }

    @Override
    public void onScreenOrientationChanged() {
        super.onScreenOrientationChanged();
        mScreenSize = ScreenUtils.getScreenRect(mContext);
        updateMixUVLocation();
    }

    @Override
    public void onSwitchScreen() {
        // Refreshes only the screen rectangle and the UV scales.
        mScreenSize = ScreenUtils.getScreenRect(mContext);
        updateMixUVLocation();
    }
}

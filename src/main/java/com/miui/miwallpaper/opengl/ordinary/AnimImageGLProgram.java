package com.miui.miwallpaper.opengl.ordinary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.util.Log;

import com.miui.miwallpaper.opengl.ImageGLProgram;
import com.miui.miwallpaper.opengl.TextureConfig;
import com.miui.miwallpaper.opengl.mix.MixTextureAnimator;
import com.miui.miwallpaper.util.BitmapUtils;
import com.miui.miwallpaper.util.ScreenUtils;
import com.miui.wallpaperglassshader.jar.R;

import effect_engine.utils.FBO;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;

/**
 * The plain image program (effect 0) and the base of every effect program: it links the shaders
 * a subclass names, uploads the wallpaper texture, fits it to the surface and draws it to the
 * screen or into the result FBO.
 *
 * Call order on the GL thread: useGLProgram, setup, onSurfaceCreated, onSurfaceChanged, then the
 * onDrawFrame* calls. Programs made of other programs override these and forward them.
 */
public class AnimImageGLProgram extends ImageGLProgram {
    private static final String TAG = "AnimImageGLProgram";
    /**
     * The frosted texture is blurred at this fraction of the image size.
     */
    private static final int FROST_DOWN_SCALE = 4;

    /**
     * 1 is hidden (black), 0 fully shown.
     */
    public float mRevealValue;
    public boolean mIsTurnOnBlur;
    public int mGlassId;
    public Bitmap mBitmap;
    public float mScaleX = 1f;
    public float mScaleY = 1f;
    public float mTranslateX;
    public float mTranslateY;
    public float[] mMVPMatrix = new float[16];
    public Rect mScreenSize;
    /**
     * Target of the FBO draws; set by the owner, or made by a subclass that draws a pass.
     */
    public FBO mResultFBO;

    /**
     * The wallpaper texture uploaded by setup; 0 when none.
     */
    protected int mTextureId;
    /**
     * Replaced by getImageGLWallpaper's when the program links; until then a draw has no
     * program and leaves the target as cleared.
     */
    private AnimImageGLWallpaper mAnimImageGLWallpaper = new AnimImageGLWallpaper(this);
    private boolean mDarken;
    private boolean mDarkMode;
    private final int[] mViewport = new int[4];

    public AnimImageGLProgram(Context context) {
        super(context);
        mScreenSize = ScreenUtils.getScreenRect(context);
        Matrix.setIdentityM(mMVPMatrix, 0);
    }

    protected int getVertexShader() {
        return R.raw.image_wallpaper_vertex_shader;
    }

    protected int getFragmentShader() {
        return R.raw.image_wallpaper_fragment_shader;
    }

    /**
     * Subclasses return their own wallpaper, which looks up their extra uniforms. A new one is
     * made each time the program is linked.
     */
    public AnimImageGLWallpaper getImageGLWallpaper() {
        return new AnimImageGLWallpaper(this);
    }

    /**
     * Links this program's shaders, makes its wallpaper and looks up its handles. The program
     * stays current.
     */
    public void useGLProgram() {
        if (!useGLProgram(getVertexShader(), getFragmentShader())) {
            Log.w(TAG, "useGLProgram: " + getClass().getSimpleName() + " not linked");
        }
        mAnimImageGLWallpaper = getImageGLWallpaper();
        setUpUniformAndAttr();
    }

    /**
     * Makes the linked program current again, before its uniforms are written.
     */
    public void useCreateGLProgram() {
        GLES30.glUseProgram(mProgramHandle);
    }

    /**
     * The scale centre never changes, so it is written once, also for programs whose own draw
     * does not write the base uniforms.
     */
    public void setUpUniformAndAttr() {
        mAnimImageGLWallpaper.setup();
        GLES30.glUniform2f(mAnimImageGLWallpaper.uScaleCenter, 0.5f, 0.5f);
    }

    /**
     * Uploads the bitmap as this program's texture, replacing the previous one.
     */
    public void setup(Bitmap bitmap, TextureConfig config) {
        disposeMainTexture();
        mTextureId = mAnimImageGLWallpaper.setupTexture(bitmap, config);
    }

    public void onSurfaceCreated(Bitmap bitmap) {
        mBitmap = bitmap;
        mScreenSize = ScreenUtils.getScreenRect(mContext);
        useCreateGLProgram();
    }

    public void onSurfaceChanged(int width, int height) {
        mScreenSize = ScreenUtils.getScreenRect(mContext);
    }

    /**
     * Writes the base uniforms. Subclasses add theirs after calling this.
     */
    protected void glProgramDrawEffectUniform(boolean isBindFBO, int textureId, boolean useInputTexture) {
        final AnimImageGLWallpaper wallpaper = mAnimImageGLWallpaper;
        GLES30.glUniformMatrix4fv(wallpaper.uMVPMatrix, 1, false, mMVPMatrix, 0);
        // A non-positive scale falls back to 1, so the image is never collapsed or mirrored.
        GLES30.glUniform4f(wallpaper.uScaleOffset, mScaleX <= 0 ? 1f : mScaleX, mScaleY <= 0 ? 1f : mScaleY,
                mTranslateX, mTranslateY);
        GLES30.glUniform2f(wallpaper.uScaleCenter, 0.5f, 0.5f);
        GLES30.glUniform1f(wallpaper.uReveal, mRevealValue);
        GLES30.glUniform1i(wallpaper.uDarken, mDarken ? 1 : 0);
        GLES30.glUniform1i(wallpaper.uDarkMode, mDarkMode ? 1 : 0);
        final boolean toFBO = isBindFBO && mResultFBO != null;
        GLES30.glUniform1i(wallpaper.uIsNeedReverse, toFBO ? 1 : 0);
        if (toFBO) {
            GLES30.glUniform2f(wallpaper.uResolution, mResultFBO.getWidth(), mResultFBO.getHeight());
        } else {
            GLES30.glUniform2f(wallpaper.uResolution, mScreenSize.width(), mScreenSize.height());
        }
    }

    /**
     * Draws one pass. isBindFBO sends it into mResultFBO (when set) at the FBO's size, and the
     * caller's viewport is restored afterwards. useInputTexture draws textureId, the output of an
     * earlier pass; otherwise this program's own texture.
     */
    public void commonDraw(boolean isBindFBO, int textureId, boolean useInputTexture) {
        useCreateGLProgram();
        glProgramDrawEffectUniform(isBindFBO, textureId, useInputTexture);
        useTexture(useInputTexture ? textureId : mTextureId, useInputTexture);
        final FBO fbo = isBindFBO ? mResultFBO : null;
        if (fbo != null) {
            GLES30.glGetIntegerv(GLES30.GL_VIEWPORT, mViewport, 0);
            fbo.bind();
            GLES30.glViewport(0, 0, fbo.getWidth(), fbo.getHeight());
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        }
        draw();
        if (fbo != null) {
            fbo.unbind();
            GLES30.glViewport(mViewport[0], mViewport[1], mViewport[2], mViewport[3]);
        }
    }

    /**
     * Binds the texture to unit 0. isInputTexture tells the output of an earlier pass from the
     * program's own texture; subclasses binding more units get it as well.
     */
    public void useTexture(int textureId, boolean isInputTexture) {
        mAnimImageGLWallpaper.useTexture(textureId);
    }

    public void draw() {
        mAnimImageGLWallpaper.draw();
    }

    public void onDrawFrame() {
        commonDraw(false, mTextureId, false);
    }

    public void onDrawFrameToFBO() {
        commonDraw(true, mTextureId, false);
    }

    public void onDrawFrameToFBOUseTexture(int textureId) {
        commonDraw(true, textureId, true);
    }

    public void onDrawFrameScreenUseTexture(int textureId) {
        commonDraw(false, textureId, true);
    }

    /**
     * The texture of the result FBO, or 0 when there is none.
     */
    public int getFBOTexture() {
        return mResultFBO != null ? mResultFBO.getFboTexture() : 0;
    }

    public void setResultFBO(FBO fbo) {
        mResultFBO = fbo;
    }

    /**
     * Fits the image to the surface, cropping the centre: the side that overflows is stretched
     * past the quad. A 1440x2560 image on a 1080x2400 surface scales x by 0.5625 / 0.45 = 1.25.
     */
    public void updateMVPMatrix(int width, int height, Rect bitmapRect) {
        Matrix.setIdentityM(mMVPMatrix, 0);
        if (width <= 0 || height <= 0 || bitmapRect == null || bitmapRect.isEmpty()) {
            return;
        }
        final float surfaceRatio = (float) width / height;
        final float bitmapRatio = (float) bitmapRect.width() / bitmapRect.height();
        if (bitmapRatio > surfaceRatio) {
            mMVPMatrix[0] = bitmapRatio / surfaceRatio;
        } else {
            mMVPMatrix[5] = surfaceRatio / bitmapRatio;
        }
    }

    /**
     * For passes that fill their whole FBO.
     */
    public void setIdentityMVPMatrix() {
        Matrix.setIdentityM(mMVPMatrix, 0);
    }

    public float[] getMVPMatrix() {
        return mMVPMatrix;
    }

    public void setScale(float scaleX, float scaleY) {
        mScaleX = scaleX;
        mScaleY = scaleY;
    }

    public void setTranslate(float translateX, float translateY) {
        mTranslateX = translateX;
        mTranslateY = translateY;
    }

    /**
     * needMask (dark mode dims the wallpaper) turns on the dark-mode transform, isDark (a dark
     * wallpaper) the darken transform; both reach the shader at the next draw.
     */
    public void updateMaskLayerStatus(boolean needMask, boolean isDark) {
        mDarkMode = needMask;
        mDarken = isDark;
    }

    /**
     * Releases this program's textures; subclasses add their own.
     */
    public void disposeTexture() {
        disposeMainTexture();
    }

    public void disposeMainTexture() {
        if (mTextureId != 0) {
            GLES30.glDeleteTextures(1, new int[]{mTextureId}, 0);
            mTextureId = 0;
        }
    }

    public void onSwitchScreen() {
        mScreenSize = ScreenUtils.getScreenRect(mContext);
    }

    public void onScreenOrientationChanged() {
        mScreenSize = ScreenUtils.getScreenRect(mContext);
    }

    /**
     * Uses a blurred copy of the bitmap as this program's texture.
     */
    public void makeFrosting(Bitmap bitmap, int blurRadius) {
        setup(frost(bitmap, blurRadius), new TextureConfig(mGlassId, true));
    }

    /**
     * Hands a blurred copy of the bitmap to the mix animator as its second image.
     */
    public void makeFrostingForLoadDst(Bitmap bitmap, int blurRadius, MixTextureAnimator animator) {
        animator.loadDstTexture(frost(bitmap, blurRadius));
    }

    /**
     * Blurs a quarter-size copy at a quarter of the radius; linear sampling scales it back up.
     */
    private static Bitmap frost(Bitmap bitmap, int blurRadius) {
        final Bitmap small = BitmapUtils.scaleBitmap(bitmap, FROST_DOWN_SCALE);
        return small == null ? null : BitmapUtils.doBlur(small, Math.max(1, blurRadius / FROST_DOWN_SCALE));
    }

    public void dump(String prefix, FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println(prefix + getClass().getSimpleName() + ": program=" + mProgramHandle
                + ", texture=" + mTextureId + ", reveal=" + mRevealValue
                + ", darken=" + mDarken + ", darkMode=" + mDarkMode + ", glassId=" + mGlassId
                + ", blur=" + mIsTurnOnBlur + ", scale=(" + mScaleX + ", " + mScaleY
                + "), translate=(" + mTranslateX + ", " + mTranslateY + "), screen=" + mScreenSize
                + ", mvp=" + Arrays.toString(mMVPMatrix));
        mAnimImageGLWallpaper.dump(prefix, fd, pw, args);
    }
}

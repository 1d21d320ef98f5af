/*
 * Abstract renderer that draws a subclass-supplied bitmap through an animated GL program and
 * exposes reveal, glass and mask-layer animation controls. Subclasses return the image from
 * getBitmap, and the nested ImageWallpaperTexture pulls it from there. Each time that texture
 * updates its matrix, the renderer pushes a fresh MVP matrix to mAnimator for the stored surface
 * size, and surface creation and resize do the same after the superclass has run. Most public
 * controls forward straight to mAnimator. Redraw requests leave through the CallBack given to
 * setCallBack, which is also handed to mAnimator.
 */
package com.miui.miwallpaper.opengl;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Log;
import android.view.animation.Interpolator;

import com.miui.miwallpaper.opengl.ordinary.AnimImageGLWallpaper;
import com.miui.miwallpaper.util.ScreenUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class AnimImageWallpaperRenderer extends ImageWallpaperRenderer {
    private static final int SLEEP_ANIMATION_DURATION = 200;
    private static final int AWAKE_ANIMATION_DURATION = 800;
    private ImageWallpaperTexture mImageWallpaperTexture;
    private static final float ANIMATION_REVEAL_START = 1f;
    private static final float ANIMATION_REVEAL_END = 0f;
    private AnimImageGLWallpaper mAnimImageGLWallpaper;
    protected static final Interpolator CUBIC_EASE_OUT =
            new CubicEaseOutInterpolator();
    /**
     * Uses the runtime class name, so log lines name the concrete subclass rather than this
     * abstract type.
     */
    protected String TAG = this.getClass().getSimpleName();
    protected CallBack mCallback;

    public AnimImageWallpaperRenderer(Context context) {
        super(context);
        // The surface size starts as the full screen rect, before any surface callback arrives, so
        // the first MVP update has a size to work with.
        final Rect dimensions = ScreenUtils.getScreenRect(context);
        mSurfaceSize.set(dimensions);
    }

    @Override
    public void onSurfaceCreated() {
        super.onSurfaceCreated();
        updateMVPMatrix(mSurfaceSize.width(), mSurfaceSize.height());
    }

    /**
     * Hands the surface size and the texture's dimensions to mAnimator to build the MVP matrix. It
     * does nothing while mAnimator is null, so the texture callback may reach it before an
     * animator exists.
     */
    private void updateMVPMatrix(int width, int height) {
        final Rect textureDimensions = mTexture.getTextureDimensions();
        if (mAnimator != null) {
            mAnimator.updateMVPMatrix(width, height, textureDimensions);
        }
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        super.onSurfaceChanged(width, height);
        // Passes the stored mSurfaceSize, not the width and height arguments, so the matrix
        // follows whatever size the renderer holds after the superclass call.
        updateMVPMatrix(mSurfaceSize.width(), mSurfaceSize.height());
    }

    @Override
    protected WallpaperTexture getWallpaperTexture(WallpaperManager wallpaperManager) {
        // The texture keeps a reference to this renderer, so its bitmap requests and matrix
        // updates come back here.
        mImageWallpaperTexture = new ImageWallpaperTexture(wallpaperManager, this);
        return mImageWallpaperTexture;
    }

    @Override
    protected ImageGLWallpaper getImageWallpaper(ImageGLProgram program) {
        mAnimImageGLWallpaper = new AnimImageGLWallpaper(program);
        return mAnimImageGLWallpaper;
    }

    @Override
    public void onDrawFrame() {
        super.onDrawFrame();
    }

    @Override
    public void finish() {
        super.finish();
        mAnimator.finish();
    }

    public void updateMaskLayerStatus(boolean maskLayerEnabled, boolean maskLayerAnimEnabled) {
        mAnimator.updateMaskLayerStatus(maskLayerEnabled, maskLayerAnimEnabled);
    }

    public void startRevealAnim(boolean reveal) {
        mAnimator.startRevealAnim(reveal);
    }

    public void resetRevealAnim(boolean resetDetectState) {
        mAnimator.resetRevealAnim(resetDetectState);
    }

    public float getRevealValue() {
        // Reads the value directly off the animator's program, so it is whatever that program last
        // stored.
        return mAnimator.mProgram.mRevealValue;
    }

    public void startGlassAnim() {
        mAnimator.startGlassAnim();
    }

    public void resetGlassAnim() {
        mAnimator.resetGlassAnim();
    }

    /**
     * Whatever this returns is what ImageWallpaperTexture.getWallpaperBitmap gives the texture.
     */
    protected abstract Bitmap getBitmap();

    /**
     * The class is static, so it holds the renderer explicitly to reach getBitmap, mSurfaceSize
     * and updateMVPMatrix.
     */
    static class ImageWallpaperTexture extends WallpaperTexture {
        private final AnimImageWallpaperRenderer mAnimImageWallpaperRenderer;

        protected ImageWallpaperTexture(WallpaperManager wallpaperManager, AnimImageWallpaperRenderer animImageWallpaperRenderer) {
            super(wallpaperManager);
            mAnimImageWallpaperRenderer = animImageWallpaperRenderer;
        }

        @Override
        protected Bitmap getWallpaperBitmap() {
            return mAnimImageWallpaperRenderer.getBitmap();
        }

        @Override
        protected void updateMatrix() {
            super.updateMatrix();
            // Runs after super.updateMatrix so the animator receives the texture dimensions as
            // just updated.
            mAnimImageWallpaperRenderer.updateMVPMatrix(mAnimImageWallpaperRenderer.mSurfaceSize.width(), mAnimImageWallpaperRenderer.mSurfaceSize.height());
        }
    }

    public void setCallBack(CallBack callback) {
        mCallback = callback;
        // The callback is stored for refresh and also passed to mAnimator, so redraw requests can
        // come from either object.
        mAnimator.setCallBack(callback);
    }


    public void startHideGlassAnim() {
        if (mAnimator != null) {
            mAnimator.diffEffectHideAnim();
        }
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter pw, String[] args) {
        super.dump(prefix, fd, pw, args);
        // Animator and program state are dumped only when both exist; otherwise only the
        // superclass state appears.
        if (mAnimator != null && mAnimator.mProgram != null) {
            mAnimator.dump(prefix, fd, pw, args);
            mAnimator.mProgram.dump(prefix, fd, pw, args);
        }
    }

    protected void refresh() {
        refresh(true);
    }

    protected void refresh(boolean resetFps) {
        // Without a callback, for example before setCallBack has been called, a refresh request is
        // dropped.
        if (mCallback != null) {
            mCallback.onRefresh(resetFps);
        }
    }

    public void onUserUnlock() {
        mAnimator.onUserUnlock();
    }

    /**
     * Must run on the thread with the current GL context. For a 1080x2400 surface the buffer holds
     * 1080*2400*4 = 10,368,000 bytes, one RGBA byte quadruple per pixel.
     */
    public Bitmap captureScreen() {
        // 等待所有GL命令执行完毕
        GLES20.glFinish();
        // 创建一个ByteBuffer，用于存储截屏的像素数据
        ByteBuffer buffer = ByteBuffer.wrap(new byte[mSurfaceSize.width() * mSurfaceSize.height() * 4]);
        // 调用GLES20.glReadPixels方法，读取表面上的像素数据
        GLES20.glReadPixels(0, 0, mSurfaceSize.width(), mSurfaceSize.height(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        // 创建一个Bitmap对象，用于存储截屏
        Bitmap bitmap = Bitmap.createBitmap(mSurfaceSize.width(), mSurfaceSize.height(), Bitmap.Config.ARGB_8888);
        ((Buffer) buffer).position(0);
        // 将像素数据复制到Bitmap对象中
        bitmap.copyPixelsFromBuffer(buffer);
        final Matrix matrix = new Matrix();
        // glReadPixels fills rows starting from the bottom of the surface, so the copy is upside
        // down. Scaling y by -1 around the centre (540, 1200 for 1080x2400) maps row 0 to row 2399
        // and restores the upright image.
        matrix.setScale(1, -1, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        // 上下翻转Bitmap对象
        Bitmap flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        Log.d(TAG, "get bitmap");
        // 返回截屏
        return flippedBitmap;
    }


    public void disposeTexture() {
        mAnimator.disposeTexture();
    }

    public void disposeMainTexture() {
        mAnimator.disposeMainTexture();
    }

    public void resetAnimatorShowStatus() {
        if (mAnimator != null) {
            // The show-glass status is reset only when isShowAnimatorStatus reports false; a true
            // status is left as it is.
            if (!mAnimator.isShowAnimatorStatus()) {
                mAnimator.resetShowGlassStatus();
            }
        }
    }

    public void resetAnimatorHideStatus() {
        if (mAnimator != null) {
            // Mirrors the show case: the hide-glass status is reset only when isHideAnimatorStatus
            // reports false.
            if (!mAnimator.isHideAnimatorStatus()) {
                mAnimator.resetHideGlassStatus();
            }
        }
    }

    public static class CubicEaseOutInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float input) {
            // Computes (t-1)^3 + 1, which starts fast and slows near the end. For example, 0 gives
            // 0, 0.5 gives 1 - 0.125 = 0.875, and 1 gives 1.
            return (input = input - 1.0F) * input * input + 1.0F;
        }
    }

    public interface CallBack {
        /**
         * Receives the resetFps flag from refresh; the no-argument refresh passes true.
         */
        void onRefresh(boolean resetFps);

        void onCancelDrawFrame();
    }
}

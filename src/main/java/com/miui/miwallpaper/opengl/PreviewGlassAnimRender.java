package com.miui.miwallpaper.opengl;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.opengl.depth.GradualDepthBlurShaderAnimatorProgram;
import com.miui.miwallpaper.opengl.depth.GradualDepthBlurShaderProgram;
import com.miui.miwallpaper.opengl.moru.MoruGlassParam;
import com.miui.miwallpaper.opengl.ordinary.AnimImageGLProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimatorProgram;

import miuix.animation.listener.TransitionListener;

/**
 * Effect preview on a GL surface of any size (GlassRenderer): draws a given bitmap through the
 * program of the chosen effect type and glass (shader) id, the way the wallpaper engines do, and
 * plays its show and hide animations. Changes of effect, blur, depth map or bitmap rebuild the
 * program on the GL thread before the next frame.
 */
public class PreviewGlassAnimRender extends AnimImageWallpaperRenderer {
    private volatile Bitmap mBitmap;
    private volatile Bitmap mDepthBitmap;
    private volatile int mEffectType;
    private final int mShaderId;
    private volatile boolean mWithBlur;
    private volatile boolean mDarken;
    private volatile boolean mNeedRebuild;
    private volatile float[] mTranslate;
    private volatile float[] mScale;
    private TransitionListener mTransitionListener;

    /**
     * customType is the glass (shader) id of the effect; the effect type is set later, the plain
     * image until then.
     */
    public PreviewGlassAnimRender(Context context, Bitmap first, int customType) {
        super(context);
        mBitmap = first;
        mShaderId = customType;
    }

    @Override
    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public AnimatorProgram getAnimatorProgram(Context context) {
        return mAnimator != null ? mAnimator : createAnimatorProgram(context);
    }

    /**
     * The program of the effect type, as the wallpaper engines choose it; the depth effect uses
     * the depth map given here, and is the plain image without one.
     */
    private AnimatorProgram createAnimatorProgram(Context context) {
        final AnimatorProgram animator;
        if (mEffectType != 5) {
            animator = WallpaperServiceController.getInstance().getAnimatorProgramByEffectId(
                    WallpaperManager.FLAG_SYSTEM, mEffectType, mShaderId, context, mBitmap, mBitmap);
        } else if (mDepthBitmap != null) {
            GradualDepthBlurShaderProgram depth = new GradualDepthBlurShaderProgram(context);
            depth.mGlassId = mShaderId;
            depth.setAssistTexture(mDepthBitmap);
            animator = new GradualDepthBlurShaderAnimatorProgram(depth);
        } else {
            animator = new AnimatorProgram(new AnimImageGLProgram(context));
        }
        animator.setIsTurnOnBlur(mWithBlur);
        animator.updateMaskLayerStatus(false, mDarken);
        return animator;
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        mSurfaceSize.set(0, 0, width, height);
        super.onSurfaceChanged(width, height);
        mAnimator.onSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame() {
        if (mNeedRebuild) {
            mNeedRebuild = false;
            rebuild();
        }
        super.onDrawFrame();
    }

    private void rebuild() {
        Log.d(TAG, "rebuild: effect=" + mEffectType + " shader=" + mShaderId + " blur=" + mWithBlur);
        final AnimatorProgram old = mAnimator;
        old.resetGlassAnim();
        old.disposeTexture();
        old.finish();
        mAnimator = createAnimatorProgram(mContext);
        mAnimator.setCallBack(mCallback);
        if (mTransitionListener != null) {
            mAnimator.addTransitionListener(mTransitionListener);
        }
        onSurfaceCreated();
        mAnimator.onSurfaceChanged(mSurfaceSize.width(), mSurfaceSize.height());
        final float[] translate = mTranslate;
        if (translate != null) {
            mAnimator.setTranslate(translate[0], translate[1]);
        }
        final float[] scale = mScale;
        if (scale != null) {
            mAnimator.setScale(scale[0], scale[1]);
        }
    }

    private void requestRebuild() {
        mNeedRebuild = true;
        refresh();
    }

    public float[] getMatrix(Bitmap bitmap, int width, int height) {
        return mAnimator.getMatrix(bitmap, width, height);
    }

    public void setTranslate(float translateX, float translateY) {
        mTranslate = new float[] {translateX, translateY};
        mAnimator.setTranslate(translateX, translateY);
        refresh();
    }

    public void setScale(float scaleX, float scaleY) {
        mScale = new float[] {scaleX, scaleY};
        mAnimator.setScale(scaleX, scaleY);
        refresh();
    }

    /**
     * isFrozen true keeps the drawn image until the program is next rebuilt.
     */
    public void setBitmap(Bitmap bitmap, boolean... isFrozen) {
        mBitmap = bitmap;
        if (isFrozen.length == 0 || !isFrozen[0]) {
            requestRebuild();
        }
    }

    public void setEffectType(int effectType) {
        mEffectType = effectType;
        requestRebuild();
    }

    public void updateGlassEffectAndBlurState(int effectType, boolean isBlur) {
        mEffectType = effectType;
        mWithBlur = isBlur;
        requestRebuild();
    }

    public void setGlassWithBlur(boolean withBlur) {
        mWithBlur = withBlur;
        requestRebuild();
    }

    public void setDepthBitmap(Bitmap depthBitmap) {
        mDepthBitmap = depthBitmap;
        requestRebuild();
    }

    public void setDarken(boolean darken) {
        mDarken = darken;
        mAnimator.updateMaskLayerStatus(false, darken);
        refresh();
    }

    /**
     * The zoom of the current glass, 1 for effects without one.
     */
    public float getNowInitScaleX() {
        return mEffectType == 1 ? getCurrentInitScaleX(mShaderId) : 1f;
    }

    /**
     * The zoom of the Moru glass with this id.
     */
    public float getCurrentInitScaleX(int glassId) {
        return MoruGlassParam.getValueByIndex(glassId).scaleX;
    }

    /**
     * Stops the animation and shows the glass fully.
     */
    public void resetGlassState() {
        mAnimator.resetGlassAnim();
        mAnimator.resetShowGlassStatus();
        refresh();
    }

    public void hideGlassIOR() {
        mAnimator.resetHideGlassStatus();
    }

    public void startShowGlassAnim() {
        mAnimator.diffEffectShowAnim();
    }

    public void cancelGlassAnim() {
        mAnimator.resetGlassAnim();
    }

    public void setCallBack(CallBack callback, TransitionListener listener) {
        setCallBack(callback);
        mTransitionListener = listener;
        mAnimator.addTransitionListener(listener);
    }
}

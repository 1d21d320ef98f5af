/*
 * GLSurfaceView renderer for the glass preview. Each GL callback goes first to the wrapped
 * PreviewGlassAnimRender and then to every registered IRenderListener in registration order, so
 * listener work always follows the preview's work in the same callback. The other public methods
 * forward to the preview render, some with a null guard. Listeners are kept in a plain list with
 * no duplicate check, so registering the same one twice makes it run twice per callback.
 */
package com.miui.miwallpaper.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.Iterator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import miuix.animation.listener.TransitionListener;

public class GlassRenderer implements GLSurfaceView.Renderer {
    private PreviewGlassAnimRender mPreviewGlassAnimRender;
    private ArrayList<IRenderListener> mRenderListeners = new ArrayList<>();
    public float initTranslateX;
    public float initTranslateY;
    public float initScaleXI;
    public float initScaleYI;

    public GlassRenderer(Context context, Bitmap first, int costamType) {
        // The preview render is created once here and is never replaced by the shown code.
        mPreviewGlassAnimRender = new PreviewGlassAnimRender(context, first, costamType);
    }

    public Bitmap getBitmap() {
        return mPreviewGlassAnimRender.getBitmap();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mPreviewGlassAnimRender.onSurfaceCreated();
        // The preview is set up before any listener is told the surface exists.
        for (IRenderListener renderListener : mRenderListeners) {
            renderListener.onSurfaceCreated(gl, config);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mPreviewGlassAnimRender.onSurfaceChanged(width, height);
        for (IRenderListener renderListener : mRenderListeners) {
            renderListener.onSurfaceChanged(gl, width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        mPreviewGlassAnimRender.onDrawFrame();
        for (IRenderListener renderListener : mRenderListeners) {
            renderListener.onDrawFrame(gl);
        }
    }

    public float[] getMatrix(Bitmap mCurrentBitmap, int collectGalleryID, int opengl_script_id) {
        return mPreviewGlassAnimRender.getMatrix(mCurrentBitmap, collectGalleryID, opengl_script_id);
    }

    public void setTranslate(float scaleTranslateX, float scaleTranslateY) {
        mPreviewGlassAnimRender.setTranslate(scaleTranslateX, scaleTranslateY);
    }

    public void setScale(float scaleTranslateX, float scaleTranslateY) {
        mPreviewGlassAnimRender.setScale(scaleTranslateX, scaleTranslateY);
    }

    /**
     * The varargs flag is forwarded as an array, which is empty when the caller passes no flag.
     */
    public void setBitmap(Bitmap cacheBitmap, boolean... isFrozen) {
        mPreviewGlassAnimRender.setBitmap(cacheBitmap, isFrozen);
    }

    public void setEffectType(int effectType) {
        mPreviewGlassAnimRender.setEffectType(effectType);
    }

    public Bitmap captureScreen() {
        return mPreviewGlassAnimRender.captureScreen();
    }

    public void updateIsDarken(boolean isNeedDarken) {
        mPreviewGlassAnimRender.setDarken(isNeedDarken);
    }

    public float getNowInitScaleX() {
        return mPreviewGlassAnimRender.getNowInitScaleX();
    }

    public void setGlassWithBlur(boolean withBlur) {
        mPreviewGlassAnimRender.setGlassWithBlur(withBlur);
    }

    public float getCurrentInitScaleX(int value) {
        return mPreviewGlassAnimRender.getCurrentInitScaleX(value);
    }

    public void registerRenderListener(IRenderListener onSurfaceChangedListener) {
        mRenderListeners.add(onSurfaceChangedListener);
    }

    public void unregisterRenderListener(IRenderListener onSurfaceChangedListener) {
        Iterator<IRenderListener> iterator = mRenderListeners.iterator();
        while (iterator.hasNext()) {
            // Matching is by identity and stops at the first hit, so a listener registered twice
            // needs two calls, and an unregistered listener is ignored.
            if (iterator.next() == onSurfaceChangedListener) {
                iterator.remove();
                break;
            }
        }
    }

    public void resetGlassState() {
        mPreviewGlassAnimRender.resetGlassState();
    }

    public void updateGlassEffectAndBlurState(int effectType, boolean isBlur) {
        mPreviewGlassAnimRender.updateGlassEffectAndBlurState(effectType, isBlur);
    }

    public void setDepthBitmap(Bitmap depthBitmap) {
        mPreviewGlassAnimRender.setDepthBitmap(depthBitmap);
    }

    public void startShowGlassAnim() {
        if (mPreviewGlassAnimRender != null) {
            // The IOR effect is hidden first and the show animation is started second, always in
            // this order.
            mPreviewGlassAnimRender.hideGlassIOR();
            mPreviewGlassAnimRender.startShowGlassAnim();
        }
    }

    public void startHideGlassAnim() {
        if (mPreviewGlassAnimRender != null) {
            mPreviewGlassAnimRender.startHideGlassAnim();
        }
    }

    public void cancelGlassAnim() {
        if (mPreviewGlassAnimRender != null) {
            mPreviewGlassAnimRender.cancelGlassAnim();
        }
    }

    public void setGlassAnimCallback(AnimImageWallpaperRenderer.CallBack callback) {
        mPreviewGlassAnimRender.setCallBack(callback);
    }

    public void setGlassAnimCallback(AnimImageWallpaperRenderer.CallBack callback, TransitionListener listener) {
        // Same as the one-argument overload, but also hands the preview render a
        // TransitionListener.
        mPreviewGlassAnimRender.setCallBack(callback, listener);
    }

    /**
     * Only onDrawFrame must be implemented; the surface callbacks default to doing nothing.
     */
    public interface IRenderListener {
        default void onSurfaceCreated(GL10 gl, EGLConfig config) {}
        default void onSurfaceChanged(GL10 gl, int width, int height) {}
        void onDrawFrame(GL10 gl);
    }
}

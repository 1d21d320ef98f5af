/*
 * Chains three shader passes into one wave effect. A noise pass renders into its own buffer. A
 * refraction pass samples that noise while drawing the input texture into a half-size buffer. A
 * final pass draws the refraction result with the screen transform. Lifecycle calls (surface
 * creation, resize, setup, program use) go to all three passes, while scale, translate and the
 * screen matrix reach only the final pass. The refraction progress set through animateWaveIOR is
 * kept both here and in the refraction pass.
 */
package com.miui.miwallpaper.opengl.wave;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.miui.miwallpaper.opengl.GlassAnimGLProgram;
import com.miui.miwallpaper.opengl.TextureConfig;

public class WaveAnimGLProgram extends GlassAnimGLProgram {

    /**
     * The three sub-passes are created once in the constructor, and the forwarding methods below
     * drive them in a fixed order.
     */
    private final WaveNoiseAnimGLProgram mWaveNoiseProgram;
    private final WaveRefractAnimGLProgram mWaveRefractProgram;
    private final WaveFinalAnimGLProgram mWaveFinalProgram;


    public WaveAnimGLProgram(Context context) {
        super(context);
        this.mWaveNoiseProgram = new WaveNoiseAnimGLProgram(context);
        this.mWaveFinalProgram = new WaveFinalAnimGLProgram(context);
        this.mWaveRefractProgram = new WaveRefractAnimGLProgram(context);
    }

    @Override
    protected Bitmap getBitmap(boolean isLockScreen) {
        return mBitmap;
    }

    @Override
    public void onSurfaceCreated(Bitmap blurBitmap) {
        // The blurred bitmap is stored here as well, so getBitmap returns the same image that each
        // sub-pass receives.
        mBitmap = blurBitmap;
        if (mWaveNoiseProgram == null || mWaveFinalProgram == null || mWaveRefractProgram == null) {
            return;
        }
        mWaveFinalProgram.onSurfaceCreated(blurBitmap);
        mWaveNoiseProgram.onSurfaceCreated(blurBitmap);
        mWaveRefractProgram.onSurfaceCreated(blurBitmap);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        if (mWaveNoiseProgram == null || mWaveFinalProgram == null || mWaveRefractProgram == null) {
            return;
        }
        mWaveFinalProgram.onSurfaceChanged(width, height);
        mWaveNoiseProgram.onSurfaceChanged(width, height);
        mWaveRefractProgram.onSurfaceChanged(width, height);
    }

    @Override
    public void setup(Bitmap bitmap, TextureConfig textureConfig) {
        if (mWaveNoiseProgram == null || mWaveFinalProgram == null || mWaveRefractProgram == null) {
            return;
        }
        mWaveRefractProgram.setup(bitmap, textureConfig);
        mWaveNoiseProgram.setup(bitmap, textureConfig);
        mWaveFinalProgram.setup(bitmap, textureConfig);

    }

    @Override
    public void useGLProgram() {
        if (mWaveNoiseProgram == null || mWaveFinalProgram == null || mWaveRefractProgram == null) {
            return;
        }
        mWaveFinalProgram.useGLProgram();
        mWaveRefractProgram.useGLProgram();
        mWaveNoiseProgram.useGLProgram();
    }

    public void animateWaveOffset (float[] offset) {

    }

    public void animateWaveIOR (float ior) {
        // Kept locally and also in the refraction pass, which uploads it as uInnerProgress on
        // every draw.
        mProgress = ior;
        mWaveRefractProgram.animateWaveIOR(ior);
    }

    @Override
    public int getFBOTexture() {
        if (mWaveFinalProgram != null) {
            // The composite's output is the final pass's buffer, because that pass draws last; 0
            // is returned when it is absent.
            return mWaveFinalProgram.getFBOTexture();
        }
        return 0;
    }

    @Override
    public void commonDraw(boolean needBlend, int texture, boolean isLockScreen) {
        if (mWaveNoiseProgram == null || mWaveFinalProgram == null || mWaveRefractProgram == null) {
            return;
        }
        // Order matters: the noise buffer must be rendered before its texture id is handed on, and
        // the refraction buffer must be filled before the final pass reads its texture. The
        // refraction pass is always drawn with blending on, and the final pass always with the
        // lock-screen flag set, whatever the caller passed; only needBlend reaches the final pass
        // unchanged.
        mWaveNoiseProgram.onDrawFrameToFBO();
        mWaveRefractProgram.setWaveNoiseTexture(mWaveNoiseProgram.getFBOTexture());
        mWaveRefractProgram.commonDraw(true, texture, isLockScreen);
        mWaveFinalProgram.commonDraw(needBlend, mWaveRefractProgram.getFBOTexture(), true);
    }


    @Override
    public void updateMVPMatrix(int screenWidth, int screenHeight, Rect visibleRect) {
        if (mWaveNoiseProgram == null || mWaveFinalProgram == null || mWaveRefractProgram == null) {
            return;
        }
        // Only the final pass gets the screen-space matrix built from the visible rect; the noise
        // and refraction passes render offscreen with an identity matrix.
        mWaveRefractProgram.setIdentityMVPMatrix();
        mWaveNoiseProgram.setIdentityMVPMatrix();
        mWaveFinalProgram.updateMVPMatrix(screenWidth, screenHeight, visibleRect);
    }

    @Override
    public void setScale(float vecX, float vecY) {
        if (mWaveFinalProgram != null) {
            mWaveFinalProgram.setScale(vecX, vecY);
        }
    }

    @Override
    public void setTranslate(float translateX, float translateY) {
        if (mWaveFinalProgram != null) {
            mWaveFinalProgram.setTranslate(translateX, translateY);
        }
    }


    /**
     * Returns the final pass's matrix, since updateMVPMatrix, setScale and setTranslate change
     * only that one; the inherited mMVPMatrix is used only if the final pass is missing.
     */
    public float[] getMatrix() {
        if (mWaveFinalProgram != null) {
            return mWaveFinalProgram.getMVPMatrix();
        }
        return mMVPMatrix;
    }

    @Override
    public void setIdentityMVPMatrix() {
        if (mWaveFinalProgram == null || mWaveRefractProgram == null || mWaveNoiseProgram == null) {
            return;
        }
        mWaveNoiseProgram.setIdentityMVPMatrix();
        mWaveRefractProgram.setIdentityMVPMatrix();
        mWaveFinalProgram.setIdentityMVPMatrix();
    }



}

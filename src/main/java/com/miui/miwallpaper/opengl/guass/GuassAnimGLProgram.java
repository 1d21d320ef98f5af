/*
 * Runs a Gaussian blur pass on the GPU. getRadiusFromSigma turns a sigma into up to seven merged
 * sample offsets, their weights and a sample count. draw copies those offsets into the first or
 * second half of a 16-float uniform array, depending on the pass, then calls commonDraw, which
 * uploads every uniform, binds the input texture and renders into the external FBO when isUniform
 * is set. getImageGLWallpaper must run before any draw, because each uniform location is read from
 * the object it creates.
 */
package com.miui.miwallpaper.opengl.guass;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES30;

import com.miui.miwallpaper.opengl.GlassAnimGLProgram;
import com.miui.miwallpaper.opengl.ordinary.AnimImageGLWallpaper;
import com.miui.wallpaperglassshader.jar.R;

import effect_engine.utils.FBO;

public class GuassAnimGLProgram extends GlassAnimGLProgram {

    private FBO mFBO1;
    private GuassAnimGLWallpaper mGuassAnimGLWallpaper;
    /**
     * Filled by getRadiusFromSigma: slot 0 is the centre weight, slots 1–6 are the merged pair
     * weights, and slot 7 stays 0.
     */
    private float[] mWeight = new float[8];
    private float[] mOffset = new float[8];
    /**
     * Count of weights in (0, 1). It is uploaded as the sample count and tells draw where to put
     * offsets; it stays 0 until getRadiusFromSigma runs.
     */
    private volatile int sampleRadius = 0;
    /**
     * draw replaces this with a zeroed 16-float array before each commonDraw, so the first
     * 10-entry array is only uploaded if glProgramDrawEffectUniform runs before any draw.
     */
    private float[] tempOffset = new float[10];

    public GuassAnimGLProgram(Context mContext) {
        super(mContext);
    }

    @Override
    protected Bitmap getBitmap(boolean isRGB) {
        return mBitmap;
    }

    @Override
    protected int getVertexShader() {
        return  R.raw.vertex_shader;
    }

    @Override
    protected int getFragmentShader() {
        return R.raw.blur;
    }

    @Override
    public AnimImageGLWallpaper getImageGLWallpaper() {
        mGuassAnimGLWallpaper = new GuassAnimGLWallpaper(this);
        return mGuassAnimGLWallpaper;
    }

    /**
     * disposeTexture destroys whatever FBO is set here. While it is null, sizes come from
     * mScreenSize and commonDraw renders into the currently bound framebuffer.
     */
    public void setFBO(FBO fbo) {
        mFBO1 = fbo;
    }

    @Override
    protected void glProgramDrawEffectUniform(boolean isReverse, int texId, boolean isBlur) {
        super.glProgramDrawEffectUniform(isReverse, texId, isBlur);

        if (mFBO1 != null) {
            GLES30.glUniform1f(mGuassAnimGLWallpaper.in_imageWidth, mFBO1.getWidth());
            GLES30.glUniform1f(mGuassAnimGLWallpaper.in_imageHeight, mFBO1.getHeight());
        } else {
            GLES30.glUniform1f(mGuassAnimGLWallpaper.in_imageWidth, mScreenSize.width());
            GLES30.glUniform1f(mGuassAnimGLWallpaper.in_imageHeight, mScreenSize.height());
        }
        GLES30.glUniform1i(mGuassAnimGLWallpaper.sampleCount, sampleRadius);
        GLES30.glUniform1fv(mGuassAnimGLWallpaper.in_blurOffset, tempOffset.length, tempOffset, 0);
        GLES30.glUniform1fv(mGuassAnimGLWallpaper.in_blurWeight, mWeight.length, mWeight, 0);
    }

    @Override
    public void commonDraw(boolean isUniform, int texId, boolean isBlur) {
        useCreateGLProgram();

        // This clears the framebuffer bound at this point, because mFBO1 is bound only later, just
        // before draw().
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        GLES30.glUniformMatrix4fv(mGuassAnimGLWallpaper.uMVPMatrix, 1, false, mMVPMatrix, 0);

        if (mFBO1 != null) {
            GLES30.glUniform1f(mGuassAnimGLWallpaper.in_imageWidth, mFBO1.getWidth());
            GLES30.glUniform1f(mGuassAnimGLWallpaper.in_imageHeight, mFBO1.getHeight());
        } else {
            GLES30.glUniform1f(mGuassAnimGLWallpaper.in_imageWidth, mScreenSize.width());
            GLES30.glUniform1f(mGuassAnimGLWallpaper.in_imageHeight, mScreenSize.height());
        }
        GLES30.glUniform1i(mGuassAnimGLWallpaper.sampleCount, sampleRadius);
        GLES30.glUniform1fv(mGuassAnimGLWallpaper.in_blurOffset, tempOffset.length, tempOffset, 0);
        GLES30.glUniform1fv(mGuassAnimGLWallpaper.in_blurWeight, mWeight.length, mWeight, 0);

        if (mFBO1 != null) {
            GLES30.glUniform2f(mGuassAnimGLWallpaper.uResolution, mFBO1.getWidth(), mFBO1.getHeight());
        } else  {
            GLES30.glUniform2f(mGuassAnimGLWallpaper.uResolution, mScreenSize.width(), mScreenSize.height());
        }
        // The reverse flag follows isUniform alone, even when mFBO1 is null.
        if (isUniform) {
            GLES30.glUniform1i(mGuassAnimGLWallpaper.uIsNeedReverse, 1);
        } else {
            GLES30.glUniform1i(mGuassAnimGLWallpaper.uIsNeedReverse, 0);
        }
        useTexture(texId, false);
        if (isUniform && mFBO1 != null) {
            mFBO1.bind();
        }
        draw();
        if (isUniform && mFBO1 != null) {
            mFBO1.unbind();
        }
    }

    /**
     * Blurs texture fbo once and returns mFBO1's texture, or 0 without an FBO. isForegroundChanged
     * becomes commonDraw's isBlur, which commonDraw here does not use.
     */
    public synchronized int draw(int pass, int fbo, boolean isForegroundChanged, boolean isUniform) {
        // Pass 0 fills slots 0..n-1 and any other pass fills n..2n-1, where n is sampleRadius.
        // With the sigma = 1 values below, pass 0 uploads [0.548, 2.076, 0, …] and pass 1 uploads
        // [0, 0, 0.548, 2.076, 0, …].
        tempOffset = new float[16];
        for (int i = 0; i < sampleRadius; i++) {
            if (pass == 0) {
                tempOffset[i] = mOffset[i];
            } else {
                tempOffset[i + sampleRadius] = mOffset[i];
            }
        }
        commonDraw(isUniform, fbo,isForegroundChanged);
        return mFBO1 != null ? mFBO1.getFboTexture() : 0;
    }

    /**
     * Builds 27 taps at distances -13..13, where sigma acts as the variance in exp(-x²/(2·sigma)).
     * For sigma = 1 the normalised taps are about 0.399 at the centre, 0.242 at distance 1, 0.054
     * at 2, 0.0044 at 3 and 0.00013 at 4.
     */
    public synchronized void getRadiusFromSigma( float sigma) {
        double[] linearWeight = new double[27];
        // This factor cancels in the normalisation, so only the exponential shape matters.
        double sigmaPow = 1 / Math.sqrt(3.141592655 * sigma * 2.0);
        float weightWholeSum = 0.0f;
        for (int x = 0; x != 27; ++x) {
            float _x = (float) x - 13;
            linearWeight[x] = sigmaPow * Math.exp(-1.0 * _x * _x * 0.5 / sigma);
            weightWholeSum += linearWeight[x];
        }

        // After this the taps sum to 1, so one side plus half the centre sums to 0.5.
        for (int x = 0; x != 27; ++x) {
            linearWeight[x] = 1.0 / (double) (weightWholeSum) * linearWeight[x];
        }

        // 中心权重减半
        linearWeight[13] *= 0.5;

        // For sigma = 1 the halved centre is 0.1995, which gives 0.242 / 0.4415 ≈ 0.548.
        double offsetCenter = linearWeight[12] / (linearWeight[13] + linearWeight[12]);

        // 相邻两像素合并为一次线性插值采样, 权重过小的一对忽略
        double resultAB = 0.0;
        double offsetAB = 0.0;

        // Index 11 sits at distance 2 and index 10 at distance 3, so the offset is 2 plus the far
        // tap's share. For sigma = 1 this pair weighs 0.0584 at offset 2.076, while the pair at
        // distances 4–5 weighs 0.00014 and is dropped.
        if ((linearWeight[10] + linearWeight[11]) < 0.002) {
            resultAB = 0.0; offsetAB = 0.0f;
        } else {
            resultAB = (linearWeight[11] + linearWeight[10]);
            offsetAB = linearWeight[10] / (linearWeight[11] + linearWeight[10]) + 2.0;
        }

        double resultCD = 0.0;
        double offsetCD = 0.0;

        if ((linearWeight[8] + linearWeight[9]) < 0.002) {
            resultCD = 0.0; offsetCD = 0.0f;
        } else {
            resultCD = (linearWeight[8] + linearWeight[9]);
            offsetCD = linearWeight[8] / (linearWeight[9] + linearWeight[8]) + 4.0;
        }

        double resultEF = 0.0;
        double offsetEF = 0.0;

        if ((linearWeight[6] + linearWeight[7]) < 0.002) {
            resultEF = 0.0; offsetEF = 0.0f;
        } else {
            resultEF = (linearWeight[6] + linearWeight[7]);
            offsetEF = linearWeight[6] / (linearWeight[6] + linearWeight[7]) + 6.0;
        }

        double resultGH = 0.0;
        double offsetGH = 0.0;

        if ((linearWeight[4] + linearWeight[5]) < 0.002) {
            resultGH = 0.0; offsetGH = 0.0f;
        } else {
            resultGH = (linearWeight[4] + linearWeight[5]);
            offsetGH = linearWeight[4] / (linearWeight[4] + linearWeight[5]) + 8.0;
        }

        double resultIJ = 0.0;
        double offsetIJ = 0.0;

        if ((linearWeight[2] + linearWeight[3]) < 0.002) {
            resultIJ = 0.0; offsetIJ = 0.0f;
        } else {
            resultIJ = (linearWeight[2] + linearWeight[3]);
            offsetIJ = linearWeight[2] / (linearWeight[2] + linearWeight[3]) + 10.0;
        }

        double resultKL = 0.0;
        double offsetKL = 0.0;

        if ((linearWeight[0] + linearWeight[1]) < 0.002) {
            resultKL = 0.0; offsetKL = 0.0f;
        } else {
            resultKL = (linearWeight[0] + linearWeight[1]);
            offsetKL = linearWeight[0] / (linearWeight[0] + linearWeight[1]) + 12.0;
        }

        // Weight from dropped pairs folds into the centre. For sigma = 1 this is 0.5 − 0.0584 =
        // 0.4416.
        double coreWeight = 0.5 - (resultAB + resultCD + resultEF + resultGH + resultIJ + resultKL);

        mOffset[0] = (float) offsetCenter;
        mOffset[1] = (float) offsetAB;
        mOffset[2] = (float) offsetCD;
        mOffset[3] = (float) offsetEF;
        mOffset[4] = (float) offsetGH;
        mOffset[5] = (float) offsetIJ;
        mOffset[6] = (float) offsetKL;

        mWeight[0] = (float)coreWeight;
        mWeight[1] = (float)resultAB;
        mWeight[2] = (float)resultCD;
        mWeight[3] = (float)resultEF;
        mWeight[4] = (float)resultGH;
        mWeight[5] = (float)resultIJ;
        mWeight[6] = (float)resultKL;
        mWeight[7] = (float)0;

        int radius = 1;
        int terNum = 0;

        // Weights outside (0, 1) are zeroed and not counted, so for sigma = 1 only slots 0 and 1
        // count and sampleRadius becomes 2.
        for (int i = 0; i < 8; ++i) {
            if (mWeight[i] > 0.0 && mWeight[i] < 1.0) {
                ++terNum;
            } else {
                mWeight[i] = 0.0f;
            }

            if (radius < (int) (1.0f + mOffset[i])) {
                radius = (int) (1.0f + mOffset[i]);
            }
        }
        sampleRadius = terNum;
    }

    /**
     * Unlike draw, this needs setFBO to have supplied a non-null FBO.
     */
    @Override
    public int getFBOTexture() {
        return mFBO1.getFboTexture();
    }

    @Override
    public void disposeTexture() {
        super.disposeTexture();
        if (mFBO1 != null) {
            mFBO1.destroy();
        }
    }
}

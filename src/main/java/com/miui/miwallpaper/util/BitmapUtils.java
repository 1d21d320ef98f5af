/*
 * Bitmap helpers for blurring, downscaling with cropping, rounded-corner masking, resizing, JPEG
 * export, recycling and color-space repair. doBlur is a stack blur: a horizontal pass writes
 * separate red, green and blue arrays, and a vertical pass reads those arrays and writes packed
 * pixels back, keeping each pixel's original alpha. The other methods draw through Canvas or scale
 * through Matrix and Bitmap factory calls, and none of them recycles its input, so the caller
 * manages both the input and the result, for instance with recycleBitmap.
 */
package com.miui.miwallpaper.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * Each output channel is a weighted sum over 2*radius+1 neighbours, with weights rising from 1
     * at the edges to radius+1 at the centre, so the total weight is (radius+1)^2. Example: radius
     * 2 gives div 5, weights 1,2,3,2,1, total 9, and dv[i] = i/9 with 2304 entries. The work
     * happens on a mutable copy, which is returned, and radius below 1 returns null after the copy
     * is made. Pixels beyond the image border are clamped to the edge pixel.
     */
    public static Bitmap doBlur(Bitmap inputBitmap, int radius) {
        Bitmap bitmap = inputBitmap.copy(inputBitmap.getConfig(), true);
        int[] colors;
        if (radius < 1) {
            return null;
        } else {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int wh = w * h;
            colors = new int[wh];
            bitmap.getPixels(colors, 0, w, 0, 0, w, h);
            int wm = w - 1;
            int hm = h - 1;
            int div = radius + radius + 1;

            int[] rColors = new int[wh];
            int[] gColors = new int[wh];
            int[] bColors = new int[wh];

            int[] mColorBuf = new int[Math.max(w, h)];
            // Circular stack of the div pixels currently inside the window, with one RGB triple
            // per slot.
            int[][] vMinMax = new int[div][3];

            // lookup table dividing a weighted sum by the total weight
            int dv[] = new int[256 * ((div + 1) >> 1) * ((div + 1) >> 1)];
            for (int i = 0; i < dv.length; i++)
                dv[i] = (i / (((div + 1) >> 1) * ((div + 1) >> 1)));

            // mix is the output index written by the horizontal pass, and mixStart is the index of
            // the first pixel in the current row.
            int mix = 0;
            int mixStart = 0;

            int r[];
            // sum is the weighted window total, outsum adds up the centre and left half (whose
            // weights fall as the window slides), and insum adds up the right half (whose weights
            // rise).
            int rsum, gsum, bsum;
            int routsum, goutsum, boutsum;
            int rinsum, ginsum, binsum;

            int radiusPlus = radius + 1;
            for (int y = 0; y < h; y++) {
                rsum = gsum = bsum = 0;
                routsum = goutsum = boutsum = 0;
                rinsum = ginsum = binsum = 0;
                // Primes the window for a row, with offsets left of column 0 clamped to 0 and
                // offsets right of the row clamped to wm.
                for (int i = -radius; i <= radius; i++) {
                    int pixelColor = colors[mix + Math.min(wm, Math.max(i, 0))];
                    r = vMinMax[i + radius];
                    r[0] = (pixelColor & 0xff0000) >> 16;
                    r[1] = (pixelColor & 0x00ff00) >> 8;
                    r[2] = (pixelColor & 0x0000ff) >> 0;
                    int rbs = radiusPlus - Math.abs(i);
                    rsum += r[0] * rbs;
                    gsum += r[1] * rbs;
                    bsum += r[2] * rbs;

                    // Offsets right of the centre form the incoming side, and the centre joins the
                    // outgoing side.
                    if (i > 0) {
                        rinsum += r[0];
                        ginsum += r[1];
                        binsum += r[2];
                    } else {
                        routsum += r[0];
                        goutsum += r[1];
                        boutsum += r[2];
                    }
                }
                int stackPointer = radius;

                // Each step emits the current average, subtracts outsum so every left weight drops
                // by one, evicts the oldest slot, loads the new right-edge pixel into that slot,
                // adds insum, and then moves the new centre from insum to outsum.
                for (int x = 0; x < w; x++) {
                    rColors[mix] = dv[rsum];
                    gColors[mix] = dv[gsum];
                    bColors[mix] = dv[bsum];

                    rsum -= routsum;
                    gsum -= goutsum;
                    bsum -= boutsum;

                    // Slot of the leftmost window entry; adding div keeps the value non-negative
                    // before the modulo.
                    int stackStart = stackPointer - radius + div;
                    r = vMinMax[stackStart % div];

                    routsum -= r[0];
                    goutsum -= r[1];
                    boutsum -= r[2];

                    // The clamped column of the incoming pixel is the same for every row, so it is
                    // computed on row 0 only and cached.
                    if (y == 0) {
                        mColorBuf[x] = Math.min(x + radius + 1, wm);
                    }

                    int pixelColor = colors[mixStart + mColorBuf[x]];

                    r[0] = (pixelColor & 0xff0000) >> 16;
                    r[1] = (pixelColor & 0x00ff00) >> 8;
                    r[2] = (pixelColor & 0x0000ff) >> 0;

                    rinsum += r[0];
                    ginsum += r[1];
                    binsum += r[2];

                    rsum += rinsum;
                    gsum += ginsum;
                    bsum += binsum;

                    stackPointer = (stackPointer + 1) % div;
                    r = vMinMax[stackPointer % div];

                    routsum += r[0];
                    goutsum += r[1];
                    boutsum += r[2];

                    rinsum -= r[0];
                    ginsum -= r[1];
                    binsum -= r[2];

                    mix++;
                }
                mixStart += w;
            }
            // Must run after the horizontal pass, because it reads rColors, gColors and bColors
            // and writes the final pixels into colors.
            for (int x = 0; x < w; x++) {
                rsum = gsum = bsum = 0;
                routsum = goutsum = boutsum = 0;
                rinsum = ginsum = binsum = 0;
                // Row offset begins radius rows above the column, and Math.max clamps those rows
                // to row 0.
                int mixLine = -radius * w;
                for (int i = -radius; i <= radius; i++) {
                    int realMax = Math.max(0, mixLine) + x;
                    r = vMinMax[i + radius];
                    r[0] = rColors[realMax];
                    r[1] = gColors[realMax];
                    r[2] = bColors[realMax];

                    int rbs = radiusPlus - Math.abs(i);
                    rsum += rColors[realMax] * rbs;
                    gsum += gColors[realMax] * rbs;
                    bsum += bColors[realMax] * rbs;

                    if (i > 0) {
                        rinsum += r[0];
                        ginsum += r[1];
                        binsum += r[2];
                    } else {
                        routsum += r[0];
                        goutsum += r[1];
                        boutsum += r[2];
                    }
                    // Stops advancing once the offset reaches the last row, so offsets past the
                    // bottom reuse row hm.
                    if (i < hm) {
                        mixLine += w;
                    }
                }
                int stackPointer = radius;
                mixStart = x;
                for (int y = 0; y < h; y++) {
                    // Keeps the alpha byte of the original pixel and packs the blurred RGB beside
                    // it.
                    int rgb = (0xff000000 & colors[mixStart]) | (dv[rsum] << 16) | (dv[gsum] << 8) | dv[bsum];
                    colors[mixStart] = rgb;

                    rsum -= routsum;
                    gsum -= goutsum;
                    bsum -= boutsum;

                    int stackStart = stackPointer - radius + div;
                    r = vMinMax[stackStart % div];

                    routsum -= r[0];
                    goutsum -= r[1];
                    boutsum -= r[2];

                    if (x == 0) {
                        // Caches the clamped row of the incoming pixel, multiplied by w, on column
                        // 0 and reuses it for every later column.
                        mColorBuf[y] = Math.min(y + radiusPlus, hm) * w;
                    }
                    int pixelColorRed = mColorBuf[y] + x;

                    r[0] = rColors[pixelColorRed];
                    r[1] = gColors[pixelColorRed];
                    r[2] = bColors[pixelColorRed];

                    rinsum += r[0];
                    ginsum += r[1];
                    binsum += r[2];

                    rsum += rinsum;
                    gsum += ginsum;
                    bsum += binsum;

                    stackPointer = (stackPointer + 1) % div;
                    r = vMinMax[stackPointer];

                    routsum += r[0];
                    goutsum += r[1];
                    boutsum += r[2];

                    rinsum -= r[0];
                    ginsum -= r[1];
                    binsum -= r[2];

                    mixStart += w;
                }
            }
            // Writes into the copy only, so the input bitmap keeps its pixels.
            bitmap.setPixels(colors, 0, w, 0, 0, w, h);
            return bitmap;
        }
    }

    /**
     * Output size is the crop rectangle divided by downSample and truncated. The canvas is
     * translated by the scaled left and top before scaling, so source point (left, top) lands at
     * the origin. Example: left 100, right 500, downSample 4 gives width 100, and source x 100
     * maps to 0. A crop narrower than downSample gives width 0, which Bitmap.createBitmap rejects.
     */
    public static Bitmap downScaleAndCorpBitmap(Bitmap bitMap, float downSample, int top, int left, int bottom, int right) {
        if (bitMap == null) return null;
        Bitmap smallBitmap;
        int newWidth = (int) ((right - left) / downSample);
        int newHeight = (int) ((bottom - top) / downSample);
        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        smallBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(smallBitmap);
        c.translate(-left / downSample, -top / downSample);
        c.scale(1 / downSample, 1 / downSample);
        c.drawBitmap(bitMap, 0, 0, paint);
        return smallBitmap;
    }

    /**
     * The mask rectangle spans -targetWidth to targetWidth, so only its right-hand corners fall on
     * the canvas and the left edge stays square. SRC_IN then draws the bitmap only where the mask
     * is opaque. The shift of mWidth - targetWidth shows the rightmost columns; for example,
     * mWidth 1080 and targetWidth 400 shift by -680 and show source columns 680 to 1079.
     */
    public static Bitmap doTranslateAndRoundBitmap(Bitmap bitMap, int targetWidth, int targetHeight, int mWidth, int cornerRadius) {
        if (bitMap == null) return null;
        Bitmap m = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(m);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        RectF r = new RectF(-targetWidth, 0, targetWidth, targetHeight);
        c.drawRoundRect(r, cornerRadius, cornerRadius, p);
        PorterDuffXfermode mXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        p.setXfermode(mXfermode);
        c.translate(-(mWidth - targetWidth), 0);
        c.drawBitmap(bitMap, 0, 0, p);
        return m;
    }


    /**
     * Divides both sides by inSampleSize with truncation and filtering; for example, 1080x2400 at
     * 2.5 becomes 432x960.
     */
    public static Bitmap scaleBitmap(Bitmap tempBitmap, float inSampleSize) {
        if (tempBitmap == null || tempBitmap.isRecycled()) return null;
        return Bitmap.createScaledBitmap(tempBitmap, (int) (tempBitmap.getWidth() / inSampleSize),
                (int) (tempBitmap.getHeight() / inSampleSize), true);
    }

    /**
     * Scales x and y independently to fill exactly surfaceWidth by surfaceHeight, so the aspect
     * ratio is not preserved.
     */
    public static Bitmap scaleMatrix(Bitmap bitmap, float surfaceWidth, float surfaceHeight) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth = surfaceWidth / w;
        float scaleHeight = surfaceHeight / h;
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

    /**
     * Deletes any existing file first, then writes a quality-100 JPEG, which stores no alpha.
     * Returns the absolute path, or null if an IOException is thrown.
     */
    public static String bitmap2File(Bitmap bitmap, String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (IOException e) {
            return null;
        }
        return file.getAbsolutePath();
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            Log.d("BitmapUtils", "recycleBitmap: bitmap is recycle");
        }
    }

    public static void checkColorSpace(Bitmap bitmap, String tag) {
        if (bitmap == null || bitmap.isRecycled())  {
            Log.w(tag, "checkColorSpace: bitmap is invalid, " + (bitmap == null ? "null" : "isRecycled"));
            return;
        }

        // ALPHA_8 bitmaps are left alone because they have no color channels.
        if (bitmap.getColorSpace() == null && bitmap.getConfig() != Bitmap.Config.ALPHA_8) {
            Log.w(tag, "checkColorSpace: the color space associated with bitmap is null, reset to SRGB");
            bitmap.setColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
        }
    }
}

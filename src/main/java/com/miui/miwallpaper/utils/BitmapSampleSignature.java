/*
 * Reduces a bitmap to a 64-bit brightness fingerprint and compares two fingerprints with some
 * tolerance. update shrinks the image to an 8x8 thumbnail, turns it grey, averages the pixels and
 * stores one bit per pixel brighter than that average. equals then accepts two signatures that
 * differ in few bits and have nearly the same average.
 */
package com.miui.miwallpaper.utils;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import androidx.annotation.NonNull;

public class BitmapSampleSignature {

    /**
     * An 8x8 sample gives 64 pixels, so every signature is 64 characters long.
     */
    private static final int SAMPLE_WIDTH = 8;
    private static final int SAMPLE_HEIGHT = 8;

    /**
     * Holds the hashCode of the last bitmap signed, or -1 when there is no signature.
     */
    private int mHashcode = -1;
    private String mSignature;
    /**
     * A whole ARGB int with alpha 0xFF, so it is negative, not a 0-255 grey level.
     */
    private int mAvgPixel;

    private static final int COLOR_ALPHA_MASK = 0xFF000000;
    /**
     * Up to 5 of the 64 bits may differ and the two still count as equal.
     */
    private static final int EQUAL_DISTANCE = 5;

    /**
     * Signs the wallpaper of this which (1 home, 2 lock); the caller logs the which.
     */
    public void update(Bitmap bitmap, int which) {
        update(bitmap);
    }

    public boolean isSignatureEmpty() {
        return mSignature == null;
    }

    public void update(Bitmap bitmap) {
        // Unusable input clears the signature, so isSignatureEmpty turns true and equals returns
        // false.
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0 || bitmap.isRecycled()) {
            mSignature = null;
            mHashcode = -1;
            return;
        }

        // Skips the thumbnail work when the same bitmap object was signed last time.
        if (mHashcode == bitmap.hashCode()) {
            return;
        }

        Bitmap thumbBitmap = ThumbnailUtils.extractThumbnail(bitmap, SAMPLE_WIDTH, SAMPLE_HEIGHT);
        int width = thumbBitmap.getWidth();
        int height = thumbBitmap.getHeight();
        int[] pixels = new int[width * height];
        thumbBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Only the pixel array is needed after this, so the temporary thumbnail is freed at once.
        thumbBitmap.recycle();

        convertGreyPixels(pixels);

        double total = 0;
        for (int pixel : pixels) {
            total += pixel;
        }
        // Summing into a double keeps 64 large negative ints from overflowing an int.
        mAvgPixel = (int) (total / pixels.length);

        mSignature = getSignature(pixels, mAvgPixel);
        mHashcode = bitmap.hashCode();
    }

    public boolean equals(BitmapSampleSignature other) {
        if (other == null) return false;
        if (mSignature == null || other.mSignature == null)
            return false;
        if (diff(mSignature, other.mSignature) > EQUAL_DISTANCE)
            return false;
        if (mAvgPixel == other.mAvgPixel)
            return true;

        int dividend = 0 == mAvgPixel ? other.mAvgPixel : mAvgPixel;
        // Relative check: the averages match when they differ by less than 0.5% of this average,
        // or of the other one if this average is 0.
        if (Math.abs((float) (mAvgPixel - other.mAvgPixel) / dividend) < 0.005) {
            return true;
        }
        return false;
    }

    private void convertGreyPixels(int[] pixels) {
        int r, g, b;
        for (int i = 0; i < pixels.length; i++) {
            r = (pixels[i] & 0xff0000) >> 16;
            g = (pixels[i] & 0x00ff00) >> 8;
            b = pixels[i] & 0x0000ff;
            int grey = (int) ((float) r * 0.3 + (float) g * 0.59 + (float) b * 0.11);
            // For example r=200, g=100, b=50 gives 60+59+5.5=124.5, cut to 124, so the pixel
            // becomes 0xFF7C7C7C.
            pixels[i] = COLOR_ALPHA_MASK | (grey << 16) | (grey << 8) | grey;
        }
    }

    private String getSignature(int[] pixels, int avgPixel) {
        StringBuilder signature = new StringBuilder();

        for (int pixel : pixels) {
            // Every grey pixel has the same alpha, so comparing whole ints orders them by grey
            // level.
            if (pixel > avgPixel) {
                signature.append('1');
            } else {
                signature.append('0');
            }
        }

        return signature.toString();
    }

    private int diff(String lhs, String rhs) {
        int diffCount = 0;
        char[] lhsChars = lhs.toCharArray();
        char[] rhsChars = rhs.toCharArray();

        // Walks lhs's length and reads rhs at the same index, so rhs must be at least as long; two
        // 64-character signatures meet this.
        for (int i = 0; i < lhsChars.length; i++) {
            if (lhsChars[i] != rhsChars[i]) {
                diffCount += 1;
            }
        }
        return diffCount;
    }

    @NonNull
    @Override
    public String toString() {
        return "BitmapSampleSignature{" +
                "mHashcode=" + mHashcode +
                ", mSignature='" + mSignature + '\'' +
                ", mAvgPixel=" + mAvgPixel +
                '}';
    }
}

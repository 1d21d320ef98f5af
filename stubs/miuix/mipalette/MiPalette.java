/*
 * Stand-in for the miuix palette library (outside code, not served): finds a bitmap's main
 * colour from its pixels.
 */
package miuix.mipalette;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class MiPalette {
    private static final int HUE_BINS = 36;
    /**
     * About this many samples are read along the longer side.
     */
    private static final int SAMPLES = 64;

    private MiPalette() {
    }

    /**
     * The main colour as packed RGB: the average colour of the hue range that weighs most,
     * each sample weighted by its saturation times its value, so greys count little. A bitmap
     * with no colour at all gives its average grey; a missing one gives 0.
     */
    public static int getMainColorHSV(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return 0;
        }
        final int step = Math.max(1, Math.max(bitmap.getWidth(), bitmap.getHeight()) / SAMPLES);
        final float[] weight = new float[HUE_BINS];
        final float[][] sum = new float[HUE_BINS][3];
        final float[] hsv = new float[3];
        float r = 0, g = 0, b = 0;
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y += step) {
            for (int x = 0; x < bitmap.getWidth(); x += step) {
                final int color = bitmap.getPixel(x, y);
                Color.colorToHSV(color, hsv);
                final int bin = Math.min(HUE_BINS - 1, (int) (hsv[0] / 360f * HUE_BINS));
                final float w = hsv[1] * hsv[2];
                weight[bin] += w;
                sum[bin][0] += w * Color.red(color);
                sum[bin][1] += w * Color.green(color);
                sum[bin][2] += w * Color.blue(color);
                r += Color.red(color);
                g += Color.green(color);
                b += Color.blue(color);
                count++;
            }
        }
        int best = 0;
        for (int i = 1; i < HUE_BINS; i++) {
            if (weight[i] > weight[best]) {
                best = i;
            }
        }
        if (weight[best] <= 0f) {
            return Color.rgb(Math.round(r / count), Math.round(g / count), Math.round(b / count)) & 0xFFFFFF;
        }
        return Color.rgb(Math.round(sum[best][0] / weight[best]), Math.round(sum[best][1] / weight[best]),
                Math.round(sum[best][2] / weight[best])) & 0xFFFFFF;
    }
}

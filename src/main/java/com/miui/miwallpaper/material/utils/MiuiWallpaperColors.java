package com.miui.miwallpaper.material.utils;

import android.app.WallpaperColors;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main colours and mean lightness of a wallpaper, computed from its pixels: the pixels are
 * sampled, grouped by colour (4 bits a channel) and the most frequent distinct groups win.
 */
public class MiuiWallpaperColors {
    /**
     * CIE lightness (L*) of the relative luminance 0.179, where black and white text have the
     * same contrast.
     */
    private static final float EQUAL_CONTRAST_LIGHTNESS = 49.5f;
    private static final int MAX_SAMPLES = 112 * 112;
    private static final int MAX_MAIN_COLORS = 3;
    /** Groups whose mean colours differ less than this (sum over r, g, b) count as one colour. */
    private static final int MIN_COLOR_DISTANCE = 48;

    private final List<Integer> mMainColors;
    private final float mLightness;

    private MiuiWallpaperColors(List<Integer> mainColors, float lightness) {
        mMainColors = mainColors;
        mLightness = lightness;
    }

    public static MiuiWallpaperColors fromBitmap(Bitmap bitmap) {
        return fromBitmap(bitmap, null);
    }

    /**
     * Colours of the part of the bitmap inside rect; the whole bitmap for a null rect or one that
     * misses it. Null for a null or recycled bitmap.
     */
    public static MiuiWallpaperColors fromBitmap(Bitmap bitmap, Rect rect) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        Bitmap source = bitmap.getConfig() == Bitmap.Config.HARDWARE
                ? bitmap.copy(Bitmap.Config.ARGB_8888, false) : bitmap;
        Rect area = new Rect(0, 0, source.getWidth(), source.getHeight());
        if (rect != null) {
            area.intersect(rect);
        }
        int step = Math.max(1, (int) Math.sqrt((double) area.width() * area.height() / MAX_SAMPLES));
        // group key -> {count, red sum, green sum, blue sum}
        Map<Integer, long[]> groups = new HashMap<>();
        double[] lab = new double[3];
        double lightnessSum = 0;
        int samples = 0;
        for (int y = area.top; y < area.bottom; y += step) {
            for (int x = area.left; x < area.right; x += step) {
                int color = source.getPixel(x, y) | 0xFF000000;
                ColorUtils.colorToLAB(color, lab);
                lightnessSum += lab[0];
                int key = (color >> 12 & 0xF00) | (color >> 8 & 0xF0) | (color >> 4 & 0xF);
                long[] group = groups.computeIfAbsent(key, k -> new long[4]);
                group[0]++;
                group[1] += Color.red(color);
                group[2] += Color.green(color);
                group[3] += Color.blue(color);
                samples++;
            }
        }
        if (source != bitmap) {
            source.recycle();
        }
        List<long[]> sorted = new ArrayList<>(groups.values());
        sorted.sort((a, b) -> Long.compare(b[0], a[0]));
        List<Integer> mainColors = new ArrayList<>();
        for (long[] group : sorted) {
            int color = Color.rgb((int) (group[1] / group[0]), (int) (group[2] / group[0]),
                    (int) (group[3] / group[0]));
            if (isDistinct(color, mainColors)) {
                mainColors.add(color);
                if (mainColors.size() == MAX_MAIN_COLORS) {
                    break;
                }
            }
        }
        return new MiuiWallpaperColors(mainColors, (float) (lightnessSum / samples));
    }

    /**
     * The platform's colours for the wallpaper, from these main colours and lightness; null for a
     * null or recycled bitmap.
     */
    public static WallpaperColors generateWallpaperColors(Bitmap bitmap) {
        MiuiWallpaperColors colors = fromBitmap(bitmap);
        if (colors == null) {
            return null;
        }
        int hints = colors.isDeep() ? WallpaperColors.HINT_SUPPORTS_DARK_THEME
                : WallpaperColors.HINT_SUPPORTS_DARK_TEXT;
        List<Integer> main = colors.mMainColors;
        return new WallpaperColors(Color.valueOf(main.get(0)),
                main.size() > 1 ? Color.valueOf(main.get(1)) : null,
                main.size() > 2 ? Color.valueOf(main.get(2)) : null, hints);
    }

    public int getPrimaryColor() {
        return mMainColors.get(0);
    }

    /**
     * The next main colour; the one before it when the wallpaper has no more.
     */
    public int getSecondaryColor() {
        return mMainColors.get(Math.min(1, mMainColors.size() - 1));
    }

    public int getTertiaryColor() {
        return mMainColors.get(Math.min(2, mMainColors.size() - 1));
    }

    /**
     * Dark enough that white text reads better than black: the mean CIE lightness (L*, 0 black to
     * 100 white) of the sampled pixels is below EQUAL_CONTRAST_LIGHTNESS.
     */
    public boolean isDeep() {
        return mLightness < EQUAL_CONTRAST_LIGHTNESS;
    }

    private static boolean isDistinct(int color, List<Integer> colors) {
        for (int other : colors) {
            int distance = Math.abs(Color.red(color) - Color.red(other))
                    + Math.abs(Color.green(color) - Color.green(other))
                    + Math.abs(Color.blue(color) - Color.blue(other));
            if (distance < MIN_COLOR_DISTANCE) {
                return false;
            }
        }
        return true;
    }
}

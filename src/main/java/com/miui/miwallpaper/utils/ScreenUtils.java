/*
 * Provides screen dimensions in portrait form, and their aspect ratio, taken from the maximum
 * window bounds. getScreenRect recomputes on every call. getFixedScreenSize caches its result in a
 * static array, which getFixedScreenAspectRatio then reads.
 */
package com.miui.miwallpaper.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.WindowManager;

import com.miui.miwallpaper.material.utils.PartRectColorUtils;

public class ScreenUtils {
    private static int[] mFixedScreenSize;

    public static Rect getScreenRect(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Rect screenRect = wm.getMaximumWindowMetrics().getBounds();
        Rect currentScreenRect = new Rect(0, 0, screenRect.width(), screenRect.height());
        // The swap to portrait is skipped when wallpaper rotation is needed, except on a fold
        // device that is not in large-screen mode. When the swap happens, bounds of 2400x1080
        // become 1080x2400.
        if (SystemSettingUtils.NEED_ROTATE_WALLPAPER) {
            if (SystemSettingUtils.IS_FOLD_DEVICE && !SystemSettingUtils.isLargeScreen(context)) {
                if (screenRect.width() > screenRect.height()) {
                    currentScreenRect.set(0, 0, screenRect.height(), screenRect.width());
                }
            }
        } else {
            if (screenRect.width() > screenRect.height()) {
                currentScreenRect.set(0, 0, screenRect.height(), screenRect.width());
            }
        }
        return currentScreenRect;
    }

    public static float getScreenAspectRatio(Context context) {
        Rect screenRect = ScreenUtils.getScreenRect(context);
        return (float) screenRect.width() / screenRect.height();
    }

    public static float getFixedScreenAspectRatio(Context context) {
        int[] currentScreenSize = getFixedScreenSize(context);
        int screenWidth = currentScreenSize[0];
        int screenHeight = currentScreenSize[1];
        // The shorter side is always divided by the longer one, so 1080x2400 gives 0.45 whichever
        // order the array holds.
        return screenWidth < screenHeight ? screenWidth * 1.0f / screenHeight : screenHeight * 1.0f / screenWidth;
    }

    public static int[] getFixedScreenSize(Context context) {
        // The cache is returned as the same array, so a caller that writes into it changes later
        // results.
        if (mFixedScreenSize != null && mFixedScreenSize[0] > 0 && mFixedScreenSize[1] > 0) {
            return mFixedScreenSize;
        }

        if (SystemSettingUtils.IS_FOLD_DEVICE) {
            mFixedScreenSize = PartRectColorUtils.getFoldDisplaySize(context, true);
        }
        // This is also the fallback when the fold-display query gives null or a non-positive side.
        // This path does not swap to portrait.
        if (mFixedScreenSize == null || mFixedScreenSize[0] <= 0 || mFixedScreenSize[1] <= 0) {
            mFixedScreenSize = new int[2];
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Rect screenRect = wm.getMaximumWindowMetrics().getBounds();
            mFixedScreenSize[0] = screenRect.width();
            mFixedScreenSize[1] = screenRect.height();
        }
        return mFixedScreenSize;
    }
}

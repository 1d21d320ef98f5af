/*
 * Derives a wallpaper-sized rectangle from the maximum window bounds, and provides that
 * rectangle's aspect ratio and the display refresh rate.
 */
package com.miui.miwallpaper.util;

import android.content.Context;
import android.graphics.Rect;
import android.view.WindowManager;
import android.view.WindowMetrics;

public class ScreenUtils {
    /**
     * With NEED_ROTATE_WALLPAPER set, the bounds are kept unless this is the small screen of a
     * fold device in landscape, where width and height are swapped. Otherwise the result is always
     * portrait at origin (0,0); for example, 2400x1080 becomes 1080x2400.
     */
    public static Rect getScreenRect(Context context) {
        WindowManager windowManager = context.getSystemService(WindowManager.class);
        WindowMetrics windowMetrics = windowManager.getMaximumWindowMetrics();
        Rect windowRect = windowMetrics.getBounds();
        if (EffectSystemSettingUtils.NEED_ROTATE_WALLPAPER) {
            // 折叠机外屏壁纸宽度和高度取反
            if (EffectSystemSettingUtils.IS_FOLD_DEVICE && !EffectSystemSettingUtils.isLargeScreen(context)
                    && windowRect.width() > windowRect.height()) {
                windowRect = new Rect(0, 0, windowRect.height(), windowRect.width());
            }
        } else {
            if (windowRect.width() < windowRect.height()) { // 壁纸宽固定小于等于高
                windowRect = new Rect(0, 0, windowRect.width(), windowRect.height());
            } else {
                windowRect = new Rect(0, 0, windowRect.height(), windowRect.width());
            }
        }
        return windowRect;
    }

    public static float getScreenAspectRatio(Context context) {
        return getRectAspectRatio(getScreenRect(context));
    }

    public static float getRectAspectRatio(Rect rect) {
        // Float division, so a zero height gives Infinity or NaN instead of an exception.
        return (float) rect.width() / rect.height();
    }

    public static int getRefreshRate(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Truncated to int, so 59.94 becomes 59.
        return (int) wm.getDefaultDisplay().getRefreshRate();
    }
}

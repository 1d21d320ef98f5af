package com.miui.miwallpaper.material.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.WindowManager;

import com.miui.miwallpaper.MiuiWallpaperManager;
import com.miui.miwallpaper.material.utils.clockdesign.ClockDesignInfo;
import com.miui.miwallpaper.material.utils.clockdesign.RectCalculable;
import com.miui.miwallpaper.utils.LogXKt;
import com.miui.miwallpaper.utils.ScreenUtils;
import com.miui.miwallpaper.utils.SystemSettingUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The parts of a wallpaper bitmap that lock screen and status bar elements cover, whose colours
 * are computed separately. The rects are in bitmap pixels, inside the part of the bitmap that the
 * screen shows (the bitmap is centre-cropped to the screen). Keys of the small screen of a fold
 * (which 4 and 8) start with "small_".
 */
public class PartRectColorUtils {
    private static final String TAG = "MiuiWallpaper-PartRectColorUtils";

    public static final String STATUS_BAR_RECT = "status_bar_rect";
    public static final String CLOCK_STYLE_RECT = "clock_style_rect";
    public static final String MAGAZINE_SCRIPT_RECT = "magazine_script_rect";
    public static final String OVERSIZE_CAPSULE_RECT = "oversize_capsule_rect";
    public static final String ICON_AND_FINGERPRINT_RECT = "icon_and_fingerprint_rect";
    public static final String FULL_IMAGE_RECT = "full_image_rect";
    private static final String SMALL_SCREEN_PREFIX = "small_";

    private static final int DEVICE_TYPE_PHONE = 1;
    private static final int DEVICE_TYPE_FOLD = 2;
    private static final int DEVICE_TYPE_PAD = 4;

    /** Top of the shortcut icons and fingerprint area, in the 1080 x 2400 design space. */
    private static final float ICON_AND_FINGERPRINT_TOP = 1960f;

    /** Rects of the computation in progress, filled through RectCalculable. */
    private static final Map<String, Rect> sPartRects = new HashMap<>();
    private static boolean sIsSystem;
    /** Last seen sizes of a fold's large [0] and small [1] screen. */
    private static final int[][] sFoldDisplaySize = new int[2][];

    public static synchronized Map<String, Rect> getPartScreenRectUtils(Context context,
            String clockStyleType, int[] clockTypeInfo, int bitmapWidth, int bitmapHeight,
            int which) {
        boolean isSystem = MiuiWallpaperManager.isSystemWhich(which);
        int[] screenSize = getScreenSize(context, isSystem);
        float screenRatio = (float) screenSize[0] / screenSize[1];
        // right and bottom are the total widths cut off on the two sides
        float right = 0;
        float bottom = 0;
        if ((float) bitmapWidth / bitmapHeight > screenRatio) {
            right = bitmapWidth - bitmapHeight * screenRatio;
        } else {
            bottom = bitmapHeight - bitmapWidth / screenRatio;
        }
        sPartRects.clear();
        sIsSystem = isSystem;
        RectCalculable.fromType(clockStyleType).computeImageRect(isSystem, getDeviceType(), context,
                clockStyleType, clockTypeInfo, bitmapWidth, bitmapHeight, right, bottom,
                ClockDesignInfo.DESIGN_WIDTH, ClockDesignInfo.DESIGN_HEIGHT);
        Map<String, Rect> partRects = new HashMap<>(sPartRects);
        LogXKt.d(TAG, "getPartScreenRectUtils which=" + which + " type=" + clockStyleType
                + " rects=" + partRects);
        return partRects;
    }

    public static void setClockStyleRect(boolean isSystem, Rect rect) {
        putRect(isSystem, CLOCK_STYLE_RECT, rect);
    }

    public static void setMagazineScriptRect(boolean isSystem, Rect rect) {
        putRect(isSystem, MAGAZINE_SCRIPT_RECT, rect);
    }

    public static void setOversizeCapsuleRect(boolean isSystem, Rect rect) {
        putRect(isSystem, OVERSIZE_CAPSULE_RECT, rect);
    }

    /**
     * The clock band of templates without a design of their own: the classic clock's height, as
     * wide as the shown part.
     */
    public static void computeCommonClockStyleRect(boolean isSystem, float w, float h, float right,
            float bottom, float screenWidth, float screenHeight) {
        putBand(isSystem, CLOCK_STYLE_RECT, w, h, right, bottom, screenHeight,
                ClockDesignInfo.CLASSIC_CLOCK_DESIGN.top, ClockDesignInfo.CLASSIC_CLOCK_DESIGN.bottom);
    }

    public static void computeCommonStatusBarRect(boolean isSystem, float w, float h, float right,
            float bottom, float screenWidth, float screenHeight, ClockDesignInfo.ClockDesign design) {
        putBand(isSystem, STATUS_BAR_RECT, w, h, right, bottom, screenHeight, design.top,
                design.bottom);
    }

    public static void computeIconAndFingerPrintRect(boolean isSystem, float w, float h,
            float right, float bottom, float screenWidth, float screenHeight) {
        putBand(isSystem, ICON_AND_FINGERPRINT_RECT, w, h, right, bottom, screenHeight,
                ICON_AND_FINGERPRINT_TOP, screenHeight);
    }

    public static void computeFullImageRect(float w, float h, float right, float bottom) {
        putRect(sIsSystem, FULL_IMAGE_RECT, new Rect((int) (right / 2), (int) (bottom / 2),
                (int) (w - right / 2), (int) (h - bottom / 2)));
    }

    public static int[] getCurrentLockScreenInfo(Context context) {
        return SystemSettingUtils.getLockScreenInfo();
    }

    public static boolean isPad() {
        return SystemSettingUtils.IS_PAD_DEVICE;
    }

    public static int getWallpaperEffectType(Context context, int which) {
        return SystemSettingUtils.getWallpaperEffectType(which);
    }

    /**
     * {width, height} of the large or small screen of a fold, as last seen in use; null while
     * that screen has not been seen.
     */
    public static int[] getFoldDisplaySize(Context context, boolean isLarge) {
        Rect bounds = context.getSystemService(WindowManager.class).getMaximumWindowMetrics()
                .getBounds();
        synchronized (sFoldDisplaySize) {
            sFoldDisplaySize[SystemSettingUtils.isLargeScreen(context) ? 0 : 1] =
                    new int[]{bounds.width(), bounds.height()};
            return sFoldDisplaySize[isLarge ? 0 : 1];
        }
    }

    private static int[] getScreenSize(Context context, boolean isSystem) {
        if (SystemSettingUtils.IS_FOLD_DEVICE) {
            int[] size = getFoldDisplaySize(context, isSystem);
            if (size != null) {
                return size;
            }
        }
        Rect screenRect = ScreenUtils.getScreenRect(context);
        return new int[]{screenRect.width(), screenRect.height()};
    }

    private static int getDeviceType() {
        if (SystemSettingUtils.IS_FOLD_DEVICE) {
            return DEVICE_TYPE_FOLD;
        }
        return SystemSettingUtils.IS_PAD_DEVICE ? DEVICE_TYPE_PAD : DEVICE_TYPE_PHONE;
    }

    /**
     * A rect across the shown part, from designTop to designBottom of the design height.
     */
    private static void putBand(boolean isSystem, String key, float w, float h, float right,
            float bottom, float screenHeight, float designTop, float designBottom) {
        float scale = (h - bottom) / screenHeight;
        putRect(isSystem, key, new Rect((int) (right / 2), (int) (bottom / 2 + designTop * scale),
                (int) (w - right / 2), (int) (bottom / 2 + designBottom * scale)));
    }

    private static void putRect(boolean isSystem, String key, Rect rect) {
        sPartRects.put(isSystem ? key : SMALL_SCREEN_PREFIX + key, rect);
    }
}

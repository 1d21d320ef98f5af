/*
 * Maps a wallpaper clock-style type string to an enum constant whose computeImageRect works out
 * screen rectangles (status bar, icons and fingerprint, full image, clock, and for some styles a
 * script or capsule area) and passes each to PartRectColorUtils setters or compute helpers. Design
 * coordinates from ClockDesignInfo are given against screenWidth and screenHeight and are scaled
 * to the drawable area of (w - right) by (h - bottom). The right and bottom margins are split in
 * half to shift the result. fromType resolves a type string through a cache filled once at class
 * load. The horizontally centered styles look up their design through
 * fromType(type).getDesignParams, so only constants that override getDesignParams produce a
 * position there.
 */
package com.miui.miwallpaper.material.utils.clockdesign;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;

import com.miui.miwallpaper.material.utils.PartRectColorUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Every constant except DOODLE first calls the base computeImageRect, so the status bar, icon and
 * fingerprint, and full image rects are always refreshed before the style-specific clock rect is
 * stored.
 */
public enum RectCalculable {

    CLASSIC("classic") {
        @Override
        public void computeImageRect(boolean isSystem, int sCurrentDeviceType, Context context, String mType, int[] mClockStyleInfo,
                                     float w, float h, float right, float bottom, float screenWidth, float screenHeight) {
            super.computeImageRect(isSystem, sCurrentDeviceType, context, mType, mClockStyleInfo, w, h, right, bottom, screenWidth, screenHeight);
            // The drawable height is truncated to an int before scaling, so any fractional part of
            // h - bottom is dropped from every value below.
            float curHeight = (int) (h - bottom);
            int top = (int) (ClockDesignInfo.CLASSIC_CLOCK_DESIGN.top * curHeight / screenHeight);
            // Despite its name this is the bottom edge, not a size, because it is passed as the
            // fourth Rect argument and comes from the design's bottom coordinate.
            int height = (int) (ClockDesignInfo.CLASSIC_CLOCK_DESIGN.bottom * curHeight / screenHeight);
            int width = (int) ((w - right) * ClockDesignInfo.CLASSIC_CLOCK_DESIGN.width / screenWidth);
            Rect clockRect = new Rect(0, top, width, height);
            // A right margin below 1 counts as none; only then, and only when bottom exceeds 1, is
            // the rect pushed down by half the bottom margin, e.g. bottom = 120 moves top and
            // bottom down by 60.
            if (right < 1) {
                if (bottom > 1) {
                    int offset = (int) (bottom / 2);
                    clockRect.set(0, top + offset, width, height + offset);
                }
            } else {
                // With a horizontal margin the rect spans from right/2 to w - right/2 and the
                // scaled width above is not used, e.g. w = 1200, right = 120 gives 60..1140.
                int offset = (int) (right / 2);
                clockRect.set(offset, top, (int) (w - offset), height);
            }
            PartRectColorUtils.setClockStyleRect(isSystem, clockRect);
        }
    },
    CLASSIC_PLUS("classic_plus") {
        @Override
        public void computeImageRect(boolean isSystem, int sCurrentDeviceType, Context context, String mType,
                                     int[] mClockStyleInfo, float w, float h,
                                     float right, float bottom, float screenWidth, float screenHeight) {
            super.computeImageRect(isSystem, sCurrentDeviceType, context, mType, mClockStyleInfo, w, h, right, bottom, screenWidth, screenHeight);
            float curHeight = (int) (h - bottom);
            int top = (int) (ClockDesignInfo.CLASSIC_PLUS_DESIGN.top * curHeight / screenHeight);
            int height = (int) (ClockDesignInfo.CLASSIC_PLUS_DESIGN.bottom * curHeight / screenHeight);
            float width = (int) ((w - right) * ClockDesignInfo.CLASSIC_PLUS_DESIGN.width / screenWidth);
            // The cast binds before the division, so (w - width) is truncated and then
            // integer-halved, e.g. w = 1080, width = 600 gives left 240 and clockRight 840.
            int left = (int) (w - width) / 2;
            int clockRight = (int) (w + width) / 2;
            Rect clockRect = new Rect(left, top, clockRight, height);
            // There is no horizontal-margin branch because centering within the full w already
            // splits any margin evenly on both sides.
            if (right < 1) {
                if (bottom > 1) {
                    int offset = (int) (bottom / 2);
                    clockRect.set(left, top + offset, clockRight, height + offset);
                }
            }
            PartRectColorUtils.setClockStyleRect(isSystem, clockRect);
        }
    },
    CLASSIC_MAX("classic_max") {
        @Override
        public void computeImageRect(boolean isSystem, int sCurrentDeviceType, Context context, String mType, int[] mClockStyleInfo,
                                     float w, float h, float right, float bottom, float screenWidth, float screenHeight) {
            super.computeImageRect(isSystem, sCurrentDeviceType, context, mType, mClockStyleInfo, w, h, right, bottom, screenWidth, screenHeight);
            // The current width and height passed here are the drawable size w - right and h -
            // bottom, which centerHorizontallyCalculable scales the design against.
            int[] clockPosition = computeClassicMaxClockPosition(isSystem, sCurrentDeviceType, w, screenWidth, screenHeight, right, bottom, w - right, h - bottom);
            PartRectColorUtils.setClockStyleRect(isSystem, new Rect(clockPosition[0], clockPosition[1], clockPosition[2], clockPosition[3]));
        }

        @Override
        public ClockDesignInfo.ClockDesign getDesignParams(int sCurrentDeviceType, boolean isSystem, int styleType) {
            // Device type 2 selects the fold design and 4 the pad design, with isSystem choosing
            // the landscape variant; type 1 and any other value fall back to the phone design, for
            // which isSystem makes no difference.
            switch (sCurrentDeviceType) {
                case 2://DEVICE_TYPE_FOLD
                    return isSystem ? ClockDesignInfo.CLASSIC_MAX_CLOCK_DESIGN_FOLD_LANSCAPE : ClockDesignInfo.CLASSIC_MAX_CLOCK_DESIGN_FOLD;
                case 4://DEVICE_TYPE_PAD
                    return isSystem ? ClockDesignInfo.CLASSIC_MAX_CLOCK_DESIGN_PAD_LANSCAPE : ClockDesignInfo.CLASSIC_MAX_CLOCK_DESIGN_PAD;
                case 1:
                default:
                    return ClockDesignInfo.CLASSIC_MAX_CLOCK_DESIGN;
            }
        }
    },
    EASTERN_C("eastern_c") {
        @Override
        public void computeImageRect(boolean isSystem, int sCurrentDeviceType, Context context, String mType, int[] mClockStyleInfo, float w, float h, float right, float bottom, float screenWidth, float screenHeight) {
            super.computeImageRect(isSystem, sCurrentDeviceType, context, mType, mClockStyleInfo, w, h, right, bottom, screenWidth, screenHeight);
            // All three eastern styles share this path. The design comes from the constant named
            // by mType, and the style number comes from mClockStyleInfo[0].
            computeEasternImageRect(isSystem, sCurrentDeviceType, mClockStyleInfo, mType, w, h, right, bottom, screenWidth, screenHeight);
        }

        @Override
        public ClockDesignInfo.ClockDesign getDesignParams(int sCurrentDeviceType, boolean isSystem, int styleType) {
            Log.d("RectCalculable", "EASTERN_C getDesignParams: style" + styleType);
            // Only style 1 uses the first design set. Every other value, including -1, falls to
            // the second set, with the same per-device selection as above.
            if (styleType == 1) {
                switch (sCurrentDeviceType) {
                    case 2://DEVICE_TYPE_FOLD
                        return isSystem ? ClockDesignInfo.EASTERN_C_CLOCK_DESIGN_FOLD_LANDSCAPE : ClockDesignInfo.EASTERN_C_CLOCK_DESIGN_FOLD;
                    case 4://DEVICE_TYPE_PAD
                        return isSystem ? ClockDesignInfo.EASTERN_C_CLOCK_DESIGN_PAD_LANDSCAPE : ClockDesignInfo.EASTERN_C_CLOCK_DESIGN_PAD;
                    case 1:
                    default:
                        return ClockDesignInfo.EASTERN_C_CLOCK_DESIGN;
                }
            } else {
                switch (sCurrentDeviceType) {
                    case 2://DEVICE_TYPE_FOLD
                        return isSystem ? ClockDesignInfo.EASTERN_C_CLOCK_DESIGN2_FOLD_LANDSCAPE : ClockDesignInfo.EASTERN_C_CLOCK_DESIGN2_FOLD;
                    case 4://DEVICE_TYPE_PAD
                        return isSystem ? ClockDesignInfo.EASTERN_C_CLOCK_DESIGN2_PAD_LANDSCAPE : ClockDesignInfo.EASTERN_C_CLOCK_DESIGN2_PAD;
                    case 1:
                    default:
                        return ClockDesignInfo.EASTERN_C_CLOCK_DESIGN2;
                }
            }
        }
    },
    EASTERN_B("eastern_b") {
        @Override
        public void computeImageRect(boolean isSystem, int sCurrentDeviceType, Context context, String mType, int[] mClockStyleInfo, float w, float h, float right, float bottom, float screenWidth, float screenHeight) {
            super.computeImageRect(isSystem, sCurrentDeviceType, context, mType, mClockStyleInfo, w, h, right, bottom, screenWidth, screenHeight);
            computeEasternImageRect(isSystem, sCurrentDeviceType, mClockStyleInfo, mType, w, h, right, bottom, screenWidth, screenHeight);
        }

        @Override
        public ClockDesignInfo.ClockDesign getDesignParams(int sCurrentDeviceType, boolean isSystem, int styleType) {
            switch (sCurrentDeviceType) {
                case 2://DEVICE_TYPE_FOLD
                    return isSystem ? ClockDesignInfo.EASTERN_B_CLOCK_DESIGN_FOLD_LANDSCAPE : ClockDesignInfo.EASTERN_B_CLOCK_DESIGN_FOLD;
                case 4://DEVICE_TYPE_PAD
                    return isSystem ? ClockDesignInfo.EASTERN_B_CLOCK_DESIGN_PAD_LANDSCAPE : ClockDesignInfo.EASTERN_B_CLOCK_DESIGN_PAD;
                case 1:
                default:
                    return ClockDesignInfo.EASTERN_B_CLOCK_DESIGN;
            }
        }

    },
    EASTERN_A("eastern_a") {
        @Override
        public void computeImageRect(boolean isSystem, int sCurrentDeviceType, Context context, String mType, int[] mClockStyleInfo, float w, float h, float right, float bottom, float screenWidth, float screenHeight) {
            super.computeImageRect(isSystem, sCurrentDeviceType, context, mType, mClockStyleInfo, w, h, right, bottom, screenWidth, screenHeight);
            computeEasternImageRect(isSystem, sCurrentDeviceType, mClockStyleInfo, mType, w, h, right, bottom, screenWidth, screenHeight);
        }

        @Override
        public ClockDesignInfo.ClockDesign getDesignParams(int sCurrentDeviceType, boolean isSystem, int styleType) {
            switch (sCurrentDeviceType) {
                case 2://DEVICE_TYPE_FOLD
                    return isSystem ? ClockDesignInfo.EASTERN_A_CLOCK_DESIGN_FOLD_LANDSCAPE : ClockDesignInfo.EASTERN_A_CLOCK_DESIGN_FOLD;
                case 4://DEVICE_TYPE_PAD
                    return isSystem ? ClockDesignInfo.EASTERN_A_CLOCK_DESIGN_PAD_LANDSCAPE : ClockDesignInfo.EASTERN_A_CLOCK_DESIGN_PAD;
                case 1:
                default:
                    return ClockDesignInfo.EASTERN_A_CLOCK_DESIGN;
            }
        }
    },
    PAD_EXCLUSIVE_A("pad_exclusive_a") {
        @Override
        public void computeImageRect(boolean isSystem, int sCurrentDeviceType, Context context, String mType, int[] mClockStyleInfo, float w, float h, float right, float bottom, float screenWidth, float screenHeight) {
            super.computeImageRect(isSystem, sCurrentDeviceType, context, mType, mClockStyleInfo, w, h, right, bottom, screenWidth, screenHeight);
            // No style-specific design is applied here. The clock rect comes entirely from the
            // common helper in PartRectColorUtils.
            PartRectColorUtils.computeCommonClockStyleRect(isSystem, w, h, right, bottom, screenWidth, screenHeight);
        }
    },
    PAD_EXCLUSIVE_B("pad_exclusive_b") {
        @Override
        public void computeImageRect(boolean isSystem, int sCurrentDeviceType, Context context, String mType, int[] mClockStyleInfo, float w, float h, float right, float bottom, float screenWidth, float screenHeight) {
            super.computeImageRect(isSystem, sCurrentDeviceType, context, mType, mClockStyleInfo, w, h, right, bottom, screenWidth, screenHeight);
            PartRectColorUtils.computeCommonClockStyleRect(isSystem, w, h, right, bottom, screenWidth, screenHeight);
        }
    },
    PAD_EXCLUSIVE_C("pad_exclusive_c") {
        @Override
        public void computeImageRect(boolean isSystem, int sCurrentDeviceType, Context context, String mType, int[] mClockStyleInfo, float w, float h, float right, float bottom, float screenWidth, float screenHeight) {
            super.computeImageRect(isSystem, sCurrentDeviceType, context, mType, mClockStyleInfo, w, h, right, bottom, screenWidth, screenHeight);
            PartRectColorUtils.computeCommonClockStyleRect(isSystem, w, h, right, bottom, screenWidth, screenHeight);
        }
    },
    OVERSIZE_A("oversize_a") {
        @Override
        public void computeImageRect(boolean isSystem, int sCurrentDeviceType, Context context, String mType, int[] mClockStyleInfo, float w, float h, float right, float bottom, float screenWidth, float screenHeight) {
            super.computeImageRect(isSystem, sCurrentDeviceType, context, mType, mClockStyleInfo, w, h, right, bottom, screenWidth, screenHeight);
            // Both drawable sizes are truncated to whole pixels before the capsule design is
            // scaled against them.
            float currentWidth = (int) (w - right);
            float currentHeight = (int) (h - bottom);

            float width = (int) (currentWidth * ClockDesignInfo.OVERSIZE_A_CAPSULE_DESIGN.width / screenWidth);
            float height = (int) (currentHeight * ClockDesignInfo.OVERSIZE_A_CAPSULE_DESIGN.height / screenHeight);

            // The capsule is anchored to the top-right corner: it runs from w - width to w
            // horizontally and from 0 to the scaled height, e.g. w = 1080, width = 300 gives
            // 780..1080.
            Rect rect = new Rect((int) (w - width), 0, (int) w, (int) height);
            PartRectColorUtils.setOversizeCapsuleRect(isSystem, rect);
            // The capsule is stored in addition to the common clock rect, so this style sets both
            // areas.
            PartRectColorUtils.computeCommonClockStyleRect(isSystem, w, h, right, bottom, screenWidth, screenHeight);
        }

    },
    OVERSIZE_B("oversize_b") {
        @Override
        public void computeImageRect(boolean isSystem, int sCurrentDeviceType, Context context, String mType, int[] mClockStyleInfo, float w, float h, float right, float bottom, float screenWidth, float screenHeight) {
            super.computeImageRect(isSystem, sCurrentDeviceType, context, mType, mClockStyleInfo, w, h, right, bottom, screenWidth, screenHeight);
            PartRectColorUtils.computeCommonClockStyleRect(isSystem, w, h, right, bottom, screenWidth, screenHeight);
        }

    },
    RHOMBUS("rhombus") {
        @Override
        public void computeImageRect(boolean isSystem, int sCurrentDeviceType, Context context, String mType, int[] mClockStyleInfo, float w, float h, float right, float bottom, float screenWidth, float screenHeight) {
            super.computeImageRect(isSystem, sCurrentDeviceType, context, mType, mClockStyleInfo, w, h, right, bottom, screenWidth, screenHeight);
            int width = (int) ((w - right) * ClockDesignInfo.RHOMBUS_CLOCK_DESIGN.width / screenWidth);
            float height = (int) ((h - bottom) * ClockDesignInfo.RHOMBUS_CLOCK_DESIGN.height / screenHeight);
            // The rect is centered in the full w by h area, so no margin-shift branch is needed,
            // e.g. h = 2400, height = 800 gives top 800 and bottom 1600.
            int top = (int) (h - height) / 2;
            int clockBottom = (int) (h + height) / 2;
            int left = (int) (w - width) / 2;
            int clockRight = (int) (w + width) / 2;
            PartRectColorUtils.setClockStyleRect(isSystem, new Rect(left, top, clockRight, clockBottom));
        }

    },
    MAGAZINE_A("magazine_a") {
        @Override
        public void computeImageRect(boolean isSystem, int sCurrentDeviceType, Context context, String mType, int[] mClockStyleInfo, float w, float h, float right, float bottom, float screenWidth, float screenHeight) {
            super.computeImageRect(isSystem, sCurrentDeviceType, context, mType, mClockStyleInfo, w, h, right, bottom, screenWidth, screenHeight);
            int currentWidth = (int) (w - right);
            int currentHeight = (int) (h - bottom);
            // This refers to the caller's array until the fallback below replaces it with freshly
            // read lock screen info.
            int[] clockTypeInfo = mClockStyleInfo;
            // Fall back to the current lock screen info when the style info is unknown
            if (clockTypeInfo[0] == -1 || clockTypeInfo[1] == -1) {
                clockTypeInfo = PartRectColorUtils.getCurrentLockScreenInfo(context);
                Log.d("RectCalculable", "MAGAZINE_A computeImageRect: clockTypeInfo" + Arrays.toString(clockTypeInfo));

            }

            int script = ALIGN_LEFT;
            // The second entry decides the script alignment: 102 and 105 map to right, 104 and 106
            // to center, and 103 or any other value to left.
            switch (clockTypeInfo[1]) {
                case 102:
                case 105:
                    script = ALIGN_RIGHT;
                    break;
                case 104:
                case 106:
                    script = ALIGN_CENTER;
                    break;
                case 103:
                default:
                    script = ALIGN_LEFT;
            }
            // For the clock, the first entry is used directly as the alignment, so it is read
            // against ALIGN_LEFT, ALIGN_CENTER and ALIGN_RIGHT; any other value aligns left.
            int[] clockPosition = computeMagazineAPosition("clockStyle", isSystem, sCurrentDeviceType,
                    clockTypeInfo[0], w, h, screenWidth, screenHeight, currentWidth, currentHeight);
            // An empty type makes computeMagazineAPosition use the script design instead of the
            // clock design.
            int[] scriptPosition = computeMagazineAPosition("", isSystem, sCurrentDeviceType, script,
                    w, h, screenWidth, screenHeight, currentWidth, currentHeight);

            Rect clockRect = new Rect(clockPosition[0], clockPosition[1], clockPosition[2], clockPosition[3]);
            Rect scriptRect = new Rect(scriptPosition[0], scriptPosition[1], scriptPosition[2], scriptPosition[3]);
            // The vertical shift is applied to the clock and script rects together so they keep
            // their relative spacing; with a horizontal margin neither rect is changed.
            if (right < 1) {
                if (bottom > 1) {
                    int offset = (int) (bottom / 2);
                    clockRect.set(clockPosition[0], clockPosition[1] + offset, clockPosition[2], clockPosition[3] + offset);
                    scriptRect.set(scriptPosition[0], scriptPosition[1] + offset, scriptPosition[2], scriptPosition[3] + offset);
                }
            }
            PartRectColorUtils.setMagazineScriptRect(isSystem, scriptRect);
            PartRectColorUtils.setClockStyleRect(isSystem, clockRect);
        }


    },
    MAGAZINE_B("magazine_b") {
        @Override
        public void computeImageRect(boolean isSystem, int sCurrentDeviceType, Context context, String mType, int[] mClockStyleInfo, float w, float h, float right, float bottom, float screenWidth, float screenHeight) {
            super.computeImageRect(isSystem, sCurrentDeviceType, context, mType, mClockStyleInfo, w, h, right, bottom, screenWidth, screenHeight);
            int currentWidth = (int) (w - right);
            float currentHeight = (int) (h - bottom);
            int top = (int) (ClockDesignInfo.MAGAZINE_B_CLOCK_DESIGN.top * currentHeight / screenHeight);
            // Here the design height is a size, added to top below to form the bottom edge, unlike
            // CLASSIC where the design supplies the bottom edge itself.
            int height = (int) (ClockDesignInfo.MAGAZINE_B_CLOCK_DESIGN.height * currentHeight / screenHeight);
            int elementTop = (int) (ClockDesignInfo.MAGAZINE_B_SCRIPT_DESIGN.top * currentHeight / screenHeight);
            // When not in the system case on a pad, only the script's top comes from the pad
            // design; its height and width still use the default script design.
            if (!isSystem && PartRectColorUtils.isPad()) {
                elementTop = (int) (ClockDesignInfo.MAGAZINE_B_SCRIPT_DESIGN_PAD.top * currentHeight / screenHeight);
            }
            int elementHeight = (int) (ClockDesignInfo.MAGAZINE_B_SCRIPT_DESIGN.height * currentHeight / screenHeight);
            float width = (int) (currentWidth * ClockDesignInfo.MAGAZINE_B_SCRIPT_DESIGN.width / screenWidth);
            int clockBottom = top + height;
            int elementBottom = elementTop + elementHeight;

            int left = (int) ((w - width) / 2);
            int scriptRight = (int) ((w + width) / 2);

            // The clock rect spans the full width, while the script rect is centered using the
            // scaled script width.
            Rect clockRect = new Rect(0, top, (int) w, clockBottom);
            Rect scriptRect = new Rect(left, elementTop, scriptRight, elementBottom);
            if (right < 1) {
                if (bottom > 1) {
                    int offset = (int) (bottom / 2);
                    clockRect.set(0, top + offset, (int) w, clockBottom + offset);
                    scriptRect.set(left, elementTop + offset, scriptRight, elementBottom + offset);
                }
            } else {
                // A horizontal margin insets only the clock rect by half of it on each side; the
                // script is already centered in w and stays put.
                int offset = (int) (right / 2);
                clockRect.set(offset, top, (int) (w - offset), clockBottom);
            }
            PartRectColorUtils.setMagazineScriptRect(isSystem, scriptRect);
            PartRectColorUtils.setClockStyleRect(isSystem, clockRect);
        }
    },
    MAGAZINE_C("magazine_c") {
        @Override
        public void computeImageRect(boolean isSystem, int sCurrentDeviceType, Context context, String mType, int[] mClockStyleInfo, float w, float h, float right, float bottom, float screenWidth, float screenHeight) {
            super.computeImageRect(isSystem, sCurrentDeviceType, context, mType, mClockStyleInfo, w, h, right, bottom, screenWidth, screenHeight);
            PartRectColorUtils.computeCommonClockStyleRect(isSystem, w, h, right, bottom, screenWidth, screenHeight);
        }

    },
    DOODLE("doodle") {
        @Override
        public void computeImageRect(boolean isSystem, int sCurrentDeviceType, Context context, String mType, int[] mClockStyleInfo, float w, float h, float right, float bottom, float screenWidth, float screenHeight) {
            // DOODLE does not call the base method. It repeats the base steps itself, but computes
            // the status bar rect only when the effect type read with argument 2 is 0.
            int effectType = PartRectColorUtils.getWallpaperEffectType(context, 2);
            if (effectType == 0) {
                PartRectColorUtils.computeCommonStatusBarRect(isSystem, w, h, right, bottom, screenWidth, screenHeight, ClockDesignInfo.STATUS_BAR_DESIGN);
            }
            PartRectColorUtils.computeIconAndFingerPrintRect(isSystem,w,h,right,bottom,screenWidth,screenHeight);
            PartRectColorUtils.computeFullImageRect(w, h, right, bottom);
            PartRectColorUtils.computeCommonClockStyleRect(isSystem, w, h, right, bottom, screenWidth, screenHeight);
        }


    },
    SMART_FRAME("smart_frame") {
        @Override
        public void computeImageRect(boolean isSystem, int sCurrentDeviceType, Context context, String mType, int[] mClockStyleInfo, float w, float h, float right, float bottom, float screenWidth, float screenHeight) {
            super.computeImageRect(isSystem, sCurrentDeviceType, context, mType, mClockStyleInfo, w, h, right, bottom, screenWidth, screenHeight);
            PartRectColorUtils.computeCommonClockStyleRect(isSystem, w, h, right, bottom, screenWidth, screenHeight);
        }

    },
    DEPTH_PETS("depth_pets") {
        @Override
        public void computeImageRect(boolean isSystem, int sCurrentDeviceType, Context context, String mType, int[] mClockStyleInfo, float w, float h, float right, float bottom, float screenWidth, float screenHeight) {
            super.computeImageRect(isSystem, sCurrentDeviceType, context, mType, mClockStyleInfo, w, h, right, bottom, screenWidth, screenHeight);
            PartRectColorUtils.computeCommonClockStyleRect(isSystem, w, h, right, bottom, screenWidth, screenHeight);
        }

    };


    /**
     * Holds the lookup from each constant's type string to the constant for fromType.
     */
    private static final Map<String, RectCalculable> TYPE_CACHE;

    static {
        // An enum's static initializer runs after every constant is built, so values() is complete
        // here. A repeated type string would keep only the last constant.
        TYPE_CACHE = new HashMap<>(values().length);
        for (RectCalculable value : values()) {
            TYPE_CACHE.put(value.getType(), value);
        }
    }

    private final String type;

    RectCalculable(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }


    /**
     * Base step shared by the overrides. It computes the status bar rect with the shared status
     * bar design, then the icon and fingerprint rects, then the full image rect.
     */
    public void computeImageRect(boolean isSystem, int sCurrentDeviceType, Context context, String mType, int[] mClockStyleInfo, float w, float h, float right, float bottom, float screenWidth, float screenHeight) {
        PartRectColorUtils.computeCommonStatusBarRect(isSystem, w, h, right, bottom, screenWidth, screenHeight, ClockDesignInfo.STATUS_BAR_DESIGN);

        PartRectColorUtils.computeIconAndFingerPrintRect(isSystem, w, h, right, bottom, screenWidth, screenHeight);
        PartRectColorUtils.computeFullImageRect(w, h, right, bottom);
    }


    /**
     * A null or empty type, and any unknown type, all resolve to CLASSIC, so callers always get a
     * constant back.
     */
    public static RectCalculable fromType(String type) {
        if (TextUtils.isEmpty(type)) {
            return CLASSIC;
        }
        return TYPE_CACHE.getOrDefault(type, CLASSIC);
    }

    /**
     * Computes the clock rect of the eastern styles.
     *
     * @param right        symmetric horizontal screen margin
     * @param bottom       symmetric vertical screen margin
     */
    private static void computeEasternImageRect(boolean isSystem, int sCurrentDeviceType, int[] mClockStyleInfo,
                                                String mType, float w, float h, float right, float bottom, float screenWidth, float screenHeight) {
        // The drawable size is truncated to whole pixels here, and the style number is the first
        // entry of the style info array.
        int[] clockPosition = computeEasternClockPosition(mType, isSystem, sCurrentDeviceType, mClockStyleInfo[0],
                w, screenWidth, screenHeight, right, bottom,
                (int) (w - right), (int) (h - bottom));
        PartRectColorUtils.setClockStyleRect(isSystem, new Rect(clockPosition[0], clockPosition[1],
                clockPosition[2], clockPosition[3]));
    }

    /**
     * Computes the horizontally centered clock position of classic_max.
     *
     * @param currentWidth (w - right)
     * @param currentHeight:h - bottom
     */
    private static int[] computeClassicMaxClockPosition(boolean isSystem, int sCurrentDeviceType, float w, float screenWidth, float screenHeight,
                                                        float right, float bottom, float currentWidth, float currentHeight) {
        // Passes -1 as the style because CLASSIC_MAX picks its design by device type alone and
        // ignores styleType.
        return centerHorizontallyCalculable("classic_max", isSystem, sCurrentDeviceType, -1,
                w, screenWidth, screenHeight, right, bottom,
                currentWidth, currentHeight);
    }

    /**
     * Constants without their own design return null, and centerHorizontallyCalculable turns that
     * into an empty position array.
     */
    public ClockDesignInfo.ClockDesign getDesignParams(int sCurrentDeviceType, boolean isSystem, int styleType) {
        return null;
    }

    /**
     * Public entry that centers an element using the design of the constant named by type, with
     * clockStyle forwarded as the style number.
     */
    public static int[] computeEasternClockPosition(String type, boolean isSystem, int sCurrentDeviceType, int clockStyle,
                                                    float w, float screenWidth, float screenHeight, float right, float bottom,
                                                    float currentWidth, float currentHeight) {
        return centerHorizontallyCalculable(type, isSystem, sCurrentDeviceType, clockStyle, w, screenWidth, screenHeight, right, bottom, currentWidth, currentHeight);
    }

    /**
     * Alignment codes read by computeMagazineAPosition; values outside 1 to 3 behave like
     * ALIGN_LEFT.
     */
    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_CENTER = 2;
    public static final int ALIGN_RIGHT = 3;

    public static int[] computeMagazineAPosition(String type, boolean isSystem, int sCurrentDeviceType, int clockStyle,
                                                         float w, float h, float screenWidth, float screenHeight,
                                                         float currentWidth, float currentHeight) {
        // The script design is loaded first as the default; it is replaced only when type is
        // exactly "clockStyle".
        float top = 0, height = 0, width = 0;
        width = ClockDesignInfo.MAGAZINE_A_SCRIPT_DESIGN.width;
        height = ClockDesignInfo.MAGAZINE_A_SCRIPT_DESIGN.height;
        top = ClockDesignInfo.MAGAZINE_A_SCRIPT_DESIGN.top;

        if ("clockStyle".equals(type)) {
            width = ClockDesignInfo.MAGAZINE_A_CLOCK_DESIGN.width;
            height = ClockDesignInfo.MAGAZINE_A_CLOCK_DESIGN.height;
            top = ClockDesignInfo.MAGAZINE_A_CLOCK_DESIGN.top;
            // For the clock, only top changes per device (2 for fold, 4 for pad, landscape when
            // isSystem); width and height stay at the base clock design, and type 1 or any other
            // value keeps the base top.
            switch (sCurrentDeviceType) {
                case 1:
                    break;
                case 2://DEVICE_TYPE_FOLD
                    top = isSystem ? ClockDesignInfo.MAGAZINE_A_CLOCK_DESIGN_FOLD_LANDSCAPE.top : ClockDesignInfo.MAGAZINE_A_CLOCK_DESIGN_FOLD.top;
                    break;
                case 4://DEVICE_TYPE_PAD
                    top = isSystem ? ClockDesignInfo.MAGAZINE_A_CLOCK_DESIGN_PAD_LANDSCAPE.top : ClockDesignInfo.MAGAZINE_A_CLOCK_DESIGN_PAD.top;
                    break;
            }
        }

        // Design values are scaled by the drawable to screen ratio. The bottom edge is the scaled
        // top plus the scaled height, truncated, and h is not used in this method.
        float curTop = top * currentHeight / screenHeight;
        int curBottom = (int) (currentHeight * height / screenHeight + curTop);
        float curWidth = (int) (currentWidth * width / screenWidth);
        int left = 0;
        int right = 0;
        // Alignment only moves the rect horizontally, e.g. w = 1080, curWidth = 400 gives 0..400
        // for left, 340..740 for center, and 680..1080 for right.
        switch (clockStyle) {
            case ALIGN_LEFT:
            default:
                left = 0;
                right = (int) curWidth;
                break;
            case ALIGN_CENTER:
                left = (int) ((w - curWidth) / 2);
                right = (int) ((w + curWidth) / 2);
                break;
            case ALIGN_RIGHT:
                left = (int) (w - curWidth);
                right = (int) w;
                break;
        }
        // Returns left, top, right, bottom with no margin offset; MAGAZINE_A adds the bottom/2
        // shift itself afterwards.
        return new int[]{left, (int) curTop, right, curBottom};
    }

    /**
     * Horizontally centered element.
     *
     * @param bottom        symmetric vertical screen margin
     * @param currentWidth :(w - right)
     * @param currentHeight:h - bottom
     */
    private static int[] centerHorizontallyCalculable(String type, boolean isSystem, int sCurrentDeviceType, int clockStyle,
                                                      float w, float screenWidth, float screenHeight, float right, float bottom,
                                                      float currentWidth, float currentHeight) {

        // The design comes from the constant named by type, not from the caller, so the same
        // helper serves CLASSIC_MAX and the eastern styles.
        ClockDesignInfo.ClockDesign design = RectCalculable.fromType(type).getDesignParams(sCurrentDeviceType, isSystem, clockStyle);
        if (design == null) {
            // With no design the result has zero entries, not four.
            return new int[0];
        }
        int[] position = new int[4];
        float top = design.top * currentHeight / screenHeight;
        // Half the bottom margin is added to both the top and bottom edges, shifting the rect down
        // without changing its height, e.g. bottom = 100 moves both edges by 50.
        float immersive = bottom / 2;
        float width = (int) (currentWidth * design.width / screenWidth);
        float height = design.bottom * currentHeight / screenHeight + immersive;
        // The width is centered in the full w, e.g. w = 1080 and a scaled width of 800 give left
        // 140 and right 940; the right edge is left plus width, not w minus left.
        int left = (int) ((w - width) / 2);
        position[0] = left;
        position[1] = (int) (top + immersive);
        position[2] = (int) (left + width);
        position[3] = (int) (height);
        return position;
    }
}

/*
 * Persists one wallpaper's state record per `which` slot as a single XML element whose attributes
 * hold every field, and rebuilds the record from that file. saveMiuiWallpaperData flattens lists
 * and maps into counted, numbered attributes (pathSize with path0, path1, and so on), and
 * getMiuiWallpaperData reads the same attribute names from the wallpaper_data start tag into
 * locals before building one MiuiWallpaperData. Colors depend on three reflection handles on
 * WallpaperColors, resolved once when the class initializes: the writer stores whichever color
 * forms those handles allow, and the reader prefers the full color population, falling back to at
 * most three main colors. Both methods find the file through
 * MiuiWallpaperPathUtils.getWallpaperDataPath(which), so the slot number is the only link between
 * a save and a later load.
 */
package com.miui.miwallpaper.server;

import android.app.WallpaperColors;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Xml;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.miui.miwallpaper.MiuiWallpaperFileUtils;
import com.miui.miwallpaper.MiuiWallpaperManager;
import com.miui.miwallpaper.container.videodepth.PresetDepthUtil;
import com.miui.miwallpaper.linkage.LinkageVideoParam;
import com.miui.miwallpaper.utils.MiuiWallpaperPathUtils;
import com.miui.miwallpaper.utils.SystemSettingUtils;
import com.miui.miwallpaper.utils.WallpaperTypeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import miuix.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Stateless helper: every member is static, and the only shared state is the three final
 * reflection handles, which are read but never reassigned after class initialization.
 */
public class DataXMLUtils {
    private static final String TAG = "MiuiWallpaper-DataXMLUtils";

    /**
     * Doodle flags are written as VAL_DOODLE_ENABLE when on and as an empty string when off; the
     * reader treats any other value, including an absent attribute, as off.
     */
    private static final String KEY_DOODLE = "doodle_enable";
    private static final String KEY_DOODLE_LAST = "doodle_last_enable";
    private static final String VAL_DOODLE_ENABLE = "1";
    /**
     * Blur color used when the blurColors attribute is missing or empty; parseColor reads it as
     * ARGB, which gives black at alpha 0x80.
     */
    public static final String DEFAULT_BLUR_COLOR = "#80000000";

    /**
     * Returns null when the file is missing, or when parsing ends without both a color set and a
     * non-empty type. Each local below starts at the value used when its attribute is absent. A
     * parse exception partway through leaves all later fields at those starting values, and the
     * record is still built if colors and type were already set.
     */
    public static MiuiWallpaperData getMiuiWallpaperData(Context context, int which) {
        String filePath = MiuiWallpaperPathUtils.getWallpaperDataPath(which);
        File file = new File(filePath);
        if (!file.exists()) {
            Log.getFullLogger(context).error(TAG, "getMiuiWallpaperData file not exits");
            return null;
        }
        int colorsCount = 0;
        int colorHints = 1;
        List<String> paths = new ArrayList<>();
        WallpaperColors colors = null;
        String wallpaperType = null;
        String lastWallpaperType = null;
        String content = null;
        boolean loopVideo = false;
        boolean carousel = false;
        ComponentName component = null;
        ComponentName lastComponent = null;
        // Overwritten only by a non-empty blurColors attribute, so older files without it get the
        // default blur color.
        int blurColors = Color.parseColor(DEFAULT_BLUR_COLOR);
        boolean supportDark = true;
        boolean lastSupportDark = true;
        Map<String, Integer> partIsDeep = new HashMap<>();
        Map<String, Map<String, Integer>> partPalette = new HashMap<>();
        boolean enableBlur = false;
        boolean lastBlurState = false;
        int effectId = 0;
        int lastEffectId = 0;
        boolean supportMatting = false;
        boolean lastSupportMatting = false;
        String clockStyleType = null;
        // Cloned so that entries written by index further down never change the shared default
        // array; indices the file does not provide keep their default values.
        int[] clockTypeInfo = MiuiWallpaperManager.DEFAULT_CLOCK_TYPE_INFO.clone();
        boolean wallpaperWideColor = false;
        int originBitmapWidth = 0;
        int originBitmapHeight = 0;
        LinkageVideoParam linkageVideoParam = null;
        LinkageVideoParam lastLinkageVideoParam = null;
        boolean doodleEnable = false;
        boolean doodleLastEnable = false;
        int allKeyFrame = 0, lastAllKeyFrame = 0;
        String lastPendingPkg = null;
        int allColorsCount, colorsPopulation;
        int value;
        // try-with-resources closes the stream on every path; any exception, such as
        // NumberFormatException from a missing required count, ends parsing here and falls through
        // to the null checks below.
        try (FileInputStream input = new FileInputStream(filePath)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(input, "UTF-8");
            int type = parser.getEventType();
            // Walks every event until END_DOCUMENT; only start tags named wallpaper_data carry
            // data, so all other events just reach the next() call at the end of the loop body.
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_DOCUMENT:
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.START_TAG:
                        // All fields are attributes of this one element, so the whole record is
                        // read at this single event.
                        if ("wallpaper_data".equals(parser.getName())) {
                            wallpaperType = parser.getAttributeValue(null, "type");
                            lastWallpaperType = parser.getAttributeValue(null, "last_type");
                            content = parser.getAttributeValue(null, "content");
                            String sLoop = parser.getAttributeValue(null, "loopVideo");
                            loopVideo = Boolean.parseBoolean(sLoop);
                            String sCarousel = parser.getAttributeValue(null, "carousel");
                            carousel = Boolean.parseBoolean(sCarousel);
                            // A gallery type implies carousel only when the carousel attribute is
                            // absent; an explicit "false" stays false.
                            if (sCarousel == null && "gallery".equals(wallpaperType)) {
                                carousel = true;
                            }
                            String componentStr = parser.getAttributeValue(null, "component");
                            // Empty or missing component strings leave the component null; the
                            // writer stores a null component as an empty string, and this check
                            // turns it back into null.
                            if (!TextUtils.isEmpty(componentStr)) {
                                component = ComponentName.unflattenFromString(componentStr);
                            }
                            String lastComponentStr = parser.getAttributeValue(null, "last_component");
                            if (!TextUtils.isEmpty(lastComponentStr)) {
                                lastComponent = ComponentName.unflattenFromString(lastComponentStr);
                            }
                            // pathSize has no fallback: if it is missing, parseInt throws, and
                            // because colors are not parsed yet the method returns null. Indices 0
                            // to pathSize-1 are read as pathN, and a missing pathN adds null to
                            // the list.
                            int pathSize = Integer.parseInt(parser.getAttributeValue(null, "pathSize"));
                            for (int i = 0; i < pathSize; i++) {
                                paths.add(parser.getAttributeValue(null, "path"+i));
                            }
                            // The main color count, the all-colors count and the hints fall back
                            // to 0, 0 and 1 when empty, because the writer omits them when a
                            // reflection handle or the colors are unavailable.
                            String sColorsCount = parser.getAttributeValue(null, "colorsCount");
                            if (!TextUtils.isEmpty(sColorsCount)) {
                                colorsCount = Integer.parseInt(sColorsCount);
                            } else {
                                colorsCount = 0;
                            }
                            String sAllColorsCount = parser.getAttributeValue(null, "allColorsCount");
                            if (!TextUtils.isEmpty(sAllColorsCount)) {
                                allColorsCount = Integer.parseInt(sAllColorsCount);
                            } else {
                                allColorsCount = 0;
                            }
                            String sColorHints = parser.getAttributeValue(null, "colorHints");
                            if (!TextUtils.isEmpty(sColorHints)) {
                                colorHints = Integer.parseInt(sColorHints);
                            } else {
                                colorHints = 1;
                            }
                            // Prefer the full color population; fall back to the main colors only
                            if (allColorsCount > 0 && wallpaperColorsConstructor != null) {
                                // Rebuilds the color-to-population map from allColorsValueN and
                                // allColorsPopulationN pairs, and a repeated color value keeps the
                                // last population. This branch runs only when the reflective
                                // Map-and-int constructor was found at class load.
                                Map<Integer, Integer> map = new HashMap<>(allColorsCount);
                                int colorValue;
                                for (int i = 0; i < allColorsCount; i++) {
                                    colorValue = Integer.parseInt(parser.getAttributeValue(null, "allColorsValue" + i));
                                    colorsPopulation = Integer.parseInt(parser.getAttributeValue(null, "allColorsPopulation" + i));
                                    map.put(colorValue, colorsPopulation);
                                }
                                colors = wallpaperColorsConstructor.newInstance(map, colorHints);
                            } else if (colorsCount > 0) {
                                // Fallback when only main colors were stored: the first three
                                // colorValueN entries become primary, secondary and tertiary, and
                                // later ones are skipped by the break. With colorsCount 1,
                                // secondary and tertiary stay null, which the public
                                // WallpaperColors constructor accepts. If neither count is
                                // positive, colors stays null and the method returns null.
                                Color color;
                                Color primaryColor = null;
                                Color secondaryColor = null;
                                Color tertiaryColor = null;
                                for (int i = 0; i < colorsCount; i++) {
                                    color = Color.valueOf(Integer.parseInt(parser.getAttributeValue(null, "colorValue" + i)));
                                    if (i == 0) {
                                        primaryColor = color;
                                    } else if (i == 1) {
                                        secondaryColor = color;
                                    } else if (i == 2) {
                                        tertiaryColor = color;
                                    } else {
                                        break;
                                    }
                                }
                                colors = new WallpaperColors(primaryColor, secondaryColor, tertiaryColor, colorHints);
                            }
                            String sBlurColors = parser.getAttributeValue(null, "blurColors");
                            if (!TextUtils.isEmpty(sBlurColors)) {
                                blurColors = Integer.parseInt(sBlurColors);
                            }
                            String sSupportDark = parser.getAttributeValue(null, "support_dark");
                            // parseBoolean returns false for null, so a missing support_dark or
                            // last_support_dark reads as false, replacing the true starting value;
                            // the same holds for the other boolean attributes below.
                            supportDark = Boolean.parseBoolean(sSupportDark);
                            String sLastSupportDark = parser.getAttributeValue(null, "last_support_dark");
                            lastSupportDark = Boolean.parseBoolean(sLastSupportDark);
                            // Pairs each partIsDeepValueN key with its isDeepN integer. A missing
                            // or non-positive count reads nothing, and a repeated key keeps the
                            // last value.
                            String sPartIsDeepCount = parser.getAttributeValue(null, "partIsDeepCount");
                            if (!TextUtils.isEmpty(sPartIsDeepCount)) {
                                int partIsDeepCount = Integer.parseInt(sPartIsDeepCount);
                                if (partIsDeepCount > 0) {
                                    String key;
                                    for (int i = 0; i < partIsDeepCount; i++) {
                                        key = parser.getAttributeValue(null, "partIsDeepValue" + i);
                                        partIsDeep.put(key, Integer.parseInt(parser.getAttributeValue(null, "isDeep" + i)));
                                    }
                                }
                            }
                            // Each part N names a slice of one flat color sequence shared by all
                            // parts: paletteColorStartIndexN is the first index and
                            // paletteColorCountN the length. For example, parts with 2 and 3
                            // colors are written with starts 0 and 2, so the second part reads
                            // paletteName2 to paletteName4 and paletteColor2 to paletteColor4.
                            String sPartPaleteCount = parser.getAttributeValue(null, "partPaletteCount");
                            int partPaletteCount = 0;
                            if (!TextUtils.isEmpty(sPartPaleteCount)) {
                                partPaletteCount = Integer.parseInt(sPartPaleteCount);
                            }
                            if (partPaletteCount > 0) {
                                int start, count;
                                String maskValue, sStart, sCount;
                                Map<String, Integer> paletteMap;
                                String colorName;
                                for (int i = 0; i < partPaletteCount; i++) {
                                    maskValue = parser.getAttributeValue(null, "partPaletteValue" + i);
                                    sCount = parser.getAttributeValue(null, "paletteColorCount" + i);
                                    sStart = parser.getAttributeValue(null, "paletteColorStartIndex" + i);
                                    // Fall back to the unindexed count attribute
                                    if (sCount == null) {
                                        // When the per-part count is absent, a single unindexed
                                        // paletteColorCount applies to every part, and a missing
                                        // start index means 0, so each such part reads from
                                        // paletteName0 onward.
                                        sCount = parser.getAttributeValue(null, "paletteColorCount");
                                    }
                                    start = 0;
                                    if (sStart != null) {
                                        start = Integer.parseInt(sStart);
                                    }
                                    // A part whose count is zero or absent is not added to
                                    // partPalette. This matches the writer, which writes the part
                                    // key but no count or start for an empty palette.
                                    count = sCount == null ? 0 : Integer.parseInt(sCount);
                                    if (count > 0) {
                                        paletteMap = new HashMap<>();
                                        for (int j = start; j < start + count; j++) {
                                            colorName = parser.getAttributeValue(null, "paletteName" + j);
                                            value = Integer.parseInt(parser.getAttributeValue(null, "paletteColor" + j));
                                            paletteMap.put(colorName, value);
                                        }
                                        partPalette.put(maskValue, paletteMap);
                                    }
                                }
                            }
                            String sEnableBlur = parser.getAttributeValue(null, "enable_blur");
                            enableBlur = Boolean.parseBoolean(sEnableBlur);
                            String sLastBlurState = parser.getAttributeValue(null, "last_blur_state");
                            lastBlurState = Boolean.parseBoolean(sLastBlurState);
                            String sEffectId = parser.getAttributeValue(null, "effect_id");
                            if (!TextUtils.isEmpty(sEffectId)) {
                                effectId = Integer.parseInt(sEffectId);
                            }
                            String sLastEffectId = parser.getAttributeValue(null, "last_effect_id");
                            if (!TextUtils.isEmpty(sLastEffectId)) {
                                lastEffectId = Integer.parseInt(sLastEffectId);
                            }
                            String sSupportMatting = parser.getAttributeValue(null, "support_matting");
                            supportMatting = Boolean.parseBoolean(sSupportMatting);
                            String sLastMatting = parser.getAttributeValue(null, "last_support_matting");
                            lastSupportMatting = Boolean.parseBoolean(sLastMatting);
                            String sDoodleEnable = parser.getAttributeValue(null, KEY_DOODLE);
                            doodleEnable = VAL_DOODLE_ENABLE.equals(sDoodleEnable);
                            String sDoodleLastEnable = parser.getAttributeValue(null, KEY_DOODLE_LAST);
                            doodleLastEnable = VAL_DOODLE_ENABLE.equals(sDoodleLastEnable);
                            clockStyleType = parser.getAttributeValue(null, "clock_style_type");
                            // clock_type_info_length says how many clock_type_infoN entries to
                            // copy over the cloned defaults; an empty entry keeps the default at
                            // its index.
                            String sClockLength = parser.getAttributeValue(null, "clock_type_info_length");
                            int length = 0;
                            if (!TextUtils.isEmpty(sClockLength)) {
                                length = Integer.parseInt(sClockLength);
                            }
                            String sClock;
                            for (int i = 0; i < length; i++) {
                                sClock = parser.getAttributeValue(null, "clock_type_info" + i);
                                if (!TextUtils.isEmpty(sClock)) {
                                    clockTypeInfo[i] = Integer.parseInt(sClock);
                                }
                            }
                            String sWallpaperWideColor = parser.getAttributeValue(null, "wallpaper_wide_color");
                            wallpaperWideColor = Boolean.parseBoolean(sWallpaperWideColor);
                            // Original bitmap width and height stay 0 when their attributes are
                            // absent or empty.
                            String sOriginWidth = parser.getAttributeValue(null, "origin_bitmap_width");
                            if (!TextUtils.isEmpty(sOriginWidth)) {
                                originBitmapWidth = Integer.parseInt(sOriginWidth);
                            }
                            String sOriginHeight = parser.getAttributeValue(null, "origin_bitmap_height");
                            if (!TextUtils.isEmpty(sOriginHeight)) {
                                originBitmapHeight = Integer.parseInt(sOriginHeight);
                            }
                            // Linkage parameters are stored as Gson JSON text in one attribute.
                            // Malformed JSON (JsonSyntaxException) is logged and leaves the field
                            // null while parsing continues. An absent attribute only logs a
                            // warning, since the writer omits it when the value is null.
                            String linkageJsonStr = parser.getAttributeValue(null, "linkage_param");
                            if (!TextUtils.isEmpty(linkageJsonStr)) {
                                try {
                                    linkageVideoParam = new Gson().fromJson(linkageJsonStr, LinkageVideoParam.class);
                                } catch (JsonSyntaxException e) {
                                    Log.getFullLogger(context).error(TAG, "parse linkageVideoParam fail, linkageJsonStr = " + linkageJsonStr);
                                }
                            } else {
                                Log.getFullLogger(context).warn(TAG, "parse linkageVideoParam empty");
                            }
                            String lastLinkageJsonStr = parser.getAttributeValue(null, "last_linkage_param");
                            if (!TextUtils.isEmpty(lastLinkageJsonStr)) {
                                try {
                                    lastLinkageVideoParam = new Gson().fromJson(lastLinkageJsonStr, LinkageVideoParam.class);
                                } catch (JsonSyntaxException e) {
                                    Log.getFullLogger(context).error(TAG, "parse last_linkage_param fail, linkageJsonStr = " + lastLinkageJsonStr);
                                }
                            } else {
                                Log.getFullLogger(context).warn(TAG, "parse last_linkage_param empty");
                            }
                            // For the default type, the key-frame count is recomputed from preset
                            // data using effectId, and any stored all_key_frame is ignored. This
                            // step must stay after effect_id is parsed in this block. For other
                            // types the stored value is used, and an unparsable one is logged and
                            // leaves 0.
                            if ("default".equals(wallpaperType)) {
                                allKeyFrame = PresetDepthUtil.getDefaultAllKeyFrame(
                                        WallpaperTypeUtils.convertWallpaperType(wallpaperType), effectId);
                            } else {
                                String allFrames = parser.getAttributeValue(null, "all_key_frame");
                                if (!TextUtils.isEmpty(allFrames)) {
                                    try {
                                        allKeyFrame = Integer.parseInt(allFrames);
                                    } catch (Exception e) {
                                        Log.e(TAG, "parse all_key_frame fail, all_key_frame = " + allFrames);
                                    }
                                }
                            }
                            // Unlike all_key_frame, the last key-frame count is always taken from
                            // the file, whatever the type.
                            String lastAllFrames = parser.getAttributeValue(null, "last_all_key_frame");
                            if (!TextUtils.isEmpty(lastAllFrames)) {
                                try {
                                    lastAllKeyFrame = Integer.parseInt(lastAllFrames);
                                } catch (Exception e) {
                                    Log.e(TAG, "parse last_all_key_frame fail, last_all_key_frame = " + lastAllFrames);
                                }
                            }
                            lastPendingPkg = parser.getAttributeValue(null, "lastPendingPkg");
                        }
                        break;
                    default:
                        break;
                }
                type = parser.next();
            }
        } catch (Exception e) {
            Log.getFullLogger(context).error(TAG, "getMiuiWallpaperData fail, which = " + which, e);
        }
        // Colors and a non-empty type are the minimum for a record; every other field may fall
        // back to its starting value.
        if (colors == null || TextUtils.isEmpty(wallpaperType)) {
            Log.getFullLogger(context).error(TAG, "getMiuiWallpaperData fail, colors = " + colors
                                         + ", wallpaperType = " + wallpaperType);
            return null;
        }
        // The change package comes from system settings for this slot, not from the file; the
        // writer never stores it.
        String pkg = SystemSettingUtils.getWallpaperChangePackage(which);
        MiuiWallpaperData data = new MiuiWallpaperData(which, wallpaperType, lastWallpaperType,
                component, lastComponent, colors, paths, content, loopVideo, carousel, blurColors, pkg,
                lastPendingPkg, supportDark, lastSupportDark, partIsDeep, partPalette, enableBlur, effectId,
                lastEffectId, supportMatting, lastSupportMatting, lastBlurState, clockStyleType,
                clockTypeInfo, wallpaperWideColor, originBitmapWidth, originBitmapHeight,
                linkageVideoParam, lastLinkageVideoParam, doodleEnable, doodleLastEnable,  allKeyFrame, lastAllKeyFrame);
        Log.getFullLogger(context).info(TAG, "getMiuiWallpaperData success, data = " + data);
        return data;
    }

    /**
     * Writes the record as one wallpaper_data element, replacing the file's contents. Returns true
     * only after the XML is complete and forced to storage; any exception is logged and yields
     * false. Every field read by getMiuiWallpaperData has a matching attribute here, except the
     * change package.
     */
    public static boolean saveMiuiWallpaperData(Context context, MiuiWallpaperData data) {
        int colorsCount;
        String filePath = MiuiWallpaperPathUtils.getWallpaperDataPath(data.getWhich());
        File file = new File(filePath);
        // A new file is created through the helper with octal permission bits 0644. An existing
        // file has write permission removed for everyone and then granted to the owner only,
        // before it is opened for writing.
        if (!file.exists()) {
            MiuiWallpaperFileUtils.createNewFile(file, 0644);
        } else {
            file.setWritable(false, false);
            file.setWritable(true, true);
        }
        // FileOutputStream without append truncates the existing contents before the new XML is
        // written.
        try (FileOutputStream output = new FileOutputStream(filePath)) {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(output, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "wallpaper_data");
            serializer.attribute(null, "which", String.valueOf(data.getWhich()));
            serializer.attribute(null, "type", data.getWallpaperType());
            // A null last type, component or content is written as an empty string. For
            // components, the reader's isEmpty check turns it back into null, while last_type and
            // content come back as empty strings.
            String lastWallpaperType = data.getLastWallpaperType();
            if (lastWallpaperType == null) {
                lastWallpaperType = "";
            }
            serializer.attribute(null, "last_type", lastWallpaperType);
            ComponentName component = data.getComponent();
            serializer.attribute(null, "component", component == null ? "" : component.flattenToString());
            ComponentName lastComponent = data.getLastComponent();
            serializer.attribute(null, "last_component", lastComponent == null ? "" : lastComponent.flattenToString());
            String content = data.getContent();
            serializer.attribute(null, "content", content == null ? "" : content);
            serializer.attribute(null, "loopVideo", String.valueOf(data.getLoop()));
            serializer.attribute(null, "carousel", String.valueOf(data.getCarousel()));
            // A null path list is stored as pathSize 0, which the reader restores as an empty
            // list.
            List<String> paths = data.getWallpaperPaths();
            if (paths != null) {
                int pathSize = paths.size();
                serializer.attribute(null, "pathSize", String.valueOf(pathSize));
                for (int i = 0; i < pathSize; i++) {
                    serializer.attribute(null, "path"+i, paths.get(i));
                }
            } else {
                serializer.attribute(null, "pathSize", "0");
            }
            WallpaperColors colors = data.getPrimaryColors();
            // Main colors and the full population are written independently, each only when its
            // reflection handle was resolved. If neither handle exists, no count attributes are
            // written and the next load returns null for lack of colors.
            if (colors != null && getMainColors != null) {
                List<Color> mainColors = (List<Color>) getMainColors.invoke(colors);
                if (mainColors != null) {
                    colorsCount = mainColors.size();
                    serializer.attribute(null, "colorsCount", String.valueOf(colorsCount));
                    if (colorsCount > 0) {
                        Color color;
                        for (int i = 0; i < colorsCount; i++) {
                            color = mainColors.get(i);
                            serializer.attribute(null, "colorValue"+i, String.valueOf(color.toArgb()));
                        }
                    }
                }
            }
            if (colors != null && getAllColors != null) {
                // Entries are numbered in the map's iteration order. The index only pairs each
                // color with its population; the reader rebuilds a HashMap, so the order has no
                // meaning there.
                Map<Integer, Integer> map = (Map<Integer, Integer>) getAllColors.invoke(colors);
                if (map != null) {
                    colorsCount = map.size();
                    serializer.attribute(null, "allColorsCount", String.valueOf(colorsCount));
                    if (colorsCount > 0) {
                        Set<Map.Entry<Integer, Integer>> set = map.entrySet();
                        Iterator<Map.Entry<Integer, Integer>> iterator = set.iterator();
                        int index = 0;
                        while (iterator.hasNext()) {
                            Map.Entry<Integer, Integer> entry = iterator.next();
                            serializer.attribute(null, "allColorsValue" + index, String.valueOf(entry.getKey()));
                            serializer.attribute(null, "allColorsPopulation" + index, String.valueOf(entry.getValue()));
                            index++;
                        }
                    }
                }
            }
            // colorHints is written only together with colors; when it is absent, the reader uses
            // 1.
            if (colors != null) {
                serializer.attribute(null, "colorHints", String.valueOf(colors.getColorHints()));
            }
            serializer.attribute(null, "blurColors", String.valueOf(data.getWallpaperBlurColors()));
            serializer.attribute(null, "support_dark", String.valueOf(data.isSupportDark()));
            serializer.attribute(null, "last_support_dark", String.valueOf(data.isLastSupportDark()));
            // Both part maps are dereferenced directly, so the data object must return non-null
            // maps. An empty map writes no count attribute, which the reader treats as zero
            // entries.
            Map<String, Integer> map = data.getPartIsDeep();
            if (!map.isEmpty()) {
                Set<Map.Entry<String, Integer>> set = map.entrySet();
                serializer.attribute(null, "partIsDeepCount", String.valueOf(set.size()));
                Iterator<Map.Entry<String, Integer>> iterator = set.iterator();
                int index = 0;
                while (iterator.hasNext()) {
                    Map.Entry<String, Integer> entry = iterator.next();
                    serializer.attribute(null, "partIsDeepValue" + index, String.valueOf(entry.getKey()));
                    serializer.attribute(null, "isDeep" + index, String.valueOf(entry.getValue()));
                    index++;
                }
            }
            Map<String, Map<String, Integer>> partPaletteMap = data.getPartPalette();
            if (!partPaletteMap.isEmpty()) {
                Set<Map.Entry<String, Map<String, Integer>>> set = partPaletteMap.entrySet();
                serializer.attribute(null, "partPaletteCount", String.valueOf(set.size()));
                Iterator<Map.Entry<String, Map<String, Integer>>> iterator1 = set.iterator();
                int index = 0;
                // Palette colors of all parts share one running index
                int colorIndex = 0;
                // partPaletteValueN is written for every part, but count and start only for
                // non-empty palettes. colorIndex advances only across written colors, so the
                // starts stay contiguous: palettes of sizes 2, 0 and 3 get starts 0, none and 2.
                while (iterator1.hasNext()) {
                    Map.Entry<String, Map<String, Integer>> entry = iterator1.next();
                    serializer.attribute(null, "partPaletteValue" + index, String.valueOf(entry.getKey()));
                    Map<String, Integer> paletteMap = entry.getValue();
                    if (paletteMap != null && !paletteMap.isEmpty()) {
                        serializer.attribute(null, "paletteColorCount" + index, String.valueOf(paletteMap.size()));
                        serializer.attribute(null, "paletteColorStartIndex" + index, String.valueOf(colorIndex));
                        Set<Map.Entry<String, Integer>> paletteSet = paletteMap.entrySet();
                        for (Map.Entry<String, Integer> entry1 : paletteSet) {
                            serializer.attribute(null, "paletteName" + colorIndex, String.valueOf(entry1.getKey()));
                            serializer.attribute(null, "paletteColor" + colorIndex, String.valueOf(entry1.getValue()));
                            colorIndex++;
                        }
                    }
                    index++;
                }
            }
            serializer.attribute(null, "enable_blur", Boolean.toString(data.getBlurState()));
            serializer.attribute(null, "last_blur_state", Boolean.toString(data.getLastBlurState()));
            serializer.attribute(null, "effect_id", String.valueOf(data.getEffectId()));
            serializer.attribute(null, "last_effect_id", String.valueOf(data.getLastEffectId()));
            serializer.attribute(null, "support_matting", String.valueOf(data.getSupportMatting()));
            serializer.attribute(null, "last_support_matting", String.valueOf(data.getLastSupportMatting()));
            serializer.attribute(null, KEY_DOODLE, data.isDoodleEnable() ? VAL_DOODLE_ENABLE : "");
            serializer.attribute(null, KEY_DOODLE_LAST, data.isDoodleLastEnable() ? VAL_DOODLE_ENABLE : "");
            serializer.attribute(null, "clock_style_type", String.valueOf(data.getClockStyleType()));
            // The whole clock array is written with its length, so the reader copies exactly these
            // entries over its defaults.
            int[] clockType = data.getClockTypeInfo();
            int length = clockType.length;
            serializer.attribute(null, "clock_type_info_length", String.valueOf(length));
            for (int i = 0; i < length; i++) {
                serializer.attribute(null, "clock_type_info"+i, String.valueOf(clockType[i]));
            }
            serializer.attribute(null, "wallpaper_wide_color", Boolean.toString(data.getWallpaperWideColor()));
            serializer.attribute(null, "origin_bitmap_width", Integer.toString(data.getOriginBitmapWidth()));
            serializer.attribute(null, "origin_bitmap_height", Integer.toString(data.getOriginBitmapHeight()));
            // Each linkage parameter is turned into JSON with a new Gson instance and omitted when
            // null, which the reader logs as an empty value.
            LinkageVideoParam linkageVideoParam = data.getLinkageVideoParam();
            if (linkageVideoParam != null) {
                String linkageJsonStr = new Gson().toJson(linkageVideoParam);
                serializer.attribute(null, "linkage_param", linkageJsonStr);
            }
            LinkageVideoParam lastLinkageVideoParam = data.getLastLinkageVideoParam();
            if (lastLinkageVideoParam != null) {
                String linkageJsonStr = new Gson().toJson(lastLinkageVideoParam);
                serializer.attribute(null, "last_linkage_param", linkageJsonStr);
            }
            // all_key_frame is always written, but the reader ignores it for the default type and
            // recomputes it from preset data.
            serializer.attribute(null, "all_key_frame", Integer.toString(data.getAllKeyFrame()));
            serializer.attribute(null, "last_all_key_frame", Integer.toString(data.getLastAllKeyFrame()));
            serializer.attribute(null, "lastPendingPkg", data.getLastPendingPkg());
            serializer.endTag(null, "wallpaper_data");
            serializer.endDocument();
            // FileChannel.force(false) pushes the file contents to the storage device before
            // success is logged and returned; file metadata is not forced.
            output.getChannel().force(false);
            Log.getFullLogger(context).info(TAG, "saveMiuiWallpaperData success, data = " + data);
            return true;
        } catch (Exception e) {
            Log.getFullLogger(context).error(TAG, "saveMiuiWallpaperData fail, data = " + data, e);
        }
        return false;
    }

    // WallpaperColors members that are not public API, looked up by reflection
    private static final Method getMainColors = getMethod("getMainColors");
    /**
     * These handles are set in the static initializer, before either public method can run. A
     * handle stays null if its lookup fails, which sends both save and load down their fallback
     * paths.
     */
    private static final Method getAllColors = getMethod("getAllColors");
    private static final Constructor<WallpaperColors> wallpaperColorsConstructor = getWallpaperColorsConstructor();

    /**
     * Looks up a public no-argument WallpaperColors method by name. A failure is logged to logcat
     * and returns null instead of throwing, so class initialization still completes.
     */
    private static Method getMethod(String name) {
        try {
            return WallpaperColors.class.getMethod(name);
        } catch (Exception e) {
            Log.getLogcatLogger().error(TAG, "getMethod fail, method = " + name, e);
        }
        return null;
    }

    /**
     * Looks up the public WallpaperColors constructor that takes a Map and an int, which the
     * reader uses to rebuild colors from stored populations. Returns null after logging if the
     * constructor is not found.
     */
    private static Constructor<WallpaperColors> getWallpaperColorsConstructor() {
        try {
            return WallpaperColors.class.getConstructor(Map.class, int.class);
        }catch (Exception e) {
            Log.getLogcatLogger().error(TAG, "getWallpaperColorsConstructor fail", e);
        }
        return null;
    }
}

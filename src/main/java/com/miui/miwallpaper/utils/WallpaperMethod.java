/*
 * Holds string keys: four method names and two extra names, where EXTRA_DEFAULT_EFFECT_ID and
 * EXTRA_SUBJECT_PATH match the getDefaultEffectId and getSubjectPath methods.
 */
package com.miui.miwallpaper.utils;

public class WallpaperMethod {
    public static final String EXTRA_DEFAULT_EFFECT_ID = "defaultEffectId";
    public static final String EXTRA_SUBJECT_PATH = "subjectPath";

    public static final String METHOD_GET_ALL_KEY_FRAME = "getAllKeyFrame";
    public static final String METHOD_GET_VIDEO_LOOP = "getVideoLoop";
    public static final String METHOD_GET_DEFAULT_EFFECT_ID = "getDefaultEffectId";
    public static final String METHOD_GET_SUBJECT_PATH = "getSubjectPath";
}

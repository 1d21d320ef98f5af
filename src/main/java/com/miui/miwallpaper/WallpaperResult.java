package com.miui.miwallpaper;

/**
 * Result codes for wallpaper operations. 0 is success, 1xxx codes are general failures, and 2xxx
 * codes are remote view and preview failures.
 */
public class WallpaperResult {

    /**
     * result ok.
     */
    public static final int RESULT_OK = 0;

    /**
     * change effect fail.
     */
    public static final int RESULT_CHANGE_EFFECT_FAIL = 1001;

    /**
     * service not ready.
     */
    public static final int RESULT_SERVICE_NOT_READY = 1002;

    /**
     * other exception, used for failures that no more specific code covers.
     */
    public static final int RESULT_OTHER_EXCEPTION = 1003;

    /**
     * parameter invalid.
     */
    public static final int RESULT_PARAM_INVALID = 1004;

    /**
     * file copy fail.
     */
    public static final int RESULT_FILE_COPY_FAIL = 1005;

    /**
     * the wallpaper feature not support.
     */
    public static final int RESULT_FEATURE_NOT_SUPPORT = 1006;

    /**
     * read preview file fail.
     */
    public static final int RESULT_READ_PREVIEW_FILE_FAIL = 1007;

    /**
     * dispatch change fail.
     */
    public static final int RESULT_DISPATCH_CHANGE_FAIL = 1008;

    /**
     * wallpaper path empty.
     */
    public static final int RESULT_WALLPAPER_PATH_EMPTY = 1009;

    /**
     * remote view add to systemui fail.
     */
    public static final int RESULT_REMOTE_VIEW_TO_SYSTEMUI_FAIL = 2001;

    /**
     * remote view add to wallpaper fail.
     */
    public static final int RESULT_REMOTE_VIEW_TO_WALLPAPER_FAIL = 2002;

    /**
     * proxy null fail.
     */
    public static final int RESULT_PROXY_NULL = 2003;

    /**
     * remove view fail for wallpaper not ready.
     */
    public static final int RESULT_REMOVE_VIEW_FAIL_FOR_NOT_READY = 2004;

    /**
     * tmp data null.
     */
    public static final int RESULT_TMP_DATA_NULL = 2005;

    /**
     * preview path error.
     */
    public static final int RESULT_PREVIEW_PATH_ERROR = 2006;
}

/*
 * Carries preset video settings that Gson fills from a JSON config, exposed read-only through
 * getters.
 */
package com.miui.miwallpaper.container.sensor.module;

public class PresetVideoInfo {
    private String smallPreviewPath;
    private String previewPath;
    private String originPath;
    private int videoFrameCount;
    private int smallScreenFrameCount;
    private int frameRate;
    private int stiffness;

    public String getSmallPreviewPath() {
        return smallPreviewPath;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public String getOriginPath() {
        return originPath;
    }

    public int getVideoFrameCount() {
        return videoFrameCount;
    }

    public int getSmallScreenFrameCount() {
        return smallScreenFrameCount;
    }

    /**
     * A stiffness of 0, which is also the value when the JSON leaves the field out, is reported as
     * 10.
     */
    public int getStiffness() {
        return stiffness == 0 ? 10 : stiffness;
    }

    public int getRate() {
        return frameRate;
    }

    /**
     * Integer division truncates the result, so 150 frames at a rate of 60 gives 2.
     */
    public long getDuration() {
        return videoFrameCount / frameRate;
    }
}

/*
 * Gson fills these fields by name from the chosen JSON entry, using the keys cmf, subjectPath,
 * previewPath, videoPath and allKeyFrame. Keys missing from the JSON leave a string null or the
 * count zero. The getters only read, and toString prints subjectPath under the label "subject".
 */
package com.miui.miwallpaper.container.videodepth;

public class PresetDepthVideo {
    private String cmf;
    private String subjectPath;
    private String previewPath;
    private String videoPath;
    private int allKeyFrame;

    public String getCmf() {
        return cmf;
    }

    public String getSubjectPath() {
        return subjectPath;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public int getAllKeyFrame() {
        return allKeyFrame;
    }

    @Override
    public String toString() {
        return "PresetDepthVideo{" +
                "cmf='" + cmf + '\'' +
                ", subject='" + subjectPath + '\'' +
                ", previewPath='" + previewPath + '\'' +
                ", videoPath='" + videoPath + '\'' +
                ", allKeyFrame=" + allKeyFrame +
                '}';
    }
}

/*
 * Stand-in for the theme app's super-wallpaper summary with a preview (the other app's
 * Parcelable data, not served): the summary's fields plus the preview icon.
 */
package com.android.thememanager.settings.superwallpaper.activity.data;

import android.graphics.drawable.Icon;
import android.os.Parcel;

public class SuperWallpaperPreviewSummaryData extends SuperWallpaperSummaryData {
    public Icon preview;

    public SuperWallpaperPreviewSummaryData() {
    }

    protected SuperWallpaperPreviewSummaryData(Parcel in) {
        super(in);
        preview = in.readTypedObject(Icon.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedObject(preview, flags);
    }

    public static final Creator<SuperWallpaperPreviewSummaryData> CREATOR = new Creator<>() {
        @Override
        public SuperWallpaperPreviewSummaryData createFromParcel(Parcel in) {
            return new SuperWallpaperPreviewSummaryData(in);
        }

        @Override
        public SuperWallpaperPreviewSummaryData[] newArray(int size) {
            return new SuperWallpaperPreviewSummaryData[size];
        }
    };
}

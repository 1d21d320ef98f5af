/*
 * Stand-in for the theme app's super-wallpaper summary (the other app's Parcelable data, not
 * served): the fields that SuperWallpaperResourceProvider sets, written to and read from a Parcel.
 */
package com.android.thememanager.settings.superwallpaper.activity.data;

import android.graphics.drawable.Icon;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a super-wallpaper summary, with its nested landscape and place data, across a Parcel.
 * Each Parcel constructor reads the fields in exactly the order its writeToParcel writes them, so
 * any field added, removed or moved in one must change the same way in the other. Icons and nested
 * objects go through typed-object calls, which pass null through, and arrays through typed-array
 * calls, where a null array reads back as null.
 */
public class SuperWallpaperSummaryData implements Parcelable {
    public String id;
    public String title;
    public String summaries;
    public String packageName;
    public String completePackageName;
    public Icon banner;
    public int deskPositionCount;
    public float aodClockPositionX;
    public float aodClockPositionY;
    public float aodDualClockPositionXAnchorRight;
    public float aodDualClockPositionY;
    public boolean isCanPreview;
    public boolean hasCompleteInstall;
    public SuperWallpaperLandData landData;

    public SuperWallpaperSummaryData() {
    }

    protected SuperWallpaperSummaryData(Parcel in) {
        id = in.readString();
        title = in.readString();
        summaries = in.readString();
        packageName = in.readString();
        completePackageName = in.readString();
        banner = in.readTypedObject(Icon.CREATOR);
        deskPositionCount = in.readInt();
        aodClockPositionX = in.readFloat();
        aodClockPositionY = in.readFloat();
        aodDualClockPositionXAnchorRight = in.readFloat();
        aodDualClockPositionY = in.readFloat();
        isCanPreview = in.readBoolean();
        hasCompleteInstall = in.readBoolean();
        landData = in.readTypedObject(SuperWallpaperLandData.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(summaries);
        dest.writeString(packageName);
        dest.writeString(completePackageName);
        dest.writeTypedObject(banner, flags);
        dest.writeInt(deskPositionCount);
        dest.writeFloat(aodClockPositionX);
        dest.writeFloat(aodClockPositionY);
        dest.writeFloat(aodDualClockPositionXAnchorRight);
        dest.writeFloat(aodDualClockPositionY);
        dest.writeBoolean(isCanPreview);
        dest.writeBoolean(hasCompleteInstall);
        dest.writeTypedObject(landData, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SuperWallpaperSummaryData> CREATOR = new Creator<>() {
        @Override
        public SuperWallpaperSummaryData createFromParcel(Parcel in) {
            return new SuperWallpaperSummaryData(in);
        }

        @Override
        public SuperWallpaperSummaryData[] newArray(int size) {
            return new SuperWallpaperSummaryData[size];
        }
    };

    public static class SuperWallpaperLandData implements Parcelable {
        public Icon lockscreenSmallPreview;
        public Icon lockscreenSmallPreviewDark;
        public Icon aodSmallPreview;
        public Icon aodSmallPreviewDark;
        public Icon[] landLightBanners;
        public Icon[] landDarkBanners;
        public LandPositionData[] landPositionData;

        public SuperWallpaperLandData() {
        }

        protected SuperWallpaperLandData(Parcel in) {
            lockscreenSmallPreview = in.readTypedObject(Icon.CREATOR);
            lockscreenSmallPreviewDark = in.readTypedObject(Icon.CREATOR);
            aodSmallPreview = in.readTypedObject(Icon.CREATOR);
            aodSmallPreviewDark = in.readTypedObject(Icon.CREATOR);
            landLightBanners = in.createTypedArray(Icon.CREATOR);
            landDarkBanners = in.createTypedArray(Icon.CREATOR);
            landPositionData = in.createTypedArray(LandPositionData.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedObject(lockscreenSmallPreview, flags);
            dest.writeTypedObject(lockscreenSmallPreviewDark, flags);
            dest.writeTypedObject(aodSmallPreview, flags);
            dest.writeTypedObject(aodSmallPreviewDark, flags);
            dest.writeTypedArray(landLightBanners, flags);
            dest.writeTypedArray(landDarkBanners, flags);
            dest.writeTypedArray(landPositionData, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<SuperWallpaperLandData> CREATOR = new Creator<>() {
            @Override
            public SuperWallpaperLandData createFromParcel(Parcel in) {
                return new SuperWallpaperLandData(in);
            }

            @Override
            public SuperWallpaperLandData[] newArray(int size) {
                return new SuperWallpaperLandData[size];
            }
        };

        public static class LandPositionData implements Parcelable {
            public String view_height;
            public String coordinate_longitude;
            public String coordinate_latitude;
            public String position_title;
            public String position_content;

            public LandPositionData() {
            }

            protected LandPositionData(Parcel in) {
                view_height = in.readString();
                coordinate_longitude = in.readString();
                coordinate_latitude = in.readString();
                position_title = in.readString();
                position_content = in.readString();
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(view_height);
                dest.writeString(coordinate_longitude);
                dest.writeString(coordinate_latitude);
                dest.writeString(position_title);
                dest.writeString(position_content);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            public static final Creator<LandPositionData> CREATOR = new Creator<>() {
                @Override
                public LandPositionData createFromParcel(Parcel in) {
                    return new LandPositionData(in);
                }

                @Override
                public LandPositionData[] newArray(int size) {
                    return new LandPositionData[size];
                }
            };
        }
    }
}

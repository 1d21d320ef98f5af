/*
 * Parcelable holder of six animation parameters: stiffness, two frame counts, an animation type
 * string, a factor and a duration. One constructor sets them directly; the other restores them
 * from a Parcel in the same order writeToParcel writes them, and CREATOR uses it to rebuild
 * instances on the receiving side. Setters allow changes after construction, and isValidParams
 * checks only that the two frame counts and the duration are not negative.
 */
package com.miui.miwallpaper.sensor;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class SensorParams implements Parcelable {


    private final String TAG = "SensorParams";

    private int stiffness;
    private int largeFrameCount;
    private int smallFrameCount;
    private String animType;
    private float factor;
    private int duration;

    /**
     * Reads must match writeToParcel's order exactly (int, int, int, String, float, int);
     * reordering either side shifts every later value into the wrong field.
     */
    protected SensorParams(Parcel in) {
        stiffness = in.readInt();
        largeFrameCount = in.readInt();
        smallFrameCount = in.readInt();
        animType = in.readString();
        factor = in.readFloat();
        duration = in.readInt();
    }

    public static final Creator<SensorParams> CREATOR = new Creator<SensorParams>() {
        @Override
        public SensorParams createFromParcel(Parcel in) {
            return new SensorParams(in);
        }

        @Override
        public SensorParams[] newArray(int size) {
            return new SensorParams[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The argument order differs from the field order: animType comes first here.
     */
    public SensorParams(String animType,int stiffness, int largeFrameCount, int smallFrameCount, float factor, int duration) {
        this.stiffness = stiffness;
        this.largeFrameCount = largeFrameCount;
        this.smallFrameCount = smallFrameCount;
        this.animType = animType;
        this.factor = factor;
        this.duration = duration;
    }

    public int getStiffness() {
        return stiffness;
    }

    public void setStiffness(int stiffness) {
        this.stiffness = stiffness;
    }

    public int getLargeFrameCount() {
        return largeFrameCount;
    }

    public void setLargeFrameCount(int largeFrameCount) {
        this.largeFrameCount = largeFrameCount;
    }

    public int getSmallFrameCount() {
        return smallFrameCount;
    }

    public void setSmallFrameCount(int smallFrameCount) {
        this.smallFrameCount = smallFrameCount;
    }

    public String getAnimType() {
        return animType;
    }

    public void setAnimType(String animType) {
        this.animType = animType;
    }

    public float getFactor() {
        return factor;
    }

    /**
     * Takes an int although the field is a float, so this setter cannot store a fractional factor;
     * 2 is stored as 2.0f.
     */
    public void setFactor(int factor) {
        this.factor = factor;
    }

    /**
     * Widens the int field to long; the matching setter still takes an int.
     */
    public long getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isValidParams() {
        Log.d(TAG, "isValid: largeFrameCount: "+largeFrameCount+" ,smallFrameCount: "+smallFrameCount+" ," +
                "duration: "+duration);
        // Zero passes and any negative value fails; stiffness, factor and animType are not
        // checked. Example: frame counts 10 and 0 with duration 300 are valid, while duration -1
        // makes the result false.
        if (largeFrameCount >= 0 && smallFrameCount >= 0 && duration >= 0) {
            return true;
        } else {
            return false;
        }

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(stiffness);
        dest.writeInt(largeFrameCount);
        dest.writeInt(smallFrameCount);
        dest.writeString(animType);
        dest.writeFloat(factor);
        dest.writeInt(duration);
    }

    @Override
    public String toString() {
        return "SensorParams{" +
                "stiffness=" + stiffness +
                ", largeFrameCount=" + largeFrameCount +
                ", smallFrameCount=" + smallFrameCount +
                ", animType='" + animType + '\'' +
                ", factor=" + factor +
                ", duration=" + duration +
                '}';
    }
}

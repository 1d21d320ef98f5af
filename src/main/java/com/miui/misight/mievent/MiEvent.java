package com.miui.misight.mievent;

import android.util.Log;

import java.io.PrintWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one event's parameters as a JSON object. Adding the same key twice keeps the last value,
 * and every add method returns this so calls can be chained.
 */
public class MiEvent {

    private int mEventId;
    private JSONObject mMiEvent;
    private long mTimestamp;
    private long mTraceId;

    /**
     * The timestamp is taken at construction, not when the event is read or sent.
     */
    public MiEvent(int i) {
        this.mMiEvent = new JSONObject();
        this.mEventId = i;
        this.mTimestamp = System.currentTimeMillis();
    }

    public int getEventId() {
        return this.mEventId;
    }

    /**
     * A JSONException, such as for a null key, is logged and swallowed, and the event comes back
     * without that key.
     */
    public MiEvent addInt(String str, int i) {
        try {
            this.mMiEvent.put(str, i);
        } catch (JSONException e) {
            printStackTrace(e);
        }
        return this;
    }

    public MiEvent addShort(String str, short s) {
        try {
            this.mMiEvent.put(str, (int) s);
        } catch (JSONException e) {
            printStackTrace(e);
        }
        return this;
    }

    public MiEvent addLong(String str, long j) {
        try {
            this.mMiEvent.put(str, j);
        } catch (JSONException e) {
            printStackTrace(e);
        }
        return this;
    }

    /**
     * The float is widened to double, so 0.1f is stored as 0.10000000149011612. JSONObject rejects
     * NaN or infinity, and the key is left out.
     */
    public MiEvent addFloat(String str, float f) {
        try {
            this.mMiEvent.put(str, (double) f);
        } catch (JSONException e) {
            printStackTrace(e);
        }
        return this;
    }

    public MiEvent addBool(String str, boolean z) {
        try {
            this.mMiEvent.put(str, z);
        } catch (JSONException e) {
            printStackTrace(e);
        }
        return this;
    }

    public MiEvent addStr(String str, String str2) {
        try {
            this.mMiEvent.put(str, (Object) str2);
        } catch (JSONException e) {
            printStackTrace(e);
        }
        return this;
    }

    /**
     * A null child is ignored and no key is written.
     */
    public MiEvent addMiEvent(String str, MiEvent miEvent) {
        if (miEvent == null) {
            return this;
        }
        try {
            this.mMiEvent.put(str, miEvent.mMiEvent);
        } catch (JSONException e) {
            printStackTrace(e);
        }
        return this;
    }

    /**
     * The array must not be null. Only JSONException is caught, so a null array throws out of the
     * method.
     */
    public MiEvent addIntArray(String str, int[] iArr) {
        try {
            JSONArray jSONArray = new JSONArray();
            for (int i : iArr)
                jSONArray.put(i);
            this.mMiEvent.put(str, jSONArray);
        } catch (JSONException e) {
            printStackTrace(e);
        }
        return this;
    }

    public MiEvent addShortArray(String str, short[] sArr) {
        try {
            JSONArray jSONArray = new JSONArray();
            for (short s : sArr)
                jSONArray.put(s);
            this.mMiEvent.put(str, jSONArray);
        } catch (JSONException e) {
            printStackTrace(e);
        }
        return this;
    }

    public MiEvent addLongArray(String str, long[] jArr) {
        try {
            JSONArray jSONArray = new JSONArray();
            for (long j : jArr)
                jSONArray.put(j);
            this.mMiEvent.put(str, jSONArray);
        } catch (JSONException e) {
            printStackTrace(e);
        }
        return this;
    }

    public MiEvent addFloatArray(String str, float[] fArr) {
        try {
            JSONArray jSONArray = new JSONArray();
            // One NaN or infinite element ends the loop, and the whole key is dropped.
            for (float f : fArr)
                jSONArray.put((double) f);
            this.mMiEvent.put(str, jSONArray);
        } catch (JSONException e) {
            printStackTrace(e);
        }
        return this;
    }

    public MiEvent addBoolArray(String str, boolean[] zArr) {
        try {
            JSONArray jSONArray = new JSONArray();
            for (boolean z : zArr)
                jSONArray.put(z);
            this.mMiEvent.put(str, jSONArray);
        } catch (JSONException e) {
            printStackTrace(e);
        }
        return this;
    }

    public MiEvent addStrArray(String str, String[] strArr) {
        try {
            JSONArray jSONArray = new JSONArray();
            for (String str2 : strArr)
                jSONArray.put(str2);
            this.mMiEvent.put(str, jSONArray);
        } catch (JSONException e) {
            printStackTrace(e);
        }
        return this;
    }

    public MiEvent addMiEventArray(String str, MiEvent[] miEventArr) {
        try {
            JSONArray jSONArray = new JSONArray();
            for (MiEvent miEvent : miEventArr) {
                // Null entries are skipped, so the stored array can be shorter than the input.
                if (miEvent != null)
                    jSONArray.put(miEvent.mMiEvent);
            }
            this.mMiEvent.put(str, jSONArray);
        } catch (JSONException e) {
            printStackTrace(e);
        }
        return this;
    }

    private void printStackTrace(Exception e) {
        // Logs the method name from the second frame of the exception's own trace, then prints the
        // full trace.
        Log.e("MiSightSdkMiSight:", e.getStackTrace()[1].getMethodName() + " add param Error.");
        e.printStackTrace();
    }

    /**
     * Only the added parameters are serialised. The event id and timestamp are not part of this
     * string.
     */
    public String getMiEventStr() {
        JSONObject jSONObject = this.mMiEvent;
        if (jSONObject == null)
            return null;
        return jSONObject.toString();
    }

    public void dump(PrintWriter printWriter) {
        printWriter.println("EventID: " + this.mEventId);
        printWriter.println("paras: ");
        printWriter.println(getMiEventStr());
    }
}

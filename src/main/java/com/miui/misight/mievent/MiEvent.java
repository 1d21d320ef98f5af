/*
 * Collects named parameters for one event into a JSON object and turns them into text. A caller
 * creates it with an event id, which also stamps the creation time, then chains add calls. Each
 * add call puts one key and returns the same instance. The result is read through getMiEventStr or
 * dump. JSON errors inside any add call are caught and logged, so a bad value leaves that key out
 * instead of breaking the chain; other exceptions are not caught. Nested events are stored as
 * their inner JSON object, so an event can hold other events or arrays of them.
 */
package com.miui.misight.mievent;

import android.util.Log;

import java.io.PrintWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiEvent {

    private int mEventId;
    /**
     * Holds every added parameter; adding a key that is already present replaces its earlier
     * value, so the last add for a key wins.
     */
    private JSONObject mMiEvent;
    private long mTimestamp;
    private long mTraceId;

    public MiEvent(int eventId) {
        this.mMiEvent = new JSONObject();
        this.mEventId = eventId;
        // Wall-clock milliseconds at construction, not at the time the event is turned into text.
        this.mTimestamp = System.currentTimeMillis();
    }

    public int getEventId() {
        return this.mEventId;
    }

    public MiEvent addInt(String key, int value) {
        try {
            this.mMiEvent.put(key, value);
        } catch (JSONException e) {
            printStackTrace(e);
        }
        return this;
    }

    public MiEvent addShort(String key, short value) {
        try {
            this.mMiEvent.put(key, value);
        } catch (JSONException e) {
            printStackTrace(e);
        }
        return this;
    }

    public MiEvent addLong(String key, long value) {
        try {
            this.mMiEvent.put(key, value);
        } catch (JSONException e) {
            printStackTrace(e);
        }
        return this;
    }

    /**
     * The float is widened to double for the JSON put, which rejects NaN and infinite numbers with
     * a JSONException; that case is logged and the key is skipped.
     */
    public MiEvent addFloat(String key, float value) {
        try {
            this.mMiEvent.put(key, value);
        } catch (JSONException e) {
            printStackTrace(e);
        }
        return this;
    }

    public MiEvent addBool(String key, boolean value) {
        try {
            this.mMiEvent.put(key, value);
        } catch (JSONException e) {
            printStackTrace(e);
        }
        return this;
    }

    public MiEvent addStr(String key, String value) {
        try {
            this.mMiEvent.put(key, value);
        } catch (JSONException e) {
            printStackTrace(e);
        }
        return this;
    }

    /**
     * A null child adds nothing and leaves the key unset; otherwise the child's JSON object is
     * nested under the key.
     */
    public MiEvent addMiEvent(String key, MiEvent miEvent) {
        if (miEvent == null) {
            return this;
        }
        try {
            this.mMiEvent.put(key, miEvent.mMiEvent);
        } catch (JSONException e) {
            printStackTrace(e);
        }
        return this;
    }

    /**
     * Like each array method below, this builds the whole JSONArray before attaching it under the
     * key; a null array throws NullPointerException from the loop, which the JSONException handler
     * does not catch.
     */
    public MiEvent addIntArray(String key, int[] values) {
        try {
            JSONArray jSONArray = new JSONArray();
            for (int value : values)
                jSONArray.put(value);
            this.mMiEvent.put(key, jSONArray);
        } catch (JSONException e) {
            printStackTrace(e);
        }
        return this;
    }

    public MiEvent addShortArray(String key, short[] values) {
        try {
            JSONArray jSONArray = new JSONArray();
            for (short value : values)
                jSONArray.put(value);
            this.mMiEvent.put(key, jSONArray);
        } catch (JSONException e) {
            printStackTrace(e);
        }
        return this;
    }

    public MiEvent addLongArray(String key, long[] values) {
        try {
            JSONArray jSONArray = new JSONArray();
            for (long value : values)
                jSONArray.put(value);
            this.mMiEvent.put(key, jSONArray);
        } catch (JSONException e) {
            printStackTrace(e);
        }
        return this;
    }

    /**
     * A NaN or infinite element makes the element put throw midway; because the array is attached
     * only after the loop, the whole key is then left out.
     */
    public MiEvent addFloatArray(String key, float[] values) {
        try {
            JSONArray jSONArray = new JSONArray();
            for (float value : values)
                jSONArray.put(value);
            this.mMiEvent.put(key, jSONArray);
        } catch (JSONException e) {
            printStackTrace(e);
        }
        return this;
    }

    public MiEvent addBoolArray(String key, boolean[] values) {
        try {
            JSONArray jSONArray = new JSONArray();
            for (boolean value : values)
                jSONArray.put(value);
            this.mMiEvent.put(key, jSONArray);
        } catch (JSONException e) {
            printStackTrace(e);
        }
        return this;
    }

    public MiEvent addStrArray(String key, String[] values) {
        try {
            JSONArray jSONArray = new JSONArray();
            for (String value : values)
                jSONArray.put(value);
            this.mMiEvent.put(key, jSONArray);
        } catch (JSONException e) {
            printStackTrace(e);
        }
        return this;
    }

    /**
     * Null entries are skipped, so the stored array can be shorter than the input; for example
     * three events with one null give a two-element array.
     */
    public MiEvent addMiEventArray(String key, MiEvent[] values) {
        try {
            JSONArray jSONArray = new JSONArray();
            for (MiEvent miEvent : values) {
                if (miEvent != null)
                    jSONArray.put(miEvent.mMiEvent);
            }
            this.mMiEvent.put(key, jSONArray);
        } catch (JSONException e) {
            printStackTrace(e);
        }
        return this;
    }

    private void printStackTrace(Exception e) {
        // Logs the method name taken from the second frame of the exception's stack trace, then
        // prints the full trace to standard error.
        Log.e("MiSightSdkMiSight:", e.getStackTrace()[1].getMethodName() + " add param Error.");
        e.printStackTrace();
    }

    /**
     * Returns only the parameters as compact JSON text, without the event id or timestamp; dump
     * prints the id on its own line first.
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

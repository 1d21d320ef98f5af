/*
 * Tracks whether a foldable device is unfolded (large screen) and passes fold and hinge-angle
 * events on to registered listeners. The constructor reads the initial state from a system
 * setting, then registers a display fold listener with the window manager service through
 * reflection. Fold callbacks update the volatile flag and notify a copy of the listener set.
 * Callers register the hinge-angle sensor separately, and its readings are forwarded only while
 * the device is unfolded. A separate set of active listeners drives a wallpaper-visibility
 * setting, which is true whenever that set is non-empty.
 */
package com.miui.miwallpaper.manager;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.IDisplayFoldListener;

import com.miui.maml.util.ReflectionHelper;
import com.miui.miwallpaper.utils.SystemSettingUtils;

import java.util.HashSet;
import java.util.Set;

import miuix.util.Log;

public class FoldManager {

    private final String TAG = "MiuiWallpaper-FoldManager";

    private final SensorManager mSensorManager;

    private Context mContext;

    /**
     * Listeners currently reported active; only its emptiness matters, deciding the visibility
     * value written in reportListenerActive.
     */
    private final Set<FoldStatusChangeListener> mActiveListeners = new HashSet<>();

    /**
     * Receivers of fold and angle callbacks; add, remove and the snapshot all lock on this set
     * itself.
     */
    private final HashSet<FoldStatusChangeListener> mStatusChangeListeners = new HashSet<>();

    /**
     * True when unfolded; volatile because the fold callback writes it while sensor callbacks and
     * isLargeScreenMode read it.
     */
    private volatile boolean mIsLargeScreenMode;

    /**
     * Holds registerListener's result, so a failed registration stays false and a later call tries
     * again.
     */
    private volatile boolean mHasRegisterAngelListener;

    private final SensorEventListener mAngelSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // For the hinge angle sensor, values[0] is the hinge angle in degrees.
            float angle = event.values[0];
            Log.getFullLogger(mContext).info(TAG, "foldX onSensorChanged angel = " + angle);
            // Readings are still logged while folded but are not passed to listeners.
            if (!mIsLargeScreenMode) {
                return;
            }
            for (FoldStatusChangeListener mStatusChangeListener : mStatusChangeListeners) {
                mStatusChangeListener.onAngelChange(angle);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.getFullLogger(mContext).info(TAG, "foldX onAccuracyChanged, accuracy = " + accuracy);
        }
    };

    private final IDisplayFoldListener mDisplayFoldListener = new IDisplayFoldListener.Stub() {
        @Override
        public void onDisplayFoldChanged(int displayId, boolean folded) throws RemoteException {
            Log.getFullLogger(mContext).info(TAG, "foldX onDisplayFoldChanged displayId = " + displayId + ", folded = " + folded);
            // Unfolded means large screen, so the flag is the inverse of folded.
            mIsLargeScreenMode = !folded;
            // Iterates a copy so listeners added or removed during notification cannot disturb the
            // loop.
            for (FoldStatusChangeListener mFoldStatusChangeListener : snapshotStatusChangeListeners()) {
                mFoldStatusChangeListener.onFoldDisplayChanged(mIsLargeScreenMode);
            }
        }
    };

    /**
     * Copies under the same lock that add and remove use.
     */
    private FoldStatusChangeListener[] snapshotStatusChangeListeners() {
        synchronized (mStatusChangeListeners) {
            return mStatusChangeListeners.toArray(new FoldStatusChangeListener[0]);
        }
    }

    public FoldManager(Context context) {
        mContext = context;
        // Seeded before registration so isLargeScreenMode has a value before the first fold
        // callback arrives.
        mIsLargeScreenMode = SystemSettingUtils.isLargeScreen(mContext);
        mSensorManager = mContext.getSystemService(SensorManager.class);
        registerDisplayFoldListener();
    }

    public boolean isLargeScreenMode() {
        return mIsLargeScreenMode;
    }

    public void addFoldStatusChangeListener(FoldStatusChangeListener listener) {
        synchronized (mStatusChangeListeners) {
            mStatusChangeListeners.add(listener);
        }
    }

    public void removeFoldStatusChangeListener(FoldStatusChangeListener listener) {
        synchronized (mStatusChangeListeners) {
            mStatusChangeListeners.remove(listener);
        }
    }

    /**
     * Null is ignored without touching the setting. Example: A active gives {A}, written true; B
     * active gives {A,B}, true; A inactive gives {B}, still true; B inactive gives {}, written
     * false. A repeated active report leaves the set unchanged.
     */
    public void reportListenerActive(FoldStatusChangeListener listener, boolean active) {
        if (listener == null) {
            return;
        }

        if (active && !mActiveListeners.contains(listener)) {
            mActiveListeners.add(listener);
        } else if (!active) {
            mActiveListeners.remove(listener);
        }

        // Written on every non-null call, even when the set did not change.
        SystemSettingUtils.setWallpaperVisibleChange(mContext, !mActiveListeners.isEmpty());
    }

    public void registerAngelSensorListener() {
        // Prevents registering the same listener twice.
        if (mHasRegisterAngelListener) {
            Log.getFullLogger(mContext).error(TAG, "registerAngelSensorListener mHasRegisterAngelListener");
            return;
        }
        if (mSensorManager == null) {
            Log.getFullLogger(mContext).error(TAG, "getSystemService SensorManager is null");
            return;
        }
        // Sensor type 36: hinge angle sensor
        Sensor sensor = mSensorManager.getDefaultSensor(36, false);
        if (sensor == null) {
            Log.getFullLogger(mContext).error(TAG, "SensorManager getDefaultSensor AngelSensor is null");
            return;
        }
        // Sampling period given in microseconds
        mHasRegisterAngelListener = mSensorManager.registerListener(mAngelSensorEventListener, sensor, 16);
        Log.getFullLogger(mContext).info(TAG, "SensorManager registerAngelSensorListener result = " + mHasRegisterAngelListener);
    }

    public void unRegisterAngelSensorListener() {
        Log.getFullLogger(mContext).info(TAG, "SensorManager unregisterListener, state = " + mHasRegisterAngelListener);
        if (mSensorManager == null || !mHasRegisterAngelListener) {
            return;
        }
        // Cleared before unregistering so a later registerAngelSensorListener call registers
        // again.
        mHasRegisterAngelListener = false;
        mSensorManager.unregisterListener(mAngelSensorEventListener);
    }

    /**
     * Gets the "window" binder from ServiceManager.getService, wraps it with
     * IWindowManager.Stub.asInterface, then passes mDisplayFoldListener to
     * registerDisplayFoldListener. Any failure is logged and swallowed, which leaves
     * mIsLargeScreenMode at its constructor value.
     */
    private void registerDisplayFoldListener() {
        try {
            Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            IBinder iBinder = (IBinder) ReflectionHelper.invokeObject(serviceManager, null,
                    "getService", new Class[]{String.class}, "window");
            Class<?> stub = Class.forName("android.view.IWindowManager$Stub");
            Object wms = ReflectionHelper.invokeObject(stub, null, "asInterface",
                    new Class[]{IBinder.class}, iBinder);
            Class<?> windowManager = Class.forName("android.view.IWindowManager");
            ReflectionHelper.invoke(windowManager, wms, "registerDisplayFoldListener",
                    new Class[]{IDisplayFoldListener.class}, mDisplayFoldListener);
        } catch (Exception e) {
            Log.getFullLogger(mContext).error(TAG, "reflect error while get registerDisplayFoldListener", e);
        }
    }

    /**
     * Uses the same lookup as registration and must pass the same mDisplayFoldListener instance
     * for the window manager to match it.
     */
    public void unRegisterDisplayFoldListener() {
        try {
            Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            IBinder iBinder = (IBinder) ReflectionHelper.invokeObject(serviceManager, null,
                    "getService", new Class[]{String.class}, "window");
            Class<?> stub = Class.forName("android.view.IWindowManager$Stub");
            Object wms = ReflectionHelper.invokeObject(stub, null, "asInterface",
                    new Class[]{IBinder.class}, iBinder);
            Class<?> windowManager = Class.forName("android.view.IWindowManager");
            ReflectionHelper.invoke(windowManager, wms, "unregisterDisplayFoldListener",
                    new Class[]{IDisplayFoldListener.class}, mDisplayFoldListener);
        } catch (Exception e) {
            Log.getFullLogger(mContext).error(TAG, "reflect error while get unregisterDisplayFoldListener", e);
        }
    }

    /**
     * onAngelChange fires only while unfolded; onFoldDisplayChanged receives true when the device
     * becomes unfolded.
     */
    public interface FoldStatusChangeListener {
        void onAngelChange(float angle);

        void onFoldDisplayChanged(boolean isLargeDisplay);
    }
}

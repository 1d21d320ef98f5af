/*
 * Reports user activity to PowerManager from sensor angle updates, limited to one report per three
 * seconds and only for an angle change above 5. A reference-counted singleton owns a worker
 * thread: getInstance starts it and counts callers, and quit stops it when the last caller leaves.
 * Messages sent to the handler carry the angle as a Float in obj.
 */
package com.miui.miwallpaper.container.sensor;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import com.miui.maml.util.ReflectionHelper;

public class UserActivityReportHandler extends Handler {

    private static final String TAG = "UserActivityReportHandler";

    private static final int REPORT_INTERVAL = 3000;

    private final PowerManager mPowerManager;

    private long mLastUserActivity;

    private float mLastReportAngel;

    private static HandlerThread sWorkerThread;

    private static volatile UserActivityReportHandler sInstance;

    /**
     * Number of getInstance calls not yet matched by quit; changed only while holding the class
     * lock.
     */
    private static int sRef;

    public static synchronized UserActivityReportHandler getInstance(Context context) {
        if (sInstance == null) {
            synchronized (UserActivityReportHandler.class) {
                if (sInstance == null) {
                    sWorkerThread = new HandlerThread("UserActivityReportHandler-");
                    sWorkerThread.start();
                    sInstance = new UserActivityReportHandler(context);
                }
            }
        }
        sRef++;
        return sInstance;
    }

    public UserActivityReportHandler(Context context) {
        // Needs sWorkerThread already started, which getInstance ensures before constructing.
        super(sWorkerThread.getLooper());
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        // The cast sits outside the try, so an obj that is not a Float is not caught here.
        float angel = (Float) msg.obj;
        try {
            long now = SystemClock.uptimeMillis();
            // With the last report at uptime 10000 and angle 30, a message at 13500 with angle 36
            // reports (3500 > 3000, 6 > 5); one at 13000 is skipped, since 3000 is not above the
            // interval.
            if (now - mLastUserActivity > REPORT_INTERVAL
                    && Math.abs(mLastReportAngel - angel) > 5) {
                // Called through reflection with a timestamp 200 ms in the past and false as the
                // second argument.
                ReflectionHelper.invoke(PowerManager.class, mPowerManager, "userActivity",
                        new Class[] { long.class, boolean.class }, now - 200, false);
                mLastUserActivity = now;
                mLastReportAngel = angel;
                Log.d(TAG, "userActivity uptimeMillis: " + 2 + now);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void quit() {
        synchronized (UserActivityReportHandler.class) {
            // Only the last caller stops the thread; the next getInstance then creates a fresh
            // thread and instance.
            if (--sRef == 0) {
                sWorkerThread.quit();
                sInstance = null;
            }
        }
    }
}

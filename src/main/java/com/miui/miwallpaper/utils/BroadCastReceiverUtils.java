/*
 * Turns the ACTION_USER_UNLOCKED broadcast into a one-time callback. The receiver is registered on
 * the application context. On its first delivery it logs, unregisters itself and then calls the
 * hook with that same context.
 */
package com.miui.miwallpaper.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BroadCastReceiverUtils {
    private static final String TAG = "MiuiWallpaper-BroadCastReceiverUtils";

    public interface IUserUnlockBroadCast {
        void userUnlockNotify(Context context);
    }

    /**
     * Calls the hook once, when the user is unlocked; the receiver then unregisters itself.
     */
    public static void registerUserUnlockedReceiver(Context context, IUserUnlockBroadCast broadCast) {
        // Register and unregister both use this context, so the receiver is removed from the same
        // context it was added to.
        Context appContext = context.getApplicationContext();
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                LogXKt.i(TAG, "user unlocked, notify " + broadCast);
                // Unregistering before calling the hook keeps later unlock broadcasts from
                // reaching it.
                appContext.unregisterReceiver(this);
                broadCast.userUnlockNotify(appContext);
            }
        }, new IntentFilter(Intent.ACTION_USER_UNLOCKED));
    }
}

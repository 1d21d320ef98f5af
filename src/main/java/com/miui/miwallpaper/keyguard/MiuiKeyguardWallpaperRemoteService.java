/*
 * Bound service that exposes a binder stub whose methods each forward directly to the
 * WallpaperServiceController singleton. onCreate builds the stub and then seeds the controller
 * with the current keyguard-locked and screen-interactive states, so the controller matches the
 * device state before any client calls in. Every client that binds receives the same stub
 * instance.
 */
package com.miui.miwallpaper.keyguard;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;

import com.miui.miwallpaper.IMiuiKeyguardWallpaperCallback;
import com.miui.miwallpaper.manager.WallpaperServiceController;

import miuix.util.Log;

public class MiuiKeyguardWallpaperRemoteService extends Service {

    private static final String TAG = "MiuiWallpaper-MiuiKeyguardWallpaperRemoteService";
    /**
     * Created in onCreate, which the platform runs before onBind, so onBind hands out this one
     * instance.
     */
    private IMiuiKeyguardWallpaperServiceStub mBinderStub;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.getFullLogger(this).info(TAG, "onCreate...");
        mBinderStub = new IMiuiKeyguardWallpaperServiceStub();
        try {
            KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
            boolean isKeyguardLocked = keyguardManager.isKeyguardLocked();
            PowerManager powerManager = getSystemService(PowerManager.class);
            boolean isInteractive = powerManager.isInteractive();
            // The keyguard state is sent before the screen state. If the first call or a service
            // lookup throws, the second call is skipped and the error is only logged.
            mBinderStub.updateKeyguardWallpaperState(isKeyguardLocked);
            mBinderStub.showWallpaperScreenOnAnim(isInteractive);
        } catch (Exception e) {
            Log.getFullLogger(this).error(TAG, "mBinderStub.updateKeyguardWallpaperState fail", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinderStub;
    }

    @Override
    public void onDestroy() {
        Log.getFullLogger(this).info(TAG, "onDestroy...");
        super.onDestroy();
    }

    /**
     * Fetches the controller once at construction. Calls from other processes arrive on binder
     * threads, so the controller methods are reached from those threads rather than the main
     * thread.
     */
    public static class IMiuiKeyguardWallpaperServiceStub extends IMiuiKeyguardWallpaperService.Stub {

        private final WallpaperServiceController mWallpaperServiceController;

        public IMiuiKeyguardWallpaperServiceStub() {
            mWallpaperServiceController = WallpaperServiceController.getInstance();
        }

        @Override
        public void bindSystemUIProxy(IMiuiKeyguardWallpaperCallback callback) throws RemoteException {
            mWallpaperServiceController.bindSystemUIProxy(callback);
        }

        @Override
        public void showWallpaperScreenOnAnim(boolean isScreenOn) throws RemoteException {
            mWallpaperServiceController.showWallpaperScreenOnAnim(isScreenOn);
        }

        @Override
        public void updateKeyguardWallpaperState(boolean active) throws RemoteException {
           mWallpaperServiceController.updateKeyguardWallpaperState(active);
        }

        @Override
        public void updateKeyguardWallpaperRatio(float maxRatio, long startTime) throws RemoteException {
            // Passes both values on unchanged; this stub checks neither the ratio range nor the
            // start time.
            mWallpaperServiceController.updateKeyguardWallpaperRatio(maxRatio, startTime);
        }

        @Override
        public void showWallpaperUnlockAnim() throws RemoteException {
            mWallpaperServiceController.showWallpaperUnlockAnim();
        }
    }
}

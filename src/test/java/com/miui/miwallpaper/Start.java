package com.miui.miwallpaper;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: Robolectric boots the app as Android does (the Application from the manifest
 * runs its onCreate), then each service and provider that the manifest declares is started the
 * way the system starts it, and what each reports is printed.
 * Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        print("application: " + app.getClass().getName());
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS);
        for (ServiceInfo s : info.services) {
            Class<?> cls = load(s.name);
            if (cls == null) {
                continue;
            }
            Service service = Robolectric.buildService(cls.asSubclass(Service.class),
                    new Intent().setComponent(new ComponentName(app, s.name))).create().get();
            if (service instanceof WallpaperService wallpaperService) {
                startEngine(s.name, wallpaperService.onCreateEngine());
            } else {
                print("service " + s.name + ": onBind -> " + service.onBind(new Intent()));
            }
            idle();
        }
        for (ProviderInfo p : info.providers) {
            Class<?> cls = load(p.name);
            if (cls != null) {
                ContentProvider provider = Robolectric.setupContentProvider(
                        cls.asSubclass(ContentProvider.class), p.authority);
                print("provider " + p.name + " (" + p.authority + "): " + provider);
            }
        }
    }

    /** Drives an engine through the callbacks the system calls when it shows a wallpaper. */
    private static void startEngine(String name, WallpaperService.Engine engine) {
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, 1, 1080, 2400);
        engine.onSurfaceRedrawNeeded(holder);
        engine.onVisibilityChanged(true);
        engine.onOffsetsChanged(0.5f, 0f, 0.5f, 0f, 540, 0);
        idle();
        print("wallpaper service " + name + ": engine " + engine.getClass().getName());
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            print(name + ": not in the build yet");
            return null;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String line) {
        System.out.println("[start] " + line);
    }
}

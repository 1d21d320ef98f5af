package com.miui.miwallpaper;

import android.app.Application;
import android.app.Service;
import android.app.WallpaperColors;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Binder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: Robolectric boots the app as Android does (the Application from the manifest
 * runs its onCreate), then each service and provider that the manifest declares is started the
 * way the system starts it, and what each reports is printed, the app's log included.
 * Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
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
                WallpaperService.Engine engine = showEngine(wallpaperService, 1);
                print("wallpaper service " + s.name + ": engine " + engine);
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

    /**
     * Attaches an engine the way the system does (through the service's binder), then drives it
     * through the surface, visibility and offset callbacks the system calls to show it.
     */
    public static WallpaperService.Engine showEngine(WallpaperService service, int which)
            throws Exception {
        IWallpaperEngine[] attached = new IWallpaperEngine[1];
        IWallpaperService binder = IWallpaperService.Stub.asInterface(
                service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)));
        binder.attach(new IWallpaperConnection.Stub() {
            @Override
            public void attachEngine(IWallpaperEngine engine, int displayId) {
                attached[0] = engine;
            }

            @Override
            public void engineShown(IWallpaperEngine engine) {
            }

            @Override
            public ParcelFileDescriptor setWallpaper(String name) {
                return null;
            }

            @Override
            public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) {
            }

            @Override
            public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors,
                    int displayId) {
            }
        }, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, false, 1080, 2400, new Rect(),
                Display.DEFAULT_DISPLAY, which, null);
        idle();
        Field field = attached[0].getClass().getDeclaredField("mEngine");
        field.setAccessible(true);
        WallpaperService.Engine engine = (WallpaperService.Engine) field.get(attached[0]);
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, 1, 1080, 2400);
        engine.onSurfaceRedrawNeeded(holder);
        attached[0].setVisibility(true);
        engine.onOffsetsChanged(0.5f, 0f, 0.5f, 0f, 540, 0);
        idle();
        return engine;
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            print(name + ": not in the build yet");
            return null;
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String line) {
        System.out.println("[start] " + line);
    }
}

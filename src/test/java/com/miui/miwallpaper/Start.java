package com.miui.miwallpaper;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;

import com.miui.miwallpaper.wallpaperservice.MiuiKeyguardPictorialWallpaper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * The app's start: Robolectric boots the app as Android does (the Application from the manifest
 * runs its onCreate). Wallpapers given as input are applied through the app's binder, as another
 * app applies them; then each service and provider that the manifest declares is started the way
 * the system starts it, and what each reports is printed, the app's log included.
 * Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 *      [-Dhome=FILE [-DhomeType=TYPE]] [-Dlock=FILE [-DlockType=TYPE]] [-Dtheme.root=DIR]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @BeforeClass
    public static void device() throws Exception {
        AppHost.device();
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application app = AppHost.app();
        print("application: " + app.getClass().getName());
        apply(1, "home");
        apply(2, "lock");
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS);
        for (ServiceInfo s : info.services) {
            Class<? extends Service> cls = Class.forName(s.name).asSubclass(Service.class);
            Service service = Robolectric.buildService(cls).create().get();
            if (service instanceof WallpaperService wallpaperService) {
                int which = service instanceof MiuiKeyguardPictorialWallpaper ? 2 : 1;
                WallpaperService.Engine engine = AppHost.showEngine(wallpaperService, which);
                print("wallpaper service " + s.name + ": engine " + engine.getClass().getName()
                        + engineService(engine));
            } else {
                print("service " + s.name + ": onBind -> " + service.onBind(new Intent()));
            }
            AppHost.idle();
        }
        for (ProviderInfo p : info.providers) {
            ContentProvider provider = Robolectric.setupContentProvider(
                    Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
            print("provider " + p.name + " (content://" + p.authority + "): " + provider);
        }
        IMiuiWallpaperManagerService manager = AppHost.wallpaperManager(
                android.Manifest.permission.SET_WALLPAPER, "hyper.permission.READ_WALLPAPER");
        print("home type " + manager.getMiuiWallpaperType(1) + ", lock type "
                + manager.getMiuiWallpaperType(2));
    }

    private static void apply(int which, String name) throws Exception {
        String path = System.getProperty(name);
        if (path != null && !path.isEmpty()) {
            String type = System.getProperty(name + "Type", "image");
            AppHost.applyWallpaper(which, type, new File(path), new Bundle());
            AppHost.settle(1000);
            print("applied " + type + " " + path + " as " + name);
        }
    }

    /** The engine that a wallpaper engine of this app hands its work to, if it has one. */
    private static String engineService(Object engine) {
        try {
            return " -> " + AppHost.field(engine, "mEngineService").getClass().getName();
        } catch (Exception e) {
            return "";
        }
    }

    private static void print(String line) {
        System.out.println("[start] " + line);
    }
}

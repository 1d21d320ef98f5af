package com.miui.miwallpaper;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;

import com.google.gson.Gson;
import com.miui.miwallpaper.container.sensor.module.PresetVideoInfo;
import com.miui.miwallpaper.container.sensor.module.PresetVideoUtils;
import com.miui.miwallpaper.keyguard.IMiuiKeyguardWallpaperService;
import com.miui.miwallpaper.keyguard.MiuiKeyguardWallpaperRemoteService;
import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.server.MiuiWallPaperControllerService;
import com.miui.miwallpaper.wallpaperservice.LinkWallpaperPreview;
import com.miui.miwallpaper.wallpaperservice.MiuiKeyguardPictorialWallpaper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The app's start: Robolectric boots the app as Android does (the Application from the manifest
 * runs its onCreate). Wallpapers given as input are applied through the app's binder, as another
 * app applies them; then each service and provider that the manifest declares is started the way
 * the system starts it, and what each reports is printed, the app's log included.
 * Then the jobs that other apps and the system drive run: a controller command if one is given,
 * effect changes through the binder, the keyguard's screen-off / screen-on / unlock, and a call to
 * each provider.
 * A video wallpaper is given as its video and preview image (FILE.mp4,FILE.jpg); a linkage video
 * to preview as -Dpreview=FILE.mp4 and its params (JSON), which the preview service reads from the
 * settings, and is then sent the wake, unlock and sleep commands.
 * Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 *      [-Dhome=FILE[,FILE] [-DhomeType=TYPE]] [-Dlock=FILE[,FILE] [-DlockType=TYPE]]
 *      [-Dpreview=FILE -DpreviewParam=JSON] [-DhomeEffect=ID]
 *      [-DlockEffect=ID] [-Dcommand=COMMAND -Dwhich=WHICH -Dcaller=PACKAGE] [-Dtheme.root=DIR]
 *      [-DsensorPreset=FILE.json] (a fold device with that preset sensor wallpaper config)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaHost.Extractor.class)
public class Start {

    @BeforeClass
    public static void device() throws Exception {
        AppHost.device();
        String preset = System.getProperty("sensorPreset");
        if (preset != null) {
            // A fold device, with the preset sensor wallpaper config its system image holds.
            ShadowSystemProperties.override("ro.product.fold_type", "fold");
            Field field = PresetVideoUtils.class.getDeclaredField("sPresetVideoInfo");
            field.setAccessible(true);
            field.set(null, new Gson().fromJson(
                    Files.readString(new File(preset).toPath()), PresetVideoInfo.class));
        }
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application app = AppHost.app();
        print("application: " + app.getClass().getName());
        apply(1, "home");
        apply(2, "lock");
        String preview = System.getProperty("preview");
        if (preview != null) {
            MediaHost.register(new File(preview));
            Settings.Secure.putString(app.getContentResolver(), "link_preview_video_path", preview);
            Settings.Secure.putString(app.getContentResolver(), "linkage_video_preview_param",
                    System.getProperty("previewParam"));
        }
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
                if (preview != null && service instanceof LinkWallpaperPreview) {
                    for (String action : new String[]{"action_lock", "action_desk", "action_aod"}) {
                        engine.onCommand(action, 0, 0, 0, null, false);
                        AppHost.settle(1000);
                        print("preview command " + action);
                    }
                }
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
        drive();
    }

    /** The jobs that other apps and the system drive, each with what it gives back. */
    private static void drive() throws Exception {
        IMiuiWallpaperManagerService manager = AppHost.wallpaperManager(
                android.Manifest.permission.SET_WALLPAPER, "hyper.permission.READ_WALLPAPER");
        String command = System.getProperty("command");
        if (command != null) {
            int which = Integer.getInteger("which", 1);
            String caller = System.getProperty("caller", "com.example.wallpaper");
            Robolectric.buildService(MiuiWallPaperControllerService.class).create().get()
                    .onStartCommand(new Intent().putExtra("command", command)
                            .putExtra("which_wallpaper", which)
                            .putExtra("calling_package", caller), 0, 1);
            AppHost.settle(1000);
            print("command " + command + " for " + which + " from " + caller);
        }
        for (int which = 1; which <= 2; which++) {
            String effect = System.getProperty(which == 1 ? "homeEffect" : "lockEffect");
            if (effect != null) {
                Bundle info = new Bundle();
                info.putInt("effect_id", Integer.parseInt(effect));
                manager.changeMiuiWallpaperInfo(which, info);
                AppHost.settle(1000);
                print("effect " + effect + " for " + which);
            }
        }
        print("home type " + manager.getMiuiWallpaperType(1) + ", lock type "
                + manager.getMiuiWallpaperType(2) + ", home effect " + manager.getEffectId(1)
                + ", lock effect " + manager.getEffectId(2) + ", sdk "
                + manager.getMiuiWallpaperSdkVersion());

        IMiuiKeyguardWallpaperService keyguard = IMiuiKeyguardWallpaperService.Stub.asInterface(
                Robolectric.buildService(MiuiKeyguardWallpaperRemoteService.class).create().get()
                        .onBind(new Intent()));
        WallpaperServiceController controller = WallpaperServiceController.getInstance();
        keyguard.updateKeyguardWallpaperState(true);
        keyguard.showWallpaperScreenOnAnim(false);
        AppHost.settle(500);
        print("keyguard: screen off -> locked " + controller.isKeyguardLocked() + ", screen on "
                + controller.isScreenOn());
        keyguard.showWallpaperScreenOnAnim(true);
        keyguard.showWallpaperUnlockAnim();
        keyguard.updateKeyguardWallpaperState(false);
        AppHost.settle(1500);
        print("keyguard: screen on, unlock -> locked " + controller.isKeyguardLocked()
                + ", screen on " + controller.isScreenOn());

        ContentResolver resolver = AppHost.app().getContentResolver();
        print("content://com.miui.superwallpaper.wallpaper GET_SUPPORT_SUPER_WALLPAPER -> "
                + resolver.call(Uri.parse("content://com.miui.superwallpaper.wallpaper"),
                        "GET_SUPPORT_SUPER_WALLPAPER", null, null));
        Bundle catalogue = resolver.call(Uri.parse("content://com.miui.superwallpaper.resource"),
                "METHOD_GET_SUPER_WALLPAPER_RESOURCE", "ARG_GET_SUPER_WALLPAPER_ALL_RESOURCE", null);
        Parcelable[] all = catalogue == null ? null
                : catalogue.getParcelableArray("result_super_wallpaper_data");
        print("content://com.miui.superwallpaper.resource catalogue -> "
                + (all == null ? "none" : all.length + " super wallpapers"));
        try (Cursor cursor = resolver.query(Uri.parse("content://com.miui.superwallpaper.search"),
                null, null, null, null)) {
            print("content://com.miui.superwallpaper.search -> "
                    + (cursor == null ? "none" : cursor.getCount() + " rows"));
        }
        print("content://com.miui.miwallpaper.wallpaper getLockWallpaperInfo (com.android.systemui) -> "
                + AppHost.callProvider("com.android.systemui", "com.miui.miwallpaper.wallpaper",
                        "getLockWallpaperInfo", null, null));
    }

    private static void apply(int which, String name) throws Exception {
        String path = System.getProperty(name);
        if (path != null && !path.isEmpty()) {
            String type = System.getProperty(name + "Type", "image");
            AppHost.applyWallpaper(which, type, new Bundle(),
                    Arrays.stream(path.split(",")).map(File::new).toArray(File[]::new));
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

/*
 * Exercises the wallpaper controller service and the manager binder. setWallpaper3 hands out file
 * paths without touching stored data. The clear_wallpaper and update_wallpaper commands go through
 * onStartCommand. Foreign callers are refused reads unless they hold the read permission or come
 * from a listed package. Listeners hear only changes to their own which, and a listener that
 * throws DeadObjectException is dropped. Calling pid and uid are faked through ShadowBinder, so
 * each test must leave them reset.
 */
package com.miui.miwallpaper.server;

import android.Manifest;
import android.app.ActivityManager;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.provider.Settings;

import com.miui.miwallpaper.AppHost;
import com.miui.miwallpaper.IMiuiWallpaperManagerCallback;
import com.miui.miwallpaper.IMiuiWallpaperManagerService;
import com.miui.miwallpaper.MiuiWallpaperManager;
import com.miui.miwallpaper.utils.MiuiWallpaperPathUtils;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** onStartCommand and the binder that onBind returns. */
@RunWith(RobolectricTestRunner.class)
public class MiuiWallPaperControllerServiceTest {

    /**
     * The read permission that tests grant or deny on the application shadow to switch read access
     * for a foreign caller.
     */
    private static final String READ_WALLPAPER = "hyper.permission.READ_WALLPAPER";

    @BeforeClass
    public static void device() throws Exception {
        AppHost.device();
    }

    @After
    public void callerIsThisProcess() {
        // Puts the calling pid and uid back to this process; callersWithoutThePermissionAreRefused
        // sets them to another app's, and later tests would otherwise be refused.
        ShadowBinder.reset();
    }

    @Test
    public void setWallpaper3GivesTheFilesToWrite() throws Exception {
        IMiuiWallpaperManagerService manager = AppHost.wallpaperManager(Manifest.permission.SET_WALLPAPER);
        // Kept to check, by identity, that setWallpaper3 leaves the lock data object in place.
        MiuiWallpaperData before = MiuiWallpaperManagerService.getInstance().getMiuiWallpaperData(2);

        // The result maps each which to the file paths to write; an image on the lock screen
        // (which 2) gets the single lock_wallpaper.jpg under DIR_MI_WALLPAPER.
        Map<?, ?> paths = manager.setWallpaper3(2, "image",
                MiuiWallpaperManager.DEFAULT_WALLPAPER_COMPONENT, new ArrayList<>(), new Bundle());

        assertEquals(Map.of(2, List.of(MiuiWallpaperPathUtils.DIR_MI_WALLPAPER + "lock_wallpaper.jpg")),
                paths);
        // Nothing changes until the file is written.
        assertSame(before, MiuiWallpaperManagerService.getInstance().getMiuiWallpaperData(2));
        // A sensor wallpaper needs a foldable device.
        assertNull(manager.setWallpaper3(1, "sensor", null, new ArrayList<>(), new Bundle()));
    }

    @Test
    public void clearWallpaperCommandResetsTheLockOfAnotherApp() throws Exception {
        // A lock image is applied first so that the clear command has something to reset.
        AppHost.applyWallpaper(2, "image", AppHost.jpeg(108, 240, Color.BLUE), new Bundle());
        AppHost.settle(500);

        // With com.miui.aod as caller the lock stays image; with com.example it becomes default,
        // and the caller is recorded in the Secure setting wallpaper_changed_2.
        startCommand("clear_wallpaper", 2, "com.miui.aod");
        assertEquals("image", lockType());

        startCommand("clear_wallpaper", 2, "com.example");
        assertEquals("default", lockType());
        assertEquals("com.example",
                Settings.Secure.getString(AppHost.app().getContentResolver(), "wallpaper_changed_2"));
    }

    @Test
    public void updateWallpaperCommandTakesTheSystemWallpaperOnceWritten() throws Exception {
        Bitmap system = Bitmap.createBitmap(108, 240, Bitmap.Config.ARGB_8888);
        system.eraseColor(Color.GREEN);
        // The third argument, true, is allowBackup; the green bitmap becomes the system's home
        // wallpaper.
        WallpaperManager.getInstance(AppHost.app()).setBitmap(system, null, true,
                WallpaperManager.FLAG_SYSTEM);

        // The command alone does not commit. Only after the image path is reported closed and
        // settled is home image, with com.example pending.
        startCommand("update_wallpaper", 1, "com.example");
        AppHost.fileClosed(new File(MiuiWallpaperPathUtils.getImageWallpaperPath(1)));
        AppHost.settle(500);

        MiuiWallpaperData home = MiuiWallpaperManagerService.getInstance().getMiuiWallpaperData(1);
        assertEquals("image", home.getWallpaperType());
        assertEquals("com.example", home.getPendingPackage());
        int color = home.getPrimaryColors(false, false).getPrimaryColor().toArgb();
        // The margins of 240 and 16 leave room for encoding error on the pure green source.
        assertTrue(Color.green(color) > 240 && Color.red(color) < 16);
    }

    @Test
    public void callersWithoutThePermissionAreRefused() throws Exception {
        // With both permissions denied, even this process's own setWallpaper3 call gets null.
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.SET_WALLPAPER, READ_WALLPAPER);
        IMiuiWallpaperManagerService manager = AppHost.wallpaperManager();
        assertNull(manager.setWallpaper3(1, "image", null, new ArrayList<>(), new Bundle()));

        // Another app's process: reading needs the read permission or a listed package.
        ActivityManager.RunningAppProcessInfo systemUi =
                new ActivityManager.RunningAppProcessInfo("com.android.systemui", 4001, null);
        ActivityManager.RunningAppProcessInfo other =
                new ActivityManager.RunningAppProcessInfo("com.example", 4002, null);
        // The calling pid is mapped to a process name through this list, so 4001 and 4002 must
        // match the later setCallingPid calls.
        shadowOf(AppHost.app().getSystemService(ActivityManager.class))
                .setProcesses(List.of(systemUi, other));
        // The call now comes from com.example's pid and uid; without READ_WALLPAPER both reads
        // give null.
        ShadowBinder.setCallingPid(4002);
        ShadowBinder.setCallingUid(installedApp("com.example", 10002));
        assertNull(manager.getMiuiWallpaperType(1));
        assertNull(manager.getWallpaperInfo(1, "getDefaultEffectId", null));
        // Granting the permission alone is enough for the same caller to read the type and a
        // defaultEffectId.
        shadowOf(AppHost.app()).grantPermissions(READ_WALLPAPER);
        assertNotNull(manager.getMiuiWallpaperType(1));
        assertTrue(manager.getWallpaperInfo(1, "getDefaultEffectId", null)
                .containsKey("defaultEffectId"));
        shadowOf(AppHost.app()).denyPermissions(READ_WALLPAPER);
        // systemui is served with the permission denied, by its package alone.
        ShadowBinder.setCallingPid(4001);
        ShadowBinder.setCallingUid(installedApp("com.android.systemui", 10001));
        assertNotNull(manager.getMiuiWallpaperType(1));
    }

    @Test
    public void listenersHearTheirWhichAndDeadOnesAreDropped() throws Exception {
        IMiuiWallpaperManagerService manager = AppHost.wallpaperManager(Manifest.permission.SET_WALLPAPER);
        List<String> heard = new ArrayList<>();
        // The home listener throws on its first call. The lock listener (which 2) must never hear
        // a home change.
        manager.registerWallpaperChangeListener(new Listener(heard, "dead", true), 1, "com.example");
        manager.registerWallpaperChangeListener(new Listener(heard, "lock", false), 2, "com.example");
        Bundle effect = new Bundle();
        effect.putInt("effect_id", 0);

        manager.changeMiuiWallpaperInfo(1, effect);
        AppHost.idle();
        manager.changeMiuiWallpaperInfo(1, effect);
        AppHost.idle();

        // Two home changes give a single "dead 1": the listener that threw was removed before the
        // second change.
        assertEquals(List.of("dead 1"), heard);
    }

    /** Installs another app's package under uid, as the uid its binder calls come from. */
    private static int installedApp(String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The uid on ApplicationInfo lets the package manager map the faked calling uid back to
        // pkg.
        info.applicationInfo.uid = uid;
        shadowOf(AppHost.app().getPackageManager()).installPackage(info);
        return uid;
    }

    private static String lockType() throws Exception {
        // Settles before reading, then takes the lock type from the data stored through
        // DataXMLUtils.
        AppHost.settle(500);
        return DataXMLUtils.getMiuiWallpaperData(AppHost.app(), 2).getWallpaperType();
    }

    private static void startCommand(String command, int which, String pkg) {
        // Delivers the command to a freshly created controller service with flags 0 and startId 1,
        // then idles so that posted work runs before the caller asserts.
        Intent intent = new Intent().putExtra("command", command).putExtra("which_wallpaper", which)
                .putExtra("calling_package", pkg);
        Robolectric.buildService(MiuiWallPaperControllerService.class, intent).create()
                .startCommand(0, 1);
        AppHost.idle();
    }

    /**
     * Records "name which" for each onWallpaperChanged; with dead set it then throws
     * DeadObjectException. The other callbacks do nothing.
     */
    private static class Listener extends IMiuiWallpaperManagerCallback.Stub {
        private final List<String> mHeard;
        private final String mName;
        private final boolean mDead;

        Listener(List<String> heard, String name, boolean dead) {
            mHeard = heard;
            mName = name;
            mDead = dead;
        }

        @Override
        public void onWallpaperChanged(WallpaperColors colors, String type, int which)
                throws DeadObjectException {
            // Recording before the throw is what shows that the dead listener was called once and
            // only once.
            mHeard.add(mName + " " + which);
            if (mDead) {
                throw new DeadObjectException();
            }
        }

        @Override
        public void onDrawFrameEnd() {
        }

        @Override
        public void onPartColorComputeComplete(Map colorScheme, Map partIsDeep, int which) {
        }

        @Override
        public void onWallpaperFirstFrameRendered(int which) {
        }
    }
}

/*
 * Bound and started entry point for wallpaper control. onStartCommand reads a command, a which
 * value and a calling package from the intent. For packages that PackageUtils does not flag as
 * MIUI apps, it reports third-party wallpaper updates, clears or live wallpaper component settings
 * to the MiuiWallpaperManagerService singleton. onBind gives every client the binder of a single
 * MiuiWallpaperRemoteService created in onCreate, and its methods forward to the
 * MiuiWallpaperManagerService, WallpaperServiceController or KeyguardWallpaperHelper singletons;
 * many first run a read or set permission check and return null or do nothing when it fails. dump
 * prints the state of both main singletons.
 */
package com.miui.miwallpaper.server;

import android.app.Service;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceControl;
import android.widget.RemoteViews;

import com.miui.miwallpaper.IMiuiKeyguardWallpaperCallback;
import com.miui.miwallpaper.IMiuiWallpaperManagerCallback;
import com.miui.miwallpaper.IMiuiWallpaperManagerService;
import com.miui.miwallpaper.IRemoteAnimationFinishedCallback;
import com.miui.miwallpaper.MiWallpaperApplication;
import com.miui.miwallpaper.fashiongallery.KeyguardWallpaperHelper;
import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.utils.LogXKt;
import com.miui.miwallpaper.utils.MiuiWallpaperPathUtils;
import com.miui.miwallpaper.utils.PackageUtils;
import com.miui.miwallpaper.utils.PermissionUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

public class MiuiWallPaperControllerService extends Service {

    private static final String TAG = "MiuiWallpaper-" + MiuiWallPaperControllerService.class.getSimpleName();

    /**
     * Intent extra keys read by onStartCommand; a missing which extra reads as 0, and missing
     * string extras read as null.
     */
    private static final String EXTRA_COMMAND = "command";
    private static final String EXTRA_WHICH_WALLPAPER = "which_wallpaper";
    private static final String EXTRA_CALLING_PACKAGE = "calling_package";

    /**
     * Package whose clear_wallpaper command also clears the lock effect info held by
     * WallpaperServiceController.
     */
    private static final String PACKAGE_LIVE_PICKER = "com.android.wallpaper.livepicker";

    /**
     * Values compared against the command extra; any other value, including null, is logged and
     * otherwise ignored.
     */
    private static final String COMMAND_WALLPAPER_UPDATE_BY_THIRD_APPS = "update_wallpaper";
    private static final String COMMAND_WALLPAPER_CLEAR_BY_THIRD_APPS = "clear_wallpaper";
    private static final String COMMAND_SET_WALLPAPER_COMPONENT = "set_wallpaper_component";

    /**
     * Created once in onCreate, so each onBind call returns the same binder object to every
     * client.
     */
    private MiuiWallpaperRemoteService mMiuiWallpaperRemoteService;

    @Override
    public void onCreate() {
        super.onCreate();

        mMiuiWallpaperRemoteService = new MiuiWallpaperRemoteService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service restarted by the system can receive a null intent; in that case nothing is
        // dispatched, and only the default start mode is returned.
        if (intent != null) {
            String command = intent.getStringExtra(EXTRA_COMMAND);
            int which = intent.getIntExtra(EXTRA_WHICH_WALLPAPER, 0);
            String callingPackage = intent.getStringExtra(EXTRA_CALLING_PACKAGE);
            LogXKt.i(TAG,
                    "MiuiWallPaperControllerService::onStartCommand::command = " + command + " callingPackage = " + callingPackage + " which=" + which);

            // Ignore requests coming from MIUI apps.
            if (!PackageUtils.isMiuiApp(callingPackage)) {
                // Update and clear both go to wallpaperChangedByThirdApp; the boolean is false for
                // an update and true for a clear, and which is passed as read, 0 when absent.
                if (COMMAND_WALLPAPER_UPDATE_BY_THIRD_APPS.equals(command)) {
                    MiuiWallpaperManagerService.getInstance().wallpaperChangedByThirdApp(which,
                            false, callingPackage);
                } else if (COMMAND_WALLPAPER_CLEAR_BY_THIRD_APPS.equals(command)) {
                    MiuiWallpaperManagerService.getInstance().wallpaperChangedByThirdApp(which,
                            true, callingPackage);
                    // Only a clear sent by the live wallpaper picker also drops the lock effect
                    // info, and this happens after the manager has been told about the clear.
                    if (PACKAGE_LIVE_PICKER.equals(callingPackage)) {
                        WallpaperServiceController.getInstance().clearLockEffectInfo();
                    }
                } else if (COMMAND_SET_WALLPAPER_COMPONENT.equals(command)) {
                    // A component set is reported with which and the package only; the command
                    // carries no component name here.
                    MiuiWallpaperManagerService.getInstance().liveWallpaperSetting(which,
                            callingPackage);
                }
            }
        }
        // The base Service result sets the restart mode and is returned for every intent,
        // including ignored ones and null intents.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // asBinder on an AIDL Stub returns the stub itself, so all bound clients talk to the one
        // MiuiWallpaperRemoteService instance.
        return mMiuiWallpaperRemoteService.asBinder();
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        // Output order is the base Service dump, a header line, the controller state, a blank
        // line, then the manager state; both singletons receive the same args.
        super.dump(fd, writer, args);
        writer.println("state of wallpaper:");
        WallpaperServiceController.getInstance().dump(fd, writer, args);
        writer.println();
        MiuiWallpaperManagerService.getInstance().dump(fd, writer, args);
    }

    /**
     * Binder stub for the remote wallpaper interface. It holds both singletons for its lifetime
     * and forwards each call, adding permission checks or argument defaults on some paths.
     */
    private static class MiuiWallpaperRemoteService extends IMiuiWallpaperManagerService.Stub {

        /**
         * Looked up once, when the stub is built in onCreate, rather than on every call.
         */
        private final MiuiWallpaperManagerService mService = MiuiWallpaperManagerService.getInstance();
        private final WallpaperServiceController mWallpaperServiceController = WallpaperServiceController.getInstance();

        @Override
        public float getMiuiWallpaperSdkVersion() throws RemoteException {
            return mService.getMiuiWallpaperSdkVersion();
        }

        @Override
        public Map setMiuiWallpaper(int which, String callingPackage, String filePath, ComponentName activityComponent, List<String> excludeFiles) throws RemoteException {
            // setMiuiWallpaper, setWallpaper and setWallpaper2 each add defaults and delegate down
            // to setWallpaper3, so its set permission check covers all four. This entry uses
            // loopVideo false and passes the file path as the content.
            return setWallpaper(which, callingPackage, filePath, activityComponent, false, excludeFiles);
        }

        @Override
        public Map setWallpaper(int which, String callingPackage, String content, ComponentName activityComponent, boolean loopVideo, List<String> excludeFiles)
                throws RemoteException {
            // noCarouselSet is fixed at true for this entry point.
            return setWallpaper2(which, callingPackage, content, activityComponent, loopVideo, true, excludeFiles);
        }

        @Override
        public Map setWallpaper2(int which, String callingPackage, String content, ComponentName activityComponent, boolean loopVideo, boolean noCarouselSet, List<String> excludeFiles)
                throws RemoteException {
            // Packs the separate arguments into the Bundle form that setWallpaper3 expects; the
            // noCarouselSet flag is stored under the key carousel, and loopVideo under loop_video.
            Bundle info = new Bundle();
            info.putString("content", content);
            info.putBoolean("loop_video", loopVideo);
            info.putBoolean("carousel", noCarouselSet);
            return setWallpaper3(which, callingPackage, activityComponent, excludeFiles, info);
        }


        @Override
        public void turnOffFashionGallery(int which) throws RemoteException {
            // On a failed set check, the call only logs and returns, leaving fashion gallery state
            // unchanged.
            if(!PermissionUtils.checkSetWallpaperPermission(MiWallpaperApplication.getInstance())){
                LogXKt.w(TAG, "turnOffFashionGallery permission deny");
                return;
            }
            mService.turnOffFashionGallery(which);
        }

        @Override
        public WallpaperColors getMiuiWallpaperColors(int which) throws RemoteException {
            return mService.getMiuiWallpaperColors(which);
        }

        @Override
        public String getMiuiWallpaperType(int which) throws RemoteException {
            // On a failed read check, the call returns null and logs the caller pid from
            // Binder.getCallingPid, which identifies the remote process during this transaction.
            if(!PermissionUtils.checkReadWallpaperPermission(MiWallpaperApplication.getInstance())){
                LogXKt.w(TAG, "getMiuiWallpaperType permission deny, caller=" + Binder.getCallingPid());
                return null;
            }
            return mService.getMiuiWallpaperType(which);
        }

        @Override
        public String getLastMiuiWallpaperType(int which) throws RemoteException {
            if(!PermissionUtils.checkReadWallpaperPermission(MiWallpaperApplication.getInstance())){
                LogXKt.w(TAG, "getLastMiuiWallpaperType permission deny, caller=" + Binder.getCallingPid());
                return null;
            }
            return mService.getLastMiuiWallpaperType(which);
        }

        @Override
        public String getMiuiPresetWallpaperPath() throws RemoteException {
            // Always asks for the preset path of the system wallpaper (FLAG_SYSTEM), whatever the
            // lock state, passing the manager's current dark mode and true as the third argument.
            return MiuiWallpaperPathUtils.getPresetWallpaperPath(WallpaperManager.FLAG_SYSTEM, mService.isDarkModeOn(), true);
        }

        @Override
        public String getMiuiWallpaperPath(String pickerTag, int which, boolean needCheckLoop, boolean needCheckFashion) throws RemoteException {
            if(!PermissionUtils.checkReadWallpaperPermission(MiWallpaperApplication.getInstance())){
                LogXKt.w(TAG, "getMiuiWallpaperPath permission deny, caller=" + Binder.getCallingPid());
                return null;
            }
            // After the read check, all four arguments go to the manager unchanged.
            return mService.getMiuiWallpaperPath(pickerTag, which, needCheckLoop, needCheckFashion);
        }

        @Override
        public ParcelFileDescriptor getMiuiWallpaperRotationPreview(int which, int requestRotation)
                throws RemoteException {
            return null;
        }

        @Override
        public ParcelFileDescriptor getMiuiWallpaperPreview(int which) throws RemoteException {
            if(!PermissionUtils.checkReadWallpaperPermission(MiWallpaperApplication.getInstance())){
                LogXKt.w(TAG, "getMiuiWallpaperPreview permission deny, caller=" + Binder.getCallingPid());
                return null;
            }
            return mService.getMiuiWallpaperPreview(which);
        }

        @Override
        public void registerWallpaperChangeListener(IMiuiWallpaperManagerCallback callback, int which, String pickerTag) throws RemoteException {
            // Registration and removal are both delegated, so the manager decides how duplicate or
            // unknown callbacks are handled.
            mService.registerWallpaperChangeListener(callback, which, pickerTag);
        }

        @Override
        public void unRegisterWallpaperChangeListener(IMiuiWallpaperManagerCallback callback) throws RemoteException {
            mService.unRegisterWallpaperChangeListener(callback);
        }

        @Override
        public void clearWallpaper(int which) throws RemoteException {
            // Routes through clearWallpaperForPackage with the package name none, so the set
            // permission check applies here as well.
            clearWallpaperForPackage(which, "none");
        }

        @Override
        public void setLocalVideoSurface(Surface surface)
                throws RemoteException {
        }

        @Override
        public void setGalleryRemoteView(RemoteViews lights, RemoteViews shadows)
                throws RemoteException {
            // The keyguard helper singleton is fetched on each call instead of being held in a
            // field like the other two.
            KeyguardWallpaperHelper.getInstance().setGalleryRemoteView(lights, shadows);
        }

        @Override
        public String getGalleryJson(int which) throws RemoteException {
            return mService.getGalleryJson(which);
        }

        @Override
        public void bindSystemUIProxy(IMiuiKeyguardWallpaperCallback keyguardWallpaperCallback)
                throws RemoteException {
            // The SystemUI-side callback is handed to the controller, which keeps any reference it
            // needs.
            mWallpaperServiceController.bindSystemUIProxy(keyguardWallpaperCallback);
        }

        @Override
        public void showWallpaperScreenOnAnim(boolean shouldRun) throws RemoteException {
            mWallpaperServiceController.showWallpaperScreenOnAnim(shouldRun);
        }

        @Override
        public void updateKeyguardWallpaperState(boolean isShow) throws RemoteException {
            mWallpaperServiceController.updateKeyguardWallpaperState(isShow);
        }

        @Override
        public void updateKeyguardWallpaperRatio(float normalizedIndex, long pagingTimeStamp) throws RemoteException {
            mWallpaperServiceController.updateKeyguardWallpaperRatio(normalizedIndex, pagingTimeStamp);
        }

        @Override
        public void showWallpaperUnlockAnim() throws RemoteException {
            mWallpaperServiceController.showWallpaperUnlockAnim();
        }

        @Override
        public int getWallpaperBlurColor(int mode) throws RemoteException {
            return mService.getWallpaperBlurColors(mode);
        }

        @Override
        public void updateKeyguardWallpaperStateAnim(boolean isShow, boolean needAnim, int type,
                IRemoteAnimationFinishedCallback finishedCallback) throws RemoteException {
            // Both keyguard state animation entries share one controller method: this one passes
            // false and the caller's finished callback, while the Block variant passes true and a
            // null callback.
            mWallpaperServiceController.updateKeyguardWallpaperStateAnim(isShow, needAnim, type, false, finishedCallback);
        }

        @Override
        public void updateKeyguardWallpaperStateAnimBlock(boolean isShow, boolean needAnim, int type)
                throws RemoteException {
            mWallpaperServiceController.updateKeyguardWallpaperStateAnim(isShow, needAnim, type, true, null);
        }

        @Override
        public boolean isMiuiDefaultWallpaper(int which) throws RemoteException {
            return mService.isMiuiDefaultWallpaper(which);
        }

        @Override
        public String getMiuiDefaultWallpaperType(int which) throws RemoteException {
            return mService.getDefaultWallpaperType(which);
        }

        @Override
        public Map setWallpaper3(int which, String callingPackage, ComponentName activityComponent, List<String> excludeFiles
                , Bundle info) throws RemoteException {
            // Final step of every set-wallpaper path: a failed check logs the caller pid and
            // returns null instead of a map, so callers must handle a null result.
            if(!PermissionUtils.checkSetWallpaperPermission(MiWallpaperApplication.getInstance())){
                LogXKt.w(TAG, "set wallpaper permission deny，" +
                        " caller=" + Binder.getCallingPid());
                return null;
            }
            // The info Bundle goes to the manager unchanged, along with the other arguments.
            return mService.setWallpaper(which,callingPackage,activityComponent,excludeFiles,info);
        }

        @Override
        public void changeMiuiWallpaperInfo(int which,Bundle info) throws RemoteException {
            if(!PermissionUtils.checkSetWallpaperPermission(MiWallpaperApplication.getInstance())){
                LogXKt.w(TAG, "changeMiuiWallpaperInfo permission deny, caller=" + Binder.getCallingPid());
                return;
            }
            // The permission check runs before the null check, so a denied caller with null info
            // logs only the denial.
            if(info==null){
                LogXKt.e(TAG,"changeMiuiWallpaperInfo, param is null");
                return;
            }
            // Missing keys fall back to defaults: effect_id to 0 and support_matting to false,
            // while enable_blur defaults to -1 so an absent value can be told apart from an
            // explicit 0.
            int effectId = info.getInt("effect_id");
            int disableBlur = info.getInt("enable_blur",-1);
            boolean needCheckFashion = info.getBoolean("support_matting");
            // The fifth argument is always false on this path.
            mService.changeMiuiWallpaperInfo(which,effectId,disableBlur, needCheckFashion, false);
        }

        @Override
        public void clearWallpaperForPackage(int which, String callingPackage) throws RemoteException{
            if(!PermissionUtils.checkSetWallpaperPermission(MiWallpaperApplication.getInstance())){
                LogXKt.w(TAG, "clearWallpaper permission deny");
                return;
            }
            mService.clearWallpaper(which,callingPackage);
        }

        @Override
        public Map getMiuiWallpaperPalette (int which , boolean resetCache , Map paths) throws RemoteException {
            // With resetCache false, the manager builds the palette from which alone and paths is
            // ignored; with true, paths goes to getPartMiuiWallpaperPalette.
            if (!resetCache) {
                return mService.getMiuiWallpaperPalette(which);
            }
            return mService.getPartMiuiWallpaperPalette(which, paths);
        }

        @Override
        public Map getMiuiLockPartWallpaperIsDeep (int which , boolean resetCache , Map paths) throws RemoteException {
            // Same split as the palette call: false uses the one-argument overload and ignores
            // paths, true passes paths to the two-argument overload.
            if (!resetCache) {
                return mService.getMiuiLockPartWallpaperIsDeep(which);
            }
            return mService.getMiuiLockPartWallpaperIsDeep(which, paths);
        }

        @Override
        public SurfaceControl getSurfaceControl(int which) throws RemoteException {
            // The surface control of the requested wallpaper is handed out only after the read
            // check passes; otherwise the result is null.
            if(!PermissionUtils.checkReadWallpaperPermission(MiWallpaperApplication.getInstance())){
                LogXKt.w(TAG, "getSurfaceControl permission deny, caller=" + Binder.getCallingPid());
                return null;
            }
            return mWallpaperServiceController.getSurfaceControl(which);
        }

        @Override
        public boolean supportDark(int which) throws RemoteException {
            return mWallpaperServiceController.supportDark(which);
        }

        @Override
        public boolean blurState(int which)
                throws RemoteException {
            return mService.isEnableBlur(which);
        }

        @Override
        public boolean isMiuiWallpaperComponentUsing(int which) throws RemoteException{
            return mService.isMiuiWallpaperComponentUsing(which);
        }

        @Override
        public int getEffectId(int which) throws RemoteException{
            return mService.getEffectId(which);
        }

        @Override
        public int getMiuiWallpaperSdkVersionCode() throws RemoteException{
            return mService.getMiuiWallpaperSdkVersionCode();
        }

        @Override
        public void resetDesktopStatus() {
           // Declared without a throws clause; the reset is forwarded as is.
           mService.resetDesktopStatus();
        }

        @Override
        public List<Bitmap> getVideoDepthScreenshot() throws RemoteException {
            return  mWallpaperServiceController.getVideoDepthScreenshot();
        }

        @Override
        public void setLockscreenVideoSurface(Surface fgSurface, Surface bgSurface) throws RemoteException {
            // Both surfaces go to the controller as given, foreground first and then background.
            mWallpaperServiceController.setLockscreenVideoSurface(fgSurface, bgSurface);
        }

        @Override
        public void setLockscreenVideoSurfaceVisible(boolean isShow) throws RemoteException {
            mWallpaperServiceController.setLockscreenVideoSurfaceVisible(isShow);
        }

        @Override
        public void controlVideoDepth(int effect) throws RemoteException {
            mWallpaperServiceController.controlVideoDepth(effect);
        }

        @Override
        public void updateVideoWallpaperFrame(int effectId) throws RemoteException {
            mWallpaperServiceController.updateVideoWallpaperFrame(effectId);
        }

        @Override
        public SurfaceControl getBbqSurfaceControl(int effectId) throws RemoteException {
            return mWallpaperServiceController.getBbqSurfaceControl(effectId);
        }

        @Override
        public void changeDesktopEffectType(Bundle info, int[] effectType) {
            // Declared without a throws clause; the set check guards the call, and the Bundle and
            // array go to the manager unchanged.
            if(!PermissionUtils.checkSetWallpaperPermission(MiWallpaperApplication.getInstance())){
                LogXKt.w(TAG, "changeDesktopEffectType permission deny, caller=" + Binder.getCallingPid());
                return;
            }
            mService.changeDesktopEffectType(info,effectType);
        }

        @Override
        public void changeScrollWithScreen(boolean scrollWithScreen) throws RemoteException {
            // A failed set check leaves the scroll setting unchanged.
            if(!PermissionUtils.checkSetWallpaperPermission(MiWallpaperApplication.getInstance())){
                LogXKt.w(TAG, "changeScrollWithScreen permission deny, caller=" + Binder.getCallingPid());
                return;
            }
            mService.changeScrollWithScreen(scrollWithScreen);
        }

        @Override
        public boolean couldSetEffectToDesktop() throws RemoteException {
            return mService.couldSetEffectToDesktop();
        }

        @Override
        public boolean supportEffectChange(int which) throws RemoteException {
            return mService.supportEffectChange(which);
        }

        @Override
        public boolean isCanBeSeeStreaming(boolean isPreview) throws RemoteException {
            return mService.isCanBeSeeStreaming(isPreview);
        }

        @Override
        public List getEnablePreviewEffectList(int which) throws RemoteException {
            return mService.getEnablePreviewEffectList(which);
        }

        @Override
        public Bundle getWallpaperInfo(int which, String method, Bundle extra) throws RemoteException {
            // Generic query by method name: after the read check and an empty-method guard, a
            // known name yields a Bundle with one entry, and any other name yields null.
            if(!PermissionUtils.checkReadWallpaperPermission(MiWallpaperApplication.getInstance())){
                LogXKt.w(TAG, "getWallpaperInfo permission deny, caller=" + Binder.getCallingPid());
                return null;
            }
            Bundle result = null;
            // TextUtils.isEmpty treats null and an empty string alike, so the switch below never
            // receives a null String, which would throw NullPointerException.
            if (TextUtils.isEmpty(method)) {
                LogXKt.d(TAG, "getWallpaperInfo: method is empty, caller=" + Binder.getCallingUid());
                return null;
            }
            // Example: method getAllKeyFrame stores the manager's int under all_key_frame and
            // returns that Bundle; an unknown method leaves result null even though info was
            // created.
            Bundle info = new Bundle();
            switch (method) {
                case "getDefaultEffectId":
                    info.putInt("defaultEffectId", mService.getDefaultEffectId(which));
                    result = info;
                    break;
                case "getSubjectPath":
                    info.putString("subjectPath", mService.getSubjectPath(which));
                    result = info;
                    break;
                case "getAllKeyFrame":
                    info.putInt("all_key_frame", mService.getAllKeyFrame(which));
                    result = info;
                    break;
                case "getVideoLoop":
                    // The loop flag is returned under loop_video, the same key setWallpaper2 uses
                    // for the incoming flag.
                    info.putBoolean("loop_video", mService.getLoop(which));
                    result = info;
                default:
                    break;
            }
            // extra is only logged and never read; the log records the caller uid and the result,
            // which may be null.
            LogXKt.d(TAG, "getWallpaperInfo: " + method + " which=" + which + " extra=" + extra
                    + " caller=" + Binder.getCallingUid() + " result=" + result);

            return result;
        }
    }
}

package com.miui.miwallpaper;

import android.app.WallpaperColors;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Surface;
import android.view.SurfaceControl;
import android.widget.RemoteViews;

import com.miui.miwallpaper.IMiuiKeyguardWallpaperCallback;
import com.miui.miwallpaper.IMiuiWallpaperManagerCallback;
import com.miui.miwallpaper.IRemoteAnimationFinishedCallback;

/**
 * The wallpaper manager binder that MiuiWallPaperControllerService returns. The set calls return
 * the files to write for each which and add the files of the replaced wallpaper to excludeFiles.
 */
interface IMiuiWallpaperManagerService {
    float getMiuiWallpaperSdkVersion();
    Map setMiuiWallpaper(int which, String callingPackage, String filePath, in ComponentName activityComponent, inout List<String> excludeFiles);
    Map setWallpaper(int which, String callingPackage, String content, in ComponentName activityComponent, boolean loopVideo, inout List<String> excludeFiles);
    Map setWallpaper2(int which, String callingPackage, String content, in ComponentName activityComponent, boolean loopVideo, boolean noCarouselSet, inout List<String> excludeFiles);
    void turnOffFashionGallery(int which);
    WallpaperColors getMiuiWallpaperColors(int which);
    String getMiuiWallpaperType(int which);
    String getLastMiuiWallpaperType(int which);
    String getMiuiPresetWallpaperPath();
    String getMiuiWallpaperPath(String pickerTag, int which, boolean needCheckLoop, boolean needCheckFashion);
    ParcelFileDescriptor getMiuiWallpaperRotationPreview(int which, int requestRotation);
    ParcelFileDescriptor getMiuiWallpaperPreview(int which);
    void registerWallpaperChangeListener(IMiuiWallpaperManagerCallback callback, int which, String pickerTag);
    void unRegisterWallpaperChangeListener(IMiuiWallpaperManagerCallback callback);
    void clearWallpaper(int which);
    void setLocalVideoSurface(in Surface surface);
    void setGalleryRemoteView(in RemoteViews lights, in RemoteViews shadows);
    String getGalleryJson(int which);
    void bindSystemUIProxy(IMiuiKeyguardWallpaperCallback keyguardWallpaperCallback);
    void showWallpaperScreenOnAnim(boolean shouldRun);
    void updateKeyguardWallpaperState(boolean isShow);
    void updateKeyguardWallpaperRatio(float normalizedIndex, long pagingTimeStamp);
    void showWallpaperUnlockAnim();
    int getWallpaperBlurColor(int mode);
    void updateKeyguardWallpaperStateAnim(boolean isShow, boolean needAnim, int type, IRemoteAnimationFinishedCallback finishedCallback);
    void updateKeyguardWallpaperStateAnimBlock(boolean isShow, boolean needAnim, int type);
    boolean isMiuiDefaultWallpaper(int which);
    String getMiuiDefaultWallpaperType(int which);
    Map setWallpaper3(int which, String callingPackage, in ComponentName activityComponent, inout List<String> excludeFiles, in Bundle info);
    void changeMiuiWallpaperInfo(int which, in Bundle info);
    void clearWallpaperForPackage(int which, String callingPackage);
    Map getMiuiWallpaperPalette(int which, boolean resetCache, in Map paths);
    Map getMiuiLockPartWallpaperIsDeep(int which, boolean resetCache, in Map paths);
    SurfaceControl getSurfaceControl(int which);
    boolean supportDark(int which);
    boolean blurState(int which);
    boolean isMiuiWallpaperComponentUsing(int which);
    int getEffectId(int which);
    int getMiuiWallpaperSdkVersionCode();
    void resetDesktopStatus();
    List<Bitmap> getVideoDepthScreenshot();
    void setLockscreenVideoSurface(in Surface fgSurface, in Surface bgSurface);
    void setLockscreenVideoSurfaceVisible(boolean isShow);
    void controlVideoDepth(int effect);
    void updateVideoWallpaperFrame(int effectId);
    SurfaceControl getBbqSurfaceControl(int effectId);
    void changeDesktopEffectType(in Bundle info, inout int[] effectType);
    void changeScrollWithScreen(boolean scrollWithScreen);
    boolean couldSetEffectToDesktop();
    boolean supportEffectChange(int which);
    boolean isCanBeSeeStreaming(boolean isPreview);
    List getEnablePreviewEffectList(int which);
    Bundle getWallpaperInfo(int which, String method, in Bundle extra);
}

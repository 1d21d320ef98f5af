/*
 * Runs a preview wallpaper that plays a linkage video, taking its path and JSON parameters from
 * system settings. Each engine creates a LinkageVideoPreview in onCreate and forwards surface
 * creation, surface destruction and engine destruction to it. Preview actions arriving through
 * onCommand are turned into wallpaper command strings for that video engine.
 */
package com.miui.miwallpaper.wallpaperservice;

import android.content.Context;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.miui.miwallpaper.linkage.LinkageVideoParam;
import com.miui.miwallpaper.utils.SystemSettingUtils;
import com.miui.miwallpaper.wallpaperservice.impl.LinkageVideoEngine;
import com.miui.miwallpaper.wallpaperservice.service.EngineService;

import miuix.util.Log;

public class LinkWallpaperPreview extends WallpaperService {

    private static final String TAG = "LinkWallpaperPreview";
    /**
     * Each plain action and its force variant map to the same video command.
     */
    public static final String ACTION_AOD = "action_aod";
    public static final String ACTION_LOCK = "action_lock";
    public static final String ACTION_DESK = "action_desk";
    public static final String ACTION_FORCE_AOD = "action_force_aod";
    public static final String ACTION_FORCE_LOCK = "action_force_lock";
    public static final String ACTION_FORCE_DESK = "action_force_desk";

    @Override
    public Engine onCreateEngine() {
        return new LinkWallpaperEngine(this);
    }

    class LinkWallpaperEngine extends Engine {

        /**
         * The service instance that creates the engine.
         */
        private final Context mContext;

        private EngineService mLinkAodVideoEngine;

        public LinkWallpaperEngine(Context context) {
            mContext = context;
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // The surface callbacks below use this field without a null check, so onCreate must
            // run before them.
            mLinkAodVideoEngine = new LinkageVideoPreview(mContext);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            mLinkAodVideoEngine.onSurfaceCreated(holder);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixels, int yPixels) {
            // Adds nothing; offsets are not passed to the video engine.
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixels, yPixels);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // Only the video engine is told; super.onSurfaceDestroyed is not called.
            mLinkAodVideoEngine.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (mLinkAodVideoEngine != null)
                mLinkAodVideoEngine.onEngineDestroyed(null);
        }

        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
            Log.getFullLogger(mContext).info(TAG, "onCommand::linkageVideo:: action=" + action);
            if (mLinkAodVideoEngine != null) {
                // A null action would throw NullPointerException from this string switch; unknown
                // actions send nothing.
                switch (action) {
                    case ACTION_LOCK:
                    case ACTION_FORCE_LOCK:
                        mLinkAodVideoEngine.onCommand("android.wallpaper.wakingup");
                        break;
                    case ACTION_DESK:
                    case ACTION_FORCE_DESK:
                        mLinkAodVideoEngine.onCommand("android.wallpaper.keyguardgoingaway");
                        break;
                    case ACTION_AOD:
                    case ACTION_FORCE_AOD:
                        mLinkAodVideoEngine.onCommand("android.wallpaper.goingtosleep");
                        break;
                }
            }
            // Every action, known or not, still goes on to the framework handler.
            return super.onCommand(action, x, y, z, extras, resultRequested);
        }
    }

    private static class LinkageVideoPreview extends LinkageVideoEngine {

        public LinkageVideoPreview(Context context) {
            super(context, true, 1);
        }

        @Override
        protected String getVideoPath() {
            return SystemSettingUtils.getLinkWallpaperPreviewPath();
        }

        @Override
        protected LinkageVideoParam getLinkageVideoParam() {
            String paramJsonStr = SystemSettingUtils.getLinkWallpaperPreviewParam();
            LinkageVideoParam linkageVideoParam = null;
            try {
                // Malformed JSON is logged and null is returned, so callers must handle a null
                // parameter object.
                linkageVideoParam = new Gson().fromJson(paramJsonStr, LinkageVideoParam.class);
            } catch (JsonSyntaxException e) {
                Log.e(TAG, "getLinkageVideoParam: fail paramJsonStr=" + paramJsonStr, e);
            }
            return linkageVideoParam;
        }
    }
}

/*
 * Drives one shared FastPlayer that renders a video wallpaper onto up to three surfaces: an alpha
 * surface, a normal surface and a local surface. Callers set the video path with setDataSource,
 * which rebuilds the player, and then hand over surfaces. Each surface setter calls realStart,
 * which either loads and starts the player or, once mState is INIT, passes the new surfaces to it.
 * The player callback records the play mode, the playing flag and the media position, and reports
 * the first frame on the main thread. Pausing in mode 1 or 3 runs a short animation that lowers
 * the speed and then pauses.
 */
package com.miui.miwallpaper.container.videodepth;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.animation.DecelerateInterpolator;

import com.miui.fastplayer.FastPlayer;
import com.miui.miwallpaper.MiWallpaperApplication;
import com.miui.miwallpaper.R;
import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.utils.FullscreenAodUtil;
import com.miui.miwallpaper.utils.ScreenUtils;

import miuix.util.Log;

public class VideoDepthManager {
    /**
     * Volatile so the double-checked locking in getInstance never sees a half-built instance.
     */
    private static volatile VideoDepthManager sInstance;
    private static final int FPS_VIDEO_MIN = 24;
    private static final int FPS_LOOP_MIN = 24;
    /**
     * Length of the slow-stop animation in milliseconds.
     */
    private static final int DUR_ANIM_SLOW_STOP = 550;

    private final Context mContext;
    private FastPlayer mFastPlayer;
    protected final WallpaperServiceController mWallpaperServiceController = WallpaperServiceController.getInstance();
    private String mVideoPath;
    private Surface mLocalSurface;
    private Surface mAlphaSurface;
    private Surface mNormalSurface;
    private Surface mSetAlphaSurface;
    private Surface mSetNormalSurface;
    private Surface mSetLocalSurface;
    private int mScreenWidth;
    private int mScreenHeight;
    private boolean mLoop;

    private boolean isVideoPlaying;
    private boolean mWpVisibility;

    private boolean mAlphaVisible = true;
    private boolean mNormalVisible = true;

    /**
     * Only stored and returned in this class; nothing here acts on it.
     */
    private boolean mResetCleanPlayerTask = false;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts at -1, which is neither INIT nor RELEASE, so isPlayRelease is false and realStart
     * takes its full setup path before any player has been set up.
     */
    private volatile int mState = -1;
    private final int FAST_PLAYER_STATE_INIT = 0;
    private final int FAST_PLAYER_STATE_RELEASE = 1;

    /**
     * Last arg from the player callback; pause only logs it.
     */
    private int mPlayMode;
    private float mFps;
    /**
     * Speed last set by the slow-stop animation; start resets it to 1 and the animation's end sets
     * it to 0.
     */
    private float mSpeedPlay = 1.0f;
    private ValueAnimator mAnimSlowStop;
    private ValueAnimator.AnimatorUpdateListener mListenerSlowStop;
    /**
     * Set while the player is released to free memory; building the next player ends it.
     */
    private boolean mMemorySaveMode;
    /**
     * Last media time the player reported with mode 13, in microseconds. It outlives the player,
     * so a rebuilt one can seek back to it.
     */
    private volatile long mCurrentPositionUs;

    public FastPlayer getFastPlayer() {
        return mFastPlayer;
    }

    public void setResetCleanPlayerTask(boolean resetCleanPlayerTask) {
        Log.i(Config.TAG,"setResetCleanPlayerTask resetCleanPlayerTask = " + resetCleanPlayerTask);
        mResetCleanPlayerTask = resetCleanPlayerTask;
    }

    public boolean isResetCleanPlayerTask() {
        return mResetCleanPlayerTask;
    }

    /**
     * Checks once without the lock and again inside it, so only the first caller builds the
     * instance.
     */
    public static VideoDepthManager getInstance() {
        if (sInstance == null) {
            synchronized (VideoDepthManager.class) {
                if (sInstance == null) {
                    sInstance = new VideoDepthManager();
                }
            }
        }
        return sInstance;
    }

    private VideoDepthManager() {
        mContext = MiWallpaperApplication.getInstance();
    }

    /**
     * With true, the current player is released and state becomes RELEASE; with false, an existing
     * player is kept. A new player is built only when none exists, which also ends memory-save
     * mode.
     */
    public void releaseAndInitFastPlayer(boolean releaseMediaPlayer) {
        if (releaseMediaPlayer && mFastPlayer != null) {
            mState = FAST_PLAYER_STATE_RELEASE;
            Log.i(Config.TAG, "VideoDepthManager##releaseAndInitFastPlayer mFastPlayer = " + mFastPlayer);
            mFastPlayer.release();
            mFastPlayer = null;
        }
        if (mFastPlayer == null) {
            mMemorySaveMode = false;
            mFastPlayer = new FastPlayer(mContext);
            Log.i(Config.TAG, "VideoDepthManager##init fastplayer mFastPlayer = " + mFastPlayer);
            // Runs on whatever thread the player calls back on, so any work that touches the
            // service controller is posted to the main handler.
            mFastPlayer.set_callback((arg, ext1, ext2) -> {
                mPlayMode = arg;
                // Only these play modes change the playing flag; 3 means playing
                if (arg == 3
                        || arg == 4
                        || arg == 6) {
                    // Modes 4 and 6 clear the flag; every other mode leaves it as it was.
                    isVideoPlaying = (arg == 3);
                }
                // Mode 13 reports the media time in microseconds
                if (arg == 13) {
                    mCurrentPositionUs = ext2;
                }
                // Mode 2: first frame is available
                if(arg == 2) {
                    // The notification is posted rather than made directly, so the controller is
                    // always called on the main looper.
                    mMainHandler.post(() -> {
                        Log.i(Config.TAG, "onWallpaperFirstFrameRendered");
                        mWallpaperServiceController.onWallpaperFirstFrameRendered(0);
                    });
                }
                return 0;
            });
        }
    }

    public Surface getAlphaSurface() {
        return mAlphaSurface;
    }

    public Surface getNormalSurface() {
        return mNormalSurface;
    }

    /**
     * Acts only when either surface reference differs from the stored one, so repeating the same
     * pair does nothing.
     */
    public void setLockscreenVideoSurface(Surface normalSurface, Surface alphaSurface) {
        Log.d(Config.TAG, "VideoDepthManager##setLockscreenVideoSurface normalSurface = " + normalSurface + ", mNormalSurface = " + mNormalSurface +
                ", alphaSurface = " + alphaSurface + ", mAlphaSurface = " + mAlphaSurface +
                ", mLocalSurface = " + mLocalSurface +
                ", " + (mNormalSurface != normalSurface) + ", " + (mAlphaSurface != alphaSurface));
        // Fields are stored at once but the start is posted to the main thread.
        if (mNormalSurface != normalSurface || mAlphaSurface != alphaSurface) {
            mNormalSurface = normalSurface;
            mAlphaSurface = alphaSurface;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The fields are read when the task runs, so a later call that clears either
                    // surface before then cancels this start.
                    if (mNormalSurface != null && mAlphaSurface != null) {
                        releaseAndInitFastPlayer(false);
                        realStart();
                    }
                }
            });
        }
    }

    /**
     * Unlike the lock-screen setter, this runs on the calling thread and rebuilds or reuses the
     * player straight away.
     */
    public void setLocalVideoSurface(Surface surface) {
        Log.i(Config.TAG, "VideoDepthManager##setLocalSurface surface:" + surface + ", mLocalSurface = " + mLocalSurface
                + ", mNormalSurface = " + mNormalSurface + ", mAlphaSurface = " + mAlphaSurface);
        if (mLocalSurface != surface) {
            mLocalSurface = surface;
        }
        // A null surface is stored but starts nothing.
        if (mLocalSurface == null) {
            return;
        }
        releaseAndInitFastPlayer(false);
        realStart();
    }

    public void setLockscreenVideoSurfaceVisible(boolean visible) {
    }

    /**
     * Posted to the main thread; the alpha and normal flags are the stored fields, and only the
     * local visibility comes from the argument.
     */
    public void setLocalVideoSurfaceVisible(boolean visible) {
        Log.i(Config.TAG, "VideoDepthManager##setLocalVideoSurfaceVisible");
        mMainHandler.post(() -> {
            Log.i(Config.TAG, "VideoDepthManager##setLocalSurfaceVisible , mNormalVisible = " + mNormalVisible +
                    ", mAlphaVisible = " + mAlphaVisible + ", visible = " + visible);
            if (mFastPlayer != null) {
                try {
                    mFastPlayer.setOpenGLSurfaceVisible(mAlphaVisible, mNormalVisible, visible);
                } catch (Exception e) {
                    Log.e(Config.TAG, "VideoDepthManager##setLocalVideoSurfaceVisible exception", e);
                }
            }
        });
    }

    /**
     * Either hands changed surfaces to a running player or loads the path, shaders and surfaces
     * into a fresh one and starts it.
     */
    public void realStart() {
        // Player already set up: only hand over the surfaces that changed
        if (mState == FAST_PLAYER_STATE_INIT) {
            boolean change1 = mAlphaSurface != null && mSetAlphaSurface != mAlphaSurface;
            boolean change2 = mNormalSurface != null && mSetNormalSurface != mNormalSurface;
            boolean change3 = mLocalSurface != null && mSetLocalSurface != mLocalSurface;
            Log.i(Config.TAG,"VideoDepthManager##change1 = " + change1 + ", change2 = " + change2 + ", change3 = " + change3);
            // A surface that has not changed is sent as null with a false flag. For example, if
            // only the local surface is new, only the third pair is (surface, true).
            mFastPlayer.changeOpenGLSurface(change1 ? mAlphaSurface : null, change1,
                    change2 ? mNormalSurface : null, change2,
                    change3 ? mLocalSurface : null, change3);
            mSetAlphaSurface = mAlphaSurface;
            mSetNormalSurface = mNormalSurface;
            mSetLocalSurface = mLocalSurface;
            return;
        }
        // No surface, no path or no player means nothing to set up, and mState is left unchanged.
        if (mAlphaSurface == null && mNormalSurface == null && mLocalSurface == null) {
            Log.i(Config.TAG, "VideoDepthManager##realStart return 1");
            return;
        }
        if (TextUtils.isEmpty(mVideoPath)) {
            Log.i(Config.TAG, "VideoDepthManager##realStart return 2");
            return;
        }
        if (mFastPlayer == null) {
            Log.i(Config.TAG, "VideoDepthManager##realStart return 3");
            return;
        }
        Log.i(Config.TAG, "VideoDepthManager##realStart, mAlphaSurface = " + mAlphaSurface + ", mNormalSurface = " + mNormalSurface);

        // Set before loading, so any later call goes through the change path above, even when this
        // call returns early at the alpha check below.
        mState = FAST_PLAYER_STATE_INIT;

        try {
            mFastPlayer.addDataSource(mContext, Uri.parse(mVideoPath), 0);
            mFastPlayer.setLoop(mLoop, 0);
            mFastPlayer.addShaderSource(mContext, 0, R.raw.alpha_video_vertex);
            mFastPlayer.addShaderSource(mContext, 1, R.raw.alpha_video_fragment);
            mFastPlayer.setVideoScalingMode(2);

            // If parsing fails, mFps keeps its earlier value, which starts at 0, and the clamp
            // below raises it to 24.
            mFps = Float.parseFloat(mFastPlayer.extractMetadata(50, 0));
        } catch (Exception e) {
            Log.d(Config.TAG, "setDataSource error ", e);
        }
        // Keeps the frame rate at least 24, so getEndTimeMs and the slow-stop speed never divide
        // by zero.
        mFps = Math.max(mFps, FPS_VIDEO_MIN);

        String wallpaperAudioAlpha = mFastPlayer.extractMetadata(200, 0);
        // Continues when an alpha or local surface exists, or when only a normal surface exists
        // and metadata key 200 equals "alpha" in any case.
        if (mAlphaSurface == null && mLocalSurface == null && (mNormalSurface == null || !"alpha".equalsIgnoreCase(wallpaperAudioAlpha))) {
            return;
        }
        try{
            Log.i(Config.TAG, "VideoDepthManager##setSurface, mAlphaSurface = " + mAlphaSurface
                    + ", mNormalSurface = " + mNormalSurface + ", mLocalSurface = " + mLocalSurface);
            // Records the surfaces handed over so the change path can later compare against them.
            mFastPlayer.setSurface(mAlphaSurface, mNormalSurface, mLocalSurface, 12, null);
            mSetAlphaSurface = mAlphaSurface;
            mSetNormalSurface = mNormalSurface;
            mSetLocalSurface = mLocalSurface;
            Log.i(Config.TAG, "VideoDepthManager##start 111");
            mFastPlayer.start();
        }catch (Exception e){
            Log.e(Config.TAG, "VideoDepthManager##setSurfacePlay exception", e);
        }
    }

    /**
     * Also drops the alpha and normal surfaces, so a new player stays idle until they are set
     * again; the local surface is kept.
     */
    public void release() {
        mState = FAST_PLAYER_STATE_RELEASE;
        Log.i(Config.TAG, "VideoDepthManager##release mFastPlayer = " + mFastPlayer);
        if (mFastPlayer != null) {
            mFastPlayer.release();
            mFastPlayer = null;
        }
        releaseSlowStopAnim();

        mNormalSurface = null;
        mAlphaSurface = null;
    }

    /**
     * Same as release but keeps every surface, so prepare can load them into a rebuilt player.
     */
    public void releaseWithoutClearSurface() {
        mState = FAST_PLAYER_STATE_RELEASE;
        Log.i(Config.TAG, "VideoDepthManager##releaseWithoutClearSurface mFastPlayer = " + mFastPlayer);
        if (mFastPlayer != null) {
            mFastPlayer.release();
            mFastPlayer = null;
        }
        releaseSlowStopAnim();
    }

    public boolean isPlaying() {
        return isVideoPlaying;
    }

    /**
     * Pauses without resetting the speed or cancelling a running slow-stop animation.
     */
    public void stop() {
        if (mFastPlayer != null) {
            mFastPlayer.pause();
        }

        Log.i(Config.TAG, "stop ");
    }

    public void updateSurfaceHolder(SurfaceHolder surfaceHolder) {
        setSurfaceHolder(surfaceHolder);
    }

    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        Log.i(Config.TAG, "VideoDepthManager##setSurfaceHolder");
        if (surfaceHolder != null) {
            setLocalVideoSurface(surfaceHolder.getSurface());
        }
    }

    /**
     * Starting and then calling pause with mode 0 takes the default branch, which pauses the
     * player again right away.
     */
    public void onSwitchScreen() {
        initScreenSize();
        Log.i(Config.TAG, "VideoDepthManager##onSwitchScreen player start");
        if (mFastPlayer != null) {
            mFastPlayer.start();
            pause(0);
        }
    }

    public void onScreenOrientationChanged() {
        initScreenSize();
        Log.i(Config.TAG, "VideoDepthManager##onScreenOrientationChanged player start");
        if (mFastPlayer != null) {
            mFastPlayer.start();
        }
    }

    /**
     * Goes back to the start only if the player reports mode 4, which isPlayCompletion treats as
     * finished.
     */
    public void onResolutionChanged() {
        initScreenSize();
        Log.i(Config.TAG, "VideoDepthManager##onResolutionChanged seekTo 0");
        if (isPlayCompletion()) {
            seekTo(0);
        }
    }

    private void initScreenSize() {
        Rect boundsRect = ScreenUtils.getScreenRect(mContext);
        mScreenWidth = boundsRect.width();
        mScreenHeight = boundsRect.height();
    }

    /**
     * Mode 1 (or 3) slows to a stop, mode 2 pauses and seeks to 0, and any other mode pauses at
     * once.
     */
    public void pause(int mode) {
        if (mFastPlayer == null) {
            return;
        }
        Log.i(Config.TAG, "VideoDepthManager##pause mode = " + mode);
        // Mode 3 is handled like a slow stop
        if (mode == 3) {
            mode = 1;
        }
        Log.d(Config.TAG, "pause: " + mode + ", play: " + mPlayMode + ", player: " + mFastPlayer.getPlayerMode());
        switch (mode) {
            case 1:
                // A second slow-stop request while one is running is ignored, so the speed ramp is
                // not restarted.
                if (mAnimSlowStop != null) {
                    if (mAnimSlowStop.isStarted() || mAnimSlowStop.isRunning()) {
                        Log.d(Config.TAG, "pause slow: dup return");
                        break;
                    }
                }
                if (!isPlayCompletion()) {
                    // When the wallpaper is not visible the player is started first, so the ramp
                    // has playback to slow down.
                    if (!mWpVisibility) {
                        start();
                    }
                    startSlowStopAnim();
                }
                break;
            // Pauses before seeking, so the first frame is shown still.
            case 2:
                mFastPlayer.pause();
                Log.d(Config.TAG, "pause TO_START_DIRECT: seekTo 0");
                seekTo(0);
                break;
            default:
                mFastPlayer.pause();
        }
    }

    /**
     * Restores normal speed and cancels the slow stop when the device is on before starting
     * playback.
     */
    public void start() {
        if (mFastPlayer == null) {
            return;
        }
        Log.i(Config.TAG, "VideoDepthManager##start: speed before=" + mSpeedPlay);
        // Undoes any speed left by an interrupted slow stop.
        if (mSpeedPlay != 1) {
            mSpeedPlay = 1.0f;
            mFastPlayer.setPlayerSpeed(1, 0);
        }
        if (mAnimSlowStop != null && FullscreenAodUtil.getInstance().isDeviceOn()) {
            mAnimSlowStop.cancel();
        }
        // With fullscreen AOD on and looping off, a slow stop that is still running blocks the
        // start.
        if (FullscreenAodUtil.isFullscreenAodOn() && !mLoop) {
            if (mAnimSlowStop == null || (!mAnimSlowStop.isRunning() && !mAnimSlowStop.isStarted())) {
                Log.i(Config.TAG, "VideoDepthManager##start 1");
                mFastPlayer.start();
            }
        } else {
            Log.i(Config.TAG, "VideoDepthManager##start 2");
            mFastPlayer.start();
        }
    }

    public void setLoop(boolean loop) {
        mLoop = loop;
        Log.i(Config.TAG, "VideoDepthManager##setLoop " + loop);
    }

    /**
     * Rebuilds the player before storing the path; realStart must run afterwards to load it.
     */
    public void setDataSource(String videoPath) {
        releaseAndInitFastPlayer(true);
        Log.i(Config.TAG, "VideoDepthManager##setDataSource path = " + videoPath);
        mVideoPath = videoPath;
    }

    public void updateSurfaceSize(int width, int height) {
        Log.i(Config.TAG, "VideoDepthManager##updateSurfaceSize (" + width + ", " + height + ")");
        mScreenWidth = width;
        mScreenHeight = height;
    }

    /**
     * The time is passed unchanged as the second argument, with 0 for the other two.
     */
    public void seekTo(long msec) {
        if (mFastPlayer != null) {
            mFastPlayer.seekto(0, msec, 0);
        }

        Log.i(Config.TAG, "VideoDepthManager##seek to " + msec + ", mFastPlayer = " + mFastPlayer);
    }

    public boolean isPlayCompletion() {
        if (mFastPlayer == null) {
            return false;
        }
        // Player mode 4 is taken as completion, the same mode that clears the playing flag in the
        // callback.
        boolean result = (mFastPlayer.getPlayerMode() == 4);
        Log.i(Config.TAG, "VideoDepthManager## isPlayCompletion: " + result);
        return result;
    }

    /**
     * Seeks to the last frame, one frame before the duration: 10000 ms at 30 fps gives 9967.
     */
    public void seekToEnd() {
        seekTo(getEndTimeMs());
    }

    /**
     * Plays on from the current frame and stops at timeMs, clamped to the first and last frame.
     */
    public void playTo(long timeMs) {
        if (mFastPlayer == null) {
            Log.e(Config.TAG, "VideoDepthManager##playTo mFastPlayer is null");
            return;
        }
        // Clamps into [0, end]: -5 gives 0, and 20000 on a 10000 ms video at 30 fps gives 9967.
        timeMs = Math.min(Math.max(timeMs, 0), getEndTimeMs());
        Log.i(Config.TAG, "VideoDepthManager##setPlayEndTimeMs " + timeMs);
        mFastPlayer.setPlayEndTimeMs(timeMs);
    }

    public void playToEnd() {
        playTo(getEndTimeMs());
    }

    /**
     * Returns 0 with no player or an unreadable duration; Long.parseLong throws
     * NumberFormatException on null as well as on bad text.
     */
    private long getEndTimeMs() {
        if (mFastPlayer == null) {
            return 0;
        }
        try {
            long durationMs = Long.parseLong(mFastPlayer.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION, 0));
            // 1000 divided by the fps is a float and the cast truncates it: at 30 fps, 33.33
            // becomes 33, and at the 24 fps floor it becomes 41.
            return durationMs - (long) (1000 / Math.max(mFps, FPS_VIDEO_MIN));
        } catch (NumberFormatException e) {
            Log.w(Config.TAG, "VideoDepthManager##getEndTimeMs no duration", e);
            return 0;
        }
    }

    /**
     * Loads the data source and the kept surfaces into a player rebuilt by
     * releaseAndInitFastPlayer; as realStart, this starts it.
     */
    public void prepare() {
        Log.i(Config.TAG, "VideoDepthManager##prepare");
        realStart();
    }

    /**
     * Frees the player while the wallpaper is idle. The surfaces and the last reported position
     * stay, so prepare and seekTo(getCurrentPosition() / 1000) bring the same frame back.
     */
    public void enterMemorySaveMode() {
        Log.i(Config.TAG, "VideoDepthManager##enterMemorySaveMode mFastPlayer = " + mFastPlayer);
        releaseWithoutClearSurface();
        mMemorySaveMode = true;
    }

    public boolean isMemorySaveMode() {
        return mMemorySaveMode;
    }

    /**
     * Microseconds, as the player reports them.
     */
    public long getCurrentPosition() {
        return mCurrentPositionUs;
    }

    public boolean isPlayRelease() {
        return mState == FAST_PLAYER_STATE_RELEASE;
    }

    public void onWallpaperVisibilityChanged(boolean visible) {
        mWpVisibility = visible;
    }

    // Lowers the playback speed towards FPS_VIDEO_MIN and pauses when the animation ends
    private void startSlowStopAnim() {
        // Built once and reused until releaseSlowStopAnim drops it.
        if (mAnimSlowStop == null) {
            mAnimSlowStop = new ValueAnimator();
            mAnimSlowStop.setInterpolator(new DecelerateInterpolator(2f));
            mAnimSlowStop.setFloatValues(0f, 1f);
            mAnimSlowStop.setDuration(DUR_ANIM_SLOW_STOP);
            mAnimSlowStop.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    Log.d(Config.TAG, "slowStopAnim#onAnimationCancel: ");
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    Log.d(Config.TAG, "slowStopAnim#onAnimationEnd: ");
                }
            });
        }

        // Removes the previous update listener so only the one for the current fps runs.
        if (mListenerSlowStop != null) {
            mAnimSlowStop.removeUpdateListener(mListenerSlowStop);
        }
        // fps is clamped to at least FPS_VIDEO_MIN, so delta is zero or positive.
        final float fps = Math.max(mFps, FPS_VIDEO_MIN);
        final float delta = fps - FPS_VIDEO_MIN;
        mListenerSlowStop = animation -> {
            float value = (float) animation.getAnimatedValue();
            // At value 1 the speed is set to 0 and the player is paused, instead of being set to
            // the last ramp speed.
            if (value == 1) {
                mSpeedPlay = 0;
                if (mFastPlayer != null) {
                    mFastPlayer.pause();
                }
                return;
            }
            // Falls from 1 towards 24/fps. At 60 fps, delta is 36 and value 0.5 gives (60 - 18) /
            // 60 = 0.7. At 24 fps, delta is 0, so the speed stays 1 until the pause.
            float speed = (fps - delta * value) / fps;
            mSpeedPlay = speed;
            if (mFastPlayer != null) {
                mFastPlayer.setPlayerSpeed(speed, 0);
            }
        };
        mAnimSlowStop.addUpdateListener(mListenerSlowStop);
        mAnimSlowStop.start();
    }

    /**
     * Cancels the animation and nulls it together with its listener, so the next slow stop builds
     * a new animator.
     */
    private void releaseSlowStopAnim() {
        if (mAnimSlowStop != null) {
            mAnimSlowStop.cancel();
        }
        mAnimSlowStop = null;
        mListenerSlowStop = null;
    }
}

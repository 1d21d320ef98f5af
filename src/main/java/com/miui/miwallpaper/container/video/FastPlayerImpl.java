/*
 * Plays one local video file through a FastPlayer instance onto a SurfaceHolder, and can add
 * shader effects: a refractive glass effect with a 2D or prism variant, a downsample-and-upsample
 * blur, or a rectangular glass shader. The order of calls matters. setDataSource opens the file,
 * reads frame rate and duration, and preloads shader sources. setSurfaceHolder then fits the
 * matrix to the screen, pushes the effect uniforms and binds the surface. After that, start,
 * pause, seekTo and playTo drive playback. The player callback updates mState, mCurrentPositionUs
 * and the draw-completion latch that preWaitDraw and waitingForDrawComplete use. A screen-off
 * pause slows playback down gradually before it stops.
 */
package com.miui.miwallpaper.container.video;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.opengl.Matrix;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.animation.DecelerateInterpolator;

import com.miui.fastplayer.FastPlayer;
import com.miui.miwallpaper.R;
import com.miui.miwallpaper.animation.BlurVideoAnimatorProgram;
import com.miui.miwallpaper.animation.MoruGlassVideoAnimatorProgram;
import com.miui.miwallpaper.animation.MoruVideoAnimEnum;
import com.miui.miwallpaper.animation.VideoAnimatorProgram;
import com.miui.miwallpaper.concurrent.WallpaperCompletion;
import com.miui.miwallpaper.container.SyncDrawer;
import com.miui.miwallpaper.manager.WallpaperServiceController;
import com.miui.miwallpaper.opengl.moru.MoruGlassParam;
import com.miui.miwallpaper.util.EffectSystemSettingUtils;
import com.miui.miwallpaper.utils.FullscreenAodUtil;
import com.miui.miwallpaper.utils.LogXKt;
import com.miui.miwallpaper.utils.MediaUtils;
import com.miui.miwallpaper.utils.ScreenUtils;
import com.miui.miwallpaper.utils.SurfaceUtilsKt;
import com.miui.miwallpaper.utils.SystemSettingUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;

import miuix.util.Log;

public class FastPlayerImpl implements VideoPlayer, SyncDrawer {
    // slow stop animation
    private static final int DUR_ANIM_SLOW_STOP = 550;
    // floor value for the video FPS
    private static final int FPS_LOOP_MIN = 24;
    // lowest FPS reached by the slow stop animation
    private static final int FPS_VIDEO_MIN = 24;

    private final WallpaperServiceController mWSController = WallpaperServiceController.getInstance();

    /**
     * Set to null by release and rebuilt by reset; every public command checks it before use.
     */
    public FastPlayer mFastPlayer;
    private final boolean mIsFold = SystemSettingUtils.IS_FOLD_DEVICE;
    private final boolean mIsPad = SystemSettingUtils.IS_PAD_DEVICE;

    private boolean mLoop = false;
    private String mVideoPath;
    private SurfaceHolder mSurfaceHolder;

    /**
     * True only after addDataSource succeeded for the current path; start, pause, seekTo and
     * setSurfaceHolder do nothing while it is false.
     */
    private volatile boolean isDataSourceAdd = false;
    private int mScreenWidth, mScreenHeight;
    private float mSpeedPlay = 1;
    /**
     * Frame rate parsed from the file's metadata, floored at FPS_LOOP_MIN; used by the slow-stop
     * ramp and by getEndTimeMs.
     */
    private float mFps;

    private long mVideoDurationMs;

    private final Context mContext;
    private final String TAG;
    public int mEffectType;
    /**
     * Replaced by a blur or glass subclass in setSurfaceHolder; startGlassAnim and resetGlassAnim
     * delegate to whichever instance is current.
     */
    public VideoAnimatorProgram mAnimatorProgram = new VideoAnimatorProgram(this);

    /**
     * Values set in this class: -1 before any player exists, 0 after initFastPlayer, 1 on start or
     * playTo, 2 while slowing down, 3 on pause, 4 when the callback reports mode 5 or 6, and 5
     * after release.
     */
    private volatile int mState = -1;
    private ValueAnimator mAnimSlowStop;
    private ValueAnimator.AnimatorUpdateListener mListenerSlowStop;

    private boolean mWpVisibility;
    private final int mWhich;

    public float mNowSquareScaleX;
    /**
     * Holds only scaling, so element 0 is the horizontal scale that changeGlassScaleToFitScreen
     * divides by.
     */
    public float[] mMVPMatrix = new float[16];
    private float mNowNormalScaleX;
    public int mShaderId;
    private MoruGlassParam mMoruGlassParam;
    /** FastPlayer 平台播放的回调 */
    private int mPlayMode;

    /** 是否启用 playTo 回放功能 */
    private final boolean mPlaybackEnable;

    /**
     * Last end time passed to playTo; playTo uses it to skip a repeat request while playback is
     * running.
     */
    private long mTargetPlayTimeMs = -1;
    /**
     * Media time from callback mode 13; playTo divides it by 1000 to compare it with milliseconds.
     */
    private volatile long mCurrentPositionUs = -1;
    /**
     * Created by preWaitDraw, completed by notifyDrawComplete and cleared by
     * waitingForDrawComplete; volatile and double-checked under the instance lock.
     */
    private volatile WallpaperCompletion mCompletion;

    // 饱和度对比度亮度
    public float[] uSaturnContrast = {1f, 1f, 0f, 0f};
    /**
     * SCALE_SIZE, RENDER_TIME and BLUR_RADIUS go to setPoorBlurEffectUniform together with
     * uSaturnContrast when the effect type is 3.
     */
    public final int SCALE_SIZE = 2;
    public final int RENDER_TIME = 3;
    public final float BLUR_RADIUS = 8.f;

    public FastPlayerImpl(Context context, int type, int shaderId, int which, String tag, boolean playbackEnable) {
        TAG = tag + "MPL-" + which;
        mContext = context;
        mEffectType = type;
        mShaderId = shaderId;
        mWhich = which;
        mPlaybackEnable = playbackEnable;
        // The screen size is read before the player exists, so updateSurfaceSize can compare later
        // sizes against it.
        initScreenSize();
        initFastPlayer();
    }

    private void initFastPlayer() {
        Log.d(TAG, "initFastPlayer: ");
        mFastPlayer = new FastPlayer(mContext);
        // The callback records the mode for dump and maps specific modes to effects on this
        // object; it always returns 0.
        mFastPlayer.setCallback((mode, args, mediaTime) -> {
            mPlayMode = mode;
            if (mode == 5
                    || mode == 6) {
                // Modes 5 and 6 both move the state to 4, so isPlaying turns false without any
                // pause call.
                setState(4);
            }
            if (mode == 2) {
                // Mode 2 releases a thread blocked in waitingForDrawComplete.
                notifyDrawComplete();
            }
            if (mode == 13) {
                mCurrentPositionUs = mediaTime;
            }
            LogXKt.i(TAG, "playerModeChange: " + mode + ", " + args + ", " + mediaTime);
            return 0;
        });
        // Only after this does startAndSetState or pauseInternal accept commands, because both
        // reject the states -1 and 5.
        setState(0);
    }

    @Override
    public void setSurfaceHolder(SurfaceHolder holder) {
        Log.getFullLogger(mContext).info(TAG, "setSurfaceHolder: " + holder + ", " + isDataSourceAdd + ", " + mFastPlayer);
        // A holder set before a successful setDataSource is dropped, not stored, so the caller has
        // to pass it again afterwards.
        if (holder == null || !isDataSourceAdd || mFastPlayer == null) {
            return;
        }
        mSurfaceHolder = holder;
        // The matrix has to be up to date before setupGlassEffect, because the glass scale divides
        // by mMVPMatrix[0].
        changeMvpMatrixToFitScreen();
        // Effect type and shader are re-read from the controller here, which can differ from the
        // type setDataSource read from system settings when it chose the preloaded shaders.
        mEffectType = mWSController.getEffectType(mWhich);
        mShaderId = mWSController.getShaderId(mWhich);
        switch (mEffectType) {
            case 1:
                setupGlassEffect();
                break;
            case 3:
                // The blur animator program is installed before the uniforms and surface are sent;
                // the extra argument 9 selects the blur path for the surface.
                mAnimatorProgram = new BlurVideoAnimatorProgram(this);
                // 降采样模糊，模糊半径为8
                mFastPlayer.setPoorBlurEffectUniform(uSaturnContrast, BLUR_RADIUS, SCALE_SIZE, RENDER_TIME);
                Log.i("VideoDepth", "FastPlayerImpl##mFastPlayer setSurface 4 = " + mFastPlayer);
                mFastPlayer.setSurface(holder.getSurface(), 9);
                break;
            default:
                Log.i("VideoDepth", "FastPlayerImpl##mFastPlayer setSurface 5= " + mFastPlayer);
                // Any other effect type, including 4, binds the surface without an effect
                // argument.
                mFastPlayer.setSurface(holder.getSurface());
                break;
        }
        Log.getFullLogger(mContext).info(TAG, "setSurfaceHolder");
    }

    private void setupGlassEffect() {
        // mMoruGlassParam must be set before changeGlassScaleToFitScreen reads uNormalScaleX from
        // it.
        mMoruGlassParam = MoruGlassParam.getValueByIndex(mShaderId);

        // Slot 0 receives the normal texture and slot 1 the depth, light and shadow texture.
        mFastPlayer.addShaderBitmap(mContext, mMoruGlassParam.normalTex, 0);
        mFastPlayer.addShaderBitmap(mContext, mMoruGlassParam.depthLightShadowTex, 1);

        changeGlassScaleToFitScreen();
        // Aspect is the video width divided by its height from metadata; for example, 1080 by 1920
        // gives 0.5625. A missing value makes Integer.valueOf throw.
        mMoruGlassParam.ASP = Integer.valueOf(mFastPlayer.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, 0))*1.f/Integer.valueOf(mFastPlayer.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, 0));
        // Non-prism shaders use the combined glass uniform and surface mode 11; the prism shader
        // uses its own uniform and mode 10. The second vector passes 1 / mNowNormalScaleX.
        if (mShaderId != MoruGlassParam.PRISM.index) {
            mFastPlayer.setMoruComGlassEffectUniform(1.0f, mMoruGlassParam.displacement, mMoruGlassParam.darkness,
                    new float[]{1.0f / mMoruGlassParam.scaleX, 1.0f / mMoruGlassParam.scaleY, 0.0f, 0.0f}, new float[]{1.0f / mNowNormalScaleX, 1, mMoruGlassParam.thickness, mMoruGlassParam.distance},
                    new float[]{mMoruGlassParam.ASP, mMoruGlassParam.IOR, mMoruGlassParam.lightness, mMoruGlassParam.shadowness},
                    new float[]{0.5f, 0.5f}, new float[]{mMoruGlassParam.offsetX, 0.0f}
            );
            mFastPlayer.setSurface(mSurfaceHolder.getSurface(), 11);
            Log.i("VideoDepth", "FastPlayerImpl##mFastPlayer setSurface 2= " + mFastPlayer);
        } else {
            mFastPlayer.setMoruPrismGlassEffectUniform(1.0f, mMoruGlassParam.displacement, mMoruGlassParam.darkness,
                    new float[]{1.0f / mMoruGlassParam.scaleX, 1.0f / mMoruGlassParam.scaleY, 0.0f, 0.0f}, new float[]{1.0f / mNowNormalScaleX, 1, mMoruGlassParam.thickness, mMoruGlassParam.distance},
                    new float[]{mMoruGlassParam.ASP, mMoruGlassParam.IOR, mMoruGlassParam.lightness, mMoruGlassParam.shadowness},
                    new float[]{0.5f, 0.5f}, new float[]{mMoruGlassParam.offsetX, 0.0f}
            );
            Log.i("VideoDepth", "FastPlayerImpl##mFastPlayer setSurface 3= " + mFastPlayer);
            mFastPlayer.setSurface(mSurfaceHolder.getSurface(), 10);
        }

        // These static fields let the glass animator program read the same parameters and scale
        // that were just sent to the player.
        MoruVideoAnimEnum.moruGlassParam = mMoruGlassParam;
        MoruVideoAnimEnum.uNormaScaleX = mNowNormalScaleX;
        // The glass animator program is created last, after the static parameters it reads are in
        // place.
        mAnimatorProgram = new MoruGlassVideoAnimatorProgram(this);

    }

    public SurfaceHolder getSurfaceHolder() {
        return mSurfaceHolder;
    }

    /**
     * Does something only for effect type 1, and needs both mMoruGlassParam and mMVPMatrix to be
     * current. Foldables and phones divide by the matrix x-scale. Pads instead scale by the longer
     * screen side against 1080 and a 0.85 factor.
     */
    public void changeGlassScaleToFitScreen() {
        if (mEffectType == 1) {
            if (mIsFold) {
                if (EffectSystemSettingUtils.isLargeScreen(mContext)) {
                    if (EffectSystemSettingUtils.isScreenOrientationLandscape(mContext)) {
                        // Example: on a large fold screen in landscape at 2480x2200, the divisor
                        // is 2480/2200*2 ≈ 2.25, further divided by mMVPMatrix[0].
                        mNowNormalScaleX = mMoruGlassParam.uNormalScaleX / ((float) mScreenWidth / mScreenHeight * 2f) / mMVPMatrix[0];
                    } else {
                        mNowNormalScaleX = mMoruGlassParam.uNormalScaleX / 2 / mMVPMatrix[0];
                    }
                } else {
                    mNowNormalScaleX = mMoruGlassParam.uNormalScaleX / mMVPMatrix[0];
                }
            } else {
                if (mIsPad) {
                    if (mScreenWidth < mScreenHeight) {
                        // Example: a portrait pad at 1600x2560 gives uNormalScaleX / (2560/1080) *
                        // 0.85 ≈ uNormalScaleX * 0.359. The landscape branch uses the width, so
                        // the longer side always applies.
                        mNowNormalScaleX = mMoruGlassParam.uNormalScaleX / ((float) mScreenHeight / 1080) * 0.85f;
                    } else {
                        mNowNormalScaleX = mMoruGlassParam.uNormalScaleX / ((float) mScreenWidth / 1080) * 0.85f;
                    }
                } else {
                    mNowNormalScaleX = mMoruGlassParam.uNormalScaleX / mMVPMatrix[0];
                }
            }
        }
    }

    @Override
    public void setDataSource(String path) {
        Log.getFullLogger(mContext).info(TAG, "setDataSource path = " + path);
        mVideoPath = path;
        setDataSource();
    }

    private void setDataSource() {
        // The flag is cleared first, so an empty path, an unreadable file or an addDataSource
        // failure all leave playback commands blocked.
        isDataSourceAdd = false;
        if (TextUtils.isEmpty(mVideoPath)) {
            Log.getFullLogger(mContext).warn(TAG, "prepareVideo mVideoPath is empty");
            return;
        }
        File file = new File(mVideoPath);
        // The path must name an existing, readable regular file; a directory or missing file
        // returns early.
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            Log.getFullLogger(mContext).warn(TAG, "prepareVideo file is err");
            return;
        }

        try {
            mFastPlayer.addDataSource(mContext, Uri.parse(mVideoPath), 0);
            // The flag is set right after the source is added. If a later metadata parse throws,
            // the flag stays true while mFps and mVideoDurationMs keep earlier values.
            isDataSourceAdd = true;
            mFastPlayer.setVideoScalingMode(2);
            mFastPlayer.setLoop(mLoop, 0);
            // The metadata string is parsed as a float frame rate; a null or non-numeric value
            // throws into the catch below.
            mFps = Float.parseFloat(mFastPlayer.extractMetadata(50, 0));
            // 帧率小于60帧，播放将受限
            if (mFps < 60) {
                // Example: a 30 fps file caps player output at 45, while a 60 fps file keeps the
                // player's own limit.
                mFastPlayer.setMaxFps(45);
            }

            mVideoDurationMs = Long.parseLong(mFastPlayer.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION, 0));
            Log.getFullLogger(mContext).info(TAG, "setDataSource end");

        } catch (Exception e) {
            Log.getFullLogger(mContext).error(TAG, "setDataSource fail", e);
        }

        // Runs even after a failure, so mFps is never below 24. This keeps 1000 / mFps finite in
        // getEndTimeMs and the slow-stop ratio non-negative.
        mFps = Math.max(mFps, FPS_LOOP_MIN);

        // 预加载资源
        try {
            // Only the shader sources for the current effect type are queued. Slot 0 takes vertex
            // sources and slot 1 takes fragment sources, in the order the player pairs them.
            mEffectType = SystemSettingUtils.getWallpaperEffectType(mWhich);
            Log.getFullLogger(mContext).info(TAG, "debug player -  addShaderSource before, mType = " + mEffectType);
            switch (mEffectType) {
                case 1:
                    if (mShaderId != MoruGlassParam.PRISM.index) {
                        //2D
                        mFastPlayer.addShaderSource(mContext, 0, R.raw.moru_com_vertex_shader);
                        mFastPlayer.addShaderSource(mContext, 1, R.raw.moru_com_fragment_shader);
                    } else {
                        //Prism
                        mFastPlayer.addShaderSource(mContext, 0, R.raw.moru_prism_vertex_video_shader);
                        mFastPlayer.addShaderSource(mContext, 1, R.raw.moru_prism_fragment_video_shader);
                    }
                    break;
                case 3:
                    // 添加降采样高斯模糊的shader
                    // 降采样vs
                    mFastPlayer.addShaderSource(mContext, 0, R.raw.blur_down_vet);
                    // 降采样fs
                    mFastPlayer.addShaderSource(mContext, 1, R.raw.blur_down_frag);
                    // 升采样vs
                    mFastPlayer.addShaderSource(mContext, 0, R.raw.blur_up_vet);
                    // 升采样fs
                    mFastPlayer.addShaderSource(mContext, 1, R.raw.blur_up_frag);
                    // 最终颜色vs
                    mFastPlayer.addShaderSource(mContext, 0, R.raw.blur_up_vet);
                    // 最终颜色fs
                    mFastPlayer.addShaderSource(mContext, 1, R.raw.blur_finalcolor);
                    break;
                // Type 4 loads the rectangular glass shader pair.
                case 4:
                    // 矩形玻璃
                    mFastPlayer.addShaderSource(mContext, 0, R.raw.blur_vertex);
                    mFastPlayer.addShaderSource(mContext, 1, R.raw.rect_glass_fragment);
                    break;
                default:
                    break;
            }
            Log.getFullLogger(mContext).error(TAG, "debug player -  addShaderSource done");
        } catch (Exception e) {
            Log.getFullLogger(mContext).error(TAG, "debug player -  addShaderSource failed!" + e);
        }
    }

    @Override
    public void prepareAsync() {
        Log.getFullLogger(mContext).info(TAG, "prepareAsync");
    }

    @Override
    public void start() {
        Log.getFullLogger(mContext).info(TAG, "start: speed before=" + mSpeedPlay);
        // Any speed left over from a slow stop is reset to 1 before playback resumes, so it does
        // not start slowed.
        if (mSpeedPlay != 1f) { //恢复正常速度
            mSpeedPlay = 1f;
            if (mFastPlayer != null) {
                mFastPlayer.setPlayerSpeed(mSpeedPlay, 0);
            }
        }
        if (mAnimSlowStop != null) {
            // Cancelling fires onAnimationCancel, which calls pause(0) before startInternal
            // restarts playback. While the device is asleep the ramp keeps running.
            if (FullscreenAodUtil.getInstance().isDeviceOn()) { //休眠状态开始播放不取消动画
                mAnimSlowStop.cancel();
            }
        }
        startInternal(false);
    }

    /**
     * When allowLoop is true, playback starts without any completion check; the screen-size
     * handlers pass true for this reason.
     */
    private void startInternal(boolean allowLoop) {
        if (!isDataSourceAdd) {
            Log.getFullLogger(mContext).warn(TAG, "startInternal: dataSource error, " + allowLoop);
            return;
        }
        // 非循环、全屏AOD开启且未启用回放时，只在未播完且没有减速动画时播放
        if (allowLoop || mLoop || !FullscreenAodUtil.isFullscreenAodOn() || mPlaybackEnable) {
            startAndSetState();
        } else if (!isPlayCompletion()) {
            if (mAnimSlowStop == null ||  // 没有减速
                    !(mAnimSlowStop.isRunning() || mAnimSlowStop.isStarted())) { //没有动画在运行
                startAndSetState();
            }
        }
    }

    @Override
    public void pause(int state) {
        if (!isDataSourceAdd) {
            Log.getFullLogger(mContext).warn(TAG, "pause: dataSource error, " + state);
            return;
        }
        if (mFastPlayer == null) {
            Log.getFullLogger(mContext).warn(TAG, "pause: mFastPlayer=null");
            return;
        }
        // State 3 is handled like state 1, the slow-stop pause.
        if (state == 3) {
            state = 1;
        }
        Log.getFullLogger(mContext).info(TAG, "pause: " + state + ", play: " + mPlayMode + ", player: " + mFastPlayer.getPlayerMode());
        // State 2 pauses and then rewinds to frame 0. State 1 ramps the speed down. Any other
        // value pauses at once.
        switch (state) {
            default: // 直接暂停
                pauseInternal();
                break;
            case 2: //fold-close 视频回到第一帧
                pauseInternal();
                seekTo(0);
                break;
            case 1: //screen-off 减速停止
                handleSlowPause();
                break;
        }
    }

    private void handleSlowPause() {
        // A second request during a running ramp is ignored, so the ramp is not restarted from the
        // current reduced speed.
        if (mAnimSlowStop != null && (mAnimSlowStop.isStarted() || mAnimSlowStop.isRunning())) {
            Log.getFullLogger(mContext).info(TAG, "pause slow: dup return");
            return;
        }
        // Nothing happens for a finished clip; the player is neither paused nor ramped.
        if (!isPlayCompletion()) {
            // When the wallpaper is hidden the ramp would have nothing to show, so playback is
            // started first and the ramp runs on a playing video.
            if (!mWpVisibility) { //动态壁纸隐藏时不能动画，需要重启播放
                start();
            }
            startSlowStopAnim();
        }
    }

    private void startSlowStopAnim() {
        // The animator is created once and reused; its cancel listener turns any cancel, including
        // the one in releaseSlowStopAnim, into an immediate pause(0).
        if (mAnimSlowStop == null) {
            mAnimSlowStop = new ValueAnimator();
            mAnimSlowStop.setInterpolator(new DecelerateInterpolator(2));
            mAnimSlowStop.setFloatValues(0f, 1f);
            mAnimSlowStop.setDuration(DUR_ANIM_SLOW_STOP);
            mAnimSlowStop.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    Log.getFullLogger(mContext).debug(TAG, "slowStopAnim#onAnimationCancel: ");
                    pause(0);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    Log.getFullLogger(mContext).debug(TAG, "slowStopAnim#onAnimationEnd: ");
                }
            });
        }
        // The previous update listener is removed so that only the one built with the current
        // ratio runs.
        if (mListenerSlowStop != null) {
            mAnimSlowStop.removeUpdateListener(mListenerSlowStop);
        }

        // 播放速度从当前帧率降到最低帧率
        float ratio = mFps - FPS_VIDEO_MIN;
        mListenerSlowStop = animation -> {
            float valNow = (float) animation.getAnimatedValue();
            // The final frame sets speed 0 and pauses. start() later restores the speed to 1.
            if (valNow == 1f) {
                mSpeedPlay = 0f;
                pause(0);
                return;
            }
            mSpeedPlay = (mFps - ratio * valNow) / mFps;
            if (mFastPlayer != null) {
                mFastPlayer.setPlayerSpeed(mSpeedPlay, 0);
            }
        };
        mAnimSlowStop.addUpdateListener(mListenerSlowStop);
        mAnimSlowStop.start();
        // Moving to state 2 makes isPlaying false as soon as the ramp begins.
        setState(2);
    }

    @Override
    public boolean isPlaying() {
        // Both checks are needed: the state can still read 1 if a ramp was started without going
        // through setState(2) first.
        return !slowStopAnimating() && mState == 1;
    }

    private boolean slowStopAnimating() {
        return mAnimSlowStop != null && (mAnimSlowStop.isStarted() || mAnimSlowStop.isRunning());
    }

    @Override
    public void stop() {
        // stop only pauses; the player, data source and surface are kept.
        pause(0); // 继承暂停状态的逻辑
        Log.getFullLogger(mContext).info(TAG, "stop ");
    }

    @Override
    public void reset() {
        Log.getFullLogger(mContext).info(TAG, "reset ");
        // release sets state 5 and cancels the ramp; initFastPlayer then moves the state back to 0
        // with a new player.
        release();
        // The stored path is kept, but setDataSource has to run again before playback commands
        // take effect.
        isDataSourceAdd = false;
        initFastPlayer();
    }

    @Override
    public void release() {
        LogXKt.i(TAG, "FastPlayerImp##release mFastPlayer = " + mFastPlayer);
        if (mFastPlayer != null) {
            // State 5 is set before the native release, so startAndSetState and pauseInternal
            // reject commands from then on.
            setState(5);
            mFastPlayer.release();
            mFastPlayer = null;
        }
        // The ramp is cancelled after mFastPlayer is nulled, so its cancel callback reaches pause,
        // which returns without touching a player.
        releaseSlowStopAnim();
    }

    @Override
    public void updateSurfaceSize(int width, int height) {
        // The change type is computed from the stored size before the new width and height
        // overwrite it.
        final int changed = SurfaceUtilsKt.computeSurfaceChangeType(mScreenWidth, mScreenHeight, width, height);
        LogXKt.i(TAG, "updateSurfaceSize: (" + width + ", " + height + ") changeType="
                + SurfaceUtilsKt.changeTypeToString(changed));

        // The new size is stored first, because both handlers below fit the matrix and scale to
        // it.
        mScreenWidth = width;
        mScreenHeight = height;
        if (changed == 1) {
            onScreenOrientationChanged();
        } else if (changed == 3) { //屏幕折叠展开
            // Change type 3 is the fold or unfold case named in the comment.
            onSwitchScreen();
        }
    }

    @Override
    public void seekTo(long mSec) {
        if (!isDataSourceAdd) {
            Log.getFullLogger(mContext).warn(TAG, "seekTo: dataSource error, " + mSec);
            return;
        }
        if (mFastPlayer != null) {
            // Negative times are clamped to 0.
            mFastPlayer.seekto(0, Math.max(mSec, 0), 0);
            Log.getFullLogger(mContext).info(TAG, "seekTo: " + mSec);
        }
    }

    @Override
    public void setLoop(boolean loop) {
        mLoop = loop;
        Log.getFullLogger(mContext).info(TAG, "setLoop " + loop);
    }

    @Override
    public boolean noPrepareResource() {
        Log.getFullLogger(mContext).info(TAG, "no prepare resource ");
        // Always returns false, so the draw-sync methods below never take their early return.
        return false;
    }

    @Override
    public boolean hasPrepared() {
        Log.getFullLogger(mContext).info(TAG, "hasPrepared");
        return false;
    }


    @Override
    public boolean isPlayCompletion() {
        // With no player the clip counts as finished, which stops slow pauses and non-loop
        // restarts.
        if (mFastPlayer == null) {
            return true;
        }
        // Player mode 4 is the only mode treated as completion.
        boolean isCompletion = mFastPlayer.getPlayerMode() == 4;
        Log.getFullLogger(mContext).info(TAG, "isPlayCompletion: " + isCompletion);
        return isCompletion;
    }

    @Override
    public void updateSurfaceHolder(SurfaceHolder surfaceHolder) {
        setSurfaceHolder(surfaceHolder);
    }

    @Override
    public boolean isPlayerReleased() {
        // Only release sets state 5; reset leaves this state behind again through initFastPlayer.
        return mState == 5;
    }

    @Override
    public void setPreparedCallback(PlayerReadyCallback callback) {
    }

    /**
     * 折叠屏展开视频适配
     */
    private void onSwitchScreen() {
        // The matrix must be refitted before the glass scale, because that scale reads
        // mMVPMatrix[0].
        changeMvpMatrixToFitScreen();
        changeGlassScaleToFitScreen();
        switch (mEffectType) {
            case 1: {
                // The animator program's shared scale is updated even when the player is missing.
                MoruVideoAnimEnum.uNormaScaleX = mNowNormalScaleX;
                if (mFastPlayer == null) {
                    Log.getFullLogger(mContext).warn(TAG, "onSwitchScreen: mFastPlayer=null");
                    break;
                }
                if (mShaderId != MoruGlassParam.PRISM.index) {
                    mFastPlayer.setMoruComGlassEffectUniform(
                            1.0f,
                            mMoruGlassParam.displacement,
                            mMoruGlassParam.darkness,
                            new float[]{1.0f / mMoruGlassParam.scaleX, 1.0f / mMoruGlassParam.scaleY, 0.0f, 0.0f},
                            new float[]{1.0f / mNowNormalScaleX, 1, mMoruGlassParam.thickness, mMoruGlassParam.distance},
                            new float[]{mMoruGlassParam.ASP,mMoruGlassParam.IOR, mMoruGlassParam.lightness, mMoruGlassParam.shadowness},
                            new float[]{0.5f, 0.5f},
                            new float[]{mMoruGlassParam.offsetX, 0.0f});
                } else {
                    mFastPlayer.setMoruPrismGlassEffectUniform(
                            1.0f,
                            mMoruGlassParam.displacement,
                            mMoruGlassParam.darkness,
                            new float[]{1.0f / mMoruGlassParam.scaleX, 1.0f / mMoruGlassParam.scaleY, 0.0f, 0.0f},
                            new float[]{1.0f / mNowNormalScaleX, 1, mMoruGlassParam.thickness, mMoruGlassParam.distance},
                            new float[]{mMoruGlassParam.ASP,mMoruGlassParam.IOR, mMoruGlassParam.lightness, mMoruGlassParam.shadowness},
                            new float[]{0.5f, 0.5f},
                            new float[]{mMoruGlassParam.offsetX, 0.0f});
                }
                break;
            }
        }
        // allowLoop is true, so playback resumes after the switch even if AOD is on and the clip
        // had finished.
        startInternal(true);
    }

    /**
     * 横竖屏切换时更新MVPMatrix和玻璃参数，并继续播放
     */
    private void onScreenOrientationChanged() {
        // The plain type skips refitting: it rewinds to frame 0 and restarts through start(),
        // which does apply the AOD and completion checks.
        if (mEffectType == 0) {
            // 普通播放时暂停后切换屏幕，需要播放
            seekTo(0);
            start();
            return;
        }
        changeMvpMatrixToFitScreen();
        changeGlassScaleToFitScreen();
        switch (mEffectType) {
            case 1: {
                if (mFastPlayer == null) {
                    Log.getFullLogger(mContext).warn(TAG, "onScreenOrientationChanged: mFastPlayer=null");
                    break;
                }
                if (mShaderId != MoruGlassParam.PRISM.index) {
                    mFastPlayer.setMoruComGlassEffectUniform(
                            1.0f,
                            mMoruGlassParam.displacement,
                            mMoruGlassParam.darkness,
                            new float[]{1.0f / mMoruGlassParam.scaleX, 1.0f / mMoruGlassParam.scaleY, 0.0f, 0.0f},
                            new float[]{1.0f / mNowNormalScaleX, 1, mMoruGlassParam.thickness, mMoruGlassParam.distance},
                            new float[]{mMoruGlassParam.ASP,mMoruGlassParam.IOR, mMoruGlassParam.lightness, mMoruGlassParam.shadowness},
                            new float[]{0.5f, 0.5f},
                            new float[]{mMoruGlassParam.offsetX, 0.0f});
                } else {
                    mFastPlayer.setMoruPrismGlassEffectUniform(
                            1.0f,
                            mMoruGlassParam.displacement,
                            mMoruGlassParam.darkness,
                            new float[]{1.0f / mMoruGlassParam.scaleX, 1.0f / mMoruGlassParam.scaleY, 0.0f, 0.0f},
                            new float[]{1.0f / mNowNormalScaleX, 1, mMoruGlassParam.thickness, mMoruGlassParam.distance},
                            new float[]{mMoruGlassParam.ASP, mMoruGlassParam.IOR, mMoruGlassParam.lightness, mMoruGlassParam.shadowness},
                            new float[]{0.5f, 0.5f},
                            new float[]{mMoruGlassParam.offsetX, 0.0f});
                }
                break;
            }
        }
        // Unlike onSwitchScreen, this path leaves MoruVideoAnimEnum.uNormaScaleX unchanged.
        startInternal(true);
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        if (mFastPlayer == null) {
            writer.println("mPlayer is null");
        } else if (mSurfaceHolder != null) {
            // Surface details are printed only when a holder was accepted; the frame is printed as
            // height first, then width.
            Rect frame = mSurfaceHolder.getSurfaceFrame();
            writer.println("mPlayer surface(" + frame.height() + ", " + frame.width());
            writer.println("mPlayer path = " + mVideoPath);
            writer.println("mPlayer playMode = " + mPlayMode + ", playerMode = " + mFastPlayer.getPlayerMode());
            writer.println("mPlayer curPos = " + mFastPlayer.getCurrentPosition());
        }
        if (!TextUtils.isEmpty(mVideoPath)) {
            File file = new File(mVideoPath);
            if (!file.exists()) {
                return;
            }
            // A separate retriever reads the file's rotation, size and duration, so this works
            // even when the player is null. The file size is printed in KB, for example 2,560,000
            // bytes shows as 2500.
            try (MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever()) {
                metadataRetriever.setDataSource(mContext, Uri.fromFile(file));
                String rotate = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                String duration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                writer.println("video file: rotation = " + rotate +
                        ", size(" + metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) +
                        ", " + metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) +
                        "), dur = " + duration + ", size = " + file.length() / 1024);
            } catch (Exception e) {
                writer.println("metadataRetriever release fail");
            }
        }
        writer.println("mPlaybackEnable=" + mPlaybackEnable);
        writer.println("mFps=" + mFps);
    }

    @Override
    public void onWallpaperVisibilityChanged(boolean wallpaperVisibility) {
        // Only a stored flag: handleSlowPause reads it to decide whether to restart playback
        // before the ramp.
        mWpVisibility = wallpaperVisibility;
    }

    /**
     * 初始化屏幕尺寸
     */
    private void initScreenSize() {
        Rect r = ScreenUtils.getScreenRect(mContext);
        mScreenWidth = r.width();
        mScreenHeight = r.height();
    }

    public void startGlassAnim() {
        // mAnimatorProgram is the one setSurfaceHolder chose for the current effect.
        mAnimatorProgram.startAnim();
    }

    public void resetGlassAnim() {
        mAnimatorProgram.resetAnim();
    }

    /**
     * Turns the player's brightness (reveal) pass on or off.
     */
    public void setBrightNessEffect(boolean enable) {
        if (mFastPlayer != null) {
            mFastPlayer.setBrightNessEffect(enable);
        }
    }

    public void setBrightNessEffectUniform(float reveal, int darken, int darkMode) {
        if (mFastPlayer != null) {
            mFastPlayer.setBrightNessEffectUniform(reveal, darken, darkMode);
        }
    }

    /**
     * UI不可见时，暂停渲染
     */
    public void pauseRenderFrame() {
        if (mFastPlayer != null) {
            mFastPlayer.pauseRenderFrame();
        }
    }

    /**
     * 根据屏幕大小，平铺特效
     */
    public void changeMvpMatrixToFitScreen() {
        // Tablets and foldables crop the video to the screen's aspect ratio. Phones use an
        // identity matrix scaled on x by the shader's initial factor. In both cases the result is
        // stored and sent to the player.
        Rect r = ScreenUtils.getScreenRect(mContext);
        if (SystemSettingUtils.IS_TABLE_OR_FOLD) {
            // The size is parsed from mVideoPath, so this branch depends on a path having been
            // set.
            Rect videoSize = MediaUtils.parseVideoSize(mVideoPath);
            mMVPMatrix = changeMvpMatrixCrop(
                    videoSize.width(),
                    videoSize.height(),
                    r.width(),
                    r.height());
        } else {
            Matrix.setIdentityM(mMVPMatrix, 0);
            Matrix.scaleM(mMVPMatrix, 0, getNowInitScaleX(mShaderId), 1.0f, 1.0f);
        }
        if (mFastPlayer != null) {
            mFastPlayer.setUseMatrix(mMVPMatrix);
        }
    }

    private float getNowInitScaleX(int shaderId) {
        // Only the glass effect uses a per-shader horizontal zoom; every other type uses 1.
        if (mEffectType != 1) {
            return 1;
        }
        switch (shaderId) {
            case 0: //爱彼
            case 2: //克罗米亚
                return 1.08f;

            case 1: //香缇
                return 1.28f;

            case 3: //涟漪开
            case 4: //涟漪合
                return 1.14f;
        }
        // Shader ids outside 0 to 4 fall through to 1.
        return 1f;
    }

    /**
     * Builds a scale-only matrix that stretches one axis to fill the surface, then applies the
     * glass zoom for effect type 1.
     */
    private float[] changeMvpMatrixCrop(float bitmapWidth, float bitmapHeight, float surfaceWidth, float surfaceHeight) {
        float[] matrix = new float[16];

        float bitmapRatio = bitmapWidth / bitmapHeight;
        float surfaceRatio = surfaceWidth / surfaceHeight;

        // 矩阵初始化为identity
        Matrix.setIdentityM(matrix, 0);

        if (bitmapRatio == surfaceRatio) {
            // 图片宽高比等于屏幕宽高比
            Matrix.scaleM(matrix, 0, 1.0f, 1.0f, 1.0f);

        } else if (bitmapRatio < surfaceRatio) {
            // 图片宽高比小于屏幕宽高比
            float scaledWidth = bitmapWidth / surfaceWidth;
            float scaledHeight = bitmapHeight / scaledWidth;

            float scaleRatio = scaledHeight / surfaceHeight;

            if (scaleRatio < 1.0f) {
                // Below 1 the shortfall becomes an x stretch: a ratio of 0.8 scales x by 1.2.
                Matrix.scaleM(matrix, 0, 2.0f - scaleRatio, 1.0f, 1.0f);
            } else {
                Matrix.scaleM(matrix, 0, 1.0f, scaleRatio, 1.0f);
            }

        } else {
            // 图片宽高比大于屏幕宽高比
            float scale = bitmapWidth / surfaceHeight;
            float scaledHeight = bitmapHeight / scale;

            float scaleRatio = scaledHeight / surfaceWidth;

            if (scaleRatio < 1.0f) {
                Matrix.scaleM(matrix, 0, 1.0f, 2.0f - scaleRatio, 1.0f);
            } else {
                Matrix.scaleM(matrix, 0, scaleRatio, 1.0f, 1.0f);
            }
        }
        // The glass zoom multiplies onto the crop; for shader 1 the x scale grows by a further
        // 1.28.
        if (mEffectType == 1) {
            Matrix.scaleM(matrix, 0, getNowInitScaleX(mShaderId), 1.0f, 1.0f);
        }

        Log.getFullLogger(mContext).info(TAG, "bitmapWidth = " + bitmapWidth + ", bitmapHeight = " + bitmapHeight
                + ", surfaceWidth = " + surfaceWidth + ", surfaceHeight = " + surfaceHeight
                + ", matrix = " + Arrays.toString(matrix));
        return matrix;
    }

    /**
     * 设置播放的最大帧率
     */
    public void setMaxFps(int fps) {
        // Overrides the 45 cap that setDataSource applies to files under 60 fps.
        if (mFastPlayer != null) {
            mFastPlayer.setMaxFps(fps);
        }
    }

    public double getVideoFps() {
        return mFps;
    }

    private void releaseSlowStopAnim() {
        if (mAnimSlowStop != null) {
            // Cancelling runs the cancel listener, which calls pause(0) before both references are
            // dropped.
            mAnimSlowStop.cancel(); //回调pause逻辑
        }
        // Both are cleared so the next slow stop builds a new animator with a new listener.
        mAnimSlowStop = null;
        mListenerSlowStop = null;
    }

    @Override
    public void preWaitDraw() {
        if (noPrepareResource()) {
            return;
        }
        // Double-checked creation under the instance lock, so concurrent callers share one latch.
        // The arguments are a log label and 500.
        if (mCompletion == null) {
            synchronized (FastPlayerImpl.this) {
                if (mCompletion == null) {
                    mCompletion = new WallpaperCompletion(getClass().getSimpleName() + "#prepareDraw", 500);
                }
            }
        }
        LogXKt.i(TAG, "SyncDrawer#prepareDraw");
    }

    @Override
    public void waitingForDrawComplete() {
        if (noPrepareResource()) {
            return;
        }
        LogXKt.i(TAG, "SyncDrawer#waitingForDrawComplete");

        // preWaitDraw must come first; this blocks until callback mode 2 calls notifyDrawComplete,
        // then clears the latch for the next cycle.
        mCompletion.waitForCompletion();
        synchronized (FastPlayerImpl.this) {
            mCompletion = null;
        }
    }

    @Override
    public void notifyDrawComplete() {
        // The null check is repeated under the lock, so a latch cleared by waitingForDrawComplete
        // in between is not completed.
        if (mCompletion != null) {
            synchronized (FastPlayerImpl.this) {
                if (mCompletion != null) {
                    mCompletion.complete();
                }
            }
            LogXKt.i(TAG, "SyncDrawer#notifyDrawComplete");
        }
    }

    /**
     * Only sets an end time for the player and moves the state to 1; it does not call start on the
     * player.
     */
    public void playTo(long timeMs) {
        if (!mPlaybackEnable) {
            LogXKt.i(TAG, "FastPlayerImp##playback feature is disabled");
            return;
        }
        if (mFastPlayer == null) {
            LogXKt.e(TAG, "FastPlayerImp##playTo mFastPlayer is null");
            return;
        }
        // 相同帧不播放
        if (mCurrentPositionUs / 1000 == timeMs || (timeMs == mTargetPlayTimeMs && isPlaying())) {
            LogXKt.i(TAG, "FastPlayerImp##playTo ignore, already playing to " + timeMs);
            return;
        }
        // The target is clamped into 0 to getEndTimeMs() before use.
        if (timeMs < 0) {
            LogXKt.w(TAG, "FastPlayerImp##playTo illegal argument, timeMs<0");
            timeMs = 0;
        }
        long endTime = getEndTimeMs();
        if (timeMs > endTime) {
            LogXKt.w(TAG, "FastPlayerImp##playTo illegal argument, timeMs > endTimeMs timeMs=" + endTime);
            timeMs = endTime;
        }
        mFastPlayer.setPlayEndTimeMs(timeMs);
        LogXKt.i(TAG, "FastPlayerImp##setPlayEndTimeMs " + timeMs);
        mTargetPlayTimeMs = timeMs;
        setState(1);
    }

    /** @noinspection SuspiciousNameCombination*/
    private long getEndTimeMs() {
        //e.g. 12 FPS, generally frame interval is 83ms
        // mVideoDurationMs must > frame interval
        return mVideoDurationMs - (long) (1000 / mFps);
    }

    /**
     * The end time is the duration minus one frame interval: for 5000 ms at 30 fps, 1000 / 30 is
     * truncated to 33, giving 4967.
     */
    public void playToEnd() {
        playTo(getEndTimeMs());
    }

    //==state
    private void setState(int newState) {
        // Repeated values are neither logged nor written again.
        if (mState != newState) {
            LogXKt.i(TAG, "FastPlayerImp##setState state=" + PlayerState.toString(newState));
            mState = newState;
        }
    }

    //==player command, let state change
    private void pauseInternal() {
        // States -1 and 5 mean no usable player, so the command is dropped.
        if (mState == -1 || mState == 5) {
            LogXKt.w(TAG, "FastPlayerImp##pauseInternal ignore mState=" + PlayerState.toString(mState));
            return;
        }

        if (mFastPlayer != null) {
            setState(3);
            mFastPlayer.pause();
        } else {
            LogXKt.e(TAG, "FastPlayerImp##pauseInternal mFastPlayer=null");
        }
    }

    private void startAndSetState() {
        // The same guard as pauseInternal: a released or never-created player cannot start, and
        // startInternal gives no other sign that nothing happened.
        if (mState == -1 || mState == 5) {
            LogXKt.w(TAG, "FastPlayerImp##startInternal ignore mState=" + PlayerState.toString(mState));
            return;
        }

        if (mFastPlayer != null) {
            setState(1);
            mFastPlayer.start();
        } else {
            LogXKt.e(TAG, "FastPlayerImp##startInternal mFastPlayer=null");
        }
    }
}

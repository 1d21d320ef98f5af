/*
 * Stand-in for the vendor FastPlayer library (outside code, not served), a hardware video player
 * that draws each frame through GL effect passes (blur, glass, brightness, alpha matte). The
 * renderer is not rebuilt: this keeps the source, surfaces, loop, speed and play window, plays
 * the source with android.media.MediaPlayer onto one surface, and tells the callback the modes
 * the app reads: 2 first frame, 3 playing, 4 completed, 5 error, 6 paused, 13 media time in µs.
 * The effect passes (shaders, textures, matrix, uniforms, frame cap) have no renderer here, so
 * their setters keep nothing.
 * The app plays one stream per player, so the stream index arguments are not used.
 */
package com.miui.fastplayer;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

public class FastPlayer {
    private static final String TAG = "FastPlayer";
    private static final int MODE_FIRST_FRAME = 2;
    private static final int MODE_PLAYING = 3;
    private static final int MODE_COMPLETED = 4;
    private static final int MODE_ERROR = 5;
    private static final int MODE_PAUSED = 6;
    private static final int MODE_POSITION = 13;
    /** extractMetadata key for the frame rate; the other keys are MediaMetadataRetriever's. */
    private static final int METADATA_KEY_FPS = 50;

    /** Told of each mode change; the return value is not used. */
    public interface Callback {
        int onPlayerModeChange(int mode, int arg, long extra);
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer mPlayer = new MediaPlayer();
    private Callback mCallback;
    private Uri mSource;
    private boolean mPrepared;
    private boolean mFirstFrameShown;
    private int mPlayerMode;
    private boolean mLoop;
    private int mScalingMode = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;
    private float mSpeed = 1f;
    private long mPlayEndTimeMs = -1;

    private Surface mAlphaSurface;
    private Surface mNormalSurface;
    private Surface mLocalSurface;
    private boolean mAlphaVisible = true;
    private boolean mNormalVisible = true;
    private boolean mLocalVisible = true;


    private final Runnable mStopAtEnd = () -> {
        if (mPrepared) {
            pause();
            mPlayer.seekTo(mPlayEndTimeMs, MediaPlayer.SEEK_CLOSEST);
        }
    };

    public FastPlayer(Context context) {
        mContext = context;
        mPlayer.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                onFrameShown();
            }
            return false;
        });
        mPlayer.setOnSeekCompleteListener(mp -> {
            onFrameShown();
            report(MODE_POSITION, 0, getCurrentPosition());
        });
        mPlayer.setOnCompletionListener(mp -> report(MODE_COMPLETED, 0, getCurrentPosition()));
        mPlayer.setOnErrorListener((mp, what, extra) -> {
            Log.e(TAG, "player error " + what + ", " + extra);
            mPrepared = false;
            report(MODE_ERROR, what, extra);
            return true;
        });
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void set_callback(Callback callback) {
        setCallback(callback);
    }

    /**
     * Opens and prepares the source at once, so its metadata can be read and it can start.
     */
    public void addDataSource(Context context, Uri uri, int index) throws IOException {
        mSource = uri;
        try {
            mPlayer.setDataSource(context, uri);
            mPlayer.prepare();
        } catch (RuntimeException e) {
            throw new IOException("cannot play " + uri, e);
        }
        mPrepared = true;
        mFirstFrameShown = false;
        mPlayer.setLooping(mLoop);
        mPlayer.setVideoScalingMode(mScalingMode);
    }

    /**
     * Reads the source's metadata; key 50 is the frame rate, worked out from the frame count.
     */
    public String extractMetadata(int key, int index) {
        if (mSource == null) {
            return null;
        }
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(mContext, mSource);
            if (key != METADATA_KEY_FPS) {
                return retriever.extractMetadata(key);
            }
            String frames = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (frames == null || duration == null || Long.parseLong(duration) <= 0) {
                return null;
            }
            return String.valueOf(Long.parseLong(frames) * 1000f / Long.parseLong(duration));
        } catch (RuntimeException | IOException e) {
            Log.w(TAG, "extractMetadata " + key + " failed", e);
            return null;
        }
    }

    public void setLoop(boolean loop, int index) {
        mLoop = loop;
        if (mPlayer != null) {
            mPlayer.setLooping(loop);
        }
    }

    public void setVideoScalingMode(int mode) {
        mScalingMode = mode;
        if (mPrepared) {
            mPlayer.setVideoScalingMode(mode);
        }
    }

    /** -1 lifts the cap; MediaPlayer shows every frame it decodes. */
    public void setMaxFps(int fps) {
    }

    public void addShaderSource(Context context, int slot, int rawResId) {
    }

    public void addShaderBitmap(Context context, int drawableId, int slot) {
    }

    public void setSurface(Surface surface) {
        mLocalSurface = surface;
        updateOutput();
    }

    /**
     * effectMode names the effect drawn on the surface: 9 blur, 10 prism glass, 11 glass.
     */
    public void setSurface(Surface surface, int effectMode) {
        setSurface(surface);
    }

    /**
     * The three surfaces of an alpha-matte video (effect mode 12): the lock screen's matte and
     * normal layers and the wallpaper's own surface.
     */
    public void setSurface(Surface alpha, Surface normal, Surface local, int effectMode, Object options) {
        mAlphaSurface = alpha;
        mNormalSurface = normal;
        mLocalSurface = local;
        updateOutput();
    }

    public void changeOpenGLSurface(Surface alpha, boolean changeAlpha, Surface normal,
            boolean changeNormal, Surface local, boolean changeLocal) {
        if (changeAlpha) {
            mAlphaSurface = alpha;
        }
        if (changeNormal) {
            mNormalSurface = normal;
        }
        if (changeLocal) {
            mLocalSurface = local;
        }
        updateOutput();
    }

    public void setOpenGLSurfaceVisible(boolean alphaVisible, boolean normalVisible, boolean localVisible) {
        mAlphaVisible = alphaVisible;
        mNormalVisible = normalVisible;
        mLocalVisible = localVisible;
        updateOutput();
    }

    /**
     * MediaPlayer draws on one surface: the wallpaper's own, else the normal layer, else the
     * matte, whichever is set and visible first.
     */
    private void updateOutput() {
        if (mPlayer == null) {
            return;
        }
        Surface output = mLocalVisible && mLocalSurface != null ? mLocalSurface
                : mNormalVisible && mNormalSurface != null ? mNormalSurface
                : mAlphaVisible ? mAlphaSurface : null;
        try {
            mPlayer.setSurface(output);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "setSurface: " + output + " is released", e);
        }
    }

    public void start() {
        if (!mPrepared) {
            Log.w(TAG, "start: no source");
            return;
        }
        mPlayer.start();
        applySpeed();
        report(MODE_PLAYING, 0, getCurrentPosition());
    }

    public void pause() {
        mHandler.removeCallbacks(mStopAtEnd);
        if (!mPrepared) {
            return;
        }
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        }
        report(MODE_PAUSED, 0, getCurrentPosition());
        report(MODE_POSITION, 0, getCurrentPosition());
    }

    public void release() {
        mHandler.removeCallbacks(mStopAtEnd);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
    }

    /**
     * Redraws the current frame after uniform changes; MediaPlayer has no effect pass to redraw.
     */
    public void pauseRenderFrame() {
    }

    /**
     * Seeks to timeMs, to the exact frame whatever the flags.
     */
    public void seekto(int index, long timeMs, int flags) {
        if (mPrepared) {
            mPlayer.seekTo(timeMs, MediaPlayer.SEEK_CLOSEST);
        }
    }

    /**
     * Moves to a media time in microseconds.
     */
    public void setPlayTime(long timeUs) {
        seekto(0, timeUs / 1000, 0);
    }

    /**
     * Plays on from the current frame and stops at timeMs. MediaPlayer cannot play backwards, so
     * an earlier time is sought at once.
     */
    public void setPlayEndTimeMs(long timeMs) {
        mPlayEndTimeMs = timeMs;
        mHandler.removeCallbacks(mStopAtEnd);
        if (!mPrepared) {
            return;
        }
        long position = mPlayer.getCurrentPosition();
        if (timeMs <= position) {
            mPlayer.seekTo(timeMs, MediaPlayer.SEEK_CLOSEST);
            return;
        }
        start();
        mHandler.postDelayed(mStopAtEnd, (long) ((timeMs - position) / mSpeed));
    }

    public void setPlayerSpeed(float speed, int index) {
        mSpeed = speed;
        if (mPrepared && mPlayer.isPlaying()) {
            applySpeed();
        }
    }

    private void applySpeed() {
        try {
            mPlayer.setPlaybackParams(new PlaybackParams().setSpeed(mSpeed));
        } catch (RuntimeException e) {
            Log.w(TAG, "speed " + mSpeed + " not supported", e);
        }
    }

    /**
     * The last of modes 3 to 6 reported; 4 once playback has completed.
     */
    public int getPlayerMode() {
        return mPlayerMode;
    }

    /**
     * Media time in microseconds.
     */
    public long getCurrentPosition() {
        return mPrepared ? mPlayer.getCurrentPosition() * 1000L : 0;
    }

    public void setUseMatrix(float[] matrix) {
    }

    /**
     * Blur (effect mode 9): colour adjust (saturation, contrast, brightness, -), the blur radius
     * in pixels, the downscale factor and the number of down/up passes.
     */
    public void setPoorBlurEffectUniform(float[] saturnContrast, float blurRadius, int scaleSize, int renderTimes) {
    }

    public void setMoruComGlassEffectUniform(float progress, float displacement, float darkness,
            float[] scaleOffset, float[] normalScaleXYThickDis, float[] aspIORLightShadow,
            float[] scaleCenter, float[] normalOffsetXY) {
    }

    public void setMoruPrismGlassEffectUniform(float progress, float displacement, float darkness,
            float[] scaleOffset, float[] normalScaleXYThickDis, float[] aspIORLightShadow,
            float[] scaleCenter, float[] normalOffsetXY) {
    }

    public void setRectGlassEffectUniform(float[] scaleOffset, float[] rectSize) {
    }

    /**
     * The built-in brightness pass that reveals the video: 1 black, 0 fully shown.
     */
    public void setBrightNessEffect(boolean enable) {
    }

    public void setBrightNessEffectUniform(float reveal, int darken, int darkMode) {
    }

    private void onFrameShown() {
        if (!mFirstFrameShown) {
            mFirstFrameShown = true;
            report(MODE_FIRST_FRAME, 0, getCurrentPosition());
        }
    }

    private void report(int mode, int arg, long extra) {
        if (mode >= MODE_PLAYING && mode <= MODE_PAUSED) {
            mPlayerMode = mode;
        }
        if (mCallback != null) {
            mCallback.onPlayerModeChange(mode, arg, extra);
        }
    }
}

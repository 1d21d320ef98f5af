/*
 * Wraps a muted Android MediaPlayer as a VideoPlayer for a wallpaper video and tracks its
 * lifecycle in its own PlayerState field, which gates every public call. A path flows through
 * setDataSource, which checks the file, registers the first video track with CodecController when
 * codec control is on, and loads the player. prepareAsync then begins preparation, and the
 * prepared listener fires the PlayerReadyCallback, after which start plays. Errors with either of
 * two codes, or a prepare failure, rebuild the player and reload the path, bounded by a retry
 * count that resets on a successful prepare. While the codec controller reports a recycled codec,
 * the rebuild is skipped and the listener registered with the controller retries when invoked.
 */
package com.miui.miwallpaper.container.video;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.miui.miwallpaper.utils.CodecController;
import com.miui.miwallpaper.utils.LogXKt;
import com.miui.miwallpaper.utils.SystemSettingUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import miuix.util.Log;

public class MediaPlayerImpl implements VideoPlayer {

    /**
     * Checks compare with <=, so starting from 0 retries happen at counts 0 through 4. That is
     * five rebuilds before mRetryTime reaches 5 and retries stop.
     */
    private static final int MEDIA_PLAYER_MAX_RETRY_TIMES = 4;
    /**
     * This and the next constant are the only onError "what" values that trigger an automatic
     * rebuild; other errors just leave the ERROR state.
     */
    private static final int MEDIA_PLAYER_ERROR_CODE = -38;
    private static final int MEDIA_PLAYER_ERROR_CODE_2 = 1;

    private final String TAG;

    private MediaPlayer mPlayer;
    /**
     * Kept so that error rebuilds can feed the same file to the new player, and so that dump can
     * report it.
     */
    private String mVideoPath;
    private SurfaceHolder mSurfaceHolder;
    private PlayerReadyCallback mOnPreparedListener;
    private final Context mContext;
    /**
     * Applied to the player only inside setDataSource, so a change takes effect on the next data
     * source load.
     */
    private boolean mLoop;

    /**
     * Volatile because listener callbacks and public methods read and write it, and only start,
     * pause and release hold a common lock.
     */
    private volatile PlayerState mCurrentState;
    /**
     * Counts rebuild attempts since the last successful prepare or codec listener callback; both
     * of those reset it to 0.
     */
    private int mRetryTime;
    /**
     * Null unless codec control was enabled when a data source was set.
     */
    private CodecController mCodecController;

    private enum PlayerState {
        MEDIA_PLAYER_IDLE,
        MEDIA_PLAYER_INITIALIZED,
        MEDIA_PLAYER_PREPARING,
        MEDIA_PLAYER_PREPARED,
        MEDIA_PLAYER_STARTED,
        MEDIA_PLAYER_PAUSED,
        MEDIA_PLAYER_STOPPED,
        MEDIA_PLAYER_PLAYBACK_COMPLETE,
        MEDIA_PLAYER_STATE_ERROR,
        MEDIA_PLAYER_STATE_END;

        public boolean isError() {
            return this == MEDIA_PLAYER_STATE_ERROR;
        }
    }

    /**
     * Serializes start, pause and release; the other methods and the listeners run without it.
     */
    private final Object mPlayerLock = new Object();

    /**
     * The only states in which pause actually calls MediaPlayer.pause.
     */
    private final PlayerState[] validStates = {
            PlayerState.MEDIA_PLAYER_STARTED,
            PlayerState.MEDIA_PLAYER_PAUSED,
            PlayerState.MEDIA_PLAYER_PLAYBACK_COMPLETE};
    /**
     * Created lazily once and then reused, so the same instance is registered on every data source
     * load and unregistered in release.
     */
    private Function0<Unit> mCodecListener = null;

    public MediaPlayerImpl(Context context, String tagPre) {
        mContext = context;
        TAG = tagPre + "MPL";
        createPlayer();
    }

    /**
     * Called by the constructor and by each error rebuild, so every replacement player starts at
     * IDLE with the same handlers.
     */
    private void createPlayer() {
        mPlayer = new MediaPlayer();
        mPlayer.setVolume(0, 0);
        mCurrentState = PlayerState.MEDIA_PLAYER_IDLE;
        mPlayer.setOnCompletionListener(mp -> {
            Log.getFullLogger(mContext).info(TAG, "onCompletion, " + mCurrentState);
            // An ERROR state is kept, so a later start still routes to the rebuild path.
            if (!mCurrentState.isError()) {
                mCurrentState = PlayerState.MEDIA_PLAYER_PLAYBACK_COMPLETE;
            }
        });
        mPlayer.setOnPreparedListener(mp -> {
            // A successful prepare ends the retry streak.
            mRetryTime = 0;
            Log.getFullLogger(mContext).info(TAG, "OnPreparedListener");
            mCurrentState = PlayerState.MEDIA_PLAYER_PREPARED;
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared();
            }
        });
        mPlayer.setOnErrorListener((mp, what, extra) -> {
            mCurrentState = PlayerState.MEDIA_PLAYER_STATE_ERROR;
            Log.getFullLogger(mContext).info(TAG, "player onError. what = " + what + ", extra=" + extra);
            // A retry happens only for these two codes while the budget lasts; a recycled codec
            // makes handlerErrorState skip the rebuild.
            if ((what == MEDIA_PLAYER_ERROR_CODE || what == MEDIA_PLAYER_ERROR_CODE_2)
                    && mRetryTime <= MEDIA_PLAYER_MAX_RETRY_TIMES) {
                final boolean codecRecycled = isCodecRecycled();
                handlerErrorState(codecRecycled);
            }
            // Returning false makes MediaPlayer also call the completion listener, which sees
            // ERROR and leaves it in place.
            return false;
        });
        mPlayer.setOnVideoSizeChangedListener((mp, width, height) -> Log.getFullLogger(mContext)
                .info(TAG, "OnVideoSizeChanged width = " + width + ", height = " + height));
        mPlayer.setOnInfoListener((mp, what, extra) -> {
            LogXKt.i(TAG, "OnInfoListener, what=" + what + ", extra=" + extra);
            // When the first frame renders, the player reports to the codec controller through
            // decrementRecycled.
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && mCodecController != null) {
                mCodecController.decrementRecycled();
            }
            return false;
        });
    }

    @Override
    public void setSurfaceHolder(SurfaceHolder holder) {
        // The holder is stored so that error rebuilds can attach its surface to the new player.
        mSurfaceHolder = holder;
        if (mSurfaceHolder != null) {
            mPlayer.setSurface(mSurfaceHolder.getSurface());
        } else {
            mPlayer.setSurface(null);
        }
    }

    @Override
    public void onWallpaperVisibilityChanged(boolean visible) {
        // Acts only when the wallpaper becomes visible and the controller reports a recycled
        // codec.
        if (visible && mCodecController != null && mCodecController.hasRecycled()) {
            mCodecController.decrementRecycled(0);
        }
    }

    @Override
    public void setDataSource(String path) {
        Log.getFullLogger(mContext).info(TAG, "setDataSource path = " + path);
        mVideoPath = path;
        // Loads immediately; if the file check fails, the state stays as it was.
        setDataSource();
    }

    @Override
    public void prepareAsync() {
        // An IDLE player gets one more attempt to load mVideoPath here. With an empty or
        // unreadable path it stays IDLE, and the next check logs and returns.
        if (mCurrentState == PlayerState.MEDIA_PLAYER_IDLE) {
            setDataSource();
        }
        // MediaPlayer allows prepareAsync only from INITIALIZED or STOPPED, so PREPARING, PREPARED
        // and every other state are rejected here.
        if (mCurrentState != PlayerState.MEDIA_PLAYER_INITIALIZED
                && mCurrentState != PlayerState.MEDIA_PLAYER_STOPPED) {
            Log.getFullLogger(mContext).info(TAG, "prepareAsync fail, state is " + mCurrentState);
            return;
        }
        try {
            mPlayer.prepareAsync();
            Log.getFullLogger(mContext).info(TAG, "prepareAsync");
            mCurrentState = PlayerState.MEDIA_PLAYER_PREPARING;
        } catch (Exception e) {
            Log.getFullLogger(mContext).error(TAG, "prepareAsync fail", e);
            final boolean codecRecycled = isCodecRecycled();
            handlerErrorState(codecRecycled);
        }
    }

    @Override
    public void start() {
        synchronized (mPlayerLock) {
            Log.getFullLogger(mContext).info(TAG, "call start, current state = " + mCurrentState);
            // From IDLE, INITIALIZED or STOPPED the player only begins preparing, and playback
            // needs a later start once it is PREPARED. PREPARING and STATE_END match no case and
            // do nothing.
            switch (mCurrentState) {
                case MEDIA_PLAYER_IDLE:
                    setDataSource();
                    // falls through to prepare
                case MEDIA_PLAYER_INITIALIZED:
                case MEDIA_PLAYER_STOPPED:
                    prepareAsync();
                    break;
                case MEDIA_PLAYER_PREPARED:
                case MEDIA_PLAYER_PLAYBACK_COMPLETE:
                case MEDIA_PLAYER_PAUSED:
                    mPlayer.start();
                    mCurrentState = PlayerState.MEDIA_PLAYER_STARTED;
                    break;
                case MEDIA_PLAYER_STATE_ERROR:
                    // Rebuilds without consulting the codec controller, though still bounded by
                    // the retry budget.
                    handlerErrorState(false);
                    break;
                case MEDIA_PLAYER_STARTED:
                    break;
            }
        }
    }

    @Override
    public void pause(@PauseMode int mode) {
        synchronized (mPlayerLock) {
            Log.getFullLogger(mContext).info(TAG, "call pause: state = " + mCurrentState + "|" + mode);
            // Any other state ignores the call; for example, pausing while PREPARING does nothing.
            if (Arrays.stream(validStates).anyMatch(playerState -> playerState == mCurrentState)) {
                mPlayer.pause();
                // Rewinds to the first frame and reports PAUSED, even from PLAYBACK_COMPLETE.
                if (mode == PauseMode.TO_START_DIRECT) {
                    mPlayer.seekTo(0);
                    mCurrentState = PlayerState.MEDIA_PLAYER_PAUSED;
                } else if (mCurrentState != PlayerState.MEDIA_PLAYER_PLAYBACK_COMPLETE) {
                    mCurrentState = PlayerState.MEDIA_PLAYER_PAUSED;
                }
            }
        }
    }

    @Override
    public boolean isPlaying() {
        return mCurrentState == PlayerState.MEDIA_PLAYER_STARTED;
    }

    @Override
    public void stop() {
        Log.getFullLogger(mContext).info(TAG, "call stop, current state = " + mCurrentState);
        // From IDLE, INITIALIZED, PREPARING, STOPPED, ERROR or END nothing happens.
        if (canStop()) {
            mPlayer.stop();
            mCurrentState = PlayerState.MEDIA_PLAYER_STOPPED;
        }
    }

    @Override
    public void reset() {
        Log.getFullLogger(mContext).info(TAG, "call reset, current state = " + mCurrentState);
        // mVideoPath is kept, so a later start or prepareAsync from IDLE reloads the same file.
        mPlayer.reset();
        mCurrentState = PlayerState.MEDIA_PLAYER_IDLE;
    }

    @Override
    public void release() {
        // After this, END matches no case in start, pause, stop or seekTo, so those calls become
        // no-ops.
        synchronized (mPlayerLock) {
            mPlayer.release();
            mCurrentState = PlayerState.MEDIA_PLAYER_STATE_END;
        }
        // Both fields are cleared only when a listener was created; a controller set without a
        // listener stays referenced.
        if (mCodecController != null && mCodecListener != null) {
            mCodecController.unregisterCodecListener(mCodecListener);
            mCodecController = null;
            mCodecListener = null;
        }
    }

    @Override
    public void updateSurfaceSize(int width, int height) {
        Log.getFullLogger(mContext).info(TAG, "call updateSurfaceSize, current state = " + mCurrentState);
        // Width and height are unused; a size change just re-fires the ready callback in states
        // where a prepared video is loaded.
        if (mOnPreparedListener != null) {
            switch (mCurrentState) {
                case MEDIA_PLAYER_PREPARED:
                case MEDIA_PLAYER_PAUSED:
                case MEDIA_PLAYER_PLAYBACK_COMPLETE:
                    mOnPreparedListener.onPrepared();
                    break;
            }
        }
    }

    @Override
    public void seekTo(long position) {
        Log.getFullLogger(mContext).info(TAG,
                "call seekTo, position = " + position + ", current state = " + mCurrentState);
        switch (mCurrentState) {
            case MEDIA_PLAYER_PREPARED:
            case MEDIA_PLAYER_STARTED:
            case MEDIA_PLAYER_PAUSED:
            case MEDIA_PLAYER_PLAYBACK_COMPLETE:
                // The position is in milliseconds, and SEEK_CLOSEST lands on the frame nearest it,
                // not only on a sync frame. Other states ignore the seek.
                mPlayer.seekTo(position, MediaPlayer.SEEK_CLOSEST);
                break;
        }
    }

    @Override
    public void setLoop(boolean loop) {
        mLoop = loop;
    }

    @Override
    public boolean noPrepareResource() {
        // Returns true where no prepared media is held; PREPARING, PREPARED, STARTED, PAUSED and
        // PLAYBACK_COMPLETE return false.
        switch (mCurrentState) {
            case MEDIA_PLAYER_IDLE:
            case MEDIA_PLAYER_INITIALIZED:
            case MEDIA_PLAYER_STOPPED:
            case MEDIA_PLAYER_STATE_ERROR:
            case MEDIA_PLAYER_STATE_END:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean hasPrepared() {
        // Becomes false once start moves the state on, even though the media stays prepared.
        return mCurrentState == PlayerState.MEDIA_PLAYER_PREPARED;
    }

    @Override
    public boolean isPlayCompletion() {
        return mCurrentState == PlayerState.MEDIA_PLAYER_PLAYBACK_COMPLETE;
    }

    @Override
    public boolean isPlayerReleased() {
        return mCurrentState == PlayerState.MEDIA_PLAYER_STATE_END;
    }

    @Override
    public void setPreparedCallback(PlayerReadyCallback listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void updateSurfaceHolder(SurfaceHolder holder) {
        setSurfaceHolder(holder);
    }

    private void setDataSource() {
        // Failed checks return without changing state, so the caller's following state check
        // decides what happens next.
        if (TextUtils.isEmpty(mVideoPath)) {
            Log.getFullLogger(mContext).warn(TAG, "prepareVideo mVideoPath is empty");
            return;
        }
        File file = new File(mVideoPath);
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            Log.getFullLogger(mContext).warn(TAG, "prepareVideo file is err");
            return;
        }
        // Codec registration runs before MediaPlayer loads the file, and reads the same path with
        // its own extractor.
        checkRegisterCodecController();
        try {
            mPlayer.setDataSource(mVideoPath);
            // If MediaPlayer.setDataSource throws, the state is not advanced, but looping and
            // scaling are still attempted below.
            mCurrentState = PlayerState.MEDIA_PLAYER_INITIALIZED;
            Log.getFullLogger(mContext).info(TAG, "setDataSource end");
        } catch (Exception e) {
            Log.getFullLogger(mContext).error(TAG, "setDataSource fail", e);
        }
        try {
            mPlayer.setLooping(mLoop);
            // Crop-to-fill scaling keeps the aspect ratio, fills the whole surface and trims the
            // overflow.
            mPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        } catch (Exception e) {
            Log.getFullLogger(mContext).error(TAG, "setLooping or set setVideoScalingMode fail, e = " + e);
        }
    }

    private void checkRegisterCodecController() {
        // When codec control is off, mCodecController keeps its previous value and nothing is
        // registered.
        if (SystemSettingUtils.isCodecControlEnable()) {
            mCodecController = CodecController.INSTANCE;
            long t0 = System.currentTimeMillis();
            MediaExtractor extractor = null;
            try {
                extractor = new MediaExtractor();
                extractor.setDataSource(mVideoPath);
                int count = extractor.getTrackCount();
                // register the first video track with the codec controller
                for (int i = 0; i < count; i ++) {
                    MediaFormat videoFormat = extractor.getTrackFormat(i);
                    String mime = videoFormat.getString(MediaFormat.KEY_MIME);
                    if (!TextUtils.isEmpty(mime) && mime.startsWith("video/")) {
                        // getInteger throws if a key is absent, for example a track without a
                        // frame rate; the catch below then skips registration.
                        int w = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
                        int h = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
                        int fps = videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
                        mCodecController.registerCodecListener(w, h, fps, mime, getCodecListener());
                        break;
                    }
                }
            } catch (Exception e) {
                LogXKt.e(TAG, "setDataSource: " + e.getMessage());
            } finally {
                // Released on every path, including exceptions from setDataSource or
                // getTrackFormat.
                if (extractor != null) {
                    extractor.release();
                }
            }
            // Logs the milliseconds spent probing the file.
            LogXKt.i(TAG, "setDataSource#CodecControl: " + (System.currentTimeMillis() - t0));
        }
    }

    /**
     * Each call uses one retry; for example, mRetryTime 4 becomes 5, and the next error is no
     * longer retried.
     */
    private void handlerErrorState(boolean codecRecycled) {
        if (mRetryTime <= MEDIA_PLAYER_MAX_RETRY_TIMES && !codecRecycled) {
            mRetryTime ++;
            mPlayer.release();
            createPlayer();
            // The new MediaPlayer has no surface, so the stored holder's surface is reattached
            // before loading and preparing.
            mPlayer.setSurface(mSurfaceHolder != null ? mSurfaceHolder.getSurface() : null);
            setDataSource();
            prepareAsync();
        }
    }

    private boolean canStop() {
        switch (mCurrentState) {
            case MEDIA_PLAYER_PREPARED:
            case MEDIA_PLAYER_STARTED:
            case MEDIA_PLAYER_PAUSED:
            case MEDIA_PLAYER_PLAYBACK_COMPLETE:
                return true;
        }
        return false;
    }

    private boolean isCodecRecycled() {
        // A null controller counts as not recycled.
        return mCodecController != null && mCodecController.hasRecycled();
    }

    private Function0<Unit> getCodecListener() {
        if (mCodecListener == null) {
            // When invoked by the codec controller, it resets the retry budget and rebuilds if the
            // player is still in ERROR. This covers a rebuild that was skipped while the codec was
            // recycled.
            mCodecListener = () -> {
                mRetryTime = 0;
                if (mCurrentState.isError()) {
                    handlerErrorState(false);
                }
                return Unit.INSTANCE;
            };
        }
        return mCodecListener;
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        if (mPlayer == null) {
            writer.println("mPlay is null");
        } else {
            try {
                // Reads the private mMap of the metrics bundle by reflection to print every entry;
                // a failure is logged, and the remaining fields still print.
                Field metricsField = PersistableBundle.class.getDeclaredField("mMap");
                metricsField.setAccessible(true);
                final PersistableBundle metrics = mPlayer.getMetrics();
                writer.println("mPlay getMetrics = " + metricsField.get(metrics));
            } catch (Exception e) {
                Log.getFullLogger(mContext).error(TAG, "reflect fail e=" + e);
            }
            writer.println("mPlay VideoHeight = " + mPlayer.getVideoHeight());
            writer.println("mPlay VideoWidth = " + mPlayer.getVideoWidth());
            // getDuration is queried only in PREPARED; other states print a note instead.
            if (mCurrentState == PlayerState.MEDIA_PLAYER_PREPARED) {
                writer.println("mPlay Duration = " + mPlayer.getDuration());
            } else {
                writer.println("mPlay getDuration fail, not prepared");
            }
            writer.println("mPlay path = " + mVideoPath);
            writer.println("mPlay mCurrentState = " + mCurrentState);
            writer.println("mPlay mRetryTime = " + mRetryTime);
        }
        if (TextUtils.isEmpty(mVideoPath)) {
            return;
        }
        File file = new File(mVideoPath);
        if (!file.exists()) {
            return;
        }
        // try-with-resources closes the retriever; any failure prints a single line instead of the
        // metadata.
        try (MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever()) {
            metadataRetriever.setDataSource(mContext, Uri.fromFile(file));
            String rotation = metadataRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            String dur = metadataRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
            String width = metadataRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = metadataRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // File size prints in KiB by integer division; for example, 1,536,000 bytes shows as
            // 1500.
            writer.println("video file: rotation = " + rotation + ", size(" + width + ", " + height + "), dur = " + dur + ", size = " + file.length() / 1024);
        } catch (Exception e) {
            writer.println("metadataRetriever release fail");
        }
    }
}

/*
 * Maps device states to frames of a video and drives a CodecVideoPlayer to those frames. It can
 * seek to a frame at once, or run a spring animator whose updates become the frames to seek. init
 * must run first: it reads the frame count and starts the player on a surface. animateFormTo looks
 * up the configured animation for a from/to pair, and seekToState cancels any spring and jumps.
 * One animator instance is reused for every transition and guarded by mLock. The last frame sent
 * is remembered so that repeated seeks are skipped.
 */
package com.miui.miwallpaper.animation;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Process;
import android.util.Dumpable;
import android.view.SurfaceHolder;

import com.miui.miwallpaper.container.video.CodecVideoPlayer;
import com.miui.miwallpaper.linkage.Animation;
import com.miui.miwallpaper.linkage.LinkageVideoParam;
import com.miui.miwallpaper.linkage.SpringAnimation;
import com.miui.miwallpaper.utils.DeviceState;
import com.miui.miwallpaper.utils.MediaUtils;

import java.io.PrintWriter;

import miuix.util.Log;

public class LinkageVideoAnimator implements Dumpable {

    private final String TAG;
    private final Context mContext;
    private final CodecVideoPlayer mPlayer;

    /**
     * Raises the priority of the thread the animator calls back on while a spring runs, and puts
     * it back to default on cancel or end.
     */
    private final IAnimator.IAnimatorListener mAnimListener = new IAnimator.IAnimatorListener() {
        @Override
        public void onStart() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        }

        @Override
        public void onUpdate(Object value) {
            try {
                // A value that is not a Float throws, which is logged and only that update is
                // skipped; intValue truncates, so 1234.7 seeks frame 1234.
                Float f = (Float) value;
                seekPlayerTo(f.intValue());
            } catch (Exception e) {
                Log.getFullLogger(mContext).error(TAG, "linkageVideo:: onUpdate value= " + value);
            }
        }

        @Override
        public void onCancel() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
        }

        @Override
        public void onEnd() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
        }
    };
    private final Object mLock = new Object();
    private final LinkageVideoParam mLinkageVideoParam;
    private final IAnimator mAnimator;

    /**
     * -1 means no frame has been sent yet; animateFormTo then starts a spring from frame 0.
     */
    private int currentFrame = -1;
    /**
     * 40 * 60 = 2400, the same number init passes to MediaUtils; it serves as the default-state
     * target until init replaces it.
     */
    private int totalFrameCount = 40 * 60;

    public LinkageVideoAnimator(Context context, int vendor, Handler threadHandler, LinkageVideoParam param, String threadName) {
        TAG = "Animator" + threadName;
        mPlayer = new CodecVideoPlayer(context, vendor, threadHandler, threadName);
        mContext = context;
        mLinkageVideoParam = param;
        mAnimator = new LinkageFolmeSpringAnimator(threadName);
    }

    public void init(Uri videoPath, SurfaceHolder holder) {
        // Read before prepare, so getFrameByState already has the real count once playback starts.
        totalFrameCount = MediaUtils.getTotalFrameCount(mContext, videoPath, 2400);
        mPlayer.prepare(videoPath, holder);
        mPlayer.start();
    }

    private void cancelAllAnimator() {
        synchronized (mLock) {
            mAnimator.cancel();
        }
    }

    /**
     * 切换屏幕状态时立刻更新到对应的Frame
     */
    public void seekToState(DeviceState state) {
        // Cancelling first stops a running spring from overwriting this jump with a later update.
        cancelAllAnimator();
        Log.getFullLogger(mContext).info(TAG, "linkageVideo::seekToState=" + state);
        int frame = getFrameByState(state);
        seekPlayerTo(frame);
    }

    private void seekPlayerTo(int frame) {
        // currentFrame records the last requested frame, not a confirmed decoded one, so a repeat
        // request for it is dropped.
        if (currentFrame == frame) {
            Log.getFullLogger(mContext).info(TAG, "linkageVideo::seekTo frame=" + frame + " current already on frame, ignore");
            return;
        }
        currentFrame = frame;
        mPlayer.seekToAsync(frame);
    }

    private int getFrameByState(DeviceState state) {
        // LOCK maps to the parameter's lock frame and AOD to frame 0; every other state, such as
        // HOME, maps to totalFrameCount, the last frame.
        int frame = switch (state) {
            case LOCK -> mLinkageVideoParam.getLockFrame();
            case AOD -> 0;
            default -> totalFrameCount;
        };
        return frame;
    }


    public void animateFormTo(DeviceState from, DeviceState to) {
        if (mLinkageVideoParam == null) {
            Log.getFullLogger(mContext).error(TAG, "linkageVideo::mLinkageVideoParam=null");
            return;
        }
        Animation animation = getAnimation(from, to);
        int toFrame = getFrameByState(to);
        if (animation == null) {
            boolean animating = isAnimating();
            Log.getFullLogger(mContext).warn(TAG, "linkageVideo::animation=null"
                    + " from=" + from
                    + " to=" + to
                    + " isAnimating=" + animating);
            // Same state while a spring runs leaves that spring heading to its target; otherwise
            // the player jumps straight to the target frame, e.g. AOD to AOD while idle seeks 0,
            // which seekPlayerTo drops if already there.
            if (from == to && animating) {
                //nothing todo
            } else {
                seekPlayerTo(toFrame);
            }
            return;
        }
        Log.getFullLogger(mContext).info(TAG, "linkageVideo::animation=" + animation
                + " from=" + from
                + " to=" + to);
        // This local shadows the field. Example: AOD to HOME right after init starts the spring at
        // 0 and ends it at totalFrameCount.
        int currentFrame = (this.currentFrame >= 0) ? this.currentFrame : 0;
        // Stops any running spring before the shared animator is reconfigured with new endpoints.
        cancelAllAnimator();
        synchronized (mLock) {
            IAnimator animator = null;
            // Only a SpringAnimation yields an animator; any other Animation subtype leaves it
            // null and is logged below.
            if (animation instanceof SpringAnimation) {
                animator = getSpringAnimator(currentFrame, toFrame, ((SpringAnimation) animation).getDamping(), ((SpringAnimation) animation).getResponse());
            }
            if (animator != null) {
                animator.start();
            } else {
                Log.getFullLogger(mContext).error(TAG, "linkageVideo::animator=null");
            }
        }
    }

    private IAnimator getSpringAnimator(int fromFrame, int toFrame, float damping, float response) {
        // Reconfigures the one shared animator in place instead of making a new one; if mAnimator
        // were another IAnimator type it would be returned unconfigured.
        if (mAnimator instanceof LinkageFolmeSpringAnimator) {
            ((LinkageFolmeSpringAnimator)mAnimator).setFromTo(fromFrame, toFrame);
            ((LinkageFolmeSpringAnimator)mAnimator).setDamping(damping);
            ((LinkageFolmeSpringAnimator)mAnimator).setResponse(response);
            ((LinkageFolmeSpringAnimator)mAnimator).addListener(mAnimListener);
        }
        return mAnimator;
    }

    private Animation getAnimation(DeviceState from, DeviceState to) {
        Animation animation;
        // Only six directed pairs among AOD, HOME and LOCK have animations. A same-state pair or
        // any other pair gives null, and animateFormTo handles a null from a getter the same way.
        if (from == DeviceState.AOD && to == DeviceState.HOME) {
            animation = mLinkageVideoParam.getAodToHomeAnim();
        } else if (from == DeviceState.HOME && to == DeviceState.AOD) {
            animation = mLinkageVideoParam.getHomeToAodAnim();
        } else if (from == DeviceState.HOME && to == DeviceState.LOCK) {
            animation = mLinkageVideoParam.getHomeToLockAnim();
        } else if (from == DeviceState.LOCK && to == DeviceState.HOME) {
            animation = mLinkageVideoParam.getLockToHomeAnim();
        } else if (from == DeviceState.AOD && to == DeviceState.LOCK) {
            animation = mLinkageVideoParam.getAodToLockAnim();
        } else if (from == DeviceState.LOCK && to == DeviceState.AOD) {
            animation = mLinkageVideoParam.getLockToAodAnim();
        } else {
            animation = null;
        }
        return animation;
    }

    public boolean isAnimating() {
        synchronized (mLock) {
            return mAnimator.isRunning();
        }
    }

    public void destroy() {
        // The listener is removed before the player is destroyed, so a late animator update no
        // longer reaches seekPlayerTo.
        cancelAllAnimator();
        synchronized (mLock) {
            mAnimator.removeListener(mAnimListener);
            mAnimator.finish();
        }
        mPlayer.destroy();
    }

    public void setVideoCallback(CodecVideoPlayer.PlayerCallback callback) {
        mPlayer.setPlayerCallback(callback);
    }

    @Override
    public void dump(PrintWriter pw, String[] args) {
        pw.print("mActiveAnimator=");
        pw.println(mAnimator);
        pw.print("currentFrame=");
        pw.println(currentFrame);
        pw.print("totalFrameCount=");
        pw.println(totalFrameCount);
        pw.print("mLinkageVideoParam=");
        pw.println(mLinkageVideoParam);
    }
}

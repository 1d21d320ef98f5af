/*
 * Stand-in for the theme engine (not served): tells the render thread when a scene wants a frame.
 * A frame is wanted after requestUpdate while not paused, and once the last frame is done.
 */
package miui.maml;

public class RendererController {
    /** Draws a frame of the scene. */
    public interface IRenderable {
        void doRender();
    }

    /** Called on the render thread. */
    public interface Listener {
        void tick(long currentTime);

        void finish();
    }

    private Listener mListener;
    private RenderThread mThread;
    private boolean mPaused = true;
    private boolean mUpdateRequested;
    private boolean mRendering;

    public synchronized void setListener(Listener listener) {
        mListener = listener;
    }

    synchronized void setRenderThread(RenderThread thread) {
        mThread = thread;
    }

    public void requestUpdate() {
        synchronized (this) {
            mUpdateRequested = true;
        }
        wakeThread();
    }

    public void doneRender() {
        synchronized (this) {
            mRendering = false;
        }
        wakeThread();
    }

    public void pause() {
        synchronized (this) {
            mPaused = true;
        }
    }

    public void resume() {
        synchronized (this) {
            mPaused = false;
        }
        wakeThread();
    }

    synchronized boolean isReady() {
        return !mPaused && mUpdateRequested && !mRendering;
    }

    void tick(long currentTime) {
        Listener listener;
        synchronized (this) {
            mUpdateRequested = false;
            mRendering = true;
            listener = mListener;
        }
        if (listener != null) {
            listener.tick(currentTime);
        }
    }

    void finish() {
        Listener listener;
        synchronized (this) {
            listener = mListener;
        }
        if (listener != null) {
            listener.finish();
        }
    }

    private void wakeThread() {
        RenderThread thread;
        synchronized (this) {
            thread = mThread;
        }
        if (thread != null) {
            thread.wakeUp();
        }
    }
}

/*
 * Stand-in for the theme engine (not served): a theme scene. It loads the package's manifest,
 * keeps the time and touch in its variables and asks for frames; it does not lay out or draw the
 * scene.
 */
package miui.maml;

import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;

import miui.maml.util.IndexedNumberVariable;

public class ScreenElementRoot {
    private static final String TAG = "ScreenElementRoot";
    /** The entry of a package that describes its scene. */
    private static final String MANIFEST_NAME = "manifest.xml";

    private final ScreenContext mContext;
    private final RendererController mController = new RendererController();
    private final IndexedNumberVariable mTime;
    private final IndexedNumberVariable mTouchX;
    private final IndexedNumberVariable mTouchY;
    private String mConfigPath;

    public ScreenElementRoot(ScreenContext context) {
        mContext = context;
        mTime = new IndexedNumberVariable("time", context.mVariables);
        mTouchX = new IndexedNumberVariable("touch_x", context.mVariables);
        mTouchY = new IndexedNumberVariable("touch_y", context.mVariables);
    }

    /** The file that keeps the package's settings. */
    public void setConfig(String path) {
        mConfigPath = path;
    }

    /** False when the package can't be read or has no manifest. */
    public boolean load() {
        if (mContext.mResourceManager.getFile(MANIFEST_NAME) == null) {
            Log.e(TAG, "load: no " + MANIFEST_NAME);
            return false;
        }
        Log.d(TAG, "load: done, config " + mConfigPath);
        return true;
    }

    public void setRenderControllerListener(RendererController.Listener listener) {
        mController.setListener(listener);
    }

    public void attachToRenderThread(RenderThread thread) {
        thread.addRendererController(mController);
    }

    public void selfInit() {
        mTime.set(0);
    }

    public void selfResume() {
        mController.resume();
        mController.requestUpdate();
    }

    public void selfPause() {
        mController.pause();
    }

    public void tick(long currentTime) {
        mTime.set(currentTime);
    }

    public void doneRender() {
        mController.doneRender();
    }

    public void requestUpdate() {
        mController.requestUpdate();
    }

    /** Takes the event and recycles it. */
    public void postMessage(MotionEvent event) {
        mTouchX.set(event.getX());
        mTouchY.set(event.getY());
        event.recycle();
        requestUpdate();
    }

    public void render(Canvas canvas) {
    }

    public void finish() {
        mContext.mResourceManager.finish(false);
    }
}

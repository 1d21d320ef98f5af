/*
 * Stand-in for the theme engine (not served): the thread that ticks each attached scene when it
 * wants a frame, and finishes them when stopped.
 */
package miui.maml;

import android.os.SystemClock;

import java.util.ArrayList;

public class RenderThread extends Thread {
    private final ArrayList<RendererController> mControllers = new ArrayList<>();
    private boolean mStop;

    public RenderThread() {
        super("RenderThread");
    }

    public synchronized void addRendererController(RendererController controller) {
        controller.setRenderThread(this);
        mControllers.add(controller);
        notifyAll();
    }

    public synchronized void setStop() {
        mStop = true;
        notifyAll();
    }

    synchronized void wakeUp() {
        notifyAll();
    }

    @Override
    public void run() {
        ArrayList<RendererController> ready = new ArrayList<>();
        while (true) {
            ready.clear();
            synchronized (this) {
                if (mStop) {
                    break;
                }
                for (RendererController controller : mControllers) {
                    if (controller.isReady()) {
                        ready.add(controller);
                    }
                }
                if (ready.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        break;
                    }
                    continue;
                }
            }
            long now = SystemClock.elapsedRealtime();
            for (RendererController controller : ready) {
                controller.tick(now);
            }
        }
        ArrayList<RendererController> controllers;
        synchronized (this) {
            controllers = new ArrayList<>(mControllers);
        }
        for (RendererController controller : controllers) {
            controller.finish();
        }
    }
}

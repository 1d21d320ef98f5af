/*
 * Stand-in for the theme engine (not served): on each tick, advances one scene and has it drawn.
 */
package miui.maml;

public class SingleRootListener implements RendererController.Listener {
    private final ScreenElementRoot mRoot;
    private final RendererController.IRenderable mRenderable;

    public SingleRootListener(ScreenElementRoot root, RendererController.IRenderable renderable) {
        mRoot = root;
        mRenderable = renderable;
    }

    @Override
    public void tick(long currentTime) {
        mRoot.tick(currentTime);
        mRenderable.doRender();
    }

    @Override
    public void finish() {
        mRoot.finish();
    }
}

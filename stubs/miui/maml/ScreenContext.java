/*
 * Stand-in for the theme engine (not served): what a theme scene shares, namely the files of its
 * package and its variables.
 */
package miui.maml;

import android.content.Context;

import miui.maml.util.ZipResourceLoader;

public class ScreenContext {
    public final ResourceManager mResourceManager;
    public final Variables mVariables = new Variables();

    public ScreenContext(Context context, ZipResourceLoader loader) {
        mResourceManager = new ResourceManager(loader);
    }
}

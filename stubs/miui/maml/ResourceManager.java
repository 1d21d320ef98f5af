/*
 * Stand-in for the theme engine (not served): the files read from a theme package, kept until
 * finish.
 */
package miui.maml;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import miui.maml.util.ZipResourceLoader;

public class ResourceManager {
    private static final String TAG = "ResourceManager";

    private final ZipResourceLoader mLoader;
    private final HashMap<String, byte[]> mFiles = new HashMap<>();

    public ResourceManager(ZipResourceLoader loader) {
        mLoader = loader;
    }

    /** The bytes of the file at this path in the package, or null when there is none. */
    public synchronized byte[] getFile(String path) {
        byte[] data = mFiles.get(path);
        if (data != null) {
            return data;
        }
        try (InputStream in = mLoader.getInputStream(path)) {
            if (in == null) {
                return null;
            }
            data = in.readAllBytes();
            mFiles.put(path, data);
            return data;
        } catch (IOException e) {
            Log.e(TAG, "getFile: " + path, e);
            return null;
        }
    }

    /** Closes the package; the files read stay only when keepResources is set. */
    public synchronized void finish(boolean keepResources) {
        if (!keepResources) {
            mFiles.clear();
        }
        mLoader.finish();
    }
}

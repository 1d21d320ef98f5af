/*
 * Stand-in for the theme engine (not served): reads the files of a theme package that is a zip,
 * under a folder of it ("" for its top).
 */
package miui.maml.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceLoader {
    private static final String TAG = "ZipResourceLoader";

    private final String mZipPath;
    private final String mInnerPath;
    private ZipFile mZipFile;

    public ZipResourceLoader(String zipPath, String innerPath) {
        mZipPath = zipPath;
        mInnerPath = innerPath;
    }

    /** The file at this path inside the package, or null when the package has none. */
    public synchronized InputStream getInputStream(String path) {
        try {
            if (mZipFile == null) {
                mZipFile = new ZipFile(mZipPath);
            }
            ZipEntry entry = mZipFile.getEntry(mInnerPath.isEmpty() ? path : mInnerPath + "/" + path);
            return entry == null ? null : mZipFile.getInputStream(entry);
        } catch (IOException e) {
            Log.e(TAG, "getInputStream: " + mZipPath + " " + path, e);
            return null;
        }
    }

    /** Closes the package. */
    public synchronized void finish() {
        if (mZipFile == null) {
            return;
        }
        try {
            mZipFile.close();
        } catch (IOException e) {
            Log.e(TAG, "finish: " + mZipPath, e);
        }
        mZipFile = null;
    }
}

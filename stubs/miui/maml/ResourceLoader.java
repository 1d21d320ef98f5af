/*
 * Stand-in for the theme engine (not served): reads the files of a theme package.
 */
package miui.maml;

import java.io.InputStream;

public abstract class ResourceLoader {
    /** The file at this path inside the package, or null when the package has none. */
    public abstract InputStream getInputStream(String path);

    /** Closes the package. */
    public abstract void finish();
}

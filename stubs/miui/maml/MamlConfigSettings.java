/*
 * Stand-in for the theme engine (not served): whether a theme package has settings of its own.
 */
package miui.maml;

import java.io.IOException;
import java.util.zip.ZipFile;

public class MamlConfigSettings {
    /** The entry of a package that holds its settings. */
    private static final String CONFIG_NAME = "config.xml";

    private MamlConfigSettings() {
    }

    public static boolean containsConfig(String path) {
        try (ZipFile zip = new ZipFile(path)) {
            return zip.getEntry(CONFIG_NAME) != null;
        } catch (IOException e) {
            return false;
        }
    }
}

/*
 * Stand-in for the miuix settings library (outside code, not served): Secure reads
 * android.provider.Settings.Secure.
 */
package miuix.provider;

import android.content.ContentResolver;
import android.provider.Settings;

public final class ExtraSettings {
    private ExtraSettings() {
    }

    public static final class Secure {
        private Secure() {
        }

        public static int getInt(ContentResolver resolver, String name, int defaultValue) {
            return Settings.Secure.getInt(resolver, name, defaultValue);
        }

        public static String getString(ContentResolver resolver, String name, String defaultValue) {
            String value = Settings.Secure.getString(resolver, name);
            return value != null ? value : defaultValue;
        }
    }
}

/*
 * Stand-in for the system's cross-user helper (outside code, not served): the user in the
 * foreground.
 */
package miui.securityspace;

import android.app.ActivityManager;

public final class CrossUserUtils {
    private CrossUserUtils() {
    }

    public static int getCurrentUserId() {
        return ActivityManager.getCurrentUser();
    }
}

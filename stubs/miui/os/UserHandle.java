/*
 * Stand-in for the system's user helper (outside code, not served): the calling process's user.
 */
package miui.os;

public final class UserHandle {
    private UserHandle() {
    }

    public static int myUserId() {
        return android.os.UserHandle.myUserId();
    }
}

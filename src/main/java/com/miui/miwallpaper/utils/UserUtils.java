/*
 * Holds user id, intent extra and intent action constants, plus two helpers that use reflection:
 * one builds a UserHandle for an id, and the other asks a system cross-user class whether the
 * current user is the second space. Both helpers absorb failures and return null or false.
 */
package com.miui.miwallpaper.utils;

import android.os.UserHandle;

import java.lang.reflect.Constructor;

import miuix.util.Log;

public class UserUtils {

    private static final String TAG = "MiuiWallpaper-UserUtils";

    public static final int USER_OWNER = 0;
    public static final int USER_ALL = -1;

    public static final String EXTRA_USER_HANDLE = "android.intent.extra.user_handle";
    public static final String EXTRA_USER_ID = "user_id";

    public static final String ACTION_USER_REMOVED = "android.intent.action.USER_REMOVED";
    public static final String ACTION_USER_SWITCHED = "android.intent.action.USER_SWITCHED";

    /**
     * Finds the public UserHandle(int) constructor through reflection; if either lookup or
     * construction throws, the trace is printed and null is returned, so callers must handle null.
     */
    public static UserHandle newUserHandle(int userId) {
        UserHandle userHandle = null;

        Class<?>[] paramTypes = { int.class };
        Constructor con;
        try {
            con = UserHandle.class.getConstructor(paramTypes);
            Object[] args = {userId};
            userHandle = (UserHandle) con.newInstance(args);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return userHandle;
    }

    public static boolean isInSecondSpace() {
        try {
            Class<?> clazz = Class.forName("miui.securityspace.CrossUserUtils");
            // A null result here would throw on unboxing inside the try and end in false.
            int spaceId = ReflectUtil.callStaticObjectMethod(clazz, int.class, "getCurrentUserId", new Class[0]).intValue();
            int secondSpaceId = ReflectUtil.callStaticObjectMethod(clazz, int.class, "getSecondSpaceId", new Class[0]).intValue();

            // The owner never counts as second space: current 10 with second 10 gives true, but
            // current 0 with second 0 gives false.
            return spaceId != UserUtils.USER_OWNER && spaceId == secondSpaceId;
        } catch (Exception e) {
            Log.e(TAG, "isInSecondSpace fail", e);
        }
        // Reached only after a logged failure, such as the class not being found.
        return false;
    }
}

/*
 * Stand-in for the theme engine library's reflection helper (outside code, not served): calls
 * the method that the class declares, hidden ones included.
 */
package com.miui.maml.util;

import java.lang.reflect.Method;

public final class ReflectionHelper {
    private ReflectionHelper() {
    }

    public static Object invokeObject(Class<?> clazz, Object receiver, String name,
            Class<?>[] parameterTypes, Object... args) throws Exception {
        Method method = clazz.getDeclaredMethod(name, parameterTypes);
        method.setAccessible(true);
        return method.invoke(receiver, args);
    }

    public static void invoke(Class<?> clazz, Object receiver, String name,
            Class<?>[] parameterTypes, Object... args) throws Exception {
        invokeObject(clazz, receiver, name, parameterTypes, args);
    }
}

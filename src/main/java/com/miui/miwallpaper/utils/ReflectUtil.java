/*
 * Every method call ends in findMethod, so static and instance calls share one lookup. The
 * overloads that take a result class only cast the untyped result and never check it against that
 * class. No reflection failure is caught here: NoSuchMethod, NoSuchField, IllegalAccess and
 * InvocationTarget exceptions reach the caller. InvocationTarget wraps whatever the called method
 * threw.
 */
package com.miui.miwallpaper.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflective calls to hidden framework members, made accessible. Methods are looked up on the
 * class and then its superclasses, fields on the class given. The Class argument after the target
 * names the result type.
 */
public class ReflectUtil {

    public static Object callStaticObjectMethod(Class<?> clazz, String methodName,
            Class<?>[] parameterTypes, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // invoke with a null receiver works only for a static method; Method.invoke throws
        // NullPointerException if the method found is an instance method.
        return findMethod(clazz, methodName, parameterTypes).invoke(null, args);
    }

    @SuppressWarnings("unchecked")
    public static <T> T callStaticObjectMethod(Class<?> clazz, Class<T> returnType,
            String methodName, Class<?>[] parameterTypes, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // returnType is never read, so a mismatch shows up as ClassCastException where the caller
        // assigns the result.
        return (T) callStaticObjectMethod(clazz, methodName, parameterTypes, args);
    }

    public static Object callObjectMethod(Object obj, String methodName, Class<?>[] parameterTypes,
            Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Delegates with the same arguments, so callObjectMethod and callObjectMethod2 behave
        // identically.
        return callObjectMethod2(obj, methodName, parameterTypes, args);
    }

    public static <T> T callObjectMethod(Object obj, Class<T> returnType, String methodName,
            Class<?>[] parameterTypes, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return callObjectMethod2(obj, returnType, methodName, parameterTypes, args);
    }

    public static Object callObjectMethod2(Object obj, String methodName, Class<?>[] parameterTypes,
            Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The search starts at the runtime class of obj, so a method declared on one of its
        // superclasses is still found; obj must not be null.
        return findMethod(obj.getClass(), methodName, parameterTypes).invoke(obj, args);
    }

    @SuppressWarnings("unchecked")
    public static <T> T callObjectMethod2(Object obj, Class<T> returnType, String methodName,
            Class<?>[] parameterTypes, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return (T) callObjectMethod2(obj, methodName, parameterTypes, args);
    }

    public static Object getObjectField(Object obj, Class<?> clazz, String fieldName)
            throws NoSuchFieldException, IllegalAccessException {
        // getDeclaredField does not look in superclasses, so clazz must be the class that declares
        // the field, which may differ from obj's class. For a static field, obj may be null.
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(obj);
    }

    public static void setObjectField(Object obj, Class<?> clazz, String fieldName, Object value)
            throws NoSuchFieldException, IllegalAccessException {
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        // Field.set unboxes value for a primitive field and throws IllegalArgumentException when
        // the type does not fit.
        field.set(obj, value);
    }

    private static Method findMethod(Class<?> clazz, String methodName, Class<?>[] parameterTypes)
            throws NoSuchMethodException {
        // Parameter types must match the declaration exactly, so int.class and Integer.class are
        // different. For example, a method declared only on a grandparent fails on the class and
        // on its parent and is found on the grandparent. The first match wins, so a subclass
        // override hides the superclass version.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(methodName, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                // go on with the superclass
            }
        }
        // Reached only after Object has been searched. The message names the starting class and
        // the method, not the parameter types.
        throw new NoSuchMethodException(clazz.getName() + "." + methodName);
    }
}

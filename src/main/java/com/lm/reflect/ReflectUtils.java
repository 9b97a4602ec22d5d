package com.lm.reflect;

import android.util.Log;

import java.lang.reflect.Method;

public class ReflectUtils {
    /**
     * Calls the public method of that name and argument types on target, the class being loaded by
     * name through loader. Returns its result, or null when the call can't be made or throws.
     */
    public static Object invokeMethod(ClassLoader loader, String className, String methodName, Object target, Class<?>[] argTypes, Object[] args) {
        try {
            Method method = Class.forName(className, true, loader).getMethod(methodName, argTypes);
            return method.invoke(target, args);
        } catch (Exception e) {
            Log.e("ReflectUtils", "invoke " + className + "." + methodName + " failed", e);
            return null;
        }
    }
}

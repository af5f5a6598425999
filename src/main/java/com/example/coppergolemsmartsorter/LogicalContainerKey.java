/*
 * Turns a container key into a canonical form by calling a method named
 * coppergolemsmartsorter$canonicalKey on a knowledge object through reflection, when its class
 * hierarchy declares one. A missing method, a thrown error, a null result or a blank result all
 * fall back to the key passed in, so callers get a usable key whenever that key is non-null.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Method;

public final class LogicalContainerKey {
    private LogicalContainerKey() {}

    public static String canonical(Object knowledge, Object container, String key) {
        if (key == null) return null;
        if (knowledge == null || container == null) return key;
        try {
            Method method = findCanonicalMethod(knowledge.getClass());
            if (method == null) return key;
            method.setAccessible(true);
            Object result = method.invoke(knowledge, container);
            if (result == null) return key;
            String canonical = String.valueOf(result);
            return canonical.isBlank() ? key : canonical;
        } catch (Throwable ignored) {
            return key;
        }
    }

    /**
     * Walks from the given class up to, but not including, Object and returns the first declared
     * one-argument method with that name. The parameter type is not checked, so a mismatched
     * container makes invoke throw, and the caller then returns the original key.
     */
    private static Method findCanonicalMethod(Class<?> type) {
        Class<?> current = type;
        while (current != null && current != Object.class) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals("coppergolemsmartsorter$canonicalKey") && method.getParameterCount() == 1) {
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }
}

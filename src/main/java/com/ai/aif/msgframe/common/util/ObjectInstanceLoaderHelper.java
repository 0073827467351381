/*
 * Returns one shared instance per class name, created by its no-argument constructor on first
 * request.
 */
package com.ai.aif.msgframe.common.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * One cached instance per class name.
 */
public final class ObjectInstanceLoaderHelper {
    private static final ConcurrentMap<String, Object> CACHE = new ConcurrentHashMap<String, Object>();

    private ObjectInstanceLoaderHelper() {
    }

    public static Object getCacheObjectByClassName(String className) throws Exception {
        if (!CACHE.containsKey(className)) {
            // Racing first callers may each construct one; putIfAbsent keeps the first, and all
            // callers get that one.
            CACHE.putIfAbsent(className, Class.forName(className).newInstance());
        }
        return CACHE.get(className);
    }
}

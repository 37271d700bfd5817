package com.mivaria.operate.support;

import java.lang.reflect.Constructor;

public class Reflect {

    /**
     * A new instance through the no-argument constructor, or null when the class is null or
     * cannot be made.
     */
    public static <T> T newInstance(Class<T> clazz) {
        if (clazz == null) {
            return null;
        }
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            AlLog.e(e, "new instance of %s failed", clazz);
            return null;
        }
    }
}

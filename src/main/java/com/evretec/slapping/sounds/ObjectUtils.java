/*
 * Compares two objects with equals and never calls a method on a null one.
 */
package com.evretec.slapping.sounds;

/**
 * Null-safe object helpers.
 */
final class ObjectUtils {
    private ObjectUtils() {
    }

    /** True when both are null or a.equals(b). */
    static boolean equal(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

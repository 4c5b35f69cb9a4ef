/*
 * Stand-in for the maker's private helper module com.common.base.util, which no registry serves.
 */
package com.common.base.util;

public final class EmptyUtil {
    private EmptyUtil() {
    }

    public static boolean isEmpty(byte[] data) {
        return data == null || data.length == 0;
    }
}

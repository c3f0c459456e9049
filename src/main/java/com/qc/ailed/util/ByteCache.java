/*
 * Singleton wrapping one static byte array; setData replaces the reference, and getData returns
 * null until it is first set.
 */
package com.qc.ailed.util;

public final class ByteCache {
    public static final ByteCache INSTANCE = new ByteCache();

    private ByteCache() {
    }

    private static byte[] data;

    public final void setData(byte[] data) {
        ByteCache.data = data;
    }

    public final byte[] getData() {
        return data;
    }
}

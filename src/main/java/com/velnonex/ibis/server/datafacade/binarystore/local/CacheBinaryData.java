/*
 * Holds a cached binary's bytes with a millisecond timestamp set by its creator; getLength returns
 * the array length, which the caches add and subtract for size accounting.
 */
package com.velnonex.ibis.server.datafacade.binarystore.local;

public class CacheBinaryData {

    private final byte [] data;
    private final long lastModified;

    public CacheBinaryData(final byte[] data, final long lastModified) {
        super();
        this.data = data;
        this.lastModified = lastModified;
    }

    public byte[] getData() {
        return this.data;
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public long getLength() {
        return this.data.length;
    }

}

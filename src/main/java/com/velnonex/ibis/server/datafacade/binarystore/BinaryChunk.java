/*
 * JAXB-mapped description of one chunk of a stored binary: the cache key of its bytes as a
 * CacheKey element, and the byte count as a length attribute. CacheBinaryStore creates one per
 * flushed buffer and reads them back to find the chunk bytes.
 */
package com.velnonex.ibis.server.datafacade.binarystore;

import com.velnonex.ibis.server.cache.CacheKey;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One piece of a {@link Binary}: the key under which its bytes are stored and their number.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BinaryChunk {

    @XmlElement(name = "CacheKey")
    private CacheKey key;

    @XmlAttribute(name = "length")
    private int length;

    /** No value constructor needed by JAXB. */
    private BinaryChunk() {
    }

    public BinaryChunk(CacheKey key, int length) {
        this.key = key;
        this.length = length;
    }

    public CacheKey getKey() {
        return key;
    }

    public int getLength() {
        return length;
    }

    @Override
    public String toString() {
        // Used in the message of the IOException raised for a missing chunk.
        return key + "(" + length + ")";
    }
}

/*
 * Holds the metadata of one stored binary: its length, its modification time in milliseconds and
 * its ordered list of chunks, mapped to XML through JAXB field access. The public constructors
 * reject negative numbers and a null list, and they copy the list they are given.
 */
package com.velnonex.ibis.server.datafacade.binarystore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

@javax.xml.bind.annotation.XmlRootElement(name = "Binary")
@javax.xml.bind.annotation.XmlAccessorType(javax.xml.bind.annotation.XmlAccessType.FIELD)
public class Binary {

    @javax.xml.bind.annotation.XmlElement(name = "length")
    private final long length;
    @XmlElement(name = "modificationTime")
    private final long modificationTime;

    @javax.xml.bind.annotation.XmlElement(name = "ChunkInfo")
    private final ArrayList<BinaryChunk> chunks;

    /**
     * Used by JAXB: the -1 values and the empty list stay only until unmarshalling sets the fields
     * from XML.
     */
    private Binary() {
        this.length = -1;
        this.modificationTime = -1;
        this.chunks = new ArrayList<>(0);
    }

    public Binary(final long length, final List<BinaryChunk> chunks) {
        // Uses the current clock time as the modification time.
        this(length, System.currentTimeMillis(), chunks);
    }

    public Binary(final long length, final long modificationTime, final List<BinaryChunk> chunks) {
        if (length < 0) {
            throw new IllegalArgumentException("length must not be < 0.");
        }
        if (modificationTime < 0) {
            throw new IllegalArgumentException("modificationTime must not be < 0.");
        }
        if (chunks == null) {
            throw new NullPointerException("chunkKeys");
        }
        this.length = length;
        this.modificationTime = modificationTime;
        // Copies the list, so later changes to the caller's list do not reach this instance.
        this.chunks = new ArrayList<>(chunks);
    }

    public long getLength() {
        return length;
    }

    public long getModificationTime() {
        return modificationTime;
    }

    public List<BinaryChunk> getChunks() {
        // Gives a read-only view of the internal list rather than a copy.
        return Collections.unmodifiableList(chunks);
    }

    @Override
    public String toString() {
        return "Binary{" +
                "length=" + length +
                ", modificationTime=" + new Date(modificationTime) +
                ", chunks=" + chunks +
                '}';
    }
}

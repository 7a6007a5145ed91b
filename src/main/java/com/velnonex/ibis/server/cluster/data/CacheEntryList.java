/*
 * Modifiable List backed by an ArrayList. AbstractList supplies iteration, add(E) and the other
 * methods from the five overrides here, while JAXB's field access marshals the backing list
 * directly.
 */
package com.velnonex.ibis.server.cluster.data;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The entries of one cache. Used as a list; JAXB writes each element as a repeated CacheEntry
 * element under the CacheEntries root.
 */
@XmlRootElement(name = "CacheEntries")
@XmlAccessorType(XmlAccessType.FIELD)
public class CacheEntryList extends AbstractList<CacheEntry> {

    @XmlElement(name = "CacheEntry")
    private List<CacheEntry> entries = new ArrayList<CacheEntry>();

    @Override
    public CacheEntry get(int index) {
        return entries.get(index);
    }

    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public CacheEntry set(int index, CacheEntry element) {
        return entries.set(index, element);
    }

    @Override
    public void add(int index, CacheEntry element) {
        // Needed for adding, since AbstractList's add(E) calls add(size(), e), which would
        // otherwise throw UnsupportedOperationException.
        entries.add(index, element);
    }

    @Override
    public CacheEntry remove(int index) {
        return entries.remove(index);
    }
}

package com.velnonex.ibis.server.cluster.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.experimental.Delegate;

/**
 * The entries of one cache. Used as a list; JAXB writes each element as a repeated CacheEntry
 * element under the CacheEntries root.
 */
@XmlRootElement(name = "CacheEntries")
@XmlAccessorType(XmlAccessType.FIELD)
public class CacheEntryList implements List<CacheEntry> {

    @XmlElement(name = "CacheEntry")
    @Delegate
    private List<CacheEntry> entries = new ArrayList<CacheEntry>();
}

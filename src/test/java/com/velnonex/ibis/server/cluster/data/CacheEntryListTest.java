/*
 * Marshals a cache entry list and a remove request to XML with JAXB and reads them back, checking
 * that the keys, the order and the flags survive the round trip.
 */
package com.velnonex.ibis.server.cluster.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velnonex.ibis.server.cache.CacheKey;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

/**
 * The cluster client and service exchange these lists and requests as XML.
 */
class CacheEntryListTest {

    @Test
    void entriesAndKeysSurviveTheXmlRoundTrip() throws Exception {
        CacheEntryList list = new CacheEntryList();
        list.add(new CacheEntry(CacheKey.cacheKey("first")));
        list.add(new CacheEntry(CacheKey.cacheKey("second")));
        // The context is built from the root class alone; JAXB reaches the entry and key classes
        // through its mapping.
        JAXBContext context = JAXBContext.newInstance(CacheEntryList.class);
        StringWriter xml = new StringWriter();
        context.createMarshaller().marshal(list, xml);

        // A fresh unmarshaller reads only the marshalled text, so nothing is shared with the
        // objects that were written.
        CacheEntryList read = (CacheEntryList) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
        assertEquals(2, read.size());
        // Index 1 being "second" shows that list order is kept. The check relies on CacheKey
        // equality, not on identity.
        assertEquals(CacheKey.cacheKey("second"), read.get(1).getKey());
    }

    @Test
    void removeRequestKeepsKeyAndWildcardFlag() throws Exception {
        RemoveCacheEntryRequest request = new RemoveCacheEntryRequest();
        request.setCacheName("cache");
        request.setCacheKey(CacheKey.cacheKey("a.*"));
        request.setUseWildcards(true);
        // Each root class gets its own context, as the request is marshalled on its own.
        JAXBContext context = JAXBContext.newInstance(RemoveCacheEntryRequest.class);
        StringWriter xml = new StringWriter();
        context.createMarshaller().marshal(request, xml);

        RemoveCacheEntryRequest read = (RemoveCacheEntryRequest) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
        assertEquals("cache", read.getCacheName());
        // The wildcard pattern travels as the key's plain name. The flag that marks it as a
        // pattern is a separate boolean and must survive too.
        assertEquals("a.*", read.getCacheKey().getName());
        assertEquals(true, read.isUseWildcards());
    }
}

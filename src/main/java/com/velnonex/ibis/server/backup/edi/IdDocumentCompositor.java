/*
 * Collects EDI ID cache entries into one XML document of the form EDI_ID_BACKUP/CACHE_ENTRY/(KEY,
 * VALUE), where VALUE embeds the entry's own parsed XML. EdiBackup adds entries and serialises the
 * result with the server encoding. EdiRestore reads the same structure back through the public
 * element names and XPaths below.
 */
package com.velnonex.ibis.server.backup.edi;

import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class IdDocumentCompositor {

    public static final String ROOT_ELEM = "EDI_ID_BACKUP";

    public static final String CACHE_ENTRY_ELEM = "CACHE_ENTRY";

    public static final String KEY_ELEM = "KEY";

    public static final String VALUE_ELEM = "VALUE";

    public static final String IDS_ELEM = "IDs";

    public static final String LAST_ID = "LastID";

    /**
     * Absolute path, /EDI_ID_BACKUP/CACHE_ENTRY, that restore uses to test whether any entry
     * exists.
     */
    public static final String CACHE_ENTRIES_XPATH = "/" + ROOT_ELEM + "/" + CACHE_ENTRY_ELEM;

    /**
     * Resolves to VALUE/IDs relative to a CACHE_ENTRY, so restore expects the root element of each
     * stored value to be IDs.
     */
    public static final String IDS_RELATIVE_XPATH = VALUE_ELEM + "/" + IDS_ELEM;

    private Document document;

    public IdDocumentCompositor() {
        document = DocumentHelper.createDocument();
        document.addElement(ROOT_ELEM);
    }

    /**
     * Serialises the whole document to a string, then encodes it with the configured server
     * encoding.
     */
    protected InputStream getDocumentAsInputStream() throws IOException {
        String docXml = document.asXML();
        String encoding = getEncoding();
        return IOUtils.toInputStream(docXml, encoding);
    }

    protected Document getDocument() {
        return document;
    }

    protected String getEncoding() {
        return ServerConfiguration.getServerEncoding();
    }

    /**
     * Parses the value first, so malformed XML throws IOException before anything is appended. For
     * example, key "X" with value "<IDs/>" appends
     * <CACHE_ENTRY><KEY>X</KEY><VALUE><IDs/></VALUE></CACHE_ENTRY> to the root.
     */
    protected void addToDocument(final String cacheKeyName, final String cacheValue) throws IOException {
        Element valueContentElem = getValueContentElem(cacheValue);
        Document entryDoc = DocumentHelper.createDocument();
        Element entryElem = entryDoc.addElement(CACHE_ENTRY_ELEM);
        Element keyElem = entryElem.addElement(KEY_ELEM);
        Element valueElem = entryElem.addElement(VALUE_ELEM);
        keyElem.addText(cacheKeyName);
        valueElem.add(valueContentElem);

        Element rootElem = document.getRootElement();
        rootElem.add(entryElem);
    }

    /**
     * Adds each map entry as the single-entry form does, decoding values with the platform default
     * charset. A failure part-way leaves the earlier entries in the document.
     */
    protected void addToDocument(final Map<CacheKey, byte[]> cacheData) throws IOException {
        for (CacheKey key : cacheData.keySet()) {
            String value = new String(cacheData.get(key));
            addToDocument(key.getName(), value);
        }

    }

    private Element getValueContentElem(final String cacheValue) throws IOException {
        Document valueDoc;
        try {
            valueDoc = XmlUtil.getDocument(new StringReader(cacheValue));
        }
        catch (VelnonexException e) {
            throw new IOException("Can not parse cacheValue structure of EDI-ID-cache value!", e);
        }
        return valueDoc.getRootElement();
    }
}

/*
 * Loads an EDI backup from the edi directory of confDir into the data facade, the reverse of
 * EdiBackup. For each rule file it stores the rule, then the qualifier and the two schemas when
 * their files exist. It then parses the ID document and passes its entries to the facade as the ID
 * map. A rule that cannot be read and any storage error abort with VelnonexException, while
 * missing qualifiers and schemas are skipped.
 */
package com.velnonex.ibis.server.backup.edi;

import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.datafacade.EDIDataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

import static com.velnonex.ibis.server.backup.edi.EdiFileConstants.EDI_DIR_NAME;

public class EdiRestore {

    private final static IBISTracer Tracer = IBISTracer.getTracer(Migration.class);

    private final EDIDataFacade ediDataFacade;

    public EdiRestore(EDIDataFacade ediDataFacade) {
        this.ediDataFacade = ediDataFacade;
    }

    public void restore(final File confDir) throws VelnonexException {
        File ediDir = new File(confDir, EDI_DIR_NAME);
        EdiReader ediReader = new EdiReader(new EdiDirectoryStructure(ediDir));
        // Without an edi directory the facade is left untouched.
        if (ediDir.exists()) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Restoring EDI rules, qualifiers, and schemas...");
            }
            restoreRules(ediReader);
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Restoring EDI: Done.");
            }
        }
    }

    /**
     * IDs are restored even when no rule files are listed. Under the default layout, a missing ID
     * file still raises VelnonexException from readIds.
     */
    protected void restoreRules(final EdiReader ediReader) throws VelnonexException {

        List<String> ruleFileNames = ediReader.getAllRuleNames();

        for (String ruleFileName : ruleFileNames) {
            restoreRule(ediReader, ruleFileName);
            restoreQualifier(ediReader, ruleFileName);
            restoreSchemas(ediReader, ruleFileName);
        }

        try {
            restoreIds(ediReader.readIds());
        }
        catch (IOException ex) {
            throw new VelnonexException("Failed to read EDI IDs", ex);
        }

    }

    /**
     * A rule that cannot be opened aborts the restore. The finally block closes the stream whether
     * storing succeeds or fails.
     */
    private void restoreRule(final EdiReader ediReader, String ruleFileName) throws VelnonexException {
        InputStream rule = null;

        try {
            rule = ediReader.readRule(ruleFileName);
        }
        catch (IOException ex) {
            throw new VelnonexException("Failed to read EDI rule named: " + ruleFileName);
        }

        try {
            ediDataFacade.setRule(ruleFileName, rule);
        }
        catch (IOException e) {
            throw new VelnonexException("Failed to store EDI rule named: " + ruleFileName);
        }
        finally {
            IOUtils.closeQuietly(rule);
        }
    }

    /**
     * Absence shows up as an IOException and is ignored; only a failure while storing an opened
     * qualifier aborts.
     */
    private void restoreQualifier(final EdiReader ediReader, final String name) throws VelnonexException {
        InputStream qualifierData = null;

        try {
            qualifierData = ediReader.readQualifier(name);
        }
        catch (IOException e) {
            // ignore
        }
        if (qualifierData != null) {
            try {
                ediDataFacade.setRuleQualifier(name, qualifierData);
            }
            catch (IOException e) {
                throw new VelnonexException("Failed to store EDI qualifier named: " + name);
            }
            finally {
                IOUtils.closeQuietly(qualifierData);
            }
        }
    }

    /**
     * Probes each schema key derived from the rule name and stores it under that same key, so
     * backup and restore names match. For example, ORDERS.xml probes ORDERS-shortTags.xsd, then
     * ORDERS-longTags.xsd.
     */
    private void restoreSchemas(final EdiReader ediReader, final String ruleName) throws VelnonexException {
        EdiSchemaCacheKeys schemaKeys = EdiSchemaCacheKeyFactory.createKeys(ruleName);

        for (String key : schemaKeys) {
            InputStream schemaData = null;

            try {
                schemaData = ediReader.readSchema(key);
            }
            catch (IOException e) {
                // ignore
            }
            if (schemaData != null) {
                try {
                    ediDataFacade.setSchema(key, schemaData);
                }
                catch (IOException e) {
                    throw new VelnonexException("Failed to store EDI schema named: " + ruleName);
                }
                finally {
                    IOUtils.closeQuietly(schemaData);
                }
            }
        }
    }

    /**
     * Builds a fresh map and hands it to setIdMap in a single call. Any malformed entry throws
     * before that call, so the ID map is not set at all.
     */
    private void restoreIds(final Document doc) throws VelnonexException {
        Map<CacheKey, byte[]> allIds = new HashMap<CacheKey, byte[]>();
        List<Element> entryNodes = getCacheEntries(doc);

        for (Element entryNode : entryNodes) {
            CacheKey key = getKey(entryNode);
            byte[] value = getValue(entryNode);

            allIds.put(key, value);
        }

        ediDataFacade.setIdMap(allIds);
    }

    /**
     * The XPath only checks that at least one /EDI_ID_BACKUP/CACHE_ENTRY exists; the entries are
     * then collected as CACHE_ENTRY children of the root element. An empty or differently rooted
     * document gives an empty list.
     */
    private List<Element> getCacheEntries(final Document doc) {
        Node node = doc.selectSingleNode(IdDocumentCompositor.CACHE_ENTRIES_XPATH);
        if (node == null) {
            return new ArrayList<Element>();
        }

        return XmlUtil.getElements(doc.getRootElement(), IdDocumentCompositor.CACHE_ENTRY_ELEM);
    }

    /**
     * Selects the IDs element under VALUE and reparses its XML into a standalone document. It
     * returns that document's XML as bytes in the platform default charset. A VALUE whose content
     * root is not IDs fails here.
     */
    private byte[] getValue(final Node entryNode) throws VelnonexException {

        Node node = entryNode.selectSingleNode(IdDocumentCompositor.IDS_RELATIVE_XPATH);
        if (node == null) {
            throw new VelnonexException("Could not find EDI ID value in document.");
        }

        Document valueDoc = parseIntoValidDocument(node);
        String value = valueDoc.asXML();
        return value.getBytes();
    }

    private Document parseIntoValidDocument(Node node) throws VelnonexException {
        try {
            return XmlUtil.getDocument(new StringReader(node.asXML()));
        }
        catch (VelnonexException e) {
            throw new VelnonexException("Cannot parse EDI ID xml content.");
        }
    }

    /**
     * KEY is looked up as a direct child of the entry. Empty text is rejected, so every restored
     * key has a name.
     */
    private CacheKey getKey(final Node entryNode) throws VelnonexException {
        Node node = entryNode.selectSingleNode(IdDocumentCompositor.KEY_ELEM);
        if (node == null) {
            throw new VelnonexException("Could not find KEY element in document.");
        }

        String key = node.getText();
        if (StringUtils.isEmpty(key)) {
            throw new VelnonexException("Could not find cache key in document.");
        }
        return new CacheKey(key);
    }

}

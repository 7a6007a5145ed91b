/*
 * Copies EDI data from the data facade into files under the edi directory of confDir. For each
 * rule name it writes the rule, then the qualifier if one is returned, then each of the two
 * schemas that exist. It then writes every ID cache entry as one XML document. EdiWriter places
 * the files through an EdiDirectoryStructure, and IdDocumentCompositor builds the ID document. Any
 * failure is either rethrown or appended to the ArchiveSettings error messages, depending on its
 * fail-on-error flag.
 */
package com.velnonex.ibis.server.backup.edi;

import com.velnonex.ibis.server.backup.ArchiveSettings;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.datafacade.EDIDataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import static com.velnonex.ibis.server.backup.edi.EdiFileConstants.EDI_DIR_NAME;

/**
 * Helper class to backup the available EDI rules, qualifiers, schemas and IDs.
 */
public class EdiBackup  {
	
	/**
	 * Logs through the tracer obtained for the Migration class, as the EDI reader, restore and
	 * migrate classes do.
	 */
	private final static IBISTracer Tracer = IBISTracer.getTracer(Migration.class);

    private final EDIDataFacade ediDataFacade;

    private final ArchiveSettings archiveSettings;


    public EdiBackup(final EDIDataFacade ediDataFacade, final ArchiveSettings archiveSettings) {
        this.ediDataFacade = ediDataFacade;
        this.archiveSettings = archiveSettings;
    }

	/**
	 * backup the EDI rules, qualifiers, schemas and IDs
	 * @param confDir - the configuration directory
     * @throws VelnonexException if the backup fails and failing on errors is enabled
	 */
    public void backup(final File confDir) throws VelnonexException {
        Tracer.info("Backup of EDI rules, qualifier, and schemas");

        try {
            Set<String> ruleNames = ediDataFacade.getRuleNames();

            // The rule names drive the whole backup. When the set is empty, no directory is
            // created and the ID map is never read, so IDs are only backed up together with at
            // least one rule.
            if (!ruleNames.isEmpty()) {
                File ediDir = new File(confDir, EDI_DIR_NAME);
                // One writer serves all rules, and each of its write calls creates its target
                // subdirectory on demand.
                EdiWriter ediWriter = new EdiWriter(new EdiDirectoryStructure(ediDir));

                // The order per rule is rule, qualifier, schemas. A rule that fails to write jumps
                // to the catch below, so the remaining rules and the IDs are not written.
                for (String ruleName : ruleNames) {
                    writeRule(ediWriter, ruleName);
                    writeQualifier(ediWriter, ruleName);
                    writeSchema(ediWriter, ruleName);
                }

                Map<CacheKey, byte[]> allIds = ediDataFacade.getIdMap();
                writeIds(ediWriter, allIds);
            }
        }
        catch (Exception e) {
            Tracer.error("Error while backup of EDI data. Exception was: ", e);

            if (archiveSettings.isFailOnError()) {
                throw e;
            } else {
                archiveSettings.appendErrorMessage("Error while backup of EDI data. Exception was:  " + e.getMessage());
            }
        }
    }
    
    /**
     * Builds the whole ID document in memory, then writes it in one go as edi_id_backup.xml in the
     * id directory. Each value is decoded with the platform default charset and must parse as XML.
     * One unparsable value aborts the ID backup. For example, a map with two keys gives a root
     * with two CACHE_ENTRY children, in the map's iteration order.
     */
    private void writeIds(final EdiWriter ediWriter, final Map<CacheKey, byte[]> allIds) throws VelnonexException {
        Tracer.info("Backup of EDI Ids");

        IdDocumentCompositor idHandler = new IdDocumentCompositor();

        for (CacheKey key : allIds.keySet()) {
            String value = new String(allIds.get(key));
            try {
                idHandler.addToDocument(key.getName(), value);
            }
            catch (IOException e) {
                throw new VelnonexException("Failed to append data to xml document.", e);
            }
        }

        try{
            InputStream inputStream = idHandler.getDocumentAsInputStream();
            ediWriter.writeIdDocument(inputStream);
        }
        catch (IOException e) {
            throw new VelnonexException("Failed to write EDI ID document to backup.");
        }

    }

    /**
     * Unlike qualifiers and schemas, a rule that cannot be written is fatal. The stream from the
     * facade is handed to the writer, which closes it.
     */
    private void writeRule(final EdiWriter ediWriter, String ruleName) throws VelnonexException {
        try {
            InputStream rule = ediDataFacade.getRule(ruleName);
            ediWriter.writeRule(ruleName, rule);
        }
        catch (IOException ex) {
            throw new VelnonexException("Failed to write EDI rule=" + ruleName, ex);
        }
    }

    /**
     * A qualifier is optional. A read error is swallowed and treated like a null stream, and only
     * a failure to write a qualifier that was obtained aborts the backup.
     */
    private void writeQualifier(final EdiWriter ediWriter, final String ruleName) throws VelnonexException {
        InputStream qualifier = null;
        try {
            qualifier = ediDataFacade.getRuleQualifier(ruleName);
        }
        catch (IOException e) {
            // Ignore
        }

        if (qualifier != null) {
            try {
                ediWriter.writeQualifier(ruleName, qualifier);
            }
            catch (IOException e) {
                throw new VelnonexException("Failed to write EDI rule qualifier to backup file.");
            }
        }
    }

    /**
     * Tries both schema keys derived from the rule name and uses each key as the file name. For
     * example, "ORDERS.xml" gives "ORDERS-shortTags.xsd" and "ORDERS-longTags.xsd".
     */
    private void writeSchema(final EdiWriter ediWriter, final String ruleName) throws VelnonexException {
        EdiSchemaCacheKeys cacheKeys = EdiSchemaCacheKeyFactory.createKeys(ruleName);
        for (String cacheKey : cacheKeys) {
            doWriteSchema(ediWriter, cacheKey);
        }
    }

    /**
     * Follows the same optional-read pattern as qualifiers, so a schema the facade cannot supply
     * is skipped silently.
     */
    private void doWriteSchema(final EdiWriter ediWriter, final String cacheKey) throws VelnonexException {
        InputStream schema = null;

        try {
            schema = ediDataFacade.getSchema(cacheKey);
        }
        catch (IOException e) {
            // ignore
        }

        if (schema != null) {
            try {
                ediWriter.writeSchema(cacheKey, schema);
            }
            catch (IOException e) {
                throw new VelnonexException("Failed to write EDI schema to backup file.", e);
            }
        }
    }
}

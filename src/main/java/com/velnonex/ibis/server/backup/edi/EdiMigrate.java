/*
 * Reruns the restore flow against the older layout. It reuses EdiRestore.restoreRules but reads
 * through EdiDirectoryStructure6, so rule files come from the edi directory itself, while
 * qualifiers, schemas and IDs come from its subdirectories. Progress is appended to a static
 * report as HTML paragraphs.
 */
package com.velnonex.ibis.server.backup.edi;

import com.velnonex.ibis.server.datafacade.EDIDataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;

import static com.velnonex.ibis.server.backup.edi.EdiFileConstants.EDI_DIR_NAME;

/**
 * Helper class to migrate EDI rules, qualifiers, schemas and IDs
 * from the older directory layout, where the rules lie directly
 * in the EDI directory.
 */
public class EdiMigrate extends EdiRestore {

    private final static IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
    /**
     * Static and never cleared here, so text from every migrate call accumulates across calls and
     * instances.
     */
    public static StringBuilder ediMigrateReport = new StringBuilder();

    public EdiMigrate(EDIDataFacade ediDataFacade) {
        super(ediDataFacade);
    }

    public void migrate(final File confDir) throws VelnonexException {
        File ediDir = new File(confDir, EDI_DIR_NAME);
        EdiDirectoryStructure6 ediDirStructure = new EdiDirectoryStructure6(ediDir);
        EdiReader ediReader = new EdiReader(ediDirStructure);

        // Without an edi directory nothing is migrated and the report is left unchanged.
        if (ediDir.exists()) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Migrating EDI rules, qualifiers, and schemas...");
            }
            ediMigrateReport.append("<p>Migrating EDI rules,qualifiers and schemas...</p>");
            restoreRules(ediReader);
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Migration EDI: Done.");
            }
            ediMigrateReport.append("<p>Migrating EDI: Done..");
        }
    }
}

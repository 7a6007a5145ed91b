/*
 * Maps an EDI backup directory to its rule, qualifier, ruleXMLSchema and id subdirectories.
 * EdiWriter uses it when backing up and EdiReader when restoring. Each getter builds a new File
 * and creates nothing on disk.
 */
package com.velnonex.ibis.server.backup.edi;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;

import static com.velnonex.ibis.server.backup.edi.EdiFileConstants.EDI_ID_BACKUP_FILE_NAME;
import static com.velnonex.ibis.server.backup.edi.EdiFileConstants.ID_DIR_NAME;
import static com.velnonex.ibis.server.backup.edi.EdiFileConstants.QUALIFIER_DIR_NAME;
import static com.velnonex.ibis.server.backup.edi.EdiFileConstants.RULE_DIR_NAME;
import static com.velnonex.ibis.server.backup.edi.EdiFileConstants.SCHEMA_DIR_NAME;

public class EdiDirectoryStructure {

    /**
     * Protected so that a subclass layout can resolve paths against the same base directory.
     */
    protected final File ediDir;

    public EdiDirectoryStructure(File ediDir) {
        this.ediDir = ediDir;
    }

    public File getIdDir() {
        return new File(ediDir, ID_DIR_NAME);
    }

    /**
     * Unlike the directory getters, it checks existence and throws VelnonexException when the ID
     * file is absent, so a default-layout restore without id/edi_id_backup.xml fails.
     */
    public File getEdiIdFile() throws VelnonexException {
        File allIdsFile = new File(getIdDir(), EDI_ID_BACKUP_FILE_NAME);

        if (!allIdsFile.exists()) {
            throw new VelnonexException("Edi IDs file not found " + allIdsFile.getAbsolutePath());
        }

        return allIdsFile;
    }

    public File getRuleDir() {
        return new File(ediDir, RULE_DIR_NAME);
    }

    public File getQualifierDir() {
        return new File(ediDir, QUALIFIER_DIR_NAME);
    }

    public File getSchemaDir() {
        return new File(ediDir, SCHEMA_DIR_NAME);
    }

}

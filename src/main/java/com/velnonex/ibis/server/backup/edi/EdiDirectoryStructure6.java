/*
 * Older layout used by migration, in which rule files lie directly in the EDI directory.
 */
package com.velnonex.ibis.server.backup.edi;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;

import static com.velnonex.ibis.server.backup.edi.EdiFileConstants.EDI_ID_BACKUP_FILE_NAME;

public class EdiDirectoryStructure6 extends EdiDirectoryStructure {

    public EdiDirectoryStructure6(File ediDir) {
        super(ediDir);
    }

    /**
     * Returns the path even when the file is absent, so EdiReader.readIds yields an empty document
     * instead of failing.
     */
    @Override
    public File getEdiIdFile() throws VelnonexException {
        return new File(getIdDir(), EDI_ID_BACKUP_FILE_NAME);
    }

    @Override
    public File getRuleDir() {
        return ediDir;
    }

}

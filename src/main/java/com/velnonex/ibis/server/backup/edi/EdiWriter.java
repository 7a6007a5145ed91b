/*
 * Writes EDI objects into the backup directories named by an EdiDirectoryStructure, one file per
 * object named by the given key, replacing any existing file. Each write creates the target
 * directory if needed, copies the stream into the file and closes both streams, including the
 * caller's input.
 */
package com.velnonex.ibis.server.backup.edi;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import static com.velnonex.ibis.server.backup.edi.EdiFileConstants.EDI_ID_BACKUP_FILE_NAME;

public class EdiWriter {

    private final EdiDirectoryStructure ediDirStructure;

    public EdiWriter(EdiDirectoryStructure ediDirStructure) {
        this.ediDirStructure = ediDirStructure;
    }

    public void writeSchema(final String ruleName, final InputStream schema) throws IOException {
        writeEdiObject(ediDirStructure.getSchemaDir(), ruleName, schema);
    }

    public void writeQualifier(final String ruleName, final InputStream qualifier) throws IOException {
        writeEdiObject(ediDirStructure.getQualifierDir(), ruleName, qualifier);
    }

    public void writeRule(final String ruleName, final InputStream rule) throws IOException {
        writeEdiObject(ediDirStructure.getRuleDir(), ruleName, rule);
    }

    /**
     * IDs are always written to the fixed id/edi_id_backup.xml, whatever the layout's getEdiIdFile
     * returns.
     */
    public void writeIdDocument(final InputStream idDocument) throws IOException {
        writeEdiObject(ediDirStructure.getIdDir(), EDI_ID_BACKUP_FILE_NAME, idDocument);
    }

    private void writeEdiObject(final File dir, final String fileName, final InputStream is) throws IOException {

        FileUtils.forceMkdir(dir);
        File ediFile = new File(dir, fileName);
        FileOutputStream fos = new FileOutputStream(ediFile);
        writeStream(is, fos);
    }

    /**
     * Any failure during the copy, checked or runtime, becomes an IOException, which callers wrap
     * in VelnonexException. The finally block closes both streams even then.
     */
    private void writeStream(final InputStream is, final OutputStream os) throws IOException {
        try {
            IBISPluginStreamUtils.readStream(is, os);
        }
        catch (Exception e) {
            throw new IOException("Cannot write EDI file from cache into backup archive.", e);
        }
        finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }
    }
}

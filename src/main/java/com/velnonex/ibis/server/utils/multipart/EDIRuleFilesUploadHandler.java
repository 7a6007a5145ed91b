/*
 * After a multipart upload completes, unpacks the uploaded ZIP and stores each EDI rule in it
 * together with its matching qualifier rule. Uploads that are not finished, or whose file type
 * does not start with "edirulestransfer", are ignored. Rule entries are those whose name lacks the
 * "qualifier_" prefix. A qualifier entry is looked up by prefixing the rule name and is uploaded
 * right after its rule. Any failure while reading or storing ends in an IllegalArgumentException.
 */
package com.velnonex.ibis.server.utils.multipart;

import com.velnonex.ibis.plugins.compressor.StreamReadOnlyFile;
import com.velnonex.ibis.plugins.edi.util.EDIUtils;
import com.velnonex.ibis.server.datafacade.multipart.MultipartTransferManager;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import de.schlichtherle.truezip.zip.ZipEntry;
import de.schlichtherle.truezip.zip.ZipFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import org.apache.commons.io.IOUtils;

public class EDIRuleFilesUploadHandler implements MultipartUploadHandler {
    private static final IBISTracer Tracer = IBISTracer.getTracer(EDIRuleFilesUploadHandler.class);

    @Override
    public void handleFileUpload(String suParentUserName, String user, MultipartTransferManager.MultipartUpload upload, String fileName) throws VelnonexException {
        // This is called for partial uploads too; nothing is done until the last part has arrived.
        if (!upload.isFinished()) {
            return;
        }
        MultipartUploadID uploadID = upload.getUploadID();
        if (uploadID.getFileType().startsWith("edirulestransfer")) {
            // The ZIP is read straight from the upload stream with UTF-8 entry names, and is
            // closed when the block ends.
            try (ZipFile zipFile = new ZipFile(new StreamReadOnlyFile(upload.getInputStream()), StandardCharsets.UTF_8);) {
                Enumeration en = zipFile.entries();
                while (en.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry)en.nextElement();
                    Tracer.debugf("Zip entry name =%s", entry.getName());
                    String ruleFileName = entry.getName();
                    // With entries "a.xml" and "qualifier_a.xml", the loop uploads "a.xml" as a
                    // rule and then "qualifier_a.xml" as its qualifier. The qualifier entry itself
                    // is skipped when the loop reaches it, so a "qualifier_b.xml" with no "b.xml"
                    // is never uploaded.
                    boolean isRuleFile = !ruleFileName.startsWith("qualifier_");
                    if (isRuleFile) {
                        EDIUtils.uploadEDIRule(ruleFileName, IOUtils.toByteArray(zipFile.getInputStream(entry)), user);
                        ZipEntry qualifierEntry = zipFile.getEntry("qualifier_" + ruleFileName);
                        // A rule without a qualifier entry is stored alone.
                        if (qualifierEntry != null) {
                            EDIUtils.uploadEDIQualifierRule(ruleFileName, IOUtils.toByteArray(zipFile.getInputStream(qualifierEntry)));
                        }
                    }
                }
            } catch (IOException exception) {
                Tracer.error(exception);
                // I/O failures keep their cause in the thrown exception.
                throw new IllegalArgumentException("Illegal file format.", exception);
            } catch (Exception ex) {
                Tracer.error("Exception in rule file upload", ex);
                // Other failures are logged here and rethrown without the cause attached.
                throw new IllegalArgumentException("Illegal file format.");
            }
        }
    }
}

/*
 * Writes an "archive.properties" entry into a backup zip that records the operation id from the
 * backup call context and the running IBIS version, in Java properties format.
 */
package com.velnonex.ibis.server.backup.archiveInfo;

import com.velnonex.ibis.server.backup.CallContext;
import com.velnonex.ibis.utils.IBISVersion;

import de.schlichtherle.truezip.zip.ZipEntry;
import de.schlichtherle.truezip.zip.ZipOutputStream;

import java.io.IOException;
import java.util.Properties;

public class ArchiveInfoWriter {

	private CallContext backupCallCtx;

	public ArchiveInfoWriter(CallContext backupCallCtx) {

		this.backupCallCtx = backupCallCtx;
	}

	public void write(ZipOutputStream zipOutputStream) throws IOException {

		final ZipEntry entry = new ZipEntry("archive.properties");
		zipOutputStream.putNextEntry(entry);

		Properties properties = new Properties();
		properties.setProperty("operationId", backupCallCtx.getOperationId().toString());
		properties.setProperty("sourceVersion", IBISVersion.getActualVersion().toString());

		String comment = "";
		// Properties.store writes the empty comment as a lone "#" line, then a timestamp line,
		// then the two pairs. It flushes but does not close the stream, so the caller closes or
		// follows this zip entry.
		properties.store(zipOutputStream, comment);
	}

}

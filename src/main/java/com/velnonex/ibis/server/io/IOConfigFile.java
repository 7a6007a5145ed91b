/*
 * Saves the server configuration as XML without leaving a half-written file in place. It writes to
 * a sibling ".tmp" file first, then moves the current file to ".bak" and the temp file into its
 * place, and moves the backup back if the final rename fails. One static lock orders saves across
 * all instances in the process. The other methods delegate to IOFactory, and each path-string
 * overload wraps its path in a File first.
 */
package com.velnonex.ibis.server.io;

import com.velnonex.ibis.server.utils.ServerConfigurationHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISPropertyHandlerXMLWriter;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;

public class IOConfigFile implements IOConfig {

	private static final IBISTracer TRACER = IBISTracer.getTracer(IOConfigFile.class);
	
	/**
	 * Static, so two instances saving at once still cannot interleave their use of the shared
	 * ".tmp" and ".bak" names.
	 */
	private static final Object monitor = new Object();
	
	
	@Override
	public void saveIbisConfig(IBISPropertyHandler ph, String fileName) {
		TRACER.debug("saveIbisConfig: fileName " + fileName);
		final File file = new File(fileName);
		synchronized (monitor) {
			OutputStream out = null;
			try {
				// The temp file sits beside the target: "conf/a.xml" becomes "conf/a.xml.tmp". For
				// a bare name getParent() is null, and File(null, child) resolves the name against
				// the working directory.
				final File tmpFile = new File(file.getParent(), file.getName() + ".tmp");
				Files.deleteIfExists(tmpFile.toPath());
				out = IOFactory.openFileOutputStream(tmpFile);
				IBISPropertyHandlerXMLWriter writer = new IBISPropertyHandlerXMLWriter(ph);
				writer.writeToOutputStream(out, "4.1", new ServerConfigurationHandler.StoreOrderComparator(ph));
				// Closed before the renames so the content is on disk and the handle is released;
				// the closeQuietly in finally then meets a stream that is already closed.
				out.close();
				final File backupFile = new File(fileName + ".bak");
				// On the first save no file exists yet, so rename returns false and there is no
				// backup to restore later.
				boolean renamedToBackup = IOFileUtils.rename(file, backupFile);
				TRACER.debug("saveIbisConfig: renamedToBackup = " + renamedToBackup + ", backupFile = " + backupFile);
				boolean renamedTmpFile = IOFileUtils.rename(tmpFile, file);
				TRACER.debug("saveIbisConfig: renamedTmpFile = " + renamedTmpFile + ", tmpFile = " + tmpFile);
				// The backup is moved back only if it was actually created above; otherwise the
				// target path is left without a file.
				if (!renamedTmpFile) {
					if (renamedToBackup) {
						boolean renamedBack = IOFileUtils.rename(backupFile, file);
						TRACER.debug("saveIbisConfig: renamedBack = " + renamedBack);
					}
					throw new VelnonexException("Error renaming file " + tmpFile + " to " + file);
				}
			} catch (Exception ex) {
				TRACER.error("saveIbisConfig: Fatal error during writing " + file, ex);
				ex.printStackTrace();
				throw new IllegalStateException("Error writing " + file, ex);
			} finally {
				IOUtils.closeQuietly(out);
			}
		}	
	}
	
	
	@Override
	public OutputStream openOutputStream(File file) throws IOException {
		// No parent directories are created, so a missing directory shows up as
		// FileNotFoundException.
		return IOFactory.openFileOutputStream(file);
	}
	
	
	@Override
	public OutputStream openOutputStream(String fileDirName) throws IOException {
		return openOutputStream(new File(fileDirName));
	}
	
	
	@Override
	public boolean deleteFile(File file) throws IOException {
		return IOFactory.deleteFile(file);
	}
	
	
	@Override
	public boolean deleteFile(String fileDirName) throws IOException {
		return deleteFile(new File(fileDirName));
	}
	
	
}

package com.velnonex.ibis.server.backup.process.timeout;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.backup.ArchiveSettings;
import com.velnonex.ibis.server.io.IOFileUtils;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.timeout.TimeoutTask;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Writes each timeout task to its own XML file below the workflow data directory, in numbered
 * sub-directories of at most 3000 files each.
 */
public class TimeoutBackup {
	
	private static IBISTracer Tracer = IBISTracer.getTracer(Migration.class);

	private final File wfDataDir;
	private final ArchiveSettings archiveSettings;

	public TimeoutBackup(File wfDataDir, ArchiveSettings archiveSettings) {
		this.wfDataDir = wfDataDir;
		this.archiveSettings = archiveSettings;
	}
	
	/**
	 * Backups the given timeouts
	 * @param timeouts the timeouts to write
	 * @throws IOException if writing fails and the archive settings demand failing on error
	 */
	public void backup(Collection<TimeoutTask> timeouts) throws IOException {
		// Layout is timeout/<n>/<j>.xml, where n counts from 1 and j restarts at 0 in every
		// sub-directory.
		File timeoutDir = new File(wfDataDir,
				TimeoutFileConstants.TIMEOUT_DIR_NAME);
		try {
			IOFileUtils.mkdirsWithCheck(timeoutDir);
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("backupUsers: write timeouts to directory="
						+ timeoutDir.getAbsolutePath());
			}
			// Copied to a list so that index ranges can be cut out. The collection's iteration
			// order decides which file each task lands in.
			List<TimeoutTask> timeoutsAsList = new ArrayList<TimeoutTask> (timeouts);
			
			// For example, 7000 timeouts give ceil(7000 / 3000.0) = 3 sub-directories holding
			// 3000, 3000 and 1000 files. An empty collection gives 0, so only the timeout
			// directory is created.
			int numTimeoutSubDirs = (int)Math.ceil(timeouts.size() / 3000.0);
			
			for (int i=0; i< numTimeoutSubDirs; i++) {
				// define sub dir
				String subDirNumber = String.valueOf(i+1);
				File subDir = new File(timeoutDir, subDirNumber);
				// create sub dir
				IOFileUtils.mkdirsWithCheck(subDir);
				// define start and end index of the file execution (relative to the timeoutsAsList)
				int startIndex = i * 3000;
				// Caps the last slice at the end of the list. For 7000 timeouts and i = 2 this is
				// 6000 to 7000.
				int toIndex = Math.min( startIndex + 3000, timeouts.size() );
				// extract the timeout data defined by the start and end index
				List<TimeoutTask> subTimeouts = timeoutsAsList.subList(startIndex, toIndex);
				
				// write each timeout task into its own file
				for (int j=0; j<subTimeouts.size(); j++) {
					// create timeout file name
					File timeoutFile = new File(subDir, String.valueOf(j)+"."+TimeoutFileConstants.TIMEOUT_FILE_EXTENSION);
					TimeoutTask timeoutTask = subTimeouts.get(j);
					// write timeout data into the file
					FileOutputStream fos = null;
					// The finally block closes the stream even when writeTo fails. Files written
					// before a failure stay on disk.
					try {
						fos = new FileOutputStream(timeoutFile);
						timeoutTask.writeTo(fos);						
					} finally {
						IBISPluginStreamUtils.close(fos);
					}
				}
			}
		} catch(Exception ex) {
			// Unless the archive settings demand failing on error, the error
			// message is only recorded in the archive settings.
			Tracer.error("Error while backup of timeout process data. Exception was:  " + ex);
			// Any failure stops the remaining writes. It is either rethrown or only recorded in
			// the settings.
			if( archiveSettings.isFailOnError() ) {
				throw ex;				
			} else {
				archiveSettings.appendErrorMessage("Error while backup of timeout process data. Exception was:  "+ ex.getMessage());
			}
		}
	}
}

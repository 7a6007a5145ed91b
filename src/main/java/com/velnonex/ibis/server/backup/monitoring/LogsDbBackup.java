package com.velnonex.ibis.server.backup.monitoring;

import com.velnonex.ibis.utils.VelnonexException;

import de.schlichtherle.truezip.zip.ZipOutputStream;

/**
 * A backup writes its entries into an archive stream owned by the caller.
 */
public interface LogsDbBackup {

	/**
	 * Backups the log database to Zip file
	 *
	 * @param out the instance of zip stream
	 *
	 * @throws VelnonexException
	 */
	void backup(ZipOutputStream out) throws VelnonexException;
}

package com.velnonex.ibis.server.backup.validation;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;

/**
* A BackupValidator is used to validate (manually provided) parts of an archive before a restore gets executed.  
*/
public interface BackupValidator {
	/**
	 * Implementations signal a rejected archive by throwing; returning normally means it passed.
	 */
	void validate(final File ibisRootDir, final File backupZipFile) throws IOException, VelnonexException;
}

/*
 * Builds a new list of validators to run before a restore; the list holds only the EDI ID file
 * check.
 */
package com.velnonex.ibis.server.backup.validation;

import java.util.ArrayList;
import java.util.List;

public class BackupValidatorFactory {
	
	public static List<BackupValidator> getValidators() {
		List<BackupValidator> validators = new ArrayList<BackupValidator>();
		validators.add(new EdiFileValidator());
		return validators;
	}
}

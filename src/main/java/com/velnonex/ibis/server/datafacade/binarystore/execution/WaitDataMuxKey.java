package com.velnonex.ibis.server.datafacade.binarystore.execution;

import com.velnonex.ibis.utils.StringUtil;

import java.io.File;

public class WaitDataMuxKey {
	
	private final String key;

	public WaitDataMuxKey(String key) {
		if (!isValidKey(key)) {
			throw new IllegalArgumentException("illegal key format: " + key);
		}
		this.key = key;
	}
	
	/**
	 * Checks the format of the given key: the file name part must contain two '@' characters
	 * with at least one character (the process id) between the last two of them.
	 */
	public static boolean isValidKey(String key) {
		// Only the last path segment is checked, so '@' in directory names does not count.
		String fileNamePart = new File(key).getName();
		
		if (StringUtil.isNotSet(fileNamePart)) {
			return false;
		}
		
		int lastATIndex = fileNamePart.lastIndexOf("@");
		if (lastATIndex == -1) {
			return false;
		}
		
		// Example: "a@p1@b" gives lastATIndex 4 and beforeLastATIndex 1, so the process id is
		// "p1". "a@@b" is rejected because nothing lies between the two '@'.
		int beforeLastATIndex = fileNamePart.lastIndexOf("@", lastATIndex - 1);
		if ((beforeLastATIndex == -1) || (beforeLastATIndex == (lastATIndex - 1))) {
			return false;
		}
		
		return true;
	}
	
	public String getProcessId() {
		String fileNamePart = new File(key).getName();
		
		int lastATIndex = fileNamePart.lastIndexOf("@");
		int beforeLastATIndex = fileNamePart.lastIndexOf("@", lastATIndex - 1);
		
		// Relies on the constructor having validated the key, so both indexes are found.
		return fileNamePart.substring(beforeLastATIndex + 1, lastATIndex);
	}

	@Override
	public String toString() {
		return key;
	}

}

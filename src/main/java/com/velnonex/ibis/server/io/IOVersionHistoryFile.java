/*
 * Saves version-history bytes as versionHistory.xml inside the given directory. The write, and any
 * backup handling, is delegated to IOFileUtils.
 */
package com.velnonex.ibis.server.io;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.File;

public class IOVersionHistoryFile implements IOVersionHistory {

	static IBISTracer Tracer = IBISTracer.getTracer(IOVersionHistoryFile.class);
	
	/**
	 * 
	 * @param versionDir String
	 * @param aData byte[]
	 */
	public void saveVersionHistory(String versionDir, byte[] aData) {
		Tracer.debug("saveVersionHistory: versionDir = "+versionDir);
		IOFileUtils.writeBytesToFileWithBackup(new File(versionDir, "versionHistory.xml"), aData);
	}

}

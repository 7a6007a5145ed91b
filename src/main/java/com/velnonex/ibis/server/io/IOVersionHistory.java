package com.velnonex.ibis.server.io;

/**
 * Stores the version history data of one version directory.
 */
public interface IOVersionHistory {

	/**
	 * 
	 * @param versionDir String
	 * @param aData byte[] data
	 */
	public void saveVersionHistory(String versionDir, byte[] aData);

}

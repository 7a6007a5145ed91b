package com.velnonex.ibis.server;

/**
 * Key of a suspended message that is stored as a file; the key string is the file name.
 */
public class SuspendMessageKey {

	private final String fileName;

	public SuspendMessageKey(final String fileName) {

		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * The file name is used unchanged and is not validated.
	 */
	public String getKeyString() {
		return getFileName();
	}

	@Override
	public String toString() {
		return "{SuspendMessage}:FileName=" + getFileName();
	}
}

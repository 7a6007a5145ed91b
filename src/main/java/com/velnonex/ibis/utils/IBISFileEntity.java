package com.velnonex.ibis.utils;

import java.util.Hashtable;

/**
 * this class handles metatdata on a input/output-file
 *
 */
public class IBISFileEntity extends IBISEntity {

	private static final long serialVersionUID = 1L;
	private String fileName;
	/**
	 * Size and timestamp are kept as the strings given, with no parsing or checking.
	 */
	private String fileSize;
	private String lastModified;
	
	/**
	 * constructor
	 * 
	 */
	public IBISFileEntity() {
	}
	
	/**
	 * constructor
	 * 
	 * @param theFileName
	 * @param theFileSize
	 * @param theLastModified
	 */
	public IBISFileEntity(String theFileName, String theFileSize, String theLastModified) {
		fileName = theFileName;
		fileSize = theFileSize;
		lastModified = theLastModified;
	}

	/**
	 * Hashtable rejects null values, so all three fields must be set before this is called; the
	 * no-argument constructor leaves them null and put would then throw NullPointerException.
	 */
	@Override
	public Hashtable<String, Object> toXmlRpc() throws VelnonexException {
		Hashtable<String, Object> hashTable = new Hashtable<String, Object>();
		hashTable.put("fileName", getFileName());
		hashTable.put("fileSize", getFileSize());
		hashTable.put("lastModified", getLastModified());
		return hashTable;
	}

	@Override
	public void fromXmlRpc(Hashtable<String, Object> hashTable)
			throws VelnonexException {
		// These keys must match the ones written in toXmlRpc. A missing key leaves the field null,
		// and a value that is not a String throws ClassCastException.
		setFileName((String)hashTable.get("fileName"));
		setFileSize((String)hashTable.get("fileSize"));
		setLastModified((String)hashTable.get("lastModified"));
	}

	/**
	 * get name of the file
	 * 
	 * @return
	 */
	public String getFileName() {
		return fileName;
	}
	
	/**
	 * get size of the file
	 * 
	 * @return
	 */
	public String getFileSize() {
		return fileSize;
	}
	
	/**
	 * get timestamp of the lastmodified
	 * 
	 * @return
	 */
	public String getLastModified() {
		return lastModified;
	}

	/**
	 * set filename
	 * 
	 * @param theFileName
	 */
	public void setFileName(String theFileName) {
		fileName = theFileName;
	}
	
	/**
	 * set filesize
	 * 
	 * @param theFileSize
	 */
	public void setFileSize(String theFileSize) {
		fileSize = theFileSize;
	}
	
	/**
	 * set lastmodified
	 * 
	 * @param theLastModified
	 */
	public void setLastModified(String theLastModified) {
		lastModified = theLastModified;
	}
}

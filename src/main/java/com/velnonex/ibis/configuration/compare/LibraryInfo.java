/*
 * Plain value object describing one library by type, name, size, MD5 and last-modified time, all
 * held as strings. Instances sort by name alone.
 */
package com.velnonex.ibis.configuration.compare;

public class LibraryInfo implements Comparable<LibraryInfo> {

	private String libraryType;

	private String libraryName;

	private String librarySize;

	private String libraryMD5;

	private String libraryLastModified;

	/**
	 * Every field starts as the empty string, so a default instance never returns null from its
	 * getters.
	 */
	public LibraryInfo() {
		libraryType = "";
		libraryName = "";
		librarySize = "";
		libraryMD5 = "";
		libraryLastModified = "";
	}
	
	public LibraryInfo(String libraryType, String libraryName,
			String librarySize, String libraryMD5, String libraryLastModified) {
		this.libraryType = libraryType;
		this.libraryName = libraryName;
		this.librarySize = librarySize;
		this.libraryMD5 = libraryMD5;
		this.libraryLastModified = libraryLastModified;
	}

	public String getLibraryType() {
		return libraryType;
	}

	public void setLibraryType(String libraryType) {
		this.libraryType = libraryType;
	}

	public String getLibraryName() {
		return libraryName;
	}

	public void setLibraryName(String libraryName) {
		this.libraryName = libraryName;
	}

	public String getLibrarySize() {
		return librarySize;
	}

	public void setLibrarySize(String librarySize) {
		this.librarySize = librarySize;
	}

	public String getLibraryMD5() {
		return libraryMD5;
	}

	public void setLibraryMD5(String libraryMD5) {
		this.libraryMD5 = libraryMD5;
	}

	public String getLibraryLastModified() {
		return libraryLastModified;
	}

	public void setLibraryLastModified(String libraryLastModified) {
		this.libraryLastModified = libraryLastModified;
	}

	@Override
	public int compareTo(LibraryInfo info) {
		// Only the name is compared, case-sensitively, so two entries with the same name but
		// different checksums compare as 0. Both names must be non-null.
		return getLibraryName().compareTo(info.getLibraryName());
	}
}

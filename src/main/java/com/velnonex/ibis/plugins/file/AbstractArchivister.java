package com.velnonex.ibis.plugins.file;

import java.nio.file.DirectoryStream;
import java.nio.file.Path;

/**
 * Provides features like setter for encoding, limitation of archived data size and so on and checks if result fits
 * limitations of content size.
 * 
 */
public abstract class AbstractArchivister {

	protected String encoding = "UTF-8"; //$NON-NLS-1$

	protected boolean directories = false;

	protected boolean recursive = false;

	/**
	 * The value -1 means no limit. Any value of 0 or more is a limit, so a number limit of 0
	 * admits no file at all.
	 */
	protected long limitSize = -1;

	protected int limitNumber = -1;
	
	protected DirectoryStream.Filter<Path> filter;

	/**
	 * Sets a new filter. Only relevant files get processed
	 * @param filter File Filter
	 */
	public void setFilter(DirectoryStream.Filter<Path> filter) {
		this.filter = filter;
	}

	/**
	 * Encoding encode flag for the XML OutputStream.
	 * Default is UTF-8 (Unicode)
	 * 
	 * @param encoding encoding-scheme
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setLimitSize(long limitSize) {
		this.limitSize = limitSize;
	}

	public boolean isLimitSizeSet() {
		return limitSize > -1;
	}

	public void setLimitNumber(int limitNumber) {
		this.limitNumber = limitNumber;
	}

	public boolean isLimitNumberSet() {
		return limitNumber > -1;
	}

	public void setDirectories(boolean directories) {
		this.directories = directories;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}


	/**
	 * Checks if file size and counter of files have not surpassed to described limitation of the setting of groups:
	 * "limiting data to archive" for file size and quantity of files. If user has forsaken limitations these are off.
	 * 
	 * @param fileLength size of current file
	 * @param numberOfArchivedFiles current counter of number of files in archive
	 * @param currentSize current size of archived Data in bytes
	 * @return true if files fits limitation, else false
	 */
	protected boolean isLimitNumberAndLimitSizeOk(long fileLength, double numberOfArchivedFiles, double currentSize) {
		// The number limit is checked before the size limit. Example: with a number limit of 3 and
		// 3 files already archived, this returns false.
		if (isLimitNumberSet()) {
			if (isLimitNumberReached(numberOfArchivedFiles)) {
				return false;
			}
		} 
		if(isLimitSizeSet()) {
			if (isLimitSizeReached(fileLength, currentSize)) {
				return false;
			}
		}
		return true;
	}

	private boolean isLimitSizeReached(long fileLength, double currentSize) {
		// The check is strict. Example: with a limit of 100, 80 archived and a 20-byte file, the
		// total is exactly 100 and still fits. A 21-byte file would not.
		return (currentSize + fileLength) > limitSize;
	}

	private boolean isLimitNumberReached(double numberOfArchivedFiles) {
		// The count excludes the current file, hence >=. Example: with a limit of 3, the check
		// fails once 3 files are already counted.
		return numberOfArchivedFiles >= limitNumber;
	}
}

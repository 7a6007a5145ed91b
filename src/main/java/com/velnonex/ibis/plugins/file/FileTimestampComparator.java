package com.velnonex.ibis.plugins.file;

import java.io.File;
import java.util.Comparator;

/**
 * Sorts files by timestamp with flag for sort order either ascending (default) or descending.
 */
class FileTimestampComparator implements Comparator {

	private boolean orderAsc = true;

	public FileTimestampComparator(boolean orderAsc) {
		this.orderAsc = orderAsc;
	}
	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(Object first, Object second) {
		File a = (File) first;
		File b = (File) second;
		// Equal timestamps return 0 in either order. Otherwise the result is always 1 or -1.
		long diff = a.lastModified() - b.lastModified();
		if (orderAsc) {
			if (diff > 0) {
				return 1;
			} else if (diff < 0) {
				return -1;
			}
		} else {
			if (diff < 0) {
				return 1;
			} else if (diff > 0) {
				return -1;
			}
		}
		return 0;
	}
}

package com.velnonex.ibis.plugins.file;

import java.io.File;
import java.util.Comparator;

/**
 * Sorts filenames lexicographical or with a suffix number hint.
 * filename can be cocnatenated without a number e.g. original file.txt (oldest) and copy of file.txt (latest)
 * this will result in lexicographical sort, also if someone wants to keep to sort criteria
 * also classic numbering schemes are handled like file.txt, file1.txt, file2.txt, ..., file10.txt, file11.txt
 * they gets sorted lexicographical, too.
 */
public class FileNameComparator implements Comparator {

	private String myFileName;

	private String myStartString = null;

	private String myEndString = null;

	private int myWildCardIndex = -1;

	private boolean orderAsc = false;

	/**
	 * The pattern is split at the first '*'. Example: "file*.txt" gives start "file" and end
	 * ".txt". With '*' last, the end stays null. Without '*', names are compared only
	 * case-insensitively.
	 */
	public FileNameComparator(String fileName, boolean orderAsc) {
		myFileName = fileName;
		myWildCardIndex = fileName.indexOf("*");
		this.orderAsc = orderAsc;
		if (myWildCardIndex != -1) {
			myStartString = fileName.substring(0, myWildCardIndex);
			if (myWildCardIndex + 1 < myFileName.length()) {
				myEndString = fileName.substring(myWildCardIndex + 1, myFileName.length());
			}
		}
	}
	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(Object first, Object second) {
		// Integer.MAX_VALUE marks "no numeric order found" and falls back to a case-insensitive
		// name comparison.
		int ret = Integer.MAX_VALUE;
		File a = (File) first;
		File b = (File) second;
		if (myWildCardIndex != -1) {
			ret = sortWildcardNumber(a.getName(), b.getName());
		} 
		if (ret == Integer.MAX_VALUE) {
			ret = String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName());
		}
		// Descending order flips the sign and clamps the result to 1 or -1.
		if (!orderAsc) {
			if (ret > 0) {
				ret = -1;
			} else if (ret < 0) {
				ret = 1;
			}
		}
		return ret;
	}

	private int sortWildcardNumber(String a, String b) {
		int ret = Integer.MAX_VALUE;
		long numbera = getWildcardNumber(a);
		long numberb = getWildcardNumber(b);
		// Numeric order applies only when both names yield a number. Otherwise the names are
		// compared as text.
		if (numbera != -1 && numberb != -1) {
			if (numbera - numberb > 0) {
				ret = 1;
			} else if (numbera - numberb < 0) {
				ret = -1;
			} else {
				ret = 0;
			}
		}
		return ret;
	}

	private long getWildcardNumber(String str) {
		long cnt = -1l;
		String numberString = "";
		if (this.myEndString != null && this.myEndString.length() != 0 && this.myStartString != null
				&& this.myStartString.length() != 0) {
			// Example: pattern "file*.txt" and name "file12.txt" give substring(4, 6), which is
			// "12".
			numberString = str.substring(myWildCardIndex, str.length() - this.myEndString.length());
		} else if (this.myStartString != null && this.myStartString.length() != 0) {
			numberString = str.substring(Math.min(this.myStartString.length(), str.length()));
		} else if (this.myEndString != null && this.myEndString.length() != 0) {
			numberString = str.substring(0, str.length() - this.myEndString.length());
		}
		// A non-numeric remainder leaves -1, meaning no number.
		try {
			cnt = Long.parseLong(numberString);
		} catch (Exception e) {
		}
		return cnt;
	}

}

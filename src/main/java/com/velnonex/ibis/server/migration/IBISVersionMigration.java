package com.velnonex.ibis.server.migration;

import com.google.re2j.Pattern;
import com.velnonex.ibis.utils.IBISVersion;

/**
 *
 * Class to parse and compare ibis versions
 *
 */
public class IBISVersionMigration extends IBISVersion {

	private static final Pattern IBIS_FOUR_DIGIT_VERSION_PATTERN = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.\\d+(-.*)?");

	/**
	 * Creates a new IBISVersion from a String. Whether the String is parsed as a
	 * four digit version (like "m.n.p.r" or "m.n.p.r-name") is determined by
	 * {@link #isFourDigitVersion(String)}.
	 *
	 * @param versionString A String representation of the IBISVersion
	 */
	public IBISVersionMigration(final String versionString) {
		super(versionString, isFourDigitVersion(versionString));
	}
	/**
	 * Parsing the versionString and return whether it has the format m.n.p.r or m.n.p.r-namedversion.
	 * @param versionString
	 * @return true if the versionString is a four digit version
	 */
	static boolean isFourDigitVersion(String versionString){
		// matches() requires the whole string to fit, not just a prefix.
		return IBIS_FOUR_DIGIT_VERSION_PATTERN.matcher(versionString).matches();
	}


	/**
	 * compares the given IBISVersion with this instance of IBISVersion, ignoring the patch level.
	 *
	 * @param version the version to compare with
	 * @return true if the version of this instance is smaller than the given version
	 */
	public boolean isSmallerThanIgnoringPatchLevel(IBISVersion version){
		return compareToIgnorePatchlevel(version) < 0;
	}


	/**
	 * compares the given IBISVersion with this instance of IBISVersion, ignoring the patch level.
	 *
	 * @param version the version to compare with
	 * @return true if the version of this instance is greater or equal to the given version
	 */
	public boolean isGreaterOrEqualIgnoringPatchLevel(IBISVersion version){
		int compareResult = compareToIgnorePatchlevel(version);
		// Equivalent to compareResult >= 0.
		return compareResult > 0 || compareResult == 0;
	}


	public String toMajorMinorString(){
		// E.g. major 7 and minor 1 give "7.1"; all further parts are dropped.
		return getMajor() +"."+ getMinor();
	}



}

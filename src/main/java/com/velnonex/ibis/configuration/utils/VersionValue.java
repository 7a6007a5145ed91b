/*
 * Holds a dotted version string and orders versions numerically, part by part, while keeping the
 * original text for display.
 */
package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.utils.StringUtil;

import java.util.List;

public class VersionValue implements Comparable<VersionValue> {

	private String versionValueString;
	private Integer[] versionPartValues;
	
	public VersionValue(String versionValueString) {
		this.versionValueString = versionValueString;
		// Each part is parsed with Integer.parseInt, so a non-numeric part makes the constructor
		// throw NumberFormatException.
		List<String> versionParts = StringUtil.explode(".", versionValueString);
		versionPartValues = new Integer[versionParts.size()];
		for (int i=0; i < versionParts.size(); i++) {
			versionPartValues[i] = Integer.parseInt(versionParts.get(i));
		}
	}
		
	@Override
	public int compareTo(VersionValue o) {
		if (o == this) return 0;
		
		//compare each single part that both versions have
		int commonLength = Math.min(versionPartValues.length, o.versionPartValues.length);
		for (int i=0; i < commonLength; i++) {
			
			// Parts compare as numbers, not text, so 1.10 is greater than 1.9.
			int currentCompareResult = versionPartValues[i].compareTo(o.versionPartValues[i]);
			if (currentCompareResult != 0) {
				return currentCompareResult;
			}
		}
		
		//if we reached here, the common parts are equal - the version with fewer parts is lower
		if (versionPartValues.length < o.versionPartValues.length) {
			return -1;
		}
		else if (versionPartValues.length > o.versionPartValues.length) {
			return 1;
		} 
		
		// the parts have the same count and are equal in content - so the versions are equal, too
		return 0;
	}
	
	@Override
	public String toString() {
		return versionValueString;
	}
}

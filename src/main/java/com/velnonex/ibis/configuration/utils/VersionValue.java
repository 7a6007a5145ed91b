package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.utils.StringUtil;

import java.util.List;

public class VersionValue implements Comparable<VersionValue> {

	private String versionValueString;
	private Integer[] versionPartValues;
	
	public VersionValue(String versionValueString) {
		this.versionValueString = versionValueString;
		List<String> versionParts = StringUtil.explode(".", versionValueString);
		versionPartValues = new Integer[versionParts.size()];
		for (int i=0; i < versionParts.size(); i++) {
			versionPartValues[i] = Integer.parseInt(versionParts.get(i));
		}
	}
		
	@Override
	public int compareTo(VersionValue o) {
		if (o == this) return 0;
		
		if (versionPartValues.length < o.versionPartValues.length) {
			return -1;
		}
		else if (versionPartValues.length > o.versionPartValues.length) {
			return 1;
		} 
		//if we reached here, the parts are equal in count - we can now compare each single part
		for (int i=0; i < versionPartValues.length; i++) {
			
			int currentCompareResult = versionPartValues[i].compareTo(o.versionPartValues[i]);
			if (currentCompareResult != 0) {
				return currentCompareResult;
			}
		}
		
		// the parts have the same count and are equal in content - so the versions are equal, too
		return 0;
	}
	
	@Override
	public String toString() {
		return versionValueString;
	}
}

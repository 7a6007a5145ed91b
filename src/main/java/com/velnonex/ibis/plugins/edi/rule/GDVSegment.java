/*
 * Segment variant reporting type 6 that also carries a version, a part and a semicolon-separated
 * list of sparte values. It builds one lookup key per listed value, and RuleHandler registers the
 * same segment under each key.
 */
package com.velnonex.ibis.plugins.edi.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GDVSegment extends Segment {

	private String version = null;
	private String part = null;
	private String sparte = null;
	private List<String> sparten = null;

	@Override
	public int getType() {
		return 6;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	public void setPart(String part) {
		this.part = part;
	}

	public String getPart() {
		return part;
	}

	public void setSparte(String sparte) {
		this.sparte = sparte;
		// The split list backs matchSparte and getSegmentNameKeyList, so setSparte must run before
		// either of them; a null argument throws here.
		sparten = Arrays.asList(sparte.split(";"));
	}

	public String getSparte() {
		return sparte;
	}

	public boolean matchSparte(String sparte) {
		return sparten.contains(sparte);
	}

	public List<String> getSegmentNameKeyList() {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < sparten.size(); i++) {
			String sparte = sparten.get(i);
			// Example: name S_X, part 1, version 2 and sparte "a;b" give the keys S_X_1_2_a and
			// S_X_1_2_b.
			String key = this.getName() + "_" + this.getPart() + "_"
					+ this.getVersion() + "_" + sparte;
			list.add(key);
		}
		return list;
	}

}

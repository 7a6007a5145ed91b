/*
 * Group subtype reporting type 2 that holds elements and composites, plus a trimmed id, the
 * untrimmed original id, and a group number parsed from the id of an enclosing Group_ tag (0 when
 * there is none).
 */
package com.velnonex.ibis.plugins.edi.rule;

public class Segment extends Group {

	private String segmentId = null;
	private String originalSegmentId = null;
	private int groupNr = 0;

	public int getType() {
		return 2;
	}

	public void setId(String id) {
		segmentId = id;
	}

	public String getId() {
		return segmentId;
	}

	public void setOriginalId(String id) {
		originalSegmentId = id;
	}

	public String getOriginalId() {
		return originalSegmentId;
	}

	public void setGroupNr(int nr) {
		groupNr = nr;
	}

	public int getGroupNr() {
		return groupNr;
	}

}

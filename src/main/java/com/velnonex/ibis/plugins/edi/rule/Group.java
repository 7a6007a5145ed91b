/*
 * Container of segments and nested groups that reports type 1; it keeps its own repeat field, and
 * its id defaults to empty.
 */
package com.velnonex.ibis.plugins.edi.rule;

public class Group extends AbstractComponent {


	private int _repeat = 0;
	private String groupId = "";


	public int getType() {
		return 1;
	}

	public void setRepeat(int repeat) {
		_repeat = repeat;
	}

	public int getRepeat() {
		return _repeat;
	}


	public void setId(String id) {
	    groupId = id;
	}

	public String getId() {
	    return groupId;
	}
}

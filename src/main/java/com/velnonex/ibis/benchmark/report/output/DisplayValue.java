/*
 * Pairs a display string with an alignment code, where 0 is left, 1 is center and 2 is right. The
 * one-argument constructor leaves the position at left.
 */
package com.velnonex.ibis.benchmark.report.output;

public class DisplayValue {

	public final static int POSITION_LEFT = 0;
	public final static int POSITION_CENTER = 1;
	public final static int POSITION_RIGHT = 2;
	private String value = null;
	private int position = POSITION_LEFT;

	public DisplayValue(final String value, final int position) {
		this.value = value;
		this.position = position;
	}

	public DisplayValue(final String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}

	public int getPosition() {
		return this.position;
	}
}

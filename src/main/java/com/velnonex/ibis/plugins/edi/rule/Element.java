/*
 * Holds the layout of one data element: a position range, minimum length, data type code, fill
 * character, alignment and decimal places. RuleHandler.parseElement sets these values, and the
 * maximum length is derived from the inclusive start and end positions.
 */
package com.velnonex.ibis.plugins.edi.rule;

public class Element extends AbstractComponent {

	/**
	 * -1 means no align attribute was given; RuleHandler sets 1 for right and 0 for any other
	 * value.
	 */
	private int _align = -1;
	private int _start = 0;
	private int _end = 0;
	private int _min = -1;
	private int _decimalPlaces = 0;

	/**
	 * Stays 0 unless RuleHandler maps N, D or B to 1, 2 or 3.
	 */
	private int _type = 0;
	private String _fillChar = null;

	private String Id = null;

	public Element() {
	}


	public Element(int start, int end, boolean required) {
		super();
		setStartPosition(start);
		setEndPosition(end);
		setRequired(required);
	}

	public void setId(String id) {
		Id = id;
	}

	public String getId() {
		return Id;
	}

	public int getType() {
		return 4;
	}

	public void setStartPosition(int pos) {
		_start = pos;
	}

	public void setEndPosition(int pos) {
		_end = pos;
	}

	public void setMinLength(int min) {
		_min = min;
	}

	public int getStartPosition() {
		return _start;
	}

	public int getEndPosition() {
		return _end;
	}

	public int getMinLength() {
		return _min;
	}

	/**
	 * Positions are inclusive, so start 5 and end 12 give 12 - 5 + 1 = 8; with both left at 0 the
	 * result is 1.
	 */
	public int getMaxLength() {
		return (_end - _start + 1);
	}

	public void setDataType(int type) {
		_type = type;
	}

	public int getDataType() {
		return _type;
	}

	public void setFillChar(String fill) {
		_fillChar = fill;
	}

	public String getFillChar() {
		return _fillChar;
	}

	public void setAlign(int align) {
		_align = align;
	}

	public int getAlign() {
		return _align;
	}

	public void setDecimalPlaces(int dec) {
	    _decimalPlaces = dec;
	}


	public int getDecimalPlaces() {
        return _decimalPlaces;
    }


}

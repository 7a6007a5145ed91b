package com.velnonex.ibis.cli.utils;

public class CLITableColumn {

	public enum ALIGN {
		LEFT, RIGHT
	}

	private ALIGN align = ALIGN.LEFT;
	private final String name;
	private int length = -1;

	public CLITableColumn(String name) {
		// A length of 0 means the width is computed from the cell values.
		this(name, 0, ALIGN.LEFT);
	}

	public CLITableColumn(String name, int length) {
		this(name, length, ALIGN.LEFT);
	}

	public CLITableColumn(String name, int length, ALIGN align) {
		this.name = name;
		this.length = length;
		this.align = align;
	}

	public CLITableColumn(String name, ALIGN align) {
		this(name, 0, align);
	}

	public String getName() {
		return name;
	}

	public ALIGN getAlign() {
		return align;
	}

	public int getLength() {
		return length;
	}

	/**
	 * Padding is used to separate the single columns if that is required. The
	 * default value is one space.
	 */
	public int getPadding() {
		// This is fixed for every column. CLITable drops it for the last column of a line.
		return 1;
	}


}

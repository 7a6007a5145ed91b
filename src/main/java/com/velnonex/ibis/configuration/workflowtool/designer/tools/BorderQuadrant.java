/*
 * Wraps one BorderDetector border flag value and answers which side or corner it names. Each test
 * compares the whole value for equality rather than checking single bits.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.tools;

public class BorderQuadrant
{
	public static BorderQuadrant NONE = new BorderQuadrant(BorderDetector.NO_BORDER);

	private int value = BorderDetector.NO_BORDER;
	/**
	 * Takes the value unchecked, so a value outside the eight border constants, such as
	 * QUAD_MIDDLE | QUAD_CENTER, counts as a border but matches no side test.
	 */
	public BorderQuadrant(int borderQuadrantValue)
	{
		value = borderQuadrantValue;
	}
	
	public boolean isAnyBorder()
	{
		// NO_BORDER evaluates to zero, so any nonzero value counts as a border.
		return value != BorderDetector.NO_BORDER;
	}
	public boolean isNoBorder()
	{
		return value == BorderDetector.NO_BORDER;
	}
	
	public boolean isNorthBorder()
	{
		return value == BorderDetector.N_BORDER;
	}
	public boolean isNorthWestBorder()
	{
		return value == BorderDetector.NW_BORDER;
	}
	public boolean isNorthEastBorder()
	{
		return value == BorderDetector.NE_BORDER;
	}
	
	public boolean isWestBorder()
	{
		return value == BorderDetector.W_BORDER;
	}
	public boolean isEastBorder()
	{
		return value == BorderDetector.E_BORDER;
	}
	
	public boolean isSouthBorder()
	{
		return value == BorderDetector.S_BORDER;
	}
	public boolean isSouthWestBorder()
	{
		return value == BorderDetector.SW_BORDER;
	}
	public boolean isSouthEastBorder()
	{
		return value == BorderDetector.SE_BORDER;
	}

	/**
	 * Corners count for two sides, so NW_BORDER is both north-side and west-side.
	 */
	public boolean isAnyNorthSideBorder()
	{
		return isNorthBorder() || isNorthWestBorder() || isNorthEastBorder();
	}
	public boolean isAnySouthSideBorder()
	{
		return isSouthBorder() || isSouthWestBorder() || isSouthEastBorder();
	}
	public boolean isAnyWestSideBorder()
	{
		return isWestBorder() || isNorthWestBorder() || isSouthWestBorder();
	}
	public boolean isAnyEastSideBorder()
	{
		return isEastBorder() || isNorthEastBorder() || isSouthEastBorder();
	}
	
}

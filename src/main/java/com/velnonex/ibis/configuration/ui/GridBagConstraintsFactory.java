package com.velnonex.ibis.configuration.ui;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Return a grid bag constraints with special use cases.
 * 
 *
 */
public class GridBagConstraintsFactory {

	/**
	 * Returns a grid bag constraints for inputfields with <code>EAST</code> alignment
	 * 
	 * @param left   the insets left offset
	 * @param bottom the insets bottom offset
	 * @return The grid bag constraints for list components like lists and tables.
	 */
	public static GridBagConstraints createFixed(int left, int bottom)
	{
		// Only the left and bottom insets are set. The row is 0, and the anchor is EAST.
		return createFixed(new Insets(0, left, bottom, 0));
	}
	
	/**
	 * Returns a grid bag constraints for inputfields with <code>EAST</code> anchor
	 * 
	 * @param insets the given insets
	 * @return The grid bag constraints for list components like lists and tables.
	 */
	public static GridBagConstraints createFixed(Insets insets)
	{
		return createFixed(0, insets);
	}
	/**
	 * Returns a grid bag constraints for inputfields
	 * 
	 * @param row the grid row
	 * @param insets the given insets
	 * @return The grid bag constraints for list components like lists and tables.
	 */
	public static GridBagConstraints createFixed(int row, Insets insets)
	{
		return createFixed(row, insets, GridBagConstraints.EAST);
	}
	/**
	 * Returns a grid bag constraints
	 * 
	 * @param row the grid row
	 * @param insets the given insets
	 * @param anchor the anchor to use
	 * @return The grid bag constraints for list components like lists and tables.
	 */
	public static GridBagConstraints createFixed(int row, Insets insets, int anchor)
	{
		// gridx RELATIVE places the component after the previous one in the same row. weightx 0
		// keeps its width fixed, while weighty 1 with VERTICAL fill lets it stretch in height.
		return new GridBagConstraints(
				GridBagConstraints.RELATIVE, 
				row, 
				1, // width
				1, // height
				0.0, // weight x
				1.0, // weight y
				anchor, 
				GridBagConstraints.VERTICAL, 
				insets, 
				0, 
				0);
	}


	/**
	 * Returns a grid bag constraints with <code>BOTH</code> fill attribute
	 * 
	 * @param left   the insets left offset
	 * @param bottom the insets bottom offset
	 * @return The grid bag constraints for list components like lists and tables.
	 */
	public static GridBagConstraints createFilled(int left, int bottom)
	{
		return createFilled(new Insets(0, left, bottom, 0));
	}
	
	/**
	 * Returns a grid bag constraints with <code>BOTH</code> fill attribute
	 * 
	 * @param insets the given insets
	 * @return The grid bag constraints for list components like lists and tables.
	 */
	public static GridBagConstraints createFilled(Insets insets)
	{
		return createFilled(0, insets);
	}
	/**
	 * Returns a grid bag constraints with <code>BOTH</code> fill attribute
	 * 
	 * @param row the row index to use	
	 * @param insets the given insets
	 * @return The grid bag constraints for list components like lists and tables.
	 */
	public static GridBagConstraints createFilled(int row, Insets insets)
	{
		// Weight 1 on both axes with BOTH fill lets the component take all spare space. The anchor
		// applies only when it cannot fill that space.
		return new GridBagConstraints(
				GridBagConstraints.RELATIVE, 
				row, 
				1, // width
				1, // height
				1.0, // weight x
				1.0, // weight y
				GridBagConstraints.EAST, 
				GridBagConstraints.BOTH, 
				insets, 
				0, 
				0);
	}
	
	/**
	 * creates an instance with <code>HORIZONTAL</code> fill attribute
	 * 
	 * @param row the row
	 * @param column the column
	 * @param anchor the anchor
	 * @return The grid bag constraints for different component contraints.
	 */
	public static GridBagConstraints create(int row, int column, int anchor)
	{
		// Defaults are no weight, HORIZONTAL fill, a left inset of 0 and a bottom inset of 5.
		return create(row, column, 0.0, 0.0, GridBagConstraints.HORIZONTAL, anchor, 0, 5);
	}
	/**
	 * creates an instance with all properties.
	 * 
	 * @param row the row
	 * @param column the column
	 * @param weight_x the weightx
	 * @param weight_y the weighty
	 * @param fill the fill attribute
	 * @param anchor the anchor
	 * @param left the left insets offset
	 * @param bottom the bottom insets offset
	 * @return The grid bag constraints for different component contraints.
	 */
	public static GridBagConstraints create(
			int row, int column, 
			double weight_x, double weight_y,
			int fill, int anchor, 
			int left, int bottom)
	{
		final GridBagConstraints con = new GridBagConstraints();
		// Note the argument order: row maps to gridy and column maps to gridx.
		con.gridx = column;
		con.gridy = row;
		con.weightx = weight_x;
		con.weighty = weight_y;
		con.fill = fill;
		con.anchor = anchor;
		// Only the left and bottom insets are set. Top and right keep the default of 0.
		con.insets.left = left;
		con.insets.bottom = bottom;
		
		return con;
	}

	
	
}

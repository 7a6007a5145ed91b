/*
 * A table layout that places a container's children row by row into a fixed number of columns, one
 * column per entry of the constructor array. Each entry is either FILL, which shares the width
 * left over equally, or FIX, which takes the widest preferred width found in that column. The
 * preferred size adds up each column's widest child and each row's tallest child. Actual placement
 * gives each child its column's width and its own preferred height, shifted inside the row by its
 * Y alignment.
 */
package com.velnonex.ibis.configuration.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class ListLayout implements LayoutManager {

	/**
	 * Marker for a column that receives an equal share of the width not taken by FIX columns and
	 * gaps.
	 */
	public static int FILL = -1;
	/**
	 * Marker for a column sized to the widest preferred width among its components.
	 */
	public static int FIX = -2;
	
	private int hgap = 10;
	private int vgap = 6;
	/**
	 * One entry per column; child i goes to row i / length and column i % length, so the length
	 * must be nonzero because it is used as a divisor.
	 */
	private int[] columnWidths;

	public ListLayout(int... columnWidths){
		this.columnWidths = columnWidths;
	}
	
	public int getHgap() {
		return hgap;
	}

	/**
	 * Sets the horizontal gap between components.
	 *
	 * @param hgap the horizontal gap between components
	 */
	public void setHgap(int hgap) {
		if (hgap >= 0) {
			this.hgap = hgap;
		} else {
			throw new IllegalArgumentException("negative hgap");
		}
	}
	
	/**
	 * Returns the vertical gap between components.
	 *
	 * @return the vertical gap between components
	 */
	public int getVgap() {
		return vgap;
	}

	/**
	 * Sets the vertical gap between components.
	 *
	 * @param vgap the vertical gap between components
	 */
	public void setVgap(int vgap) {
		if (vgap >= 0) {
			this.vgap = vgap;
		} else {
			throw new IllegalArgumentException("negative vgap");
		}
	}
	@Override
	public void addLayoutComponent(String name, Component comp) {
		//do nothing
	}

	@Override
	public void removeLayoutComponent(Component comp) {
		//do nothing
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		Insets insets = parent.getInsets();
		Component[] components = parent.getComponents();
		
		// Rounds up, so a partial last row still counts: 7 children in 3 columns give 2 + 1 = 3
		// rows.
		int numberOfRows = (components.length / columnWidths.length) + ((components.length % columnWidths.length) == 0 ? 0 : 1);
		
		int width = 0;
		int height = 0;
		int[] maxColWidths = new int[columnWidths.length];
		for(int row = 0; row < numberOfRows; row++) {
			int maxRowHeight = 0;
			for(int col = 0; col < columnWidths.length; col++){
				int idx = (row * columnWidths.length) + col;
				// the last row may be incomplete
				if (idx >= components.length) {
					break;
				}
				Component component = components[idx];
				Dimension preferredSize = component.getPreferredSize();
				// The hgap is added to every column, so the summed width includes a gap after the
				// last column too.
				maxColWidths[col] = Math.max(maxColWidths[col], preferredSize.width + hgap);
				// Vertical gaps are counted only when there are at least two rows.
				maxRowHeight = Math.max(maxRowHeight, preferredSize.height + (numberOfRows <= 1 ? 0 : vgap));
			}
			height += maxRowHeight;
		}
		for(int colWidth : maxColWidths) {
			width += colWidth;
		}
		return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	@Override
	public void layoutContainer(Container parent) {
		// determine various values
		final Insets insets = parent.getInsets();
		// Width available inside the insets, which the FILL columns share.
		final int width = parent.getWidth() - insets.left - insets.right;
		int x = insets.left;
		int y = insets.top;
		final Component[] components = parent.getComponents();
		// Preferred sizes are read once and reused by the width, height and placement passes.
		final Dimension[] componentsPreferredSizes = new Dimension[components.length];
		for (int i = 0; i < components.length; i++) {
			componentsPreferredSizes[i] = components[i].getPreferredSize();
		}
		int numberOfRows = (components.length / columnWidths.length) + ((components.length % columnWidths.length) == 0 ? 0 : 1);

		int[] maxPreferredColWidths = new int[columnWidths.length];
		for (int row = 0; row < numberOfRows; row++) {
			for (int col = 0; col < columnWidths.length; col++) {
				int idx = (row * columnWidths.length) + col;
				if (idx >= components.length) {
					break;
				}
				maxPreferredColWidths[col] = Math.max(maxPreferredColWidths[col], componentsPreferredSizes[idx].width);
			}
		}
		
		// Subtract the FIX columns and the gaps between columns: width 400, one FIX column 80
		// wide, two columns and hgap 10 leave 400 - 80 - 10 = 310.
		int totalFreeFillSpace = width;
		for(int i = 0; i < columnWidths.length; i++){
			if(columnWidths[i] == FIX){
				totalFreeFillSpace -= maxPreferredColWidths[i];
			}
		}
		totalFreeFillSpace -= (columnWidths.length - 1) * hgap;


		int fillColumns = 0;
		int fixColumns = 0;
		for(int columnWidth : columnWidths){
			if(columnWidth == FILL){
				fillColumns++;
			} else{
				fixColumns++;
			}
		}

		// Integer division drops the remainder: 311 over two FILL columns gives 155 each, leaving
		// 1 pixel unused.
		int freeFillSpaceColumn = fillColumns == 0 ? totalFreeFillSpace : totalFreeFillSpace / fillColumns;
		int[] colWidths = new int[columnWidths.length];
		// Entries that are neither FILL nor FIX keep width 0.
		for(int i = 0; i < columnWidths.length; i++){
			if(columnWidths[i] == FILL){
				colWidths[i] = freeFillSpaceColumn;
			} else if(columnWidths[i] == FIX) {
				colWidths[i] = maxPreferredColWidths[i];
			}
		}
		//determine row heights
		int[] maxRowHeights = new int[numberOfRows];
		for(int row = 0; row < numberOfRows; row++){
			int maxRowHeight = 0;
			for(int col = 0; col < columnWidths.length; col++){
				int idx = (row * columnWidths.length) + col;
				if (idx >= components.length) {
					break;
				}
				Dimension preferredSize = componentsPreferredSizes[idx];
				maxRowHeight = Math.max(maxRowHeight, preferredSize.height);
			}
			maxRowHeights[row] = maxRowHeight;
		}

		for (int row = 0; row < numberOfRows; row++) {
			x = insets.left;
			int maxRowHeight = maxRowHeights[row];

			for (int col = 0; col < columnWidths.length; col++) {
				int idx = (row * columnWidths.length) + col;
				if (idx >= components.length) {
					break;
				}
				Component component = components[idx];
				Dimension preferredSize = componentsPreferredSizes[idx];
				int newComponentWidth = colWidths[col];
				// Components get their column's width but keep their own preferred height.
				int newComponentHeight = preferredSize.height;

				component.getAlignmentX();
				float cellAlignmentY = component.getAlignmentY();
				// Y alignment places a shorter component within its row: row height 30, component
				// height 20 and alignment 0.5 give dy = 5.
				int dy = (int) ((maxRowHeight - newComponentHeight) * cellAlignmentY);
				component.setBounds(x, y + dy, newComponentWidth, newComponentHeight);
				x += newComponentWidth + hgap;
			}
			// Advancing by the row's height plus vgap sets where the next row begins.
			y += maxRowHeight + vgap;
		}
	}

}

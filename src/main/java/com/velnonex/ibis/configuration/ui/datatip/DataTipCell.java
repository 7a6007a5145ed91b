/*
 * Describes a cell by its bounds and its prepared renderer, so DataTipListener can compare cells
 * and paint tips the same way for lists, trees and tables. NONE stands for no cell and returns
 * null for both.
 */
package com.velnonex.ibis.configuration.ui.datatip;

import java.awt.Component;
import java.awt.Rectangle;

/**
 * One cell of a list, tree or table for which a data tip may be shown: its bounds in the
 * component and the renderer component that paints it.
 */
abstract class DataTipCell {

	/** No cell under the mouse. */
	static final DataTipCell NONE = new DataTipCell() {
		@Override
		Rectangle getCellBounds() {
			return null;
		}

		@Override
		Component getRendererComponent() {
			return null;
		}
	};

	/** @return the bounds of the cell in the coordinates of its component */
	abstract Rectangle getCellBounds();

	/** @return the renderer component prepared for this cell */
	abstract Component getRendererComponent();

	boolean isSet() {
		return this != NONE;
	}

	/** Two cells are equal when they have the same bounds in the same component. */
	boolean isSameCell(DataTipCell other) {
		// NONE matches only NONE, and two set cells match when their bounds are equal. So moving
		// within one cell keeps the same tip.
		return other != null && isSet() == other.isSet()
				&& (!isSet() || getCellBounds().equals(other.getCellBounds()));
	}
}

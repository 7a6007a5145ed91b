/*
 * Gives DataTipListener the bounds and the prepared renderer of one list row, found by index.
 */
package com.velnonex.ibis.configuration.ui.datatip;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JList;

/** A row of a list. */
class ListDataTipCell extends DataTipCell {

	private final JList<Object> list;
	private final int index;

	@SuppressWarnings("unchecked")
	ListDataTipCell(JList<?> list, int index) {
		// The unchecked cast lets the list's renderer be called with element values of any type.
		this.list = (JList<Object>) list;
		this.index = index;
	}

	@Override
	Rectangle getCellBounds() {
		return list.getCellBounds(index, index);
	}

	@Override
	Component getRendererComponent() {
		Object value = list.getModel().getElementAt(index);
		// The list's selection state is passed so the tip's colours match the row; cellHasFocus
		// false leaves out the focus border.
		return list.getCellRenderer().getListCellRendererComponent(list, value, index,
				list.isSelectedIndex(index), false);
	}
}

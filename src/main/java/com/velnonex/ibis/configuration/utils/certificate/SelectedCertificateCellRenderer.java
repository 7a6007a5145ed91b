/*
 * Renderer that centres the cell and shows a check icon only on selected rows; the icon is loaded
 * once from ImageServer and shared by all instances.
 */
package com.velnonex.ibis.configuration.utils.certificate;

import com.velnonex.ibis.configuration.utils.ImageServer;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the marker column of the {@link SelectCertificateTable}: a check icon on the selected
 * row, nothing on the others.
 */
class SelectedCertificateCellRenderer extends DefaultTableCellRenderer {

	private static final ImageIcon CHECK = ImageServer.getInstance().getImageIcon("14x14/colored/validation_unittest_ok_14.png");

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// hasFocus is passed as false, so the focused cell gets no focus border.
		JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		// The icon follows the row selection, so selecting another row moves the mark there.
		label.setIcon(isSelected ? CHECK : null);
		return label;
	}
}

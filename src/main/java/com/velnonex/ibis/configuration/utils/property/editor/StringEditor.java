/*
 * Shows and edits a plain string property as a text field in the property sheet, with the edit
 * button hidden. getValue reads back whatever the field holds, and openDialog shows that text in
 * an AS4 certificate details dialog tied to the owning table.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.utils.property.AS4CertificateDetailsDialog;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.Component;

import javax.swing.JTable;

public class StringEditor extends ComplexAttributeEditor {

	public StringEditor () {
		getTextField().setEditable(true);
		getTextField().setBorder(null);
		// Set-up editButton
		getEditButton().setEnabled(false);
		getEditButton().setVisible(false);
	}

	@Override
    public void setValue (Object value) {
		// Non-string values, including null, leave the previous text in place.
		if (value instanceof String) {
			getTextField().setText((String) value);
		}
	}

	@Override
    public Object getValue () {
        return getTextField().getText();
	}

	@Override
    public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {

		IBISProperty prop = (IBISProperty)((PropertySheetTableModel.Item)table.getValueAt(row, 0)).getProperty();
        // One field serves every row, so the text, editability and background are all reset for
        // each row painted.
        getTextField().setText(RendererHelper.convertToString(value));
		getTextField().setEditable(prop.isEditable());
        getTextField().setBackground(((IBISPropertySheetTable) table).getPropertyBackgroundColorForRow(row));
		return editor;
	}

	@Override
    protected void editDialog() {
		// do nothing...
	}

	@Override
	protected void openDialog() {
		AS4CertificateDetailsDialog dialog = new AS4CertificateDetailsDialog(getOwner());
		// The owner must be an IBISPropertySheetTable; otherwise this cast throws.
		dialog.setAs4ParentTable(((IBISPropertySheetTable) getOwner()).getModel());
		// Only the property named "AS4CPAKeyStore" opens in key-store mode; every other name gets
		// the other mode.
		boolean isKeyStore = "AS4CPAKeyStore".equals(getSourceProperty().getName());
		dialog.setKeystore(isKeyStore);
        dialog.setValue((String) getValue());
		dialog.pack();
		dialog.setLocationRelativeTo(getOwner());
		dialog.setVisible(true);
	}
}

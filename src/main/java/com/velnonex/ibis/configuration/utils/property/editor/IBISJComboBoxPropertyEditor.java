/*
 * Property editor whose combo box fires a property change as soon as a different item is picked.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.l2fprod.common.beans.editor.ComboBoxPropertyEditor;

/**
 * Combo box property editor that edits with an {@link IBISJComboBox}, so the editor looks and
 * behaves like the other combo boxes of the client. Picking an item commits it.
 */
public class IBISJComboBoxPropertyEditor extends ComboBoxPropertyEditor {

	private Object oldValue;

	public IBISJComboBoxPropertyEditor() {
		IBISJComboBox<Object> combo = new IBISJComboBox<>();
		combo.addActionListener(e -> {
			if ("comboBoxChanged".equals(e.getActionCommand())) {
				Object newValue = getValue();
				// A change fires only when the value differs both by identity and by equals;
				// picking null after a non-null value fires too.
				if (newValue != oldValue && (newValue == null || !newValue.equals(oldValue))) {
					firePropertyChange(oldValue, newValue);
					oldValue = newValue;
				}
			}
		});
		editor = combo;
	}

	@Override
	public void setValue(Object value) {
		// oldValue is set before the combo box updates, so a value set from outside fires no
		// change.
		oldValue = value;
		super.setValue(value);
	}
}

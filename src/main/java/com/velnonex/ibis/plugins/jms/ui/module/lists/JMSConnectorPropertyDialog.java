/*
 * Dialog for entering one property as a name, a type and a value, all three marked mandatory.
 * createInputPane builds the fields. The constructor then prefills them from an optional
 * ContentLine. validateDialog rejects the first blank field. The type combo lists Java primitive
 * names plus String and is editable, so other text can be typed in. Callers read the result
 * through getters that trim whitespace.
 */
package com.velnonex.ibis.plugins.jms.ui.module.lists;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;

import javax.swing.JComponent;

public class JMSConnectorPropertyDialog extends AbstractDialog {

	/**
	 * Index 0, boolean, is the fallback type whenever no usable type is preset.
	 */
	private static final String[] PROPERTY_TYPES = { "boolean", "byte", "short", "int", "long", "float", "double",
			"String" };

	private IBISJTextField fTxtPropertyName;
	private IBISJTextField fTxtPropertyValue;
	private IBISJComboBox fCmbPropertyType;

	public JMSConnectorPropertyDialog(Component parent, ContentLine contentLine) {
		super(parent);
		// The fields are assigned only in createInputPane, and the prefill below relies on them
		// being set by this point.
		buildDialog();

		if (contentLine != null) {
			this.fTxtPropertyName.setText(contentLine.getName());
			this.fCmbPropertyType.setSelectedItem(contentLine.getType());
			this.fTxtPropertyValue.setText(contentLine.getValue());
		}

		// Covers both a null contentLine and an entry with an empty type. For example, a new
		// ContentLine has type "", so the combo ends up showing boolean.
		if (StringUtil.isNotSet(this.fCmbPropertyType.getSelectedItemString())) {
			this.fCmbPropertyType.setSelectedIndex(0);
		}
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("JMSConnectorDialogTitle");
	}

	@Override
	protected String getDialogDescription() {
		return null;
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return this.fTxtPropertyName;
	}

	@Override
	protected boolean validateDialog() {
		// Checks run in the order name, type, value, and only the first blank one is reported. For
		// example, a blank name and a blank value show just the name error. The getters trim
		// first, so whitespace-only input counts as blank.
		if (StringUtil.isNotSet(getPropertyName())) {
			showError(this.fTxtPropertyName, "JMSConnectorPropertyDialog.Error.PropertyNameMissing");
			return false;
		} else if (StringUtil.isNotSet(getPropertyType())) {
			showError(this.fCmbPropertyType, "JMSConnectorPropertyDialog.Error.PropertyTypeMissing");
			return false;
		} else if (StringUtil.isNotSet(getPropertyValue())) {
			showError(this.fTxtPropertyValue, "JMSConnectorPropertyDialog.Error.PropertyValueMissing");
			return false;
		} else {
			return true;
		}
	}

	public String getPropertyName() {
		return this.fTxtPropertyName.getText().trim();
	}

	public String getPropertyType() {
		return this.fCmbPropertyType.getSelectedItemString().trim();
	}

	public String getPropertyValue() {
		return this.fTxtPropertyValue.getText().trim();
	}

	@Override
	protected JComponent createInputPane() {
		DialogPanel panel = new DialogPanel();

		this.fTxtPropertyName = IBISComponentFactory.createTextField().withName("PropertyName");
		this.fTxtPropertyName.setMandatory(true);

		this.fCmbPropertyType = (IBISJComboBox) IBISComponentFactory.createComboBox(PROPERTY_TYPES).withName("PropertyTypes");
		// Editable so that a type not in PROPERTY_TYPES can be entered, for example a fully
		// qualified class name.
		this.fCmbPropertyType.setEditable(true);
		this.fCmbPropertyType.setMandatory(true);

		this.fTxtPropertyValue = IBISComponentFactory.createTextField().withName("PropertyValue");
		this.fTxtPropertyValue.setMandatory(true);

		panel.addAsRow("JMSPropertyName", this.fTxtPropertyName);
		panel.addAsRow("JMSPropertyType", this.fCmbPropertyType);
		panel.addAsRow("JMSPropertyValue", this.fTxtPropertyValue);

		return panel;
	}

	@Override
	public String getComponentName() {
		return "Property";
	}

}

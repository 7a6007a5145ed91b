/*
 * Asks the user for one text value. The constructor stores the title, description, label and
 * optional filter, then builds, places, packs and shows the dialog. The AbstractDialog hooks below
 * supply the title, the description, the focus target, the validation and the input pane, and
 * getText reads the entered value back. The filter, when given, is used twice: by validateDialog
 * and by the text field itself.
 */
package com.velnonex.ibis.configuration.ui.dialog;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Point;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RequestValueDialog extends AbstractDialog {

	private String _title;
	private String _description;
	private String _inputFieldLabel;

	private IBISJTextField _textField;
	private IBISJTextField.Filter _filter;

	public RequestValueDialog(Point location, String title, String description, String inputFieldLabel, Component parent) {
		// With no filter, validateDialog accepts any text, the empty string included.
		this(location, title, description, inputFieldLabel, parent, null);
	}

	public RequestValueDialog(Point location, String title, String description, String inputFieldLabel, Component parent, IBISJTextField.Filter filter) {
		super(parent);
		this._title = title;
		this._description = description;
		this._inputFieldLabel = inputFieldLabel;
		// All four fields are assigned before buildDialog is called.
		this._filter = filter;

		buildDialog();
		setLocation(location);
		pack();
		// pack is intentionally called a second time
		pack();
		setVisible(true);
	}

	/**
	 * if the dialog is OKed you can get the text here
	 */
	public String getText() {
		// Reads the field that createInputPane creates; _textField is assigned nowhere else.
		return _textField.getText();
	}
	
	@Override
	protected String getDialogTitle() {
		return _title;
	}
	
	@Override
	protected String getDialogDescription() {
		return _description;
	}
	
	@Override
	protected JComponent getFirstFocusComponent() {
		return _textField;
	}
	
	@Override
	protected boolean validateDialog() {
		if (_filter != null) {
			// The filter judges the field's whole current text.
			return _filter.isValid(_textField.getText());
		}
		return true;
	}
	

	@Override
	protected JComponent createInputPane() {
		_textField = IBISComponentFactory.createTextField().withName("Value");
		if (_filter != null) {
			// The same filter object is also handed to the field, with the extra flag set to true.
			_textField.setFilter(_filter, true);
		}
		
		JPanel panel = new JPanel();
		panel.setBorder(AbstractDialog.INPUT_PANE_BORDER);
		// When StringUtil.isSet accepts the label, PropertyLayout places the JLabel and the field
		// as a pair. Otherwise the field stands alone in a vertical box, followed by a 10-pixel
		// strut.
		if (StringUtil.isSet(_inputFieldLabel)) {
			panel.setLayout(new PropertyLayout());
			panel.add(new JLabel(_inputFieldLabel));
			panel.add(_textField);
		}
		else {
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			panel.add(_textField);
			panel.add(Box.createVerticalStrut(10));
		}
		
		return panel;
	}
	
	@Override
	public String getComponentName() {
		return "RequestValue";
	}
}

/*
 * Builds a single-line translatable field: a text field shows the default-language text of the
 * shared TranslatableText. getTranslatableText writes the trimmed field text back into that object
 * on every read. The enabled, editable, mandatory and hint settings are forwarded to the inner
 * field, and the model object can be replaced. Dialog editors are 40-column fields that
 * decorateDialogEditorComponent pads and sizes.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.utils.TranslatableText;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class IBISTranslatableTextField extends IBISAbstractTranslatableComponent {

	private IBISJTextField defaultTextField;

	public IBISTranslatableTextField(TranslatableText translatableText, int columns, boolean ignoreAdditionalLanguages) {
		super(translatableText, ignoreAdditionalLanguages);
		defaultTextField = IBISComponentFactory.createTextField(translatableText.getDefaultLanguageText(), columns).withName("Default");

		add(defaultTextField, BorderLayout.CENTER);
		addTranslatableButton(this);
	}

	@Override
	public String getComponentName() {
		return defaultTextField.getComponentName();
	}

	@Override
	public void setComponentName(String componentName) {
		defaultTextField.setComponentName(componentName); 
	}

	/**
	 * Swing does not pass enabled state from a container down to its children, so the inner field
	 * is set explicitly as well.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		defaultTextField.setEnabled(enabled);
	}

	/**
	 * Swaps the model reference; the field shows the new default text at once, untrimmed.
	 */
	public void setTranslatableText(TranslatableText text) {
		this.translatableText = text;
		defaultTextField.setText(text.getDefaultLanguageText());
	}

	@Override
	public void refreshDefaultLanguageTextFieldText() {
		defaultTextField.setText(translatableText.getDefaultLanguageText());
	}

	@Override
	public TranslatableText getTranslatableText() {
		translatableText.setDefaultLanguageText(defaultTextField.getText().trim());
		return translatableText;
	}

	@Override
	public boolean isEditable() {
		return defaultTextField.isEditable();
	}

	@Override
	public void setEditable(boolean editable) {
		defaultTextField.setEditable(editable);
	}
	
	@Override
	public IBISJTextField getDefaultLanguageEditorComponent() {
		return defaultTextField;
	}

	@Override
	public JComponent createDialogEditorComponent() {
		return (JComponent) IBISComponentFactory.createTextField("", 40).withName("Editor");
	}
	
	public void setHint(String hint) {
		defaultTextField.setHint(hint);
	}
	
	/**
	 * Wraps the editor in a panel with a 5-pixel empty border on every side and fixes its
	 * preferred size at 400 by 26, so the editor keeps the height of one line.
	 */
	@Override
	public JComponent decorateDialogEditorComponent(JComponent editor) {
		JPanel result = new JPanel(new BorderLayout());
		result.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		editor.setPreferredSize(new Dimension(400, 26));
		result.add(editor, BorderLayout.CENTER);
		return result;
	}
	
	public void setMandatory(boolean isMandatory) {
		defaultTextField.setMandatory(isMandatory);
	}
	
	public boolean isMandatory() {
		return defaultTextField.isMandatory();
	}
}

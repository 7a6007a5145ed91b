/*
 * Builds a multi-line translatable field: a text area inside a scroll pane shows the
 * default-language text of the shared TranslatableText. getTranslatableText writes the trimmed
 * text from the area back into that object before returning it. The model object can be swapped
 * with setTranslatableText, and the mandatory and editable flags pass through to the area. Dialog
 * editors are fresh 10 by 40 text areas that decorateDialogEditorComponent wraps in their own
 * scroll pane.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.utils.TranslatableText;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class IBISTranslatableTextArea extends IBISAbstractTranslatableComponent {

	private IBISJTextArea defaultTextArea;
	
	public IBISTranslatableTextArea(TranslatableText translatableText, int rows, int columns, boolean ignoreAdditionalLanguages) {
		super(translatableText, ignoreAdditionalLanguages);
		defaultTextArea = IBISComponentFactory.createTabTextArea(translatableText.getDefaultLanguageText(), rows, columns).withName("Default");
		add(new JScrollPane(defaultTextArea), BorderLayout.CENTER);
		addTranslatableButton(this);
	}

	@Override
	public String getComponentName() {
		return defaultTextArea.getComponentName();
	}

	@Override
	public void setComponentName(String componentName) {
		defaultTextArea.setComponentName(componentName);
	}
	
	/**
	 * Replaces the model reference itself, so later reads and refreshes use the new object and the
	 * previous one is no longer updated.
	 */
	public void setTranslatableText(TranslatableText text) {
		this.translatableText = text;
		defaultTextArea.setText(text.getDefaultLanguageText());
	}

	@Override
	public void refreshDefaultLanguageTextFieldText() {
		defaultTextArea.setText(translatableText.getDefaultLanguageText());
	}

	@Override
	public TranslatableText getTranslatableText() {
		translatableText.setDefaultLanguageText(defaultTextArea.getText().trim());
		return translatableText;
	}

	@Override
	public boolean isEditable() {
		return defaultTextArea.isEditable();
	}

	@Override
	public void setEditable(boolean editable) {
		defaultTextArea.setEditable(editable);
	}

	public void selectAll() {
		defaultTextArea.selectAll();
	}

	@Override
	public IBISJTextArea getDefaultLanguageEditorComponent() {
		return defaultTextArea;
	}

	@Override
	public JComponent createDialogEditorComponent() {
		// Returned without a scroll pane; decorateDialogEditorComponent adds one.
		return (JComponent) IBISComponentFactory.createTabTextArea("", 10, 40).withName("TranslatableText");
	}
	
	@Override
	public JComponent decorateDialogEditorComponent(JComponent editor) {
		return new JScrollPane(editor);
	}
	
	public void setMandatory(boolean isMandatory) {
		defaultTextArea.setMandatory(isMandatory);
	}
	
	public boolean isMandatory() {
		return defaultTextArea.isMandatory();
	}
}

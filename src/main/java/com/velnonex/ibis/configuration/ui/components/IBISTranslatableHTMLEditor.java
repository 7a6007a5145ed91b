/*
 * Makes an HTML editor, which starts out editable, into a translatable field. The default-language
 * text of the shared TranslatableText is loaded with setText, and getTranslatableText stores the
 * editor's trimmed getHTML output back into that object. Dialog editors are new, empty 400 by 200
 * HTML editors that are returned without any wrapping.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.utils.TranslatableText;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;

public class IBISTranslatableHTMLEditor extends IBISAbstractTranslatableComponent {

	private IBISHTMLEditor defaultTextField;

	public IBISTranslatableHTMLEditor(TranslatableText translatableText, boolean ignoreAdditionalLanguages) {
		super(translatableText, ignoreAdditionalLanguages);
		defaultTextField = IBISComponentFactory.createHTMLEditor().withName("Default");
		defaultTextField.setText(translatableText.getDefaultLanguageText());
		defaultTextField.setPreferredSize(new Dimension(100, 150));
		defaultTextField.setEditable(true);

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

	@Override
	public void refreshDefaultLanguageTextFieldText() {
		// Reloads the editor from the model, which replaces any edits not yet read back through
		// getTranslatableText.
		defaultTextField.setText(translatableText.getDefaultLanguageText());
	}

	@Override
	public TranslatableText getTranslatableText() {
		// The stored value comes from getHTML and not from the text that was passed to setText, so
		// the model holds the editor's HTML output.
		translatableText.setDefaultLanguageText(defaultTextField.getHTML().trim());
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
	public IBISHTMLEditor getDefaultLanguageEditorComponent() {
		return defaultTextField;
	}

	@Override
	public JComponent createDialogEditorComponent() {
		IBISHTMLEditor editor = IBISComponentFactory.createHTMLEditor().withName("htmlEditor");
		editor.setText("");
		editor.setPreferredSize(new Dimension(400, 200));
		return editor;
	}

	@Override
	public JComponent decorateDialogEditorComponent(JComponent editor) {
		return editor; 
	}
}

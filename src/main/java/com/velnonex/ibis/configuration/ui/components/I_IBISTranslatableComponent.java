/*
 * Contract for translatable editors: editable state, reading the TranslatableText, reloading the
 * default-language editor from it, and building and wrapping a dialog editor.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.utils.TranslatableText;

import javax.swing.JComponent;

public interface I_IBISTranslatableComponent extends I_IBISComponent{

	public boolean isEditable();
	
	public void setEditable(boolean editable);
	
	public TranslatableText getTranslatableText();
	
	public void refreshDefaultLanguageTextFieldText();
	
	public JComponent getDefaultLanguageEditorComponent();
	
	public JComponent createDialogEditorComponent();

	public JComponent decorateDialogEditorComponent(JComponent editor);
}

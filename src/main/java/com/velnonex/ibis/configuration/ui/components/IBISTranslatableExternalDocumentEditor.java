/*
 * Wraps an external-document editor as a translatable field. The editor shows and edits the
 * default-language text of a shared TranslatableText, and getTranslatableText copies the trimmed
 * editor content back into that object before returning it. Naming and editable state are passed
 * through to the inner editor, and a separate empty 400 by 150 editor is built on request for
 * dialog use.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.utils.TranslatableText;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;

public class IBISTranslatableExternalDocumentEditor extends IBISAbstractTranslatableComponent {

	private IBISExternalDocumentEditor externalDocument;
	
	public IBISTranslatableExternalDocumentEditor(TranslatableText translatableText, boolean ignoreAdditionalLanguages) {
		super(translatableText, ignoreAdditionalLanguages);
		
		externalDocument = IBISComponentFactory.createExternalDocumentEditor().withName("Default");
		
		externalDocument.setText(translatableText.getDefaultLanguageText());
		externalDocument.setPreferredSize(new Dimension(100, 150));
		externalDocument.setEditable(isEditable());
		add(externalDocument, BorderLayout.CENTER);
		addTranslatableButton(this);
	}

	@Override
	public String getComponentName() {
		return externalDocument.getComponentName();
	}

	@Override
	public void setComponentName(String componentName) {
		externalDocument.setComponentName(componentName); 
	}

	@Override
	public void refreshDefaultLanguageTextFieldText() {
		externalDocument.setText(translatableText.getDefaultLanguageText());
	}
	
	/**
	 * Changes only the editor, so the TranslatableText keeps its old default text until
	 * getTranslatableText copies the editor content back.
	 */
	public void setTextValues(String textValues) {
		externalDocument.setText(textValues);
	}

	@Override
	public TranslatableText getTranslatableText() {
		// Reading changes the model: its default text is overwritten with the trimmed editor text,
		// so "  Intro\n" is stored as "Intro".
		translatableText.setDefaultLanguageText(externalDocument.getText().trim());
		return translatableText;
	}

	/**
	 * Unlike setTextValues, this updates the editor and the model together and stores the text
	 * untrimmed.
	 */
	public void setTranslatableText(String text) {
		externalDocument.setText(text);
		translatableText.setDefaultLanguageText(text);
	}

	@Override
	public boolean isEditable() {
		return externalDocument.isEditable();
	}

	@Override
	public void setEditable(boolean editable) {
		externalDocument.setEditable(editable);
	}

	@Override
	public IBISExternalDocumentEditor getDefaultLanguageEditorComponent() {
		return externalDocument;
	}

	@Override
	public JComponent createDialogEditorComponent() {
		IBISExternalDocumentEditor editor = IBISComponentFactory.createExternalDocumentEditor().withName("externalDocumentEditor");
		editor.setText("");
		editor.setPreferredSize(new Dimension(400, 150));
		return editor;
	}

	@Override
	public JComponent decorateDialogEditorComponent(JComponent editor) {
		return editor;
	}
}

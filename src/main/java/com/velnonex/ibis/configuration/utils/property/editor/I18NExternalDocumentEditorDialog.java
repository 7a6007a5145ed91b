/*
 * Dialog that edits per-language ExternalDocument values as XML text in a translatable document
 * editor. The constructor calls buildDialog, which runs createInputPane and creates the editor
 * field that setValue and getValue both use. setValue marshals the null-keyed default document and
 * each language document into the editor's TranslatableText. getValue empties the map from the
 * last non-null setValue call and refills it in place by unmarshalling the editor's default and
 * language texts.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableExternalDocumentEditor;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.ObjectToXMLUtil;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.utils.property.ExternalDocument;
import com.velnonex.ibis.utils.property.type.i18n.I18NValues;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

/**
 * 
 * this is a dialog editor for i18n values 
 * 
 *
 */
public class I18NExternalDocumentEditorDialog extends AbstractDialog {

	IBISTranslatableExternalDocumentEditor externalTranslatableDocumentEditor; 
	private static final Dimension PREFERRED_SIZE = new Dimension (400, 160);
	protected I18NValues<String, ExternalDocument> myValue;
	/**
	 * Read by createInputPane, so it has to be assigned before buildDialog runs.
	 */
	boolean isEditable = true;
	
	public I18NExternalDocumentEditorDialog(Component owner, boolean editable ){
		super(owner);
		// This assignment comes before buildDialog because createInputPane applies the flag to the
		// editor.
		this.isEditable = editable;
		buildDialog();
	}

	@Override
	protected String getDialogTitle() {
	      return getLangString ("PropertyEditorTextTitle");
	}

	@Override
	protected String getDialogDescription() {
		return null;
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return this.externalTranslatableDocumentEditor;
	}

	@Override
	protected boolean validateDialog() {
		return true;
	}

	@Override
	protected JComponent createInputPane() {
		// The editor starts with empty text; setValue fills it afterwards.
		this.externalTranslatableDocumentEditor = IBISComponentFactory.createTranslatableExternalDocument
				(	new TranslatableText(""), false)
					.withName("TranslatableExternalDocument");
		JPanel panel = new JPanel(new BorderLayout());
		this.externalTranslatableDocumentEditor.setPreferredSize(PREFERRED_SIZE);
		this.externalTranslatableDocumentEditor.setBorder(LineBorder.createGrayLineBorder());
		this.externalTranslatableDocumentEditor.setEditable(this.isEditable);
		panel.setBorder(INPUT_PANE_BORDER);
		panel.add(externalTranslatableDocumentEditor, BorderLayout.CENTER);
		return panel;
	}

	public void setValue(I18NValues<String, ExternalDocument> value) {
		if(value!= null){
			this.myValue = value;
			// The null key holds the default-language document; when it has no entry, the default
			// text is set to an empty string.
			if (myValue.get(null) == null){
				this.externalTranslatableDocumentEditor.getTranslatableText().setDefaultLanguageText("");
			} else {
				ExternalDocument document = this.myValue.get(null);
				this.externalTranslatableDocumentEditor.setTranslatableText(ObjectToXMLUtil.marshal(document));
			}
			// The null key is skipped here because the default language was handled above; every
			// other key adds its marshalled document as an additional language.
			for (String langKey : value.keySet()){
				if (langKey != null){
					this.externalTranslatableDocumentEditor.getTranslatableText().setAdditionalLanguageText(
							langKey, ObjectToXMLUtil.marshal(value.get(langKey)), true);
				}
			}
		} else{
			// With no input value, the editor shows the XML of a new, empty ExternalDocument, and
			// myValue keeps its previous content.
			this.externalTranslatableDocumentEditor.getTranslatableText()
				.setDefaultLanguageText(ObjectToXMLUtil.marshal((new ExternalDocument()))) ;
		}
	}
	
	@SuppressWarnings("unchecked")
	public I18NValues<String, ExternalDocument> getValue() {
		// Clearing first means a language removed in the editor does not survive in the returned
		// map.
		this.myValue.clear();
		// The default text goes back under the null key, matching how setValue read it.
		this.myValue.put(null, ObjectToXMLUtil.unmarshal(this.externalTranslatableDocumentEditor.getTranslatableText()
				.getDefaultLanguageText(), ExternalDocument.class));
		if (this.externalTranslatableDocumentEditor.getTranslatableText().hasAdditionalLanguages()){
			// Each language the editor holds is unmarshalled to an ExternalDocument and stored
			// under its own key.
			for (String lang : this.externalTranslatableDocumentEditor.getTranslatableText().getExistingLanguages()){
				myValue.put(lang, ObjectToXMLUtil.unmarshal(
						this.externalTranslatableDocumentEditor.getTranslatableText().getLanguageText(lang), ExternalDocument.class));
			}
		}
		return this.myValue;
	}

}

/*
 * Dialog that edits one string per language in a translatable text field. setValue reads the null
 * key as the default text and adds every other key as an additional language. It stores empty
 * language values as a single space. getValue clears the map from setValue and refills it from the
 * field. Language texts go back unchanged, so a value shown as a space returns as a space.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.i18n.I18NValues;

import java.awt.Component;
import java.util.Set;

import javax.swing.JComponent;

/**
 * 
 * The editor dialog reachable by the I18NStringEditor
 *
 */
public class I18NStringEditorDialog extends AbstractDialog {

    /**
     * Width of the text field, in columns.
     */
    private static final int COLUMNS = 30;

    protected IBISTranslatableTextField myTextField;
    
    protected I18NValues<String, String> myValues;
    
    /**
     * Applied to the field in setValue, not in createInputPane.
     */
    private boolean isEditable = true;
    
    /**
     * Placeholder the field shows in place of an empty language value.
     */
    private static final String SPACE = " ";
   
    public I18NStringEditorDialog (Component owner, boolean editable){
        super(owner);
        this.isEditable = editable;
        buildDialog();
    }

	@Override
	protected String getDialogTitle() {
		return getLangString("PropertyEditorTextTitle");
	}

	@Override
	protected String getDialogDescription() {
		return null;
	}

	public void setPropertyName(String name) {
		myTextField.setTranslatableText(new TranslatableText(name));
	}

	/**
	 * Returns the default-language text with surrounding whitespace removed.
	 */
	public String getPropertyName() {
		return myTextField.getTranslatableText().getDefaultLanguageText().trim();
	}
	   
	@Override
	protected JComponent getFirstFocusComponent() {
		return myTextField;
	}

	@Override
	protected boolean validateDialog() {
		return true;
	}

	public void setValue(Object value){
		if (value instanceof I18NValues){
			this.myValues = (I18NValues)value;
			// Raw casts are used because value arrives as Object; the null key holds the
			// default-language string.
			Object input = ((I18NValues)value).get((String)null);
			this.myTextField.setTranslatableText(new TranslatableText((String)input ));
			for (String langKey : (Set<String>)((I18NValues)value).keySet()){
				if (langKey != null){
					String langvalue = (String)((I18NValues)value).get(langKey);
					// A language value that StringUtil.isSet rejects is stored as SPACE instead of
					// its own text.
					if (StringUtil.isSet(langvalue)){
						this.myTextField.getTranslatableText().setAdditionalLanguageText(langKey, (String)((I18NValues)value).get(langKey));
					} else {
						//an empty lang value is kept as a single SPACE
						this.myTextField.getTranslatableText().setAdditionalLanguageText(langKey, SPACE );
					}
				}
			}
		} else {
			// Input that is not an I18NValues leaves myValues unchanged and shows a single space
			// as the default text.
			this.myTextField.getTranslatableText().setDefaultLanguageText(SPACE);
		}
		// Editability is applied on both branches, after the content has been set.
		this.myTextField.setEditable(this.isEditable);
	}
		
	public I18NValues<String, String> getValue(){
		// Fills the same map that setValue received, so setValue must have been called with an
		// I18NValues first.
		this.myValues.clear();
		this.myValues.put(null, this.myTextField.getTranslatableText().getDefaultLanguageText());
		if (this.myTextField.getTranslatableText().hasAdditionalLanguages()){
			Set<String> additionalLanguages = this.myTextField.getTranslatableText().getExistingLanguages();
			for (String lang : additionalLanguages){
				this.myValues.put(lang, this.myTextField.getTranslatableText().getLanguageText(lang));
			}
		}
		return this.myValues;
	}
	   
	   @Override
	protected JComponent createInputPane() {
	        // create the text field
		   	this.myTextField = new IBISTranslatableTextField(new TranslatableText(""), COLUMNS, false);
	        DialogGroupPanel panel = new DialogGroupPanel("", false);
	        panel.addAsRow("PropertySheetPanelEditDialogText", this.myTextField);
	        return panel;
	   }
	   
		
	@Override
	public String getComponentName() {
		return "I18NStringEditor";
	}
}

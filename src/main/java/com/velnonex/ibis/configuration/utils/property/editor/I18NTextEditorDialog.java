/*
 * Dialog that edits multi-line text per language in a translatable text area. setValue puts the
 * null-keyed value in as the default text and each other key in as an additional language. An
 * empty language value is shown as a single space. getValue turns a text that is exactly one space
 * back into an empty string. For example, {null:"Hi", "de":""} shows "de" as " " and returns "de"
 * as "" again. The default-language text gets no such mapping.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextArea;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.i18n.I18NValues;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * 
 * The Editor dialog for I18NTextEditor 
 *
 */
public class I18NTextEditorDialog extends AbstractDialog {

    /**
     * Preferred size of the text area: 400 wide, 250 high.
     */
    private static final Dimension PREFERRED_SIZE = new Dimension (400, 250);

    protected IBISTranslatableTextArea myTextArea;
    
    /**
     * Raw type because setValue accepts any I18NValues; getValue still returns it as
     * String-to-String.
     */
    protected I18NValues myValues;
    
    /**
     * Set by the constructor and applied to the text area at the end of setValue.
     */
    boolean isEditable;
    
    private static final String SPACE = " ";
   
    public I18NTextEditorDialog(Component owner, boolean editable){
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
		myTextArea.setTranslatableText(new TranslatableText(name));
	}

	/**
	 * Returns the default-language text with surrounding whitespace removed.
	 */
	public String getPropertyName() {
		return myTextArea.getTranslatableText().getDefaultLanguageText().trim();
	}
	   
	@Override
	protected JComponent getFirstFocusComponent() {
		return myTextArea;
	}

	@Override
	protected boolean validateDialog() {
		return true;
	}

	public void setValue(Object value){
		if (value instanceof I18NValues){
			myValues = (I18NValues)value;
			Object input = ((I18NValues)value).get((String)null);
			this.myTextArea.setTranslatableText(new TranslatableText((String)input));
			
			for (String langKey : (Set<String>)((I18NValues)value).keySet()){
				if (langKey != null){
					String langvalue = (String)((I18NValues)value).get(langKey);
					if (StringUtil.isSet(langvalue )){
						this.myTextArea.getTranslatableText().setAdditionalLanguageText(langKey, (String)((I18NValues)value).get(langKey));
					} else {
						//an empty lang value is kept as a single SPACE
						this.myTextArea.getTranslatableText().setAdditionalLanguageText(langKey, SPACE );
					}
				}
			}
		} else {
			// For non-I18NValues input, the default text is emptied and myValues keeps whatever it
			// held before.
			this.myTextArea.getTranslatableText().setDefaultLanguageText("");
		}
		// Runs on both branches, so editability is set after the content.
		myTextArea.setEditable(this.isEditable);
	}
		
	public I18NValues<String, String> getValue(){
		// Refills the map passed to setValue, so setValue must have received an I18NValues
		// earlier.
		this.myValues.clear();
		this.myValues.put(null, this.myTextArea.getTranslatableText().getDefaultLanguageText());
		if (this.myTextArea.getTranslatableText().hasAdditionalLanguages()){
			Set<String> additionalLanguages = this.myTextArea.getTranslatableText().getExistingLanguages();
			for (String lang : additionalLanguages){
				String langText = this.myTextArea.getTranslatableText().getLanguageText(lang);
				// Length 1 together with containing SPACE means the text is exactly " ", which is
				// the placeholder setValue writes for an empty value.
				if (langText != null && langText.length() == 1 && langText.contains(SPACE)){
					//a single SPACE stands for an empty lang value
					this.myValues.put(lang, "");
				} else {
					this.myValues.put(lang, langText);
				}
			}
		}
		return this.myValues;
	}
	   
	   @Override
	protected JComponent createInputPane() {
	        // create the textarea
	     	this.myTextArea = IBISComponentFactory.createTranslatableTextArea(new TranslatableText(""))
	        	.withName("TranslatableTextArea");
	        JPanel panel = new JPanel(new BorderLayout());
	        panel.setBorder(INPUT_PANE_BORDER);
	        this.myTextArea.setPreferredSize(PREFERRED_SIZE);
	        panel.add(myTextArea, BorderLayout.CENTER);
	        return panel;
	   }
	 
	   @Override
	   public String getComponentName() {
		   return "I18NTextEditor";
	   }
}

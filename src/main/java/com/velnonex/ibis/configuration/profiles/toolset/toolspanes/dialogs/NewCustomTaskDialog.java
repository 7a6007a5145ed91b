/*
 * Builds a form with a translatable task-name field and a stereotype text field, refuses to
 * confirm until both hold text, and lets the caller read the entered values afterwards. The two
 * fields are assigned only inside createInputPane, which the overridden AbstractDialog hooks build
 * on, so getTaskNames and getStereotype depend on the dialog having been built by the constructor.
 * getTaskNames spreads the default-language name across several language keys before applying any
 * language-specific texts.
 */
package com.velnonex.ibis.configuration.profiles.toolset.toolspanes.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Encapsulates the dialog for a new custom task
 */
public class NewCustomTaskDialog extends AbstractDialog {


    private IBISTranslatableTextField fTxtCustomTaskName;
    private IBISJTextField fTxtStereoType;

    public NewCustomTaskDialog( Component parent) {
        super(parent);
        buildDialog();
        setTitle(getDialogTitle());
        // The preferred size of 400 by 175 pixels is set after the content is built and sized for
        // the two labelled rows.
        this.setPreferredSize( new Dimension( 400, 175 ) );
    }



    @Override
    protected JComponent createInputPane() {
        JPanel panel = new JPanel(new PropertyLayout(5, 5));
        panel.setBorder(INPUT_PANE_BORDER);

        JLabel lblCustomTaskName = new JLabel(getLangString("NewCustomTaskDialog.Label.TaskName") + ":");
        // The name starts as an empty translatable text, so validateDialog fails until the user
        // enters a default-language name.
        TranslatableText translatableText = new TranslatableText("");
        fTxtCustomTaskName = IBISComponentFactory.createTranslatableTextField(translatableText, 30).withName("CustomTaskName");

        JLabel lblStereotype = new JLabel(getLangString("NewCustomTaskDialog.Label.Stereotype") + ":");
        fTxtStereoType = IBISComponentFactory.createTextField("Stereotype").withName("Stereotype");
        fTxtStereoType.setAllowWhitespaces(false);


        panel.add(lblCustomTaskName);
        panel.add(fTxtCustomTaskName);
        panel.add(lblStereotype);
        panel.add(fTxtStereoType);

        return panel;
    }

    @Override
    public String getComponentName() {
        return "NewCustomTask";
    }

    @Override
    protected String getDialogDescription() {
        return null;
    }


    @Override
    protected String getDialogTitle() {
        return getLangString( "NewCustomTaskDialog.Title" );
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return fTxtCustomTaskName;
    }

    @Override
    protected boolean validateDialog() {

        // Only the default-language text is required here; other languages may stay empty.
        String taskName = fTxtCustomTaskName.getTranslatableText().getDefaultLanguageText();
        if (StringUtil.isNotSet( taskName )) {
            IBISMessage.getInstance().showError( this, getLangString( "NewCustomTaskDialog.Error.TaskNameNotSet" ) );
            ComponentUtils.requestFocus( fTxtCustomTaskName );
            return false;
        }
        
		// The stereotype is checked only after the task name passes, so at most one error is shown
		// per attempt, and focus moves to the field that failed.
		String sterotype = getStereotype();
		if (StringUtil.isNotSet(sterotype)) {
			IBISMessage.getInstance().showError( this, getLangString( "NewCustomTaskDialog.Error.StereotypeNotSet" ) );
			ComponentUtils.requestFocus( fTxtStereoType );
			return false;
		} 

        return true;
    }

    /**
     * The default text fills the default locale's language, "de" and "en" first, and explicit
     * language texts then overwrite them. For example, default "Review" with a French default
     * locale and an existing "de" text "Prüfen" gives fr=Review, en=Review, de=Prüfen.
     */
    public Hashtable<String, String> getTaskNames() {
        Hashtable<String, String> taskNames = new Hashtable<String, String>();

        TranslatableText customTaskNames = fTxtCustomTaskName.getTranslatableText();
        if (customTaskNames.hasDefaultLanguageText()) {
            String defaultText = customTaskNames.getDefaultLanguageText();
            taskNames.put(Locale.getDefault().getLanguage(), defaultText);
            taskNames.put("de", defaultText);
            taskNames.put("en", defaultText);
        }
        Set<String> langKeys = customTaskNames.getExistingLanguages();
        for (String langKey : langKeys) {
            taskNames.put(langKey, customTaskNames.getLanguageText(langKey));
        }

        return taskNames;
    }

    /**
     * This is the raw field text; it is not trimmed here.
     */
    public String getStereotype() {
        return fTxtStereoType.getText();
    }


}

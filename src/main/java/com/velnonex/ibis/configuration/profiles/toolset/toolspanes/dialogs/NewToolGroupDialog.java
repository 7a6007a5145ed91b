/*
 * Asks for a tool group's name in German and English, one text field per tab, and refuses
 * confirmation while either field is empty or the English name matches an existing name regardless
 * of case. The German tab is added first and the English tab second, and the focus helpers select
 * tabs by those indices. Subclasses can prefill the fields through the package-private setters,
 * and callers read the result through getLanguageNames.
 */
package com.velnonex.ibis.configuration.profiles.toolset.toolspanes.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * Encapsulates the dialog for a new tool group
 */
public class NewToolGroupDialog extends AbstractDialog {

	// from GUI components:
	private IBISJTextField fTxtEnglish;
	private IBISJTextField fTxtGerman;

	/**
	 * This list is used only in existsGroupName, where it is compared against the English name;
	 * the reference passed in is stored as is.
	 */
	private List<String> fExistingNames;
	private IBISJTabbedPane tabbedPane;

	public NewToolGroupDialog( Component parent, List<String> existingProfileNames ) {
		super(parent);
		this.fExistingNames = existingProfileNames;
		buildDialog();
		setTitle(getDialogTitle());
	}

	@Override
	protected JComponent createInputPane() {

		tabbedPane = IBISComponentFactory.createTabbedPane(JTabbedPane.TOP, JTabbedPane.VERTICAL).withName("Comments");
		tabbedPane.setBorder(INPUT_PANE_BORDER);

		// Order matters: German becomes tab 0 and English tab 1, the indices used by
		// focusGermanProfileName and focusEnglishProfileName.
		addGermanTab(tabbedPane);
		addEnglishTab(tabbedPane);

		return tabbedPane;
	}

	private void addGermanTab(IBISJTabbedPane tabPane) {
		Locale languageLocale = new Locale("de");
		fTxtGerman = IBISComponentFactory.createTextField(30).withName("ProfileNameGerman");
		fTxtGerman.setComponentOrientation(ComponentOrientation.getOrientation(languageLocale));
		// The tab title is the language's name in the default locale, for example "German" under
		// an English default.
		tabPane.addTab(languageLocale.getDisplayLanguage(), null,  fTxtGerman);
	}

	private void addEnglishTab(IBISJTabbedPane tabPane) {
		Locale languageLocale = new Locale("en");
		fTxtEnglish = IBISComponentFactory.createTextField(30).withName("ProfileNameEnglish");
		fTxtEnglish.setComponentOrientation(ComponentOrientation.getOrientation(languageLocale));
		tabPane.addTab(languageLocale.getDisplayLanguage(), null, fTxtEnglish);
	}
	
	
	@Override
	public String getComponentName() {
		return "NewToolGroup";
	}

	@Override
	protected String getDialogTitle() {
		return getLangString( "NewToolGroupDialog.Title" );
	}

	@Override
	protected String getDialogDescription() {
		return null;
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		// It also switches to the German tab, so the returned field is visible when it takes
		// focus.
		focusGermanProfileName();
		return fTxtGerman;
	}

	@Override
	protected boolean validateDialog() {

		// Checks run in order German, English, then duplicate, and the first failure stops
		// validation with focus on that field.
		if (!isGermanValueSet()) {
			focusGermanProfileName();
			IBISMessage.getInstance().showError( this, getLangString( "NewToolGroupDialog.Error.GroupNameNotSet" ) );
			return false;
		}

		if (!isEnglishValueSet()) {
			focusEnglishProfileName();
			IBISMessage.getInstance().showError( this, getLangString( "NewToolGroupDialog.Error.GroupNameNotSet" ) );
			return false;
		}

		// Only the English name is checked for duplicates; for example, "Tools" is rejected when
		// the list holds "tools".
		if ( existsGroupName(getEnglishName()) ) {
			IBISMessage.getInstance().showError( this, getLangString( "NewToolGroupDialog.Error.GroupNameAlreadyExists", new String[]{getEnglishName()} ) );
			focusEnglishProfileName();
			return false;
		}

		return true;
	}

	private boolean isEnglishValueSet() {
		return StringUtil.isSet(fTxtEnglish.getText());
	}

	private boolean isGermanValueSet() {
		return StringUtil.isSet(fTxtGerman.getText());
	}

	/**
	 * determine if a group exists with the given name
	 * 
	 * @param groupName
	 * @return
	 */
	private boolean existsGroupName( String groupName ) {
		// This is a linear scan with equalsIgnoreCase, so it returns true on the first
		// case-insensitive match.
		for( String existingName : fExistingNames ) {
			if (groupName.equalsIgnoreCase( existingName )) {
				return true;
			}
		}
		return false;
	}

	private void focusGermanProfileName() {
		tabbedPane.setSelectedIndex(0);
		ComponentUtils.requestFocus(fTxtGerman);
	}

	void focusEnglishProfileName() {
		tabbedPane.setSelectedIndex(1);
		ComponentUtils.requestFocus(fTxtEnglish);
	}

	String getGermanProfileName() {
		return fTxtGerman.getText();
	}

	void setGermanProfileName(String name) {
		// Values that StringUtil does not count as set are ignored, so a language missing from the
		// input map leaves that field's current text unchanged.
		if (StringUtil.isSet(name)) {
			fTxtGerman.setText(name);
		}
	}

	public String getEnglishName() {
		return fTxtEnglish.getText();
	}

	void setEnglishProfileName(String name) {
		if (StringUtil.isSet(name)) {
			fTxtEnglish.setText(name);
		}
	}

	/**
	 * Both keys are always present with the raw field text; the capacity of 2 matches the two
	 * entries.
	 */
	public Hashtable<String, String> getLanguageNames() {
		Hashtable<String, String> profileNames = new Hashtable<String, String>(2);
		profileNames.put("de", getGermanProfileName());
		profileNames.put("en", getEnglishName());

		return profileNames;
	}



}

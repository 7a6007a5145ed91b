/*
 * Asks for a new application profile name and checks it when the dialog is confirmed. If standard
 * profile names remain that no existing profile uses, the input is an editable combo box offering
 * them after an empty first item; otherwise it is a plain text field. validateDialog rejects, in
 * order, an unset name, a name used by an existing profile (ignoring case), a name over 200
 * characters, and a name with a character outside the allowed set, each time showing an error and
 * refocusing the input. getProfileName reads whichever component was built.
 */
package com.velnonex.ibis.configuration.profiles.application.dialogs;

import com.velnonex.ibis.configuration.profiles.application.ApplicationProfile;
import com.velnonex.ibis.configuration.profiles.application.ApplicationProfileHelper;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ProfileNameDialog extends AbstractDialog {
	/**
	 * Holds either an IBISJComboBox or an IBISJTextField, chosen in createInputPane;
	 * getProfileName casts according to the actual type.
	 */
	private JComponent fTxtProfileName;
	/**
	 * Existing profiles, compared by name ignoring case in isProfileNameUsed.
	 */
	private List<ApplicationProfile> fAvailableProfiles;
	/**
	 * Instantiates a new profile name dialog.
	 *
	 * @param frameOwner
	 *            the frame owner
	 * @param availableProfiles
	 *            the already existing profiles
	 */
	public ProfileNameDialog(Component frameOwner, List<ApplicationProfile> availableProfiles) {
		super(frameOwner);
		// Must be set before anything calls createInputPane, because getStandardProfileNames reads
		// it through isProfileNameUsed.
		fAvailableProfiles = availableProfiles;
		buildDialog();
		setSize(new Dimension(400, 200));
		setTitle(getDialogTitle());
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createInputPane()
	 */
	@Override
	protected JComponent createInputPane() {
		JPanel panel = new JPanel(new PropertyLayout(5, 5));
		panel.setBorder(INPUT_PANE_BORDER);

		List<String> profileNameList = getStandardProfileNames();
		
		// With no unused standard name left there is nothing to offer, so a free text field is
		// used instead of a combo box.
		if (profileNameList.isEmpty()) {
			IBISJTextField txtProfileName = IBISComponentFactory.createTextField("").withName("ProfileName");
			txtProfileName.setEditable(true);
			fTxtProfileName = txtProfileName;
		} else {
			// Puts an empty choice in front of the standard names, so the user is not tied to one
			// of them.
			profileNameList.add(0, "");
			IBISJComboBox<String> cmbProfileName = (IBISJComboBox) IBISComponentFactory.createComboBox(profileNameList).withName("ProfileName");
			cmbProfileName.setEditable(true);
			fTxtProfileName = cmbProfileName;
		}

		panel.add(new JLabel(getLangString("Repository.RenameDirectory.dialog.newName")));
		panel.add(fTxtProfileName);

		return panel;
	}

	/**
	 * Gets the standard profile names that are not used by an existing profile yet.
	 *
	 * @return the unused standard profile names
	 */
	private List<String> getStandardProfileNames() {
		List<String> standardList = ApplicationProfileHelper.getStandardProfileNameList();
		List<String> removeList = new ArrayList<String>();
		for (String standardProfileName : standardList) {
			// Names are collected here and removed after the loop, since removing from the list
			// inside this for-each loop would typically throw ConcurrentModificationException.
			if(isProfileNameUsed(standardProfileName)){
				removeList.add(standardProfileName);
			}
		}
		for (String remove : removeList) {
			standardList.remove(remove);
		}
		return standardList;
	}


	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogDescription()
	 */
	@Override
	protected String getDialogDescription() {
		return getLangString("ApplicationProfile.Dialog.New.Description");
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogTitle()
	 */
	@Override
	protected String getDialogTitle() {
		return getLangString("ApplicationProfile.Dialog.New.Title");
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getFirstFocusComponent()
	 */
	@Override
	protected JComponent getFirstFocusComponent() {
		return fTxtProfileName;
	}

	/**
	 * Gets the profile name.
	 *
	 * @return the profile name
	 */
	public String getProfileName() {
		if (fTxtProfileName instanceof IBISJComboBox) {
			return (String) ((IBISJComboBox) fTxtProfileName).getSelectedItem();
		} else {
			return ((IBISJTextField) fTxtProfileName).getText();
		}
	}

	/**
	 * Checks if is profile name used.
	 *
	 * @param newProfileName
	 *            the new profile name
	 * @return true, if is profile name used
	 */
	private boolean isProfileNameUsed(String newProfileName) {
		// An unset name counts as unused here; validateDialog reports it separately with its own
		// message.
		if (StringUtil.isNotSet(newProfileName)) {
			return false;
		}
		
		for (ApplicationProfile profile : fAvailableProfiles) {
			// Ignoring case means "Test" is rejected when a profile named "test" exists.
			if (newProfileName.equalsIgnoreCase(profile.getName())) {
				return true;
			}
		}

		return false;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#validateDialog()
	 */
	@Override
	protected boolean validateDialog() {
		// Only the first failing check is reported; each one shows an error, refocuses the input
		// and keeps the dialog open by returning false.
		if (StringUtil.isNotSet(getProfileName())) {
			IBISMessage.getInstance().showError(this, getLangString("ApplicationProfile.Dialog.New.Error.NoName"));
			ComponentUtils.requestFocus(fTxtProfileName);
			return false;
		} else if (isProfileNameUsed(getProfileName())) {
			IBISMessage.getInstance().showError(this, getLangString("ApplicationProfile.Dialog.New.Error.NameUsed"));
			ComponentUtils.requestFocus(fTxtProfileName);
			return false;
		}

		String name = getProfileName();
		int MAX_NAME_LENGTH = 200;

		// A 201-character name fails here, and 200 is passed as the message parameter.
		if (name.length() > MAX_NAME_LENGTH) {
			IBISMessage.getInstance().showError(
					this,
					getLangString("ApplicationProfile.Dialog.New.Error.NameTooLong",
							new String[] { String.valueOf(MAX_NAME_LENGTH) }));
			ComponentUtils.requestFocus(fTxtProfileName);
			return false;
		}

        // a match means the name contains a character outside the allowed set
        boolean isCorrect = !(IBISRegExp.match("/[^-_+a-zA-Z0-9\u00f6\u00e4\u00fc\u00df\u00c4\u00dc\u00d6\\. ]/i", name) ^ false);
        // XOR with false leaves the match result unchanged, so isCorrect is just the negated
        // match: "Profil 1" passes, while "a/b" fails on the slash.
        if (!isCorrect) {
            IBISMessage.getInstance().showError(this, getLangString("LimitedIdentifierString"));
            ComponentUtils.requestFocus(fTxtProfileName);
            return false;
        }
        
		
		// All four checks passed, so the name is accepted.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.IVisualComponent#getComponentName()
	 */
	@Override
	public String getComponentName() {
		return "ProfileName";
	}
}

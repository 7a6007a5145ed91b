/*
 * Wizard page that collects IS credentials: either a static login name and password, or an alias
 * picked through ChooseAliasPanel. Two grouped radio buttons switch between the modes, and a
 * shared listener enables the fields of the chosen mode. setFields loads from the IsAliasSelected,
 * Alias, Login and Password properties and writes the selection and alias text straight back.
 * savePanel stores all of these and clears file connector keys unless the role is an output
 * listener that is not medium. That is also the only case routed on to ISConnectorOutputFilePanel.
 */
package com.velnonex.ibis.plugins.inubitis;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.ChooseAliasPanel;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.TextProperty;

import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;

public class ISConnectorLoginPanel extends ModuleEditorWizardBasePanel {

	private IBISJTextField loginNameText;
	private IBISJPasswordField passwordText;
	private IBISJRadioButton requireStaticLoginDataRB;
	private IBISJRadioButton requireAliasAuthenticationRB;
	private IBISJTextField aliasTextbox;
	private BrowsableTextComponent aliasBrowsableTextComponent;
	
	/**
	 * In static mode, a login equal to this value in any letter case is rejected.
	 */
	private static final String ADMIN = "Admin";
	private static final String WARNING = "Warning";
	private static final String ALIAS = "Alias";

	public ISConnectorLoginPanel() {
		setTitle(getLangString("ISLoginPanel.Title"));
		setDescription(getLangString("ISLoginText"));
	}

	@Override
	public void initializePanel() {
        JPanel wizardPanel = new JPanel();
        wizardPanel.setLayout(new BoxLayout(wizardPanel, BoxLayout.Y_AXIS));
        wizardPanel.add(createSettingsPanel());
        add(wizardPanel);
	}

	private JPanel createSettingsPanel() {

	    loginNameText = IBISComponentFactory.createTextField().withName("LoginName");
		this.loginNameText.setHint(this.getLangString("HintUserNameNotSet"));
		this.loginNameText.setMandatory(true);
		
		passwordText = IBISComponentFactory.createPasswordField().withName("Password1");
		this.passwordText.setDefaultHint();
		this.passwordText.setMandatory(true);
		
        // RadioButtons
	    ButtonGroup radioButtonGroup = new ButtonGroup();
        requireStaticLoginDataRB = IBISComponentFactory.createRadioButton(BasePanel.getLangString(
                "UseStaticLogin")).withName(
                "RequireStaticLoginData");
        requireAliasAuthenticationRB = IBISComponentFactory.createRadioButton(BasePanel.getLangString(
                "UseAlias")).withName(
                "requireAliasAuthentication");
        radioButtonGroup.add(requireStaticLoginDataRB);
        radioButtonGroup.add(requireAliasAuthenticationRB);
        // This selection happens before the listener is attached, so it does not run the toggle;
        // the alias controls keep ChooseAliasPanel's initial state until a button changes.
        requireStaticLoginDataRB.setSelected(true);
        requireStaticLoginDataRB.setEnabled(true);
        requireAliasAuthenticationRB.setEnabled(true);
        
        // Alias Panel
        ItemListener radioButtonListener = e -> {
        	// Runs for both buttons, including deselection events, and recomputes every control
        	// from the alias button alone, so the order of events does not change the result.
        	loginNameText.setEnabled(!requireAliasAuthenticationRB.isSelected());
            passwordText.setEnabled(!requireAliasAuthenticationRB.isSelected());
            aliasTextbox.setEnabled(requireAliasAuthenticationRB.isSelected());
            aliasTextbox.setEditable(requireAliasAuthenticationRB.isSelected());
            aliasBrowsableTextComponent.getBrowseButton().setEnabled(requireAliasAuthenticationRB.isSelected());
        };
        requireStaticLoginDataRB.addItemListener(radioButtonListener);
        requireAliasAuthenticationRB.addItemListener(radioButtonListener);

        DialogGroupPanel panel = new DialogGroupPanel(getLangString("ISLoginSettingsGroupTitle"));
        panel.addAsRow(requireStaticLoginDataRB);
        panel.addAsRow("ISLoginName", this.loginNameText);
        panel.addAsRow("ISPassword", this.passwordText);
        panel.addAsRow(requireAliasAuthenticationRB);
        // Building the alias panel assigns aliasTextbox and aliasBrowsableTextComponent, which the
        // listener reads only when it is triggered later.
        panel.addAsRow(buildAliasAuthenticationPanel());
        return panel;
	}

	private JPanel buildAliasAuthenticationPanel() {
		ChooseAliasPanel aliasAuthenticationPanel = new ChooseAliasPanel();
		// Both controls are taken from ChooseAliasPanel so that the toggle, validation and saving
		// can reach them.
		this.aliasTextbox = aliasAuthenticationPanel.getAliasTextBox();
		this.aliasBrowsableTextComponent = aliasAuthenticationPanel.getAliasSelection();
		return aliasAuthenticationPanel;
    }

	@Override
	public void prepareComponents() {
	}

	@Override
	public WizardErrors validatePanel() {
		WizardErrors errors = new WizardErrors();

		final String login = this.loginNameText.getText().trim();
		final boolean missingLogin = login.isEmpty();
		// An empty char array counts as missing. Unlike the login, the password is not trimmed, so
		// a single space passes.
		final boolean missingPassword = this.passwordText.getPassword().length == 0;
		// At most one error is added. Alias mode checks only the alias text. Static mode takes the
		// first matching case in this order: both missing, login missing, login "Admin", password
		// missing. For example, login "admin" with an empty password reports the admin
		// restriction, not the missing password.
		if (this.requireAliasAuthenticationRB.isSelected()) {
			// The alias is not trimmed, so an alias of only spaces passes.
			if (this.aliasTextbox.getText().length() == 0) {
				errors.setTitle(getLangString(WARNING));
				errors.addError(getLangString("ISAliasLoginMustBeSet"), this.aliasTextbox);
			}
		} else {
			if (missingLogin && missingPassword) {
				errors.setTitle(getLangString(WARNING));
				errors.addError(getLangString("ISPwdLoginMustBeSet"), this.loginNameText);
			} else if (missingLogin) {
				errors.setTitle(getLangString(WARNING));
				errors.addError(getLangString("ISLoginMustBeSet"), this.loginNameText);
			} else if (login.equalsIgnoreCase(ADMIN)) {
				errors.setTitle(getLangString(WARNING));
				errors.addError(getLangString("UsernameAdminRestriction"), this.loginNameText);
			} else if (missingPassword) {
				errors.setTitle(getLangString(WARNING));
				errors.addError(getLangString("ISPwdMustBeSet"), this.passwordText);
			}
		}
		// When every check passes, the returned object holds no errors and no title.
		return errors;
	}

	@Override
	public void prepareElementsForModeEdit() {
		setFields();
	}

	@Override
	public void prepareElementsForModeView() {
		setFields();
	}

	private void setFields() {
		// When IsAliasSelected is true, the static fields are disabled and only the alias is
		// loaded, so the login and password fields keep their contents. Otherwise Login and
		// Password are loaded, defaulting to empty.
		if(getModel().getBoolProperty("IsAliasSelected")) {
			this.loginNameText.setEnabled(false);
			this.passwordText.setEnabled(false);
			this.requireAliasAuthenticationRB.setSelected(true);
			this.requireStaticLoginDataRB.setSelected(false);
			this.aliasTextbox.setText(getModel().getProperty(ALIAS, ""));
			this.aliasTextbox.setEditable(requireAliasAuthenticationRB.isSelected());
		} else {
			this.requireAliasAuthenticationRB.setSelected(false);
			this.requireStaticLoginDataRB.setSelected(true);
			this.loginNameText.setText(getModel().getProperty(ISConnectorConstants.LOGIN, ""));
			this.passwordText.setText(getModel().getProperty(ISConnectorConstants.PWD, ""));
		}
		
		// Writes the loaded state back to the model, so just opening the panel in either mode
		// stores IsAliasSelected and the current alias text.
		getModel().setProperty("IsAliasSelected", this.requireAliasAuthenticationRB.isSelected());
		getModel().setProperty(new TextProperty(ALIAS, this.aliasTextbox.getText()));
	}

	@Override
	public void savePanel() {
		getModel().setProperty(ISConnectorConstants.LOGIN, this.loginNameText.getText());
		// The password is stored as a PasswordProperty built from the char array. Login, password
		// and alias are all saved, whichever radio button is selected.
		getModel().setProperty(new PasswordProperty(ISConnectorConstants.PWD, this.passwordText.getPassword()));
		getModel().setProperty("IsAliasSelected", this.requireAliasAuthenticationRB.isSelected());
		getModel().setProperty(new TextProperty(ALIAS, this.aliasTextbox.getText()));
		// File connector keys survive only for an output listener that is not medium, which is the
		// same case setNextPanel sends on to the file panel.
		if(!getModel().isOutputConnector() || !getModel().isListenerConnector() || getModel().isMediumConnector())
			ISConnectorBaseFilePanel.cleanFCProperties(getModel());
	}

	@Override
	public void setNextPanel() {
        // Only an output listener that is not medium continues to ISConnectorOutputFilePanel;
        // every other role gets an empty successor.
        if (this.getModel().isOutputConnector() && this.getModel().isListenerConnector() && !this.getModel().isMediumConnector())
        	// Output File Connector requires File Connector Panel
            this.getSequenceManager().setNext(getClass().getName(), ISConnectorOutputFilePanel.class.getName());
        else 
			this.getSequenceManager().setNext(getClass().getName(), "");
    }
}

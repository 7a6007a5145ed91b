/*
 * Wizard page for editing a JCA connector's settings: the connection factory lookup name, optional
 * authentication (ConnectionSpec class, user name, password) and a results-only output flag.
 * initializePanel builds the field groups; every field stays null until then, so the prepare, set,
 * save and validate methods depend on it having run first. In edit and view mode setFields copies
 * model properties into the fields, savePanel writes them back, and validatePanel reports missing
 * mandatory values. The property key constants are also read by JCAConnector at runtime, so each
 * constant ties this page to the stored configuration.
 */
package com.velnonex.ibis.plugins.jca;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.reflection.ui.dialogs.search.ClassSearchListDialog;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class JCAConnectorPanel extends ConnectorWizardBasePanel {


	/**
	 * Changing one of these key values changes which stored property both this page and
	 * JCAConnector read, so configurations saved under the old key are no longer found.
	 */
	public static final String PROPERTY_KEY_CONNECTION_FACTORY_NAME = "ConnectionFactoryName";
	public static final String PROPERTY_KEY_CONNECTION_SPEC_NAME = "ConnectionSpecName";
	public static final String PROPERTY_KEY_AUTH_USERNAME = "UserLoginName";
	public static final String PROPERTY_KEY_AUTH_USER_PASSWORD = "Password";
	public static final String PROPERTY_KEY_RESULTS_ONLY = "results_only";

	private IBISJTextField connectionFactoryText = null;

	private IBISJTextField connectionSpecText = null;

	private IBISJTextField userNameText = null;

	private IBISJCheckBox userLoginBox = null;
	private IBISJCheckBox cbResultsOnly = null;

	private IBISJPasswordField userPasswordText = null;

	private CheckBoxedGroupPanel authenticationPanel;

	public JCAConnectorPanel()
	{
		this.setTitle(JCAConnectorClient.getLangString("JCAConnectorDialogTitle"));
	}

	@Override
	public String getDescription() {
		return JCAConnectorClient.getLangString("JCAConnectorDialogDescription");
	}

	/**
	 * creates the panel for settings for optional authentication methods
	 * 
	 * @return {@link JPanel}
	 */
	private JPanel createAuthConfigPanel()
	{
		// The anonymous subclass only overrides the component name; the group's own check box
		// becomes userLoginBox below.
		authenticationPanel = new CheckBoxedGroupPanel(JCAConnectorClient.getLangString("JCAConnectorPanelLoginUser"))
		{

			@Override
			public String getComponentName()
			{
				return "Authentication";
			}
		};

		userLoginBox = authenticationPanel.getCheckBox();
		// Fires when the selection changes, including a programmatic change from setSelected in
		// setFields, so the enabled and mandatory state of the fields follows the check box.
		userLoginBox.addItemListener(new ItemListener()
		{

			@Override
			public void itemStateChanged(ItemEvent e)
			{
				updateAuthenticationPanel();
			}
		});

		JLabel lblConnectionSpec = new JLabel(JCAConnectorClient.getLangString("JCAConnectorPanelConnectionSpec"));
		connectionSpecText = IBISComponentFactory.createTextField().withName("ConnectionSpec");
		connectionSpecText.setHint(getLangString("HintClassNameMissing"));
		BrowsableTextComponent comp = new BrowsableTextComponent(connectionSpecText,
				getLangString("JCAConnectorPanel.BtnChooseClassDescription"), new AbstractToolsetAction()
				{
					@Override
					public void perform(ActionEvent event) throws VelnonexException {
						// The interface name passed here narrows the class search to
						// ConnectionSpec implementations.
						showClassSelectionDialog(connectionSpecText, "javax.resource.cci.ConnectionSpec");
					}
				});

		JLabel lblUserName = new JLabel(JCAConnectorClient.getLangString("JCAConnectorPanelUserName") + ":");

		userNameText = IBISComponentFactory.createTextField().withName("UserName");
		userNameText.setHint(getLangString("HintUserNameNotSet"));
		// The user name and password fields start disabled; updateAuthenticationPanel, run from
		// prepareComponents and the listener, sets their state from the check box.
		userNameText.setEnabled(false);

		JLabel lblPassword = new JLabel(JCAConnectorClient.getLangString("JCAConnectorPanelUserPassword") + ":");
		userPasswordText = IBISComponentFactory.createPasswordField().withName("UserPassword");
		userPasswordText.setDefaultHint();
		userPasswordText.setEnabled(false);

		// Rows appear in this order inside the check-boxed group: ConnectionSpec, user name,
		// password.
		authenticationPanel.addAsRow(lblConnectionSpec, comp);
		authenticationPanel.addAsRow(lblUserName, userNameText);
		authenticationPanel.addAsRow(lblPassword, userPasswordText);
		return authenticationPanel;
	}

	/**
	 * enables or disables the authentication fields according to the check box and marks them mandatory when selected
	 */
	void updateAuthenticationPanel() {
		authenticationPanel.setContentEnabledOrDisabled();

		// Only the ConnectionSpec and the user name become mandatory; the password is never marked
		// mandatory, which matches the checks in validatePanel.
		connectionSpecText.setMandatory(userLoginBox.isSelected());
		userNameText.setMandatory(userLoginBox.isSelected());
	}

	/**
	 * creates the generic panel with the global connection factory parameters
	 * 
	 * @return {@link JPanel}
	 */
	private JPanel createGeneralPanel()
	{

		// Wrapping the text field in a BorderLayout panel at CENTER lets it stretch across the
		// width of the row.
		JPanel connFactoryPanel = new JPanel(new BorderLayout(5, 5));
		connectionFactoryText = IBISComponentFactory.createTextField().withName("ConnectionFactory");
		connectionFactoryText.setHint(getLangString("HintLookupNameMissing"));
		connectionFactoryText.setMandatory(true);
		connFactoryPanel.add(connectionFactoryText, BorderLayout.CENTER);

		DialogGroupPanel panel = new DialogGroupPanel(JCAConnectorClient.getLangString("JCAConnectorPanelGeneralTitle"));

		panel.addAsRow(new JLabel(JCAConnectorClient.getLangString("JCAConnectorPanelConnectionFactory") + ":"), connFactoryPanel);
		return panel;
	}

	/**
	 * method will trigger a class search list-dialog to be shown and will update specified textfield when the result was picked.
	 */
	private void showClassSelectionDialog(IBISJTextField textField, String interfaceName) {
		ClassSearchListDialog dialog = new ClassSearchListDialog(this);
		dialog.prepareComponent(interfaceName);
		dialog.setVisible(true);

		if (!dialog.isCanceled()) {
			String selectedEntry = ((String) dialog.getSelectedValue());
			// The selected entry is expected as "SimpleName - package", for example "MySpec -
			// com.example.spec", which splits into ["MySpec", "com.example.spec"] and yields
			// "com.example.spec.MySpec".
			String[] classNameSplit = selectedEntry.split(" - ");
			String result = classNameSplit[1] + "." + classNameSplit[0];
			textField.setText(result);
		}
	}

	@Override
	public void initializePanel() {
		// Groups are stacked in this order: general settings, authentication, connection test,
		// output options.
		JPanel wizardPanel = new JPanel(new RowLayout());
		wizardPanel.add(createGeneralPanel());
		wizardPanel.add(createAuthConfigPanel());
		wizardPanel.add(new TestConnectionPanel(this));
		wizardPanel.add(createOutputConfigPanel());
		addScrollable(wizardPanel);

	}
	
	private JPanel createOutputConfigPanel() {
	    DialogGroupPanel panel = new DialogGroupPanel(JCAConnectorClient.getLangString("JCAConnector.OutputOption"));
	    cbResultsOnly = IBISComponentFactory.createCheckBox(JCAConnectorClient.getLangString("JCAConnector.ResultsOnly")).withName("ResultsOnly");
	    panel.addAsRow(cbResultsOnly);
	    return panel;
	}

	@Override
	public void prepareComponents() {
		// Applies the initial check box state to the authentication fields once the components
		// exist.
		updateAuthenticationPanel();
	}

	@Override
	public void prepareElementsForModeEdit() {
		super.prepareElementsForModeEdit();
		// The base class prepares the mode first, then the fields are filled from the model.
		setFields();
	}

	@Override
	public void prepareElementsForModeView() {
		super.prepareElementsForModeView();
		setFields();
	}

	private void setFields() {
		connectionFactoryText.setText(getModel().getProperty(PROPERTY_KEY_CONNECTION_FACTORY_NAME, ""));
		// No separate flag is stored for authentication; the box counts as checked exactly when
		// the user name property exists, which savePanel guarantees by removing that property when
		// the box is cleared.
		userLoginBox.setSelected(getModel().containsProperty(PROPERTY_KEY_AUTH_USERNAME));
		userNameText.setText(getModel().getProperty(PROPERTY_KEY_AUTH_USERNAME, ""));
		userPasswordText.setText(getModel().getProperty(PROPERTY_KEY_AUTH_USER_PASSWORD, ""));
		connectionSpecText.setText(getModel().getProperty(PROPERTY_KEY_CONNECTION_SPEC_NAME,""));
		// A missing results_only property reads as false.
		cbResultsOnly.setSelected(getModel().getBoolProperty(PROPERTY_KEY_RESULTS_ONLY, false));
	}

	@Override
	public void savePanel()
	{
		getModel().setProperty(PROPERTY_KEY_CONNECTION_FACTORY_NAME, connectionFactoryText.getText());
		// When authentication is off the three properties are removed rather than blanked, so a
		// later setFields finds no user name and leaves the box unchecked.
		if (userLoginBox.isSelected()) {
			getModel().setProperty(PROPERTY_KEY_CONNECTION_SPEC_NAME, connectionSpecText.getText());
			getModel().setProperty(PROPERTY_KEY_AUTH_USERNAME, userNameText.getText());
			// The password is stored as a PasswordProperty built from the field's password value,
			// not as a plain text property.
			getModel().setProperty(new PasswordProperty(PROPERTY_KEY_AUTH_USER_PASSWORD, userPasswordText.getPassword()));
		} else {
			getModel().removeProperty(PROPERTY_KEY_CONNECTION_SPEC_NAME);
			getModel().removeProperty(PROPERTY_KEY_AUTH_USERNAME);
			getModel().removeProperty(PROPERTY_KEY_AUTH_USER_PASSWORD);
		}
		// results_only is always written, true or false, whether or not authentication is on.
		getModel().setProperty(PROPERTY_KEY_RESULTS_ONLY, cbResultsOnly.isSelected());

	}

	@Override
	public WizardErrors validatePanel() {
		// Each missing value adds one error tied to its field so the wizard can point at it; when
		// nothing is missing the collection holds no errors.
		WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

		// required connector settings missing -> force user to set values
		if (StringUtil.isNotSet(connectionFactoryText.getText())) {
			errors.addError(JCAConnectorClient.getLangString("JCAConnectorPanel.Error.ConnectionFactoryName"), connectionFactoryText);
		}

		// The ConnectionSpec and user name are only required while authentication is checked; the
		// password is never checked.
		if (userLoginBox.isSelected()) {
			if (StringUtil.isNotSet(connectionSpecText.getText())) {
				errors.addError(JCAConnectorClient.getLangString("JCAConnectorPanel.Error.ConnectionSpecName"), connectionSpecText);
			}

			if (StringUtil.isNotSet(userNameText.getText())) {
				errors.addError(JCAConnectorClient.getLangString("JCAConnectorPanel.Error.UserName"), userNameText);
			}
		}

		return errors;
	}

	@Override
	public TestCase getTestCase() {
		return new TestCase(this) {
			@Override
			public void runTest() throws Exception {
				// Only the factory name is checked before testing; when it is empty the test shows
				// an error and moves the focus to that field instead of contacting the client.
				if (StringUtil.isNotSet(connectionFactoryText.getText())) {
					// some parameter of the generic settings is missing
					IBISMessage.getInstance().showError(JCAConnectorPanel.this,
							JCAConnectorClient.getLangString("JCAConnectorPanel.Error.ConnectionFactoryName"));
					ComponentUtils.requestFocus(connectionFactoryText);
				} else {
					// test with the current settings of the panel
					I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
					// perform connection test
					// CHECKSTYLE:OFF
					client.testConnection(CurrentUser.getName(), "JCA Connector", JCAConnectorPanel.this.getModel().saveToString());
					// CHECKSTYLE:ON
				}
			}
		};
	}

}

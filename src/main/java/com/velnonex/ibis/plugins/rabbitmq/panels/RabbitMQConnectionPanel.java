/*
 * Wizard step that collects the settings for a RabbitMQ connector: server URL, port, virtual host,
 * an encryption flag, either a static login or an alias, and the SSL trust store and client key
 * store. initializePanel builds the components and stores them in fields, and prepareComponents
 * then fills them from the ModulePropertyHandler model through setFields and setKeyStoreValues.
 * The components must exist before they are filled. The SSL state is held in plain fields and is
 * not shown in any component; showSSLDialog, setKeyStoreValues and the two save helpers share it.
 * validatePanel checks the input, savePanel writes everything back to the model, and the test case
 * sends the serialized model to the client for a connection test.
 */
package com.velnonex.ibis.plugins.rabbitmq.panels;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.security.SSLConfigDialog;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.SSLConnectionData;
import com.velnonex.ibis.plugins.ChooseAliasPanel;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.TextProperty;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ItemListener;
import java.security.KeyStore;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;

public class RabbitMQConnectionPanel extends ConnectorWizardBasePanel{

	/**
	 * Column width given to the vhost, login and password fields; the URL field is created with
	 * the factory's default width.
	 */
	private static final int FIELD_WIDTH = 20;
	
	/* ui components */
	private IBISJTextField loginTextField;
	private IBISJPasswordField passwordTextField;
	private IBISJTextField urlTextField;
	private IBISJSpinner portSpinner;
	private IBISJTextField vHostTextField;
	private IBISJCheckBox ckbEnableEncryption;
	
	/* ssl components */
	private boolean isServerAuthentication;
	/**
	 * Kept only in memory as a KeyStore; in the model it is stored as an encoded string under
	 * SSLKeyStore.
	 */
	private transient KeyStore trustStore;
	/**
	 * Client key store, which is set only from the model in setKeyStoreValues and never by the SSL
	 * dialog; saveClientAuthenticationToModel writes it back.
	 */
	private transient KeyStore keyStore;
	private String keyStorePassword;
	
	/* alias components */
	private IBISJRadioButton requireStaticLoginDataRB;
	private IBISJRadioButton requireAliasAuthenticationRB;
	private IBISJTextField aliasTextbox;
	private BrowsableTextComponent aliasBrowsableTextComponent;
	
	
	/**
	 * When set while server authentication is on, the alias takes precedence over trustStore on
	 * save, even if a trust store is also held.
	 */
	private String trustStoreAlias;
	/**
	 * Values used in this code are "keyFile" for an encoded store and "aliasText" for an alias;
	 * the value is written as SSLServerAuthOption.
	 */
	private String serverAuthOption;
	
	/**
	 * Only the title is set here; the components are created later in initializePanel.
	 */
	public RabbitMQConnectionPanel() {
		setTitle(getLangString("RabbitMQConnectionDialogTitle"));
		
	}

	@Override
	public String getDescription() {
		return getLangString("RabbitMQConnectionDialogMessage");
	}
	
	@Override
	protected void initializePanel() {
		DialogPanel panel = new DialogPanel();
		panel.addAsRow(createBaseConfigPanel());
		panel.addAsRow(createAuthConfigPanel());
		TestConnectionPanel testConnectionPanel = new TestConnectionPanel(this);
		panel.addAsRow(testConnectionPanel);
		
		addScrollable(panel);
	}
	
	@Override
	protected void prepareComponents() {
		// setFields uses the component fields directly, so initializePanel must already have
		// created them.
		setFields();
	}
	
	@Override
	public WizardErrors validatePanel() {
		// Each check adds its own error, so a single validation can report several missing inputs
		// at once.
		WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
		
		if (StringUtil.isNotSet(urlTextField.getText())){
			errors.addError(getLangString("RabbitMQConnectionPanel.Error.URLMissing"), urlTextField);
		}
		// Login and password are required only when static login is chosen; the alias is required
		// only when alias authentication is chosen.
		if (StringUtil.isNotSet(loginTextField.getText()) && !requireAliasAuthenticationRB.isSelected()){
			errors.addError(getLangString("RabbitMQConnectionPanel.Error.LoginMissing"), loginTextField);
		}
		// The password is read as a char array; an empty array becomes "" and counts as missing.
		if (StringUtil.isNotSet(new String(passwordTextField.getPassword())) && !requireAliasAuthenticationRB.isSelected()){
			errors.addError(getLangString("RabbitMQConnectionPanel.Error.PasswordMissing"), passwordTextField);
		}
		if (requireAliasAuthenticationRB.isSelected() && StringUtil.isNotSet(aliasTextbox.getText())){
			errors.addError(getLangString("RabbitMQConnectionPanel.Error.AliasMissing"), aliasTextbox);
		}
		
		return errors;
	}
	
	
	@Override
	public void savePanel() {
		// Login, password and alias are all written whatever the chosen mode; IsAliasSelected
		// records which of them applies.
		ModulePropertyHandler model = getModel();
		model.setProperty("URL",
				urlTextField.getText().trim());
		// The spinner value is cast to Integer, so the spinner is expected to hold Integer values.
		model.setProperty("Port", ((Integer) portSpinner.getValue()).intValue());
		model.setProperty("Encryption", ckbEnableEncryption.isSelected());
		model.setProperty("VHost", vHostTextField.getText().trim());
		model.setProperty("Login",
				loginTextField.getText().trim());
		model.setProperty(
				new PasswordProperty("Password", passwordTextField.getPassword()));
		model.setProperty("IsAliasSelected", requireAliasAuthenticationRB.isSelected());
		model.setProperty(new TextProperty("Alias", aliasTextbox.getText()));
		// The SSL properties are written last, from the fields set by the SSL dialog or by
		// setKeyStoreValues.
		saveServerAuthenticationToModel(model);
		saveClientAuthenticationToModel(model);
	}
	

	
	/**
	 * Stores either the encoded trust store or the trust store alias in the model.
	 * @param model the module properties to write to
	 */
	private void saveServerAuthenticationToModel(ModulePropertyHandler model) {
		
		// There are three outcomes: a held store with no alias writes the encoded store; an alias
		// writes only the alias; otherwise all three SSL properties are removed. For example, with
		// server authentication on, a loaded store and alias "x", the second branch runs and
		// SSLKeyStore is removed.
		if(isServerAuthentication && trustStore != null && StringUtil.isNotSet(trustStoreAlias)) {
			try(FastByteArrayOutputStream os = new FastByteArrayOutputStream()) {
			    // The store is written with a fixed password, and setKeyStoreValues loads it again
			    // with a null password, so that password is not kept in the model.
			    trustStore.store(os, "velnonex".toCharArray());
			    model.setProperty("SSLKeyStore", new String(Encoder.encode(os.getInputStream())));
			    // If no option came from the dialog, the stored file is marked as "keyFile".
			    if(StringUtil.isNotSet(serverAuthOption)) {
			    	serverAuthOption = "keyFile";
			    }
			    model.setProperty("SSLServerAuthOption", serverAuthOption);
			    // Removing the alias leaves the encoded store as the only trust source in the
			    // model.
			    model.removeProperty("SSLTruststoreAlias");
			} catch (Exception e) {
			    // If storing or encoding fails, the error is shown, the properties of this branch
			    // that come after the failing call are not written, and savePanel goes on.
			    IBISMessage.getInstance().showError(this, e);
			}  
		}
		else if(isServerAuthentication && StringUtil.isSet(trustStoreAlias)) {
			
			model.setProperty("SSLTruststoreAlias", trustStoreAlias);
			model.setProperty("SSLServerAuthOption", serverAuthOption);
			model.removeProperty("SSLKeyStore");
			
		}
		else {
			model.removeProperty("SSLKeyStore");
			model.removeProperty("SSLTruststoreAlias");
			model.removeProperty("SSLServerAuthOption");
		}
	}


	/**
	 * Stores the encoded client key store and its password in the model.
	 * @param model the module properties to write to
	 */
	private void saveClientAuthenticationToModel(ModulePropertyHandler model) {
		
		// keyStore is non-null only after setKeyStoreValues has read SSLKeyStoreClientAuth from
		// the model.
		if(keyStore != null) {
			model.setProperty(new PasswordProperty("SSLKeyStoreClientAuthPassword", keyStorePassword));
			try(FastByteArrayOutputStream os = new FastByteArrayOutputStream()) {
				// The store is re-encoded with the same keyStorePassword that was just saved as
				// its password property.
				keyStore.store(os, keyStorePassword.toCharArray());
				model.setProperty("SSLKeyStoreClientAuth", new String(Encoder.encode(os.getInputStream())));
			} catch (Exception e) {
				IBISMessage.getInstance().showError(this, e);
			} 
		}
		else {
			// Without a client store, the store and its password are both removed, so neither is
			// left behind alone.
			model.removeProperty("SSLKeyStoreClientAuth");
			model.removeProperty("SSLKeyStoreClientAuthPassword");
		}
	}
	
	@Override
	public void setNextPanel() {
		// RabbitMQExchangePanel is the next step of the wizard after this one.
		getSequenceManager().setNext(getClass().getName(), RabbitMQExchangePanel.class.getName());
	}
	
	/**
	 * Creates a new IBISJPanel with the base configuration for the connector. 
	 * It contains a server url textfield, port spinner, vhost textfield, ssl button and checkbox
	 * @return a IBISJPanel with the base configuration
	 */
	private IBISJPanel createBaseConfigPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("RabbitMQConnectionDialogTitle"));
		urlTextField = IBISComponentFactory.createTextField().withName("URL");
		urlTextField.setHint(getLangString("HintServerURLMissing"));
		urlTextField.setMandatory(true);
		// 5672 is the standard AMQP port, and setFields uses the same default when the model has
		// no Port.
		portSpinner = IBISComponentFactory.createPortSpinner(5672).withName("Port");
		vHostTextField = IBISComponentFactory.createTextField(FIELD_WIDTH).withName("VHost");
		IBISJPanel sslRowPanel = new IBISJPanel(new BorderLayout(5,5));
		IBISJLabel lblEncryption = new IBISJLabel(getLangString("RabbitMQConnectionPanelEncryptionLabel"));
		ckbEnableEncryption = IBISComponentFactory.createCheckBox().withName("Encryption");
		IBISJButton btnSSL = IBISComponentFactory.createButton(getLangString("ConnectionManagerSSLConfiguration")).withName("SSL");
		// The checkbox and the SSL button are separate: the Encryption flag is saved independently
		// of the trust store settings the dialog produces.
		btnSSL.addActionListener(e -> showSSLDialog());
		btnSSL.setMargin(new Insets(0, 4, 0, 4));
		sslRowPanel.add(lblEncryption, BorderLayout.WEST);
		sslRowPanel.add(ckbEnableEncryption, BorderLayout.CENTER);
		sslRowPanel.add(btnSSL, BorderLayout.EAST);
		
		panel.addAsRow("RabbitMQConnectionURL", urlTextField);
		panel.addAsRow("RabbitMQConnectionPort", portSpinner);
		panel.addAsRow("RabbitMQConnectionVHost", vHostTextField);
		panel.addAsRow(sslRowPanel);
		
		return  panel;
	}
	
	/**
	 * Shows the trust store dialog for the ssl configuration and takes over the chosen settings
	 */
	private void showSSLDialog() {
		// The dialog is seeded with the current server-side state so that reopening it shows the
		// earlier choices.
		SSLConnectionData connectionData = new SSLConnectionData();
		connectionData.setServerAuth(isServerAuthentication);
		connectionData.setTrustStoreAlias(trustStoreAlias);
		connectionData.setServerAliasOption(serverAuthOption);
		connectionData.setServerTrustStore(trustStore);
		SSLConfigDialog configDialog = SSLConfigDialog.buildOnlyTrustStoreDialog(this, connectionData);
		// In view mode the dialog can only display the settings.
		if(isModeView()) {
			configDialog.setReadOnly();
		}
		configDialog.setVisible(true);
		
		// Nothing changes unless the dialog was closed without canceling.
		if(!configDialog.isCanceled()) {
			ConnectionData newConnectionData = configDialog.getConnectionData();
			isServerAuthentication = newConnectionData.isServerAuth();
			// The client key store password is taken from the dialog only when no client key store
			// is held, because the client key store itself is never replaced here; only a store
			// loaded from the model is re-saved, together with its own password.
			if(keyStore == null) {
				keyStorePassword = newConnectionData.getClientKeyStorePassword();
			}
			
			// Only SSLConnectionData carries trust store fields; any other result updates only the
			// server authentication flag and possibly the password.
			if(newConnectionData instanceof SSLConnectionData) {
				trustStore = ((SSLConnectionData) newConnectionData).getServerTrustStore();
				trustStoreAlias = ((SSLConnectionData) newConnectionData).getTrustStoreAlias();
				serverAuthOption = newConnectionData.getServerAliasOption();
			}
		}
	}

	/**
	 * Creates a panel containing the authentication components (static login or alias)
	 */
	private DialogGroupPanel createAuthConfigPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("JMSConnectorDialogAuthConfig"));

		// Radiobuttons for authentication
		ButtonGroup radioButtonGroup = new ButtonGroup();
		requireStaticLoginDataRB = IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseStaticLogin")).withName("RequireStaticLoginData");
		requireAliasAuthenticationRB = IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseAlias")).withName("requireAliasAuthentication");
		radioButtonGroup.add(requireStaticLoginDataRB);
		radioButtonGroup.add(requireAliasAuthenticationRB);
		
		// The radio buttons are selected before the listener is attached, so this first selection
		// fires no event while loginTextField and the other fields are still null.
		requireStaticLoginDataRB.setSelected(true);
		requireStaticLoginDataRB.setEnabled(true);
		requireAliasAuthenticationRB.setEnabled(true);
		
		// One listener serves both buttons and fires for both the deselected and the selected
		// item. Each run derives every enabled state from requireAliasAuthenticationRB alone, so
		// the order of the events does not matter.
		ItemListener radioButtonListener = e -> {
			loginTextField.setEnabled(!requireAliasAuthenticationRB.isSelected());
			passwordTextField.setEnabled(!requireAliasAuthenticationRB.isSelected());
			aliasTextbox.setEnabled(requireAliasAuthenticationRB.isSelected());
			aliasBrowsableTextComponent.getBrowseButton().setEnabled(requireAliasAuthenticationRB.isSelected());
		};
		
		requireStaticLoginDataRB.addItemListener(radioButtonListener);
		requireAliasAuthenticationRB.addItemListener(radioButtonListener);
		
		IBISJPanel staticLoginDataContainerPanel = new IBISJPanel(new BorderLayout());

		// The 22-pixel left inset indents each sub-panel beneath its radio button.
		staticLoginDataContainerPanel.setBorder(BorderFactory.createEmptyBorder(0,22,0,0));
		staticLoginDataContainerPanel.add(buildStaticLoginDataPanel(), BorderLayout.CENTER);
		
		IBISJPanel aliasAuthenticationContainerPanel = new IBISJPanel(new BorderLayout());
		aliasAuthenticationContainerPanel.setBorder(BorderFactory.createEmptyBorder(0,22,0,0));
		aliasAuthenticationContainerPanel.add(buildAliasAuthenticationPanel(), BorderLayout.CENTER);
		
		panel.addAsRow(requireStaticLoginDataRB);
		panel.addAsRow(staticLoginDataContainerPanel);
		
		panel.addAsRow(requireAliasAuthenticationRB);
		panel.addAsRow(aliasAuthenticationContainerPanel);
		
		return panel;
	}
	
	private IBISJPanel buildStaticLoginDataPanel() {
		loginTextField = IBISComponentFactory.createTextField(FIELD_WIDTH).withName("Login");
		loginTextField.setHint(getLangString("HintUserNameNotSet"));
		passwordTextField = IBISComponentFactory.createPasswordField(FIELD_WIDTH).withName("Password");
		passwordTextField.setDefaultHint();

		DialogPanel panel = new DialogPanel();
		panel.addAsRow("JMSConnectorDialogLogin", loginTextField);
		panel.addAsRow("JMSConnectorDialogPassword", passwordTextField);
		return panel;
	}
	
	private IBISJPanel buildAliasAuthenticationPanel() {
		ChooseAliasPanel aliasAuthenticationPanel = new ChooseAliasPanel();
		// The alias text box and the browse component are kept in fields so that the listener,
		// validation, saving and loading can reach them.
		aliasTextbox = aliasAuthenticationPanel.getAliasTextBox();
		aliasBrowsableTextComponent = aliasAuthenticationPanel.getAliasSelection();
		return aliasAuthenticationPanel;
		
	}
	
	/**
	 * Fills the components with the values stored in the model.
	 */
	private void setFields() {
		ModulePropertyHandler model = getModel();
				
		urlTextField.setText(model.getProperty("URL", ""));
		portSpinner.setValueWithBoundsChecking(model.getIntProperty("Port", 5672));
		vHostTextField.setText(model.getProperty("VHost", ""));
		ckbEnableEncryption.setSelected(model.getBoolProperty("Encryption"));

		// In alias mode the login and password are neither loaded nor enabled, and the alias text
		// is made non-editable. In static mode the alias is not loaded.
		if (model.getBoolProperty("IsAliasSelected")){
			loginTextField.setEnabled(false);
			passwordTextField.setEnabled(false);
			requireAliasAuthenticationRB.setSelected(true);
			requireStaticLoginDataRB.setSelected(false);
			aliasTextbox.setText(model.getProperty("Alias", ""));
			aliasTextbox.setEditable(false);
		}else{
			requireAliasAuthenticationRB.setSelected(false);
			requireStaticLoginDataRB.setSelected(true);
			loginTextField.setText(model.getProperty("Login", ""));
			passwordTextField.setText(model.getProperty("Password", ""));
		}
		
		// The SSL state is restored after the visible fields.
		setKeyStoreValues(model);
		
	}

	
	/**
	 * Restores the trust store or trust store alias and the client key store from the model.
	 * @param model the module properties to read from
	 */
	private void setKeyStoreValues(ModulePropertyHandler model) {
		// The alias is used only when SSLServerAuthOption equals "aliasText", ignoring case. For
		// example, with alias "x", option "keyFile" and SSLKeyStore set, the encoded store is
		// loaded instead.
		String trustStorePropertyValue = model.getProperty("SSLKeyStore");
		if(StringUtil.isSet(model.getProperty("SSLTruststoreAlias")) && model.containsProperty("SSLServerAuthOption") &&
				model.getProperty("SSLServerAuthOption").equalsIgnoreCase("aliasText")) {
			isServerAuthentication = true;
			trustStoreAlias = model.getProperty("SSLTruststoreAlias", "");
			serverAuthOption = model.getProperty("SSLServerAuthOption", "");
		}
		else {
			if(trustStorePropertyValue != null && !trustStorePropertyValue.equals("")) {
				try {
					// A store saved without an option is treated as "keyFile".
					serverAuthOption = model.getProperty("SSLServerAuthOption", "keyFile");
					
			        trustStore = KeyStore.getInstance("jks");
			        // A null password loads the store without the password it was stored with.
			        trustStore.load(new FastByteArrayInputStream(Encoder.decode(trustStorePropertyValue)),
			                null);
			        
			        // Reached only when the load succeeds; if it fails, a warning is shown and
			        // server authentication is not switched on here.
			        isServerAuthentication = true;
			    } catch (Exception e) {
			    	IBISMessage.getInstance().showWarning(this, e);
			    }
			}
		}
		
		
		String keyStorePropertyValue = model.getProperty("SSLKeyStoreClientAuth");
		// Only a missing property skips this branch.
		if(keyStorePropertyValue != null) {
			try {
				keyStore = KeyStore.getInstance("jks");
				keyStore.load(new FastByteArrayInputStream(Encoder.decode(keyStorePropertyValue)),
		                null);
				// The password defaults to "", so a loaded store has a non-null password for
				// saveClientAuthenticationToModel.
				keyStorePassword = getModel().getProperty("SSLKeyStoreClientAuthPassword", "");
			} catch(Exception e) {
				IBISMessage.getInstance().showWarning(this, e);
			}
		}
	}

	@Override
	public TestCase getTestCase() {
		// runTest sends the model as it stands, serialized by saveToString, and does not read the
		// components, so it tests whatever savePanel last wrote.
		return new TestCase(this) {

			@Override
			public void runTest() throws Exception {
				I_IBISClientInterface client = IBISClient
						.getInstanceIgnoreConnectionErrors();
				client.testConnection(CurrentUser.getName(),
						"RabbitMQ Connector", RabbitMQConnectionPanel.this.getModel().saveToString());
			}
		};
	}

}

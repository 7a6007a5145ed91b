/*
 * Builds the wizard page for an LDAP connector: server URL with encryption and pooling flags, a
 * login mode (anonymous, alias or user name and password), the naming context factory class,
 * referral handling and a connection test. initializePanel must run first, because every other
 * method uses the components it creates. In edit and view modes setFields copies the connector
 * model into the components, and savePanel writes them back. SSL settings have no component of
 * their own: they live in instance fields that showSSLDialog, setFields and loadTrustStore fill
 * and that saveServerAuthenticationToModel stores, either as an encoded trust store or as a
 * trust-store alias.
 */
package com.velnonex.ibis.plugins.ldap;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.security.SSLConfigDialog;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.SSLConnectionData;
import com.velnonex.ibis.plugins.ChooseAliasPanel;
import com.velnonex.ibis.plugins.ldap.core.LDAPProcessor;
import com.velnonex.ibis.plugins.ldap.core.model.LDAPConnectorModel;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * the wizard panel for the settings
 * of an LDAP connector
 */
public class LDAPConnectorPanel extends ConnectorWizardBasePanel {

	private IBISJTextField url;
	private IBISJTextField login;
	private IBISJTextField namingContextFactoryClass;
	private IBISJPasswordField password;
	private IBISJCheckBox anonymousButton;
	private IBISJCheckBox aliasAuthenticationCB;
	private IBISJCheckBox enableEncryption;
	private IBISJCheckBox connectionPooling;
	private IBISJComboBox referralHandling;
	private IBISJButton btnSSL;

	/**
	 * Server-side SSL state, shared by showSSLDialog, setFields, loadTrustStore and
	 * saveServerAuthenticationToModel; it lasts only in these fields until savePanel writes it to
	 * the model.
	 */
	private boolean isServerAuthentication;
	private KeyStore trustStore;

	private boolean isClientAuthentication;
	private KeyStore keyStore;

	private String keyStorePassword;

	private IBISJTextField aliasTextbox;

	private BrowsableTextComponent aliasBrowsableTextComponent;
	/**
	 * Server auth option written when a trust store is saved while serverAuthOption is still
	 * unset.
	 */
	private static final String KEY_FILE = "keyFile";

	/**
	 * Aliases and alias options as returned by the SSL dialog; a serverAuthOption of "aliasText"
	 * is what setFields reads as the alias-based trust source.
	 */
	private String trustStoreAlias;
	private String keystoreAlias;
	private String clientAuthOption;
	private String serverAuthOption;

	public LDAPConnectorPanel() {
		setTitle(getLangString("LDAPTitle"));
	}

	@Override
	public String getDescription() {
		return getLangString("LDAPDescription");
	}

	@Override
	public void initializePanel() {

		// Layout > scrollable > Row panel
		JPanel wizardPanel = new JPanel(new RowLayout());

		// Groups are stacked top to bottom in this order, with the connection test last.
		wizardPanel.add(createBaseConfigPanel());
		wizardPanel.add(createAuthConfigPanel());
		wizardPanel.add(createNameConfigPanel());
		wizardPanel.add(createAdditionalSettingsPanel());
		wizardPanel.add(new TestConnectionPanel(this));

		this.addScrollable(wizardPanel);
	}

	private JPanel createBaseConfigPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("LDAPUrlTitle"));

		IBISJPanel urlRowPanel = new IBISJPanel(new BorderLayout(5, 5));
		JLabel lblURL = new JLabel(getLangString("LDAPUrl"));
		url = IBISComponentFactory.createTextField().withName("Url");

		url.setHint(getLangString("HintLDAPServerURL"));
		url.setMandatory(true);
		url.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				String urlText = url.getText();
				boolean isSecureUrl = StringUtil.startsWithOneOf(urlText, new String[] { "ldaps://" });

				enableEncryption.setSelected(isSecureUrl);
				enableEncryption.setEnabled(!isSecureUrl);
			}
		});

		btnSSL = IBISComponentFactory.createButton(getLangString("ConnectionManagerSSLConfiguration")).withName("SSL");
		// Opens the SSL dialog, which edits the SSL fields rather than any component on this page.
		btnSSL.addActionListener(e -> showSSLDialog());
		btnSSL.setMargin(new Insets(0, 4, 0, 4));

		urlRowPanel.add(lblURL, BorderLayout.WEST);
		urlRowPanel.add(url, BorderLayout.CENTER);
		urlRowPanel.add(btnSSL, BorderLayout.EAST);

		panel.addAsRow(urlRowPanel);

		connectionPooling = IBISComponentFactory.createCheckBox(getLangString("LDAPConnectionPooling")).withName("connectionPooling");
		enableEncryption = IBISComponentFactory.createCheckBox(getLangString("LDAPEncryption")).withName("enableEncryption");

		panel.addAsRow(this.connectionPooling);
		panel.addAsRow(this.enableEncryption);

		return panel;
	}

	/**
	 * Copies the current SSL fields into a fresh SSLConnectionData, shows the dialog with it, and
	 * reads the result once setVisible returns.
	 */
	void showSSLDialog() {
		final SSLConnectionData connectionData = new SSLConnectionData();

		connectionData.setServerAuth(isServerAuthentication);
		connectionData.setServerTrustStore(trustStore);
		connectionData.setClientAuth(isClientAuthentication);
		connectionData.setClientKeyStore(keyStore);
		connectionData.setClientKeyStorePassword(keyStorePassword);
		connectionData.setTrustStoreAlias(trustStoreAlias);
		connectionData.setKeyStoreAlias(keystoreAlias);
		connectionData.setServerAliasOption(serverAuthOption);
		connectionData.setClientAliasOption(clientAuthOption);

		SSLConfigDialog configDialog = SSLConfigDialog.buildDialog(this, connectionData, true);
		// In view mode the dialog is read-only, but a non-canceled result is still copied back
		// below.
		if (isModeView()) {
			configDialog.setReadOnly();
		}
		configDialog.setVisible(true);
		// On cancel every SSL field keeps its previous value.
		if (!configDialog.isCanceled()) {
			final ConnectionData newConnectionData = configDialog.getConnectionData();
			isServerAuthentication = newConnectionData.isServerAuth();
			isClientAuthentication = newConnectionData.isClientAuth();
			keyStorePassword = newConnectionData.getClientKeyStorePassword();
			// Only an SSLConnectionData result carries stores, aliases and options. For any other
			// result only the two flags and the key store password change, and the earlier stores
			// and aliases remain.
			if (newConnectionData instanceof SSLConnectionData) {
				this.trustStore = ((SSLConnectionData) newConnectionData).getServerTrustStore();
				this.keyStore = ((SSLConnectionData) newConnectionData).getClientKeyStore();
				this.trustStoreAlias = ((SSLConnectionData) newConnectionData).getTrustStoreAlias();
				this.keystoreAlias = ((SSLConnectionData) newConnectionData).getKeyStoreAlias();
				this.serverAuthOption = newConnectionData.getServerAliasOption();
				this.clientAuthOption = newConnectionData.getClientAliasOption();
			}

		}

	}

	/**
	 * Saves the server authentication settings to the LDAP connector model.
	 */
	private void saveServerAuthenticationToModel(final LDAPConnectorModel ldapModel) {

	    // Picks one of three outcomes. With server auth on, a trust store present and no alias,
	    // the store is serialized into the model. With server auth on and an alias set, the alias
	    // is stored instead, even if a trust store is also held. In every other case the server
	    // SSL properties are cleared. For example, the alias "corpCA" takes the second branch and
	    // removes any stored key store property.
	    if (this.isServerAuthentication && this.trustStore != null && !StringUtil.isSet(this.trustStoreAlias)) {

	        try (final FastByteArrayOutputStream os = new FastByteArrayOutputStream()) 
	        {
	            // The store is written with a fixed password into an in-memory stream, then
	            // encoded to text. The alias property is removed so the model keeps only one trust
	            // source.
	            this.trustStore.store(os, "KEYSTORE_PASSWORD".toCharArray());
	            ldapModel.setPropertySSLKeyStore(new String(Encoder.encode(os.getInputStream())));
	            ldapModel.removePropertySSLTrustStoreAlias();
	            // The default also updates the field, so a later save reuses it.
	            if (StringUtil.isNotSet(this.serverAuthOption)) {
	                this.serverAuthOption = LDAPConnectorPanel.KEY_FILE;
	            }
	            ldapModel.setServerAuthOption(this.serverAuthOption); 
	        }
	        catch (Throwable t) {
	            handleSaveServerAuthenticationException(t);
	        }
	        
	    }
	    else if (this.isServerAuthentication && StringUtil.isSet(this.trustStoreAlias)) {

	        ldapModel.setTruststoreAlias(this.trustStoreAlias);
	        ldapModel.setServerAuthOption(this.serverAuthOption);
	        ldapModel.removePropertySSLKeyStore();

	    } 
	    else 
	    {
	        // If server authentication details are not set or not active, clear any previously set properties
	        clearServerAuthenticationProperties(ldapModel);
	    }
	} 

	private void handleSaveServerAuthenticationException(Throwable t) {
		IBISMessage.getInstance().showError(this, t);
	}

	/**
	 * Clears all server authentication-related properties from the LDAP connector model.
	 */
	private void clearServerAuthenticationProperties(final LDAPConnectorModel ldapModel) {
		// Removes the key store, the alias and the auth option, so a later setFields finds no
		// trust source to restore.
		ldapModel.removePropertySSLKeyStore();
		ldapModel.removePropertySSLTrustStoreAlias();
		ldapModel.removePropertySSLAuthOption();
	}

	private JPanel createAuthConfigPanel() {

		anonymousButton = IBISComponentFactory.createCheckBox(getLangString("LDAPLoginAnonymous"), false).withName("Anonymous");
		// Selecting anonymous unchecks the alias box. Swing then fires that box's DESELECTED
		// event, so the two options never stay checked together.
		anonymousButton.addItemListener(e -> {
			updateLogin();
			if (e.getStateChange() == ItemEvent.SELECTED) {
				aliasAuthenticationCB.setSelected(false);
				aliasBrowsableTextComponent.setEnabled(false);
			}
		});

		aliasAuthenticationCB = IBISComponentFactory.createCheckBox(getLangString("UseAlias"), false)
				.withName("RequireAliasAuthentication");
		// Mirrors the anonymous listener: selecting alias unchecks anonymous and enables alias
		// selection, and deselecting it disables alias selection.
		aliasAuthenticationCB.addItemListener(e -> {
			updateLogin();
			if (e.getStateChange() == ItemEvent.SELECTED) {
				anonymousButton.setSelected(false);
				aliasBrowsableTextComponent.setEnabled(true);
			} else if (e.getStateChange() == ItemEvent.DESELECTED) {
				aliasBrowsableTextComponent.setEnabled(false);
			}
		});

		JPanel aliasAuthenticationContainerPanel = new JPanel(new BorderLayout());
		// The 22 pixel left inset indents the alias chooser beneath the checkboxes.
		aliasAuthenticationContainerPanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
		aliasAuthenticationContainerPanel.add(buildAliasAuthenticationPanel(), BorderLayout.CENTER);

		login = IBISComponentFactory.createTextField().withName("Login");
		login.setHint(getLangString("HintUserNameNotSet"));

		password = IBISComponentFactory.createPasswordField().withName("Password");
		password.setDefaultHint();

		DialogGroupPanel panel = new DialogGroupPanel(getLangString("LDAPLoginTitle"));

		panel.addAsRow(anonymousButton);
		panel.addAsRow(aliasAuthenticationCB);
		panel.addAsRow(aliasAuthenticationContainerPanel);
		panel.addAsRow("LDAPLogin", login);
		panel.addAsRow("LDAPPassword", password);

		return panel;
	}

	private JPanel buildAliasAuthenticationPanel() {
		ChooseAliasPanel aliasAuthenticationPanel = new ChooseAliasPanel();

		aliasTextbox = aliasAuthenticationPanel.getAliasTextBox();
		aliasTextbox.setName("Alias");

		aliasBrowsableTextComponent = aliasAuthenticationPanel.getAliasSelection();
		aliasBrowsableTextComponent.setName("IsAliasSelected");
		return aliasAuthenticationPanel;
	}

	private void updateLogin() {
		// Login and password can be edited only when neither anonymous nor alias login is checked.
		login.setEditable(!anonymousButton.isSelected() && !aliasAuthenticationCB.isSelected());
		password.setEnabled(!anonymousButton.isSelected() && !aliasAuthenticationCB.isSelected());
	}

	private JPanel createNameConfigPanel() {
		// Pre-filled with the JNDI LDAP context factory class, 32 columns wide.
		namingContextFactoryClass = IBISComponentFactory.createTextField("com.sun.jndi.ldap.LdapCtxFactory", 32)
				.withName("namingContextFactoryClass");

		DialogGroupPanel panel = new DialogGroupPanel(getLangString("LDAPNamingTitle"));

		panel.addAsRow("LDAPNaming", namingContextFactoryClass);

		return panel;
	}

	private JPanel createAdditionalSettingsPanel() {
		// Offers every REFERRAL constant; the renderer below shows localized text in place of the
		// constant names.
		referralHandling = (IBISJComboBox) IBISComponentFactory.createComboBox(LDAPProcessor.REFERRAL.values()).withName("referralHandling");
		referralHandling.setRenderer(new DefaultListCellRenderer() {

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

				// Any value other than follow, including null, is labeled as ignore.
				if (LDAPProcessor.REFERRAL.follow.equals(value)) {
					setText(getLangString("LDAPReferralFollow"));
				} else {
					setText(getLangString("LDAPReferralIgnore"));
				}

				return this;
			}

		});

		DialogGroupPanel panel = new DialogGroupPanel(getLangString("LDAPAdditionalTitle"));

		panel.addAsRow("LDAPReferral", referralHandling);

		return panel;
	}

	@Override
	public void prepareComponents() {
		// intentionally left empty
	}

	@Override
	public WizardErrors validatePanel() {
		WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

		ArrayList<String> data = new ArrayList<>(5);
		// The pattern's first capture is the scheme before ':' and its second the authority after
		// '//'. The checks below read index 1 as the scheme and index 2 as the host part.
		IBISRegExp.split(data, "m|^(?:([^:/?#]+):)?(?://([^/?#]*))?([^?#]*)(?:\\?([^#]*))?(?:#(.*))?|", url.getText());

		if (data.size() >= 3) {
			String protocol = data.get(1);

			if (!protocol.equalsIgnoreCase("ldap") && !protocol.equalsIgnoreCase("ldaps")) {
				errors.addError(getLangString("LDAPWrongProtocoll"), url);
			}

			// consider also protocol only (without host)
			if (data.get(2).length() == 0) {
				errors.addError(getLangString("LDAPMalformedURLException"), url);
			}
		} else {
			errors.addError(getLangString("LDAPMalformedURLException"), url);
		}

		// User name and password are required only in the non-anonymous, non-alias mode, the same
		// condition that controls editability in updateLogin.
		if (!anonymousButton.isSelected() && !aliasAuthenticationCB.isSelected()) {
			if (login.getText().length() == 0) {
				errors.addError(getLangString("AuthenticationPanel.Error.MissingUserName"), login);
			}

			if (password.getText().length() == 0) {
				errors.addError(getLangString("AuthenticationPanel.Error.MissingPassword"), password);
			}
		}
		// Alias mode needs a non-empty alias name.
		if (aliasAuthenticationCB.isSelected() && StringUtil.isNotSet(String.valueOf(aliasTextbox.getText()))) {
			errors.addError(getLangString("Error.AliasNameMissing"), aliasTextbox);
		}

		return errors;
	}

	@Override
	public void prepareElementsForModeNew() {
		// New connectors start from an editable template URL on the default LDAP port.
		url.setText("ldap://<hostname>:389");
	}

	@Override
	public void prepareElementsForModeEdit() {
		setFields();
	}

	@Override
	public void prepareElementsForModeView() {
		setFields();
	}

	/**
	 * HELPER: loads values from text-based model
	 */
	private void setFields() {
		final LDAPConnectorModel model = new LDAPConnectorModel(getModel());

		url.setText(model.getContextProviderURL());

		namingContextFactoryClass.setText(model.getNamingContextFactory());

		connectionPooling.setSelected(model.getUseConnectionPooling());

		enableEncryption.setSelected(model.getPropertyEncryption());
		// The enabled state is restored as well, so an ldaps URL keeps the checkbox locked without
		// a key event.
		enableEncryption.setEnabled(model.getPropertyEnabled());

		anonymousButton.setSelected(model.getIsAnonymousLogin());
		aliasAuthenticationCB.setSelected(model.getIsAliasSelected());
		aliasTextbox.setText(model.getAlias());

		// Credentials are blanked first so that anonymous or alias mode shows empty fields.
		login.setText("");
		password.setText("");
		if (!model.getIsAnonymousLogin() && !model.getIsAliasSelected()) {
			login.setText(model.getLoginName());
			password.setText(model.getLoginPassword());
		}

		this.referralHandling.setSelectedItem(model.getReferralHandling());
		String trustStorePropertyValue = model.getPropertySSLKeyStore();
		String serverAuthOptionType = getModel().getProperty("SSLServerAuthOption", "");
		// The alias source wins only when an alias is stored and the option equals "aliasText",
		// ignoring case. Otherwise a stored encoded trust store is loaded. If neither applies, the
		// SSL fields keep their current values.
		if (StringUtil.isSet(getModel().getProperty("SSLTruststoreAlias")) && "aliasText".equalsIgnoreCase(serverAuthOptionType)) {
			isServerAuthentication = true;
			trustStoreAlias = getModel().getProperty("SSLTruststoreAlias", "");
			serverAuthOption = serverAuthOptionType;
		} else if (StringUtil.isSet(trustStorePropertyValue)) {
			loadTrustStore(trustStorePropertyValue);
		}
	}

	private void loadTrustStore(String trustStorePropertyValue) {
		try {
			isServerAuthentication = true;
			// The stored bytes are decoded and loaded as a JKS store; passing a null password to
			// KeyStore.load skips the integrity check.
			trustStore = KeyStore.getInstance("jks");
			trustStore.load(new FastByteArrayInputStream(Encoder.decode(trustStorePropertyValue)), null);
			serverAuthOption = getModel().getProperty("SSLServerAuthOption", "");

		} catch (Throwable t) {
			handleLoadTrustStoreException(t);
		}
	}

	private void handleLoadTrustStoreException(Throwable t) {

		IBISMessage.getInstance().showWarning(this, t);
	}

	@Override
	public void savePanel() {
		final LDAPConnectorModel model = new LDAPConnectorModel(getModel());
		// Saving always switches off the default JNDI configuration.
		model.setUseDefaultJNDIConfiguration(false);
		model.setContextProviderURL(url.getText());
		model.setUseConnectionPooling(connectionPooling.isSelected());
		model.setPropertyEncryption(enableEncryption.isSelected());
		// Saves the checkbox's enabled state as well as its selection; setFields restores both.
		model.setPropertyEnabled(enableEncryption.isEnabled());
		model.setIsAnonymousLogin(anonymousButton.isSelected());
		model.setIsAliasSelected(aliasAuthenticationCB.isSelected());
		model.setAlias(String.valueOf(aliasTextbox.getText()));

		// Blank credentials are stored unless the user name and password mode is active.
		model.setLoginName("");
		model.setLoginPassword("");
		if (!anonymousButton.isSelected() && !aliasAuthenticationCB.isSelected()) {
			model.setLoginName(login.getText());
			model.setLoginPassword(new String(password.getPassword()));
		}

		// SSL settings are written only after the connection and login fields.
		saveServerAuthenticationToModel(model);
		model.setNamingContextFactory(namingContextFactoryClass.getText());
		// The selected item's string must match a REFERRAL constant name, or valueOf throws.
		model.setReferralHandling(LDAPProcessor.REFERRAL.valueOf(referralHandling.getSelectedItemString()));
	}

	@Override
	public TestCase getTestCase() {
		// The test serializes the current model to a string and asks the client to test it as an
		// "LDAP Connector" under the current user's name. The client is obtained with connection
		// errors ignored.
		return new TestCase(this) {

			@Override
			public void runTest() throws Exception {
				I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
				client.testConnection(CurrentUser.getName(), "LDAP Connector", LDAPConnectorPanel.this.getModel().saveToString());
			}
		};
	}
}

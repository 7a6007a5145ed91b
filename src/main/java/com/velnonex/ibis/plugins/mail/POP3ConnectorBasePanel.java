/*
 * Provides the first page of a mail connector wizard, where the user picks POP3, POP3S, IMAP or
 * IMAPS, a server address, and one of three login modes: static user and password, an alias, or
 * OAuth2. initializePanel builds the rows once, the prepare methods attach listeners and load
 * saved values through setFields, and savePanel writes the values back under protocol-specific
 * property keys. The SSL fields hold truststore and keystore state between the SSL dialog
 * (showSSLConfig), loading (setSSLField) and saving (saveSSLDialog). Changing the protocol
 * re-routes the wizard through setNextPanel, resets the port and toggles the POP3 and IMAP option
 * groups.
 */
package com.velnonex.ibis.plugins.mail;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.oauth2.ui.OAuth2AuthorizationConfigPanel;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.URLTextComponent;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCell;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSmallButton;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSpacer;
import com.velnonex.ibis.configuration.ui.dialog.security.SSLConfigDialog;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.SSLConnectionData;
import com.velnonex.ibis.plugins.ChooseAliasPanel;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.TextProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.security.KeyStore;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class POP3ConnectorBasePanel extends ConnectorWizardBasePanel {

    /**
     * Shared by all instances; used for warnings when a stored port cannot be parsed and for SSL
     * load or store failures.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(POP3ConnectorBasePanel.class);

    private static final ResourceManager RES = ResourceManager.getInstance(POP3ConnectorBasePanel.class, "bundle");

    /**
     * Holds the upper-case protocol names that every protocol check in this class compares
     * against; ProtocolRenderer only changes how they are shown.
     */
    private IBISJComboBox<String> protocol;

    private IBISJCheckBox enableTLSCB;

    private IBISJTextField accountField;

    private IBISJPasswordField passwordField;

    private IBISJRadioButton requireStaticLoginDataRB;

    private IBISJRadioButton requireAliasAuthenticationRB;

    private IBISJTextField aliasTextbox;
    
    private BrowsableTextComponent aliasBrowsableTextComponent;

    private IBISJCheckBox authPlainDisable;

    private IBISJCheckBox disablePartialFetch;

    /**
     * Shown only for IMAP or IMAPS; it is hidden in initializePanel and made visible by setFields
     * or by the protocol listener.
     */
    private DialogGroupPanel imapOptionsPane;

    /**
     * Holds the TOP and CAPA checkboxes; it is visible while POP3 or POP3S is selected, and
     * enablePOP3AuthenticationContents uses that visibility to tell whether POP3 is active.
     */
    private DialogGroupPanel pop3OptionsPane;

    private IBISJCheckBox enablePop3Capa;

    private IBISJCheckBox enablePop3Top;

    private URLTextComponent urlComponent;
    
    private OAuth2AuthorizationConfigPanel oAuth2AuthorizationConfigPanel;

    //SSL
    private IBISJButton fBtnSSL;
    /**
     * SSL state that showSSLConfig fills from the dialog, setServerAuth and setClientAuth fill
     * from the model, and saveSSLDialog persists; it lives only in these fields until savePanel
     * runs.
     */
    private boolean serverAuth;
    private KeyStore trustStore;

    private boolean clientAuth;
    private KeyStore keyStore;
    private String keyStorePassword;
    /**
     * When set, server trust is stored by alias, and saving drops the serialized truststore.
     */
    private String trustStoreAlias;
	private String keystoreAlias;
	/**
	 * Option strings such as keyFile or aliasText; an empty string is replaced by keyFile on save,
	 * but null is left as it is.
	 */
	private String clientAuthOption;
	private String serverAuthOption;

    public POP3ConnectorBasePanel() {
        setTitle(getLangString("MailConnectorBaseTitle"));
        setDescription(getLangString("MailConnectorBaseDesc"));
    }

    @Override
    public void initializePanel() {
        // The rows are added top to bottom in this order, so the OAuth2 panel sits between the
        // login-mode group and the IMAP options.
        IBISJPanel wizardPanel = new IBISJPanel(new RowLayout());
        wizardPanel.add(createServerInfoPane());
        pop3OptionsPane = createPop3OptionsPanel();
        wizardPanel.add(pop3OptionsPane);
        // The combo box starts at POP3, so the POP3 options are visible before any saved data is
        // loaded.
        pop3OptionsPane.setVisible(isPop3ProtocolSelected());
        wizardPanel.add(createAuthPane());
        wizardPanel.add(createOAuth2Panel());
        imapOptionsPane = createIMAPOptionPane();
        wizardPanel.add(imapOptionsPane);
        oAuth2AuthorizationConfigPanel.setVisible(true);
        // IMAP options start hidden; setFields or the protocol listener shows them once an IMAP
        // protocol is selected.
        imapOptionsPane.setVisible(false);
        wizardPanel.add(new TestConnectionPanel(this));
        addScrollable(wizardPanel);
    }

    @Override
    public void prepareComponents() {
    }

    @Override
    public void prepareElementsForModeNew() {
        // New and edit mode share the same setup: listeners are attached first, then the saved or
        // default values are loaded.
        prepareElementsForModeEdit();
    }

    @Override
    public void prepareElementsForModeEdit() {
        // Attaching listeners before setFields means that restoring a saved protocol fires the
        // protocol listener. Its updateProtocol call resets the port, and setFields then
        // overwrites it with the stored port. For example, a stored IMAP port of 1143 survives the
        // reset.
        installListeners();
        setFields();
    }

    @Override
    public void prepareElementsForModeView() {
        // View mode loads values without listeners, so changing the protocol here does not
        // re-route the wizard or toggle panels.
        setFields();
    }

    @Override
    public void savePanel() {
        savePanel(getModel());
    }

    @Override
    public WizardErrors validatePanel() {
        WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

       if (StringUtil.isNotSet(urlComponent.getHostName())) {
            errors.addError(getLangString("POP3ConnectorDialogMissingHost"), urlComponent);
        }

        // The isEnabled checks matter: when OAuth2 is selected, disableAuthenticationData disables
        // both radio buttons, so these branches are skipped and validation falls through to the
        // OAuth2 branch.
        if (requireStaticLoginDataRB.isEnabled() && requireStaticLoginDataRB.isSelected()) {
            if (StringUtil.isNotSet(accountField.getText().trim())) {
                errors.addError(getLangString("POP3ConnectorDialogMissingUser"), accountField);
            }

            // A password made only of whitespace counts as missing.
            if (StringUtil.isNotSet(new String(passwordField.getPassword()).trim())) {
                errors.addError(getLangString("POP3ConnectorDialogMissingPassword"), passwordField);
            }
        }else if(requireAliasAuthenticationRB.isEnabled() && requireAliasAuthenticationRB.isSelected()) {
            if(StringUtil.isNotSet(aliasTextbox.getText())){
                errors.addError(getLangString("AliasNameMissing"), aliasTextbox);
            }
        }else if(oAuth2AuthorizationConfigPanel.isSelected()){
        	WizardErrors e = oAuth2AuthorizationConfigPanel.validateData();
        	for (String error : e.getErrors()) {
        	    // Every OAuth2 error is attached to the first error component that the OAuth2
        	    // panel reported.
        	    errors.addError(error, e.getFirstErrorComponent());
			}
        }

        return errors;
    }

    /**
     * Writes one protocol family's keys and first removes the other family's, so switching from
     * POP3 to IMAP leaves no stale POP3ServerHost and the reverse. Password is removed and then
     * written again in both branches.
     */
    protected void savePanel(ModulePropertyHandler model) {
        model.setProperty("EmailProtocol", protocol.getSelectedItemString());
        model.setProperty("useTLS", enableTLSCB.isSelected());
        if (isImapProtocolSelected()) {
            model.removeProperty("POP3ServerHost");
            model.removeProperty("POP3ServerPort");
            model.removeProperty("POP3ServerUser");
            model.removeProperty("Password");
            model.removeProperty("POP3EnableTOP");
            model.removeProperty("POP3EnableCAPA");
            model.removeProperty("IsAliasSelected");
            model.removeProperty("isOAuth2Selected");
            oAuth2AuthorizationConfigPanel.removeOAuth2PropertiesFromModel(model);

            model.setProperty("IMAPServerHost", urlComponent.getHostName());
            model.setProperty("IMAPServerPort", urlComponent.getPort());
            model.setProperty("IMAPServerUser", accountField.getText().trim());
            model.setProperty(new PasswordProperty("Password", passwordField
                            .getPassword()));
            model.setProperty("authPlainDisable", authPlainDisable.isSelected());
            model.setProperty("disablePartialFetch", disablePartialFetch
                            .isSelected());
            // IsAliasSelected is forced to false under OAuth2, so that mailAliasSelected, which
            // checks the alias flag first, later restores OAuth2 mode rather than alias mode.
            if(oAuth2AuthorizationConfigPanel.isSelected()) {
            	model.setProperty("IsAliasSelected", false);
            } else { 
            	model.setProperty("IsAliasSelected", requireAliasAuthenticationRB
                            .isSelected());
            }
            model.setProperty("isOAuth2Selected", oAuth2AuthorizationConfigPanel.isSelected());
           	// The token properties are reset to empty before saveData runs, so any value saveData
           	// writes for these keys is what remains.
           	model.setProperty("MailConnector.accessToken", "");
           	model.setProperty("MailConnector.refreshToken", "");
            oAuth2AuthorizationConfigPanel.saveData(model);
            // The alias text is saved in every mode; it is empty under static login because the
            // radio listener clears it.
            model.setProperty(new TextProperty("Alias", aliasTextbox.getText()));

        } else {
            model.removeProperty("IMAPServerHost");
            model.removeProperty("IMAPServerPort");
            model.removeProperty("IMAPServerUser");
            model.removeProperty("Password");
            model.removeProperty("IsAliasSelected");
            model.removeProperty("disablePartialFetch");
            model.removeProperty("isOAuth2Selected");
            oAuth2AuthorizationConfigPanel.removeOAuth2PropertiesFromModel(model);

            model.setProperty("POP3ServerHost", urlComponent.getHostName());
            model.setProperty("POP3ServerPort", urlComponent.getPort());
            model.setProperty("POP3ServerUser", accountField.getText().trim());
            model.setProperty(new PasswordProperty("Password", passwordField
                            .getPassword()));
            model.setProperty("POP3EnableTOP", enablePop3Top.isSelected());
            model.setProperty("POP3EnableCAPA", enablePop3Capa.isSelected());
            if(oAuth2AuthorizationConfigPanel.isSelected()) {
            	model.setProperty("IsAliasSelected", false);
            } else { 
            	model.setProperty("IsAliasSelected", requireAliasAuthenticationRB
                            .isSelected());
            }
            model.setProperty("isOAuth2Selected", oAuth2AuthorizationConfigPanel.isSelected());
           	model.setProperty("MailConnector.accessToken", "");
           	model.setProperty("MailConnector.refreshToken", "");
            oAuth2AuthorizationConfigPanel.saveData(model);
            model.setProperty(new TextProperty("Alias", aliasTextbox.getText()));
        }
        // SSL properties are written or removed only for the secure protocols; for POP3 and IMAP
        // the existing SSL keys in the model are left as they are.
        if(protocol.getSelectedItemString().equals("IMAPS") || protocol.getSelectedItemString().equals("POP3S")) {
            saveSSLDialog();
        }       
    }
    
 
    private void saveSSLDialog() {
    	// The prefix is put in front of every SSL key name; with an empty prefix the keys match
    	// the unprefixed names that setServerAuth and setClientAuth check.
    	String outPrefix = "";
    	
    	handleServerAuth(outPrefix);
    	handleClientAuth(outPrefix);
	}


	/**
	 * Three cases. A truststore with no alias is serialized and encoded into SSLKeyStore and the
	 * alias key is dropped. An alias is stored as SSLTruststoreAlias and the serialized store is
	 * dropped. Without server auth, all three server keys are removed.
	 */
	private void handleServerAuth(String outPrefix) { 
    	if(serverAuth && trustStore != null && StringUtil.isNotSet(trustStoreAlias)) {
            try (FastByteArrayOutputStream os = new FastByteArrayOutputStream()) {
                // The truststore is written with a fixed store password; loadTrustStore later
                // loads it with a null password.
                trustStore.store(os, "velnonex".toCharArray());
                getModel().setProperty(outPrefix + "SSLKeyStore", new String(Encoder.encode(os.getInputStream())));
                // An empty option defaults to keyFile, while a null option is passed through to
                // the model unchanged.
                if("".equalsIgnoreCase(serverAuthOption)) {
                	serverAuthOption = "keyFile";
                }
                getModel().setProperty(outPrefix + "SSLServerAuthOption", serverAuthOption);
                getModel().removeProperty(outPrefix + "SSLTruststoreAlias"); 
            } catch (Exception t) {
                handleErrorException(t);
            }            		
    	} else if(serverAuth && StringUtil.isSet(trustStoreAlias)) {
        	getModel().setProperty(outPrefix + "SSLTruststoreAlias", trustStoreAlias);
        	getModel().setProperty(outPrefix + "SSLServerAuthOption", serverAuthOption);
        	getModel().removeProperty(outPrefix + "SSLKeyStore");
    	} else {
            getModel().removeProperty(outPrefix + "SSLKeyStore");
            getModel().removeProperty(outPrefix + "SSLTruststoreAlias");
            getModel().removeProperty(outPrefix + "SSLServerAuthOption");
    	}
	}


	/**
	 * Mirrors handleServerAuth for the client keystore, and also saves the keystore password,
	 * which was used to serialize the store.
	 */
	private void handleClientAuth(String outPrefix) { 
    	if(clientAuth && keyStore != null && StringUtil.isNotSet(keystoreAlias)) {
    		// This password property is written before the try block, so it is kept even if
    		// storing the keystore throws. A null keyStorePassword makes toCharArray throw, which
    		// the catch block below handles.
    		getModel().setProperty(new PasswordProperty(outPrefix + "SSLKeyStoreClientAuthPassword", keyStorePassword));
            try (FastByteArrayOutputStream os = new FastByteArrayOutputStream()) {
                keyStore.store(os, keyStorePassword.toCharArray());
                getModel().setProperty(outPrefix + "SSLKeyStoreClientAuth", new String(Encoder.encode(os.getInputStream())));
                if("".equalsIgnoreCase(clientAuthOption)) {
                	clientAuthOption = "keyFile";
                }
                getModel().setProperty(outPrefix + "SSLClientAuthOption", clientAuthOption);
                getModel().removeProperty(outPrefix + "SSLKeystoreAlias");                
            } catch (Exception t) {
                handleErrorException(t);
            }
    	} else if(clientAuth && StringUtil.isSet(keystoreAlias)) {
        	getModel().setProperty(outPrefix + "SSLKeystoreAlias", keystoreAlias);
        	getModel().setProperty(outPrefix + "SSLClientAuthOption", clientAuthOption);
    		getModel().removeProperty(outPrefix + "SSLKeyStoreClientAuthPassword");
            getModel().removeProperty(outPrefix + "SSLKeyStoreClientAuth");
    	} else {
            getModel().removeProperty(outPrefix + "SSLKeyStoreClientAuthPassword");
            getModel().removeProperty(outPrefix + "SSLKeyStoreClientAuth");
            getModel().removeProperty(outPrefix + "SSLKeystoreAlias");
            getModel().removeProperty(outPrefix + "SSLClientAuthOption");
    	}
	}


	private void handleErrorException(Exception t) {
		Tracer.error(t);
		IBISMessage.getInstance().showError(this, t);
	}


	/**
	 * The protocol must be restored first, because every branch below and the default port depend
	 * on the selection. A model without EmailProtocol falls back to POP3.
	 */
	protected void setFields() {
        ModulePropertyHandler model = getModel();
        protocol.setSelectedItem(model.getProperty("EmailProtocol") != null ? model.getProperty("EmailProtocol") : "POP3");
        enableTLSCB.setSelected(model.getBoolProperty("useTLS"));
        setSSLButtonStatus();
        if (isImapProtocolSelected()) {
            urlComponent.setHostName(model.getProperty("IMAPServerHost"));
            // The default port comes from MailUtils for the selected protocol. A stored value that
            // is not a number, such as "abc", is replaced by that default and logged as a warning.
            String prop = model.getProperty("IMAPServerPort", String.valueOf(MailUtils.getDefaultPort(protocol.getSelectedItem())));
            try {
                urlComponent.setPort(Integer.parseInt(prop));
            } catch (NumberFormatException ex) {
                urlComponent.setPort(MailUtils.getDefaultPort(protocol.getSelectedItem()));
                Tracer.warn("POP3ConnectorBasePanel: Failed to load property \"IMAPServerPort\". Exception: " + ex.getMessage());
            }
            accountField.setText(getModel().getProperty("IMAPServerUser"));
            passwordField.setText(getModel().getProperty("Password"));
            imapOptionsPane.setVisible(true);
            authPlainDisable.setSelected(getModel().getBoolProperty("authPlainDisable"));
            // Partial fetch is disabled by default (true), which matches the initial checkbox
            // state in createIMAPOptionPane.
            disablePartialFetch.setSelected(getModel().getBoolProperty("disablePartialFetch", true));
            oAuth2AuthorizationConfigPanel.setVisible(true);
            oAuth2AuthorizationConfigPanel.setData(model);
            mailAliasSelected(model, "IMAPServerUser", "Password");
        } else {
            urlComponent.setHostName(model.getProperty("POP3ServerHost"));
            String prop = model.getProperty("POP3ServerPort", String.valueOf(MailUtils.getDefaultPort(protocol.getSelectedItem())));
            try {
                urlComponent.setPort(Integer.parseInt(prop));
            } catch (NumberFormatException ex) {
                urlComponent.setPort(MailUtils.getDefaultPort(protocol.getSelectedItem()));
                Tracer.warn("POP3ConnectorBasePanel: Failed to load property \"POP3ServerPort\". Exception: " + ex.getMessage());
            }
            accountField.setText(getModel().getProperty("POP3ServerUser"));
            passwordField.setText(getModel().getProperty("Password"));
            // TOP and CAPA default to enabled, which matches the checkboxes created in
            // createPop3OptionsPanel.
            enablePop3Top.setSelected(getModel().getBoolProperty("POP3EnableTOP", true));
            enablePop3Capa.setSelected(getModel().getBoolProperty("POP3EnableCAPA", true));
            oAuth2AuthorizationConfigPanel.setVisible(true);
            oAuth2AuthorizationConfigPanel.setData(model);
            mailAliasSelected(model, "POP3ServerUser", "Password");
        }
        // Runs after mailAliasSelected has set the OAuth2 selection, so the OAuth2 panel can
        // enable its content according to the restored mode.
        oAuth2AuthorizationConfigPanel.setContentEnabledOrDisabled();
        setSSLField();        
    }
    
    private void setSSLField() {
    	// SSL state is loaded only for IMAPS and POP3S, the same condition that savePanel uses for
    	// saving.
    	if(protocol.getSelectedItemString().equals("IMAPS") || protocol.getSelectedItemString().equals("POP3S")) {
    		String outPrefix = "";
    		
        	setServerAuth(outPrefix);
        	setClientAuth(outPrefix);
    	}
    }
   
    
    /**
     * Alias mode wins when SSLTruststoreAlias is set and SSLServerAuthOption equals aliasText,
     * ignoring case. Otherwise a stored serialized truststore is loaded. If neither applies, the
     * fields keep their current values.
     */
    private void setServerAuth(String outPrefix) {
    	String trustStorePropertyValue = getModel().getProperty(outPrefix + "SSLKeyStore");
    	if (StringUtil.isSet(getModel().getProperty("SSLTruststoreAlias")) && getModel().containsProperty("SSLServerAuthOption") && getModel().getProperty("SSLServerAuthOption").equalsIgnoreCase("aliasText")) {
    		serverAuth = true;
    		trustStoreAlias = getModel().getProperty(outPrefix + "SSLTruststoreAlias", "");
    		serverAuthOption = getModel().getProperty(outPrefix + "SSLServerAuthOption", "");
    	} else if (trustStorePropertyValue != null) {
    		loadTrustStore(trustStorePropertyValue, outPrefix);
    	}
	}
	
    /**
     * Same choice as setServerAuth, applied to the client keystore keys.
     */
    private void setClientAuth(String outPrefix) {
    	String keyStorePropertyValue = getModel().getProperty(outPrefix + "SSLKeyStoreClientAuth");
    	if (StringUtil.isSet(getModel().getProperty("SSLKeystoreAlias")) && getModel().containsProperty("SSLClientAuthOption") && getModel().getProperty("SSLClientAuthOption").equalsIgnoreCase("aliasText")) {
    		clientAuth = true;
    		clientAuthOption = getModel().getProperty(outPrefix + "SSLClientAuthOption", "");
    		keystoreAlias = getModel().getProperty(outPrefix + "SSLKeystoreAlias", "");
    	} else if (keyStorePropertyValue != null) {
        	loadKeyStore(keyStorePropertyValue, outPrefix);
    	}

	}

	/**
	 * clientAuth is set before loading, so it stays true even if decoding or loading throws. The
	 * store is read as a JKS keystore with a null password, and the option defaults to keyFile
	 * when absent.
	 */
	private void loadKeyStore(String keyStorePropertyValue, String outPrefix) {
		try {
			clientAuth = true;
			keyStore = KeyStore.getInstance("jks");
			keyStore.load(new FastByteArrayInputStream(Encoder.decode(keyStorePropertyValue)), null);
			keyStorePassword = getModel().getProperty(outPrefix + "SSLKeyStoreClientAuthPassword", "");
			clientAuthOption = getModel().getProperty(outPrefix + "SSLClientAuthOption", "keyFile");
		} catch (Exception t) {
		    handleWarningException(t);
		}
	}

	/**
	 * Server-side counterpart of loadKeyStore; serverAuth likewise stays true if the load fails.
	 */
	private void loadTrustStore(String trustStorePropertyValue, String outPrefix) {
		try {
			serverAuth = true;
			trustStore = KeyStore.getInstance("jks");
			trustStore.load(new FastByteArrayInputStream(Encoder.decode(trustStorePropertyValue)), null);
			serverAuthOption = getModel().getProperty(outPrefix + "SSLServerAuthOption", "keyFile");
		} catch (Exception t) {
		    handleWarningException(t);
		}
	}


	/**
	 * Load failures are logged at error level but shown to the user only as a warning, so loading
	 * the panel continues.
	 */
	private void handleWarningException(Exception t) {
		Tracer.error(t);
		IBISMessage.getInstance().showWarning(this, t);
	}

    /**
     * Restores the login mode from flags saved by savePanel. The alias flag is checked first, then
     * OAuth2, and anything else falls back to static login, which reloads the user and password
     * from the given keys.
     */
    private void mailAliasSelected(ModulePropertyHandler model, String imapPropUser, String imapPropPassword) {
        if(model.getBoolProperty("IsAliasSelected")) {
            accountField.setEnabled(false);
            passwordField.setEnabled(false);
            requireAliasAuthenticationRB.setSelected(true);
            requireStaticLoginDataRB.setSelected(false);
            oAuth2AuthorizationConfigPanel.setSelected(false);
            aliasTextbox.setText(model.getProperty("Alias"));
            // The restored alias text cannot be edited directly.
            aliasTextbox.setEditable(false);
        } else if(model.getBoolProperty("isOAuth2Selected")) {
            accountField.setEnabled(false);
            passwordField.setEnabled(false);
            aliasTextbox.setEnabled(false);
            requireAliasAuthenticationRB.setSelected(false);
            requireStaticLoginDataRB.setSelected(false);
            oAuth2AuthorizationConfigPanel.setSelected(true);
        } else { 
            requireAliasAuthenticationRB.setSelected(false);
            oAuth2AuthorizationConfigPanel.setSelected(false);
            requireStaticLoginDataRB.setSelected(true);
            accountField.setText(getModel().getProperty(imapPropUser));
            passwordField.setText(getModel().getProperty(imapPropPassword));
        }
    }

    /**
     * Links the wizard pages for the selected family: this page, then the protocol's data page,
     * then its message page, then SMIMEDecryptPanel. The protocol listener calls this again so the
     * sequence follows each change of protocol.
     */
    @Override
    protected void setNextPanel() {
        if (isImapProtocolSelected()) {
            this.getSequenceManager().setNext(this.getClass().getName(), IMAPConnectorDataPanel.class.getName());
            this.getSequenceManager().setNext(IMAPConnectorDataPanel.class.getName(), IMAPConnectorMessagePanel.class.getName());
            this.getSequenceManager().setNext(IMAPConnectorMessagePanel.class.getName(), SMIMEDecryptPanel.class.getName());
        } else {
            this.getSequenceManager().setNext(this.getClass().getName(), POP3ConnectorDataPanel.class.getName());
            this.getSequenceManager().setNext(POP3ConnectorDataPanel.class.getName(), POP3ConnectorMessagePanel.class.getName());
            this.getSequenceManager().setNext(POP3ConnectorMessagePanel.class.getName(), SMIMEDecryptPanel.class.getName());
        }
    }

    private DialogGroupPanel createServerInfoPane() {
        // Index 0 selects POP3, so a new connector starts as POP3.
        protocol = IBISComponentFactory.createComboBox(new String[]{"POP3", "POP3S", "IMAP", "IMAPS"}).withName("Protocol");
        protocol.setRenderer(new ProtocolRenderer());
        protocol.setSelectedIndex(0);
        // 110 is the standard POP3 port, matching the initial POP3 selection; updateProtocol
        // replaces it when the protocol changes.
        urlComponent = new URLTextComponent("POP3ServerHost", 110);
        urlComponent.setMandatory(true);
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("POP3ConnectorDialogBaseConfig"));
        enableTLSCB = IBISComponentFactory.createCheckBox(getLangString("SMTPConnectorDialogTLS")).withName("ActivateTLS");
        enableTLSCB.setMnemonic(RES.getChar("pop3.tls_MNEMONIC"));
        fBtnSSL = IBISComponentFactory.createButton(getLangString("ConnectionManagerSSLConfiguration")).withName("SSL");
        // At this point the selection is POP3, so the SSL button starts disabled.
        setSSLButtonStatus();
        fBtnSSL.addActionListener(e -> showSSLConfig());
        panel.addAsRow("MailConnectorProtocol",
                        new DlgCellFixed(protocol),
                        new DlgCellSpacer(3),
                        new DlgCellSmallButton(fBtnSSL),
                        new DlgCellSpacer(8),
                        new DlgCellFixed(enableTLSCB));
        panel.addAsRow(new IBISJLabel(getLangString("POP3ConnectorDialogHost")), new DlgCell[]{
                new DlgCellFilled(urlComponent)
        });
        return panel;
    }

    /**
     * Copies the current SSL fields into the dialog data, opens the dialog, and reads the result
     * back only if it was not canceled. The result is read right after setVisible returns, so this
     * relies on the dialog blocking until it is closed. Nothing is written to the model here; that
     * happens in savePanel.
     */
    void showSSLConfig() {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("showSSLConfig()");
        }
        SSLConnectionData connectionData = new SSLConnectionData();
        connectionData.setServerAuth(serverAuth);
        connectionData.setServerTrustStore(trustStore);
        connectionData.setClientAuth(clientAuth);
        connectionData.setClientKeyStore(keyStore);
        connectionData.setClientKeyStorePassword(keyStorePassword);
        connectionData.setTrustStoreAlias(trustStoreAlias);
        connectionData.setKeyStoreAlias(keystoreAlias);
        connectionData.setServerAliasOption(serverAuthOption);
        connectionData.setClientAliasOption(clientAuthOption);
        SSLConfigDialog configDialog = SSLConfigDialog.buildDialog(this, connectionData, true);
        // In view mode the dialog still shows the SSL settings but cannot change them.
        if (isModeView()) {
            configDialog.setReadOnly();
        }
        configDialog.setVisible(true);
        if (!configDialog.isCanceled()) {
            ConnectionData newConnectionData = configDialog.getConnectionData();
            serverAuth = newConnectionData.isServerAuth();
            clientAuth = newConnectionData.isClientAuth();
            keyStorePassword = newConnectionData.getClientKeyStorePassword();
            // The auth flags and keystore password are always taken over, but the stores, aliases
            // and options only when the dialog returns SSLConnectionData.
            if(newConnectionData instanceof SSLConnectionData) {
            	trustStore = ((SSLConnectionData) newConnectionData).getServerTrustStore();
            	keyStore = ((SSLConnectionData) newConnectionData).getClientKeyStore();
            	trustStoreAlias = ((SSLConnectionData) newConnectionData).getTrustStoreAlias();
            	keystoreAlias = ((SSLConnectionData) newConnectionData).getKeyStoreAlias();
            	serverAuthOption = newConnectionData.getServerAliasOption();
            	clientAuthOption = newConnectionData.getClientAliasOption();
            }
        }
    }

    /**
     * Creates the static-login and alias radio buttons as one exclusive group. Static login is
     * selected by default.
     */
    private DialogGroupPanel createAuthPane() {
        requireStaticLoginDataRB = IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseStaticLogin")).withName("RequireStaticLoginData");
        requireAliasAuthenticationRB = IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseAlias")).withName("requireAliasAuthentication");
        ButtonGroup radioButtonGroup = new ButtonGroup();
        radioButtonGroup.add(requireStaticLoginDataRB);
        radioButtonGroup.add(requireAliasAuthenticationRB);
        // The default is selected before the listener is attached, so the listener does not run
        // while oAuth2AuthorizationConfigPanel is still unassigned; createOAuth2Panel runs after
        // this method in initializePanel.
        requireStaticLoginDataRB.setSelected(true);
        requireStaticLoginDataRB.setEnabled(true);
        requireAliasAuthenticationRB.setEnabled(true);
        
        // The listener runs for both radio buttons and recomputes which fields are enabled from
        // the current selection and OAuth2 state. It also clears the inputs of the mode being
        // left: choosing alias empties the user and password, and choosing static login empties
        // the alias.
        ItemListener radioButtonListener = e -> {
            boolean authenticationPanelSelected = requireAliasAuthenticationRB.isSelected();
            boolean oAuthPanelNotSelected = !oAuth2AuthorizationConfigPanel.isSelected();

            accountField.setEnabled(!authenticationPanelSelected && oAuthPanelNotSelected);
            passwordField.setEnabled(!authenticationPanelSelected && oAuthPanelNotSelected);

            aliasTextbox.setEnabled(authenticationPanelSelected);
            aliasBrowsableTextComponent.getBrowseButton().setEnabled(authenticationPanelSelected && oAuthPanelNotSelected);

            if(requireAliasAuthenticationRB.isSelected()) {
                accountField.setText("");
                passwordField.setText("");
            } else if(requireStaticLoginDataRB.isSelected()) {
                aliasTextbox.setText("");
            }
        };
        requireStaticLoginDataRB.addItemListener(radioButtonListener);
        requireAliasAuthenticationRB.addItemListener(radioButtonListener);
        		
        IBISJPanel staticLoginDataContainerPanel = new IBISJPanel(new BorderLayout());
        staticLoginDataContainerPanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
        // buildStaticLoginDataPanel creates accountField and passwordField, so it has to run
        // before the rows below that add those fields.
        staticLoginDataContainerPanel.add(buildStaticLoginDataPanel(), BorderLayout.CENTER);
        IBISJPanel aliasAuthenticationContainerPanel = new IBISJPanel(new BorderLayout());
        aliasAuthenticationContainerPanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
        aliasAuthenticationContainerPanel.add(buildAliasAuthenticationPanel(), BorderLayout.CENTER);
        
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("POP3ConnectorDialogAuth"));
        panel.addAsRow(requireStaticLoginDataRB);
        panel.addAsRow("POP3ConnectorDialogUser", DialogPanel.createKeepPreferredSizePane(accountField));
        panel.addAsRow("POP3ConnectorDialogPassword", DialogPanel.createKeepPreferredSizePane(passwordField));
        panel.addAsRow(requireAliasAuthenticationRB);
        panel.addAsRow(aliasAuthenticationContainerPanel);

        return panel;
    }

    private IBISJPanel createOAuth2Panel() {
        oAuth2AuthorizationConfigPanel = new OAuth2AuthorizationConfigPanel();
        
        // Selecting OAuth2 locks every static and alias control; deselecting it restores them
        // according to the current radio choice.
        oAuth2AuthorizationConfigPanel.addItemListener(e -> {
            if(e.getStateChange() == ItemEvent.SELECTED) {
                disableAuthenticationData();
            } else {
                enableAuthenticationData();
            }
        });

        return oAuth2AuthorizationConfigPanel;
    }

    private IBISJPanel buildStaticLoginDataPanel() {
        DialogPanel staticLoginDataPanel = new DialogPanel();
        // setName overrides the name given by withName, so the component name ends up as
        // POP3ServerUser.
        accountField = IBISComponentFactory.createTextField(15).withName("UserName");
        accountField.setName("POP3ServerUser");
        accountField.setHint(getLangString("HintUserNameNotSet"));
        accountField.setMandatory(true);
        passwordField = IBISComponentFactory.createPasswordField(15).withName("Password");
        passwordField.setName("Password");
        passwordField.setDefaultHint();
        passwordField.setMandatory(true);
        return staticLoginDataPanel;
    }

    private IBISJPanel buildAliasAuthenticationPanel() {
        // The alias text box and its browse component are taken from ChooseAliasPanel, so enable
        // and text changes elsewhere act on that panel's own controls.
        ChooseAliasPanel aliasAuthenticationPanel = new ChooseAliasPanel();
        aliasTextbox = aliasAuthenticationPanel.getAliasTextBox();
        aliasBrowsableTextComponent = aliasAuthenticationPanel.getAliasSelection();
        return aliasAuthenticationPanel;
    }

    private DialogGroupPanel createIMAPOptionPane() {
        authPlainDisable = IBISComponentFactory.createCheckBox(getLangString("POP3ConnectorDialogAuthPlainDisable")).withName("PlainAuthentication");
        authPlainDisable.setName("authPlainDisable");
        disablePartialFetch = IBISComponentFactory.createCheckBox(getLangString("DisablePartialFetchOption")).withName("DisablePartialFetch");
        // Starts checked, matching the default of true that setFields applies when no value is
        // stored.
        disablePartialFetch.setSelected(true);
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("POP3ConnectorDialogOptions"));
        panel.addAsRow(authPlainDisable);
        panel.addAsRow(disablePartialFetch);
        return panel;
    }

    /**
     * Unlocks the controls after OAuth2 is deselected. The fields of the selected radio mode
     * become editable, and the browse button is enabled unless static login is selected.
     */
    private void enableAuthenticationData() {
        accountField.setEnabled(!requireAliasAuthenticationRB.isSelected());
        passwordField.setEnabled(!requireAliasAuthenticationRB.isSelected());

        aliasTextbox.setEnabled(requireAliasAuthenticationRB.isSelected());
        aliasBrowsableTextComponent.getBrowseButton().setEnabled(!requireStaticLoginDataRB.isSelected());

        requireStaticLoginDataRB.setEnabled(true);
        requireAliasAuthenticationRB.setEnabled(true);
    }

    /**
     * Locks both radio buttons as well as the fields, which is what lets validatePanel skip the
     * static and alias checks under OAuth2.
     */
    private void disableAuthenticationData() {
        accountField.setEnabled(false);
        passwordField.setEnabled(false);

        aliasTextbox.setEnabled(false);
        aliasBrowsableTextComponent.getBrowseButton().setEnabled(false);

        requireStaticLoginDataRB.setEnabled(false);
        requireAliasAuthenticationRB.setEnabled(false);
    }

    private void installListeners() {
        // Runs only for the SELECTED event, so the deselect event from the previous item does
        // nothing. For example, switching to POP3S re-links the POP3 pages, resets the port,
        // enables SSL, hides the OAuth2 panel and IMAP options, shows the POP3 options, and then
        // enablePOP3AuthenticationContents shows OAuth2 again with static login selected.
        protocol.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                setNextPanel();
                updateProtocol();
                setSSLButtonStatus();
				oAuth2AuthorizationConfigPanel.setVisible(isImapProtocolSelected());
				imapOptionsPane.setVisible(isImapProtocolSelected());
				pop3OptionsPane.setVisible(isPop3ProtocolSelected());
                enablePOP3AuthenticationContents();
            }
        });
    }

	/**
	 * The button is enabled only for IMAPS and POP3S, the same condition that decides whether SSL
	 * data is loaded or saved.
	 */
	private void setSSLButtonStatus() {
		fBtnSSL.setEnabled(
		        protocol.getSelectedItemString().equals("IMAPS") ||
		        protocol.getSelectedItemString().equals("POP3S")
		);
	}

    private boolean isPop3ProtocolSelected() {
        String selectedItem = protocol.getSelectedItemString();
        // Exact, case-sensitive matches against the combo values; ProtocolRenderer's lower-case
        // text does not affect this.
        return Arrays.asList("POP3", "POP3S").contains(selectedItem);
    }

    private boolean isImapProtocolSelected() {
        String selectedItem = protocol.getSelectedItemString();
        return Arrays.asList("IMAP","IMAPS").contains(selectedItem);
	}

    /**
     * Acts only while the POP3 options are visible. It resets the page to static login with OAuth2
     * deselected, and shows the OAuth2 panel again after the listener hid it.
     */
    private void enablePOP3AuthenticationContents() {
        if (pop3OptionsPane.isVisible()) {
        	oAuth2AuthorizationConfigPanel.setSelected(false);
            oAuth2AuthorizationConfigPanel.setVisible(isPop3ProtocolSelected());
            requireStaticLoginDataRB.setEnabled(true);
            requireStaticLoginDataRB.setSelected(true);
            accountField.setEnabled(true);
            passwordField.setEnabled(true);
        }
    }

    /**
     * Setting the port as well as the default port means any port the user typed is replaced on
     * each protocol change.
     */
    void updateProtocol() {
        int newDefaultPort = MailUtils.getDefaultPort(protocol.getSelectedItem());
        urlComponent.setPort(newDefaultPort);
        urlComponent.setDefaultPort(newDefaultPort);
    }

    @Override
    public TestCase getTestCase() {
        // Tests the values currently on screen without changing the real model. The model's
        // properties are copied, savePanel writes the panel values into the copy, and the copy is
        // serialized and sent to testConnection with the current user and plugin name.
        return new TestCase(this) {
            @Override
            public void runTest() throws Exception {
                ModulePropertyHandler copy = new ModulePropertyHandler();
                copy.setProperties(getModel().toMapProperty().copy());
                savePanel(copy);

                // The protocol is read from getModel(), not from the copy. Both branches use MIME
                // output and set that family's message-delete property to false.
                if (getModel().isProperty("EmailProtocol", "IMAP") || getModel().isProperty("EmailProtocol", "IMAPS")) {
                    copy.setProperty("OutputStyle", "MIME");
                    copy.setProperty("IMAPMessageDelete", false);
                } else {
                    copy.setProperty("OutputStyle", "MIME");
                    copy.setProperty("POP3MessageDelete", false);
                }

                I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
                client.testConnection(CurrentUser.getName(), getPluginName(), copy.saveToString());
            }
        };
    }

    /**
     * Shows protocol names in lower case, so "POP3S" appears as "pop3s", while the selected item
     * stays upper case for the comparisons.
     */
    static class ProtocolRenderer extends DefaultListCellRenderer {
        public ProtocolRenderer() {
            // Keeps the cell opaque so its selection background is painted.
            setOpaque(true);
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // A null value, for example when nothing is selected, keeps the text that the
            // superclass set.
            if (value != null) {
                setText(((String) value).toLowerCase());
            }
            return this;
        }
    }

    @Override
    public String getComponentName() {
        return "POP3ConnectorSettings";
    }

    /**
     * Both checkboxes start checked, matching the default of true that setFields uses when no
     * value is stored.
     */
    private DialogGroupPanel createPop3OptionsPanel() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("POP3TOPAndCAPAOptions"));
        enablePop3Top = IBISComponentFactory.createCheckBox(getLangString("POP3EnableTOPCommand"), true).withName("POP3EnableTOPCommand");
        enablePop3Capa = IBISComponentFactory.createCheckBox(getLangString("POP3EnableCAPACommand"), true).withName("POP3EnableCAPACommand");
        panel.addAsRow("POP3TopAndCapa", new DlgCellFixed(enablePop3Top), new DlgCellFixed(enablePop3Capa));
        return panel;
    }
}

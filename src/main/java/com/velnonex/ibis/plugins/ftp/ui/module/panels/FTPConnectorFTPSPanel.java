/*
 * Builds a wizard panel for the FTPS side of an FTP connection: an implicit-mode checkbox, the
 * security protocol, a minimum and maximum TLS version, secure data transfer, and a button that
 * opens the SSL certificate dialog. loadSettings reads the property handler into the widgets and
 * into private trust store and key store fields. performSSLConfig lets the user edit those fields
 * through SSLConfigDialog. saveSettings writes widgets and fields back to the handler. The stores
 * and aliases survive between these calls only in the fields, so a save reflects the last load
 * plus any accepted dialog edits.
 */
package com.velnonex.ibis.plugins.ftp.ui.module.panels;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.dialog.security.SSLConfigDialog;
import com.velnonex.ibis.configuration.ui.panels.TopBarWarningPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.SSLConnectionData;
import com.velnonex.ibis.plugins.ftp.FTPConnectorClient;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

/**
 * provides dialogs to parametrize the other side of the connection
 *
 */
public abstract class FTPConnectorFTPSPanel extends FTPAbstractDialogGroupPanel {

  private static final IBISTracer Tracer = IBISTracer
      .getTracer(FTPConnectorFTPSPanel.class);

  public static final String SSLV_3_0 = "SSLv3.0";
  public static final String TLSV_1 = "TLSv1";
  public static final String TLSV_1_1 = "TLSv1.1";
  public static final String TLSV_1_2 = "TLSv1.2";
  /**
   * Listed from highest to lowest, so the maximum combo starts on TLSv1.2 when no saved value
   * selects anything else.
   */
  private static final String[] MAX_TLS_VERSION = { TLSV_1_2, TLSV_1_1, TLSV_1 };
  /**
   * Listed from lowest to highest, so the minimum combo starts on TLSv1 until the constructor
   * selects TLSv1.1.
   */
  private static final String[] MIN_TLS_VERSION = { TLSV_1, TLSV_1_1, TLSV_1_2 };

  /**
   * Receivers of implicit-checkbox changes, filled by addSelectionListener and called in
   * registration order by itemListener; a listener added twice is called twice.
   */
  private final List<ItemListener> listeners = new ArrayList<ItemListener>();
  private final IBISJCheckBox implicit;

  private final IBISJComboBox sslProtocol;
  private final IBISJComboBox< String > maxTLSVersion;
  private final IBISJComboBox< String > minTLSVersion;
  private final IBISJCheckBox secureTransfer;
  /**
   * Top-bar warning shown while the chosen TLS range is in the right order but its minimum is
   * below TLSv1.2.
   */
  private TopBarWarningPanel deprecatedPanel;

  
	/**
	 * Certificate state for server authentication: filled by loadSettings, replaced by an accepted
	 * SSL dialog, and read by saveSettings to choose between storing the trust store itself or
	 * only its alias.
	 */
	private boolean serverAuth;
	private KeyStore trustStore;
  private String trustStoreAlias;
  
  /**
   * Chosen auth options for each side; the code compares them with "keyFile" (embedded store) and
   * "aliasText" (alias only).
   */
  private String keystoreAlias;
  private String clientAuthOption;
  private String serverAuthOption;
  
	/**
	 * Client-authentication counterpart of the server fields above; keyStorePassword is used to
	 * serialize keyStore when saving.
	 */
	private boolean clientAuth;
	private KeyStore keyStore;
	private String keyStorePassword;

  protected FTPConnectorFTPSPanel() {
    super("FTPConnectorSSLConfig");

    implicit = IBISComponentFactory.createCheckBox(getLangString(
        "FtpConnectorDialogModeImplicit"))
        .withName("Implicit");
    // itemListener is declared further down, but field initializers run before this constructor
    // body, so it is already set when it is registered here.
    implicit.addItemListener(itemListener);

    sslProtocol = IBISComponentFactory
        .createComboBox(SSL_PROTOCOLS)
        .withName("SSLProtocol");

    IBISJPanel tlsVersionPanel = IBISComponentFactory
        .createPanel(new FlowLayout(FlowLayout.LEFT, 5, 0))
        .withName("TLSVersionPanel");

    // warning label, toggled by the TLS version listeners
    JLabel warningLabel = new JLabel(BasePanel.getLangString("TLSWarningMessage"), JLabel.CENTER);
    warningLabel.setOpaque(true);
    warningLabel.setBackground(Color.yellow);
    warningLabel.setVisible(true);

    maxTLSVersion = IBISComponentFactory
        .createComboBox(MAX_TLS_VERSION)
        .withName("MaxTLSVersion");
    minTLSVersion = IBISComponentFactory
        .createComboBox(MIN_TLS_VERSION)
        .withName("MinTLSVersion");

    // Listener for the maxTLSVersion combo box. If max is lower than min, show warning
    maxTLSVersion.addItemListener(f -> {
      boolean maxMinItem1 = (maxTLSVersion.getSelectedItemString().equals(TLSV_1_1)
          && minTLSVersion.getSelectedItemString().equals(TLSV_1_2));
      boolean maxMinItem2 = (maxTLSVersion.getSelectedItemString().equals(TLSV_1)
          && minTLSVersion.getSelectedItemString().equals(TLSV_1_2));
      boolean maxMinItem3 = (maxTLSVersion.getSelectedItemString().equals(TLSV_1)
          && minTLSVersion.getSelectedItemString().equals(TLSV_1_1));
      boolean condition = maxMinItem1 || maxMinItem2 || maxMinItem3;
      warningLabel.setVisible(condition);
    });

    // Listener for the minTLSVersion combo box. If max is lower than min, show warning
    minTLSVersion.addItemListener(e -> {
      boolean minMaxItem1 = (maxTLSVersion.getSelectedItemString().equals(TLSV_1_1)
          && minTLSVersion.getSelectedItemString().equals(TLSV_1_2));
      boolean minMaxItem2 = (maxTLSVersion.getSelectedItemString().equals(TLSV_1)
          && minTLSVersion.getSelectedItemString().equals(TLSV_1_2));
      boolean minMaxItem3 = (maxTLSVersion.getSelectedItemString().equals(TLSV_1)
          && minTLSVersion.getSelectedItemString().equals(TLSV_1_1));
      boolean conditions = minMaxItem1 || minMaxItem2 || minMaxItem3;
      warningLabel.setVisible(conditions);
    });

    deprecatedPanel = new TopBarWarningPanel();
    deprecatedPanel.setText(BasePanel.getLangString("TLSDeprecatedWarningMessage"));
    deprecatedPanel.setVisible(false);

    // Listener for the maxTLS combo box. If min or max is TLS 1.0 or TLS 1.1 show warning about deprecation
    maxTLSVersion.addItemListener(f -> {
      boolean maxMinItem1 = (maxTLSVersion.getSelectedItemString().equals(TLSV_1_1)
          && minTLSVersion.getSelectedItemString().equals(TLSV_1));
      boolean maxMinItem2 = (maxTLSVersion.getSelectedItemString().equals(TLSV_1)
          && minTLSVersion.getSelectedItemString().equals(TLSV_1));
      boolean maxMinItem3 = (maxTLSVersion.getSelectedItemString().equals(TLSV_1_1)
          && minTLSVersion.getSelectedItemString().equals(TLSV_1_1));
      boolean maxMinItem4 = (maxTLSVersion.getSelectedItemString().equals(TLSV_1_2)
          && minTLSVersion.getSelectedItemString().equals(TLSV_1_1));
      boolean maxMinItem5 = (maxTLSVersion.getSelectedItemString().equals(TLSV_1_2)
          && minTLSVersion.getSelectedItemString().equals(TLSV_1));
      boolean condition = maxMinItem1 || maxMinItem2 || maxMinItem3 || maxMinItem4 || maxMinItem5;
      deprecatedPanel.setVisible(condition);
    });

    // Listener for the minTLS combo box. If min or max is TLS 1.0 or TLS 1.1 show warning about deprecation
    minTLSVersion.addItemListener(f -> {
      boolean minMaxItem1 = (maxTLSVersion.getSelectedItemString().equals(TLSV_1_1)
          && minTLSVersion.getSelectedItemString().equals(TLSV_1));
      boolean minMaxItem2 = (maxTLSVersion.getSelectedItemString().equals(TLSV_1)
          && minTLSVersion.getSelectedItemString().equals(TLSV_1));
      boolean minMaxItem3 = (maxTLSVersion.getSelectedItemString().equals(TLSV_1_1)
          && minTLSVersion.getSelectedItemString().equals(TLSV_1_1));
      boolean minMaxItem4 = (maxTLSVersion.getSelectedItemString().equals(TLSV_1_2)
          && minTLSVersion.getSelectedItemString().equals(TLSV_1_1));
      boolean minMaxItem5 = (maxTLSVersion.getSelectedItemString().equals(TLSV_1_2)
          && minTLSVersion.getSelectedItemString().equals(TLSV_1));
      boolean condition = minMaxItem1 || minMaxItem2 || minMaxItem3 || minMaxItem4 || minMaxItem5;
      deprecatedPanel.setVisible(condition);
    });

    tlsVersionPanel.add(new JLabel(getLangString("FTPConnectorSelectTLSVersionDesc")));
    tlsVersionPanel.add(new JLabel("  "));
    tlsVersionPanel.add(new JLabel(getLangString("FTPConnectorMinTLSVersionDesc")));
    tlsVersionPanel.add(minTLSVersion);
    tlsVersionPanel.add(new JLabel(getLangString("FTPConnectorMaxTLSVersionDesc")));
    tlsVersionPanel.add(maxTLSVersion);
    // Use TLS 1.1 as default minimum
    minTLSVersion.setSelectedItem(TLSV_1_1);

    secureTransfer = IBISComponentFactory.createCheckBox(FTPConnectorClient.
        getLangString("FtpConnectorDialogSecureDataTransfer"))
        .withName("SecureTransfer");

    IBISJButton sslButton = IBISComponentFactory.createButton(
        FTPConnectorClient.getLangString("FTPConnectorSSLConfig") + "...")
        .withName("SSL");
    sslButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        performSSLConfig();
      }
    });

    // Row order sets the visual layout: mode, protocol with secure transfer, TLS range, the two
    // warnings, then the SSL button kept at its preferred size.
    addAsRow(implicit);
    addAsRow("FtpConnectorDialogAuthMode", new DlgCellFixed(sslProtocol),
        new DlgCellFixed(secureTransfer));
    addAsRow(tlsVersionPanel);
    addAsRow(warningLabel);
    addAsRow(deprecatedPanel);
    addAsRow(createKeepPreferredSizePane(sslButton));
  }

  @Override
  public void loadSettings(final ModulePropertyHandler ph) {
    // Migrates the legacy flag. MinTLSVersion is set to SSLv3.0 and the flag is removed before
    // selectMinTLSVersion runs further down, so that call reads the migrated value and takes its
    // SSLv3.0 case.
    if (ph.containsProperty("SSLOldVersion") && ph.getBoolProperty("SSLOldVersion")) {
      minTLSVersion.setSelectedItem(SSLV_3_0);
      // Remove the old property, so no problem with the combo box
      ph.setProperty("MinTLSVersion", SSLV_3_0);
      ph.removeProperty("SSLOldVersion");
    }
    // The implicit listener is detached while the saved value is applied, so loading does not
    // notify the listeners registered through addSelectionListener. It is reattached afterwards.
    implicit.removeItemListener(itemListener);
    implicit.setSelected(ph.getBoolProperty("SSLModeImplicit"));
    implicit.addItemListener(itemListener);

    // Remove obsolete property
    if (ph.containsProperty("SendPBSZForImplicitFTPS")) {
        ph.remove("SendPBSZForImplicitFTPS");
    }

    // load SSL parameters
    String protocol = ph.getProperty("SSLProtocol", "SSL").toUpperCase();
    switch(protocol){
    case "TLS_C" :
      sslProtocol.setSelectedItem("TLS_C");
      break;
    case "TLS" :
      sslProtocol.setSelectedItem("TLS");
      break;
    default :
      sslProtocol.setSelectedItem("SSL");
    }

    // Select maximum TLS version
    selectMaxTLSVersion(ph, TLSV_1_2);
    // Select minimum TLS version
    selectMinTLSVersion(ph, TLSV_1_1);

    // Only "PDC" in any case ticks secure transfer; a missing property defaults to CDC and leaves
    // it unticked.
    String connectionType = ph.getProperty("ConnectionType", "CDC").toUpperCase();
    secureTransfer.setSelected("PDC".equals(connectionType));
    if(ph.getBoolProperty("SSLAuthServer")) {
    	// "FTPS".toLowerCase() is "ftps", and startsWith is case-sensitive. For example,
    	// ServerName "ftps.host" loads the server certificate state, while "FTPS.host" or
    	// "ftp.host" leaves the fields untouched.
    	if(ph.getProperty("ServerName","").startsWith("FTPS".toLowerCase())) {
    		serverAuth = true;
    		// Load either the stored trust store or the trust store alias, depending on the auth option
    		if(ph.containsProperty("SSLTrustStore") && ph.containsProperty("SSLServerAuthOption") && 
    				ph.getProperty("SSLServerAuthOption").equalsIgnoreCase("keyFile")) {
    			try {
    				trustStore = KeyStore.getInstance("jks");
    	    		trustStore.load(new FastByteArrayInputStream(Encoder.decode(ph.
    	    			getProperty("SSLTrustStore"))), null);
    	    		serverAuthOption = ph.getProperty("SSLServerAuthOption","");
    			}catch(Throwable t) {
    				Tracer.error(t);
    			  	IBISMessage.getInstance().showWarning(this, t);
    			}
    		} else if(StringUtil.isSet(ph.getProperty("SSLTruststoreAlias")) && ph.containsProperty("SSLServerAuthOption") && 
    				ph.getProperty("SSLServerAuthOption").equalsIgnoreCase("aliasText")) {
    			trustStoreAlias = ph.getProperty("SSLTruststoreAlias", "");
    			serverAuthOption = ph.getProperty("SSLServerAuthOption","");
    		} else {
    			try {
    				trustStore = KeyStore.getInstance("jks");
    	    		trustStore.load(new FastByteArrayInputStream(Encoder.decode(ph.
    	    			getProperty("SSLTrustStore"))), null);
    	    		serverAuthOption = ph.getProperty("SSLServerAuthOption","");
    			}catch(Throwable t) {
    				Tracer.error(t);
    			  	IBISMessage.getInstance().showWarning(this, t);
    			}
    		}
    	}
    }
    if(ph.getBoolProperty("SSLAuthClient")) {
    	if(ph.getProperty("ServerName","").startsWith("FTPS".toLowerCase())){
    		clientAuth = true;
    		// Load either the stored key store or the key store alias, depending on the auth option
    		if(ph.containsProperty("SSLKeyStore") && ph.containsProperty("SSLClientAuthOption") && 
    				ph.getProperty("SSLClientAuthOption").equalsIgnoreCase("keyFile")) {
    			try {
    				keyStore = KeyStore.getInstance("jks");
    		    	keyStore.load(new FastByteArrayInputStream(Encoder.decode(ph.
    		    			getProperty("SSLKeyStore"))), null);
    		    	keyStorePassword = ph.getProperty("SSLKeyStorePass", "");
    		    	clientAuthOption = ph.getProperty("SSLClientAuthOption", "");
    			}catch(Throwable t) {
    				Tracer.error(t);
    			  	IBISMessage.getInstance().showWarning(this, t);
    			}
		  	} else if(StringUtil.isSet(ph.getProperty("SSLKeystoreAlias")) && ph.containsProperty("SSLClientAuthOption") && 
		  			ph.getProperty("SSLClientAuthOption").equalsIgnoreCase("aliasText")) {
			  	keystoreAlias = ph.getProperty("SSLKeystoreAlias", "");
			  	clientAuthOption = ph.getProperty("SSLClientAuthOption", "");
		  	} else {
    			try {
		    		keyStore = KeyStore.getInstance("jks");
			    	keyStore.load(new FastByteArrayInputStream(Encoder.decode(ph.
		    			getProperty("SSLKeyStore"))), null);
			    	keyStorePassword = ph.getProperty("SSLKeyStorePass", "");
			    	clientAuthOption = ph.getProperty("SSLClientAuthOption", "");
    			} catch(Throwable t) {
    				Tracer.error(t);
    				IBISMessage.getInstance().showWarning(this, t);
    			}
	    	}
    	}
    }
  }
  
  /** select maximum TLS version
   * @param ph ModulePropertyHandler
   * @param defaultTlsVersion default TLS Version
   */
  private void selectMaxTLSVersion(final ModulePropertyHandler ph, final String defaultTlsVersion) {
    // The comparison is exact and case-sensitive. TLSv1 and TLSv1.1 are kept, and every other
    // value, including a missing one, becomes TLSv1.2.
    String maxTLSVersionSelected = ph.getProperty("MaxTLSVersion", defaultTlsVersion);
    if (TLSV_1.equals(maxTLSVersionSelected)) {
      maxTLSVersion.setSelectedItem(TLSV_1);
    } else if (TLSV_1_1.equals(maxTLSVersionSelected)) {
      maxTLSVersion.setSelectedItem(TLSV_1_1);
    } else {
      maxTLSVersion.setSelectedItem(TLSV_1_2);
    }
  }

  /** select minimum TLS version
   * @param ph ModulePropertyHandler
   * @param defaultTlsVersion default TLS Version
   */
  private void selectMinTLSVersion(final ModulePropertyHandler ph, final String defaultTlsVersion) {
    // The comparison is exact and case-sensitive. SSLv3.0, TLSv1 and TLSv1.2 are kept, and
    // anything else falls back to TLSv1.1, matching the constructor default.
    String minTLSVersionSelected = ph.getProperty("MinTLSVersion", defaultTlsVersion);
    switch (minTLSVersionSelected) {
      case SSLV_3_0:
        minTLSVersion.setSelectedItem(SSLV_3_0);
        break;
      case TLSV_1:
        minTLSVersion.setSelectedItem(TLSV_1);
        break;
      case TLSV_1_2:
        minTLSVersion.setSelectedItem(TLSV_1_2);
        break;
      default:
        minTLSVersion.setSelectedItem(TLSV_1_1);
        break;
    }
  }

  @Override
  public void validateSettings(WizardErrors errors) {
  }

  /**
   * Lets callers such as the selection listeners read whether implicit mode is ticked.
   */
  public boolean isImplicit() {
    return implicit.isSelected();
  }

  @Override
  public void saveSettings(final ModulePropertyHandler ph) {
    if (ph.containsProperty("SSLOldVersion") && ph.getBoolProperty("SSLOldVersion")) {
      ph.setProperty("MinTLSVersion", SSLV_3_0);
    }    
		
    ph.setProperty("SSLModeImplicit", implicit.isSelected());
    // The selection is cast to String and written unchanged, so a saved value is always one of the
    // combo items that loadSettings matches.
    ph.setProperty("SSLProtocol", (String) sslProtocol.getSelectedItem());
    // Store the TLS versions in properties
    ph.setProperty("MaxTLSVersion", maxTLSVersion.getSelectedItem());
    ph.setProperty("MinTLSVersion", minTLSVersion.getSelectedItem());

    // Remove obsolete property
    if (ph.containsProperty("SendPBSZForImplicitFTPS")) {
        ph.remove("SendPBSZForImplicitFTPS");
    }

    ph.setProperty("ConnectionType", secureTransfer.isSelected() ? "PDC" : "CDC");
    
    // Stores SSL Configurations if not selected like alias from existing store, or stores alias if user selects options in selection dialog
		if(this.serverAuth && trustStore != null && StringUtil.isNotSet(trustStoreAlias)) {
			FastByteArrayOutputStream os = new FastByteArrayOutputStream();
			try {
				ph.setProperty("SSLAuthServer", true);
				this.trustStore.store(os,"CHANGE_ME".toCharArray());
				ph.setProperty("SSLTrustStore", new String(Encoder.encode(os.getInputStream())));
				ph.removeProperty("SSLTruststoreAlias");
				if("".equalsIgnoreCase(this.serverAuthOption)) {
					this.serverAuthOption = "keyFile";
					ph.setProperty("SSLServerAuthOption", this.serverAuthOption);
				} else {
					ph.setProperty("SSLServerAuthOption", this.serverAuthOption);
				}
			} catch(Throwable t) {
				Tracer.error(t);
  			IBISMessage.getInstance().showError(this, t);
			} finally {
				IBISPluginStreamUtils.close(os);
			}
		} else if(this.serverAuth && StringUtil.isSet(this.trustStoreAlias)) {
			ph.setProperty("SSLAuthServer", true);
			ph.setProperty("SSLTruststoreAlias", this.trustStoreAlias);
			ph.setProperty("SSLServerAuthOption", this.serverAuthOption);
			ph.removeProperty("SSLTrustStore");
		} else {
			ph.setProperty("SSLAuthServer", false);
		}
		// Same three cases as for the server side. The key store is serialized with its own
		// password, and that password is stored as a PasswordProperty next to it.
		if(this.clientAuth && keyStore != null && StringUtil.isNotSet(this.keystoreAlias)) {
			FastByteArrayOutputStream kos = new FastByteArrayOutputStream();
			try {
				ph.setProperty("SSLAuthClient", true);
				this.keyStore.store(kos, this.keyStorePassword.toCharArray());
				ph.setProperty("SSLKeyStore", new String(Encoder.encode(kos.getInputStream())));
				ph.setProperty(new PasswordProperty("SSLKeyStorePass", this.keyStorePassword));
				ph.removeProperty("SSLKeystoreAlias");
				if("".equalsIgnoreCase(this.clientAuthOption)) {
					this.clientAuthOption = "keyFile";
					ph.setProperty("SSLClientAuthOption", this.clientAuthOption);
				} else {
					ph.setProperty("SSLClientAuthOption", this.clientAuthOption);
				}
			} catch(Throwable t) {
				Tracer.error(t);
  			IBISMessage.getInstance().showError(this, t);
			} finally {
				IBISPluginStreamUtils.close(kos);
			}
		} else if(this.clientAuth && StringUtil.isSet(this.keystoreAlias)) {
			ph.setProperty("SSLAuthClient", true);
			ph.setProperty("SSLKeystoreAlias", this.keystoreAlias);
			ph.setProperty("SSLClientAuthOption", this.clientAuthOption);
			ph.removeProperty("SSLKeyStore");
			ph.removeProperty("SSLKeyStorePass");
		} else {
			ph.setProperty("SSLAuthClient", false);
		}
  }
  
  /**
	 * perform the ssl config dialog
	 */
	private void performSSLConfig() {
		if (Tracer.isDebugEnabled())
			Tracer.debug("perform SSL config");
		// All certificate fields are copied into the dialog data, so the dialog opens showing the
		// current unsaved state rather than the stored properties.
		final SSLConnectionData connectionData = new SSLConnectionData();
		connectionData.setServerAuth(serverAuth);
		connectionData.setServerTrustStore(trustStore);
		// Transfer options and alias value to dialog data
    connectionData.setTrustStoreAlias(trustStoreAlias);
    connectionData.setServerAliasOption(serverAuthOption);
    
		connectionData.setClientAuth(clientAuth);
		connectionData.setClientKeyStore(keyStore);
		connectionData.setClientKeyStorePassword(keyStorePassword);
		// Transfer options and alias value to dialog data
    connectionData.setKeyStoreAlias(keystoreAlias);
    connectionData.setClientAliasOption(clientAuthOption);
		
		SSLConfigDialog configDialog = SSLConfigDialog.buildDialog(this, connectionData, true);
		// In view mode the dialog is opened read-only; isModeView is supplied by the subclass.
		if(isModeView()) 
		  configDialog.setReadOnly();
		
		configDialog.setVisible(true);
		// The results are read right after setVisible returns. On cancel, every field keeps its
		// previous value.
		if(configDialog.isCanceled() == false) {
			final ConnectionData newConnectionData = configDialog.getConnectionData();
			serverAuth = newConnectionData.isServerAuth();
			clientAuth = newConnectionData.isClientAuth();
			keyStorePassword = newConnectionData.getClientKeyStorePassword();
			// Stores, aliases and options are taken only from SSLConnectionData results. Any other
			// ConnectionData updates just the two auth flags and the key store password.
			if(newConnectionData instanceof SSLConnectionData) {
				trustStore = ((SSLConnectionData)newConnectionData).getServerTrustStore();
				keyStore = ((SSLConnectionData)newConnectionData).getClientKeyStore();
				// Change old values, that were made in the dialog to new values or remain old
				// (e.g. alias from opened server auth and new client alias values without saving)
				trustStoreAlias = ((SSLConnectionData)newConnectionData).getTrustStoreAlias();
				keystoreAlias = ((SSLConnectionData)newConnectionData).getKeyStoreAlias();
				clientAuthOption = newConnectionData.getClientAliasOption();
				serverAuthOption = newConnectionData.getServerAliasOption();
			}
		}
	}
	
	/**
	 * Subclasses report whether the panel is only being viewed; performSSLConfig then locks the
	 * SSL dialog.
	 */
	abstract protected boolean isModeView();
	
	/**
	 * Registered listeners receive each item event of the implicit checkbox, except for the change
	 * made while loading settings.
	 */
	public void addSelectionListener(ItemListener il) {
    this.listeners.add(il);
  }
	
	/**
	 * Relays each implicit-checkbox event to every registered listener in the order they were
	 * added.
	 */
	private ItemListener itemListener = new ItemListener() {
    @Override
    public void itemStateChanged(ItemEvent e) {
      for (ItemListener listener : listeners)
        listener.itemStateChanged(e);
    }
  };
  
}

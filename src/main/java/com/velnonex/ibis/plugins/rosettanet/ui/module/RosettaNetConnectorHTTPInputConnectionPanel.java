/*
 * Wizard panel that edits an HTTP connection for a RosettaNet connector: server URL, optional
 * login and password, SSL trust and key stores, and custom HTTP headers. In edit and view mode,
 * setFields fills the widgets from model properties. savePanel writes them back under the same
 * names, each prefixed by getOutputPrefix(), which is empty here so a subclass can keep a separate
 * property set. The SSL settings sit in fields shared by the SSL dialog, setFields and the two
 * save methods. Each store is kept either as an encoded key store or as an alias, and savePanel
 * removes the form that was not chosen. Headers are held in a table and stored as properties named
 * with the HTTPHEADER prefix.
 */
package com.velnonex.ibis.plugins.rosettanet.ui.module;

import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSmallButton;
import com.velnonex.ibis.configuration.ui.dialog.security.SSLConfigDialog;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.SSLConnectionData;
import com.velnonex.ibis.plugins.rosettanet.RosettaNetSMIMEOutputPanel;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses change the property prefix, the test row, the SSL button state and the next wizard
 * step through the protected hooks.
 */
public class RosettaNetConnectorHTTPInputConnectionPanel extends ConnectorWizardBasePanel{

  /** prefix of the model properties holding the HTTP headers */
  public static final String HTTPHEADER = "httpheader.";

  private final IBISTracer Tracer = IBISTracer.getTracer(RosettaNetConnectorHTTPInputConnectionPanel.class);

  private IBISJTextField fTxtServerUrl;

  private IBISJTextField fTxtUserName;
  private IBISJPasswordField fTxtPassword;

  private IBISJButton fBtnSSL;

  private IBISJButton fBtnConfigureHttpHeaders;

  private IBISJCheckBox fBtnAuthentication;

  /**
   * Header name to value, without the HTTPHEADER prefix; setFields rebuilds it from the model and
   * the header dialog replaces it on confirm.
   */
  private Hashtable<String, String> headers = new Hashtable<String, String>();

  /**
   * The auth flags decide which SSL branch the save methods take, and the option strings record
   * which form was chosen, such as keyFile or aliasText.
   */
  private boolean serverAuth;
  private KeyStore trustStore;
  private boolean clientAuth;
  private KeyStore keyStore;
  private String keyStorePassword;
  private String trustStoreAlias;
  private String keystoreAlias;
  private String clientAuthOption;
  private String serverAuthOption;
  private static final String ROSETTA_NET_OUTPUT_PREFIX_PROP = "RN_Out_";

  public RosettaNetConnectorHTTPInputConnectionPanel() {
    setTitle(getLangString("HTTPRosettaNetInputConnectorTitle"));
  }

  @Override
  public String getDescription() {
    return getLangString("HTTPRosettaNetInputConnectorDescription");
  }


  @Override
  protected void initializePanel() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("initializePanel()");
    }
    DialogPanel panel = new DialogPanel();

    IBISJPanel serverUrlPanel = createServerUrlPanel();
    IBISJPanel serverAuthPanel = createServerAuthenticationPanel();
    IBISJPanel httpHeaderPanel = createHTTPHeaderPanel();
    IBISJPanel testPanel = createTestPanel();

    panel.addAsRow(serverUrlPanel);
    panel.addAsRow(serverAuthPanel);
    panel.addAsRow(httpHeaderPanel);
    // createTestPanel returns null in this class, so the test row appears only when a subclass
    // supplies a panel.
    if (testPanel != null) {
    	panel.addAsRow(testPanel);
	}

    add(panel);
  }

  /**
   * creates the test connection panel for this plugin. By default this method
   * returns null. If a panel should be displayed this method should be
   * redefined in the subclass.
   *
   * @return a panel that, by clicking on a contained button, allows to test
   *         connections
   * @see TestConnectionPanel
   * @see RosettaNetConnectorHTTPOutputConnectionPanel
   */
  protected TestConnectionPanel createTestPanel() {
    return null;
  }



  private IBISJPanel createHTTPHeaderPanel() {
    DialogGroupPanel panel = new DialogGroupPanel(getLangString("HttpConnectorDialogHeaders"),new FlowLayout(FlowLayout.LEADING, 5, 0));
    fBtnConfigureHttpHeaders = IBISComponentFactory.createButton(getLangString("HttpConnectorDialogConfigureHeaders")).withName("ConfigureHeaders");
    fBtnConfigureHttpHeaders.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        showHeaderConfiguration();
      }
    });
    panel.add(fBtnConfigureHttpHeaders);
      return panel;
  }


  private CheckBoxedGroupPanel createServerAuthenticationPanel() {
    // The group's check box switches authentication on; the listener below enables or disables the
    // group content and makes the user name mandatory only while the box is checked.
    final CheckBoxedGroupPanel panel = new CheckBoxedGroupPanel(getLangString("HttpConnectorDialogAnonymous")){
		@Override
		public String getComponentName() {
			return "Authentication";
		}
    };
    fBtnAuthentication = panel.getCheckBox();
    fBtnAuthentication.addItemListener(new ItemListener(){
          @Override
          public void itemStateChanged(ItemEvent e) {
              panel.setContentEnabledOrDisabled();
              fTxtUserName.setMandatory(fBtnAuthentication.isSelected());
          }
     });

     fTxtUserName = IBISComponentFactory.createTextField().withName("UserName");
     // Starts disabled to match the unchecked check box.
     fTxtUserName.setEnabled(false);
     fTxtUserName.setHint(getLangString("HintUserNameNotSet"));

     fTxtPassword = IBISComponentFactory.createPasswordField().withName("Password");
     fTxtPassword.setEnabled(false);

    panel.addAsRow("LoginName", fTxtUserName);
    panel.addAsRow("Password", fTxtPassword);

      return panel;
  }

  private DialogGroupPanel createServerUrlPanel() {
    DialogGroupPanel serverUrlPanel = new DialogGroupPanel(getLangString("HttpConnectorDialogBaseConfig"));
    fTxtServerUrl = IBISComponentFactory.createTextField().withName("ServerUrlField");
    // The URL may not contain whitespace and must be filled; validatePanel reports it if empty.
    fTxtServerUrl.setAllowWhitespaces(false);
    fTxtServerUrl.setMandatory(true);
    fTxtServerUrl.setHint(getLangString("HintISServerURL"));
    //button to configure SSL
    fBtnSSL = IBISComponentFactory.createButton(getLangString("ConnectionManagerSSLConfiguration")).withName("SSL");
			fBtnSSL.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					showSSLConfig();
				}

			});
    serverUrlPanel.addAsRow("HttpConnectorDialogHost", new DlgCellFilled(fTxtServerUrl), new DlgCellSmallButton(fBtnSSL));
    return serverUrlPanel;
}

void showSSLConfig() {
	// Copies the current SSL fields into an SSLConnectionData and opens the SSL dialog, read-only
	// in view mode. Unless the dialog was cancelled, its result is copied back into the fields.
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
	if (isModeView())
		configDialog.setReadOnly();
	configDialog.setVisible(true);
	if (!configDialog.isCanceled()) {
		ConnectionData newConnectionData = configDialog.getConnectionData();
		// server auth
		serverAuth = newConnectionData.isServerAuth();
		clientAuth = newConnectionData.isClientAuth();
		keyStorePassword = newConnectionData.getClientKeyStorePassword();

		// Stores, aliases and options exist only on SSLConnectionData; for a plain ConnectionData
		// only the two flags and the password are taken and the earlier values stay.
		if (newConnectionData instanceof SSLConnectionData) {
			trustStore = ((SSLConnectionData) newConnectionData).getServerTrustStore();
			keyStore = ((SSLConnectionData) newConnectionData).getClientKeyStore();
			trustStoreAlias = ((SSLConnectionData) newConnectionData).getTrustStoreAlias();
			keystoreAlias  = ((SSLConnectionData) newConnectionData).getKeyStoreAlias();
			serverAuthOption  = newConnectionData.getServerAliasOption();
			clientAuthOption  = newConnectionData.getClientAliasOption();
		}
	}
}




/* ***********************************
 * H E A D E R C O N F I G U R A T I O N
 * ************************************ */
  void showHeaderConfiguration() {
    // Opens the header dialog on the current table and, on confirm, replaces the table and writes
    // each entry to the model at once, e.g. header X-Id becomes property httpheader.X-Id. Headers
    // deleted in the dialog stay in the model until savePanel clears all prefixed properties.
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("showHeaderConfiguration()");
    }
    HTTPHeaderDialog dialog = new HTTPHeaderDialog(this, headers);
    dialog.pack();
    dialog.pack();
    dialog.setLocationRelativeToOwner();
    dialog.setVisible(true);

    if (!dialog.isCanceled()){
      headers = dialog.getPostVars();
      Set<Map.Entry<String, String>> entries = headers.entrySet();
      Iterator<Map.Entry<String, String>> iterator = entries.iterator();
      while (iterator.hasNext()) {
        Map.Entry<String, String> entry = iterator.next();
        getModel().setProperty(HTTPHEADER + entry.getKey(), entry.getValue());
      }
    }
  }


  /**
   * fBtnSSL is created in createServerUrlPanel, so that must have run before this is called.
   */
  protected void setSSLButtonEnabled(boolean enable) {
	  fBtnSSL.setEnabled(enable);
  }

  @Override
  protected void prepareComponents() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("prepareComponents() for " + getClass().getName());
    }

    //SSL configuration disabled
    setSSLButtonEnabled(false);
  }


  @Override
  public void prepareElementsForModeNew() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("prepareElementsForModeNew()");
    }
    // A new connector gets a default localhost upload-servlet URL ending in the module name, e.g.
    // module Foo gives .../IBISHTTPUploadServlet/Foo.
    fTxtServerUrl.setText("http://localhost:8000/ibis/servlet/IBISHTTPUploadServlet/" + getModuleName());
  }

  @Override
  public void prepareElementsForModeEdit() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("prepareElementsForModeEdit()");
    }
    setFields();
  }

  @Override
  public void prepareElementsForModeView() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("prepareElementsForModeView()");
    }
    setFields();
  }

  /**
   * The prefix used for the properties of the output connector
   * @return ""
   */
  protected String getOutputPrefix(){
      return "";
  }

  /**
   * Loads the widgets and SSL state from the prefixed model properties. Header properties are
   * matched by HTTPHEADER alone, not by the output prefix, and the prefix is stripped:
   * httpheader.Accept with value text/xml becomes Accept -> text/xml.
   */
  private void setFields() {
	String outPrefix = getOutputPrefix();
    fTxtServerUrl.setText(getModel().getProperty(outPrefix + "ServerName", ""));
    fBtnAuthentication.setSelected(getModel().getBoolProperty(outPrefix + "Auth"));
    fTxtUserName.setText(getModel().getProperty(outPrefix + "Login", ""));
    fTxtPassword.setText(getModel().getProperty(outPrefix + "Password", ""));

    // Cleared first so headers from an earlier load do not linger.
    headers.clear();
    IBISProperty[] props = getModel().getPropertyArray();
    int size = props.length;
    for (int i = 0; i < size; i++) {
    	String tmpKey = props[i].getName();
		if (tmpKey.startsWith(HTTPHEADER)) {
			headers.put(tmpKey.substring(HTTPHEADER.length(), tmpKey.length()), props[i].getStringValue());
		}
	}

    //ssl information
    String trustStorePropertyValue = getModel().getProperty(outPrefix + "SSLKeyStore");
    // A trust store alias is used when it is set and the stored option equals aliasText in any
    // case. Otherwise an encoded store, if present, is decoded and loaded as JKS with no password,
    // and the option defaults to keyFile.
    if ((StringUtil.isSet(getModel().getProperty(outPrefix + "SSLTruststoreAlias"))) && getModel().containsProperty(outPrefix + "SSLServerAuthOption") &&
		getModel().getProperty(outPrefix + "SSLServerAuthOption").equalsIgnoreCase("aliasText")) {
    	serverAuth = true;
    	trustStoreAlias = getModel().getProperty(outPrefix + "SSLTruststoreAlias", "");
    	serverAuthOption = getModel().getProperty(outPrefix + "SSLServerAuthOption", "");
	} else if (trustStorePropertyValue != null) {
		try {
			serverAuth = true;
			serverAuthOption = getModel().getProperty(outPrefix + "SSLServerAuthOption", "keyFile");
			trustStore = KeyStore.getInstance("jks");
			trustStore.load(new FastByteArrayInputStream(Encoder.decode(trustStorePropertyValue)), null);
		} catch (Exception t) {
			handleWarningException(t);
		}
	}

    String keyStorePropertyValue = getModel().getProperty(outPrefix + "SSLKeyStoreClientAuth");
    // Same choice for the client side; the key store branch also reads its stored password.
    if ((StringUtil.isSet(getModel().getProperty(outPrefix + "SSLKeystoreAlias"))) && getModel().containsProperty(outPrefix + "SSLClientAuthOption") &&
    	    getModel().getProperty(outPrefix + "SSLClientAuthOption").equalsIgnoreCase("aliasText")) {
    	    	clientAuth = true;
    	    	clientAuthOption = getModel().getProperty(outPrefix + "SSLClientAuthOption", "");
    	    	keystoreAlias  = getModel().getProperty(outPrefix + "SSLKeystoreAlias", "");
			} else if (keyStorePropertyValue != null) {
				try {
					clientAuth = true;
					clientAuthOption = getModel().getProperty(outPrefix + "SSLClientAuthOption", "keyFile");
	      keyStore = KeyStore.getInstance("jks");
	      keyStore.load(new FastByteArrayInputStream(Encoder.decode(keyStorePropertyValue)), null);
	      keyStorePassword = getModel().getProperty(outPrefix + "SSLKeyStoreClientAuthPassword", "");
	    } catch (Exception t) {
	      handleWarningException(t);
	    }
	  }
	}

  /**
   * Logs the exception and shows it as a warning, so setFields goes on loading the remaining
   * settings.
   */
  private void handleWarningException(Exception t) {
    Tracer.error(t);
    IBISMessage.getInstance().showWarning(this, t);
  }

  @Override
  public WizardErrors validatePanel() {


      // Collects every missing-input error tied to its field: the URL is always required, the user
      // name only while authentication is checked.
      WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

      if (StringUtil.isNotSet(fTxtServerUrl.getText())) {
          errors.addError(getLangString("HTTPRosettaNetInputConnectorURLMissing"), fTxtServerUrl);
      }

      if (fBtnAuthentication.isSelected() && StringUtil.isNotSet(fTxtUserName.getText())) {
          errors.addError(getLangString("HttpConnectorDialogMissingLogin"), fTxtUserName);
      }

    return errors;

  }

  @Override
  public void savePanel() {
	String outPrefix = getOutputPrefix();
    getModel().setProperty(outPrefix + "ServerName", fTxtServerUrl.getText());
    getModel().setProperty(outPrefix + "Auth", fBtnAuthentication.isSelected());
    getModel().setProperty(outPrefix + "Login", fTxtUserName.getText());
    getModel().setProperty(new PasswordProperty(outPrefix + "Password", fTxtPassword.getPassword()));

    saveSSLServerAuth(outPrefix);
    saveSSLClientAuth(outPrefix);

    /* Headerliste setzen */
    IBISProperty[] props = getModel().getPropertyArray();
    int size = props.length;
    // Removes every existing header property before writing the table, so headers deleted in the
    // dialog disappear from the model.
    for (int i = 0; i < size; i++) {
    	String tmpKey = props[i].getName();
		if (tmpKey.startsWith(HTTPHEADER)) {
			getModel().removeProperty(tmpKey);
		}
	}

    Set<Map.Entry<String, String>> entries = headers.entrySet();
    Iterator<Map.Entry<String, String>> iterator = entries.iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, String> entry = iterator.next();
      getModel().setProperty(HTTPHEADER + entry.getKey(), entry.getValue());
    }

  }

	private void saveSSLClientAuth(String outPrefix) {
	  	  // With client auth, a loaded store and no alias, the store is serialized with its
	  	  // password, encoded and saved together with the password and option, and the alias is
	  	  // removed. With client auth and an alias, the alias wins even if a store is loaded; the
	  	  // alias and option are saved and the key file properties removed. Otherwise every client
	  	  // SSL property is removed.
	  	  if (clientAuth && (keyStore != null) && (StringUtil.isNotSet(keystoreAlias))) {
	      getModel().setProperty(new PasswordProperty(outPrefix + "SSLKeyStoreClientAuthPassword", keyStorePassword));

	      try (FastByteArrayOutputStream os = new FastByteArrayOutputStream()){
	        keyStore.store(os, keyStorePassword.toCharArray());
	        getModel().setProperty(outPrefix + "SSLKeyStoreClientAuth", new String(Encoder.encode(os.getInputStream())));

	        // An empty option becomes keyFile, the same default setFields uses when reading.
	        if ("".equalsIgnoreCase(clientAuthOption)) {
	        	clientAuthOption = "keyFile";
			}
	        //save keyfile option
	        getModel().setProperty(outPrefix + "SSLClientAuthOption", clientAuthOption);

	        //remove alias
	        getModel().removeProperty(outPrefix + "SSLKeystoreAlias");
	      } catch (Exception t) {
	        // really ok to show message to user and remove property from
	        // properties?
	        handleErrorException(t);

	      }
	      //alias
	  	  } else if (clientAuth && StringUtil.isSet(keystoreAlias)) {
		        getModel().setProperty(outPrefix + "SSLKeystoreAlias", keystoreAlias);
		        getModel().setProperty(outPrefix + "SSLClientAuthOption", clientAuthOption);
		        
		        //remove keyfile
		        getModel().removeProperty(outPrefix + "SSLKeyStoreClientAuthPassword");
		        getModel().removeProperty(outPrefix + "SSLKeyStoreClientAuth");
	       } else {
	      getModel().removeProperty(outPrefix + "SSLKeyStoreClientAuthPassword");
	      getModel().removeProperty(outPrefix + "SSLKeyStoreClientAuth");
	      getModel().removeProperty(outPrefix + "SSLKeystoreAlias");
	      getModel().removeProperty(outPrefix + "SSLClientAuthOption");
	    }

	}

	private void saveSSLServerAuth(String outPrefix) {
	    // Mirrors saveSSLClientAuth for the trust store, except that no password property is kept:
	    // the store is written with a fixed password string, and the alias branch removes only
	    // SSLKeyStore.
	    if (serverAuth && (trustStore != null) && (StringUtil.isNotSet(trustStoreAlias))) {
	      try (FastByteArrayOutputStream os = new FastByteArrayOutputStream()) {
	        trustStore.store(os, "<KEYSTORE_PASSWORD>".toCharArray());
	        getModel().setProperty(outPrefix + "SSLKeyStore", new String(Encoder.encode(os.getInputStream())));
	        
	        if ("".equalsIgnoreCase(serverAuthOption)) {
	          serverAuthOption = "keyFile";
			}
	        getModel().setProperty(outPrefix + "SSLServerAuthOption", serverAuthOption);
	        
	        //remove alias
	        getModel().removeProperty(outPrefix + "SSLTruststoreAlias");
	      } catch (Exception t) {
	        // really ok to show message to user and remove property from
	        // properties?
	        handleErrorException(t);
	      }
	      //alias
	    } else if (serverAuth && StringUtil.isSet(trustStoreAlias)) {
	    	getModel().setProperty(outPrefix + "SSLTruststoreAlias", trustStoreAlias);
	    	getModel().setProperty(outPrefix + "SSLServerAuthOption", serverAuthOption);
	    	
	    	//remove keyfile
	    	getModel().removeProperty(outPrefix + "SSLKeyStore");
	    } else {
	      getModel().removeProperty(outPrefix + "SSLKeyStore");
	      getModel().removeProperty(outPrefix + "SSLTruststoreAlias");
	      getModel().removeProperty(outPrefix + "SSLServerAuthOption");
	    }

	}

  private void handleErrorException(Exception t) {
    // Like handleWarningException but shown as an error; used when an SSL store cannot be saved.
    Tracer.error(t);
    IBISMessage.getInstance().showError(this, t);
  }

/* ***********************************
 * E N D  S S L  E L E M E N T S
 * ************************************ */


  @Override
  protected void setNextPanel() {
    // After this panel the wizard goes to the S/MIME output panel; the output subclass ends the
    // wizard here instead.
    getSequenceManager().setNext(RosettaNetConnectorHTTPInputConnectionPanel.class.getName(), RosettaNetSMIMEOutputPanel.class.getName());
  }


}

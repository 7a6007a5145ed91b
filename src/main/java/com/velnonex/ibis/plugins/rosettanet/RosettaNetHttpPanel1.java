/*
 * Wizard panel that edits a RosettaNet HTTP connection: server URL, optional login, SSL trust and
 * key stores, extra HTTP headers and a connection test. initializePanel builds the widgets from an
 * XML form. Edit and view modes fill them from the model through setFields, and savePanel writes
 * them back. The SSL settings live in fields shared by setFields, performSSLConfig and savePanel.
 * Connection keys carry the "RN_Out_" prefix on output connectors and on the RosettaNetHttpPanel2
 * subclass, and no prefix on an input connector's own panel. Header entries are always stored
 * unprefixed as "httpheader.<name>".
 */
package com.velnonex.ibis.plugins.rosettanet;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.form.Form;
import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.componentsui.HintTextFieldUI;
import com.velnonex.ibis.configuration.ui.dialog.security.SSLConfigDialog;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.SSLConnectionData;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.plugins.http.HTTPPostVarDialog;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class RosettaNetHttpPanel1 extends ConnectorWizardBasePanel {

	/** The tracer to use */
	protected static final IBISTracer Tracer = IBISTracer.getTracer(RosettaNetHttpPanel1.class);

	/**
	 * Holds the URL that is saved under the prefixed "ServerName" key.
	 */
	private JTextField serverUrlField;

  private JTextField userNameField;

	private JPasswordField passwordField;

  /**
   * Toggling this enables or disables both login fields through the item listener below.
   */
  private JCheckBox authButton;

  private JButton sslButton;

  private JButton configureHeaders;

	/**
	 * Maps header name (without the "httpheader." prefix) to header value. It is replaced by
	 * setFields and by the header dialog.
	 */
	private Hashtable<String, String> headers = new Hashtable<String, String>();

  /**
   * Set when a stored trust store exists or when the SSL dialog says so. savePanel persists the
   * store only when this is true and trustStore is non-null.
   */
  private boolean serverAuth;

  private KeyStore trustStore;

  /**
   * Client-certificate counterpart of serverAuth. It pairs with keyStore and keyStorePassword in
   * savePanel.
   */
  private boolean clientAuth;

  private KeyStore keyStore;

  /**
   * Used both as the saved password property and as the password for KeyStore.store in savePanel.
   */
  private String keyStorePassword;
  
  /**
   * Prefix that separates the output or acknowledgement connection settings from an input
   * connector's own settings in the same model.
   */
  public static final String ROSETTA_NET_OUTPUT_PREFIX_PROP="RN_Out_";
  
  /**
   * Container for the test panel. It is hidden for an input connector's own panel.
   */
  private JComponent testGroup;
  protected TestConnectionPanel myTestPanel;

	@Override
	public void initializePanel() {
		Tracer.debug("initializePanel()");
		Form myForm = new Form();
		JPanel panel = new JPanel();
		// The layout comes from RosettaNetHttpPanel.xml, loaded as a resource relative to this
		// class.
		myForm.showForm(panel,
				XmlUtilUI.getDocumentUI(getClass().getResourceAsStream(
						"RosettaNetHttpPanel.xml")));

		serverUrlField = (JTextField) myForm.getByName("serverUrlField");
		sslButton = (JButton) myForm.getByName("sslButton");
    sslButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        performSSLConfig();
      }
    });
    authButton = (JCheckBox) myForm.getByName("authButton");
    // The listener uses userNameField and passwordField, which are assigned a few lines later. It
    // only fires after initialization, for example from setSelected in setFields.
    authButton.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if(authButton.isSelected()){
          userNameField.setEnabled(true);
          passwordField.setEnabled(true);
        }else{
          userNameField.setEnabled(false);
          passwordField.setEnabled(false);
        }
      }
    });
		userNameField = (JTextField) myForm.getByName("userNameField");
		// The login fields start disabled. setFields' setSelected(true) fires the listener and
		// enables them, while setSelected(false) on an unticked box fires no event and leaves them
		// disabled.
		userNameField.setEnabled(false);
		userNameField.setUI(new HintTextFieldUI(getLangString("HintUserNameNotSet"), true));

		passwordField = (JPasswordField) myForm.getByName("passwordField");
		passwordField.setEnabled(false);

    configureHeaders = (JButton)myForm.getByName("configureHeaders");
    configureHeaders.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
      	showHeaderConfiguration();
      }
    });
    
    //get test panel 
    testGroup = (JComponent) myForm.getByName("testGroup");
    myTestPanel = new TestConnectionPanel(this);
    testGroup.add(myTestPanel);
		add(panel);
	}

	@Override
	public void prepareComponents() {
		Tracer.debug("prepareComponents() for "+getClass().getName());
		// These are reset on every call so that only the branch below can hide or disable them.
		sslButton.setEnabled(true);
		testGroup.setVisible(true);
		// The subclass is tested first because a RosettaNetHttpPanel2 on an input connector would
		// otherwise take the input branch and lose its SSL button and test group.
		if ((this instanceof RosettaNetHttpPanel2)) {
			setTitle(getLangString("HTTPRosettaNetInputConnectorAckTitle"));
			setDescription(getLangString("HTTPRosettaNetInputConnectorAckDescription"));
		}
		else if (getModel().isInputConnector()) {
			setTitle(getLangString("HTTPRosettaNetInputConnectorTitle"));
			setDescription(getLangString("HTTPRosettaNetInputConnectorDescription"));
			sslButton.setEnabled(false);
			testGroup.setVisible(false);
		} else if (getModel().isOutputConnector()) {
			setTitle(getLangString("HTTPRosettaNetOutputConnectorTitle"));
			setDescription(getLangString("HTTPRosettaNetOutputConnectorDescription"));
		}
	}

	@Override
	public WizardErrors validatePanel() {
		WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
		// Only a missing login with authentication ticked is reported. The URL and the password
		// are not checked.
		if ((authButton.isSelected()) && (userNameField.getText().length() == 0)) {
			errors.addError(getLangString("HttpConnectorDialogMissingLogin"), userNameField);
		}
		return errors;
	}

	@Override
	public void prepareElementsForModeNew() {
		Tracer.debug("prepareElementsForModeNew()");
		// Only listener connectors get a default URL, ending in the module name. Other connectors
		// keep whatever the form supplies.
		if (getModel().isListenerConnector()) {
			serverUrlField.setText("http://localhost:8000/ibis/servlet/IBISHTTPUploadServlet/"+ getModuleName());
		}
	}

	@Override
	public void prepareElementsForModeEdit() {
		Tracer.debug("prepareElementsForModeEdit()");
		setFields();
	}

	@Override
	public void prepareElementsForModeView() {
		Tracer.debug("prepareElementsForModeView()");
		setFields();
	}

	private void setFields() {
		String outPrefix="";
		// For example, an output connector reads "RN_Out_ServerName", while an input connector's
		// own panel reads plain "ServerName".
		if ((getModel().isInputConnector() && this instanceof RosettaNetHttpPanel2)|| getModel().isOutputConnector()) {
			outPrefix=ROSETTA_NET_OUTPUT_PREFIX_PROP;
		}
		serverUrlField.setText(getModel().getProperty(outPrefix+"ServerName", ""));
		authButton.setSelected(getModel().getBoolProperty(outPrefix+"Auth"));
    userNameField.setText(getModel().getProperty(outPrefix+"Login", ""));
    passwordField.setText(getModel().getProperty(outPrefix+"Password", ""));
		// A new table is built so that headers from an earlier load do not remain. Header keys are
		// unprefixed, so both panels of an input connector show the same headers.
		headers = new Hashtable<String, String>();
		IBISProperty[] props = getModel().getPropertyArray();
		int size = props.length;
		for (int i = 0; i < size; i++) {
  		String tmpKey = props[i].getName();
  		if (tmpKey.startsWith("httpheader.")) {
  			headers.put(tmpKey.substring("httpheader.".length(),
  					tmpKey.length()), props[i].getStringValue());
  		}
		}

    //Server Auth
    String trustStorePropertyValue = getModel().getProperty(outPrefix+"SSLKeyStore");
    if (trustStorePropertyValue != null) {
      try {
        // The flag is set before loading, so it stays true even when decoding or loading fails and
        // only a warning is shown.
        serverAuth = true;
        trustStore = KeyStore.getInstance("jks");
        trustStore.load(
            new FastByteArrayInputStream(Encoder.decode(trustStorePropertyValue)),
            null);
      }
      catch (Throwable t) {
        Tracer.error(t);
        IBISMessage.getInstance().showWarning(this, t);
      }
    }

    // client auth is used
    String keyStorePropertyValue = getModel().getProperty(outPrefix+"SSLKeyStoreClientAuth");

    if (keyStorePropertyValue != null) {
      try {
        // Same pattern as the trust store. The password is read only after the key store has
        // loaded successfully.
        clientAuth = true;
        keyStore = KeyStore.getInstance("jks");
        keyStore.load(
            new FastByteArrayInputStream(Encoder.decode(keyStorePropertyValue)),
            null);

        keyStorePassword =
            getModel().getProperty(outPrefix+"SSLKeyStoreClientAuthPassword", "");
      }
      catch (Throwable t) {
        Tracer.error(t);
        IBISMessage.getInstance().showWarning(this, t);
      }
    }

	}

	@Override
	public void savePanel() {
		//on the ack panel of an input connector, the settings relate to the Ack output, and are saved with "RN_Out_" prefix 
		String outPrefix="";
		// The prefix rule mirrors setFields for input and output connectors. Any connector that is
		// not an input connector gets the "RN_Out_" prefix here.
		if (getModel().isInputConnector()){
			if( this instanceof RosettaNetHttpPanel2){
				outPrefix=ROSETTA_NET_OUTPUT_PREFIX_PROP;
			}
		}else{
			//output connector 
			outPrefix=ROSETTA_NET_OUTPUT_PREFIX_PROP;
		}
		getModel().setProperty(outPrefix+"ServerName", serverUrlField.getText());
    getModel().setProperty(outPrefix+"Auth", authButton.isSelected());
    getModel().setProperty(outPrefix+"Login", userNameField.getText());
    getModel().setProperty(new PasswordProperty(outPrefix+"Password", passwordField.getPassword()));

    // When server auth is off or no store is present, the stored trust store is removed, so
    // unticking it in the SSL dialog clears the old value.
    if (serverAuth && trustStore != null) {
      try {
        FastByteArrayOutputStream os = new FastByteArrayOutputStream();
        trustStore.store(os, "velnonex".toCharArray());
        getModel().setProperty(outPrefix+"SSLKeyStore", new String(Encoder.encode(os.getInputStream())));
      }
      catch (Throwable t) {
        Tracer.error(t);
        IBISMessage.getInstance().showError(this, t);

      }
    }
    else {
      getModel().removeProperty(outPrefix+"SSLKeyStore");
    }
    if (clientAuth && keyStore != null) {
      // The password is written before the store is serialized, so it is kept even if
      // serialization fails.
      getModel().setProperty(new PasswordProperty(outPrefix+"SSLKeyStoreClientAuthPassword",
          keyStorePassword));

      try (FastByteArrayOutputStream os = new FastByteArrayOutputStream()) {
        // With a null keyStorePassword this throws, and the catch below shows the error instead of
        // saving the key store.
        keyStore.store(os, keyStorePassword.toCharArray());
        getModel().setProperty(outPrefix+"SSLKeyStoreClientAuth", new String(Encoder.encode(os.getInputStream()))); 
      }
      catch (Throwable t) {
        Tracer.error(t);
        IBISMessage.getInstance().showError(this, t);
      }

    }
    else{
      getModel().removeProperty(outPrefix+"SSLKeyStoreClientAuthPassword");
      getModel().removeProperty(outPrefix+"SSLKeyStoreClientAuth");
    }
		// Every existing "httpheader." entry is removed and then rewritten from the table, so
		// headers deleted in the dialog disappear from the model.
		IBISProperty[] props = getModel().getPropertyArray();
		int size = props.length;
		String tmpKey;
		for (int i = 0; i < size; i++) {
			tmpKey = props[i].getName();
			if (tmpKey.startsWith("httpheader.")) {
				getModel().removeProperty(tmpKey);
			}
		}
		Enumeration<String> enumeration = headers.keys();
		while (enumeration.hasMoreElements()) {
			String key = enumeration.nextElement();
			getModel().setProperty("httpheader." + key,
					headers.get(key));
		}

	}

  private void performSSLConfig() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("perform SSL config");
    }

    // The dialog starts from the panel's current SSL state, which comes either from setFields or
    // from an earlier dialog run.
    SSLConnectionData connectionData = new SSLConnectionData();
    connectionData.setServerAuth(serverAuth);
    connectionData.setServerTrustStore(trustStore);
    connectionData.setClientAuth(clientAuth);
    connectionData.setClientKeyStore(keyStore);
    connectionData.setClientKeyStorePassword(keyStorePassword);

    SSLConfigDialog configDialog = SSLConfigDialog.buildDialog(
        this,
        connectionData,
        true);
    // In view mode the dialog is read-only, but its result is still copied back unless it was
    // cancelled.
    if (isModeView()) {
      configDialog.setReadOnly();
    }
    configDialog.setVisible(true);

    // Cancelling keeps all previous SSL fields unchanged.
    if (configDialog.isCanceled()) {
      return;
    }

    ConnectionData newConnectionData = configDialog.getConnectionData();

    serverAuth = newConnectionData.isServerAuth();
    clientAuth = newConnectionData.isClientAuth();
    keyStorePassword = newConnectionData.getClientKeyStorePassword();

    // The flags and password are always taken from the dialog. The store objects are only replaced
    // when the result is SSLConnectionData; otherwise the previous stores stay.
    if (newConnectionData instanceof SSLConnectionData) {
      trustStore = ((SSLConnectionData) newConnectionData).getServerTrustStore();
      keyStore = ((SSLConnectionData) newConnectionData).getClientKeyStore();
    }
  }

  private void showHeaderConfiguration() {
    Tracer.debug("showHeaderConfiguration()");
    HeaderDialog dialog = new HeaderDialog(ComponentUtils.getTopParentFrame(
        this),
        headers);
    dialog.pack();
    dialog.pack();
    dialog.setLocationRelativeTo(this);
    dialog.setVisible(true);

    if (dialog.isCanceled()) {
      return;
    }

    // Entries are added to the model straight away, but names removed in the dialog stay in the
    // model until savePanel rewrites all header keys.
    headers = dialog.getPostVars();
    Enumeration<String> enumeration = headers.keys();
    while (enumeration.hasMoreElements()) {
      String key = enumeration.nextElement();
      getModel().setProperty("httpheader." + key,
          headers.get(key));
    }
  }

  /**
   * Reuses the POST-variable editor for header name and value pairs, with its own title and no
   * description.
   */
  private static class HeaderDialog extends HTTPPostVarDialog {

    public HeaderDialog(Frame owner, Hashtable<String, String> headers) {
      super(owner, headers);
    }

    @Override
    protected String getDialogTitle() {
      return getLangString("HttpConnectorDialogHeadersTitle");
    }

    @Override
    protected String getDialogDescription() {
      return null;
    }
  }
  
  @Override
  public TestCase getTestCase() {
  	return new HTTPTestCase(this);
  	
  }
  
  private class HTTPTestCase extends TestCase {

    public HTTPTestCase(WizardBasePanel panel) {
    	super(panel);
    }

    @Override
    public void runTest() throws Exception {
  		// Uses the same prefix rule as savePanel.
  		String outPrefix="";
  		if (RosettaNetHttpPanel1.this.getModel().isInputConnector()){
  			if( RosettaNetHttpPanel1.this instanceof RosettaNetHttpPanel2){
  				outPrefix=ROSETTA_NET_OUTPUT_PREFIX_PROP;
  			}
  		}else{
  			//output connector 
  			outPrefix=ROSETTA_NET_OUTPUT_PREFIX_PROP;
  		}
      // The test reads values from the model, not from the widgets, so edits that have not been
      // saved are not tested. Keys are copied without the prefix.
      IBISPluginPropertyHandler httpOut = new IBISPluginPropertyHandler();
      httpOut.setProperty("ServerName", RosettaNetHttpPanel1.this.getModel().getProperty(outPrefix+"ServerName", ""));
      if(RosettaNetHttpPanel1.this.getModel().getProperty(outPrefix+"SSLKeyStore")!=null){
      	httpOut.setProperty("SSLKeyStore", RosettaNetHttpPanel1.this.getModel().getProperty(outPrefix+"SSLKeyStore"));
      }
      // The client password is only copied when a client key store is stored, and it defaults to
      // an empty string.
      if(RosettaNetHttpPanel1.this.getModel().getProperty(outPrefix+"SSLKeyStoreClientAuth")!=null){
      	httpOut.setProperty("SSLKeyStoreClientAuth", RosettaNetHttpPanel1.this.getModel().getProperty(outPrefix+"SSLKeyStoreClientAuth",""));
      	httpOut.setProperty("SSLKeyStoreClientAuthPassword", RosettaNetHttpPanel1.this.getModel().getProperty(outPrefix+"SSLKeyStoreClientAuthPassword",""));
      }
      I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
      // Sends the serialized properties to the client's connection test together with the current
      // user name.
      client.testConnection(CurrentUser.getName(), "RosettaNet HTTPS Connector", httpOut.saveToString()); 
    }
  }

  @Override
  public void setNextPanel() {
    // An input connector's own panel continues to the S/MIME output panel and then the async
    // response panel. The acknowledgement subclass and output connectors finish here.
    if (getModel().isInputConnector()&&!(this instanceof RosettaNetHttpPanel2)) {
      //input connector: continue with the S/MIME output panel, then the async response panel
    	getSequenceManager().setNext(this.getClass().getName(), RosettaNetSMIMEOutputPanel.class.getName());	
    	getSequenceManager().setNext(RosettaNetSMIMEOutputPanel.class.getName(), RosettaNetAsyncResponsePanel.class.getName());
    } else {
      getSequenceManager().setNextFinish(this.getClass().getName());
    }
  }

}

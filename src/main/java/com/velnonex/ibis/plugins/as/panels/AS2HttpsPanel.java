/*
 * Extends the listener page for the sending side. It reuses its URL and authentication group but
 * starts with an empty URL, puts an "SSL..." button beside it, adds a connection test panel, and
 * picks the next wizard page from the MDN settings. SSL settings are held in private fields:
 * setFields loads them from the model, performSSLConfig replaces them with the dialog's result,
 * and savePanel writes them after the base class's keys. The server side stores a truststore or a
 * truststore alias. The client side stores a keystore with its password, or a keystore alias.
 */
package com.velnonex.ibis.plugins.as.panels;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSmallButton;
import com.velnonex.ibis.configuration.ui.dialog.security.SSLConfigDialog;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.SSLConnectionData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class AS2HttpsPanel extends AS2HttpsListenerPanel
{
  private static final IBISTracer Tracer = IBISTracer
      .getTracer(AS2HttpsPanel.class);

  public AS2HttpsPanel()
  {
    super();
    setTitle(getLangString("AS2HttpsTitle"));
  }

  @Override
  public String getDescription()
  {
    return getLangString("AS2HttpsDesc");
  }

  /**
   * Builds the panel layout including the connection test
   */
  @Override
  public void initializePanel()
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("initializePanel()");
    }
    IBISJPanel wizardPanel = new IBISJPanel(new RowLayout());
    wizardPanel.add(createPane());
    // Adds a connection test panel below the server group, bound to this page.
    wizardPanel.add(new TestConnectionPanel(this));
    add(wizardPanel);
  }

  private IBISJButton sslButton;
  /**
   * Server-authentication state. The KeyStoreProperty names match the model keys that setFields
   * reads and savePanel writes.
   */
  private boolean serverAuth;
  private final KeyStoreProperty trustStoreProperty = new KeyStoreProperty("SSLKeyStore");
  /**
   * Client-authentication state: keystore, its password, and an alias as the alternative.
   */
  private boolean clientAuth;
  private final KeyStoreProperty keyStoreProperty = new KeyStoreProperty("SSLKeyStoreClientAuth");
  private String keyStorePassword;
  private String trustStoreAlias;
  private String keystoreAlias;
  /**
   * Option strings such as "keyFile" or "aliasText" decide which branch setFields takes when
   * reading the model back.
   */
  private String clientAuthOption;
  private String serverAuthOption;

  /**
   * Creates the server configuration group with an SSL settings button next to the URL.
   *
   * @return The group panel with the server configuration
   */
  @Override
  protected DialogGroupPanel createPane()
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("createPane()");
    }

    this.sslButton = IBISComponentFactory.createButton("SSL...").withName("SSL");
    this.sslButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        performSSLConfig();
      }
    });

    // super.createPane puts the URL field at row 0. That row is removed and re-added at index 0 so
    // the field and the SSL button share one row.
    DialogGroupPanel panel = super.createPane();
    // clear the listener's default URL
    myServerName.setText("");
    panel.removeRow(0);

    panel.addAsRow(0, "AS2ServerName", new DlgCellFilled(myServerName), new DlgCellSmallButton(sslButton));
    return panel;
  }

  @Override
  public void prepareComponents()
  {
    //nothing to do...
  }

  /**
   * (Re)Sets the Fields Defalut Value when a new model is created
   */
  @Override
  public void prepareElementsForModeNew()
  {
    // The SSL fields keep their initial values here: false for the flags and null for the stores
    // and strings.
    super.prepareElementsForModeNew();
  }

  /**
   * (Re)Sets the Fields Values when an existing model is modified
   */
  @Override
  public void prepareElementsForModeEdit()
  {
    // The base method already calls setFields, which dispatches to this class's override, so this
    // call repeats the same load.
    super.prepareElementsForModeEdit();
    setFields();
  }

  /**
   * (Re)Sets the Fields Values when an existing model is viewed
   */
  @Override
  public void prepareElementsForModeView()
  {
    super.prepareElementsForModeView();
    setFields();
  }

  /**
   * Validates the Panel and returns all possible Input Errors
   *
   * @return WizardErrors The Errors
   */
  @Override
  public WizardErrors validatePanel()
  {
    // No SSL-specific checks are added. Only the URL, login and alias are validated.
    return super.validatePanel();
  }

  /**
   * Applies the Inputs to the Model
   */
  @Override
  public void savePanel()
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("savePanel()");
    }
    savePanel(getModel());
  }

  @Override
  protected void setFields()
  {
    super.setFields();
    // Fill the SSL button with life...
    IBISProperty p = getModel().get("SSLKeyStore");

    if (StringUtil.isSet(getModel().getProperty("SSLTruststoreAlias"))
        && getModel().containsProperty("SSLServerAuthOption")
        && getModel().getProperty("SSLServerAuthOption").equalsIgnoreCase(
        "aliasText"))
    {
      serverAuth = true;
      trustStoreAlias = getModel().getProperty("SSLTruststoreAlias", "");
      serverAuthOption = getModel().getProperty("SSLServerAuthOption", "");
    }
    // Select Option
    else if (p instanceof KeyStoreProperty)
    {
      serverAuth = true;
      serverAuthOption = getModel().getProperty("SSLServerAuthOption",
          "keyFile");
      trustStoreProperty.setValue(p.getValue());
    }
    else if (p != null)
    {
      serverAuth = true;
      serverAuthOption = getModel().getProperty("SSLServerAuthOption",
          "keyFile");
      trustStoreProperty.setValue(PropertyHelper.deserializeValue(trustStoreProperty.getType(), p.getStringValue()));
    }

    // Same three-way read for the client side, which also loads the keystore password in both
    // keystore branches.
    p = getModel().get("SSLKeyStoreClientAuth");

    if (StringUtil.isSet(getModel().getProperty("SSLKeystoreAlias"))
        && getModel().containsProperty("SSLClientAuthOption")
        && getModel().getProperty("SSLClientAuthOption").equalsIgnoreCase(
        "aliasText"))
    {
      clientAuth = true;
      clientAuthOption = getModel().getProperty("SSLClientAuthOption", "");
      keystoreAlias = getModel().getProperty("SSLKeystoreAlias", "");
    }
    // Select Option
    else if (p instanceof KeyStoreProperty)
    {
      clientAuth = true;
      clientAuthOption = getModel().getProperty("SSLClientAuthOption",
          "keyFile");
      keyStoreProperty.setValue(p.getValue());
      keyStorePassword = getModel().getProperty("SSLKeyStoreClientAuthPassword",
          "");
    }
    else if (p != null)
    {
      clientAuth = true;
      clientAuthOption = getModel().getProperty("SSLClientAuthOption",
          "keyFile");
      keyStoreProperty.setValue(
          PropertyHelper.deserializeValue(keyStoreProperty.getType(), p.getStringValue()));
      keyStorePassword = getModel().getProperty("SSLKeyStoreClientAuthPassword",
          "");
    }
  }

  @Override
  protected void savePanel(ModulePropertyHandler model)
  {
    // Base keys are written first, then the SSL keys, so each SSL save method can remove keys left
    // from an earlier choice.
    super.savePanel(model);
    saveSSLServerAuth();

    saveSSLClientAuth();
  }

  /**
   * Method that saves SSL server authentication data to the model
   */
  private void saveSSLServerAuth()
  {
    // The keystore branch needs serverAuth, a loaded truststore and no alias. An empty option
    // becomes "keyFile", while a null option is left unchanged. If serverAuth is true but there is
    // neither a truststore nor an alias, the last branch removes all three keys.
    if (serverAuth && trustStoreProperty.getKeyStore() != null && StringUtil.isNotSet(trustStoreAlias))
    {
      getModel().setProperty(new KeyStoreProperty("SSLKeyStore", trustStoreProperty.getKeyStore()));
      if ("".equalsIgnoreCase(serverAuthOption))
      {
        serverAuthOption = "keyFile";
      }

      getModel().setProperty("SSLServerAuthOption", serverAuthOption);
      getModel().removeProperty("SSLTruststoreAlias");
    }
    else if(serverAuth && StringUtil.isSet(trustStoreAlias))
    {
      getModel().setProperty("SSLTruststoreAlias", trustStoreAlias);
      getModel().setProperty("SSLServerAuthOption", serverAuthOption);
      getModel().removeProperty("SSLKeyStore");
    }
    else
    {
      getModel().removeProperty("SSLKeyStore");
      getModel().removeProperty("SSLTruststoreAlias");
      getModel().removeProperty("SSLServerAuthOption");
    }
  }

  /**
   * Method that saves SSL client authentication data to the model
   */
  private void saveSSLClientAuth()
  {
    // Mirrors saveSSLServerAuth for the client side. The keystore password is stored as a
    // PasswordProperty only in the keystore branch, and the alias and fallback branches remove it.
    if (clientAuth && keyStoreProperty.getKeyStore() != null && StringUtil.isNotSet(keystoreAlias))
    {
      getModel().setProperty(new PasswordProperty("SSLKeyStoreClientAuthPassword",
          keyStorePassword));
      getModel().setProperty(new KeyStoreProperty("SSLKeyStoreClientAuth",
          keyStoreProperty.getKeyStore()));
      if ("".equalsIgnoreCase(clientAuthOption))
      {
        clientAuthOption = "keyFile";
      }

      getModel().setProperty("SSLClientAuthOption", clientAuthOption);
      getModel().removeProperty("SSLKeystoreAlias");
    }
    else if(clientAuth && StringUtil.isSet(keystoreAlias))
    {
      getModel().setProperty("SSLKeystoreAlias", keystoreAlias);
      getModel().setProperty("SSLClientAuthOption", clientAuthOption);
      getModel().removeProperty("SSLKeyStoreClientAuthPassword");
      getModel().removeProperty("SSLKeyStoreClientAuth");
    }
    else
    {
      getModel().removeProperty("SSLKeyStoreClientAuthPassword");
      getModel().removeProperty("SSLKeyStoreClientAuth");
      getModel().removeProperty("SSLKeystoreAlias");
      getModel().removeProperty("SSLClientAuthOption");
    }
  }

  private void performSSLConfig()
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("perform SSL config");
    }
    // Packs the current SSL fields into the dialog's data object. Nothing is written to the model
    // until savePanel runs.
    SSLConnectionData connectionData = new SSLConnectionData();
    connectionData.setServerAuth(serverAuth);
    connectionData.setServerTrustStore(trustStoreProperty.getKeyStore());
    connectionData.setClientAuth(clientAuth);
    connectionData.setClientKeyStore(keyStoreProperty.getKeyStore());
    connectionData.setClientKeyStorePassword(keyStorePassword);
    connectionData.setTrustStoreAlias(trustStoreAlias);
    connectionData.setKeyStoreAlias(keystoreAlias);
    connectionData.setServerAliasOption(serverAuthOption);
    connectionData.setClientAliasOption(clientAuthOption);
    SSLConfigDialog configDialog = SSLConfigDialog.buildDialog(this, connectionData, true);
    // In view mode the dialog opens read-only, so a user can inspect but not change the settings.
    if (isModeView())
    {
      configDialog.setReadOnly();
    }
    configDialog.setVisible(true);
    // The result is copied back only when the dialog was not canceled. Keystores, aliases and
    // option strings are taken only when the returned data is an SSLConnectionData.
    if (!configDialog.isCanceled())
    {
      ConnectionData newConnectionData = configDialog.getConnectionData();
      this.serverAuth = newConnectionData.isServerAuth();
      this.clientAuth = newConnectionData.isClientAuth();
      this.keyStorePassword = newConnectionData.getClientKeyStorePassword();
      if (newConnectionData instanceof SSLConnectionData)
      {
        this.trustStoreProperty.setValue(((SSLConnectionData) newConnectionData).getServerTrustStore());
        this.keyStoreProperty.setValue(((SSLConnectionData) newConnectionData).getClientKeyStore());
        this.trustStoreAlias = ((SSLConnectionData) newConnectionData).getTrustStoreAlias();
        this.keystoreAlias = ((SSLConnectionData) newConnectionData).getKeyStoreAlias();
        this.serverAuthOption = newConnectionData.getServerAliasOption();
        this.clientAuthOption = newConnectionData.getClientAliasOption();
      }
    }
  }

  @Override
  protected void setNextPanel()
  {
    // MDN on with asynchronous delivery leads to the archive page, MDN on with synchronous
    // delivery leads to the MDN input page, and MDN off makes this the last page.
    if (getModel().getBoolProperty("MDN"))
    {
      if (getModel().getBoolProperty("MDNAsynchron"))
      {
        getSequenceManager().setNext(getClass().getName(),
            ASArchivePanel.class.getName());
      }
      else
      {
        getSequenceManager().setNext(getClass().getName(),
            ASMDNInputPanel.class.getName());
      }
    }
    else
    {
      getSequenceManager().setNextFinish(getClass().getName());
    }
  }

  @Override
  public TestCase getTestCase()
  {
    // The test sends the current user, the plugin name and the model serialized as it stands.
    // Values still held only in the widgets or SSL fields reach the test only if savePanel has
    // already run.
    return new TestCase(this)
    {
      @Override
      public void runTest() throws Exception
      {
        I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
        client.testConnection(CurrentUser.getName(), AS2HttpsPanel.this.getPluginName(), AS2HttpsPanel.this.getModel()
            .saveToString());
      }
    };
  }

}

/*
 * Runs a wizard page that edits an AS2 listener's server URL and optional authentication, either a
 * static login and password or an alias picked through a ChooseAliasPanel. initializePanel calls
 * createPane, which builds every widget and stores it in a field; setFields, validatePanel and
 * savePanel read those fields, so createPane has to run before them. setFields copies model
 * properties into the widgets, and savePanel writes them back, dropping the authentication keys
 * when authentication is off. Model keys come from the nested Options class plus the literals
 * "IsAliasSelected" and "Alias".
 */
package com.velnonex.ibis.plugins.as.panels;

import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.ChooseAliasPanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.TextProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;

public class AS2HttpsListenerPanel extends ConnectorWizardBasePanel
{
  private static final IBISTracer Tracer = IBISTracer.getTracer(AS2HttpsListenerPanel.class);

  public AS2HttpsListenerPanel()
  {
    super();
    setTitle(getLangString("AS2HttpsListenerTitle"));
  }

  @Override
  public String getDescription()
  {
    return getLangString("AS2HttpsListenerDesc");
  }

  /**
   * Builds the panel layout
   */
  @Override
  public void initializePanel()
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("initializePanel()");
    }
    // Wraps the single group from createPane in a row layout, so subclasses can append more rows
    // under it.
    IBISJPanel wizardPanel = new IBISJPanel(new RowLayout());
    wizardPanel.add(createPane());
    add(wizardPanel);
  }

  protected IBISJTextField myServerName;
  protected IBISJTextField myLogin;
  protected IBISJPasswordField myPassword;

  protected CheckBoxedGroupPanel authPanel;
  protected JComponent servernameComponent;

  private IBISJRadioButton requireStaticLoginDataRB;
  private IBISJRadioButton requireAliasAuthenticationRB;
  private IBISJTextField aliasTextbox;
  private BrowsableTextComponent aliasBrowsableTextComponent;

  /**
   * Creates the server URL and authentication settings group.
   *
   * @return The group panel with the server configuration
   */
  protected DialogGroupPanel createPane()
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("createPane()");
    }
    myServerName = IBISComponentFactory
        .createTextField().withName("ServerName");
    myServerName
        .setText("http://localhost:8000/ibis/servlet/IBISHTTPUploadServlet/"
            + getModuleName());
    myServerName.setHint(getLangString("HintAS2HttpsListenerURL"));
    myServerName.setMandatory(true);

    DialogGroupPanel panel = new DialogGroupPanel(getLangString("AS2ServerConfig"));
    servernameComponent = DialogPanel.createBoxLayoutPanel(new Component[] {
        myServerName });
    panel.addAsRow("AS2ServerName", myServerName);

    // The ButtonGroup makes the two choices mutually exclusive, with static login selected by
    // default.
    ButtonGroup radioButtonGroup = new ButtonGroup();
    requireStaticLoginDataRB = IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseStaticLogin")).withName("RequireStaticLoginData");
    requireAliasAuthenticationRB = IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseAlias")).withName("requireAliasAuthentication");
    radioButtonGroup.add(requireStaticLoginDataRB);
    radioButtonGroup.add(requireAliasAuthenticationRB);
    //default selected option
     requireStaticLoginDataRB.setSelected(true);
     requireStaticLoginDataRB.setEnabled(true);
     requireAliasAuthenticationRB.setEnabled(true);
    // One listener serves both radio buttons. It enables the login and password fields only for
    // static login, and the alias box and its browse button only for alias authentication. The
    // alias box is always left read-only, so an alias can only be set through the browse
    // component.
    ItemListener radioButtonListener = new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        myLogin.setEnabled(requireStaticLoginDataRB.isSelected());
        myPassword.setEnabled(requireStaticLoginDataRB.isSelected());
        aliasTextbox.setEnabled(requireAliasAuthenticationRB.isSelected());
        aliasBrowsableTextComponent.getBrowseButton().setEnabled(requireAliasAuthenticationRB.isSelected());
        aliasTextbox.setEditable(false);
      }
    };
     // The listeners are attached after the default selection, so that setSelected fires nothing
     // here. myLogin, myPassword and the alias fields are only assigned by the build methods
     // called below.
     requireStaticLoginDataRB.addItemListener(radioButtonListener);
     requireAliasAuthenticationRB.addItemListener(radioButtonListener);

    IBISJPanel staticLoginDataContainerPanel = new IBISJPanel(new BorderLayout());
    // The 22-pixel left border indents each sub-panel beneath its radio button.
    staticLoginDataContainerPanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
    staticLoginDataContainerPanel.add(buildStaticLoginDataPanel(), BorderLayout.CENTER);

    IBISJPanel aliasAuthenticationContainerPanel = new IBISJPanel(new BorderLayout());
    aliasAuthenticationContainerPanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
    aliasAuthenticationContainerPanel.add(buildAliasAuthenticationPanel(), BorderLayout.CENTER);

    // The checkbox header turns authentication on or off. setContentEnabled toggles the login,
    // password and both radio buttons together.
    authPanel = new CheckBoxedGroupPanel(getLangString("AS2Auth"))
    {
      @Override
      public String getComponentName()
      {
        return "AS2Authentication";
      }

      @Override
      public void setContentEnabled(boolean enabled)
      {
        myLogin.setEnabled(enabled);
        myPassword.setEnabled(enabled);
        requireStaticLoginDataRB.setEnabled(enabled);
        requireAliasAuthenticationRB.setEnabled(enabled);
      }
    };

    // When the checkbox changes, this re-applies the enabled state and marks either the login
    // field or the alias box as mandatory, using the radio selection at that moment.
    authPanel.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        authPanel.setContentEnabledOrDisabled();
        myLogin.setMandatory(requireStaticLoginDataRB.isSelected());
        aliasTextbox.setMandatory(requireAliasAuthenticationRB.isSelected());
      }
    });

    // Brings the content's enabled state in line with the checkbox's initial state before the rows
    // are added.
    authPanel.setContentEnabledOrDisabled();
    authPanel.addAsRow(requireStaticLoginDataRB);
    authPanel.addAsRow(staticLoginDataContainerPanel);
    authPanel.addAsRow(requireAliasAuthenticationRB);
    authPanel.addAsRow(aliasAuthenticationContainerPanel);
    panel.addAsRow(authPanel);
    return panel;
  }

  /**
   * builds static login data panel
   */
  private IBISJPanel buildStaticLoginDataPanel()
  {
    DialogPanel staticLoginDataPanel = new DialogPanel();
    // Both fields are 20 columns wide. They are kept in fields so the listeners, setFields and
    // savePanel can reach them.
    myLogin = IBISComponentFactory
        .createTextField(20).withName("Login");
    myLogin.setHint(getLangString("HintUserNameNotSet"));
    myPassword = IBISComponentFactory
        .createPasswordField(20).withName("Password");
    myPassword.setDefaultHint();

    staticLoginDataPanel.addAsRow(new IBISJLabel(getLangString("AS2Login")), myLogin);
    staticLoginDataPanel.addAsRow(new IBISJLabel(getLangString("AS2Password")),
        myPassword);

    return staticLoginDataPanel;
  }


  /**
   * builds the alias authentication panel
   */
  private IBISJPanel buildAliasAuthenticationPanel()
  {
    // ChooseAliasPanel supplies both the alias text box and its browse component. They are stored
    // so the radio listener and validatePanel can enable and check them.
    ChooseAliasPanel aliasAuthenticationPanel = new ChooseAliasPanel();
    aliasTextbox = aliasAuthenticationPanel.getAliasTextBox();
    aliasBrowsableTextComponent = aliasAuthenticationPanel.getAliasSelection();

    return aliasAuthenticationPanel;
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
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("prepareElementsForModeNew()");
    }
    // setDefaults only traces and installListeners is empty, so a new model keeps the widget state
    // createPane built, including the default URL.
    setDefaults();
    installListeners();
  }

  /**
   * (Re)Sets the Fields Values when an existing model is modified
   */
  @Override
  public void prepareElementsForModeEdit()
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("prepareElementsForModeEdit()");
    }
    // Unlike view mode, edit mode also calls installListeners, which currently adds nothing.
    setFields();
    installListeners();
  }

  /**
   * (Re)Sets the Fields Values when an existing model is viewed
   */
  @Override
  public void prepareElementsForModeView()
  {
    Tracer.debug("prepareElementsForModeView()");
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
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("validatePanel()");
    }
    WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

    try
    {
      new URL(myServerName.getText());
    }
    catch (Exception ex)
    {
      errors.addError(getLangString("MalformedURLException"), myServerName);
      Tracer.warn("validatePanel()", ex);
    }
    // A login is required only when authentication is on and the static option is chosen. The
    // password is never checked.
    if(authPanel.isSelected())
    {
      if(!requireAliasAuthenticationRB.isSelected())
      {
        if(StringUtil.isNotSet(myLogin.getText()))
        {
          errors.addError(getLangString("LoginMissingUsername"), myLogin);
        }
      }
    }
    // An alias is required only when authentication is on and the alias option is chosen.
    if(authPanel.isSelected() && requireAliasAuthenticationRB.isSelected() && StringUtil.isNotSet(String.valueOf(aliasTextbox.getText())))
    {
      errors.addError(getLangString("AliasNameMissing"), aliasTextbox);
    }

    return errors;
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
    // Delegates to the overload so a subclass can add its own keys after these.
    savePanel(getModel());
  }

  /**
   * Sets Default Values to the components
   */
  private void setDefaults()
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("setDefaults()");
    }
  }

  /**
   * Installs the Listener for the components
   */
  private void installListeners()
  {

  }

  protected void setFields()
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("setFields()");
    }
    ModulePropertyHandler model = getModel();
    // Missing keys fall back to an empty string, so an unset URL clears the field.
    myServerName.setText(model.getProperty(Options.ServerName, ""));
    authPanel.setSelected(model.getBoolProperty(Options.Auth));
    // The alias branch runs only when both Auth and IsAliasSelected are true. Any other
    // combination, including Auth false, selects static login and loads the login and password.
    if(model.getBoolProperty(Options.Auth, false) && model.getBoolProperty("IsAliasSelected", false))
    {
      myLogin.setEnabled(false);
      myPassword.setEnabled(false);
      requireAliasAuthenticationRB.setSelected(true);
      aliasTextbox.setText(model.getProperty("Alias", ""));
    }
    else
    {
      requireStaticLoginDataRB.setSelected(true);
      myLogin.setEnabled(true);
      myPassword.setEnabled(true);
      myLogin.setText(model.getProperty(Options.Login, ""));
      myPassword.setText(model.getProperty(Options.Password, ""));
    }
  }

  protected void savePanel(ModulePropertyHandler model)
  {
    // Every key is written first, whatever the radio choice. The alias is stored as a TextProperty
    // and the password as a PasswordProperty built from getPassword.
    model.setProperty(Options.ServerName, myServerName.getText());
    model.setProperty(Options.Auth, authPanel.isSelected());
    model.setProperty("IsAliasSelected", requireAliasAuthenticationRB.isSelected());
    model.setProperty(new TextProperty("Alias", aliasTextbox.getText()));
    model.setProperty(Options.Login, myLogin.getText());
    model.setProperty(new PasswordProperty(Options.Password, myPassword
        .getPassword()));
    // Reads back the Auth value just written. When it is false, only ServerName and Auth remain of
    // the keys this method sets.
    if (!model.getBoolProperty(Options.Auth))
    {
      model.removeProperty(Options.Login);
      model.removeProperty(Options.Password);
      model.removeProperty("IsAliasSelected");
      model.removeProperty("Alias");
    }

  }

  /**
   * Model property keys shared by setFields and savePanel here and in subclasses.
   */
  public static class Options
  {
    public static final String ServerName = "ServerName";
    public static final String Auth = "Auth";
    public static final String Login = "Login";
    public static final String Password = "Password";
  }

}

/*
 * Edits the OAuth2 authorization settings of a connection: grant type, access token HTTP method,
 * URL and client authentication method, plus a table of named request parameters. setData builds
 * an OAuth2ConfigurationModel from a property handler, copies its values into the controls and
 * fills the table. saveData clears the OAuth2 properties from a handler and writes the controls
 * and table rows back through a fresh model. Selecting a grant type radio button refills the table
 * from the model loaded by setData, or with defaults when none is loaded. validateData reports a
 * missing URL and, for the custom grant type, a missing grant type value.
 */
package com.velnonex.ibis.configuration.oauth2.ui;

import com.velnonex.ibis.configuration.oauth2.OAuth2ConfigurationModel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.text.JTextComponent;

public class OAuth2AuthorizationConfigPanel extends CheckBoxedGroupPanel {
  private static final long serialVersionUID = 1L;
  /**
   * Transient, like model, so neither field is written when the panel is serialized; resolves
   * every lang string of this panel from the "bundle" resource.
   */
  private final transient ResourceManager resourceManager = ResourceManager.getInstance(OAuth2AuthorizationConfigPanel.class, "bundle");

  private IBISJRadioButton grantTypeClientCredentials;
  private IBISJRadioButton grantTypePasswordCredentials;
  private IBISJRadioButton grantTypeCustom;
  public IBISJTextField grantTypeCustomText;
  public IBISJTextField accessTokenUrl;
  public IBISJComboBox<String> accessTokenMethod;
  private IBISJComboBox<String> authenticationMethod;

  /**
   * Stays null until setData runs; the radio button listeners pass it to populateParametersTable,
   * which falls back to default rows while it is null.
   */
  private transient OAuth2ConfigurationModel model;
  private OAuth2ParamsTable paramTable;

  public IBISJComboBox<String> getAuthenticationMethod() {
    return authenticationMethod;
  }

  public OAuth2AuthorizationConfigPanel() {
    this("");

  }

  public OAuth2AuthorizationConfigPanel(String connectorType) {
    super("");
    setTitle(getLangString("OAuth2Authorization"));
    initializePanel();
    // Run once here for the initial state and again from the listener each time this group panel
    // fires an item event.
    setContentEnabledOrDisabled();
    addItemListener(e -> setContentEnabledOrDisabled());
  }

  /**
   * On top of the inherited enabling, the custom grant type field is enabled only while the custom
   * button is selected, and the authentication method combo only while the access token method is
   * POST; for example, enabled true with GET selected leaves the combo disabled.
   */
  @Override
  public void setContentEnabled(boolean enabled) {
    super.setContentEnabled(enabled);
    grantTypeCustomText.setEnabled(enabled && grantTypeCustom.isSelected());
    authenticationMethod.setEnabled(enabled && "POST".equalsIgnoreCase(accessTokenMethod.getSelectedItemString()));
  }

  private void initializePanel() {
    addAsRow(createGrantTypePanel());
    addAsRow(createUrlPanels());
    addAsRow(createParametersPanel());
  }

  private DialogPanel createGrantTypePanel() {
    grantTypeClientCredentials = createClientCredentialsRadioButton();
    grantTypePasswordCredentials = createPasswordCredentialsRadioButton();
    grantTypeCustom = createCustomGrantTypeRadioButton();
    // The grant type that is saved is read from whichever of these three buttons is selected.
    ComponentUtils.group(grantTypeClientCredentials, grantTypePasswordCredentials, grantTypeCustom);

    grantTypeCustomText = IBISComponentFactory.createTextField().withName("CustomGrantTypeValue");
    grantTypeCustomText.setHint(getLangString("OAuth2Connection.GrantType.Custom.Hint"));

    DialogGroupPanel panel = new DialogGroupPanel(getLangString("OAuth2Connection.GrantType"), new PropertyLayout(5, 5), false);

    panel.addAsRow(grantTypeClientCredentials, grantTypePasswordCredentials);
    panel.addAsRow(grantTypeCustom, grantTypeCustomText);

    return panel;
  }

  private IBISJRadioButton createClientCredentialsRadioButton() {
    IBISJRadioButton button = IBISComponentFactory.createRadioButton(getLangString("OAuth2Connection.GrantType.ClientCred")).withName("ClientCredentialsType");
    button.addItemListener(e -> {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        populateParametersTable(model);
      }
    });
    return button;
  }

  private IBISJRadioButton createPasswordCredentialsRadioButton() {
    IBISJRadioButton button = IBISComponentFactory.createRadioButton(getLangString("OAuth2Connection.GrantType.PasswordCred"))
                                                                     .withName("PasswordCredentialsType");
    button.addItemListener(e -> {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        populateParametersTable(model);
      }
    });
    return button;
  }

  private IBISJRadioButton createCustomGrantTypeRadioButton() {
    IBISJRadioButton button = IBISComponentFactory.createRadioButton(getLangString("OAuth2Connection.GrantType.Custom") + ":").withName("CustomGrantType");
    button.addItemListener(e -> {
      // Both enabled and mandatory follow the button, so on deselection the field is disabled and
      // no longer required; only a selection refills the table.
      grantTypeCustomText.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
      grantTypeCustomText.setMandatory(e.getStateChange() == ItemEvent.SELECTED);
      if (e.getStateChange() == ItemEvent.SELECTED) {
        populateParametersTable(model);
      }
    });
    return button;
  }

  private DialogPanel createUrlPanels() {
    accessTokenMethod = IBISComponentFactory.createComboBox(new String[] { "POST", "GET" }).withName("HTTPMethods");
    accessTokenMethod.setToolTipText(getLangString("OAuth2Connection.AccessTokenMethods"));
    authenticationMethod = IBISComponentFactory.createComboBox(new String[] { "client_secret_post", "client_secret_basic" })
                                                                       .withName("AuthenticationMethods");
    authenticationMethod.setMaximumSize(new Dimension(150, 10));
    
    // A selection change fires a deselect event for the old item and a select event for the new
    // one; going from POST to GET, the POST event enables the combo and the GET event then
    // disables it, so the last event leaves it matching the selected method.
    accessTokenMethod.addItemListener(e -> authenticationMethod.setEnabled("POST".equalsIgnoreCase(e.getItem().toString()) )); 

    accessTokenUrl = IBISComponentFactory.createTextField().withName("AccessTokenURL");
    accessTokenUrl.setHint(getLangString("OAuth2Connection.AccessTokenURL.Hint"));
    // Always mandatory, in line with validateData, which checks this field whatever the grant
    // type.
    accessTokenUrl.setMandatory(true);

    DialogPanel panel = new DialogPanel();
    panel.addAsRow(accessTokenMethod, accessTokenUrl);
    panel.addAsRow("OAuth2Connection.AuthenticationMethod", authenticationMethod);

    return panel;
  }

  private void loadDefaultParameters() {
    // Clears the table before appending, so switching grant type replaces the rows instead of
    // adding to them.
    paramTable.getBaseTableModel().deleteAllRows();
    List<OAuth2ParameterTableRow> rows = getDefaultRows();
    ((OAuth2ParamsTableModel) paramTable.getBaseTableModel()).appendRows(rows);
  }

  private List<OAuth2ParameterTableRow> getDefaultRows() {
    List<OAuth2ParameterTableRow> defaultRows = new ArrayList<>();
    defaultRows.add(new OAuth2ParameterTableRow("client_id", ""));
    defaultRows.add(new OAuth2ParameterTableRow("client_secret", ""));
    defaultRows.add(new OAuth2ParameterTableRow("scope", ""));

    // Read at call time, so when the password button's listener calls this the button is already
    // selected and five rows come back; for client credentials or custom only the first three.
    if (grantTypePasswordCredentials.isSelected()) {
      defaultRows.add(new OAuth2ParameterTableRow("username", ""));
      defaultRows.add(new OAuth2ParameterTableRow("password", ""));
    }

    return defaultRows;
  }

  private void loadParameters(OAuth2ConfigurationModel model) {
    OAuth2ParamsTableModel tableModel = (OAuth2ParamsTableModel) paramTable.getBaseTableModel();
    tableModel.deleteAllRows();
    // Each saved request parameter becomes one row, its value turned to text with toString; the
    // rows already in the table are removed first.
    Map<String, Object> parameters = model.getRequestParameters();
    for (Map.Entry<String, Object> entry : parameters.entrySet()) {
      tableModel.appendRow(new OAuth2ParameterTableRow(entry.getKey(), entry.getValue().toString()));
    }

  }

  private DialogPanel createParametersPanel() {
    paramTable = new OAuth2ParamsTable();
    paramTable.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    paramTable.setEnabled(true);

    DialogPanel parameterTablePanel = new DialogPanel();
    parameterTablePanel.addAsRow(new TableDecorator(paramTable, 5));

    return parameterTablePanel;
  }

  @Override
  public String getComponentName() {
    return "OAuth2Client";
  }

  /**
   * Collects errors instead of throwing; an empty WizardErrors means the data passed.
   */
  public WizardErrors validateData() {
    WizardErrors errors = new WizardErrors();

    checkAndAddError(accessTokenUrl, getLangString("OAuth2Connection.AccessTokenURL.Missing"), errors);
    if (grantTypeCustom.isSelected()) {
      checkAndAddError(grantTypeCustomText, getLangString("OAuth2Connection.Custom.GrantType.Missing"), errors);
    }
    return errors;
  }

  private void checkAndAddError(JTextComponent component, String errorMessage, WizardErrors errors) {
    // Trims before the check, so a field holding only spaces is reported like an empty one.
    if (StringUtil.isNotSet(component.getText().trim())) {
      errors.addError(errorMessage, component);
    }
  }

  public void setData(IBISPropertyHandler propertyHandler) {
    // Assigned before any radio button changes, because the selection listeners read this field
    // when they refill the table.
    model = new OAuth2ConfigurationModel(propertyHandler);
    accessTokenUrl.setText(model.getAccessTokenUrl());
    accessTokenMethod.setSelectedItem(model.getAccessTokenHTTPMethod());
    authenticationMethod.setSelectedItem(model.getAuthenticationMethod());

    grantTypeClientCredentials.setSelected(model.isClientCredentialsGrantType());
    grantTypePasswordCredentials.setSelected(model.isPasswordCredentialsType());
    // A stored refresh token grant has no button of its own, so it is shown as the custom type
    // with the text set below.
    grantTypeCustom.setSelected(model.isRefreshTokenGrantType() || model.isCustomGrantType());
    // With no grant type stored, client credentials is selected as the default.
    if (isNoRadioButtonSelected()) {
      grantTypeClientCredentials.setSelected(true);
    }

    if (model.isRefreshTokenGrantType()) {
      grantTypeCustomText.setText("refresh_token");
    }
    if (model.isCustomGrantType()) {
      grantTypeCustomText.setText(model.getCustomGrantTypeValue());
    }

    // Fills the table even when no radio button changed state and so no listener ran.
    populateParametersTable(model);
  }

  private boolean isNoRadioButtonSelected() {
    return !grantTypeClientCredentials.isSelected() && !grantTypePasswordCredentials.isSelected() && !grantTypeCustom.isSelected();
  }

  /**
   * Populate the Parameters Table either with the saved parameters of the model, if it contains any,
   * or with the default parameters (client_id, client_secret and scope, plus username and password
   * for the password credentials grant type)
   */
  private void populateParametersTable(OAuth2ConfigurationModel model) {
    // A null model, as before setData, or one without saved OAuth parameters gives the default
    // rows; otherwise whatever rows are in the table are replaced by the saved ones.
    if (model != null && model.containsOAuthParameter()) {
      loadParameters(model);
    } else {
      loadDefaultParameters();
    }
  }

  /**
   * update an existing IBISPropertyHandler with the gui data
   */
  public void saveData(IBISPropertyHandler propertyHandler) {
    // Clearing first means a parameter deleted from the table, or a grant type no longer selected,
    // does not stay in the handler.
    removeOAuth2PropertiesFromModel(propertyHandler);
    // The setters below go through this new model rather than the one loaded by setData.
    OAuth2ConfigurationModel oAuthModel = new OAuth2ConfigurationModel(propertyHandler);
    oAuthModel.setAccessTokenUrl(accessTokenUrl.getText());
    oAuthModel.setAccessTokenHTTPMethod(accessTokenMethod.getSelectedItemString());
    oAuthModel.setAuthenticationMethod(authenticationMethod.getSelectedItemString());

    if (grantTypeClientCredentials.isSelected()) {
      oAuthModel.setClientCredentialsGrantType();
    }
    if (grantTypePasswordCredentials.isSelected()) {
      oAuthModel.setPasswordCredentialsGrantType();
    }
    if (grantTypeCustom.isSelected()) {
      oAuthModel.setCustomGrantType(grantTypeCustomText.getText());
    }

    // Rows with a blank name are skipped; names are trimmed, and names that isCredential accepts
    // are stored as credentials, all others as request parameters.
    for (int i = 0; i < paramTable.getRowCount(); i++) {
      OAuth2ParameterTableRow row = ((OAuth2ParamsTableModel) paramTable.getBaseTableModel()).getRow(i);
      if (StringUtil.isSet(row.getName())) {
        if (OAuth2ConfigurationModel.isCredential(row.getName())) {
          oAuthModel.setCredentials(row.getName().trim(), row.getValue().toString());
        } else {
          oAuthModel.setRequestParameter(row.getName().trim(), row.getValue().toString());
        }
      }
    }

  }

  /**
   * Removes all the properties related to OAuth2 from the propertyHandler
   */
  public void removeOAuth2PropertiesFromModel(IBISPropertyHandler propertyHandler) {
    // Also called by saveData before it writes the new values.
    new OAuth2ConfigurationModel(propertyHandler).removeAllOAuth2Properties();
  }

  @Override
  protected String getLangString(String keyString) {
    return resourceManager.getString(keyString);
  }

  @Override
  protected String getLangString(String keyString, Object[] params) {
    return resourceManager.getMessage(keyString, params);
  }
}

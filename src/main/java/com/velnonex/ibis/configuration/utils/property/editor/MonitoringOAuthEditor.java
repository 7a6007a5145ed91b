/*
 * A table cell editor and renderer for a map of OAuth settings. The read-only text field shows a
 * grant-type label taken from the map's PROPERTY_OAUTH_GRANT_TYPE entry, and the edit button opens
 * an inner dialog. The dialog reads the outer propertyMap when it is built and loads it, or the
 * server's default monitoring SMTP OAuth property, into an IBISPropertyHandler for the config
 * panel. On confirm, the dialog gathers the panel's values into a new map, which editDialog stores
 * through setValue before firing a change event.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.oauth2.OAuth2ConfigurationModel;
import com.velnonex.ibis.configuration.oauth2.ui.OAuth2AuthorizationConfigPanel;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTable;

public class MonitoringOAuthEditor extends ComplexEditor {

  private Map<String, String> propertyMap;
  private String propertyValue;

  public MonitoringOAuthEditor() {
    // The field is only a display: the value changes only through the dialog.
    getTextField().setEditable(false);
    getTextField().setVisible(true);
    getTextField().setBorder(null);
    getEditButton().setEnabled(true);
    getEditButton().setVisible(true);
  }

  @Override
  protected void editDialog() {
    MonitroingOAuthDialog dialog = new MonitroingOAuthDialog(getOwner());
    dialog.pack();
    dialog.setLocationRelativeToOwner();
    // Calling setSize after pack replaces the packed size with a fixed 800x600 window.
    dialog.setSize(800, 600);
    dialog.setVisible(true);
    // A cancelled dialog leaves propertyMap and the label as they were, and fires no event.
    if (dialog.isCanceled()) {
      return;
    }
    // The old map is captured before setValue replaces the field, so the event carries both the
    // previous and the new map.
    Map<String, String> oldValue = getValue();
    Map<String, String> value = dialog.getValue();
    setValue(value);
    firePropertyChange(oldValue, this.propertyMap);
  }

  @Override
  public Map<String, String> getValue() {
    return propertyMap;
  }

  @Override
  public void setValue(Object value) {
    // The unchecked cast throws ClassCastException for a value that is not a Map. Keys are trimmed
    // and compared case-insensitively, so " property_oauth_grant_type" also matches. If several
    // keys match, the last one iterated wins. When no key matches, propertyValue keeps whatever an
    // earlier call stored.
    this.propertyMap = (Map<String, String>) value;
    if (propertyMap != null && !propertyMap.isEmpty()) {
      this.propertyMap.forEach((k, v) -> {
        if ("PROPERTY_OAUTH_GRANT_TYPE".equalsIgnoreCase(k.trim())) {
          this.propertyValue = v;
        }

      });
    }
    // The stored raw value is turned into the display label by
    // OAuth2ConfigurationModel.getGrantType.
    getTextField().setText(OAuth2ConfigurationModel.getGrantType(this.propertyValue));
  }

  @Override
  protected void openDialog() {
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
      int row, int column) {

    // The renderer writes the same propertyMap and propertyValue fields as setValue. Painting any
    // row therefore replaces the map the next dialog will read.
    this.propertyMap = (Map<String, String>) value;
    if (propertyMap != null && !propertyMap.isEmpty()) {
      this.propertyMap.forEach((k, v) -> {
        if ("PROPERTY_OAUTH_GRANT_TYPE".equalsIgnoreCase(k.trim())) {
          this.propertyValue = v;
        }

      });
    }
    getTextField().setText(OAuth2ConfigurationModel.getGrantType(this.propertyValue));

    // The same inherited editor component is returned for every row, refilled on each call.
    return editor;
  }

  protected class MonitroingOAuthDialog extends AbstractDialog {

    private IBISPropertyHandler ibisPropertyHandler;
    private OAuth2AuthorizationConfigPanel oAuth2AuthorizationConfigPanel;
    private Map<String, String> oauthProperties;

    public MonitroingOAuthDialog(Component owner) {

      super(owner);
      ibisPropertyHandler = new IBISPropertyHandler();
      // A new dialog starts with an empty result map, so keys from an earlier edit do not carry
      // over.
      oauthProperties = new HashMap<String, String>();
      // prepareComponents calls setData on oAuth2AuthorizationConfigPanel, which is only assigned
      // in createInputPane, so the build step must come first.
      buildDialog();

      prepareComponents();
    }

    @Override
    protected String getDialogTitle() {
      return getLangString("OAuthPropertyEditorTitle");
    }

    @Override
    protected String getDialogDescription() {
      return getLangString("");
    }

    @Override
    protected JComponent getFirstFocusComponent() {
      return oAuth2AuthorizationConfigPanel;
    }

    @Override
    protected boolean validateDialog() {
      return true;
    }

    private void prepareComponents() {

      Map<String, String> trimmedPropertyMap = new OAuthEditorUtils().getDefaultSecret(propertyMap);

      // The server default is used only when the map from getDefaultSecret is null or empty. A
      // non-empty map replaces the defaults entirely rather than being merged with them.
      if (trimmedPropertyMap != null && !trimmedPropertyMap.isEmpty()) {
        trimmedPropertyMap.forEach((k, v) -> {
          ibisPropertyHandler.setProperty(k, v);

        });
      } else {
        // fall back to the server's default monitoring SMTP OAuth settings
        IBISProperty oauthProperty = ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPPropertiesDefault)
            .get(ServerConfiguration.OAuthSMTPProperty);

        if (oauthProperty != null) {
          Map<String, String> oauthPropertyMap = (Map<String, String>) oauthProperty.getValue();
          if (oauthPropertyMap != null) {
            oauthPropertyMap.forEach((k, v) -> {
              ibisPropertyHandler.setProperty(k, v);
            });

          }
        }

      }

      oAuth2AuthorizationConfigPanel.setData(ibisPropertyHandler);
    }

    /**
     * The panel is saved into the handler first. Then every key starting with "OAUTH_PROPERTY." is
     * copied, followed by four fixed keys. Three of those fixed keys are read directly from panel
     * widgets instead of the handler. Each call adds to and returns the same map instance.
     */
    public Map<String, String> getValue() {
      oAuth2AuthorizationConfigPanel.saveData(ibisPropertyHandler);
      List<String> propertyNames = ibisPropertyHandler.getPropertyNames();

      for (String propertyName : propertyNames) {
        if (propertyName.startsWith("OAUTH_PROPERTY.")) {
          IBISProperty prop = PropertyFactory.createProperty("String");
          prop.setName(propertyName);
          prop.setValue(ibisPropertyHandler.getProperty(propertyName));
          oauthProperties.put(propertyName, ibisPropertyHandler.getProperty(propertyName));
        }

      }

      IBISProperty prop = PropertyFactory.createProperty("String");
      prop.setName("PROPERTY_OAUTH_GRANT_TYPE");
      prop.setValue(ibisPropertyHandler.getProperty("PROPERTY_OAUTH_GRANT_TYPE"));
      oauthProperties.put("PROPERTY_OAUTH_GRANT_TYPE",
          ibisPropertyHandler.getProperty("PROPERTY_OAUTH_GRANT_TYPE"));

      prop = PropertyFactory.createProperty("String");
      prop.setName("PROPERTY_OAUTH_ACCESS_TOKEN_URL");
      prop.setValue(oAuth2AuthorizationConfigPanel.accessTokenUrl.getText());
      oauthProperties.put("PROPERTY_OAUTH_ACCESS_TOKEN_URL",
          oAuth2AuthorizationConfigPanel.accessTokenUrl.getText());

      prop = PropertyFactory.createProperty("String");
      prop.setName("PROPERTY_OAUTH_ACCESS_TOKEN_HTTP_METHOD");
      prop.setValue(oAuth2AuthorizationConfigPanel.accessTokenMethod.getSelectedItem());
      oauthProperties.put("PROPERTY_OAUTH_ACCESS_TOKEN_HTTP_METHOD",
          oAuth2AuthorizationConfigPanel.accessTokenMethod.getSelectedItem());

      prop = PropertyFactory.createProperty("String");
      prop.setName("OAuth2Connection.grantType.customVal");
      prop.setValue(oAuth2AuthorizationConfigPanel.grantTypeCustomText.getText());
      oauthProperties.put("OAuth2Connection.grantType.customVal",
          oAuth2AuthorizationConfigPanel.grantTypeCustomText.getText());


      return oauthProperties;
    }

    /**
     * create the input pane
     * 
     * @return JComponent the component
     */
    @Override
    protected JComponent createInputPane() {

      oAuth2AuthorizationConfigPanel = new OAuth2AuthorizationConfigPanel("");
      // The checkbox is forced on and locked, so OAuth is always enabled in this editor.
      oAuth2AuthorizationConfigPanel.getCheckBox().setEnabled(false);
      oAuth2AuthorizationConfigPanel.getCheckBox().setSelected(true);
      return oAuth2AuthorizationConfigPanel;
    }

    @Override
    protected void buildDialog() {
      super.buildDialog();
    }
  }
}

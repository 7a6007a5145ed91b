/*
 * Edits an OAuth settings map in a property sheet cell. The cell shows only a grant-type label,
 * and the edit button opens OAuthDialog, which loads the current map into an IBISPropertyHandler,
 * lets OAuth2AuthorizationConfigPanel change it and returns a new map when confirmed. setValue and
 * the renderer write the propertyMap field, and the dialog reads OAuthEditor.this.propertyMap
 * while it is being built, so it opens with whichever map was last set or rendered. A confirmed
 * edit replaces the map and fires a property change from the old map to the new one, while a
 * cancel changes nothing.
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

public class OAuthEditor extends ComplexEditor {

    /**
     * Map under edit; setValue and every render call replace it, and OAuthDialog.prepareComponents
     * reads it to fill the dialog.
     */
    private Map<String, String> propertyMap;
    /**
     * Raw grant-type value last found in propertyMap, passed to
     * OAuth2ConfigurationModel.getGrantType to build the cell label.
     */
    private String propertyValue;

    /**
     * The text field is display-only, so every change goes through the edit button and the dialog.
     */
    public OAuthEditor() {
        this.getTextField().setEditable(false);
        this.getTextField().setVisible(true);
        this.getTextField().setBorder(null);
        this.getEditButton().setEnabled(true);
        this.getEditButton().setVisible(true);
    }

    @Override
    protected void editDialog() {
        OAuthDialog dialog = new OAuthDialog(this.getOwner());
        dialog.pack();
        dialog.setLocationRelativeToOwner();
        // The size is set after pack and positioning, so the fixed 800 by 600 replaces the packed
        // size.
        dialog.setSize(800, 600);
        dialog.setVisible(true);
        // isCanceled is read once setVisible returns; on cancel the editor keeps its old map and
        // fires no event.
        if(dialog.isCanceled()) {
            return;
        }
        // Captured before setValue, because setValue replaces propertyMap and the event needs both
        // the old and the new map.
        Map<String, String> oldValue = (Map<String, String>)this.getValue();
        Map<String, String> value = dialog.getValue();
        this.setValue(value);
        firePropertyChange(oldValue, propertyMap);
    }

    @Override
    public Map getValue() {
        return propertyMap;
    }

    @Override
    public void setValue(Object value) {
        propertyMap = (Map)value;
        if (propertyMap != null && !propertyMap.isEmpty()) {
            propertyMap.forEach((k, v) -> {
                // Keys are trimmed and compared ignoring case, so a key such as "
                // property_oauth_grant_type " still supplies the label value.
                if ("PROPERTY_OAUTH_GRANT_TYPE".equalsIgnoreCase(k.trim())) {
                    propertyValue = v;
                }
            });
        }
        this.getTextField().setText(OAuth2ConfigurationModel.getGrantType(propertyValue));
    }

    @Override
    protected void openDialog() {

    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {
        // Rendering writes the cell's value into the same propertyMap field the editor and dialog
        // use, then repeats the grant-type scan done in setValue.
        propertyMap = (Map)value;
        if (propertyMap != null && !propertyMap.isEmpty()) {
            propertyMap.forEach((k, v) -> {
                if ("PROPERTY_OAUTH_GRANT_TYPE".equalsIgnoreCase(k.trim())) {
                    propertyValue = v;
                }
            });
        }
        this.getTextField().setText(OAuth2ConfigurationModel.getGrantType(propertyValue));
        return editor;
    }

    protected class OAuthDialog extends AbstractDialog {
        /**
         * Holds the name/value pairs shown in the panel; prepareComponents loads it and getValue
         * reads it back.
         */
        private IBISPropertyHandler ibisPropertyHandler = new IBISPropertyHandler();
        private OAuth2AuthorizationConfigPanel oAuth2AuthorizationConfigPanel;
        /**
         * The result map is a field, so repeated getValue calls add to and overwrite entries in
         * the same map.
         */
        private Map<String, String> oauthProperties = new HashMap<>();

        public OAuthDialog(Component owner) {
            super(owner);
            buildDialog();
            // prepareComponents calls setData on the panel that createInputPane creates, so that
            // panel has to exist by the time buildDialog returns.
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
            // Every input is accepted; the panel's contents are not checked before the dialog
            // closes.
            return true;
        }

        private void prepareComponents() {
            // Keys come back trimmed, with secrets deciphered; a null or empty map falls through
            // to the OAuthProperty entry of the default SMTP properties.
            Map<String, String> trimmedPropertyMap = new OAuthEditorUtils().getDefaultSecret(OAuthEditor.this.propertyMap);
            if (null != trimmedPropertyMap && !trimmedPropertyMap.isEmpty()) {
                trimmedPropertyMap.forEach((k,v) -> ibisPropertyHandler.setProperty(k,v));
            } else {
                IBISProperty oauthProperty = ServerConfiguration.getProperty(ServerConfiguration.SMTPPropertiesDefault).get(ServerConfiguration.OAuthProperty);
                if (oauthProperty != null) {
                    Map<String, String> oauthPropertyMap = (Map<String, String>)oauthProperty.getValue();
                    if (oauthPropertyMap != null) {
                        oauthPropertyMap.forEach((k,v) -> ibisPropertyHandler.setProperty(k,v));
                    }
                }
            }
            oAuth2AuthorizationConfigPanel.setData(ibisPropertyHandler);
        }

        public Map<String, String> getValue() {
            // saveData copies the panel state into the handler first, so the reads below see the
            // user's edits.
            oAuth2AuthorizationConfigPanel.saveData(ibisPropertyHandler);
            List<String> propertyNames = ibisPropertyHandler.getPropertyNames();
            for (String propertyName : propertyNames) {
                // Only handler entries with the OAUTH_PROPERTY. prefix are copied in this loop;
                // the grant type and the three keys after it are added one by one.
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
            oauthProperties.put("PROPERTY_OAUTH_GRANT_TYPE", ibisPropertyHandler.getProperty("PROPERTY_OAUTH_GRANT_TYPE"));

            // The token URL, HTTP method and custom grant-type text are read straight from the
            // panel's components, not from the handler.
            IBISProperty tokenProp = PropertyFactory.createProperty("String");
            tokenProp.setName("PROPERTY_OAUTH_ACCESS_TOKEN_URL");
            tokenProp.setValue(oAuth2AuthorizationConfigPanel.accessTokenUrl.getText());
            oauthProperties.put("PROPERTY_OAUTH_ACCESS_TOKEN_URL", oAuth2AuthorizationConfigPanel.accessTokenUrl.getText());

            IBISProperty httpMethodProp = PropertyFactory.createProperty("String");
            httpMethodProp.setName("PROPERTY_OAUTH_ACCESS_TOKEN_HTTP_METHOD");
            httpMethodProp.setValue(oAuth2AuthorizationConfigPanel.accessTokenMethod.getSelectedItem());
            oauthProperties.put("PROPERTY_OAUTH_ACCESS_TOKEN_HTTP_METHOD", oAuth2AuthorizationConfigPanel.accessTokenMethod.getSelectedItem());

            IBISProperty customProp = PropertyFactory.createProperty("String");
            customProp.setName("OAuth2Connection.grantType.customVal");
            customProp.setValue(oAuth2AuthorizationConfigPanel.grantTypeCustomText.getText());
            oauthProperties.put("OAuth2Connection.grantType.customVal", oAuth2AuthorizationConfigPanel.grantTypeCustomText.getText());
            return oauthProperties;
        }

        @Override
        protected JComponent createInputPane() {
            oAuth2AuthorizationConfigPanel = new OAuth2AuthorizationConfigPanel("");
            // The checkbox is forced on and disabled, so it cannot be unticked in this dialog.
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

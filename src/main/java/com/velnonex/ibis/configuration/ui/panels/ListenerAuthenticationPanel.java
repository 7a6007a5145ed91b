/*
 * Builds the authentication group for a listener connector. The panel's own selection toggles the
 * whole group, and radio buttons pick static login data, an alias, the process user, the process
 * engine user, or, for REST connectors only, OIDC with a Keycloak URL and a configuration file.
 * Item listeners re-run the enable/disable helpers so only the chosen option's fields are
 * editable. prepareComponents loads the controls from an IBISPropertyHandler, saveData writes them
 * back under the same keys, and validatePanel reports missing data. The connector type decides the
 * scheme options, the auth-required key and whether the OIDC controls exist.
 */
package com.velnonex.ibis.configuration.ui.panels;

import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.layout.ListLayout;
import com.velnonex.ibis.configuration.ui.panels.CallerAuthenticationPanel.ConnectorType;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.ChooseAliasPanel;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;

public class ListenerAuthenticationPanel extends CheckBoxedGroupPanel {

    private static final long serialVersionUID = 1L;

    private IBISJTextField authUserTextField;
    private IBISJTextField authKeycloakUrlTextField;
    private IBISJPasswordField authPwTextField;
    private IBISJComboBox<String> authSchemeCB;

    private IBISJRadioButton requireStaticLoginDataRB;
    private IBISJRadioButton requireAliasAuthenticationRB;
    private IBISJRadioButton requireProcessUserRB;
    private IBISJRadioButton requireProcessEngineUserRB;
    /**
     * This field, authKeycloakUrlTextField and chooseFileButton are created only for REST
     * connectors. For other types they stay null, so every use of them sits behind a REST check.
     */
    private IBISJRadioButton requireOIDCAuthenticationRB;

    private IBISJButton chooseFileButton;

    /**
     * Set by the second constructor and handed to the configuration file dialog opened by
     * chooseFileButton.
     */
    private IBISPropertyHandler properties;

    /**
     * Fixed at construction. HTTP narrows the scheme options and changes the auth-required key,
     * and REST adds the OIDC controls.
     */
    private final ConnectorType connType;
    /**
     * Both alias controls are taken from the ChooseAliasPanel built in
     * buildAliasAuthenticationPanel. They are enabled only while the group is selected and the
     * alias option is chosen.
     */
    private IBISJTextField aliasTextbox;
    private BrowsableTextComponent aliasBrowsableTextComponent;

    public ListenerAuthenticationPanel(CallerAuthenticationPanel.ConnectorType connectorType) {
        super(BasePanel.getLangString("ListenerAuthenticationPanel.Title"));
        this.connType = connectorType;
        initPanel();
    }

    public ListenerAuthenticationPanel(ConnectorType connectorType, IBISPropertyHandler ph) {
        super(BasePanel.getLangString("ListenerAuthenticationPanel.Title"));
        this.connType = connectorType;
        this.properties = ph;
        initPanel();
    }

    private void initPanel() {

        // Starts disabled. enableDisableStaticLoginFields enables it only while the group is
        // selected and static login is chosen.
        authSchemeCB = IBISComponentFactory.createComboBox(getAuthSchemeOptions())
                .withName(AuthenticationPanelProperties.PROPERTYNAME_AUTH_SCHEME);
        authSchemeCB.setEnabled(false);

        requireStaticLoginDataRB = IBISComponentFactory
                .createRadioButton(getLangString("ListenerAuthenticationPanel.Field.RequireStaticLoginData"))
                .withName("RequireStaticLoginData");

        requireAliasAuthenticationRB = IBISComponentFactory
                .createRadioButton(BasePanel.getLangString("UseAlias"))
                .withName("RequireAliasAuthentication");

        requireProcessUserRB = IBISComponentFactory
                .createRadioButton(getLangString("ListenerAuthenticationPanel.Field.RequireProcessUserLogin"))
                .withName("RequirePortalLogin");

        requireProcessEngineUserRB = IBISComponentFactory
                .createRadioButton(getLangString("ListenerAuthenticationPanel.Field.RequireProcessEngineUserLogin"))
                .withName("UseProcessEngineUser");

        // Grouping makes the options mutually exclusive. The REST-only OIDC button joins this same
        // group further down.
        ButtonGroup radioButtonGroup = ComponentUtils.group(requireStaticLoginDataRB, requireAliasAuthenticationRB,
                requireProcessUserRB, requireProcessEngineUserRB);

        // Static login is the initial choice. It is set after grouping so the group records it,
        // and before any listener is attached so no handler fires during construction.
        requireStaticLoginDataRB.setSelected(true);
        requireStaticLoginDataRB.setEnabled(false);

        authUserTextField = IBISComponentFactory.createTextField()
                .withName("AuthUser");
        authUserTextField.setEnabled(false);
        authUserTextField.setHint(getLangString("HintUserNameNotSet"));

        authPwTextField = IBISComponentFactory.createPasswordField()
                .withName("AuthPassword");
        authPwTextField.setEnabled(false);
        authPwTextField.setDefaultHint();

        // Shared by every option button. It reads the fields only when an event fires, so the
        // alias and REST controls built further down already exist by then. The OIDC helper runs
        // only for REST because its controls exist only there.
        ItemListener radioButtonListener = e -> {
            enableDisableStaticLoginFields();
            enableDisableAliasFields();
            if (connType.equals(CallerAuthenticationPanel.ConnectorType.REST_CONN_TYPE)) {
                enableDisableOpenIDFields();
            }
        };

        requireStaticLoginDataRB.addItemListener(radioButtonListener);
        requireAliasAuthenticationRB.addItemListener(radioButtonListener);
        requireProcessUserRB.addItemListener(radioButtonListener);
        requireProcessEngineUserRB.addItemListener(radioButtonListener);

        // On a change of the panel's own selection, the content state is re-applied first and then
        // the per-option rules, so the chosen option's fields follow the group state.
        addItemListener(e -> {
            setContentEnabledOrDisabled();
            enableDisableStaticLoginFields();
            enableDisableAliasFields();
            if (connType.equals(CallerAuthenticationPanel.ConnectorType.REST_CONN_TYPE)) {
                enableDisableOpenIDFields();
            }
        });

        // build panels!

        IBISJPanel staticLoginDataContainerPanel = new IBISJPanel(new BorderLayout());
        // The 22-pixel left inset indents each option's sub-panel under its radio button.
        staticLoginDataContainerPanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
        staticLoginDataContainerPanel.add(buildStaticLoginDataPanel(), BorderLayout.CENTER);

        IBISJPanel aliasAuthenticationContainerPanel = new IBISJPanel(new BorderLayout());
        aliasAuthenticationContainerPanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
        aliasAuthenticationContainerPanel.add(buildAliasAuthenticationPanel(), BorderLayout.CENTER);

        // Rows alternate an option button with its sub-panel. The process user and process engine
        // user options have no fields of their own.
        addAsRow(requireStaticLoginDataRB);
        addAsRow(staticLoginDataContainerPanel);
        addAsRow(requireAliasAuthenticationRB);
        addAsRow(aliasAuthenticationContainerPanel);
        addAsRow(requireProcessUserRB);
        addAsRow(requireProcessEngineUserRB);

        if (connType.equals(ConnectorType.REST_CONN_TYPE)) {

            requireOIDCAuthenticationRB = IBISComponentFactory
                    .createRadioButton(getLangString("ListenerAuthenticationPanel.Field.RequireOIDCAuthenticationLogin"))
                    .withName("UseOIDCAuthentication");
            radioButtonGroup.add(requireOIDCAuthenticationRB);
            requireOIDCAuthenticationRB.setEnabled(false);
            requireOIDCAuthenticationRB.addItemListener(radioButtonListener);

            authKeycloakUrlTextField = IBISComponentFactory.createTextField()
                    .withName("AuthKeycloakUrl");
            authKeycloakUrlTextField.setEnabled(false);
            authKeycloakUrlTextField.setHint(getLangString("HintWellKnownURLMissing"));

            addAsRow(requireOIDCAuthenticationRB);
            IBISJPanel openIdAuthenticationPanel = new IBISJPanel(new BorderLayout());
            openIdAuthenticationPanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
            openIdAuthenticationPanel.add(createApplicationConfPanel(), BorderLayout.CENTER);
            addAsRow(openIdAuthenticationPanel);

        }
    }

    /**
     * Returns the auth scheme options for select box
     */
    protected String[] getAuthSchemeOptions() {

        // Example: HTTP yields only Basic; any other connector type yields Basic and Digest.
        if (connType.equals(ConnectorType.HTTP_CONN_TYPE)) {
            return new String[] { AuthenticationPanelProperties.AUTH_BASIC };
        }

        return new String[] { AuthenticationPanelProperties.AUTH_BASIC, AuthenticationPanelProperties.AUTH_DIGEST, };
    }

    private Component buildStaticLoginDataPanel() {
        DialogPanel staticLoginDataPanel = new DialogPanel();
        staticLoginDataPanel.addAsRow(new IBISJLabel(getLangString("AuthenticationPanel.Field.AuthScheme")),
                authSchemeCB);
        staticLoginDataPanel.addAsRow(new IBISJLabel(getLangString("AuthenticationPanel.Field.AuthUser")),
                authUserTextField);
        staticLoginDataPanel.addAsRow(new IBISJLabel(getLangString("AuthenticationPanel.Field.AuthPassword")),
                authPwTextField);
        return staticLoginDataPanel;
    }

    private Component buildAliasAuthenticationPanel() {
        ChooseAliasPanel aliasAuthenticationPanel = new ChooseAliasPanel();

        aliasTextbox = aliasAuthenticationPanel.getAliasTextBox();
        aliasTextbox.setName("Alias");

        aliasBrowsableTextComponent = aliasAuthenticationPanel.getAliasSelection();
        aliasBrowsableTextComponent.setName("IsAliasSelected");

        return aliasAuthenticationPanel;
    }

    @Override
    public void setContentEnabledOrDisabled() {
        super.setContentEnabledOrDisabled();
        // Runs after super so this check is applied last. If the process user server is
        // unavailable, an enabled process user option is disabled and given an explanatory
        // tooltip. Otherwise, including when the button is already disabled, its tooltip is
        // cleared.
        if (requireProcessUserRB.isEnabled() && !ServerConfiguration.isProcessUserServerAvailable()) {
            requireProcessUserRB.setEnabled(false);
            requireProcessUserRB
                    .setToolTipText(getLangString("ListenerAuthenticationPanel.Tooltip.ProcessUserServerNotAvailable"));
        } else {
            requireProcessUserRB.setToolTipText(null);
        }
    }

    protected void enableDisableStaticLoginFields() {
        // The same condition drives enabled and mandatory, so the fields are marked mandatory
        // exactly when validatePanel checks them.
        boolean enabled = isSelected() && requireStaticLoginDataRB.isSelected();
        authSchemeCB.setEnabled(enabled);
        authUserTextField.setEnabled(enabled);
        authUserTextField.setMandatory(enabled);

        authPwTextField.setEnabled(enabled);
        authPwTextField.setMandatory(enabled);
    }

    protected void enableDisableOpenIDFields() {
        // Only called for REST connectors, where requireOIDCAuthenticationRB and chooseFileButton
        // exist.
        boolean enabled = isSelected() && requireOIDCAuthenticationRB.isSelected();

        authKeycloakUrlTextField.setEnabled(enabled);

        chooseFileButton.setEnabled(enabled);
    }

    protected void enableDisableAliasFields() {
        boolean enabled = isSelected() && requireAliasAuthenticationRB.isSelected();
        aliasTextbox.setEnabled(enabled);
        aliasBrowsableTextComponent.setEnabled(enabled);
    }

    public void prepareComponents(final IBISPropertyHandler properties) {
        // The group state comes from the connector-specific key: Auth for HTTP, AuthRequired
        // otherwise. Missing flags default to false.
        setSelected(properties.getBoolProperty(getPropertyNameAuthRequired(), false));

        // Inside a ButtonGroup, setSelected(false) cannot deselect the selected button, so a false
        // flag leaves the current choice and only a true flag moves it. If every stored flag is
        // false, the earlier selection (static login after construction) stays.
        requireStaticLoginDataRB.setSelected(properties.getBoolProperty(AuthenticationPanelProperties.PROPERTYNAME_STATIC_LOGIN, false));

        // The scheme defaults to Basic; the user and password default to empty strings.
        authSchemeCB.setSelectedItem(properties.getProperty(AuthenticationPanelProperties.PROPERTYNAME_AUTH_SCHEME, AuthenticationPanelProperties.AUTH_BASIC));
        authUserTextField.setText(properties.getProperty(AuthenticationPanelProperties.PROPERTYNAME_AUTH_USER, ""));
        authPwTextField.setText(properties.getProperty(AuthenticationPanelProperties.PROPERTYNAME_AUTH_PASSWORD, ""));

        // The alias flag and text use literal keys that match the component names set in
        // buildAliasAuthenticationPanel.
        requireAliasAuthenticationRB.setSelected(properties.getBoolProperty("IsAliasSelected", false));

        aliasTextbox.setText(properties.getProperty("Alias", ""));

        requireProcessUserRB.setSelected(properties.getBoolProperty(AuthenticationPanelProperties.PROPERTYNAME_AUTH_USE_PORTAL, false));
        requireProcessEngineUserRB.setSelected(properties.getBoolProperty(AuthenticationPanelProperties.PROPERTYNAME_AUTH_USE_PROCESS_ENGINE_USER, false));

        if (connType.equals(ConnectorType.REST_CONN_TYPE)) {

            requireOIDCAuthenticationRB.setSelected(properties.getBoolProperty(AuthenticationPanelProperties.PROPERTYNAME_AUTH_USE_OIDC, false));

            authKeycloakUrlTextField.setText(properties.getProperty(AuthenticationPanelProperties.PROPERTYNAME_AUTH_KEYCLOAK_URL, ""));
        }
    }

    public void saveData(IBISPropertyHandler properties) {

        // Each option flag is written, true or false. The OIDC flag is written only for REST.
        properties.setProperty(getPropertyNameAuthRequired(), isSelected());
        properties.setProperty(AuthenticationPanelProperties.PROPERTYNAME_STATIC_LOGIN, requireStaticLoginDataRB.isSelected());
        properties.setProperty("IsAliasSelected", requireAliasAuthenticationRB.isSelected());
        properties.setProperty(AuthenticationPanelProperties.PROPERTYNAME_AUTH_USE_PORTAL, requireProcessUserRB.isSelected());
        properties.setProperty(AuthenticationPanelProperties.PROPERTYNAME_AUTH_USE_PROCESS_ENGINE_USER, requireProcessEngineUserRB.isSelected());

        if (connType.equals(ConnectorType.REST_CONN_TYPE)) {
            properties.setProperty(AuthenticationPanelProperties.PROPERTYNAME_AUTH_USE_OIDC,
                    requireOIDCAuthenticationRB.isSelected());
        }

        // Data of options not chosen is replaced by defaults: scheme Basic, an empty user, an
        // empty password array, an empty alias and, for REST, an empty Keycloak URL. Example: with
        // alias chosen, AuthScheme is saved as Basic and Login as an empty string.
        String authScheme = requireStaticLoginDataRB.isSelected() ? authSchemeCB.getSelectedItem()
                : AuthenticationPanelProperties.AUTH_BASIC;
        properties.setProperty(AuthenticationPanelProperties.PROPERTYNAME_AUTH_SCHEME, authScheme);

        String authUser = requireStaticLoginDataRB.isSelected() ? authUserTextField.getText() : "";
        char[] authPW = requireStaticLoginDataRB.isSelected() ? authPwTextField.getPassword() : new char[0];
        properties.setProperty(AuthenticationPanelProperties.PROPERTYNAME_AUTH_USER, authUser);
        // The password is stored through a PasswordProperty built from the char array, not as a
        // plain string property.
        PasswordProperty pwProperty = new PasswordProperty(AuthenticationPanelProperties.PROPERTYNAME_AUTH_PASSWORD, authPW);

        properties.setProperty(pwProperty);

        String aliasKey = requireAliasAuthenticationRB.isSelected() ? String.valueOf(aliasTextbox.getText()) : "";
        properties.setProperty("Alias", aliasKey);

        if (connType.equals(ConnectorType.REST_CONN_TYPE)) {
            String wellKnownUrl = requireOIDCAuthenticationRB.isSelected() ? authKeycloakUrlTextField.getText() : "";
            properties.setProperty(AuthenticationPanelProperties.PROPERTYNAME_AUTH_KEYCLOAK_URL, wellKnownUrl);
        }
    }

    /**
     * Stacks the Keycloak URL row above the row that holds the configuration file button.
     */
    private DialogPanel createApplicationConfPanel() {

        DialogPanel staticOpenIDPanel = new DialogPanel();
        staticOpenIDPanel.addAsRow(new IBISJLabel(getLangString("AuthenticationPanel.Field.AuthKeyCloakURL")),
                authKeycloakUrlTextField);

        staticOpenIDPanel.addAsRow(createArchivePathPanel());

        return staticOpenIDPanel;
    }

    private Component createArchivePathPanel() {

        // Starts disabled. enableDisableOpenIDFields enables it together with the URL field when
        // the group is selected and OIDC is chosen.
        chooseFileButton = IBISComponentFactory.createButton(getLangString("ChooseKeycloakConfigFile")).
                withName("SelectFile");

        chooseFileButton.setEnabled(false);
        chooseFileButton.setMargin(new Insets(0, 2, 0, 2));
        // Each click creates a new SelectConfigurationFileDialog owned by this panel. It fills the
        // dialog from the stored handler, then sizes and positions it before making it visible.
        chooseFileButton.addActionListener(e -> {
            SelectConfigurationFileDialog dialog = new SelectConfigurationFileDialog(ListenerAuthenticationPanel.this,
                    properties);
            dialog.setData(properties);
            dialog.pack();
            dialog.setLocationRelativeToOwner();
            dialog.setVisible(true);
        });

        IBISJPanel archivePanel = new IBISJPanel(new ListLayout(ListLayout.FIX, ListLayout.FILL));
        archivePanel.add(chooseFileButton);
        archivePanel.add(new IBISJLabel());
        return archivePanel;
    }

    /**
     * Returns the auth-required property name, which differs for the HTTP connector
     */
    protected String getPropertyNameAuthRequired() {
        // Example: HTTP returns Auth and every other type returns AuthRequired. prepareComponents
        // and saveData both call this, so the flag is read back under the key it was written with.
        if (connType.equals(ConnectorType.HTTP_CONN_TYPE)) {
            return "Auth";
        }

        return AuthenticationPanelProperties.PROPERTYNAME_AUTH_REQUIRED;
    }

    public void validatePanel(WizardErrors errors) {
        // Nothing is checked while the group is not selected.
        if (!isSelected()) {
            return;
        }

        // Only the chosen option is checked. Static login needs a user name and a non-empty
        // password, and alias needs text that StringUtil.isNotSet does not reject. The process
        // user, process engine user and OIDC options have no checks here.
        if (requireStaticLoginDataRB.isSelected()) {
            if (authUserTextField.getText().isEmpty()) {
                errors.addError(getLangString("AuthenticationPanel.Error.MissingUserName"), authUserTextField);
            }
            if (authPwTextField.getPassword().length == 0) {
                errors.addError(getLangString("AuthenticationPanel.Error.MissingPassword"), authPwTextField);
            }
        } else if (requireAliasAuthenticationRB.isSelected() && StringUtil.isNotSet(String.valueOf(aliasTextbox.getText()))) {
            errors.addError(getLangString("AliasNameMissing"), aliasTextbox);
        }
    }

    @Override
    public String getComponentName() {
        return "ListenerAuthentication";
    }
}

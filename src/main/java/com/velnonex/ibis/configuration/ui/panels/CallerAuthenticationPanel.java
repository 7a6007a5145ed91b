/*
 * Builds a Swing configuration panel that sets how an HTTP or REST connector authenticates its
 * caller, and carries those settings to and from an IBISPropertyHandler. A group checkbox
 * (isSelected() on this panel) turns the whole section on or off. Under it are three top-level
 * radio options: given login data, the process engine user, and Kerberos. Given login data holds
 * an auth scheme combo, a nested static user/password or alias choice, and a domain field that is
 * editable only for NTLM. Item listeners on the group checkbox and the radio buttons send every
 * change through three enableDisable methods, which recompute field state from the current
 * selections. prepareComponents loads values, saveData writes them back, validatePanel reports
 * missing input, and static and Kerberos credentials share the Login and Password keys.
 */
package com.velnonex.ibis.configuration.ui.panels;

import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.ChooseAliasPanel;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;

/**
 * Every enable rule and validatePanel first checks the inherited isSelected(), the group-level
 * switch; while it is off, no field below counts as active.
 */
public class CallerAuthenticationPanel extends CheckBoxedGroupPanel {

    private static final long serialVersionUID = 1L;

    private IBISJTextField authUserTextField;
    private IBISJPasswordField authPwTextField;
    private IBISJComboBox<String> authSchemeCB;
    private IBISJRadioButton useGivenLoginDataRB;
    private IBISJRadioButton useStaticLoginDataRB;
    private IBISJRadioButton useAliasAuthenticationRB;
    private IBISJRadioButton useProcessEngineUserRB;
    private IBISJRadioButton useKerberosAuthenticationRB;
    private IBISJTextField authDomainTextField;
    /**
     * Fixed at construction; it decides whether the Kerberos rows are added and which property key
     * stores the group switch.
     */
    private final ConnectorType connectorType;
    private IBISJTextField kerberosUserTextField;
    private IBISJPasswordField kerberosPwTextField;
    /**
     * Path fields for the Kerberos login configuration and krb5 configuration, filled by typing or
     * by openFromRepository through a RepoAction browse button.
     */
    private BrowsableTextComponent loginConf;
    private IBISJTextField kerberosLoginModuleTextField;
    private BrowsableTextComponent krbConf;
    private IBISJCheckBox debugKerberos;
    /**
     * Both alias fields belong to a ChooseAliasPanel and are only held here so the enable rules
     * and saveData can reach them.
     */
    private IBISJTextField aliasTextbox;
    private BrowsableTextComponent aliasBrowsableTextComponent;

    /**
     * HTTP_CONN_TYPE adds the Kerberos option and stores the group switch under "Auth";
     * REST_CONN_TYPE hides Kerberos and uses "AuthRequired".
     */
    public enum ConnectorType {
        HTTP_CONN_TYPE,
        REST_CONN_TYPE;
    }

    /**
     * connectorType is assigned before initPanel runs, because initPanel reads it to decide
     * whether the Kerberos rows are added.
     */
    public CallerAuthenticationPanel(ConnectorType connectorType) {
        super(BasePanel.getLangString("CallerAuthenticationPanel.Title"));
        this.connectorType = connectorType;
        initPanel();
    }

    private void initPanel() {
        // "Basic" is first, so DefaultComboBoxModel selects it at the start; prepareComponents
        // also falls back to "Basic".
        DefaultComboBoxModel<String> authSchemeModel = new DefaultComboBoxModel<String>(new String[] { "Basic", "Digest", "NTLM" });
        authSchemeCB = IBISComponentFactory.createComboBox(authSchemeModel).withName("AuthScheme");
        authSchemeCB.setEnabled( false );
        
        useGivenLoginDataRB = IBISComponentFactory.createRadioButton(getLangString("CallerAuthenticationPanel.Field.UseGivenLoginData")).withName("UseGivenLoginData");
        useAliasAuthenticationRB =IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseAlias")).withName("RequireAliasAuthentication");
        useProcessEngineUserRB = IBISComponentFactory.createRadioButton(getLangString("CallerAuthenticationPanel.Field.UseProcessEngineUser")).withName("UseProcessEngineUser");
        useKerberosAuthenticationRB = IBISComponentFactory.createRadioButton(getLangString("KerberosRadioButtonOption")).withName("UseKerberosAuthentication");
        // Only these three top-level options are grouped; the static/alias pair is grouped
        // separately inside buildAuthDataPanel.
        ComponentUtils.group(useGivenLoginDataRB, useProcessEngineUserRB, useKerberosAuthenticationRB);
        // Given login data starts selected but disabled; it stays inert until the group checkbox
        // drives the enable methods.
        useGivenLoginDataRB.setSelected( true );  
        useGivenLoginDataRB.setEnabled( false );
        
        useProcessEngineUserRB.setEnabled(false);
        useKerberosAuthenticationRB.setEnabled(false);
        // The domain field starts disabled and read-only; setDomainActiveInactive makes it
        // editable only when the scheme is NTLM.
        authDomainTextField = ( 
                IBISComponentFactory.createTextField().withName("Domain"));
        authDomainTextField.setName("Domain");
        authDomainTextField.setEnabled( false );
        authDomainTextField.setHint(getLangString("HintDomainNameNotset"));
        authDomainTextField.setEditable( false );
        
        // Any change of the top-level choice recomputes all three sub-sections, because picking
        // one option must turn the others' fields off.
        ItemListener radioButtonListener = e -> {
            enableDisableStaticLoginFields();
            enableDisableAliasFields();
            enableDisableKerberosFields();
        };
        useGivenLoginDataRB.addItemListener( radioButtonListener );
        useProcessEngineUserRB.addItemListener( radioButtonListener );
        useKerberosAuthenticationRB.addItemListener( radioButtonListener );
        // The group checkbox listener runs setContentEnabledOrDisabled first, then the three
        // per-section rules, so the per-field decisions are the last ones applied.
        this.addItemListener( e -> {
            setContentEnabledOrDisabled();
            enableDisableStaticLoginFields();
            enableDisableAliasFields();
            enableDisableKerberosFields();
        });
        
        // Runs on every combo item event, deselect as well as select, so a switch away from NTLM
        // clears and locks the domain at once.
        ItemListener comboBoxButtonListener = e -> {
          setDomainActiveInactive( true );
        };
        authSchemeCB.addItemListener(comboBoxButtonListener);
        
        IBISJPanel authDataContainerPanel = new IBISJPanel( new BorderLayout() );
        // A 22-pixel left inset indents the nested fields under their radio button; the same inset
        // is used for each nested container.
        authDataContainerPanel.setBorder( BorderFactory.createEmptyBorder( 0, 22, 0, 0 ) );
        authDataContainerPanel.add( buildAuthDataPanel(), BorderLayout.CENTER );
        
        // Row order puts the given-login-data fields directly under their radio button, before the
        // process engine option.
        addAsRow( useGivenLoginDataRB );
        addAsRow( authDataContainerPanel );
        addAsRow( useProcessEngineUserRB );
        
        IBISJPanel kerberosAuthenticationContainerPanel = new IBISJPanel( new BorderLayout() );
        kerberosAuthenticationContainerPanel.setBorder( BorderFactory.createEmptyBorder( 0, 22, 0, 0 ) );
        // The Kerberos panel is built for every connector type, so the Kerberos fields are never
        // null in the enable, load and save code, even when REST hides them.
        kerberosAuthenticationContainerPanel.add( buildKerberosAuthenticationPanel(), BorderLayout.CENTER );
        
        // Only HTTP connectors show the Kerberos option; for REST its radio stays unselected, so
        // its fields stay disabled and its keys are not written.
        if (ConnectorType.HTTP_CONN_TYPE.equals(connectorType)) {
            addAsRow(useKerberosAuthenticationRB);
            addAsRow(kerberosAuthenticationContainerPanel);
        }
    }

    /**
     * Leaves any typed domain in place and lets the user edit it.
     */
    private void setNTLMDefaultSettings() {
        authDomainTextField.setEditable(true);
    }

    /**
     * Takes the alias text box and selection component from a ChooseAliasPanel and renames them so
     * they can be found by name, then returns the whole panel for nesting.
     */
    private JComponent buildAliasAuthenticationPanel() {
        ChooseAliasPanel aliasAuthenticationPanel = new ChooseAliasPanel();
        aliasTextbox = aliasAuthenticationPanel.getAliasTextBox();
        aliasTextbox.setName("Alias");
        aliasBrowsableTextComponent = aliasAuthenticationPanel.getAliasSelection();
        aliasBrowsableTextComponent.setName("IsAliasSelected");
        
        return aliasAuthenticationPanel;
    }

    /**
     * Blanks the domain as well as locking it, so a domain left over from an earlier NTLM choice
     * is not kept.
     */
    private void setNonNTLMDefaultSettings() {
        authDomainTextField.setText("");
        authDomainTextField.setEditable(false);
    }

    /**
     * Example: scheme "ntlm" (case ignored) with flag true makes the domain editable and keeps its
     * text; scheme "Digest", or "NTLM" with flag false because the group is off, clears it to ""
     * and makes it read-only.
     */
    private void setDomainActiveInactive(boolean isSelectedFlag) {
        if ( "NTLM".equalsIgnoreCase( authSchemeCB.getSelectedItemString() ) && isSelectedFlag ) {
            setNTLMDefaultSettings();
        } else {
            setNonNTLMDefaultSettings();
        }
    }
    
    /**
     * Builds the nested content of the given-login-data option: scheme combo, static/alias radio
     * pair with their indented sub-panels, and the domain row. It assigns useStaticLoginDataRB,
     * useAliasAuthenticationRB and, through the helper builders, the credential and alias fields.
     */
    private JComponent buildAuthDataPanel() {
        
        DialogPanel staticLoginDataPanel = new DialogPanel();
        
        useStaticLoginDataRB = IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseStaticLogin")).withName("RequireStaticLoginData");
        // The selection is set before the listener is attached, so no event fires while
        // authUserTextField is still null; that field is only assigned by
        // buildStaticAuthenticationPanel further down.
        useStaticLoginDataRB.setSelected(true);
        useStaticLoginDataRB.setEnabled(false);
        // Switching between static and alias fires DESELECTED here, which disables user and
        // password; SELECTED enables them only while given login data is chosen.
        useStaticLoginDataRB.addItemListener(e -> {
            authUserTextField.setEnabled( e.getStateChange() == ItemEvent.SELECTED && useGivenLoginDataRB.isSelected() );
            authPwTextField.setEnabled(e.getStateChange() == ItemEvent.SELECTED && useGivenLoginDataRB.isSelected());
        });
        
        useAliasAuthenticationRB = IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseAlias")).withName("requireAliasAuthentication");
        useAliasAuthenticationRB.setSelected(false);
        useAliasAuthenticationRB.setEnabled(false);
        // Unlike the static listener, this one also requires the group checkbox, so alias fields
        // stay disabled while the whole section is off.
        useAliasAuthenticationRB.addItemListener(e -> {
            aliasTextbox.setEnabled(e.getStateChange() == ItemEvent.SELECTED && useGivenLoginDataRB.isSelected() && isSelected());
            aliasBrowsableTextComponent.setEnabled(e.getStateChange() == ItemEvent.SELECTED && useGivenLoginDataRB.isSelected() && isSelected());
        });    
        
        // Groups static login and alias so that exactly one of the two credential sources is
        // active under given login data.
        ComponentUtils.group(useStaticLoginDataRB, useAliasAuthenticationRB);
        
        IBISJPanel staticAuthenticationContainerPanel = new IBISJPanel( new BorderLayout() );
        staticAuthenticationContainerPanel.setBorder( BorderFactory.createEmptyBorder( 0, 22, 0, 0 ) );
        staticAuthenticationContainerPanel.add( buildStaticAuthenticationPanel(), BorderLayout.CENTER );
        
        IBISJPanel aliasAuthenticationContainerPanel = new IBISJPanel(new BorderLayout());
        aliasAuthenticationContainerPanel.setBorder( BorderFactory.createEmptyBorder( 0, 22, 0, 0 ) );
        aliasAuthenticationContainerPanel.add( buildAliasAuthenticationPanel(), BorderLayout.CENTER );
        
        // The scheme combo and domain field appear here but are built in initPanel, which is why
        // initPanel creates them before calling this method.
        staticLoginDataPanel.addAsRow( new IBISJLabel( getLangString("AuthenticationPanel.Field.AuthScheme" ) ), authSchemeCB );
        staticLoginDataPanel.addAsRow( useStaticLoginDataRB );
        staticLoginDataPanel.addAsRow( staticAuthenticationContainerPanel );
        staticLoginDataPanel.addAsRow( useAliasAuthenticationRB );
        staticLoginDataPanel.addAsRow( aliasAuthenticationContainerPanel );
        staticLoginDataPanel.addAsRow( new IBISJLabel( getLangString("AuthenticationPanel.Field.AuthDomain" ) ) , authDomainTextField);

        return staticLoginDataPanel;
    }

    /**
     * Copies the inner panel's fields into the outer fields of the same names, which the listeners
     * and saveData use.
     */
    private JComponent buildStaticAuthenticationPanel() {
        StaticAuthenticationPanel staticAuthenticationPanel = new StaticAuthenticationPanel();
        authUserTextField = staticAuthenticationPanel.getUserNameField();
        authPwTextField = staticAuthenticationPanel.getPasswordField();
        return staticAuthenticationPanel;
    }

    /**
     * Stores every Kerberos field on the outer class and disables it; enableDisableKerberosFields
     * later turns them on only when the Kerberos option and the group are both selected.
     */
    private JComponent buildKerberosAuthenticationPanel() {
        KerberosAuthenticationPanel kerberosAuthenticationPanel = new KerberosAuthenticationPanel();
        kerberosUserTextField = kerberosAuthenticationPanel.getUserNameField();
        kerberosUserTextField.setEnabled( false );
        kerberosPwTextField = kerberosAuthenticationPanel.getPasswordField();
        kerberosPwTextField.setEnabled( false );
        krbConf = kerberosAuthenticationPanel.getKrbConf();
        krbConf.setEnabled( false );
        loginConf = kerberosAuthenticationPanel.getLoginConf();
        loginConf.setEnabled( false );
        kerberosLoginModuleTextField = kerberosAuthenticationPanel.getLoginModuleTextField();
        kerberosLoginModuleTextField.setEnabled( false );
        debugKerberos = kerberosAuthenticationPanel.getDebugKerberos();
        debugKerberos.setEnabled( false );
        return kerberosAuthenticationPanel;
    }

    /**
     * Reads the dialog result right after setVisible returns. Cancel leaves both fields unchanged;
     * otherwise the chosen object's repository URI, as a string, replaces the text of the krb5
     * field when isKRBFileChoose is true, else of the login configuration field.
     */
    protected void openFromRepository( boolean isKRBFileChoose) {
        RepositoryFileBrowserDialog dialog = new RepositoryFileBrowserDialog( this, 1 );
        dialog.setVisible( true );
        if (dialog.isCanceled()){
            return;
        }
        RepositoryObject repositoryObject = dialog.getSelectedRepositoryObject();
        
        if( isKRBFileChoose ) {
            krbConf.getTextComponent().setText(RepositoryUtils.getRepositoryURI( repositoryObject ).toString());
        }
        
        else {
            loginConf.getTextComponent().setText(RepositoryUtils.getRepositoryURI( repositoryObject ).toString());
        }
    }
    
    /**
     * Active only when the group is on and given login data is chosen; user and password also need
     * the static radio, while the scheme combo needs only the active branch. It ends with
     * setDomainActiveInactive, so turning the branch off also clears the domain.
     */
    private void enableDisableStaticLoginFields() {
        boolean shouldEnableStaticLoginFields = isSelected() && useGivenLoginDataRB.isSelected();
        useStaticLoginDataRB.setEnabled( shouldEnableStaticLoginFields && useGivenLoginDataRB.isSelected() );
        
        authSchemeCB.setEnabled( shouldEnableStaticLoginFields  );
        
        authUserTextField.setEnabled( shouldEnableStaticLoginFields && useStaticLoginDataRB.isSelected() );
        authUserTextField.setMandatory( shouldEnableStaticLoginFields );
        
        authPwTextField.setEnabled( shouldEnableStaticLoginFields && useStaticLoginDataRB.isSelected() );
        authPwTextField.setMandatory( shouldEnableStaticLoginFields );
        
        setDomainActiveInactive( shouldEnableStaticLoginFields );
    }
    
    /**
     * Example: group on, given login data chosen, alias radio selected: all three true, so both
     * alias fields are enabled; turning the group off disables the radio and both fields.
     */
    private void enableDisableAliasFields() {
        boolean canUseAliasAuth = isSelected() && useGivenLoginDataRB.isSelected();
        useAliasAuthenticationRB.setEnabled( canUseAliasAuth );
        
        boolean aliasAuthIsSelected = canUseAliasAuth && useAliasAuthenticationRB.isSelected();
        aliasTextbox.setEnabled( aliasAuthIsSelected );
        aliasBrowsableTextComponent.setEnabled( aliasAuthIsSelected );
    }
    
    /**
     * All six Kerberos fields share one flag; they are enabled only when the group is on and the
     * Kerberos option is chosen.
     */
    private void enableDisableKerberosFields() {
        boolean shouldEnableKerberosFields = isSelected() && useKerberosAuthenticationRB.isSelected();
        kerberosUserTextField.setEnabled( shouldEnableKerberosFields );
        kerberosPwTextField.setEnabled( shouldEnableKerberosFields );
        loginConf.setEnabled( shouldEnableKerberosFields );
        kerberosLoginModuleTextField.setEnabled( shouldEnableKerberosFields );
        krbConf.setEnabled( shouldEnableKerberosFields );
        debugKerberos.setEnabled( shouldEnableKerberosFields );
    }
    
    /**
     * Loads the stored state. The group switch and the radio selections come first; each can fire
     * listeners that reset field states before the stored texts are written.
     */
    public void prepareComponents(IBISPropertyHandler properties) {
        
        setSelected( properties.getBoolProperty( getPropertyNameAuthRequired(), false ) );
        
        useGivenLoginDataRB.setSelected( properties.getBoolProperty( "AuthData", false ) );
        // With no stored scheme this selects "Basic"; a scheme change can fire the combo listener,
        // which clears the domain, so the domain is loaded only afterwards.
        authSchemeCB.setSelectedItem( properties.getProperty("AuthScheme", "Basic" ) );
        
        useStaticLoginDataRB.setSelected( properties.getBoolProperty( "AuthStatic", false ) );
        // Login and Password are shared with Kerberos, so they fill the static fields only when
        // static login was saved, and the Kerberos fields only when Kerberos was saved.
        if (useStaticLoginDataRB.isSelected()) {
            authUserTextField.setText( properties.getProperty("Login", "" ));
            authPwTextField.setText( properties.getProperty("Password" , "" ));
        }
        // Loaded after the scheme selection, so the listener fired by setSelectedItem cannot blank
        // the stored domain.
        authDomainTextField.setText(properties.getProperty("Domain", "" ));
        
        useAliasAuthenticationRB.setSelected( properties.getBoolProperty( "IsAliasSelected", false ) );
        aliasTextbox.setText(properties.getProperty("Alias", "" ));
            
        useProcessEngineUserRB.setSelected( properties.getBoolProperty( "AuthUseProcessEngineUser", false ) );
        useKerberosAuthenticationRB.setSelected( properties.getBoolProperty("AuthUseKerberos", false ));
        // Kerberos-only keys are read only when Kerberos was saved; otherwise the Kerberos fields
        // keep their current contents.
        if(useKerberosAuthenticationRB.isSelected()) {
            kerberosUserTextField.setText( properties.getProperty("Login", ""));
            kerberosPwTextField.setText( properties.getProperty("Password", "" ));
            krbConf.getTextComponent().setText( properties.getProperty("KerberosConf", ""));
            loginConf.getTextComponent().setText( properties.getProperty("KerberosLoginConf", ""));
            kerberosLoginModuleTextField.setText(properties.getProperty("KerberosLoginModule", ""));
            debugKerberos.setSelected(properties.getBoolProperty("KerberosDebug", false));
        }
    }

    /**
     * Writes the group switch and every radio state, then values that are blanked when their
     * option is not chosen. Kerberos keys are written only when Kerberos is selected, so stored
     * values for an unselected Kerberos option are left untouched.
     */
    public void saveData(IBISPropertyHandler properties) {
        properties.setProperty( getPropertyNameAuthRequired(), isSelected() );

        properties.setProperty("AuthData" , useGivenLoginDataRB.isSelected());
        properties.setProperty("AuthStatic" , useStaticLoginDataRB.isSelected());
        properties.setProperty("IsAliasSelected" , useAliasAuthenticationRB.isSelected());
        properties.setProperty("AuthUseProcessEngineUser" , useProcessEngineUserRB.isSelected());
        
        // The process engine user always stores "Basic"; the combo choice is saved only for the
        // other options.
        String authScheme = useProcessEngineUserRB.isSelected() ? "Basic" : authSchemeCB.getSelectedItem();
        properties.setProperty("AuthScheme" , authScheme);
                
        // Given login data writes the static user and password even when alias was chosen;
        // otherwise both are stored as an empty string and an empty char array.
        String authUser = useGivenLoginDataRB.isSelected() ? authUserTextField.getText() : "";
        char[] authPW = useGivenLoginDataRB.isSelected() ? authPwTextField.getPassword() : new char[] {};        
        
        properties.setProperty( "Login", authUser );
        PasswordProperty pwProperty = new PasswordProperty( "Password", authPW );
        properties.setProperty( pwProperty );
        
        String authDomain = useGivenLoginDataRB.isSelected() ? authDomainTextField.getText() : "";
        properties.setProperty( "Domain", authDomain );

        // The alias is stored only when the alias radio is selected; otherwise "Alias" is stored
        // as "".
        String aliasKey = useAliasAuthenticationRB.isSelected() ? String.valueOf(aliasTextbox.getText()) : "";
        properties.setProperty("Alias", aliasKey);

        boolean kerberosAuthenticationRBSelected = useKerberosAuthenticationRB.isSelected();
        properties.setProperty("AuthUseKerberos", kerberosAuthenticationRBSelected);
        // Runs after the static Login and Password writes, so with Kerberos selected those two
        // shared keys end up holding the Kerberos user and password.
        if(kerberosAuthenticationRBSelected) {
            properties.setProperty( "Login", kerberosUserTextField.getText());
            char[] kerberosAuthPW = kerberosPwTextField.getPassword();
            PasswordProperty kerberosPwProperty = new PasswordProperty( "Password", kerberosAuthPW );
            properties.setProperty( kerberosPwProperty );
            properties.setProperty("KerberosConf", krbConf.getTextComponent().getText());
            properties.setProperty("KerberosLoginConf", loginConf.getTextComponent().getText());
            properties.setProperty("KerberosLoginModule", kerberosLoginModuleTextField.getText());
            properties.setProperty("KerberosDebug", debugKerberos.isSelected());
        }
        
        
    }

    /**
     * Example: HTTP_CONN_TYPE gives "Auth", any other type gives "AuthRequired"; prepareComponents
     * and saveData both use it, so the key always matches.
     */
    protected String getPropertyNameAuthRequired () {
        if (connectorType.equals(ConnectorType.HTTP_CONN_TYPE)) {
            return "Auth";
        }
        else {
            return "AuthRequired";
        }
    }
    
    /**
     * Nothing is checked while the group is off. The branches exclude each other: static login
     * checks user and password, alias checks the alias name, Kerberos checks its five fields, and
     * the process engine user needs no input.
     */
    public void validatePanel(WizardErrors errors) {
        if (!isSelected()){
            return;
        }
        // User and password are checked independently, so both errors can be reported together.
        if(useGivenLoginDataRB.isSelected() && useStaticLoginDataRB.isSelected()) {
            if(authUserTextField.getText().isEmpty()) {
                errors.addError( getLangString("AuthenticationPanel.Error.MissingUserName"), authUserTextField );
    
            }

            if( authPwTextField.getPassword().length == 0) {
                errors.addError( getLangString("AuthenticationPanel.Error.MissingPassword"), authPwTextField );
            }
        }
        
        else if(useGivenLoginDataRB.isSelected() && useAliasAuthenticationRB.isSelected()
                && StringUtil.isNotSet(String.valueOf(aliasTextbox.getText()))) {
            // Reached only when given login data and the alias radio are selected and the alias
            // text is not set as StringUtil judges it.
            errors.addError( getLangString("AliasNameMissing"), aliasTextbox );
        }

        else if(useKerberosAuthenticationRB.isSelected()) {
            // Reached only when neither given-login-data branch matched, so Kerberos errors are
            // never mixed with static or alias errors.
            validateKerberosFields(errors);
        }
    }
    
    /**
     * Each empty field adds its own error attached to that component, so up to five errors can be
     * reported at once.
     */
    private void validateKerberosFields(WizardErrors errors) {
        if(kerberosUserTextField.getText().isEmpty()) {
            errors.addError( getLangString("kerberosUserNameMissing"), kerberosUserTextField );
        }

        if( kerberosPwTextField.getPassword().length == 0) {
            errors.addError( getLangString("kerberosPasswordMissing"), kerberosPwTextField );
        }
        
        if(krbConf.getTextComponent().getText().contentEquals("")) {
            errors.addError( getLangString("KerbrosConfFilePathMissing"), krbConf );
        }
        
        if(loginConf.getTextComponent().getText().contentEquals("")) {
            errors.addError( getLangString("kerberosLoginConfFilePathMissing"), loginConf );
        }
        
        if( kerberosLoginModuleTextField.getText().isEmpty()) {
            errors.addError( getLangString("kerberosLoginModuleNameMissing"), kerberosLoginModuleTextField );
        }
    }

    @Override
    public String getComponentName() {
        return "CallerAuthentication";
    }
    
    /**
     * Inner class, so its constructor reads the outer group state and useGivenLoginDataRB; that
     * radio is created in initPanel before this panel is built.
     */
    private class StaticAuthenticationPanel extends DialogPanel {
        private final IBISJTextField authUserTextField;
        private final IBISJPasswordField authPwTextField;
        
        public StaticAuthenticationPanel() {
            super();
            
            authUserTextField = IBISComponentFactory.createTextField().withName( "Login" );
            this.authUserTextField.setName("Login");
            this.authUserTextField.setEnabled( false );
            this.authUserTextField.setHint( getLangString("HintUserNameNotSet") );
            // Sets only the first mandatory state; enableDisableStaticLoginFields recomputes it
            // whenever the selections change.
            this.authUserTextField.setMandatory( CallerAuthenticationPanel.this.isSelected() && CallerAuthenticationPanel.this.useGivenLoginDataRB.isSelected() );

            
            authPwTextField = IBISComponentFactory.createPasswordField().withName( "Password" );
            this.authPwTextField.setName("Password");
            this.authPwTextField.setEnabled( false );
            this.authPwTextField.setDefaultHint();
            this.authPwTextField.setMandatory( CallerAuthenticationPanel.this.isSelected() && CallerAuthenticationPanel.this.useGivenLoginDataRB.isSelected() );

            addAsRow( new IBISJLabel( getLangString("Auth.username") ), this.authUserTextField );
            addAsRow( new IBISJLabel( getLangString("Auth.password") ), this.authPwTextField );
        }
        
        
        public IBISJTextField getUserNameField() {
            return authUserTextField;
        }
        
        
        public IBISJPasswordField getPasswordField() {
            return authPwTextField;
        }
    }
    
    /**
     * Holds the Kerberos user, password, two repository-browsable configuration paths, login
     * module name and debug flag; the outer class reads them through the getters.
     */
    private class KerberosAuthenticationPanel extends DialogPanel {
        private final IBISJTextField authUserTextField;
        private final IBISJPasswordField authPwTextField;
        private final BrowsableTextComponent krbConf;
        private final BrowsableTextComponent loginConf;
        private final IBISJTextField loginModuleTextField;
        private final IBISJCheckBox debugKerberos;
        public KerberosAuthenticationPanel() {
            super();
            
            authUserTextField = IBISComponentFactory.createTextField().withName( "KerberosUsername" );
            this.authUserTextField.setName("KerberosUsername");
            this.authUserTextField.setEnabled( false );
            this.authUserTextField.setHint( getLangString("HintUserNameNotSet") );
            // Mandatory state is taken once from the given-login-data radio at construction; the
            // Kerberos enable rule does not change it later.
            this.authUserTextField.setMandatory( CallerAuthenticationPanel.this.isSelected() && CallerAuthenticationPanel.this.useGivenLoginDataRB.isSelected() );
            
            // The boolean tells the browse action which field to fill: true sends the chosen
            // repository URI to krbConf, false to loginConf.
            this.krbConf = createRepoField("KRB Conf", true);
            this.loginConf = createRepoField("Login Conf", false);
            this.debugKerberos = IBISComponentFactory.createCheckBox().withName("Debug kerberos");
            
            authPwTextField = IBISComponentFactory.createPasswordField().withName( "KerberosPassword" );
            this.authPwTextField.setName("KerberosPassword");
            this.authPwTextField.setEnabled( false );
            this.authPwTextField.setDefaultHint();
            this.authPwTextField.setMandatory( CallerAuthenticationPanel.this.isSelected() && CallerAuthenticationPanel.this.useGivenLoginDataRB.isSelected() );

            loginModuleTextField = IBISComponentFactory.createTextField().withName( "KerberosLoginModuleName");
            this.loginModuleTextField.setName("KerberosLoginModuleName");
            this.loginModuleTextField.setEnabled( false );
            this.loginModuleTextField.setHint( getLangString("LoginModuleHint"));
            this.loginModuleTextField.setMandatory( CallerAuthenticationPanel.this.isSelected() && CallerAuthenticationPanel.this.useGivenLoginDataRB.isSelected());
            
            addAsRow( new IBISJLabel( getLangString("Auth.username") ), this.authUserTextField );
            addAsRow( new IBISJLabel( getLangString("Auth.password") ), this.authPwTextField );
            IBISJLabel kerberosConfPath = new IBISJLabel(getLangString("KerberosConfPath"));
            this.addAsRow( InfoButtonWithBalloonTip.groupComponentWithInfoButton(kerberosConfPath, getLangString("ExampleFileHintText", new String[] {"/Global/System/Mapping Templates/HTTP Connector/krb5.conf"})), krbConf );
            IBISJLabel loginConfPath =  new IBISJLabel(getLangString("LoginConfPath"));
            this.addAsRow( InfoButtonWithBalloonTip.groupComponentWithInfoButton(loginConfPath, getLangString("ExampleFileHintText", new String[] {"/Global/System/Mapping Templates/HTTP Connector/login.conf"})), loginConf );
            IBISJLabel loginModuleName = new IBISJLabel(getLangString("LoginModuleName"));
            this.addAsRow( InfoButtonWithBalloonTip.groupComponentWithInfoButton(loginModuleName, getLangString("ModuleNameHintText")), loginModuleTextField );
            this.addAsRow( new IBISJLabel( getLangString("KerberosDebug") ), debugKerberos);
        }

        /**
         * Wraps a new text field with a browse button whose RepoAction carries isKRBConf, so the
         * one openFromRepository method can serve both path fields.
         */
        private BrowsableTextComponent createRepoField( String name, boolean isKRBConf) {
            IBISJTextField textField = IBISComponentFactory.createTextField("").withName( name );
            BrowsableTextComponent browseButtonComponent = new BrowsableTextComponent( textField, BasePanel.getLangString("BrowseFile"), new RepoAction(isKRBConf) );
            ComponentUtils.setEnableComponents(browseButtonComponent, true);
            add(browseButtonComponent, BorderLayout.CENTER);
            return browseButtonComponent;
        }


        public BrowsableTextComponent getKrbConf() {
            return krbConf;
        }
        
         
        public BrowsableTextComponent getLoginConf() {
            return loginConf;
        }

        
        public IBISJCheckBox getDebugKerberos() {
            return debugKerberos;
        }

        public IBISJTextField getUserNameField() {
            return authUserTextField;
        }
        
        
        public IBISJPasswordField getPasswordField() {
            return authPwTextField;
        }

        public IBISJTextField getLoginModuleTextField() {
            return loginModuleTextField;
        }
    }
    
    /**
     * Binds a browse button to openFromRepository with a fixed target flag, chosen once when
     * createRepoField builds the button.
     */
    private class RepoAction extends AbstractAction {
    	
    	final boolean isKRBConf;
    	
    	RepoAction(boolean isKRBConf) {
    		this.isKRBConf = isKRBConf;
    	}
        
        @Override
        public void actionPerformed( ActionEvent e ) {
            // Delegates to the outer panel, which owns the dialog and both target fields.
            openFromRepository( isKRBConf );
        }
    }
}

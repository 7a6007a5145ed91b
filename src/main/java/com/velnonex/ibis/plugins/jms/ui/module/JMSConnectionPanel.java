/*
 * A wizard page for JMS connection settings: JNDI lookup, message type and text encoding, login or
 * alias authentication, and an optional security manager. It reads these from the connector
 * model's properties and writes them back. initializePanel builds four grouped sections whose
 * widgets are kept in fields. The checkbox and combo listeners, and prepareComponents, call the
 * update methods that set which fields are editable or enabled. prepareElementsForModeEdit and
 * prepareElementsForModeView load values through setFields, validatePanel gathers every input
 * error, and savePanel writes the values back. A provider URL starting with failover: shows a
 * yellow warning label and an info button; setNextPanel always routes to
 * JMSTopicOrQueueDetailsPanel.
 */
package com.velnonex.ibis.plugins.jms.ui.module;

import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.ChooseAliasPanel;
import com.velnonex.ibis.plugins.jms.core.model.JMSModel;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.TextProperty;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JMSConnectionPanel extends ConnectorWizardBasePanel {

    private static final String PROVIDER_URL_TEXTFIELD_DEFAULT_VALUE = "localhost:1099";
    /**
     * Fallback shown in the prefix field when the model has no ContextUrlPrefixes property.
     */
    private static final String PREFIX_TEXTFIELD_DEFAULT_VALUE = "org.jboss.naming";
    /**
     * Fallback shown in the naming context factory field when the model has no
     * NamingContextFactory property.
     */
    private static final String NCF_TEXTFIELD_DEFAULT_VALUE = "org.jnp.interfaces.NamingContextFactory";
    private static final String NCF_TEXTFIELD_DEFAULT_VALUE_MEDIUM = "com.velnonex.ibis.plugins.jms.jndi.ActiveMQInitialContextFactoryWithTempQueueSupport";
    /**
     * Used both as the initial text of the security manager field and as the fallback when the
     * model has no SecurityManager property.
     */
    private static final String SECURITY_MANGER_DEFAULT_VALUE = "java.naming.rmi.security.manager";
    /**
     * Model key for the naming context factory class; setFields reads the same key through its
     * literal "NamingContextFactory" before the medium-connector rewrite.
     */
    private static final String NAMING_CONTEXT_FACTORY = "NamingContextFactory";

    /**
     * Order matters: index 0 (TextMessage) is the only type for which the encoding combo is
     * enabled, and selecting MapMessage is what shows the XML checkbox.
     */
    private final String[] messageItems = { "TextMessage", "MapMessage",
            "BytesMessage", "StreamMessage", "ObjectMessage" };

    private IBISJTextField prefixTextField;
    private IBISJTextField ncfTextField;
    private IBISJTextField loginTextField;
    private IBISJTextField jndiTextField;
    private IBISJTextField providerUrlTextField;
    private IBISJCheckBox defaultJndiCheckBox;
    private IBISJCheckBox anonymousCheckBox;
    private IBISJCheckBox aliasAuthenticationCB;
    private IBISJPasswordField passwordTextField;
    private IBISJTextField securityManagerTextField;
    private IBISJCheckBox securityManagerCheckBox;
    private IBISJComboBox messageTypeComboBox;
    private IBISJComboBox characterEncoding;
    private IBISJCheckBox ckbUseXml;
    private IBISJTextField aliasTextbox;
    private BrowsableTextComponent aliasBrowsableTextComponent;
    /**
     * Hidden when the base section is built; shown only while the provider URL begins with
     * textCheck.
     */
    JLabel warningLabel=new JLabel(BasePanel.getLangString("JMSConnectorFailover.Label"));
    /**
     * Info button beside the provider URL; it is shown and hidden together with warningLabel.
     */
    private InfoButtonWithBalloonTip cifstip;
    /**
     * The prefix match is case-sensitive and anchored at the start, so "FAILOVER:" or " failover:"
     * shows no warning.
     */
    private String textCheck = "failover:";

    /**
     * Only the title is set here; the widget fields stay null until initializePanel runs, so no
     * other method may be called before it.
     */
    public JMSConnectionPanel() {
        setTitle(getLangString("JMSConnectorDialogTitle1"));
    }

    @Override
    public String getDescription() {
        return getLangString("JMSConnectorDialogMessage1");
    }

    @Override
    public void initializePanel() {
        // Sections stack top to bottom in this order, and addScrollable lets the whole form scroll
        // when it is taller than the wizard.
        DialogPanel panel = new DialogPanel();

        panel.addAsRow(createBaseConfigPanel());
        panel.addAsRow(createMessageTypePanel());
        panel.addAsRow(createAuthConfigPanel());
        panel.addAsRow(createSecConfigPanel());

        addScrollable(panel);
    }

    private DialogGroupPanel createBaseConfigPanel() {
        // initialise BaseConfig Panel
        defaultJndiCheckBox = IBISComponentFactory.createCheckBox(getLangString("JMSConnectorDialogDefaultJndi"),
                false).withName("DefaultJndi");
        // Fires on both selection and deselection, so the URL-related fields are re-enabled as
        // soon as the box is cleared.
        defaultJndiCheckBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                updateJNDIConfiguration();
            }
        });

        providerUrlTextField = IBISComponentFactory.createTextField("").withName("ContextProviderUrl");
        providerUrlTextField.setHint(getLangString("Hint.JMSConnector.JMSProviderURL"));
        cifstip=new InfoButtonWithBalloonTip(getLangString("Hint.JMSConnector.FailoverURL"));  
        // check the text field and show the warning label for failover URLs
        providerUrlTextField.addFocusListener(new FocusListener()
        {
            @Override 
            public void focusGained(FocusEvent e)
            {
            }

            // Runs each time the URL field loses focus. A value such as "failover:(...)" shows
            // both the label and the info button, while an empty value or "localhost:1099" hides
            // both.
            public void focusLost(FocusEvent fe)
            {
                String s=providerUrlTextField.getText();
                if(StringUtil.isSet(s) && s.startsWith(textCheck))
                {
                    warningLabel.setVisible(true);
                    // The balloon text is set again on each show, so the hint always matches the
                    // current language string.
                    cifstip.setBalloonTipText(getLangString("Hint.JMSConnector.FailoverURL"));
                    cifstip.setVisible(true); 
                 }
               
                else
                {
                    warningLabel.setVisible(false);
                    cifstip.setVisible(false);
                }
                
            }
        });


         Vector<String> protocols = new Vector<String>(2);
        final String protocolJNP = "jnp";
        protocols.add(protocolJNP);
        protocols.add("jndi");
        prefixTextField = IBISComponentFactory.createTextField(30).withName("Prefix");
        prefixTextField.setHint(getLangString("Hint.JMSConnector.JMSProviderURLPrefix"));
        ncfTextField = IBISComponentFactory.createTextField(30).withName("NCF");
        ncfTextField.setHint(getLangString("Hint.JMSConnector.JMSProviderNamingContextFactory"));

        jndiTextField = IBISComponentFactory.createTextField(30).withName("AddJNDI");
        jndiTextField.setHint(getLangString("Hint.JMSConnector.AdditionalJNDIProperties"));
        DialogGroupPanel panel = new DialogGroupPanel(
                getLangString("JMSConnectorDialogBaseConfig"));
        panel.addAsRow(defaultJndiCheckBox);
        cifstip.setVisible(false); // hint icon stays hidden until a failover URL is entered
        // The URL field fills the row width, while the info button sits in a fixed cell kept at
        // its preferred size.
        panel.addAsRow("JMSConnectorDialogContextProviderUrl",new DlgCellFilled(providerUrlTextField),new DlgCellFixed(DialogPanel.createKeepPreferredSizePane(cifstip)));
        warningLabel.setOpaque(true);
        warningLabel.setBackground(Color.yellow);//sets label background to yellow
        warningLabel.setVisible(false);
        // Added right after the URL row, so the warning appears next to the field it describes.
        ComponentUtils.addComponentRelative(panel, warningLabel);//warning label for jms connection
         
        panel.addAsRow("JMSConnectorDialogContextUrlPrefixes", prefixTextField);
        panel.addAsRow("JMSConnectorDialogNamingContextFactory", ncfTextField);
        panel.addAsRow("JMSConnectorAdditionalJNDIProperties",jndiTextField);
        return panel;
    }

    private DialogGroupPanel createMessageTypePanel() {
        // initialise MessagePanel
        messageTypeComboBox = (IBISJComboBox)IBISComponentFactory.createComboBox(messageItems).withName("MessageType");

        ckbUseXml = IBISComponentFactory.createCheckBox(BasePanel
                .getLangString("JMSConnectionPanel.ProcessXml")).withName("ProcessXml");
        // Hidden until MapMessage is chosen; savePanel stores the XML flag only while this
        // checkbox is visible.
        ckbUseXml.setVisible(false);

        characterEncoding = (IBISJComboBox)IBISComponentFactory.createEncodingComboBox().withName("CharacterEncoding");
        messageTypeComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                // A selection change fires DESELECTED for the old item and SELECTED for the new
                // one, so handling only SELECTED makes the work run once per change.
                if (event.getStateChange() == ItemEvent.SELECTED) {
                    ckbUseXml.setVisible(messageTypeComboBox.getSelectedItemString().equals("MapMessage"));
                    updateEncoding();
                }
            }
        });

        DialogGroupPanel panel = new DialogGroupPanel(
                getLangString("JMSConnectorDialogMessageInstance"));
        panel.addAsRow(messageTypeComboBox);
        panel.addAsRow(ckbUseXml);
        panel.addAsRow(new JLabel(getLangString("CharacterEncoding") + ":"), characterEncoding);

        return panel;
    }

    private DialogGroupPanel createAuthConfigPanel() {

        anonymousCheckBox = IBISComponentFactory.createCheckBox(getLangString("JMSConnectorDialogAnonymous"),
                false).withName("Anonymous");
        // Anonymous and alias login exclude each other, so selecting either clears the other.
        // updateLogin runs first so the login and password fields follow the new state.
        anonymousCheckBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                updateLogin();

                // If alias auth was selected, clearing it fires its own DESELECTED event, which
                // runs updateLogin again and also disables the alias chooser. The explicit disable
                // also covers the case where no such event fires.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                	aliasAuthenticationCB.setSelected(false);
                    aliasBrowsableTextComponent.setEnabled(false);
                }

            }
        });

        aliasAuthenticationCB = IBISComponentFactory.createCheckBox(getLangString("UseAlias"),
                false).withName("RequireAliasAuthentication");
        aliasAuthenticationCB.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
            	updateLogin();
                // Clearing anonymousCheckBox here fires its DESELECTED event, which only reruns
                // updateLogin and leaves the alias chooser enabled.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                	anonymousCheckBox.setSelected(false);
                    aliasBrowsableTextComponent.setEnabled(true);
                }
                else if(e.getStateChange() == ItemEvent.DESELECTED) {
                	aliasBrowsableTextComponent.setEnabled(false);
                }

            }
        });
        
        // A left inset of 22 pixels indents the alias chooser under its checkbox.
        final JPanel aliasAuthenticationContainerPanel = new JPanel(new BorderLayout());
        aliasAuthenticationContainerPanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
        aliasAuthenticationContainerPanel.add(buildAliasAuthenticationPanel(), BorderLayout.CENTER);

        loginTextField = IBISComponentFactory.createTextField(20).withName("Login");
        loginTextField.setHint(getLangString("HintUserNameNotSet"));
        passwordTextField = IBISComponentFactory.createPasswordField(20).withName("Password");
        passwordTextField.setDefaultHint();

        DialogGroupPanel panel = new DialogGroupPanel(
                getLangString("JMSConnectorDialogAuthConfig"));
        panel.addAsRow(anonymousCheckBox);
        panel.addAsRow(aliasAuthenticationCB);
        panel.addAsRow(aliasAuthenticationContainerPanel);
        panel.addAsRow("JMSConnectorDialogLogin", loginTextField);
        panel.addAsRow("JMSConnectorDialogPassword", passwordTextField);

        return panel;
    }
    
    /**
     * Keeps references to the chooser's alias text box and selection component so the listeners,
     * setFields, validatePanel and savePanel can reach them. It must run before either auth
     * listener can fire.
     */
    private JPanel buildAliasAuthenticationPanel() {

    	final ChooseAliasPanel aliasAuthenticationPanel = new ChooseAliasPanel();
		aliasTextbox = aliasAuthenticationPanel.getAliasTextBox();
        aliasTextbox.setName("Alias");
        aliasBrowsableTextComponent = aliasAuthenticationPanel.getAliasSelection();
        aliasBrowsableTextComponent.setName("IsAliasSelected");


        return aliasAuthenticationPanel;
    }

    private DialogGroupPanel createSecConfigPanel() {
        // initialise SecuritySettingsModel Panel
        securityManagerCheckBox = IBISComponentFactory.createCheckBox(getLangString("JMSConnectorDialogUseSecurityManager"),
                false).withName("SecurityManager");
        securityManagerCheckBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                updateSecurityManager();
            }
        });

        // Prefilled with the default, and it rejects whitespace, because the value is a single
        // property name.
        securityManagerTextField = IBISComponentFactory.createTextField(SECURITY_MANGER_DEFAULT_VALUE).withName("SecurityManager");
        securityManagerTextField.setAllowWhitespaces(false);
        securityManagerTextField.setHint(getLangString("Hint.JMSConnector.JMSProviderSecurityManager"));
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("JMSConnectorDialogSecConfig"));
        panel.addAsRow(securityManagerCheckBox);
        panel.addAsRow("JMSConnectionPanel.SecurityManager", securityManagerTextField);

        return panel;
    }

    /**
     * Runs every update method once so dependent fields match the current values even when no
     * listener has fired. For example, a checkbox that stays at its initial false raises no
     * ItemEvent.
     */
    @Override
    public void prepareComponents() {
        updateJNDIConfiguration();
        updateEncoding();
        updateLogin();
        updateSecurityManager();

    }

    private void updateJNDIConfiguration() {
        boolean isSelected = defaultJndiCheckBox.isSelected();

        // With default JNDI selected, all four JNDI fields become read-only and the first three
        // stop being mandatory. The additional-properties field is never mandatory.
        providerUrlTextField.setEditable(!isSelected);
        providerUrlTextField.setMandatory(!isSelected);
        prefixTextField.setEditable(!isSelected);
        prefixTextField.setMandatory(!isSelected);
        ncfTextField.setEditable(!isSelected);
        ncfTextField.setMandatory(!isSelected);
        jndiTextField.setEditable(!isSelected);
    }

    private void updateEncoding() {
        // The encoding applies only to TextMessage; a disabled combo makes savePanel remove
        // JMSTextEncoding from the model.
        characterEncoding.setEnabled(messageTypeComboBox.getSelectedItem()
                .equals(messageItems[0]));
    }

    private void updateLogin() {
        // Login and password are usable only when neither anonymous nor alias auth is selected.
        // The login is made read-only, while the password field is disabled.
        loginTextField.setEditable(!anonymousCheckBox.isSelected() && !aliasAuthenticationCB.isSelected());
        passwordTextField.setEnabled(!anonymousCheckBox.isSelected() && !aliasAuthenticationCB.isSelected());
    }

    private void updateSecurityManager() {
        // Only editability changes here. The text is kept and is still saved in savePanel when the
        // box is unchecked.
        securityManagerTextField.setEditable(securityManagerCheckBox
                .isSelected());
    }

    @Override
    public void prepareElementsForModeEdit() {
        // Fields are filled after the superclass has switched the mode, in both edit and view.
        super.prepareElementsForModeEdit();
        setFields();
    }

    @Override
    public void prepareElementsForModeView() {
        super.prepareElementsForModeView();
        setFields();
    }

    private void setFields() {
        // Wrapper around the same model, used only for the XML input/output flag.
        JMSModel model = new JMSModel(getModel());

        // setting parameters for base configuration
        defaultJndiCheckBox.setSelected(getModel().getBoolProperty(
                "UseDefaultJndiConfiguration", false));
        // The literal fallback matches the provider URL constant.
        providerUrlTextField.setText(getModel().getProperty(
                "ContextProviderUrl", "localhost:1099"));
        // This only turns the warning on. It starts hidden from createBaseConfigPanel, and later
        // focusLost or savePanel calls update it.
        if(providerUrlTextField.getText().startsWith(textCheck))
        {
            warningLabel.setVisible(true);
            cifstip.setVisible(true);
        }
        prefixTextField.setText(getModel().getProperty("ContextUrlPrefixes",
                PREFIX_TEXTFIELD_DEFAULT_VALUE));

        ncfTextField
                .setText(getModel().getProperty("NamingContextFactory",
                        NCF_TEXTFIELD_DEFAULT_VALUE));
		// For a medium connector, a stored stock factory name is replaced in the model by the
		// variant with temporary queue support, and then reloaded into the field. Loading a panel
		// can therefore change the model even if the user saves nothing.
		String namingFactory = ncfTextField.getText();
		if (getModel().isMediumConnector()
				&& StringUtil.isSet(namingFactory)
				&& namingFactory
						.equals("org.apache.activemq.jndi.ActiveMQInitialContextFactory")) {

			getModel().setProperty(
					NAMING_CONTEXT_FACTORY,
					"com.velnonex.ibis.plugins.jms.jndi.ActiveMQInitialContextFactoryWithTempQueueSupport");

			ncfTextField
					.setText(getModel()
							.getProperty(
									NAMING_CONTEXT_FACTORY,
									"com.velnonex.ibis.plugins.jms.jndi.ActiveMQInitialContextFactoryWithTempQueueSupport"));

		}

        jndiTextField.setText(getModel().getProperty("JNDIProperties", ""));

        // setting parameters for Authentication configuration
        anonymousCheckBox.setSelected(getModel().getBoolProperty(
                "AnonymousLogin", false));
        // The order decides conflicts. If the model has both AnonymousLogin and IsAliasSelected
        // set to true, anonymous is selected first, then selecting alias fires its listener, which
        // clears anonymous, so alias wins.
        aliasAuthenticationCB.setSelected(getModel().getBoolProperty(
        		"IsAliasSelected", false));
        // The alias text is loaded even when alias auth is off, so a previously saved alias
        // reappears when the box is checked.
        aliasTextbox.setText(getModel().getProperty("Alias", ""));
        loginTextField.setText(getModel().getProperty("Login", ""));
        passwordTextField.setText(getModel().getProperty("Password", ""));



        // setting parameters for MessageInstance
        messageTypeComboBox.setSelectedItem(getModel().getProperty(
                "MessageInstance", ""));
        // Setting the message type above fires the combo listener, which sets this checkbox's
        // visibility before its value is loaded here.
        ckbUseXml.setSelected(model.isInputOutputAsXml()); 
        // Applies the same TextMessage-only rule as updateEncoding, so the combo state is right
        // before its value is selected.
        characterEncoding
                .setEnabled(messageTypeComboBox.getSelectedItem().equals(
                        messageItems[0]));
        characterEncoding.setSelectedItem(getModel().getProperty(
                "JMSTextEncoding", ""));

        // setting parameters for SecurityConfigurations
        securityManagerTextField.setText(getModel().getProperty(
                "SecurityManager", SECURITY_MANGER_DEFAULT_VALUE));
        // Selecting the box fires updateSecurityManager, which makes the already-loaded text
        // editable.
        securityManagerCheckBox.setSelected(getModel().getBoolProperty(
                "UseSecurityManager", false));
    }

    @Override
    public WizardErrors validatePanel() {
        // Errors are accumulated rather than returned at the first one, and each error is bound to
        // the field it concerns.
        WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

        // The provider URL is required only when the default JNDI configuration is not used.
        if (!defaultJndiCheckBox.isSelected()
                && StringUtil.isNotSet(providerUrlTextField.getText())) {
            errors.addError(getLangString("JMSConnectionPanel.Error.ProviderURLMissing"), providerUrlTextField);
        }

        // An alias name is required only while alias authentication is selected.
        if(aliasAuthenticationCB.isSelected() && StringUtil.isNotSet(new String(aliasTextbox.getText()))) {
    		errors.addError(getLangString(
        			"Error.AliasNameMissing"), aliasTextbox);
        }

        if (securityManagerCheckBox.isSelected()
                && StringUtil.isNotSet(securityManagerTextField.getText())) {
            errors.addError(getLangString(
                    "JMSConnectionPanel.Error.SecurityManagerMissing"),
                    securityManagerTextField);
        }
		// For a medium connector with custom JNDI, the factory must be exactly the temp-queue
		// variant. An empty field produces both the missing and the incompatible error, and any
		// other name produces only the incompatible one.
		if (getModel().isMediumConnector() && !defaultJndiCheckBox.isSelected()) {

			final String namingFactory = ncfTextField.getText();
			if (StringUtil.isNotSet(namingFactory)) {
				errors.addError(getLangString(
						"JMSConnectionPanel.Error.NamingContextFactoryMissing"),
						ncfTextField);
			}
			if (!namingFactory
					.equals("com.velnonex.ibis.plugins.jms.jndi.ActiveMQInitialContextFactoryWithTempQueueSupport")) {
				errors.addError(getLangString(
						"JMSConnectionPanel.Error.NamingContextFactoryIncompatible"),
						ncfTextField);
			}
		}

        return errors;
    }

    @Override
    public void savePanel() {
        // Wrapper over the same model, used at the end to write the XML flag.
        JMSModel model = new JMSModel(getModel());

        // save parameters for base configuration
        getModel().setProperty("UseDefaultJndiConfiguration",
                defaultJndiCheckBox.isSelected());
        // JNDI properties are written only for a custom configuration. With default JNDI selected,
        // values already stored in the model are left unchanged.
        if (!defaultJndiCheckBox.isSelected()) {
            // The factory is stored as typed first; the medium-connector branch below may then
            // overwrite it.
            getModel().setProperty(
                    NAMING_CONTEXT_FACTORY,
                    ncfTextField.getText());

    		// Medium connectors need the ActiveMQ factory with temporary queue support
    		if (getModel().isMediumConnector()) {

                final String namingFactory = ncfTextField.getText();
                if (StringUtil.isSet(namingFactory)
    					&& namingFactory
    							.equals("org.apache.activemq.jndi.ActiveMQInitialContextFactory")) {

                    getModel()
                            .setProperty(
    										NAMING_CONTEXT_FACTORY,
    										"com.velnonex.ibis.plugins.jms.jndi.ActiveMQInitialContextFactoryWithTempQueueSupport");

    				ncfTextField
                            .setText(getModel()
                                    .getProperty(
    										NAMING_CONTEXT_FACTORY,
    										"com.velnonex.ibis.plugins.jms.jndi.ActiveMQInitialContextFactoryWithTempQueueSupport"));
                }
            }

            getModel().setProperty("ContextProviderUrl",
                    providerUrlTextField.getText());
            // This only shows the warning, using the same prefix test as focusLost.
            if(providerUrlTextField.getText().startsWith(textCheck))
            {
                warningLabel.setVisible(true);
                cifstip.setVisible(true);
            }
            getModel().setProperty("ContextUrlPrefixes",
                    prefixTextField.getText());
            getModel().setProperty("JNDIProperties", jndiTextField.getText());
        }

        // save parameters for Authentication configuration
         getModel()
                .setProperty("AnonymousLogin", anonymousCheckBox.isSelected());
        getModel().setProperty("IsAliasSelected", aliasAuthenticationCB.isSelected());
        // The alias is written only while selected, so an earlier Alias property stays in the
        // model when the box is cleared.
        if(aliasAuthenticationCB.isSelected()) {
        	getModel().setProperty(new TextProperty("Alias", aliasTextbox.getText()));
        }
        // Credentials are stored only for plain login. The login is trimmed, but the password is
        // saved exactly as entered.
        if (!anonymousCheckBox.isSelected() && !aliasAuthenticationCB.isSelected()) {
            getModel().setProperty("Login", loginTextField.getText().trim());
            getModel().setProperty(
                    new PasswordProperty("Password", passwordTextField
                            .getPassword()));
        }
        // save parameters for MessageInstance
        getModel().setProperty("MessageInstance",
                (String) messageTypeComboBox.getSelectedItem());
        // Whenever the type is not TextMessage, the combo is disabled, so the old JMSTextEncoding
        // is removed instead of being kept.
        if (characterEncoding.isEnabled()) {
            getModel().setProperty("JMSTextEncoding",
                    (String) characterEncoding.getSelectedItem());
        } else {
            getModel().removeProperty("JMSTextEncoding");
        }

        // save parameters for SecurityConfigurations
        getModel().setProperty("UseSecurityManager",
                securityManagerCheckBox.isSelected());
        // The security manager name is saved even when the checkbox is off, so it comes back if
        // the box is enabled later.
        getModel().setProperty("SecurityManager",
                securityManagerTextField.getText());

        // The flag is cleared first and then set only while the checkbox is visible, which happens
        // only for MapMessage, so other message types leave no XML flag behind.
        model.removeInputOutputAsXml();
        if (ckbUseXml.isVisible()) {
            model.setInputOutputAsXml(ckbUseXml.isSelected());
        }
    }

    @Override
    public void setNextPanel() {
        // The next wizard step is fixed and does not depend on any input on this page.
        this.getSequenceManager().setNext(this.getClass().getName(),
                JMSTopicOrQueueDetailsPanel.class.getName());
    }

}

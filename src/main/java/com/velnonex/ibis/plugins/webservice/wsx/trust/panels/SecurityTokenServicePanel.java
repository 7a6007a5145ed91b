/*
 * Edits a security token service connector configuration in a wizard panel: the service name, the
 * transport choice, the server keystore, how consumers authenticate, a WSDL document and a table
 * of protected service providers. prepareComponents copies the stored properties into the widgets,
 * builds an EndpointWSDLDefinition from either a bundled base WSDL or the stored WSDL text, and
 * converts old numbered provider keys into one list property. While the panel is open, listeners
 * push transport choices, authentication choices and service name edits into that model and
 * redisplay its WSDL. savePanel writes every widget value and the serialized WSDL back to the
 * model, and validatePanel checks the combinations that must hold. prepareComponents needs the
 * widgets that initializePanel creates, so initializePanel has to run first.
 */
package com.velnonex.ibis.plugins.webservice.wsx.trust.panels;

import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizard;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellLabel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSmallButton;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.panels.security.SSLAuthenticationDecoratorLabel;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.webservice.EndpointWSDLDefinition;
import com.velnonex.ibis.plugins.webservice.WSConnectorDefinedEndpointProperties;
import com.velnonex.ibis.plugins.webservice.wsx.trust.panels.table.STSProtectedEndpointData;
import com.velnonex.ibis.plugins.webservice.wsx.trust.panels.table.ServiceProviderTable;
import com.velnonex.ibis.plugins.webservice.wsx.trust.panels.table.ServiceProviderTableModel;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.X509Property;
import com.l2fprod.common.swing.plaf.blue.BlueishButtonUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.netbeans.modules.websvc.wsitmodelext.versioning.ConfigVersion;

/**
 * The wizard's property model, reached through getModel(), is the store shared by all methods
 * here: prepareComponents reads it, the keystore buttons change it immediately, and savePanel
 * writes the remaining values back.
 */
public class SecurityTokenServicePanel extends ConnectorWizardBasePanel {

	private static IBISTracer Tracer = IBISTracer.getTracer(SecurityTokenServicePanel.class);

	private IBISJTextField serviceName;
	private IBISJRadioButton rb_XML;
	private IBISJRadioButton rb_SSL;
	
	private IBISJRadioButton clientAuthX509;
	private IBISJRadioButton clientAuthUsername;
	private IBISJPasswordField serverKeystorePassword;
	private IBISJButton setKeystoreButton;
	private IBISJButton setTruststoreButton;
	private IBISJButton removeKeystoreButton;
	private IBISJButton removeTruststoreButton;
	private SSLAuthenticationDecoratorLabel keyStoreWarningLabel;
	private SSLAuthenticationDecoratorLabel trustStoreWarningLabel;
	/**
	 * The two username token handlers; validatePanel requires at least one of them to be checked
	 * whenever username authentication is selected.
	 */
	private IBISJCheckBox velnonexISAuthentication;
	private IBISJCheckBox workflowAuthentication;

	private XmlPanel wsdlPanel;
	/**
	 * Built by prepareComponents and then shared by the WSDL view, the service provider table and
	 * the listeners that rewrite bindings and names.
	 */
	private EndpointWSDLDefinition serviceModel = null;
	/**
	 * Holds the text of any failure in prepareComponents; while it is set, savePanel writes
	 * nothing and validatePanel reports it as an error.
	 */
	private String prepareError = null;

	ArrayList<STSProtectedEndpointData> protectedEndpoints = new ArrayList<>();
	/**
	 * Created when the instance is initialised, with this panel as its owner; prepareComponents
	 * binds it to serviceModel and refills its rows.
	 */
	ServiceProviderTable serviceProvidersTable = new ServiceProviderTable(getParentFrame(),
			new ServiceProviderTableModel(), this);

	/**
	 * Property keys in the wizard model that this panel reads and writes.
	 */
	public static final class Property {
		public static final String STSServiceName = "ServiceName";
		public static final String STSWsdlData = "WsdlData";
		public static final String STSTransport = "TransportSecurity";
		public static final String STSKeyStore = "ServiceAuth.KeyStore";
		public static final String STSKeyStorePassword = "ServiceAuth.KeyStorePassword";
		public static final String STSAssertionHandler_X509Token_Activated = "AssertionHandler.X509Token.Activated";
		public static final String STSAssertionHandler_X509Token_Truststore = "AssertionHandler.X509Token.TrustStore";
		public static final String STSAssertionHandler_UsernameToken_Activated = "AssertionHandler.UsernameToken.Activated";
		public static final String STSAssertionHandler_UsernameToken_velnonexISAuth = "AssertionHandler.UsernameToken.InternalUsermanagment";
		public static final String STSAssertionHandler_UsernameToken_workflowAuth = "AssertionHandler.UsernameToken.WorkflowAuthentication";		
		/**
		 * Old-style provider keys are composed as prefix, index and suffix, for example
		 * ProtectedServiceProvider_1.EndpointURI and
		 * ProtectedServiceProvider_1.EndpointCertificate; prepareComponents moves them into the
		 * STSServiceProviders list.
		 */
		public static final String STSServiceProvider = "ProtectedServiceProvider_";
		public static final String STSServiceProviderEndpointURI = ".EndpointURI";
		public static final String STSServiceProviderEndpointCertificate = ".EndpointCertificate";
		/**
		 * New-style list key: each entry is a MapProperty named by the endpoint URI, holding an
		 * X509Property under the Certificate key.
		 */
		public static final String STSServiceProviders = "ProtectedServiceProviders";
		public static final String STSServiceProvidersEndpointCertificate = "Certificate";
	}

	public SecurityTokenServicePanel() {
		setTitle(getLangString("STS.Panel.Server.Title"));
		setDescription(getLangString("STS.Panel.Server.Description"));
	}

	/**
	 * Opens this panel alone in an edit-mode wizard built on a ModulePropertyHandler that wraps
	 * the given handler; properties are copied back with setProperties only when the wizard
	 * reports that it finished.
	 */
	public static void showPanel(IBISPropertyHandler propertyHandler) {
		Tracer.debug("showPanel:");
		ModulePropertyHandler modulePropertyHandler = new ModulePropertyHandler(
				propertyHandler);
		ModuleEditorWizard moduleEditorWizard = new ModuleEditorWizard(
				modulePropertyHandler, WizardMode.EDIT);
		SecurityTokenServicePanel panel = new SecurityTokenServicePanel();
		moduleEditorWizard.addPanel(
				BasePanel.getLangString("SecurityTokenService.Panel.Title"),
				panel);
		moduleEditorWizard.setFirst();
		moduleEditorWizard.showAsFrame(
				BasePanel.getLangString("SecurityTokenService.Panel.Title"), true);
		if (moduleEditorWizard.finished())
			propertyHandler.setProperties(modulePropertyHandler);
	}

	/**
	 * Leaves both authentication radio buttons enabled, enables the truststore button only while
	 * X509 is selected, and enables the two username handler checkboxes only while username
	 * authentication is selected.
	 */
	public void enableDisable() {
		velnonexISAuthentication.setEnabled(false);
		workflowAuthentication.setEnabled(false);
		clientAuthX509.setEnabled(false);
		clientAuthUsername.setEnabled(false);
		setTruststoreButton.setEnabled(false);
		
		clientAuthX509.setEnabled(true);
		clientAuthUsername.setEnabled(true);
		setTruststoreButton.setEnabled(clientAuthX509.isSelected());		
		velnonexISAuthentication.setEnabled(clientAuthUsername.isSelected());
		workflowAuthentication.setEnabled(clientAuthUsername.isSelected());
	}

	@Override
	public void initializePanel() {
		Tracer.debug("initializePanel()");
		
		// Layout: the service name header at the top, the WSDL view in the middle, and at the
		// bottom the three settings groups on the left beside the service provider table.
		JPanel wizardPanel = new JPanel(new BorderLayout());
		wizardPanel.add(createHeaderPanel(), BorderLayout.NORTH);
		wizardPanel.add(createWsdlPanel(), BorderLayout.CENTER);
		
		DialogPanel dialogPanel = new DialogPanel();
		dialogPanel.addAsRow(createTransportSecurityPanel());
		dialogPanel.addAsRow(createSTSAuthenticationPanel());
		dialogPanel.addAsRow(createConsumerAuthenticationPanel());
		
		JPanel serviceProvidersPanel = createServiceProvidersPanel();
		// make all panels equal height
		serviceProvidersPanel.setPreferredSize(dialogPanel.getPreferredSize());
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(dialogPanel, BorderLayout.WEST);
		panel.add(serviceProvidersPanel, BorderLayout.CENTER);
		wizardPanel.add(panel, BorderLayout.SOUTH);
		
		// Listeners are attached only after every create method has assigned its widget fields,
		// because activateListener refers to all of them; enableDisable then sets the starting
		// enabled states.
		addCentered(wizardPanel);
		activateListener();
		enableDisable();
	}

	@Override
	protected void destruct() {
		// Setting wsdlPanel to null after destructing it makes a second call skip this block.
		super.destruct();
		// release memory
		if (wsdlPanel != null) {
			wsdlPanel.destruct();
			wsdlPanel = null;
		}
	}

	/**
	 * Create header panel
	 */
	private JPanel createHeaderPanel() {
		Tracer.debug("createHeaderPanel:");

		DialogPanel panel = new DialogPanel();
		// The field is created and assigned inside the row call, so serviceName is set before the
		// next lines use it.
		panel.addAsRow("WebServiceConnectorServiceName", serviceName = IBISComponentFactory.createTextField().withName("ServiceName"));
		serviceName.setMandatory(true);		
		serviceName.setHint(getLangString("Hint.STSConnector.Example.Service"));
		
		// avoid useless vertical resize of panel
		JPanel panelWithFiller = new JPanel();
		// A vertical box keeps the header at its preferred height and adds a 10 pixel gap below
		// it.
		panelWithFiller.setLayout(new BoxLayout(panelWithFiller, BoxLayout.Y_AXIS));
		panelWithFiller.add(panel);
		panelWithFiller.add(Box.createVerticalStrut(10));
		
		return panelWithFiller;
	}

	
	private DialogGroupPanel createTransportSecurityPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("STS_TransportSecurity"));
		rb_XML = 
				IBISComponentFactory.createRadioButton(getLangString("STS_Transport.XML")).withName("STS_Transport.XML");
		rb_SSL = 
				IBISComponentFactory.createRadioButton(getLangString("STS_Transport.SSL")).withName("STS_Transport.SSL");
		// Grouping makes XML and SSL mutually exclusive; prepareComponents always selects exactly
		// one of them.
		ButtonGroup group = new ButtonGroup();
		group.add(rb_XML);
		group.add(rb_SSL);
		panel.addAsRow(rb_XML, rb_SSL);
		return panel;
	}
	
	
	private DialogGroupPanel createSTSAuthenticationPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("STS_Auth"));
		serverKeystorePassword = 
				IBISComponentFactory.createPasswordField().withName("KeystorePassword");
		serverKeystorePassword.setDefaultHint();
		setKeystoreButton = 
				IBISComponentFactory.createButton(getLangString("ModuleWizardIORemoteConnectorChooseFile")).withName("ChooseKeystore");
		removeKeystoreButton = (IBISJButton)
				IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_DELETE_16,
				BasePanel.getLangString("WebServiceConnectorWSSecurityConfiguration.Tooltip.REMOVE_CONSUMER_KEYS")).withName("removeKeystore");
		removeKeystoreButton.setUI(new BlueishButtonUI());
		// The anonymous subclass only supplies a fixed component name for the label.
		keyStoreWarningLabel = new SSLAuthenticationDecoratorLabel() {
			@Override
			public String getComponentName() { return "keystoreValid"; }};
		
		panel.addAsRow("RemoteConnectorKeyStorePassword", serverKeystorePassword);
		panel.addAsRow("RemoteConnectorKeyStore", new DlgCellFixed(setKeystoreButton), new DlgCellSmallButton(removeKeystoreButton), new DlgCellFilled(keyStoreWarningLabel));
		return panel;
	}
	
	
	private DialogGroupPanel createConsumerAuthenticationPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Server.ClientAuth"));
		clientAuthX509 = 
				IBISComponentFactory.createRadioButton(getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Server.ClientAuthX509")).
						withName("WebServiceConnectorWSSecurityConfiguration.Panel.Server.ClientAuthX509");
		clientAuthUsername = 
				IBISComponentFactory.createRadioButton(getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Server.ClientAuthUsername")).
						withName("WebServiceConnectorWSSecurityConfiguration.Panel.Server.ClientAuthUsername");
		// X509 and username authentication share a group, so at most one of them can be selected
		// at a time.
		ButtonGroup group = new ButtonGroup();
		group.add(clientAuthX509);
		group.add(clientAuthUsername);
		setTruststoreButton = 
				IBISComponentFactory.createButton(getLangString("ModuleWizardIORemoteConnectorChooseFile")).withName("ChooseTruststore");
		removeTruststoreButton = (IBISJButton)
				IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_DELETE_16,
				BasePanel.getLangString("WebServiceConnectorWSSecurityConfiguration.Tooltip.REMOVE_CONSUMER_KEYS")).withName("removeTruststore");
		removeTruststoreButton.setUI(new BlueishButtonUI());
		trustStoreWarningLabel = new SSLAuthenticationDecoratorLabel() {
			@Override
			public String getComponentName() { return "truststoreValid"; }};
		velnonexISAuthentication = 
				IBISComponentFactory.createCheckBox(getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Server.UsernameToken.velnonexISAuthentication")).
						withName("WebServiceConnectorWSSecurityConfiguration.Panel.Server.UsernameToken.velnonexISAuthentication");
		workflowAuthentication = 
				IBISComponentFactory.createCheckBox(getLangString("WebServiceConnectorWSSecurityConfiguration.Panel.Server.UsernameToken.workflowAuthentication")).
						withName("WebServiceConnectorWSSecurityConfiguration.Panel.Server.UsernameToken.workflowAuthentication");
		
		panel.addAsRow(clientAuthX509, new DlgCellLabel("Truststore"), new DlgCellFixed(setTruststoreButton),
				new DlgCellSmallButton(removeTruststoreButton), new DlgCellFilled(trustStoreWarningLabel));
		panel.addAsRow(clientAuthUsername);
		// The two handler checkboxes go below the username radio button, placed relative to the
		// panel's existing rows.
		ComponentUtils.addComponentRelative(panel, velnonexISAuthentication);
		ComponentUtils.addComponentRelative(panel, workflowAuthentication);
		return panel;
	}
	
	
	private JPanel createServiceProvidersPanel() {
		// The title is indented by three spaces, and the group's layout is replaced with a
		// BorderLayout so that the decorated table fills the panel.
		JPanel serviceProviderListPanel = new DialogGroupPanel("   " + getLangString("STS_ServiceProviders"));
		serviceProviderListPanel.setLayout(new BorderLayout());
		serviceProviderListPanel.add(new TableDecorator(serviceProvidersTable), BorderLayout.CENTER);
		return serviceProviderListPanel;
	}
	
	
	private JPanel createWsdlPanel() {
		Tracer.debug("createWsdlPanel:");
		// Starts empty; prepareComponents sets the real document later.
		wsdlPanel = new XmlPanel("");
		wsdlPanel.setMaximumSize(new Dimension(400, 100));
		return wsdlPanel;
	}

	/**
	 * Writes the current choices into the WSDL binding: XML transport maps to "X509" and SSL to
	 * "Https", and the supporting tokens follow the two authentication radio buttons. It needs
	 * serviceModel from prepareComponents and ends by refreshing the view.
	 */
	private void updateSecurityInWsdl() {
		serviceModel.getQOSHelper().setSTSTransportSecurity(serviceModel.getBinding().getQName(), rb_XML.isSelected() ? "X509" : "Https", ConfigVersion.CONFIG_1_0);
		serviceModel.getQOSHelper().setSupportingAuthTokens(serviceModel.getBinding().getQName(), clientAuthUsername.isSelected(), clientAuthX509.isSelected(), ConfigVersion.CONFIG_1_0);
		updateWSDLFromModel();
	}

	/**
	 * Shows the model's current WSDL document; every model change in this panel is followed by
	 * this call so that the view stays in step.
	 */
	public void updateWSDLFromModel() {
		wsdlPanel.setDocument(serviceModel.getWSDLDocument());
	}

	public void updateModelFromWSDL() {
	}

	/**
	 * activate listener for takeover data from panel
	 */
	private void activateListener() {
		
		// Shared by all four radio buttons: each click first updates the enabled states and then
		// rewrites the transport and token settings in the WSDL.
		ActionListener securityUpdater = new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
				enableDisable();
				updateSecurityInWsdl();
			}};
		clientAuthX509.addActionListener(securityUpdater);
		clientAuthUsername.addActionListener(securityUpdater);
		rb_XML.addActionListener(securityUpdater);
		rb_SSL.addActionListener(securityUpdater);
		// Refreshes only the enabled states; the WSDL does not depend on this checkbox.
		workflowAuthentication.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
				enableDisable();
			}
		});
		setKeystoreButton.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
                // A keystore is loaded only once a password has been typed; with an empty field
                // the user gets an error and no file dialog opens.
                if (serverKeystorePassword.getPassword().length > 0) {
					showFileDialog("", Property.STSKeyStore,
							keyStoreWarningLabel, serverKeystorePassword.getPassword());
                    enableDisableRemoveButtons();
                } else {
                    IBISMessage.getInstance().showErrorByKey("ModuleWizardIORemoteConnectorMissingKeyStorePassword");
                }
			}
		});
		setTruststoreButton.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
				// The truststore is loaded without a password, and because of the null password
				// setValidityDate shows no "valid until" prefix.
				showFileDialog("", Property.STSAssertionHandler_X509Token_Truststore,
						trustStoreWarningLabel, null);
                enableDisableRemoveButtons();
			}
		});
		removeKeystoreButton.addActionListener(new ActionListener() {

            @Override
			public void actionPerformed(ActionEvent e) {
                // Removing the property at once means savePanel has nothing to write for it, and
                // validatePanel will complain if X509 still needs the truststore.
                getModel().removeProperty(Property.STSKeyStore);
                enableDisableRemoveButtons();
                keyStoreWarningLabel.decorateKeyStoreValidityDate(null, getLangString("WebServiceConnectorWSSecurityConfiguration.ValidUntil"));
            }
        });
		removeTruststoreButton.addActionListener(new ActionListener() {

            @Override
			public void actionPerformed(ActionEvent e) {
                getModel().removeProperty(Property.STSAssertionHandler_X509Token_Truststore);
                enableDisableRemoveButtons();
                trustStoreWarningLabel.decorateByKeyStoreValidity(null, getLangString("WebServiceConnectorWSSecurityConfiguration.ValidUntil"));
            }
        });
		// Every edit of the service name, including a character inserted or deleted, is pushed
		// into the WSDL model.
		serviceName.getDocument().addDocumentListener(new DocumentListener() {
            @Override
			public void insertUpdate(DocumentEvent e) {
				textChanged();
			}

            @Override
			public void removeUpdate(DocumentEvent e) {
				textChanged();
			}

            @Override
			public void changedUpdate(DocumentEvent e) {
				textChanged();
			}

			private void textChanged() {
				
				// the model is only available once the panel has been prepared
				if (serviceModel == null) return;
				
				Tracer.debug("new serviceName " + serviceName.getText());
				Tracer.debug("exisiting port " + serviceModel.getPort());
				
				// Only names that are valid XML NMTOKENs reach the model; for example
				// "TokenService" renames the service and the definition, while "My Service" with a
				// space leaves the WSDL unchanged even though the field shows it.
				if (XmlUtil.isNmtoken(serviceName.getText())) {
					// The address is replaced with this placeholder text before the service is
					// renamed.
					serviceModel.setServiceAddress("will be set automatically");

					serviceModel.updateServiceName(serviceName.getText());
					// The root name is written from the model's definition name, so it is renamed
					// there to match the service name.
					serviceModel.getDefinition().setQName(new QName(serviceModel.getDefinition().getTargetNamespace(), serviceName.getText()));
					
					// topmost wsdl version
					updateWSDLFromModel();
				}

				Tracer.debug("afterwards port " + serviceModel.getPort());
			}
			
		});
	}


	/**
	 * Each remove button is enabled only while its store property exists in the model.
	 */
	private void enableDisableRemoveButtons() {
		removeTruststoreButton.setEnabled(getModel().containsProperty(Property.STSAssertionHandler_X509Token_Truststore));
		removeKeystoreButton.setEnabled(getModel().containsProperty(Property.STSKeyStore));
	}

	@Override
	public void prepareComponents() {
		Tracer.debug("prepareComponents:");
		// Fixes the panel width at 800 pixels and keeps the current height before laying out
		// again.
		setSize(800, getHeight());
		validate();
		prepareError = null;
		try {
			// A model without a stored service name is treated as a new connector and gets the
			// bundled WSDL instead of stored WSDL text.
			boolean isModeNew = !getModel().containsProperty(Property.STSServiceName);
			// The default name comes from module_name, or is "MySecurityTokenService" when that is
			// absent.
			String serviceNameForModeNew = getModel().getProperty("module_name",
					"MySecurityTokenService");
			serviceName.setText(getModel().getProperty(Property.STSServiceName, serviceNameForModeNew));
			// The transport defaults to SSL; any letter case of "XML" selects XML, and SSL is
			// selected whenever XML is not.
			rb_XML.setSelected(getModel().getProperty(Property.STSTransport, "SSL").equalsIgnoreCase("XML"));
			rb_SSL.setSelected(!rb_XML.isSelected());
			serverKeystorePassword.setText(getModel().getProperty(Property.STSKeyStorePassword, ""));
			setValidityDate(Property.STSKeyStore, null, keyStoreWarningLabel);
			// Order matters because both buttons share a group: with the defaults X509 is false
			// and username is true; if both are stored as true, selecting username clears X509,
			// and if both are false neither is selected and validatePanel reports it.
			clientAuthX509.setSelected(getModel().getBoolProperty(Property.STSAssertionHandler_X509Token_Activated, false));
			setValidityDate(Property.STSAssertionHandler_X509Token_Truststore, null, trustStoreWarningLabel);
			clientAuthUsername.setSelected(getModel().getBoolProperty(Property.STSAssertionHandler_UsernameToken_Activated, true));
			velnonexISAuthentication.setSelected(getModel().getBoolProperty(
					Property.STSAssertionHandler_UsernameToken_velnonexISAuth, false));
			workflowAuthentication.setSelected(getModel().getBoolProperty(
					Property.STSAssertionHandler_UsernameToken_workflowAuth, false));
			// New mode: load the base WSDL next to this class, name its root after the default
			// service name, and derive the service and port names from it.
			if (isModeNew) {
				// The panel hands out a fresh copy on each getDocument(), so the root is renamed before.
				Document baseWsdl = XmlUtilUI.getDocumentUI(getClass().getResourceAsStream("SecurityTokenServicePanelBaseWsdl.xml"));
				baseWsdl.getRootElement().attribute("name").setText(serviceNameForModeNew);
				wsdlPanel.setDocument(baseWsdl);
				serviceModel = new EndpointWSDLDefinition(wsdlPanel.getDocument(), null, null);
				serviceModel.updateServiceName(serviceNameForModeNew);
				// With the default name this gives the port "MySecurityTokenService_Port".
				serviceModel.updatePortName(serviceNameForModeNew + "_Port");
			} else {
				// Edit mode: parse the WSDL text that savePanel stored; if the property is missing
				// or not parseable, the catch below records the failure.
				wsdlPanel.setDocument(XmlUtil.getDocument(new StringReader(getModel().getProperty(Property.STSWsdlData))));
				serviceModel = new EndpointWSDLDefinition(wsdlPanel.getDocument(), null, null);
			}
			// The table shares serviceModel, so it works on the same WSDL definition as the rest
			// of the panel.
			serviceProvidersTable.setModel(serviceModel);
			updateWSDLFromModel();
			
			((ServiceProviderTableModel)serviceProvidersTable.getModel()).deleteAllRows();
			
			// old and new sytle
			boolean old = false;
			// Migration of old numbered keys: the index starts at 1 because it is incremented
			// before the first check and stops at the first missing URI key. For keys _1 and _2
			// with no _3, two entries are collected, the four old keys are removed, and the list
			// is written once.
			ListProperty p = new ListProperty(Property.STSServiceProviders);
			long i = 0;
			// read STS properties from old style config
			while (true) {
				i++;
				if (!getModel().containsProperty(Property.STSServiceProvider + i + Property.STSServiceProviderEndpointURI))
					break;
				old = true;
				MapProperty endpoint = new MapProperty(getModel().getProperty(Property.STSServiceProvider + i + Property.STSServiceProviderEndpointURI));
				// The certificate key must exist and hold an X509Property; otherwise the cast or
				// the call fails and the whole preparation ends in the catch below.
				endpoint.setProperty(new X509Property(Property.STSServiceProvidersEndpointCertificate, ((X509Property)getModel().get(Property.STSServiceProvider + i + Property.STSServiceProviderEndpointCertificate)).getCertificate()));
				p.addProperty(endpoint);
				getModel().removeProperty(Property.STSServiceProvider + i + Property.STSServiceProviderEndpointURI);
				getModel().removeProperty(Property.STSServiceProvider + i + Property.STSServiceProviderEndpointCertificate);
			}
			
			// convert to new style if (old)
			if (old)
				getModel().setProperty(p);
			
			// The table is always filled from the list form, whether the list was just migrated or
			// was already stored that way.
			if (getModel().containsProperty(Property.STSServiceProviders)) {
				// read protected service providers for User Interface - always new style read
				Tracer.debug("add ServiceProviders by MapProperty:");
				
				ListProperty protectedEndpoints = (ListProperty) getModel().get(Property.STSServiceProviders);
				// The same long counter is reused here and reset to 0 to index the list.
				for (i = 0; i < protectedEndpoints.size(); i++) {
					MapProperty protectedEndpoint = (MapProperty) protectedEndpoints.get((int)i);
					Tracer.debug("add ServiceProvider " + protectedEndpoint.getName());
					((ServiceProviderTableModel) serviceProvidersTable.getModel()).insertRow(serviceProvidersTable.getRowCount(),
							new STSProtectedEndpointData(protectedEndpoint.getName(),
							((X509Property)protectedEndpoint.get(Property.STSServiceProvidersEndpointCertificate)).getCertificate()));
				}
			}
		} catch (Throwable t) {
			// Any failure is logged, kept in prepareError and shown as a warning; the enabled
			// states below are still refreshed.
			Tracer.error(t);
			prepareError = t.toString();
			IBISMessage.getInstance().showWarning(prepareError, "");
		}
		enableDisable();
		enableDisableRemoveButtons();
	}

	@Override
	public void savePanel() {
		Tracer.debug("savePanel:");
		// After a failed preparation the widgets may not reflect the model, so nothing is written.
		if (prepareError != null)
			return;

		getModel().setProperty(new StringProperty(Property.STSServiceName, serviceName.getText()));
		// Written as "XML" or "SSL", matching the check in prepareComponents.
		getModel().setProperty(new StringProperty(Property.STSTransport, rb_XML.isSelected() ? "XML" : "SSL"));
		getModel().setProperty(new PasswordProperty(Property.STSKeyStorePassword, serverKeystorePassword.getPassword()));
		getModel().setProperty(new BooleanProperty(Property.STSAssertionHandler_X509Token_Activated, clientAuthX509.isSelected()));
		getModel().setProperty(new BooleanProperty(Property.STSAssertionHandler_UsernameToken_Activated, clientAuthUsername.isSelected()));
		getModel().setProperty(new BooleanProperty(Property.STSAssertionHandler_UsernameToken_velnonexISAuth, velnonexISAuthentication.isSelected()));
		getModel().setProperty(new BooleanProperty(Property.STSAssertionHandler_UsernameToken_workflowAuth, workflowAuthentication.isSelected()));
		// The WSDL is stored as serialized text from the panel's current document and is parsed
		// again by prepareComponents in edit mode.
		getModel().setProperty(new StringProperty(Property.STSWsdlData, XmlUtil.serialize(wsdlPanel.getDocument().getRootElement())));

		ListProperty protectedEndpoints = new ListProperty(Property.STSServiceProviders);
		for (STSProtectedEndpointData protectedEndpoint : ((ServiceProviderTableModel) serviceProvidersTable.getModel()).getRows()) {
			// Rows without a URI or without a certificate are dropped silently.
			if (StringUtil.isSet(protectedEndpoint.uri) && protectedEndpoint.certificate != null) {
				MapProperty endpoint = new MapProperty(protectedEndpoint.uri);
				endpoint.setProperty(new X509Property(Property.STSServiceProvidersEndpointCertificate, protectedEndpoint.certificate));
				protectedEndpoints.addProperty(endpoint);
			}
		}
		// An empty table removes the list property rather than storing an empty list.
		if (protectedEndpoints.size() > 0)
			getModel().setProperty(protectedEndpoints);
		else
			getModel().removeProperty(Property.STSServiceProviders);

		// from wsdl
		getModel().setProperty("useMetro", true);
		WSConnectorDefinedEndpointProperties wsProperties = new WSConnectorDefinedEndpointProperties(getModel());
		wsProperties.updateFromWSDLDefinition();
	}

	@Override
	public WizardErrors validatePanel() {
		Tracer.debug("validatePanel:");

		// Collects every problem found, so several errors can be reported together.
		WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
		if (prepareError != null) {
			errors.addError(prepareError);
		}
		// A name made only of spaces counts as missing.
		if (serviceName.getText().trim().length() == 0) {
			errors.addError(getLangString("WSTrust.noSTSServiceName"), serviceName);
		}
		// X509 authentication needs a truststore already loaded into the model, not just selected.
		if (clientAuthX509.isSelected() && !getModel().containsProperty(Property.STSAssertionHandler_X509Token_Truststore)) {
			errors.addError(getLangString("WSSecurity.noTrustStore"));
		}
		// Username authentication needs at least one of the two handlers checked.
		if (clientAuthUsername.isSelected() && 
				!velnonexISAuthentication.isSelected() &&
				!workflowAuthentication.isSelected()) {
			errors.addError(getLangString("WSSecurity.noUsernametokenAssertionHandler"));
		}
		// Both radio buttons can be unselected when the stored flags are both false; that state is
		// rejected here.
		if (!clientAuthUsername.isSelected() && !clientAuthX509.isSelected()) {
			errors.addError(getLangString("WSTrust.noAssertionHandler"));
		}
		return errors;
	}


	/**
	 * Loads the file as a JKS keystore and stores it under propertyName. A missing file or a load
	 * failure only shows a warning and leaves the model entry as it was.
	 */
	private void saveKeyStore(File file, String propertyName, char[] password) {
		Tracer.debug("saveKeyStore: propertyName = " + propertyName);
		if (file.exists()) {
			try {
				KeyStore keystore = KeyStore.getInstance("JKS");
				keystore.load(new FileInputStream(file), password);
				getModel().setProperty(new KeyStoreProperty(propertyName, keystore));
			} catch (Exception ex) {
				Tracer.error("saveKeyStore: ", ex);
				IBISMessage.getInstance().showWarning(ex.toString(), "");
			}
		} else {
			IBISMessage.getInstance().showWarning(getLangString("ModuleWizardIORemoteConnectorMissingFile") + " " + file, "");
		}
	}

	/**
	 * Asks for a file and tries to load it as the store for propertyName; cancelling the dialog
	 * changes nothing. Both callers pass an empty title.
	 */
	private void showFileDialog(String title, String propertyName, SSLAuthenticationDecoratorLabel label, char[] password) {
		Tracer.debug("showFileDialog: title = " + title + ", propertyName = " + propertyName);
		IBISFileChooser fileChooser = new IBISFileChooser(title);
		fileChooser.setFileSelectionMode(IBISFileChooser.FILES_ONLY);
		if (fileChooser.showOpenDialog(null) == IBISFileChooser.APPROVE_OPTION) {
			// keep the previous store in case loading the new one fails
			if (getModel().containsProperty(propertyName))
				getModel().setProperty(propertyName + "_tmptmp", getModel().getProperty(propertyName));
			saveKeyStore(fileChooser.getSelectedFile(), propertyName, password);
			setValidityDate(propertyName, password, label);
			// The backup is copied back only when the property is absent after loading, and it is
			// then removed in every case.
			if (!getModel().containsProperty(propertyName) && getModel().containsProperty(propertyName + "_tmptmp"))
				getModel().setProperty(propertyName, getModel().getProperty(propertyName + "_tmptmp"));
			getModel().removeProperty(propertyName + "_tmptmp");
		}
	}

	/**
	 * Shows the validity of the keystore held under propertyName on the given label; when the
	 * property is absent the label is left untouched.
	 */
	private void setValidityDate(String propertyName, char[] password, SSLAuthenticationDecoratorLabel label) {
        if (Tracer.isDebugEnabled()) Tracer.debug("setValidityDate: propertyName = " + propertyName);
        String s = "               ";
        if (getModel().containsProperty(propertyName)) {
            try {
                KeyStore keystore = ((KeyStoreProperty) (getModel().get(propertyName))).getKeyStore();
                // The keystore is wrapped in a new property under a fixed temporary name before
                // being passed to the label.
                KeyStoreProperty keystoreProp = new KeyStoreProperty("tempValidy", keystore);
                String prefix = "";
                // The "valid until" prefix appears only when a password was supplied, which in
                // this panel happens only after choosing the server keystore.
                if (password != null) {
                	prefix = getLangString("WebServiceConnectorWSSecurityConfiguration.ValidUntil");
                }
                label.decorateByKeyStoreValidity(keystoreProp, prefix);
            } catch (Throwable t) {
                // Failures while showing validity are only logged, so a bad store never interrupts
                // preparation or file selection.
                Tracer.log(t);
            }
        }
    }

	

}

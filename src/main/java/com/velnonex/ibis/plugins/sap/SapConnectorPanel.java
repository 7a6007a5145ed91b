/*
 * Builds the wizard page that edits an SAP connector module: the connection mode (BAPI/RFC or
 * IDoc), direct or group logon, login data, listener settings for input connectors, output-side
 * transaction, multi-IDoc and connection-pool settings, and a module-level metadata cache switch.
 * initializePanel creates all components. prepareElementsForModeNew or setFields then fills them
 * from the ModulePropertyHandler returned by getModel(). Radio-button listeners, enableModes and
 * prepareComponents show only the groups that fit the connector direction and mode. validatePanel
 * collects WizardErrors for the active choices, and savePanel clears the known keys before writing
 * the fields back into that same model, which the test and refresh actions serialize and send
 * through testConnection.
 */
package com.velnonex.ibis.plugins.sap;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.XPathField;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.configuration.utils.property.editor.DayToSecondTimePeriodDialog;
import com.velnonex.ibis.configuration.utils.property.editor.HourToMilliSecondTimePeriodDialog;
import com.velnonex.ibis.plugins.sap.base.PropertyNames;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.Objects;

import javax.swing.ButtonGroup;
import javax.swing.SpinnerNumberModel;

/**
 * The fields hold the components that the create methods build and that the listeners, validators,
 * setFields and savePanel read later, so initializePanel has to run before any of those are used.
 */
public class SapConnectorPanel extends ConnectorWizardBasePanel implements
		PropertyNames {

	/**
	 * Initial text of the max-wait field and the fallback when the model has no
	 * SAP.ConnectionPool.MaxWaitTimeForConnection. It is a String because it fills a text field,
	 * and it is parsed with Long.valueOf only when the browse dialog opens.
	 */
	private static final String DEFAULT_MAX_WAIT = "30000";

	/**
	 * Initial text of the connection-timeout field and the fallback for
	 * SAP.ConnectionPool.ConnectionTimeout; it is parsed with Long.valueOf only when its browse
	 * dialog opens.
	 */
	private static final String DEFAULT_TIMEOUT = "600000";

	/**
	 * Initial spinner value and the fallback for SAP.ConnectionPool.MaxNumberOfConnections. The
	 * spinner model built around it has a minimum of 1 and no maximum.
	 */
	private static final int DEFAULT_MAX_CONNECTIONS = 10;

	/**
	 * Used both as the column count of the user field and as the upper bound in
	 * validateSapUserAndPasswordFields, so a 12-character user name passes and a 13-character one
	 * gets the _Wrong error.
	 */
	private static final int USER_NAME_FIELD_LENGTH = 12;

	private static final int PASSWORD_FIELD_LENGTH = 12;

	/**
	 * Used as both the column count and the max-column limit of the language field. The language
	 * field is never validated.
	 */
	private static final int LANGUAGE_FIELD_LENGTH = 4;

	/**
	 * Width, max-column limit and the exact length validateSapClientNumberFields demands: "007"
	 * passes, while "07" or "1234" fail with the same message as an empty field.
	 */
	private static final int CLIENT_NUMBER_LENGTH = 3;

	/**
	 * Passed to setMinimumDisplayTime of the repository-refresh WorkerDialog.
	 */
	private static final int TWO_SECONDS = 2000;

	private static final String FALSE = "false";

	private static final String TRUE = "true";

	/**
	 * bapi and idoc share one ButtonGroup. Which one is selected decides the ConnectionMode value
	 * savePanel writes ("Bapi/Rfc" or "IDoc") and which groups enableModes shows.
	 */
	private IBISJRadioButton bapi;

	private IBISJRadioButton idoc;

	/**
	 * Visible only for input connectors in BAPI mode; savePanel turns it into ListenerProcessing
	 * "sync", otherwise "async".
	 */
	private IBISJRadioButton bapiSync;

	private IBISJRadioButton bapiAsync;

	/**
	 * The pair is saved as ModuleLevelMetadataCacheSwitch "true" or "false". User clicks on either
	 * button also enable or disable refreshRepositoryButton.
	 */
	private IBISJRadioButton sapCacheEnabled;
	private IBISJRadioButton sapCacheDisabled;

	/**
	 * directLogin versus groupLogin chooses which logon subpanel is visible, which fields are
	 * validated and which properties are saved.
	 */
	private IBISJRadioButton directLogin;

	private IBISJRadioButton groupLogin;

	private IBISJTextField sapMessageServerHostNameText;

	private IBISJTextField sapMessageServerSystemNumberText;

	private IBISJTextField sapGroupNameText;

	private IBISJTextField sapSystemIdText;

	private IBISJTextField sapHostNameText;

	private IBISJTextField sapRouterText;

	private IBISJTextField sapSystemNumberText;

	/**
	 * Made editable in createSystemInformationPanel so an encoding outside the fixed list can be
	 * typed. setFieldsForEncoding appends a stored value that is not in the list.
	 */
	private IBISJComboBox<String> encodingBox;

	/**
	 * Written as skipEmptyXmlTags only in IDoc mode, for input and output connectors alike.
	 */
	private IBISJCheckBox fCkbSkipEmptyXmlTags;
	/**
	 * XPath root saved as MultiIDocRoot when the multi-IDoc group is checked and the text is not
	 * empty.
	 */
	private IBISJTextArea multiIdocText;

	private IBISJTextField sapGatewayHostNameText;

	private IBISJTextField sapGatewayServiceNumberText;

	private IBISJTextField sapProgramIdText;

	private IBISJTextField sapClientNumberText;

	private IBISJTextField sapUserText;

	private IBISJPasswordField sapPasswordText;

	private IBISJTextField sapLanguageText;

	/**
	 * The transaction pair is saved as the boolean UseTransaction, and only for BAPI output
	 * connectors.
	 */
	private IBISJRadioButton withTransactionHandlingRadioButton;

	private IBISJRadioButton withoutTransactionHandlingRadioButton;

	/**
	 * Saved as the boolean ErrorToOutput for BAPI output connectors. setFieldsForOutputConnector
	 * reads it with a default of false.
	 */
	private IBISJRadioButton errorToOutputYes;

	private IBISJRadioButton errorToOutputNo;

	/**
	 * Its enabled state is set at creation from the server-wide cache flag and the module switch,
	 * changed by clicks on the cache radio buttons, and set again by disableComponentsInModeView.
	 */
	private IBISJButton refreshRepositoryButton;

	/**
	 * Fixed choices for the encoding box. setFieldsForEncoding compares a stored encoding against
	 * them case-insensitively before deciding whether to add it.
	 */
	private final String[] encoding = { "ISO-8859-1", "ISO-8859-15", "UTF-8" };

	/**
	 * Read once when the class is initialized. It is the fallback when the model has no Encoding
	 * property.
	 */
	private static final String ENCODING_DEFAULT = ServerConfiguration
			.getServerEncoding();

	/**
	 * The group panels are kept as fields so that prepareComponents and enableModes can switch
	 * their visibility without rebuilding the page.
	 */
	private DialogGroupPanel listenerPanel;

	private DialogGroupPanel syncOrAsyncPanel;

	private DialogGroupPanel additionalBAPISettingsPanel;

	private DialogGroupPanel idocFormatPanel;

	/**
	 * A CheckBoxedGroupPanel has a header checkbox. Its isSelected value drives validation and
	 * saving, and setContentEnabledOrDisabled applies the overridden setContentEnabled.
	 */
	private CheckBoxedGroupPanel multiIdocProcessingPanel;

	private CheckBoxedGroupPanel connectionPoolPanel;

	private IBISJSpinner cpMaxNumberOfConnections;

	/**
	 * Each browsable component pairs a non-editable text field with a "..." button that opens a
	 * time-period dialog and writes its result back as text.
	 */
	private BrowsableTextComponent browseMaxWaitTimeForConnection;

	private BrowsableTextComponent browseConnectionTimeout;

	/**
	 * Its visibility is what savePanel checks before writing Encoding. enableModes hides it for
	 * IDoc output connectors, so those save no Encoding.
	 */
	private DialogPanel encodingPanel;

	/**
	 * When this box is unchecked at save time, removeSNCProperties clears the SNC settings from
	 * the model.
	 */
	private IBISJCheckBox ckbSNCConfiguration;

	/**
	 * Assigned inside createGroupLogonPanel and again from that method's return value in
	 * createSystemInformationPanel; the same holds for directLogonPanel.
	 */
	private DialogPanel groupLogonPanel;

	private DialogPanel directLogonPanel;

	@Override
	public void initializePanel() {
		setTitle(getLangString("SapJCoConnectorDialogTitle"));
		setDescription(getLangString("SapJCoConnectorDialogInfoText"));

		// The groups are created in display order. Each create method stores its components in
		// fields before any listener can fire, because listeners only run once the page is shown
		// or filled.
		DialogGroupPanel kindOfCommunicationPanel = createKindOfCommunicationPanel();

		DialogGroupPanel systemInformationPanel = createSystemInformationPanel();

		DialogGroupPanel loginInformationPanel = createLoginInformationPanel();

		listenerPanel = createListenerPanel();

		syncOrAsyncPanel = createSyncAsyncPanel();

		additionalBAPISettingsPanel = createAdditionalBAPISettingsPanel();

		multiIdocProcessingPanel = createMultiIdocProcessingPanels();

		connectionPoolPanel = createConnectionPoolPanel();

		idocFormatPanel = createFormatOutputSettings();

		// The cache radio listeners read refreshRepositoryButton only when clicked. Because of
		// that, the button can be created later by createResetSAPRepositoryPanel.
		DialogGroupPanel sapMetadataCachePanel = createSAPCacheEnableDisablePanel();
		
		// Exactly six groups are passed here. The communication-mode, BAPI-mode, format-output and
		// cache groups are left out.
		DialogPanel.normalizeDividerPosition(systemInformationPanel,
				loginInformationPanel, listenerPanel,
				additionalBAPISettingsPanel, multiIdocProcessingPanel,
				connectionPoolPanel);

		// All groups are added once in a fixed order. Switching modes later only hides or shows
		// them.
		IBISJPanel wizardPanel = new IBISJPanel(new RowLayout());

		wizardPanel.add(kindOfCommunicationPanel);
		wizardPanel.add(systemInformationPanel);
		wizardPanel.add(loginInformationPanel);
		wizardPanel.add(listenerPanel);
		wizardPanel.add(syncOrAsyncPanel);
		wizardPanel.add(additionalBAPISettingsPanel);
		wizardPanel.add(multiIdocProcessingPanel);
		wizardPanel.add(idocFormatPanel);
		wizardPanel.add(connectionPoolPanel);
		wizardPanel.add(new TestConnectionPanel(this));
		wizardPanel.add(sapMetadataCachePanel);
		wizardPanel.add(createResetSAPRepositoryPanel());

		addScrollable(wizardPanel);

	}

	/**
	 * The refresh button runs a WorkerDialog whose worker sets refreshRepository=true on the
	 * module model and sends the serialized model to the server through testConnection. The dialog
	 * shows progress for at least TWO_SECONDS and a success text afterwards.
	 */
	private DialogGroupPanel createResetSAPRepositoryPanel() {
	    DialogGroupPanel panel = new DialogGroupPanel(getLangString("SAPJCoRefreshCache.Title"));
	    HintLabel infoPanel = new HintLabel(getLangString("SAPJCoRefreshCache.Information"));
	    panel.addAsRow(infoPanel);
	    refreshRepositoryButton = IBISComponentFactory.createButton(getLangString("Refresh")).withName("RefreshRepository");
	    refreshRepositoryButton.addActionListener(e -> {
	      WorkerDialog wDialog = new WorkerDialog(ComponentUtils.getTopParentFrame(this), new IBISWorkerThread() {
	        @Override
	        public void run() {
	          try {
	            I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
	            ModulePropertyHandler propertyHandler = SapConnectorPanel.this.getModel();
	            propertyHandler.setProperty("refreshRepository", true);
	            client.testConnection(CurrentUser.getName(), SapConnectorPanel.this.getPluginName(), propertyHandler.saveToString());
	          } catch (VelnonexException ex) {
	            setException(ex);
	          }
	        }
	      });
	     

	      wDialog.setWorkerName(getLangString("Refresh"));
	      wDialog.setWorkerInfo(getLangString("SAPJCoRefreshCache.InProgress"));
	      wDialog.setMinimumDisplayTime(TWO_SECONDS);
	      wDialog.setSuccessInfo(getLangString("SAPJCoRefreshCache.Success"));
	      wDialog.show(this);
	    });
	    ModulePropertyHandler model = getModel();
	    // The button starts disabled when the server-wide cache flag is off or the module switch
	    // is stored as "false". A module with no switch counts as "true", so with the server flag
	    // on and no property the button stays enabled.
	    if (!ServerConfiguration.getBoolProperty(ServerConfiguration.ServerSAPMetadataCacheEnabled) || "false".equals(model.getProperty("ModuleLevelMetadataCacheSwitch", "true"))) {
	      refreshRepositoryButton.setEnabled(false);
	    }
	    panel.add(refreshRepositoryButton);
	    return panel;
	}
		/**
		 * Neither radio button is selected here; prepareElementsForModeNew or setFields picks one.
		 */
		private DialogGroupPanel createKindOfCommunicationPanel() {
		ButtonGroup connectorMode = new ButtonGroup();
		bapi = IBISComponentFactory.createRadioButton(
				getLangString("SapJCoSystemCommunicationModeRfc"))
				.withName("CommunicationModeRFC");
		idoc = IBISComponentFactory.createRadioButton(
				getLangString("SapJCoSystemCommunicationModeIDoc"))
				.withName("CommunicationModeIDoc");

		connectorMode.add(bapi);
		connectorMode.add(idoc);

		// An ItemListener fires on both select and deselect. The isSelected check makes only the
		// newly selected button call enableModes, so one switch leads to one call.
		bapi.addItemListener(e -> {
			if (bapi.isSelected()) {
				enableModes(true);
			}
		});

		idoc.addItemListener(e -> {
			if (idoc.isSelected()) {
				enableModes(false);
			}
		});

		DialogGroupPanel panel = new DialogGroupPanel(
				getLangString("SapJCoSystemCommunicationMode"));
		panel.addAsRow(bapi, idoc);
		return panel;
	}

	private DialogGroupPanel createSyncAsyncPanel() {
		ButtonGroup syncAsyncGroup = new ButtonGroup();
		bapiSync = IBISComponentFactory.createRadioButton(
				getLangString("SapJCoSystemCommunicationModeBapiSync"), true)
				.withName("CommunicationModeBAPISync");
		bapiAsync = IBISComponentFactory.createRadioButton(
				getLangString("SapJCoSystemCommunicationModeBapiAsync"))
				.withName("CommunicationModeBAPIAsync");
		syncAsyncGroup.add(bapiSync);
		syncAsyncGroup.add(bapiAsync);

		DialogGroupPanel panel = new DialogGroupPanel(
				getLangString("SapJCoSystemCommunicationModeBapiMode"));
		panel.addAsRow(bapiSync, bapiAsync);
		return panel;
	}


	/**
	 * The disabled button mirrors the server flag so that exactly one of the two starts selected.
	 */
	private DialogGroupPanel createSAPCacheEnableDisablePanel() {
		ButtonGroup sapCacheGroup = new ButtonGroup();

		boolean globalCacheOption = ServerConfiguration.getBoolProperty(ServerConfiguration.ServerSAPMetadataCacheEnabled);

		sapCacheEnabled = IBISComponentFactory
				.createRadioButton(getLangString("SapModuleCacheEnabled"),
						globalCacheOption)
				.withName("SapModuleCacheEnabled");
		sapCacheDisabled = IBISComponentFactory
				.createRadioButton(getLangString("SapModuleCacheDisabled"),
						!globalCacheOption)
				.withName("SapModuleCacheDisabled");

		// With the server flag off, the user cannot change the pair. setFields can still select
		// either button from the module switch, and savePanel writes whichever one is selected.
		if (!globalCacheOption) {
			sapCacheEnabled.setEnabled(false);
			sapCacheDisabled.setEnabled(false);
		}

		sapCacheGroup.add(sapCacheEnabled);
		sapCacheGroup.add(sapCacheDisabled);

		// These are ActionListeners, so only user clicks (or doClick) toggle the refresh button.
		// Programmatic setSelected calls in setFields fire no ActionEvent and leave it unchanged.
		sapCacheEnabled.addActionListener(e -> refreshRepositoryButton.setEnabled(true));

		sapCacheDisabled.addActionListener(e -> refreshRepositoryButton.setEnabled(false));

		DialogGroupPanel panel = new DialogGroupPanel(
				getLangString("SapModuleMetadataCacheMode"));
		HintLabel infoPanel = new HintLabel(getLangString("SAPModuleMetadataCache.Information"));
		panel.addAsRow(infoPanel);
		panel.addAsRow(sapCacheEnabled, sapCacheDisabled);
		return panel;
	}

	private DialogGroupPanel createSystemInformationPanel() {
		//Login Panels
		directLogin = IBISComponentFactory.createRadioButton(
				getLangString("SapJCoDirectLoginMode"), true).withName("SAPDirectLogin");
		groupLogin = IBISComponentFactory.createRadioButton(
				getLangString("SapJCoGroupLoginMode"), false).withName("SAPGroupLogin");
		// The two logon subpanels are built before the listeners that toggle them are registered.
		// Both are added as rows, and the listeners and prepareComponents keep only one visible.
		groupLogonPanel = createGroupLogonPanel();
		directLogonPanel = createDirectLogonPanel();
		ButtonGroup loginMode = new ButtonGroup();
		loginMode.add(directLogin);
		loginMode.add(groupLogin);
		directLogin.addItemListener(e -> {
			if (directLogin.isSelected()) {
				directLogonPanel.setVisible(true);
				groupLogonPanel.setVisible(false);
			}
		});
		groupLogin.addItemListener(e -> {
			if (groupLogin.isSelected()) {
				directLogonPanel.setVisible(false);
				groupLogonPanel.setVisible(true);
			}
		});

		encodingPanel = new DialogPanel();
		encodingBox = IBISComponentFactory.createComboBox(encoding).withName("Encoding");
		encodingBox.setName("Encoding");
		// Editable so that encodings outside the fixed list can be entered; getSelectedItemString
		// later supplies whatever text is current.
		encodingBox.setEditable(true);
		
		encodingPanel.addAsRow("SapJCoConnectorDialogEncoding", encodingBox);
		sapRouterText = IBISComponentFactory.createTextField().withName("SAPRouter");
		sapRouterText.setName("SAPRouter");
		sapRouterText.setEditable(true);

		IBISJButton btnSCNConfiguration = IBISComponentFactory
				.createButton(getLangString("SAPJCoSystemSNCConfiguration") + "...")
				.withName("SNC");
		// The SNC button starts disabled and is enabled only by the checkbox listener below. When
		// setFields checks the box from SNC_Active, that listener enables the button.
		btnSCNConfiguration.setEnabled(false);
		// The dialog is filled from the model. isCanceled is read as soon as setVisible(true)
		// returns. On cancel nothing changes. On confirm, SNC_Active and the dialog's values go
		// into the model right away, not during savePanel, and savePanel removes them again if the
		// checkbox is unchecked then.
		btnSCNConfiguration.addActionListener(e -> {
			SNCConfigurationDialog dialog = new SNCConfigurationDialog(this);
			dialog.getSNCPropertiesFromModel(getModel());
			dialog.pack();
			dialog.pack();
			dialog.setLocationRelativeToOwner();
			dialog.setVisible(true);
			if (dialog.isCanceled()) {
				return;
			}
			getModel().setProperty("SNC_Active", true);
			dialog.setSNCPropertiesToModel(getModel());
		});

		ckbSNCConfiguration = IBISComponentFactory
				.createCheckBox(getLangString("SAPJCoSystemSNC")).withName("SCN");
		// SELECTED enables the button, and DESELECTED disables it.
		ckbSNCConfiguration.addItemListener(
				e -> btnSCNConfiguration.setEnabled(e.getStateChange() == ItemEvent.SELECTED));

		DialogGroupPanel panel = new DialogGroupPanel(
				getLangString("SapJCoSystemInformations"));
		panel.addAsRow(directLogin, groupLogin);
		panel.addAsRow(directLogonPanel);
		panel.addAsRow(groupLogonPanel);
		panel.addAsRow("SapJCoConnectorDialogSAPRouter", sapRouterText);
		panel.addAsRow(encodingPanel);
		panel.addAsRow(ckbSNCConfiguration, btnSCNConfiguration);
		return panel;
	}

	/**
	 * The system number field is both two columns wide and capped at two columns, matching
	 * validateDirectLoginPanel, which accepts only exactly two digits.
	 */
	private DialogPanel createDirectLogonPanel() {
		directLogonPanel = new DialogPanel();
		sapHostNameText = IBISComponentFactory.createTextField().withName("SAPHostName");
		sapHostNameText.setName("HostName");
		sapHostNameText.setEditable(true);
		sapHostNameText.setMandatory(true);
		sapHostNameText.setHint(getLangString("HintHostNameMissing"));
		sapSystemNumberText = IBISComponentFactory.createTextField(
				2).withName("SAPSystemNumber");
		sapSystemNumberText.setName("SystemNumber");
		sapSystemNumberText
				.setMaxColumns(2);
		sapSystemNumberText.setEditable(true);
		sapSystemNumberText.setMandatory(true);
		sapSystemNumberText.setHint(getLangString("HintNrShortMissing"));
		directLogonPanel.addAsRow("SapJCoConnectorDialogHostName", sapHostNameText);
		directLogonPanel.addAsRow("SapJCoConnectorDialogSystemNumber", sapSystemNumberText);
		return directLogonPanel;
	}

	/**
	 * The message server host, system number and group name are mandatory and validated. The
	 * system ID field is neither mandatory nor checked in validateGroupLoginPanel.
	 */
	private DialogPanel createGroupLogonPanel() {
		groupLogonPanel = new DialogPanel();
		sapMessageServerHostNameText = IBISComponentFactory.createTextField().withName("SAPMessageServerHostName");
		sapMessageServerHostNameText.setName("MessageServerHostName");
		sapMessageServerHostNameText.setEditable(true);
		sapMessageServerHostNameText.setMandatory(true);
		sapMessageServerHostNameText.setHint(getLangString("HintMessageServerHostNameMissing"));
		sapMessageServerSystemNumberText = IBISComponentFactory.createTextField().withName("SAPMessageServerSystemNumber");
		sapMessageServerSystemNumberText.setName("MessageServerSystemNumber");
		sapMessageServerSystemNumberText.setEditable(true);
		sapMessageServerSystemNumberText.setMandatory(true);
		sapMessageServerSystemNumberText.setHint(getLangString("HintMessageServerSystemNumberMissing"));
		sapGroupNameText = IBISComponentFactory.createTextField().withName("SAPGroupName");
		sapGroupNameText.setName("GroupName");
		sapGroupNameText.setEditable(true);
		sapGroupNameText.setMandatory(true);
		sapGroupNameText.setHint(getLangString("HintGroupNameMissing"));
		sapSystemIdText = IBISComponentFactory.createTextField().withName("SAPSystemID");
		sapSystemIdText.setName("SystemID");
		sapSystemIdText.setEditable(true);
		sapSystemIdText.setHint(getLangString("HintSystemIDMissing"));
		groupLogonPanel.addAsRow("SapJCoConnectorDialogMessageServerHostName", sapMessageServerHostNameText);
		groupLogonPanel.addAsRow("SapJCoConnectorDialogMessageServerSystemNumber", sapMessageServerSystemNumberText);
		groupLogonPanel.addAsRow("SapJCoConnectorDialogGroupName", sapGroupNameText);
		groupLogonPanel.addAsRow("SapJCoConnectorDialogSystemID", sapSystemIdText);
		return groupLogonPanel;
	}

	/**
	 * The client number is capped at CLIENT_NUMBER_LENGTH columns and checked for that exact
	 * length. The user and password are mandatory. The language field has no validation.
	 */
	private DialogGroupPanel createLoginInformationPanel() {
		sapClientNumberText = IBISComponentFactory.createTextField(
				SapConnectorPanel.CLIENT_NUMBER_LENGTH).withName("SAPClientNumber");
		sapClientNumberText.setName("ClientNumber");
		sapClientNumberText
				.setMaxColumns(SapConnectorPanel.CLIENT_NUMBER_LENGTH);
		sapClientNumberText.setEditable(true);
		sapClientNumberText.setMandatory(true);
		sapClientNumberText.setHint(getLangString("HintNrShortMissing"));
		sapUserText = IBISComponentFactory.createTextField(
				SapConnectorPanel.USER_NAME_FIELD_LENGTH).withName("SAPUserName");
		sapUserText.setName("User");
		sapUserText.setEditable(true);
		sapUserText.setMandatory(true);
		sapUserText.setHint(getLangString("HintUserNameNotSet"));

		sapPasswordText = IBISComponentFactory.createPasswordField(
				SapConnectorPanel.PASSWORD_FIELD_LENGTH).withName("SAPUserPassword");
		sapPasswordText.setName("Password");

		sapPasswordText.setEditable(true);
		sapPasswordText.setMandatory(true);

		sapPasswordText.setDefaultHint();
		sapLanguageText = IBISComponentFactory.createTextField(
				SapConnectorPanel.LANGUAGE_FIELD_LENGTH).withName("SAPLanguage");
		sapLanguageText.setName("Language");

		sapLanguageText
				.setMaxColumns(SapConnectorPanel.LANGUAGE_FIELD_LENGTH);
		sapLanguageText.setEditable(true);

		DialogGroupPanel panel = new DialogGroupPanel(
				getLangString("SapJCoConnectorDialogLoginInformation"));
		panel.addAsRow("SapJCoConnectorDialogClientNumber", sapClientNumberText);
		panel.addAsRow("SapJCoConnectorDialogUser", sapUserText);
		panel.addAsRow("SapJCoConnectorDialogPassword", sapPasswordText);
		panel.addAsRow("SapJCoConnectorDialogLanguage", sapLanguageText);
		return panel;
	}

	/**
	 * These three mandatory fields are checked only when the model is an input connector;
	 * otherwise the listener group stays hidden.
	 */
	private DialogGroupPanel createListenerPanel() {
		sapGatewayHostNameText = IBISComponentFactory.createTextField().withName("SAPGatewayHostName");
		sapGatewayHostNameText.setName("GatewayHostName");
		sapGatewayHostNameText.setEditable(true);
		sapGatewayHostNameText.setMandatory(true);
		sapGatewayHostNameText.setHint(getLangString("HintHostNameMissing"));
		sapGatewayServiceNumberText = IBISComponentFactory.createTextField().withName("SAPGatewaysServiceNumber");
		sapGatewayServiceNumberText.setName("GatewayServiceNumber");
		sapGatewayServiceNumberText.setEditable(true);
		sapGatewayServiceNumberText.setMandatory(true);
		sapGatewayServiceNumberText.setHint(getLangString("HintServiceNumberMissing"));
		sapProgramIdText = IBISComponentFactory.createTextField().withName("ProgramID");
		sapProgramIdText.setName("ProgramId");
		sapProgramIdText.setEditable(true);
		sapProgramIdText.setMandatory(true);
		sapProgramIdText.setHint(getLangString("HintIDMissing"));

		DialogGroupPanel panel = new DialogGroupPanel(
				getLangString("SapJCoListenerInformations"));
		panel.addAsRow("SapJCoConnectorDialogGatewayHostName", sapGatewayHostNameText);
		panel.addAsRow("SapJCoConnectorDialogGatewayServiceNumber", sapGatewayServiceNumberText);
		panel.addAsRow("SapJCoConnectorDialogProgramId", sapProgramIdText);
		return panel;
	}

	/**
	 * Each pair gets its own ButtonGroup. Transaction handling starts as "with" and
	 * error-to-output as "no", the values kept for new modules. setFieldsForOutputConnector
	 * overwrites both for BAPI modules.
	 */
	private DialogGroupPanel createAdditionalBAPISettingsPanel() {
		withTransactionHandlingRadioButton = IBISComponentFactory
				.createRadioButton(
						getLangString("SapJCoConnectorDialogTransactionWith"))
				.withName("WithTransactionHandling");

		withoutTransactionHandlingRadioButton = IBISComponentFactory
				.createRadioButton(
						getLangString("SapJCoConnectorDialogTransactionWithout"))
				.withName("WithoutTransactionHandling");

		ButtonGroup transactionHandlingButtonGroup = new ButtonGroup();
		transactionHandlingButtonGroup.add(withTransactionHandlingRadioButton);
		transactionHandlingButtonGroup
				.add(withoutTransactionHandlingRadioButton);
		withTransactionHandlingRadioButton.setSelected(true);

		errorToOutputYes = IBISComponentFactory.createRadioButton(
				getLangString("SapJCoConnectorDialogErrorToOutputYes")).withName("ErrorToOutputYes");
		errorToOutputNo = IBISComponentFactory.createRadioButton(
				getLangString("SapJCoConnectorDialogErrorToOutputNo")).withName("ErrorToOutputNo");
		ButtonGroup errorToOutputButtonGroup = new ButtonGroup();
		errorToOutputButtonGroup.add(errorToOutputYes);
		errorToOutputButtonGroup.add(errorToOutputNo);
		errorToOutputNo.setSelected(true);

		DialogGroupPanel panel = new DialogGroupPanel(
				getLangString("SapJCoConnectorDialogAdditionalSettings"));
		// Both pairs sit side by side in box-layout rows; the error-to-output row lists "no"
		// before "yes".
		panel.addAsRow(
				"SapJCoConnectorDialogTransactionTitle",
				DialogPanel.createBoxLayoutPanel(new Component[] { withTransactionHandlingRadioButton,
						withoutTransactionHandlingRadioButton }));
		panel.addAsRow(
				"SapJCoConnectorDialogErrorToOutputTitle",
				DialogPanel.createBoxLayoutPanel(new Component[] { errorToOutputNo,
						errorToOutputYes }));
		return panel;
	}

	/**
	 * The text area is wrapped in an XPathField, whose browse button is switched together with the
	 * text area's editable and mandatory state by the overridden setContentEnabled.
	 */
	private CheckBoxedGroupPanel createMultiIdocProcessingPanels() {
		multiIdocText = IBISComponentFactory.createTextArea().withName("MultiIDocText");
		multiIdocText.setEditable(true);
		multiIdocText.setHint(getLangString("Hint.XPathNotSet"));
		XPathField xPath = new XPathField(multiIdocText);
		xPath.setPreferredSize(new Dimension(20, 20));
		multiIdocProcessingPanel = new CheckBoxedGroupPanel(getLangString("SAPJCoIDocMultiIDocTitle")) {
			@Override
			public String getComponentName() {
				return "MultiIDocProcessing";
			}

			@Override
			public void setContentEnabled(boolean enabled) {
				multiIdocText.setEditable(enabled);
				multiIdocText.setMandatory(enabled);
				xPath.getBrowseButton().setEnabled(enabled);
			}
		};
		// Every change of the header checkbox re-applies setContentEnabled. The call after the
		// rows are added sets the initial state.
		multiIdocProcessingPanel.addItemListener(e -> multiIdocProcessingPanel.setContentEnabledOrDisabled());
		multiIdocProcessingPanel.addAsRow("SAPJCoIDocMultiIDoc", xPath);
		multiIdocProcessingPanel.setContentEnabledOrDisabled();
		return multiIdocProcessingPanel;
	}

	private CheckBoxedGroupPanel createConnectionPoolPanel() {
		// Start value DEFAULT_MAX_CONNECTIONS, minimum 1, no maximum (null), step 1. The spinner
		// value is therefore always an Integer, which savePanel relies on when it casts
		// getValue().
		SpinnerNumberModel model = new SpinnerNumberModel(
				Integer.valueOf(SapConnectorPanel.DEFAULT_MAX_CONNECTIONS),
				Integer.valueOf(1),
				null,
				Integer.valueOf(1));

		cpMaxNumberOfConnections = IBISComponentFactory.createSpinner(model)
				.withName("MaximumNumberOfConnections");

		IBISJTextField cpMaxWaitTimeForConnection = IBISComponentFactory.createTextField(SapConnectorPanel.DEFAULT_MAX_WAIT)
				.withName("MaximumWaitTimeForConnection");
		browseMaxWaitTimeForConnection = new BrowsableTextComponent(cpMaxWaitTimeForConnection,
						"...", new AbstractToolsetAction() {
							@Override
							public void perform(ActionEvent event) throws VelnonexException {
							DayToSecondTimePeriodDialog dialog = new DayToSecondTimePeriodDialog(
										SapConnectorPanel.this);
								// Long.valueOf parses the field's current text. The field is kept
								// non-editable, so that text comes from DEFAULT_MAX_WAIT, the
								// model, or an earlier dialog result.
								dialog.setValue(Long.valueOf(browseMaxWaitTimeForConnection.getTextComponent()
										.getText()));
								dialog.pack();
								dialog.pack();
								dialog.setLocationRelativeToOwner();
								dialog.setVisible(true);

								// A cancelled dialog leaves the text unchanged. Otherwise the
								// dialog's value is written back as its decimal string.
								if (dialog.isCanceled()) {
									return;
								}

								browseMaxWaitTimeForConnection
										.getTextComponent().setText(
												String.valueOf(dialog.getValue()));
							}
						});

		
		IBISJTextField cpConnectionTimeout = IBISComponentFactory.createTextField(SapConnectorPanel.DEFAULT_TIMEOUT)
				.withName("ConnectionTimeout");
		
		browseConnectionTimeout = new BrowsableTextComponent(cpConnectionTimeout,
				"...", new AbstractToolsetAction() {
					
					@Override
					public void perform(ActionEvent event) throws VelnonexException {
						// Same pattern as the max-wait browse action, with an hour-to-millisecond
						// period dialog and DEFAULT_TIMEOUT as the initial text.
						HourToMilliSecondTimePeriodDialog dialog = new HourToMilliSecondTimePeriodDialog(SapConnectorPanel.this);
						dialog.setValue(Long.valueOf(browseConnectionTimeout.getTextComponent().getText()));
						dialog.pack();
						dialog.pack();
						dialog.setLocationRelativeToOwner();
						dialog.setVisible(true);
						
						if (dialog.isCanceled()) {
							return;
						}
						
						browseConnectionTimeout.getTextComponent().setText(String.valueOf(dialog.getValue()));
					}
				});
		
		connectionPoolPanel = new CheckBoxedGroupPanel(
				getLangString("SAPJCoConnectorDialog.ConnectionPool.Title")) {
			@Override
			public String getComponentName() {
				return "ConnectionPooling";
			}

			@Override
			public void setContentEnabled(boolean enabled) {
				// the time fields are only changed through their browse dialogs
				cpMaxNumberOfConnections.setEnabled(enabled);
				browseConnectionTimeout.getTextComponent().setEditable(false);
				browseConnectionTimeout.getBrowseButton().setEnabled(enabled);
				browseMaxWaitTimeForConnection.getTextComponent().setEditable(false);
				browseMaxWaitTimeForConnection.getBrowseButton().setEnabled(enabled);
			}
		};
		// Toggling the pool checkbox enables or disables the spinner and both browse buttons.
		// setContentEnabledOrDisabled at the end applies the initial state.
		connectionPoolPanel.addItemListener(e -> connectionPoolPanel.setContentEnabledOrDisabled());
		connectionPoolPanel.addAsRow(
				"SAPJCoConnectorDialog.ConnectionPool.MaxNumberOfConnections", // $NON-NLS-1$
				cpMaxNumberOfConnections);
		connectionPoolPanel.addAsRow(
				"SAPJCoConnectorDialog.ConnectionPool.MaxWaitTimeForConnection", // $NON-NLS-1$
				browseMaxWaitTimeForConnection);
		
		connectionPoolPanel.addAsRow(
				"SAPJCoConnectorDialog.ConnectionPool.ConnectionTimeout", // $NON-NLS-1$
				browseConnectionTimeout);
		connectionPoolPanel.setContentEnabledOrDisabled();
		return connectionPoolPanel;
	}

	private DialogGroupPanel createFormatOutputSettings() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("SAPAdapterDialogFormatOutput"));

		fCkbSkipEmptyXmlTags = IBISComponentFactory.createCheckBox(getLangString("SAPAdapterDialogSkipEmptyTags"), false).withName("SkipEmptyXmlTags");
		panel.addAsRow(fCkbSkipEmptyXmlTags);

		return panel;
	}

	/**
	 * The logon check follows the directLogin radio. Client number, user and password are checked
	 * for every connector. Input connectors add the gateway, program ID and encoding checks, while
	 * output connectors add the multi-IDoc and BAPI encoding checks. All problems are collected
	 * rather than stopping at the first.
	 */
	@Override
	public WizardErrors validatePanel() {
		WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

		if (directLogin.isSelected()) {
			validateDirectLoginPanel(errors);
		} else {
			validateGroupLoginPanel(errors);
		}

		validateSapClientNumberFields(errors);
		
		validateSapUserAndPasswordFields(errors);
		
		if (getModel().isInputConnector()) {
			validateInputConnectorFields(errors);
		} else {
			// The multi-IDoc root is required only when the group's checkbox is selected, the
			// group is enabled, and the text is empty.
			if (multiIdocProcessingPanel.isSelected()
					&& multiIdocProcessingPanel.isEnabled()
					&& StringUtil.isNotSet(multiIdocText.getText())) {
				errors.addError(
						getLangString("SAPJCoIDocMultiIDocMissing"), multiIdocText);
			}
			// Encoding is checked only in BAPI mode, because the encoding row is hidden for IDoc
			// output connectors. Objects.requireNonNull throws NullPointerException if the box has
			// no selected item.
			if (bapi.isSelected()
					&& Objects.requireNonNull(encodingBox.getSelectedItem()).equalsIgnoreCase("")) {
				errors.addError(
						getLangString("SAPJCoMissingEncoding"), encodingBox);
			}
		}
		return errors;
	}

	private void validateInputConnectorFields(WizardErrors errors) {
		String gatewayHostName = sapGatewayHostNameText.getText();
		if (StringUtil.isNotSet(gatewayHostName)) {
			errors.addError(
					getLangString("SapJCoConnectorDialogGatewayHostName_Missing"),
					sapGatewayHostNameText);
		}

		String gatewayServiceNumber = sapGatewayServiceNumberText.getText();
		if (StringUtil.isNotSet(gatewayServiceNumber)) {
			errors.addError(
					getLangString("SapJCoConnectorDialogGatewayServiceNumber_Missing"),
					sapGatewayServiceNumberText);
		}

		String programId = sapProgramIdText.getText();
		if (StringUtil.isNotSet(programId)) {
			errors.addError(
					getLangString("SapJCoConnectorDialogProgramId_Missing"),
					sapProgramIdText);
		}
		
		// Input connectors need an encoding in both BAPI and IDoc mode, since enableModes keeps
		// the encoding row visible for them.
		if (Objects.requireNonNull(encodingBox.getSelectedItem()).equalsIgnoreCase("")) {
			errors.addError(
					getLangString("SAPJCoMissingEncoding"), encodingBox);
		}
	}

	private void validateSapUserAndPasswordFields(WizardErrors errors) {
		String userName = sapUserText.getText();
		if (StringUtil.isNotSet(userName)) {
			errors.addError(
					getLangString("SapJCoConnectorDialogUser_Missing"),
					sapUserText);
		} else if (userName.length() > USER_NAME_FIELD_LENGTH) {
			errors.addError(
					getLangString("SapJCoConnectorDialogUser_Wrong"),
					sapUserText);
		}

		// getPassword returns a char array; it is turned into a String so that StringUtil.isNotSet
		// can treat an empty password as missing.
		String password = new String(sapPasswordText.getPassword());
		if (StringUtil.isNotSet(password)) {
			errors.addError(
					getLangString("SapJCoConnectorDialogPassword_Missing"),
					sapPasswordText);
		}
		
	}

	/**
	 * Empty, wrong-length and non-numeric input all get the same _Wrong message. Integer.valueOf
	 * only confirms that a three-character value parses: "007" passes, "7a1" fails, and "07" fails
	 * on length.
	 */
	private void validateSapClientNumberFields(WizardErrors errors) {
		String errorMessage = getLangString("SapJCoConnectorDialogClientNumber_Wrong");
		String clientNumber = sapClientNumberText.getText();
		if (StringUtil.isNotSet(clientNumber)) {
			errors.addError(errorMessage, sapClientNumberText);
		} else if (clientNumber.length() == CLIENT_NUMBER_LENGTH) {
			try {
				Integer.valueOf(clientNumber);
			} catch (NumberFormatException ex) {
				errors.addError(errorMessage, sapClientNumberText);
			}
		} else {
			errors.addError(
					errorMessage,
					sapClientNumberText);
		}
	}

	/**
	 * Only the three mandatory group-logon fields are checked; the system ID may stay empty.
	 */
	private void validateGroupLoginPanel(WizardErrors errors) {
		String messageServerHostName = sapMessageServerHostNameText.getText();
		if (StringUtil.isNotSet(messageServerHostName)) {
			errors.addError(
					getLangString("SapJCoConnectorDialogMessageServerHostName_Missing"),
					sapMessageServerHostNameText);
		}

		String messageServerSystemNumber = sapMessageServerSystemNumberText
				.getText();
		if (StringUtil.isNotSet(messageServerSystemNumber)) {
			errors.addError(
					getLangString("SapJCoConnectorDialogMessageServerSystemNumber_Missing"),
					sapMessageServerSystemNumberText);
		}

		String groupName = sapGroupNameText.getText();
		if (StringUtil.isNotSet(groupName)) {
			errors.addError(
					getLangString("SapJCoConnectorDialogGroupName_Missing"),
					sapGroupNameText);
		}
	}

	/**
	 * An empty system number gets _Missing. Any other value must be two characters that
	 * Integer.valueOf accepts: "00" passes, while "0x" and "123" get _Wrong.
	 */
	private void validateDirectLoginPanel(WizardErrors errors) {
		String hostName = sapHostNameText.getText();
		if (StringUtil.isNotSet(hostName)) {
			errors.addError(
					getLangString("SapJCoConnectorDialogHostName_Missing"),
					sapHostNameText);
		}

		String systemNumber = sapSystemNumberText.getText();
		if (StringUtil.isNotSet(systemNumber)) {
			errors.addError(
					getLangString("SapJCoConnectorDialogSystemNumber_Missing"),
					sapSystemNumberText);
		} else if (systemNumber.length() == 2) {
			try {
				Integer.valueOf(systemNumber);
			} catch (NumberFormatException ex) {
				errors.addError(
						getLangString("SapJCoConnectorDialogSystemNumber_Wrong"),
						sapSystemNumberText);
			}
		} else {
			errors.addError(
					getLangString("SapJCoConnectorDialogSystemNumber_Wrong"),
					sapSystemNumberText);
		}
	}

	/**
	 * Mirrors enableModes but reads the mode from bapi.isSelected(). It sets encodingPanel enabled
	 * and only ever hides it, leaving the decision to show it to enableModes.
	 */
	@Override
	public void prepareComponents() {
		encodingPanel.setEnabled(true);
		directLogonPanel.setVisible(directLogin.isSelected());
		groupLogonPanel.setVisible(groupLogin.isSelected());
		if (getModel().isInputConnector()) {
			listenerPanel.setVisible(true);
			syncOrAsyncPanel.setVisible(bapi.isSelected());
			additionalBAPISettingsPanel.setVisible(false);
			connectionPoolPanel.setVisible(false);
			multiIdocProcessingPanel.setVisible(false);
			idocFormatPanel.setVisible(!bapi.isSelected());
		} else {
			listenerPanel.setVisible(false);
			syncOrAsyncPanel.setVisible(false);
			if (bapi.isSelected()) {
				additionalBAPISettingsPanel.setVisible(true);
				multiIdocProcessingPanel.setVisible(false);
				idocFormatPanel.setVisible(false);
			} else {
				encodingPanel.setVisible(false);
				additionalBAPISettingsPanel.setVisible(false);
				multiIdocProcessingPanel.setVisible(true);
				multiIdocProcessingPanel.setContentEnabledOrDisabled();
				idocFormatPanel.setVisible(true);
			}

			connectionPoolPanel.setVisible(true);
			connectionPoolPanel.setContentEnabledOrDisabled();
		}
	}

	/**
	 * Called with true from the bapi listener and with false from the idoc listener, and
	 * explicitly by setFields. It first shows the encoding row and then hides it again for IDoc
	 * output connectors, which also decides whether savePanel writes Encoding.
	 */
	private void enableModes( boolean isBapi) {
		encodingPanel.setVisible(true);
		directLogonPanel.setVisible(directLogin.isSelected());
		groupLogonPanel.setVisible(groupLogin.isSelected());

		if (getModel().isInputConnector()) {
			listenerPanel.setVisible(true);
			syncOrAsyncPanel.setVisible(isBapi);
			additionalBAPISettingsPanel.setVisible(false);
			connectionPoolPanel.setVisible(false);
			multiIdocProcessingPanel.setVisible(false);
			idocFormatPanel.setVisible(!isBapi);
		} else {
			listenerPanel.setVisible(false);
			syncOrAsyncPanel.setVisible(false);

			if (isBapi) {
				additionalBAPISettingsPanel.setVisible(true);
				multiIdocProcessingPanel.setVisible(false);
				idocFormatPanel.setVisible(false);
			} else {
				additionalBAPISettingsPanel.setVisible(false);
				encodingPanel.setVisible(false);
				multiIdocProcessingPanel.setVisible(true);
				// Re-enables the multi-IDoc header checkbox before its content state is recomputed
				// from the checkbox selection.
				multiIdocProcessingPanel.setCbEnabled(true);
				multiIdocProcessingPanel.setContentEnabledOrDisabled();
				idocFormatPanel.setVisible(true);
			}

			connectionPoolPanel.setVisible(true);
			connectionPoolPanel.setContentEnabledOrDisabled();
		}
	}

	/**
	 * Selecting bapi fires its item listener and therefore enableModes(true). Selecting
	 * directLogin shows the direct logon subpanel through its listener.
	 */
	@Override
	public void prepareElementsForModeNew() {
		bapi.setSelected(true);
		directLogin.setSelected(true);
	}

	@Override
	public void prepareElementsForModeEdit() {
		setFields();
	}

	@Override
	public void prepareElementsForModeView() {
		setFields();
	}

	/**
	 * After the base class has run, the refresh button is enabled again when the server-wide cache
	 * flag is on and the module switch is "true" or absent, so a module being viewed can still
	 * refresh its repository.
	 */
	@Override
	protected void disableComponentsInModeView() {
	    super.disableComponentsInModeView();
	    ModulePropertyHandler model = getModel();
	    if (ServerConfiguration.getBoolProperty(ServerConfiguration.ServerSAPMetadataCacheEnabled) && ("true".equals(model.getProperty("ModuleLevelMetadataCacheSwitch", "true")))) {
	      refreshRepositoryButton.setEnabled(true);
	    }
	}

	/**
	 * Loads every field from the model. The mode is restored first, and enableModes is called
	 * explicitly because setSelected on a button that is already selected fires no ItemEvent, so
	 * the mode listener may not run.
	 */
	private void setFields() {
		ModulePropertyHandler model = getModel();
		boolean isIdoc = false;
		if (model.getProperty("ConnectionMode", "").equalsIgnoreCase("IDoc")) {
			idoc.setSelected(true);
			isIdoc = true;
		} else {
			bapi.setSelected(true);
			// Only "async", in any letter case, selects asynchronous processing. A missing or
			// different value falls back to sync.
			if ("async".equalsIgnoreCase(model.getProperty("ListenerProcessing"))) {
				bapiAsync.setSelected(true);
			} else {
				bapiSync.setSelected(true);
			}
		}
		// The switch defaults to "true", so a module without it selects the enabled button.
		// Because equals is case-sensitive, a value such as "TRUE" matches neither branch and
		// leaves the selection made at creation.
		if ("true".equals(model.getProperty("ModuleLevelMetadataCacheSwitch", "true"))) {
			sapCacheEnabled.setSelected(true);
		} else if ("false".equals(model.getProperty("ModuleLevelMetadataCacheSwitch", "true"))) {
			sapCacheDisabled.setSelected(true);
		}
		enableModes( !isIdoc);
		setFieldsForEncoding(model, isIdoc);
		// Checking the box fires its item listener, which enables the SNC configuration button.
		ckbSNCConfiguration.setSelected(model.getBoolProperty("SNC_Active", false));
		setFieldsForLoginMode(model);
		if (model.isInputConnector()) {
			setFieldsForInputConnector(model);
		} else {
			setFieldsForOutputConnector(model, isIdoc);
		}
		sapRouterText.setText(model.getProperty("SAPRouter", ""));
		fCkbSkipEmptyXmlTags.setSelected(model.getBoolProperty("skipEmptyXmlTags", false));
	}

	/**
	 * The encoding is loaded unless the module is both an output connector and in IDoc mode. For
	 * example, a stored "windows-1252" is not in the list, so it is appended and selected. A
	 * stored "utf-8" matches "UTF-8" case-insensitively, so nothing is added.
	 */
	private void setFieldsForEncoding(ModulePropertyHandler model, boolean isIdoc) {
		// an IDoc output connector has no encoding setting
		if (!model.isOutputConnector() || !isIdoc) {
			String tmpEncoding = model.getProperty("Encoding", ENCODING_DEFAULT);
			boolean contains = false;
			for(String anEncoding : encoding) {
				if (anEncoding.equalsIgnoreCase(tmpEncoding)) {
					contains = true;
				}
			}
			if (!contains) {
				encodingBox.addItem(tmpEncoding);
			}
			encodingBox.setSelectedItem(tmpEncoding);
		}
	}

	/**
	 * Input connectors load only the login and gateway fields; the transaction, multi-IDoc and
	 * pool fields keep their initial values.
	 */
	private void setFieldsForInputConnector(
			ModulePropertyHandler model) {
		sapClientNumberText.setText(model.getProperty("ClientNumber", ""));
		sapUserText.setText(model.getProperty("User", ""));
		sapPasswordText.setText(model.getProperty("Password", ""));
		sapLanguageText.setText(model.getProperty("Language", ""));
		sapGatewayHostNameText.setText(model.getProperty("GatewayHostName", ""));
		sapGatewayServiceNumberText.setText(model.getProperty(
				"GatewayServiceNumber", ""));
		sapProgramIdText.setText(model.getProperty("ProgramId", ""));
	}

	private void setFieldsForOutputConnector(ModulePropertyHandler model,
			boolean isIdoc) {
		sapClientNumberText.setText(model.getProperty("ClientNumber", ""));
		sapUserText.setText(model.getProperty("User", ""));
		sapPasswordText.setText(model.getProperty("Password", ""));
		sapLanguageText.setText(model.getProperty("Language", ""));
		// UseTransaction is read without an explicit default, while ErrorToOutput defaults to
		// false. Both are applied only in BAPI mode.
		boolean useTransactions = model.getBoolProperty("UseTransaction");
		boolean isErrorToOutput = model.getBoolProperty("ErrorToOutput", false);
		if (isIdoc) {
			// A non-empty MultiIDocRoot fills the text and checks the group. An empty or missing
			// one leaves both as they are.
			if (!model.getProperty("MultiIDocRoot", "").equalsIgnoreCase("")) {
				multiIdocText.setText(model.getProperty("MultiIDocRoot", ""));
				multiIdocProcessingPanel.setSelected(true);
			}
		} else {
			withTransactionHandlingRadioButton.setSelected(useTransactions);
			withoutTransactionHandlingRadioButton.setSelected(!useTransactions);
			errorToOutputYes.setSelected(isErrorToOutput);
			errorToOutputNo.setSelected(!isErrorToOutput);
		}

		// The pool settings are loaded for output connectors in both modes. Missing values fall
		// back to the panel's defaults.
		connectionPoolPanel.setSelected(model.getBoolProperty(
				"SAP.ConnectionPool.Use", false));

		cpMaxNumberOfConnections.setValue(model.getIntProperty(
				"SAP.ConnectionPool.MaxNumberOfConnections",
				SapConnectorPanel.DEFAULT_MAX_CONNECTIONS));

		browseMaxWaitTimeForConnection.getTextComponent().setText(
				model.getProperty("SAP.ConnectionPool.MaxWaitTimeForConnection",
						SapConnectorPanel.DEFAULT_MAX_WAIT));
		browseConnectionTimeout.getTextComponent().setText(
				model.getProperty("SAP.ConnectionPool.ConnectionTimeout",
						SapConnectorPanel.DEFAULT_TIMEOUT));
	}

	/**
	 * Only the chosen logon mode's fields are filled, so the other subpanel's fields stay empty.
	 */
	private void setFieldsForLoginMode(ModulePropertyHandler model) {
		if (isDirectLogin(model)) {
			directLogin.setSelected(true);
		} else {
			groupLogin.setSelected(true);
		}
		if (directLogin.isSelected()) {
			sapHostNameText.setText(model.getProperty("HostName", ""));
			sapSystemNumberText.setText(model.getProperty("SystemNumber", ""));
			} else {
			sapMessageServerHostNameText.setText(model.getProperty(
					"MessageServerHostName", ""));
			sapMessageServerSystemNumberText.setText(model.getProperty(
					"MessageServerSystemNumber", ""));
			sapGroupNameText.setText(model.getProperty("GroupName", ""));
			sapSystemIdText.setText(model.getProperty("SystemID", ""));
		}
	}

	/**
	 * A missing LogonMode counts as DIRECT_LOGON, and the match ignores case. Any other value,
	 * such as "GROUP_LOGON", selects group logon.
	 */
	private boolean isDirectLogin(ModulePropertyHandler moduleProperties) {
		return moduleProperties
				.getProperty("LogonMode", "DIRECT_LOGON")
				.equalsIgnoreCase("DIRECT_LOGON");
	}

	/**
	 * clearProperties runs first so that values from a previous mode or logon type do not remain.
	 * Only the fields of the current choices are then written back. The metadata cache switch and
	 * the SNC keys are handled separately.
	 */
	@Override
	public void savePanel() {
		ModulePropertyHandler model = getModel();
		clearProperties(model);
		if (directLogin.isSelected()) {
			model.setProperty("LogonMode", "DIRECT_LOGON");
			model.setProperty("HostName", sapHostNameText.getText());
			model.setProperty("SystemNumber", sapSystemNumberText.getText());
		} else {
			model.setProperty("LogonMode", "GROUP_LOGON");
			model.setProperty("MessageServerHostName",
					sapMessageServerHostNameText.getText());
			model.setProperty("MessageServerSystemNumber",
					sapMessageServerSystemNumberText.getText());
			model.setProperty("GroupName", sapGroupNameText.getText());
			model.setProperty("SystemID", sapSystemIdText.getText());
		}

		model.setProperty("SAPRouter", sapRouterText.getText());
		model.setProperty("ClientNumber", sapClientNumberText.getText());
		model.setProperty("User", sapUserText.getText());
		// The password is stored through a PasswordProperty built from the field's char array
		// instead of as plain text via setProperty(String, String).
		model.setProperty(new PasswordProperty("Password",((sapPasswordText
				.getPassword()))));
		model.setProperty("Language", sapLanguageText.getText());
		// An unchecked SNC box clears the SNC settings. A checked box keeps whatever the SNC
		// dialog already wrote into the model.
		if (!ckbSNCConfiguration.isSelected()) {
			removeSNCProperties(model);
		}
		if (bapi.isSelected()) {
			model.setProperty("ConnectionMode", "Bapi/Rfc");
		} else {
			model.setProperty("ConnectionMode", "IDoc");
		}
		setSapCacheProperty(model);
		savePropertiesForInputAndOutputConnector(model);
		// The visibility set by enableModes or prepareComponents decides the outcome: IDoc output
		// connectors have the row hidden and therefore save no Encoding.
		if (encodingPanel.isVisible()) {
			model.setProperty("Encoding", encodingBox.getSelectedItemString());
		}
	}

	/**
	 * Input connectors save the gateway data plus either ListenerProcessing (BAPI) or
	 * skipEmptyXmlTags (IDoc). Output connectors save either the transaction and error settings
	 * (BAPI) or the multi-IDoc root and skipEmptyXmlTags (IDoc), plus the pool settings.
	 */
	private void savePropertiesForInputAndOutputConnector(ModulePropertyHandler model) {
		if (model.isInputConnector()) {
			model.setProperty("GatewayHostName", sapGatewayHostNameText.getText());
			model.setProperty("GatewayServiceNumber", sapGatewayServiceNumberText.getText());
			model.setProperty("ProgramId", sapProgramIdText.getText());

			if (bapi.isSelected()) {
				model.setProperty("ListenerProcessing", bapiSync.isSelected() ? "sync" : "async");
			} else {
				model.setProperty("skipEmptyXmlTags", fCkbSkipEmptyXmlTags.isSelected());
			}
		} else {
			if (bapi.isSelected()) {
				model.setProperty("UseTransaction", withTransactionHandlingRadioButton.isSelected());
				model.setProperty("ErrorToOutput", errorToOutputYes.isSelected());
			} else {
				// The root is written only when the group is checked and its text is non-empty;
				// otherwise the key stays removed by clearProperties.
				if (multiIdocProcessingPanel.isSelected() && !multiIdocText.getText().equalsIgnoreCase("")) {
					model.setProperty("MultiIDocRoot", multiIdocText.getText());
				}
				model.setProperty("skipEmptyXmlTags", fCkbSkipEmptyXmlTags.isSelected());
			}

			// The pool values are written even when pooling is unchecked, so a later reload
			// restores them.
			model.setProperty("SAP.ConnectionPool.Use", connectionPoolPanel.isSelected());

			// The cast works because the spinner's SpinnerNumberModel was built with Integer
			// values.
			model.setProperty("SAP.ConnectionPool.MaxNumberOfConnections", ((Integer) cpMaxNumberOfConnections.getValue()).intValue());
			model.setProperty("SAP.ConnectionPool.MaxWaitTimeForConnection", browseMaxWaitTimeForConnection.getTextComponent().getText());
			model.setProperty("SAP.ConnectionPool.ConnectionTimeout", browseConnectionTimeout.getTextComponent().getText());
	}
	}

	/**
	 * Writes the strings "true" or "false", which is what setFields, createResetSAPRepositoryPanel
	 * and disableComponentsInModeView compare against.
	 */
	private void setSapCacheProperty(ModulePropertyHandler model) {
		if (sapCacheEnabled.isSelected()) {
			model.setProperty("ModuleLevelMetadataCacheSwitch", "true");
		} else {
			model.setProperty("ModuleLevelMetadataCacheSwitch", "false");
		}

	}

	/**
	 * Removes each key savePanel and savePropertiesForInputAndOutputConnector can write, except
	 * ModuleLevelMetadataCacheSwitch, which is overwritten on every save, and the SNC keys, which
	 * removeSNCProperties handles.
	 */
	private static void clearProperties(ModulePropertyHandler model) {
		model.removeProperty("MessageServerHostName");
		model.removeProperty("MessageServerSystemNumber");
		model.removeProperty("GroupName");
		model.removeProperty("SystemID");
		model.removeProperty("LogonMode");
		model.removeProperty("SAPRouter");
		model.removeProperty("HostName");
		model.removeProperty("SystemNumber");
		model.removeProperty("ClientNumber");
		model.removeProperty("User");
		model.removeProperty("Password");
		model.removeProperty("Language");
		model.removeProperty("UseTransaction");
		model.removeProperty("GatewayHostName");
		model.removeProperty("GatewayServiceNumber");
		model.removeProperty("ProgramId");
		model.removeProperty("Encoding");
		model.removeProperty("ListenerProcessing");
		model.removeProperty("ConnectionMode");
		model.removeProperty("MultiIDocRoot");
		model.removeProperty("ErrorToOutput");

		model.removeProperty("skipEmptyXmlTags");

		model.removeProperty("SAP.ConnectionPool.Use");
		model.removeProperty("SAP.ConnectionPool.MaxNumberOfConnections");
		model.removeProperty("SAP.ConnectionPool.MaxWaitTimeForConnection");
		model.removeProperty("SAP.ConnectionPool.ConnectionTimeout");
	}

	/**
	 * SNC_Active is set to false rather than removed, matching the false default that setFields
	 * uses when reading it. The other SNC keys are removed.
	 */
	private void removeSNCProperties(ModulePropertyHandler model) {
		model.setProperty("SNC_Active", false);
		model.removeProperty("SNC_Name");
		model.removeProperty("SNC_Partner_Name");
		model.removeProperty("SNC_Library_Path");
		model.removeProperty("SNC_Security_Level");
		model.removeProperty("SNC_X509_Certificate");
		model.removeProperty("SNC_SSO_ENABLED");
	}

	/**
	 * The test sends getModel().saveToString() as it stands when the test runs. Within this class,
	 * field edits reach the model only through savePanel, while the SNC dialog and the refresh
	 * action write to it directly.
	 */
	@Override
	public TestCase getTestCase() {
		return new TestCase(this) {
			@Override
			public void runTest() throws Exception {
				I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
				client.testConnection(CurrentUser.getName(), SapConnectorPanel.this.getPluginName(),
						SapConnectorPanel.this.getModel().saveToString());
			}
		};
	}

	@Override
	public String getComponentName() {
		return "SAPConnectorSettings";
	}
}

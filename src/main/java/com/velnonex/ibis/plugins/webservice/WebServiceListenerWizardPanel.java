/*
 * Builds the wizard page where a web service listener module gets its WSDL, either through a
 * partner link or as a WSDL generated here, optionally built on an adopted existing WSDL or on the
 * WSDL of a calling connector. prepareComponents fills the controls from the module properties and
 * the workflows that contain the module. Item listeners keep the controls in step through
 * enableDisableNewWsdlAndCallbackFields and reloadNewWSDLFieldsData. validatePanel checks the
 * service name and caller choice. savePanel writes flags back and, when a new WSDL is wanted,
 * setNewWsdlInProperties assembles a WSDL definition and hands it to
 * EndpointPropertiesWSDLDefinition to update the module properties.
 */
package com.velnonex.ibis.plugins.webservice;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleDataSelector;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.PluginSelector;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.dialogs.SelectModuleDialog;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.EndpointPropertiesWSDLDefinition;
import com.velnonex.ibis.configuration.webservice.EndpointWSDLDefinition;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.configuration.webservice.WSDLDefinitionImpl;
import com.velnonex.ibis.configuration.webservice.WSDLDefinitionUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.WorkflowSelectorFactory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Import;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.dom4j.Document;

@SuppressWarnings("serial")
public class WebServiceListenerWizardPanel extends
		ModuleEditorWizardBasePanel {

	private static final long serialVersionUID = 1L;
	private static final IBISTracer Tracer = IBISTracer.getTracer(WebServiceListenerWizardPanel.class);
	/**
	 * Display labels of the SOAP version combo; setNewWsdlInProperties maps them back to "1.1" or
	 * "1.2" by comparing against SOAP11.
	 */
	private static final String SOAP11 = "SOAP 1.1";
	private static final String SOAP12 = "SOAP 1.2";
	/**
	 * Binding combo entry meaning "generate a new binding": with no port type a whole new port
	 * type is made from the service name, with a port type the binding is generated for that
	 * existing, still unbound port type.
	 */
	private static class BindingComboBoxEntryForNewBinding {
		private final PortType portType;

		public BindingComboBoxEntryForNewBinding() {
			portType = null;
		}

		public BindingComboBoxEntryForNewBinding(PortType portType) {
			this.portType = portType;
		}

		public PortType getPortType() {
			return portType;
		}

		@Override
		public String toString() {
			if (portType != null) {
				return BasePanel.getLangString("WebServiceConnector.NewWSDLBinding.ItemNewForPortType", new String[] { portType.getQName().getLocalPart()});
			} else {
				return BasePanel.getLangString("WebServiceConnector.NewWSDLBinding.ItemNew");
			}
		}
	}

	/**
	 * Binding combo entry for a binding that already has a SOAP version in the adopted WSDL; its
	 * label is the binding's local name.
	 */
	private static class BindingComboBoxEntryForExistingBinding {
		private final Binding binding;

		public BindingComboBoxEntryForExistingBinding(Binding binding) {
			this.binding = binding;
		}

		public Binding getBinding() {
			return binding;
		}

		@Override
		public String toString() {
			return binding.getQName().getLocalPart();
		}
	}

	/**
	 * First workflow found on each side that contains this module; used only to show a workflow
	 * name, with the local one preferred.
	 */
	private I_Workflow localWorkflow = null;
	private I_Workflow serverWorkflow = null;

	private IBISJRadioButton useNoPartnerLinkRadioButton;
	private IBISJRadioButton usePartnerLinkRadioButton;

	private CheckBoxedGroupPanel newModuleWsdlOptionsPanel;
	private CheckBoxedGroupPanel adoptExistingWSDLPanel;
	private DialogGroupPanel callbackListenerOptionsPanel;
	private IBISJCheckBox createNewWSDLCheckbox;
	private IBISJCheckBox importWSDLFromCallerCheckbox;
	private IBISJCheckBox adoptExistingWSDLCheckbox;
	private WsdlUriFieldContainer selectWsdlUriComponentContainer;
	private IBISJComboBox wsdlTargetNamespaceCB;
	private IBISJComboBox newWsdlBindingCB;
	private IBISJComboBox newWsdlBindingStyleCB;
	private IBISJComboBox newWsdlSoapVersionCB;
	private IBISJRadioButton adoptAsImportRadioButton;

	private IBISJTextField workflowNameField;
	private IBISJTextField serviceNameField;
	private IBISJCheckBox receiveOperationOutputMessageCheckbox;
	private IBISJTextField callbackRelatedCallerModuleNameField;
	private BrowsableTextComponent callbackRelatedCallerModuleSelector;
	/**
	 * Service name from the last successful caller-module load; stays null until then, which makes
	 * reloadCallbackRelatedCallerModuleDataIfPossible do nothing.
	 */
	private String lastCallbackListenerServiceName;

	@Override
	public String getTitle() {
		return getLangString("WebServiceConnectorInputTitle");
	}

	@Override
	public String getDescription() {
		return getLangString("WebServiceConnectorInputDescription");
	}

	@Override
	protected void initializePanel() {
		JPanel wizardPanel = new JPanel(new RowLayout());

		DialogGroupPanel wsdlDefWherePanel = new DialogGroupPanel(BasePanel
				.getLangString("WebServiceConnectorWSDLDefinitionWhere"));
		useNoPartnerLinkRadioButton = IBISComponentFactory
				.createRadioButton(
						BasePanel
								.getLangString("WebServiceConnector.Listener.UseNoPartnerLink"))
				.withName("UseNoPartnerLink");
		usePartnerLinkRadioButton = IBISComponentFactory
				.createRadioButton(
						BasePanel
								.getLangString("WebServiceConnector.Listener.UsePartnerLink"))
				.withName("UsePartnerLink");
		// Radio item listeners fire on both select and deselect. The listener touches controls
		// created later in createNewModuleWSDLOptionsPanel, so it must not fire before
		// initializePanel finishes.
		usePartnerLinkRadioButton.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Partner link turned off: for a new module, a module without WsdlData, or one
				// whose stored usePartnerLink is true, a new WSDL is required, so create-new is
				// forced on and locked. Setting it fires its own listener, which asks about
				// overwriting when a WSDL already exists.
				if (!usePartnerLinkRadioButton.isSelected()) {
					if (isModeNew() || hasNoWSDLYet() || getModel().getBoolProperty("usePartnerLink", false)) {
						createNewWSDLCheckbox.setSelected(true);
						createNewWSDLCheckbox.setEnabled(false);
					} else {
						createNewWSDLCheckbox.setEnabled(true);
					}
				} else {
					// Partner link on: the WSDL comes from the partner link, so create-new is
					// cleared and locked.
					if (usePartnerLinkRadioButton.isSelected()) {
						createNewWSDLCheckbox.setSelected(false);
						createNewWSDLCheckbox.setEnabled(false);
					}
				}
				enableDisableNewWsdlAndCallbackFields();
			}
		});
		ComponentUtils.group(useNoPartnerLinkRadioButton,
				usePartnerLinkRadioButton);
		wsdlDefWherePanel.addAsRow(useNoPartnerLinkRadioButton);
		wsdlDefWherePanel.addAsRow(usePartnerLinkRadioButton);
		JPanel workflowWsdlOptionsPanel = new JPanel(new PropertyLayout());
		workflowWsdlOptionsPanel.add(new JLabel(BasePanel
				.getLangString("WebServiceConnectorWorkflow")));
		workflowNameField = IBISComponentFactory.createTextField().withName("WorkflowName");
		workflowNameField.setEditable(false);
		workflowWsdlOptionsPanel.add(workflowNameField);
		wsdlDefWherePanel.addAsRow(Box.createHorizontalStrut(16),
				workflowWsdlOptionsPanel);
		wizardPanel.add(wsdlDefWherePanel);

		wizardPanel.add(createNewModuleWSDLOptionsPanel());

		addScrollable(wizardPanel);
	}

	/**
	 * Derives two flags. isCreateNewWSDL is true only without partner link and with create-new
	 * checked; shouldEnableWsdlFields additionally needs import-from-caller off, because the
	 * caller's WSDL then supplies namespace, binding and adoption. Example: partner link off,
	 * create-new on, import on gives an editable service name and browse button but locked
	 * namespace, binding, style, SOAP and adopt controls.
	 */
	void enableDisableNewWsdlAndCallbackFields() {
		boolean isCreateNewWSDL = !usePartnerLinkRadioButton.isSelected() && createNewWSDLCheckbox.isSelected();
		boolean shouldEnableWsdlFields = isCreateNewWSDL && !importWSDLFromCallerCheckbox.isSelected();
		serviceNameField.setEnabled(isCreateNewWSDL);
		wsdlTargetNamespaceCB.setEnabled(shouldEnableWsdlFields);
		newWsdlBindingCB.setEnabled(shouldEnableWsdlFields);
		newWsdlBindingStyleCB.setEnabled(shouldEnableWsdlFields);
		newWsdlSoapVersionCB.setEnabled(shouldEnableWsdlFields);
		adoptExistingWSDLCheckbox.setEnabled(shouldEnableWsdlFields);
		// Adopt panel contents are enabled only when their checkbox is on and the WSDL fields are
		// editable at all.
		ComponentUtils.setEnableComponents(adoptExistingWSDLPanel.getComponents(), adoptExistingWSDLCheckbox.isSelected() && shouldEnableWsdlFields);
		importWSDLFromCallerCheckbox.setEnabled(isCreateNewWSDL);
		callbackRelatedCallerModuleSelector.getBrowseButton().setEnabled(isCreateNewWSDL && importWSDLFromCallerCheckbox.isSelected());
		receiveOperationOutputMessageCheckbox.setEnabled(isCreateNewWSDL);
	}

	private JPanel createNewModuleWSDLOptionsPanel() {
		newModuleWsdlOptionsPanel = new CheckBoxedGroupPanel(BasePanel
				.getLangString("WebServiceConnector.NewModuleWSDLOptions")) {
			@Override
			public String getComponentName() {
				return "NewWSDL";
			}
		};

		createNewWSDLCheckbox = newModuleWsdlOptionsPanel.getCheckBox();
		createNewWSDLCheckbox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// The overwrite question is asked only when editing a module that already has
				// WsdlData. Answering no unchecks the box, which fires this listener again as
				// DESELECTED, and that call refreshes the field states, so returning here is
				// enough.
				if (e.getStateChange() == ItemEvent.SELECTED && !isModeNew() && !hasNoWSDLYet()) {
					int result = IBISMessage
							.getInstance()
							.showQuestion(
									getParentFrame(),
									BasePanel
											.getLangString("WebServiceConnector.QuestionOverwriteExistingWSDL"));
					if (result != JOptionPane.YES_OPTION) {
						//User selected NO or CANCEL
						createNewWSDLCheckbox.setSelected(false);
						return;
					}
				}
				enableDisableNewWsdlAndCallbackFields();
			}
		});

		// Mandatory because setNewWsdlInProperties names the service, binding, port type and port
		// after this text.
		serviceNameField = IBISComponentFactory
				.createTextField().withName("ServiceName");
		serviceNameField.setMandatory(true);

		wsdlTargetNamespaceCB = (IBISJComboBox) IBISComponentFactory
				.createComboBox().withName("WsdlTargetNamespace");
		// Editable so a namespace can be typed; setNewWsdlInProperties reads the editor text
		// rather than the selection.
		wsdlTargetNamespaceCB.setEditable(true);

		newWsdlBindingCB = (IBISJComboBox) IBISComponentFactory.createComboBox()
				.withName("NewWsdlBinding");
		// Index 0 of this combo is always a generic new-binding entry;
		// reloadWSDLBindingComboBoxEntries restores it after clearing.
		newWsdlBindingCB
				.addItem(new BindingComboBoxEntryForNewBinding());
		// Also fires when entries are removed or replaced during a reload;
		// updateBindingSettingsComboBoxes guards the empty case.
		newWsdlBindingCB.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				updateBindingSettingsComboBoxes();
			}
		});

		newWsdlSoapVersionCB = (IBISJComboBox) IBISComponentFactory.createComboBox(
				new Object[] { SOAP11, SOAP12 })
				.withName("NewWsdlSoapVersion");

		newWsdlBindingStyleCB = (IBISJComboBox) IBISComponentFactory
				.createComboBox(
						new Object[] { "document/literal", "rpc/literal",
								"rpc/encoded" })
				.withName("newWsdlBindingStyle");

		newModuleWsdlOptionsPanel.addAsRow(createCallbackListenerOptionsPanel());

		newModuleWsdlOptionsPanel.addAsRow(
				"WebServiceConnector.NewWSDLServiceName", serviceNameField);
		newModuleWsdlOptionsPanel.addAsRow(
				"WebServiceConnector.NewWSDLTargetNamespace",
				wsdlTargetNamespaceCB);
		newModuleWsdlOptionsPanel.addAsRow(
				"WebServiceConnector.NewWSDLBinding", newWsdlBindingCB);
		newModuleWsdlOptionsPanel.addAsRow(
				"WebServiceConnector.NewWSDLBindingType",
				newWsdlSoapVersionCB);
		newModuleWsdlOptionsPanel.addAsRow(
				"WebServiceConnector.NewWSDLBindingStyle",
				newWsdlBindingStyleCB);

		newModuleWsdlOptionsPanel.addAsRow(createAdoptExistingWSDLPanel());

		return newModuleWsdlOptionsPanel;
	}

	private JPanel createCallbackListenerOptionsPanel() {
		callbackListenerOptionsPanel = new DialogGroupPanel(BasePanel
				.getLangString("WebServiceConnector.CallbackListenerOptions")) {
			@Override
			public String getComponentName() {
				return "callbackListenerOptions";
			}
		};
		importWSDLFromCallerCheckbox = IBISComponentFactory.createCheckBox(
				BasePanel.getLangString("WebServiceConnector.CallbackListenerOptions.ImportWSDLFromCallbackRelatedCaller"))
				.withName("ImportWSDLFromCaller");
		// Field states are updated first; on SELECTED the previously chosen caller is reloaded so
		// its WSDL is adopted again.
		importWSDLFromCallerCheckbox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				enableDisableNewWsdlAndCallbackFields();
				if (e.getStateChange() == ItemEvent.SELECTED) {
					reloadCallbackRelatedCallerModuleDataIfPossible();
				}
			}
		});
		callbackRelatedCallerModuleNameField = IBISComponentFactory.createTextField().withName("CallbackRelatedCallerModuleName");
		callbackRelatedCallerModuleNameField.setEditable(false);
		Action selectCallbackRelatedCallerModuleAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectCallbackRelatedCallerModule();
			}
		};
		callbackRelatedCallerModuleSelector = new BrowsableTextComponent(callbackRelatedCallerModuleNameField,
				BasePanel.getLangString("WebServiceConnector.CallbackListenerOptions.SelectModule"),
				selectCallbackRelatedCallerModuleAction);
		// Browse stays disabled until enableDisableNewWsdlAndCallbackFields sees create-new and
		// import-from-caller both on.
		callbackRelatedCallerModuleSelector.getBrowseButton().setEnabled(false);
		callbackListenerOptionsPanel.addAsRow(importWSDLFromCallerCheckbox,
				callbackRelatedCallerModuleSelector);
		receiveOperationOutputMessageCheckbox = IBISComponentFactory.createCheckBox(
				BasePanel.getLangString("WebServiceConnector.CallbackListenerOptions.ReceiveOperationOutputMessages"))
				.withName("ReceiveOperationOutputMessage");
		return callbackListenerOptionsPanel;
	}

	/**
	 * Needs a caller module name and a service name from an earlier successful load; both exist
	 * only after loadCallbackRelatedCallerModuleData succeeded once.
	 */
	void reloadCallbackRelatedCallerModuleDataIfPossible() {
		if (StringUtil.isSet(callbackRelatedCallerModuleNameField.getText())
				&& lastCallbackListenerServiceName != null) {
			loadCallbackRelatedCallerModuleData(callbackRelatedCallerModuleNameField.getText(), lastCallbackListenerServiceName);
		}
	}

	/**
	 * Results are read right after setVisible returns. The listener service name is the text after
	 * the last slash of the caller's invokeAsyncReplyTo value, e.g. "a/b/OrderReply" gives
	 * "OrderReply"; with no slash it stays empty.
	 */
	void selectCallbackRelatedCallerModule() {
		SelectCallerWSConnectorDialog dialog = new SelectCallerWSConnectorDialog(getParentFrame(), null);
		dialog.setSize(new Dimension(500, 400));
		dialog.setLocationRelativeToOwner();
		dialog.setVisible(true);
		if (!dialog.isCanceled()) {
			String newListenerServiceName = "";
			String asyncReplyToURL = dialog.getSelectedModuleInvokeAsyncReplyToURL();
			int lastSlash = asyncReplyToURL.lastIndexOf('/');
			if (lastSlash > -1) {
				newListenerServiceName = asyncReplyToURL.substring(lastSlash + 1);
			}
			boolean loadSuccessful = loadCallbackRelatedCallerModuleData(dialog.getSelectedModuleName(), newListenerServiceName);
			if (loadSuccessful) {
				// The output-message option is only switched on, never off, here: any operation in
				// the caller's binding with an output turns it on.
				if (!dialog.selectedModuleWSDLContainsOnlyOneWayOps()) {
					receiveOperationOutputMessageCheckbox.setSelected(true);
				}
			}
		}
	}

	/**
	 * Loads the caller module's URL into the WSDL container; only on success are the adoption
	 * controls and fields changed, so a failed load leaves the page as it was.
	 */
	private boolean loadCallbackRelatedCallerModuleData(
			String moduleName, String listenerServiceName) {
		boolean loadSuccessful = selectWsdlUriComponentContainer.loadURL(UrlUtil.getModuleURLString(moduleName));
		if (loadSuccessful) {
			// Import mode is chosen before the adopt checkbox is ticked, so the field reload
			// triggered by that checkbox treats the WSDL as an import and does not derive a
			// service name from it; the name set below then stands.
			adoptAsImportRadioButton.setSelected(true);
			adoptExistingWSDLCheckbox.setSelected(true);
			callbackRelatedCallerModuleNameField.setText(moduleName);
			serviceNameField.setText(listenerServiceName);
			lastCallbackListenerServiceName = listenerServiceName;
		}
		return loadSuccessful;
	}

	private JPanel createAdoptExistingWSDLPanel() {
		adoptExistingWSDLPanel = new CheckBoxedGroupPanel(
				BasePanel.getLangString("WebServiceConnector.NewModulWSDLOptions.AdoptExistingWSDL")) {
			@Override
			public String getComponentName() {
				return "AdoptExistingWSDL";
			}
		};
		adoptExistingWSDLCheckbox = adoptExistingWSDLPanel.getCheckBox();
		// Adopted WSDL controls are usable only with create-new on, adopt on and
		// import-from-caller off. Unchecking clears the loaded WSDL so the binding and namespace
		// lists drop its entries on the reload that follows.
		adoptExistingWSDLCheckbox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				ComponentUtils
						.setEnableComponents(
								adoptExistingWSDLPanel.getComponents(),
								createNewWSDLCheckbox.isSelected()
										&& adoptExistingWSDLCheckbox.isSelected()
										&& !importWSDLFromCallerCheckbox.isSelected());
				if (!adoptExistingWSDLCheckbox.isSelected()) {
					selectWsdlUriComponentContainer.clear();
				}
				reloadNewWSDLFieldsData();
			}
		});
		selectWsdlUriComponentContainer = new WsdlUriFieldContainer(getParent());

		adoptAsImportRadioButton = IBISComponentFactory
				.createRadioButton(
						BasePanel
								.getLangString("WebServiceConnector.AdoptAsImport"))
				.withName("AdoptAsImport");
		IBISJRadioButton adoptContentRadioButton = IBISComponentFactory
				.createRadioButton(
						BasePanel
								.getLangString("WebServiceConnector.AdoptContent"))
				.withName("AdoptContent");
		// File selection in the URI container is offered only while the content is adopted, not
		// when it is imported.
		adoptContentRadioButton.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				selectWsdlUriComponentContainer
						.enableFileSelectionOption(e.getStateChange() == ItemEvent.SELECTED);
			}
		});

		ComponentUtils.group(adoptAsImportRadioButton, adoptContentRadioButton);
		// Import is the default mode, so file selection starts switched off.
		adoptAsImportRadioButton.setSelected(true);
		selectWsdlUriComponentContainer.enableFileSelectionOption(adoptContentRadioButton.isSelected());
		JPanel adoptionModePanel = DialogPanel.createBoxLayoutPanel(
				new Component[] { adoptAsImportRadioButton, adoptContentRadioButton });
		adoptExistingWSDLPanel.addAsRow(adoptionModePanel);

		selectWsdlUriComponentContainer
				.addSelectionChangedListener(new WsdlUriFieldContainer.SelectionChangedListener() {
					@Override
					public void selectionChanged() {
						reloadNewWSDLFieldsData();
					}
				});

		adoptExistingWSDLPanel.addAsRow(
				"WebServiceConnector.AdoptedWsdlUri",
				selectWsdlUriComponentContainer.getPanel());

		// The adopt panel starts disabled; enabling happens only through the listeners and
		// enableDisableNewWsdlAndCallbackFields.
		ComponentUtils.setEnableComponents(adoptExistingWSDLPanel
				.getComponents(), false);

		return adoptExistingWSDLPanel;
	}

	/**
	 * Generic new-binding entry: SOAP version and style stay user-chosen. Existing binding: both
	 * are read from the binding and locked; a SOAP version of "1.1" selects SOAP 1.1 and any other
	 * value, including null, selects SOAP 1.2.
	 */
	protected void updateBindingSettingsComboBoxes() {
		if (newWsdlBindingCB.getItemCount() == 0) {
			return;
		}
		if (newWsdlBindingCB.getSelectedItem() instanceof BindingComboBoxEntryForNewBinding) {
			newWsdlSoapVersionCB.setEnabled(true);
			newWsdlBindingStyleCB.setEnabled(true);
		} else {
			BindingComboBoxEntryForExistingBinding bindingItem = (BindingComboBoxEntryForExistingBinding) newWsdlBindingCB.getSelectedItem();
			String bindingSoapVersion = DefinitionUtil.getSOAPVersion(bindingItem.getBinding());
			if ("1.1".equals(bindingSoapVersion)) {
				newWsdlSoapVersionCB.setSelectedItem(SOAP11);
			} else {
				newWsdlSoapVersionCB.setSelectedItem(SOAP12);
			}
			String bindingStyle = DefinitionUtil.getBindingStyle(bindingItem.getBinding());
			String bindingElementUse = DefinitionUtil.getBindingElementUse(bindingItem.getBinding());
			newWsdlBindingStyleCB.setSelectedItem(getBindingStyleAndUse(bindingStyle, bindingElementUse));
			newWsdlSoapVersionCB.setEnabled(false);
			newWsdlBindingStyleCB.setEnabled(false);
		}
	}

	/**
	 * Order matters: the binding list is rebuilt first, because the service-name lookup reads the
	 * binding selected by that rebuild.
	 */
	protected void reloadNewWSDLFieldsData() {
		reloadWSDLBindingComboBoxEntries();
		reloadWSDLTargetNamespaceComboBoxEntries();
		reloadServiceNameFieldContent();
	}

	/**
	 * Runs only when WSDL content is adopted, a WSDL is loaded and an existing binding is
	 * selected. It takes the first service having a port bound to the binding's QName, e.g.
	 * binding OrderBinding used by port OrderPort of service OrderService sets "OrderService";
	 * with no match the field is left unchanged.
	 */
	private void reloadServiceNameFieldContent() {
		if (!adoptAsImportRadioButton.isSelected()
				&& (selectWsdlUriComponentContainer.getWsdlDefinition() != null)
				&& (newWsdlBindingCB.getSelectedItem() instanceof BindingComboBoxEntryForExistingBinding)) {

			BindingComboBoxEntryForExistingBinding entryForExistingBinding = (BindingComboBoxEntryForExistingBinding) newWsdlBindingCB.getSelectedItem();
			Binding binding = entryForExistingBinding.getBinding();
			if (binding != null) {
				Collection<Service> existingServices = selectWsdlUriComponentContainer.getWsdlDefinition().getDefinition().getServices().values();
				for (Service existingService : existingServices) {
					Collection<Port> existingPorts = existingService.getPorts().values();
					for (Port existingPort : existingPorts) {
						if (existingPort.getBinding().getQName().equals(binding.getQName())) {
							serviceNameField.setText(existingService.getQName().getLocalPart());
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the list from the loaded WSDL: every binding with a SOAP version becomes an
	 * existing-binding entry, and every defined port type not referenced by any binding becomes a
	 * new-binding-for-port-type entry. Bindings without a SOAP version are skipped but their port
	 * types still count as used.
	 */
	private void reloadWSDLBindingComboBoxEntries() {
		newWsdlBindingCB.removeAllItems();
		newWsdlBindingCB.addItem(new BindingComboBoxEntryForNewBinding());
		if (selectWsdlUriComponentContainer.getWsdlDefinition() != null) {
			Map<QName, Binding> bindings = DefinitionUtil.getAllBindings(selectWsdlUriComponentContainer.getWsdlDefinition().getDefinition());
			Set<QName> portTypesUsedInBindings = new HashSet<QName>();
			for (Binding binding : bindings.values()) {
				if (binding.getPortType() != null && !binding.getPortType().isUndefined()) {
					portTypesUsedInBindings.add(binding.getPortType().getQName());
				}
				if (DefinitionUtil.getSOAPVersion(binding) != null) {
					newWsdlBindingCB.addItem(new BindingComboBoxEntryForExistingBinding(binding));
				}
			}
			Map<QName, PortType> portTypes = DefinitionUtil.getAllPortTypes(selectWsdlUriComponentContainer.getWsdlDefinition().getDefinition());
			for (PortType portType : portTypes.values()) {
				if (!portType.isUndefined() && !portTypesUsedInBindings.contains(portType.getQName())) {
					newWsdlBindingCB.addItem(new BindingComboBoxEntryForNewBinding(portType));
				}
			}
		}
		// Index 0 is the generic entry, so index 1 is the first existing binding, or the first
		// unbound port type when there is none.
		if (newWsdlBindingCB.getItemCount() > 1) {
			newWsdlBindingCB.setSelectedIndex(1); //select first non new item by default "do-as-i-mean"
		}
	}

	/**
	 * Only the entry at index 1, added by an earlier adopted WSDL, is removed, so the first entry
	 * stays. The loaded WSDL's namespace is added and selected unless it equals the current
	 * selection, avoiding a duplicate.
	 */
	private void reloadWSDLTargetNamespaceComboBoxEntries() {
		if (wsdlTargetNamespaceCB.getItemCount() > 1) {
			wsdlTargetNamespaceCB.removeItemAt(1);
		}
		if (selectWsdlUriComponentContainer.getWsdlDefinition() != null) {
			String tns = selectWsdlUriComponentContainer.getWsdlDefinition().getTargetNamespace();
			if (tns != null && !tns.equals(wsdlTargetNamespaceCB.getSelectedItem())) {
				wsdlTargetNamespaceCB.addItem(tns);
				wsdlTargetNamespaceCB.setSelectedItem(tns);
			}
		}
	}

	@Override
	protected void prepareComponents() {
		// Workflows are looked up on the server tree and the local tree separately; only the first
		// match of each is kept.
		List<I_Workflow> serverWorkflows = BasePanel.getWorkflowPanel()
				.getServerWorkflowTree().getAllWorkflows(
						WorkflowSelectorFactory.containsTechnicalModule(
								getModuleName()));
		if (serverWorkflows != null && !serverWorkflows.isEmpty()) {
			serverWorkflow = serverWorkflows.get(0);
		}

		List<I_Workflow> localWorkflows = BasePanel.getWorkflowPanel()
				.getLocalWorkflowTree().getAllWorkflows(
						WorkflowSelectorFactory.containsTechnicalModule(
								getModuleName()));
		if (localWorkflows != null && !localWorkflows.isEmpty()) {
			localWorkflow = localWorkflows.get(0);
		}

		// A new module not yet in any local workflow is attributed to the workflow open in the
		// current diagram, when the workflow panel is shown.
		if (localWorkflow == null && isModeNew() && BasePanel.getWorkflowPanel().isVisible()) {
			localWorkflow = BasePanel.getWorkflowPanel()
					.getCurrentDiagramSurface().getCurrentWorkflowTreeNode()
					.getWorkflow();
		}

		boolean usePartnerLink = getModel().getBoolProperty("usePartnerLink", false);
		useNoPartnerLinkRadioButton.setSelected(!usePartnerLink);
		usePartnerLinkRadioButton.setSelected(usePartnerLink);
		receiveOperationOutputMessageCheckbox.setSelected(getModel().getBoolProperty("isReceiveOperationOutputMessages", false));

		if (serverWorkflow == null && localWorkflow == null) {
			workflowNameField.setText(BasePanel
					.getLangString("WebServiceConnectorNotAssignedToWorkflow"));
		} else {
			I_Workflow workflow = localWorkflow != null ? localWorkflow : serverWorkflow;
			workflowNameField.setText(workflow.getName());
		}

		// Three cases: new module or no WsdlData (generate, locked on), existing WSDL without
		// partner link (create-new off but offered, fields filled from stored endpoint
		// properties), and partner link (create-new off and locked).
		if (!usePartnerLink) {
			if (isModeNew() || hasNoWSDLYet()) {
				createNewWSDLCheckbox.setSelected(true);
				createNewWSDLCheckbox.setEnabled(false);
				// The module name is turned into an NMTOKEN so it passes validatePanel. The
				// namespace list is reset only when that name differs from the field, so returning
				// to the page keeps edits.
				String serviceName = XmlUtil.convertToNmtoken(getModuleName());
				String oldServiceName = serviceNameField.getText();
				if (!serviceName.equals(oldServiceName)) {
					serviceNameField.setText(serviceName);
					wsdlTargetNamespaceCB.removeAllItems();
					wsdlTargetNamespaceCB.addItem(EndpointWSDLDefinition.getDefaultTargetNamespace(serviceName));
				}
				// Import-from-caller is set to whether the module is a medium connector, except
				// when it is one and adopt is already checked, where the current state is kept.
				if (!adoptExistingWSDLCheckbox.isSelected() || !getModel().isMediumConnector()) {
					importWSDLFromCallerCheckbox.setSelected(getModel().isMediumConnector());
				}
			} else {
				createNewWSDLCheckbox.setSelected(false);
				createNewWSDLCheckbox.setEnabled(true);
				WSConnectorDefinedEndpointProperties endpointProperties = new WSConnectorDefinedEndpointProperties(getModel());
				String serviceName = endpointProperties.getServiceName().getLocalPart();
				serviceNameField.setText(serviceName);
				wsdlTargetNamespaceCB.addItem(endpointProperties.getServiceName().getNamespaceURI());
				// Only "1.2" changes the SOAP combo; otherwise it keeps its current selection,
				// initially SOAP 1.1.
				if (getModel().getProperty("SOAPVersion", "").equals("1.2")) {
					newWsdlSoapVersionCB.setSelectedItem(SOAP12);
				}
				newWsdlBindingStyleCB.setSelectedItem(getBindingStyleAndUseFromProperties());
			}
		} else {
			createNewWSDLCheckbox.setSelected(false);
			createNewWSDLCheckbox.setEnabled(false);
			String serviceName = XmlUtil.convertToNmtoken(getModuleName());
			serviceNameField.setText(serviceName);
			wsdlTargetNamespaceCB.addItem(EndpointWSDLDefinition.getDefaultTargetNamespace(serviceName));
		}
		// Runs after all values are set because the enabled states depend on them; the callback
		// options are shown only for medium connectors.
		enableDisableNewWsdlAndCallbackFields();
		callbackListenerOptionsPanel.setVisible(getModel().isMediumConnector());
	}

	/**
	 * Partner link stores usePartnerLink and useMetro. Otherwise the WSDL is regenerated only with
	 * create-new checked, and the output-message flag is stored as true or removed, never stored
	 * as false. New modules always get useMetro.
	 */
	@Override
	public void savePanel() {
		if (usePartnerLinkRadioButton.isSelected()) {
			getModel().setProperty("usePartnerLink", true);
			getModel().setProperty("useMetro", true);
		} else {
			if (createNewWSDLCheckbox.isSelected()) {
				setNewWsdlInProperties();
			}
			getModel().setProperty("usePartnerLink", false);
			if (receiveOperationOutputMessageCheckbox.isSelected()) {
				getModel().setProperty("isReceiveOperationOutputMessages", true);
			} else {
				getModel().removeProperty("isReceiveOperationOutputMessages");
			}
		}
		if (isModeNew()) {
			getModel().setProperty("useMetro", true);
		}
	}

	/**
	 * Builds a fresh definition with the chosen namespace and SOAP namespaces, brings in the
	 * adopted WSDL as an import or as copied content, picks or generates a binding, finds or adds
	 * a service and port, then writes the result into the module properties.
	 */
	private void setNewWsdlInProperties() {
		Object wsdlTargetNamespaceItem = wsdlTargetNamespaceCB.getEditor().getItem();
		String wsdlTargetNamespace = wsdlTargetNamespaceItem != null ? wsdlTargetNamespaceItem.toString() : "";
		String soapVersionItem = (String) newWsdlSoapVersionCB.getSelectedItem();
		// Any label other than the SOAP 1.1 one maps to "1.2".
		String soapVersion = soapVersionItem.equals(SOAP11) ? "1.1" : "1.2";
		String bindingStyleAndUse = (String) newWsdlBindingStyleCB.getSelectedItem();
		String serviceNameToUse = serviceNameField.getText();
		// LiteralStyle is true only when the use part of the style is "literal"; "rpc/encoded"
		// stores false.
		getModel().setProperty("LiteralStyle", Boolean.valueOf("literal".equals(WSDLDefinitionUtil.getElementUse(bindingStyleAndUse))).booleanValue());

		WSDLDefinition wsdlDefinition = new WSDLDefinitionImpl();
		Binding binding = null;
		Service service = null;
		Port port = null;
		wsdlDefinition.getDefinition().setTargetNamespace(wsdlTargetNamespace);
		DefinitionUtil.addDefaultNamespaces(wsdlDefinition.getDefinition(), soapVersion);
		if (adoptExistingWSDLCheckbox.isSelected() && (selectWsdlUriComponentContainer.getWsdlDefinition() != null)) {
			if (adoptAsImportRadioButton.isSelected()) {
				Import importToAdd = wsdlDefinition.getDefinition().createImport();
				importToAdd.setDefinition(selectWsdlUriComponentContainer.getWsdlDefinition().getDefinition());
				importToAdd.setLocationURI(selectWsdlUriComponentContainer.getWsdlUri());
				importToAdd.setNamespaceURI(selectWsdlUriComponentContainer.getWsdlDefinition().getTargetNamespace());
				wsdlDefinition.getDefinition().addImport(importToAdd);
			} else {
				Document wsdlDocToUse = selectWsdlUriComponentContainer.getWsdlDefinition().getWSDLDocument();
				WSDLDefinitionUtil.adaptRelativeLocations(wsdlDocToUse, selectWsdlUriComponentContainer.getWsdlUri());
				try {
					wsdlDefinition.setDocument(wsdlDocToUse);
				} catch (WSDLException e) {
					Tracer.error("error parsing wsdlDocToUse", e);
				}
				if (!wsdlTargetNamespace.equals(wsdlDefinition.getTargetNamespace())) {
					wsdlDefinition.updateTargetNamespace(wsdlTargetNamespace);
				}
			}
			if (newWsdlBindingCB.getSelectedItem() instanceof BindingComboBoxEntryForExistingBinding) {
				BindingComboBoxEntryForExistingBinding entryForExistingBinding = (BindingComboBoxEntryForExistingBinding) newWsdlBindingCB.getSelectedItem();
				// The binding is looked up by its original QName first and then by its local name
				// in the chosen namespace, which covers content adopted under a changed namespace.
				binding = wsdlDefinition.getDefinition().getBinding(entryForExistingBinding.getBinding().getQName());
				if (binding == null) {
					QName bindingQName = new QName(wsdlTargetNamespace, entryForExistingBinding.getBinding().getQName().getLocalPart());
					binding = wsdlDefinition.getDefinition().getBinding(bindingQName);
				}
				if (binding == null) {
					Tracer.error("Binding " + entryForExistingBinding.getBinding().getQName() + " not found!");
				}
			} else if (newWsdlBindingCB.getSelectedItem() instanceof BindingComboBoxEntryForNewBinding) {
				BindingComboBoxEntryForNewBinding entryForNewBinding = (BindingComboBoxEntryForNewBinding) newWsdlBindingCB.getSelectedItem();
				if (entryForNewBinding.getPortType() != null) {
					PortType portType = wsdlDefinition.getDefinition().getPortType(entryForNewBinding.getPortType().getQName());
					if (portType == null) {
						QName portTypeQName = new QName(wsdlTargetNamespace, entryForNewBinding.getPortType().getQName().getLocalPart());
						portType = wsdlDefinition.getDefinition().getPortType(portTypeQName);
					}
					if (portType != null) {
						// Binding name comes from the port type name with every "PortType" removed
						// plus "Binding", e.g. OrderPortType gives OrderBinding in the chosen
						// namespace.
						String bindingLocalName = portType.getQName().getLocalPart().replace("PortType", "") + "Binding";
						QName bindingName = new QName(wsdlTargetNamespace, bindingLocalName);
						binding = DefinitionUtil.addBinding(wsdlDefinition.getDefinition(), bindingName, portType, soapVersion, WSDLDefinitionUtil.getBindingStyle(bindingStyleAndUse));
					} else {
						Tracer.error("PortType " + entryForNewBinding.getPortType().getQName() + " not found!");
					}
				}
			}
		}
		// A default schema is requested when no binding is chosen yet or the chosen binding is in
		// this definition's own bindings map; otherwise the step is skipped.
		if (binding == null || wsdlDefinition.getDefinition().getBindings().containsValue(binding)) {
			wsdlDefinition.getDefaultSchema(); //makes sure a default schema exists
		}

		// Reuses a service only when its local name equals the entered service name and one of its
		// ports uses the chosen binding; the labelled break stops at the first match.
		if (binding != null) {
			Collection<Service> existingServices = wsdlDefinition.getDefinition().getServices().values();
			serviceLoop:
			for (Service existingService : existingServices) {
				if (existingService.getQName().getLocalPart().equals(serviceNameToUse)) {
					Collection<Port> existingPorts = existingService.getPorts().values();
					for (Port existingPort : existingPorts) {
						if (existingPort.getBinding().getQName().equals(binding.getQName())) {
							service = existingService;
							port = existingPort;
							break serviceLoop;
						}
					}
				}
			}
		}

		// Without an adopted or generated binding, a port type and binding named after the service
		// are created, e.g. "Order" gives OrderPortType and OrderBinding.
		if (binding == null) {
			QName bindingName = new QName(wsdlTargetNamespace, serviceNameToUse + "Binding");
			QName portTypeName = new QName(wsdlTargetNamespace, serviceNameToUse + "PortType");
			PortType portType = DefinitionUtil.addPortType(wsdlDefinition.getDefinition(), portTypeName);
			binding = DefinitionUtil.addBinding(wsdlDefinition.getDefinition(), bindingName, portType, soapVersion, WSDLDefinitionUtil.getBindingStyle(bindingStyleAndUse));
		}

		// Otherwise a service with port "<name>Port" and an empty address is added for the
		// binding; service and port are then set for the property update below.
		if (service == null || port == null) {
			QName serviceQName = new QName(wsdlTargetNamespace, serviceNameToUse);
			String portName = serviceNameToUse + "Port";
			String serviceAddress = "";
			service = DefinitionUtil.addService(wsdlDefinition.getDefinition(),
					serviceQName, portName, binding,
					soapVersion, serviceAddress);
			port = service.getPort(portName);
		}

		try {
			EndpointPropertiesWSDLDefinition propertiesWSDLDef = new EndpointPropertiesWSDLDefinition(getModel(), wsdlDefinition, service.getQName(), port.getName());
			propertiesWSDLDef.updateProperties();
		} catch (WSDLException e) {
			Tracer.error("error initializing properties:", e);
		}
	}

	/**
	 * Checks only apply when a new WSDL is generated: a caller module is required with
	 * import-from-caller, and the service name must be set and be a valid NMTOKEN. Each error is
	 * tied to the control to focus.
	 */
	@Override
	public WizardErrors validatePanel() {
		WizardErrors errors = new WizardErrors();
		if (createNewWSDLCheckbox.isSelected()) {
			if (importWSDLFromCallerCheckbox.isSelected() && StringUtil.isNotSet(callbackRelatedCallerModuleNameField.getText())) {
				errors.addError(BasePanel.getLangString("WebServiceConnector.Error.SelectCallerModule"), callbackRelatedCallerModuleSelector.getBrowseButton());
			}
			String serviceName = serviceNameField.getText();
			if (StringUtil.isNotSet(serviceName)) {
				errors.addError(BasePanel.getLangString("WebServiceConnector.Error.ListenerURLMustBeSpecified"), serviceNameField);
			} else if (!XmlUtil.isNmtoken(serviceName)) {
				errors.addError(BasePanel.getLangString("WebServiceConnector.Error.ListenerURLInvalid"), serviceNameField);
			}
		}
		return errors;
	}

	/**
	 * A module counts as having no WSDL when its WsdlData property is unset.
	 */
	private boolean hasNoWSDLYet() {
		return StringUtil.isNotSet(getModel().getProperty("WsdlData"));
	}

	/**
	 * BindingStyle defaults to "rpc" and LiteralStyle to true, so a module without either yields
	 * "rpc/literal"; any other stored style gives null.
	 */
	private String getBindingStyleAndUseFromProperties() {
		if ("document".equals(getModel().getProperty("BindingStyle", "rpc"))) {
			if (getModel().getBoolProperty("LiteralStyle", true)) {
				return "document/literal";
			}
			return "document/encoded";
		}
		if ("rpc".equals(getModel().getProperty("BindingStyle", "rpc"))) {
			if (getModel().getBoolProperty("LiteralStyle", true)) {
				return "rpc/literal";
			}
			return "rpc/encoded";
		}
		return null;
	}

	/**
	 * Combines a binding's style and use into a combo label; a use other than "literal", including
	 * null, counts as encoded, and an unknown style gives null.
	 */
	private String getBindingStyleAndUse(String style, String elementUse) {
		if ("document".equals(style)) {
			if ("literal".equals(elementUse)) {
				return "document/literal";
			}
			return "document/encoded";
		}
		if ("rpc".equals(style)) {
			if ("literal".equals(elementUse)) {
				return "rpc/literal";
			}
			return "rpc/encoded";
		}
		return null;
	}

	/**
	 * Lists Web Services Connector modules as possible callers and, on confirm, keeps the chosen
	 * module's property handler for the two getters, which return their fallback values until a
	 * selection has passed validateDialog.
	 */
	public static class SelectCallerWSConnectorDialog extends SelectModuleDialog {
		private static final long serialVersionUID = 1L;
		private ModulePropertyHandler modulePropertyHandler = null;

		public SelectCallerWSConnectorDialog(Component parent, String moduleName) {
			super(parent, getPluginSelector(), getModuleDataSelector(), moduleName);
		}

		private static PluginSelector getPluginSelector() {
			return new PluginSelector() {
				@Override
				public boolean select(String pluginName) {
					return "Web Services Connector".equals(pluginName);
				}
			};
		}

		/**
		 * Input connectors are excluded; other modules are accepted when their type is unset or
		 * "technical" in any case and they belong to the Web Services Connector plugin.
		 */
		private static ModuleDataSelector getModuleDataSelector() {
			return new ModuleDataSelector() {
				@Override
				public boolean accepts(ModuleData moduleData) {
					String moduleType = moduleData.getType();
					if (moduleData.isInputConnector()) {
						return false;
					}
					return (
									StringUtil.isNotSet(moduleType) || "technical".equalsIgnoreCase(moduleType)
							)
							&& moduleData.isPlugin("Web Services Connector");
				}
			};
		}

		/**
		 * The handler is stored before the checks, so a failed async check still leaves it set.
		 * Confirmation succeeds only when invokeAsync is true and invokeAsyncReplyTo is set.
		 */
		@Override
		protected boolean validateDialog() {
			if (!super.validateDialog()) {
				return false;
			}
			ModuleTreeNode selectedNode = getModulesTree().getSelectedNode();
			modulePropertyHandler = ServerModules.getInstance().getModulePropertyHandler(selectedNode);
			if (modulePropertyHandler == null) {
				IBISMessage.getInstance().showWarning(this, "error getting properties for selected module");
				return false;
			}
			if (modulePropertyHandler.getBoolProperty("invokeAsync", false) && !StringUtil.isNotSet(modulePropertyHandler.getProperty("invokeAsyncReplyTo"))) {
				return true;
			}
			return showError(getModulesTree(), "WebServiceConnector.SelectCallerWSConnectorDialog.NoModuleWithInvokeAsyncSelected");
		}

		/**
		 * True when the stored WSDL binding has no operation with an output, and also when no
		 * definition or binding is found; false without a handler or when reading the WSDL fails.
		 */
		public boolean selectedModuleWSDLContainsOnlyOneWayOps() {
			if (modulePropertyHandler == null) {
				return false;
			}
			try {
				EndpointPropertiesWSDLDefinition wsdlDef = new EndpointPropertiesWSDLDefinition(modulePropertyHandler);
				if (wsdlDef.getDefinition() != null && wsdlDef.getBinding() != null) {
					List<BindingOperation> bindingOperations = wsdlDef.getBinding().getBindingOperations();
					for (BindingOperation bindingOperation : bindingOperations) {
						if (bindingOperation.getBindingOutput() != null) {
							return false;
						}
					}
				}
				return true;
			} catch (WSDLException e) {
				Tracer.debug("selectedModuleWSDLContainsOnlyOneWayOps() exception: " + e.getMessage());
			}
			return false;
		}

		/**
		 * Returns the caller's reply-to value, or an empty string without a handler or property,
		 * which selectCallbackRelatedCallerModule turns into an empty service name.
		 */
		public String getSelectedModuleInvokeAsyncReplyToURL() {
			if (modulePropertyHandler == null) {
				return "";
			}
			return modulePropertyHandler.getProperty("invokeAsyncReplyTo", "");
		}
	}
}

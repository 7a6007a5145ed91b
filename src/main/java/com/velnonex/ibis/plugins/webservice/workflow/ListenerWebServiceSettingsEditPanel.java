/*
 * Provides the dialog panel that edits a workflow module's web-service listener settings, meaning
 * the receiving side. The chosen values are held in the webServiceSettings property map. The
 * superclass drives the panel: the create*Panel methods build the mode, operation and
 * input/output-data groups, setSpecificFields loads stored values into them, and operationSelected
 * re-derives which controls are enabled whenever the operation or data-source choice changes.
 * validatePanel checks the choices and then calls save(), and saveProperties writes the
 * listener-specific keys. The radio buttons and combo box are shared fields, so the panels must be
 * built before setSpecificFields or operationSelected dereference them.
 */
package com.velnonex.ibis.plugins.webservice.workflow;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.layout.ListLayout;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.webservice.EndpointWSDLDefinition;
import com.velnonex.ibis.configuration.workflowtool.el.correlation.CorrelationUtil;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.plugins.webservice.WSConnectorProperties;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.partnerlink.PartnerLinkEndpoint;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowPartnerLink;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.wsdl.BindingOperation;
import javax.wsdl.Message;
import javax.xml.namespace.QName;

/**
 * Listener flavour of the web-service settings panel: isInvokedWebService is false, offered
 * partner links are only those with a provided endpoint, and operations already bound by other
 * listeners of the same partner link are hidden.
 */
public class ListenerWebServiceSettingsEditPanel extends AbstractWebServiceSettingsEditPanel {

	private static final long serialVersionUID = 1L;

	private static final IBISTracer TRACER = IBISTracer.getTracer(ListenerWebServiceSettingsEditPanel.class);

	/**
	 * Mode choice, grouped so one is selected; createWFInstanceRB starts selected and
	 * receiveCallbackRB blanks the endpoint address and default URL.
	 */
	private IBISJRadioButton createWFInstanceRB, receiveCallbackRB;
	/**
	 * Data-source choice and its stream sub-options; these stay null in EL mode because
	 * createInputOutputDataPanel only builds them outside EL mode, so every use is null-checked
	 * except where isELMode() short-circuits first.
	 */
	private IBISJRadioButton useInputOutputDataStreamRB, useInputOutputVariablesRB,
							 readWriteCompleteSoapMsgRB, readWriteSoapBodyContentRB;
	/**
	 * Lists the variables matching the selected operation's received message; its model is
	 * replaced on every operationSelected call.
	 */
	private IBISJComboBox<Object> outgoingMsgVariableCB;
	private IBISJButton newOutgoingMsgVariableButton;

	
	
	public ListenerWebServiceSettingsEditPanel(DrawPanelTechnicalWorkflowBase drawSurface,
											   I_Workflow workflow, MapProperty webServiceReqRespSettings,
											   IBISPropertyHandler moduleProperties, ModuleData moduleData,
											   TechnicalWorkflowModule wfModule) {
		super(drawSurface, workflow, webServiceReqRespSettings,
			  moduleProperties, moduleData, wfModule);
	}


	/**
	 * A Receive/OnMessage plugin starts on the mode radio; otherwise focus goes to the
	 * partner-link combo or the operation combo, depending on how the connector addresses its
	 * endpoint.
	 */
	protected JComponent getFirstFocusComponent() {
		if (moduleData.isPlugin("Receive", "OnMessage")) {
			return createWFInstanceRB;
		}
		return wsConnectorProperties.isUsePartnerLink() ? partnerLinkCB : operationCB;
	}

	protected String getTitle() {
		return getLangString("WebServiceSettingsDialog.Listener.Title");
	}

	/**
	 * EL mode takes priority over the partner-link wording, so an EL listener with a partner link
	 * still gets the EL description.
	 */
	protected String getDescription() {
		if (isELMode()) {
			return getLangString("WebServiceSettingsDialog.Listener.DescriptionEL");
		}
		if (isUsePartnerLink()) {
			return getLangString("WebServiceSettingsDialog.Listener.DescriptionWithPartnerLink");
		}
		return getLangString("WebServiceSettingsDialog.Listener.Description");
	}

	@Override
	protected JPanel createTopPanel() {
		DialogGroupPanel modePanel = new DialogGroupPanel(BasePanel.getLangString("WebServiceSettingsDialog.Listener.Mode"));

		// Only SELECTED events call the hook, because switching a grouped radio also fires
		// DESELECTED on the other button and the hook would otherwise run twice per switch.
		ItemListener modeChangeListener = e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				handleModeChange();
			}
		};
		this.createWFInstanceRB = IBISComponentFactory
				.createRadioButton(BasePanel.getLangString("WebServiceSettingsDialog.Listener.Mode.CreateWFInstance"))
				.withName("NewWorkflowInstance");
		this.createWFInstanceRB.addItemListener(modeChangeListener);
		this.receiveCallbackRB = IBISComponentFactory
				.createRadioButton(BasePanel.getLangString("WebServiceSettingsDialog.Listener.Mode.ReceiveCallback"))
				.withName("ReceiveCallback");
		this.receiveCallbackRB.addItemListener(modeChangeListener);

		// put together
		ComponentUtils.group(this.createWFInstanceRB, this.receiveCallbackRB);
		modePanel.addAsRow(this.createWFInstanceRB);
		modePanel.addAsRow(this.receiveCallbackRB);
		
		// default selection
		this.createWFInstanceRB.setSelected(true);
		
		return modePanel;
	}
	
	protected void handleModeChange() {
		// empty hook, may be overridden by subclasses
	}

	@Override
	protected JPanel createOperationsPanel(){
		DialogGroupPanel panel = new DialogGroupPanel(BasePanel.getLangString("WebServiceSettingsDialog.Listener.Operation"));
		panel.add(new IBISJLabel(getLangString("WebServiceSettingsDialog.Operation")));
		panel.add(getOperationsComboBox());
		return panel;
	}

	@Override
	protected JPanel createInputOutputDataPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(BasePanel.getLangString(
				"WebServiceSettingsDialog.Listener.InputOutputData"), new RowLayout());

		DialogPanel inputOutputVariablePanel = new DialogPanel();
		if (!isELMode()) {

			// Re-runs operationSelected with the current operation so the stream sub-options and
			// the variable row follow the newly chosen data source.
			ItemListener inputOutputRBsListener = e -> {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					// refresh enabled state of all dependent components
					BindingOperation selectedOperation = getSelectedBindingOperation();
					operationSelected(selectedOperation);
				}
			};
			// RadioBoxes to select desired usage of InputOutputData/attachments (data stream or variable)
			IBISJPanel useDataStreamPanel = new IBISJPanel(new RowLayout(0));
			this.useInputOutputDataStreamRB = IBISComponentFactory.createRadioButton(
					getLangString("WebServiceSettingsDialog.Listener.InputOutputData.UseDataStream"), true)
					.withName("UseInputOutputDataStream");
			this.useInputOutputDataStreamRB.addItemListener(inputOutputRBsListener);
			useDataStreamPanel.add(this.useInputOutputDataStreamRB);

			// RadioButtons of Sub-options for 'Use Data Stream', ie. read/write whole SOAP-Message vs. just SOAP-Body content
			readWriteCompleteSoapMsgRB = IBISComponentFactory
					.createRadioButton(getLangString("WebServiceSettingsDialog.Listener.InputOutputData.UseDataStream.CompleteSoapMessage"),true)
					.withName("ReadWriteCompleteSOAPMessage");
			readWriteSoapBodyContentRB = IBISComponentFactory
					.createRadioButton(getLangString("WebServiceSettingsDialog.Listener.InputOutputData.UseDataStream.OnlySoapBodyContent"))
					.withName("ReadWriteSOAPBodyContent");
			// Grouped separately from the stream/variables pair, so the sub-option choice is kept
			// while the user toggles to variables and back.
			ComponentUtils.group(readWriteCompleteSoapMsgRB, readWriteSoapBodyContentRB);
			IBISJPanel useDataStreamSubOptionsPanel = new IBISJPanel(new ListLayout(ListLayout.FIX, ListLayout.FIX, ListLayout.FIX, ListLayout.FILL));
			// The 20 px left inset indents the sub-options under their parent radio; the variable
			// row below gets the same indent only when the radios exist.
			useDataStreamSubOptionsPanel.setBorder(BorderFactory.createEmptyBorder(0,20,0,0));
			useDataStreamSubOptionsPanel.add(new JLabel(getLangString("WebServiceSettingsDialog.Listener.InputOutputData.UseDataStream.With")));
			useDataStreamSubOptionsPanel.add(readWriteCompleteSoapMsgRB);
			useDataStreamSubOptionsPanel.add(readWriteSoapBodyContentRB);
			useDataStreamSubOptionsPanel.add(Box.createHorizontalGlue());
			useDataStreamPanel.add(useDataStreamSubOptionsPanel);

			// selection between Data Stream and InputOutputVariable
			this.useInputOutputVariablesRB = IBISComponentFactory.createRadioButton(
					getLangString("WebServiceSettingsDialog.Listener.InputOutputData.UseVariables"))
					.withName("UseInputOutputVariables");
			this.useInputOutputVariablesRB.addItemListener(inputOutputRBsListener);
			ComponentUtils.group(useInputOutputDataStreamRB, useInputOutputVariablesRB);

			panel.add(useDataStreamPanel);
			panel.add(this.useInputOutputVariablesRB);

			inputOutputVariablePanel.setBorder(BorderFactory.createEmptyBorder(0,20,0,0));
		}

		IBISJLabel inOutVarLabel = new IBISJLabel(getLangString("WebServiceSettingsDialog.Listener.Variable"));
		this.outgoingMsgVariableCB = IBISComponentFactory.createComboBox()
				.withName("OutgoingMessageVariable");
		this.outgoingMsgVariableCB.setRenderer(new MessageVariableListCellRenderer());
		this.newOutgoingMsgVariableButton = createNewVariableButton("NewOutgoingMessageVariable");
		// Creates a variable typed by the message getSelectedOperationInputMessage returns, then
		// rebuilds the combo model through operationSelected before selecting the new name;
		// selecting first would fail because the old model lacks the variable.
		this.newOutgoingMsgVariableButton.addActionListener((evt) -> {
			Message inputMessage = getSelectedOperationInputMessage();
			if (inputMessage != null) {
				String newVarName = addNewVariable(inputMessage, getSelectedWSDLDefinition());
				if (newVarName != null) {
					operationSelected(getSelectedBindingOperation());
					selectVariableDefinition(newVarName, outgoingMsgVariableCB);
				}
			}
		});
		inputOutputVariablePanel.addAsRow(inOutVarLabel,
				new DlgCellFilled(this.outgoingMsgVariableCB),
				new DlgCellFixed(this.newOutgoingMsgVariableButton));
		IBISJPanel inputOutputVariableContainerPanel = new IBISJPanel(new BorderLayout());
		inputOutputVariableContainerPanel.add(inputOutputVariablePanel, BorderLayout.CENTER);
		panel.add(inputOutputVariableContainerPanel);
		return panel;
	}

	@Override
	protected void setSpecificFields() {
		// Mode		
		boolean createInstance = moduleProperties.getBoolProperty("InputConnector", true);
		if (webServiceSettings.containsProperty("createInstance")) {
			createInstance = (Boolean) this.webServiceSettings.get("createInstance").getValue();
		}
		if (createInstance) {
			this.createWFInstanceRB.setSelected(true);
		} else {
			this.receiveCallbackRB.setSelected(true);
		}
		
		boolean useVariablesToBeSelected = false;
		// A stored outgoing variable means the listener was saved in variables mode.
		if (this.webServiceSettings.containsProperty("OutgoingMsgVariable")) {
			String outgoingMsgVar = this.webServiceSettings.get("OutgoingMsgVariable").getStringValue();
			if (outgoingMsgVar != null) {
				selectVariableDefinition(outgoingMsgVar, this.outgoingMsgVariableCB);
				useVariablesToBeSelected = true;
			}
		}
		
		// In EL mode the radio is null, so only the combo selection above is applied.
		if (useVariablesToBeSelected && this.useInputOutputVariablesRB != null) { 
			// switch to InputOutputVariables mode request
			this.useInputOutputVariablesRB.setSelected(true);
		} else {
			// set data stream sub-options if not switching to variables 
			if (this.readWriteSoapBodyContentRB != null && this.webServiceSettings.containsProperty("readWriteSoapBodyContent")) {
				this.readWriteSoapBodyContentRB.setSelected(this.webServiceSettings.get("readWriteSoapBodyContent").booleanValue());
				// switching between both is handled by RadioButton group
			}
		}
		
		// Without Metro the operation combo is locked to index 0, which outside EL mode is the
		// all-operations entry from getOperations.
		if (!this.wsConnectorProperties.isUseMetro()) {
			this.operationCB.setEnabled(false);
			this.operationCB.setToolTipText(getLangString("WebServiceSettingsDialog.Listener.NoMetroNoSelection"));
			// The index check avoids firing a needless selection event when index 0 is already
			// selected.
			if (this.operationCB.getSelectedIndex() != 0) {
				this.operationCB.setSelectedIndex(0);
			}
		}
			
	}

	@Override
	protected boolean isInvokedWebService() {
		return false;
	}

	@Override
	protected PartnerLinkEndpoint getSelectedPartnerLinkEndpoint() {
		WorkflowPartnerLink selectedPartnerLink = getSelectedPartnerLink();
		if (selectedPartnerLink != null) {
			return selectedPartnerLink.getProvidedEndpoint();
		}
		return null;
	}

	@Override
	protected String getEndpointInfoPanelTitle() {
		return getLangString("WebServiceSettingsDialog.Listener.EndpointAddress");
	}

	@Override
	protected String getEndpointAddressFieldText() {
		// In callback mode both the address text and the default URL are empty, so the endpoint
		// fields show nothing instead of the provided endpoint's address.
		if (this.receiveCallbackRB.isSelected()) {
			return "";
		}
		return super.getEndpointAddressFieldText();
	}
	
	@Override
	protected String getEndpointDefaultURL() {
		if (this.receiveCallbackRB.isSelected()) {
			return "";
		}
		return super.getEndpointDefaultURL();
	}

	@Override
	protected List<WorkflowPartnerLink> getAvailablePartnerLinks() {
		return this.workflow.getPartnerLinks().getPartnerLinksWithProvidedEndpoint();
	}

	/**
	 * Mixes a String entry with BindingOperation entries. Example: the binding has A, B and C, and
	 * another listener on the same partner link handles B; outside EL mode the list is [all
	 * operations, A, C], and in EL mode it is [pleaseChooseString, A, C]. If every operation is
	 * taken, EL mode gets an empty list, while non-EL mode still gets the all-operations entry.
	 */
	@Override
	protected List<Object> getOperations() {
		List<Object> operationsVector = new ArrayList<Object>();
		EndpointWSDLDefinition wsdlDefinition = getSelectedWSDLDefinition();
		Map<String, String> alreadyHandledOperations = getAlreadyHandledOperations();
		if (!isELMode()) {
			// always add 'all Operations' option
			operationsVector.add(getLangString("WebServiceSettingsDialog.Listener.AllOperations"));
		}
		if ((wsdlDefinition != null) && (wsdlDefinition.getBinding() != null)) {
			List<BindingOperation> bindingOperations = wsdlDefinition.getBinding().getBindingOperations();
			for (BindingOperation bindingOperation : bindingOperations) {
				if (!alreadyHandledOperations.containsKey(bindingOperation.getName())) {
					operationsVector.add(bindingOperation);
				}
			}
			// The please-choose entry goes in only when at least one operation survived the
			// filter, so an EL listener with nothing left gets an empty list.
			if (isELMode() && !operationsVector.isEmpty()) {
				operationsVector.add(0, pleaseChooseString);
			}
		}
		return operationsVector;
	}

	@Override
	protected EndpointWSDLDefinition getSelectedWSDLDefinition() {
		// With no partner link selected, the single endpoint's WSDL is used only when the
		// connector does not use partner links; otherwise there is nothing to show and the result
		// is null.
		String partnerLinkName = getSelectedPartnerLinkName();
		if (partnerLinkName == null) {
			if (!this.wsConnectorProperties.isUsePartnerLink()) {
				// don't use partner link, but a single endpoint
				return this.wsConnectorProperties.getEndpointProperties().getWSDLDefinition();
			} else {
				return null;
			}
		} else {
			// Matches by name among the partner links with a provided endpoint; a name not found
			// there falls through to null.
			for (WorkflowPartnerLink partnerLink : getAvailablePartnerLinks()) {
				if (partnerLinkName.equals(partnerLink.getName())) {
					return partnerLink.getProvidedEndpoint().getEndpointProperties().getWSDLDefinition();
				}
			}
		}
		return null;
	}

	/**
	 * Returns null when the combo's selection yields no VariableDefinition.
	 */
	private String getSelectedOutgoingVariableName() {
		VariableDefinition varDef = getSelectedVariableDefinition(this.outgoingMsgVariableCB);
		if (varDef != null) {
			return varDef.getName();
		} else {
			return null;
		}
	}

	@Override
	protected Message getSelectedOperationInputMessage() {
		// The endpoint property isReceiveOperationOutputMessages swaps in the output message.
		// isEndpointPropertiesNull is tested first so a connector without endpoint properties
		// falls back to the input message instead of dereferencing null.
		if (!this.wsConnectorProperties.isEndpointPropertiesNull()
				&& this.wsConnectorProperties.getEndpointProperties().getEndpointPropertyHandler().
				getBoolProperty("isReceiveOperationOutputMessages", false)) {
			return super.getSelectedOperationOutputMessage();
		}
		// default is to use selected input message
		return super.getSelectedOperationInputMessage();
	}

	@Override
	protected List<Object> getOperationInputVariables(BindingOperation bindingOperation) {
		// Uses the same test as getSelectedOperationInputMessage, so the combo's variables and the
		// type of a newly created variable always refer to the same message.
		if (!this.wsConnectorProperties.isEndpointPropertiesNull()
				&& this.wsConnectorProperties.getEndpointProperties().getEndpointPropertyHandler().
				getBoolProperty("isReceiveOperationOutputMessages", false)) {
			return super.getOperationOutputVariables(bindingOperation);
		}
		// default is to use selected input message
		return super.getOperationInputVariables(bindingOperation);
	}

	/**
	 * Maps each operation name to "display name (id)" of another listener connector on the same
	 * selected partner link; getOperations only uses the keys. The map is empty when partner links
	 * are unused or none is selected, and a duplicate operation name keeps the last connector
	 * iterated.
	 */
	private Map<String, String> getAlreadyHandledOperations() {
		Map<String, String> alreadyHandledOperations = new HashMap<String, String>();
		if (this.wsConnectorProperties.isUsePartnerLink() && getSelectedPartnerLinkName() != null) {
			TRACER.debug("getting operations already handled by other listeners of the same partnerLink");
			for (Map.Entry<TechnicalWorkflowDrawElementValue, WSConnectorProperties> entry : this.otherWSConnectors.entrySet()) {
				TechnicalWorkflowDrawElementValue otherWSConnectorDrawElementValue = entry.getKey();
				WSConnectorProperties otherConnectorProps = entry.getValue();
		        String operationName = otherConnectorProps.getOperation();
		        if (otherConnectorProps.isUsePartnerLink() &&
		        	getSelectedPartnerLinkName().equals(otherConnectorProps.getPartnerLink()) &&
		        	operationName != null && otherConnectorProps.isListener()) {

		        	alreadyHandledOperations.put(operationName, otherWSConnectorDrawElementValue.getName().getDefaultLanguageText() +
		        		    									" (" + otherWSConnectorDrawElementValue.getId() + ")");
		        	// Only logs the missing endpoint properties; the operation is still counted as
		        	// handled.
		        	if (otherConnectorProps.isEndpointPropertiesNull()) {
		        		TRACER.warn(" WSConnector " + otherWSConnectorDrawElementValue.getName().getDefaultLanguageText() +
		        			        ": EndpointProperties null");
		        	}
		        }
			}
			TRACER.debug("result: " + alreadyHandledOperations);
		}
		return alreadyHandledOperations;
	}

	@Override
	protected void operationSelected(BindingOperation selectedOperation) {
		// Handle special logic for selecting input/output data source selection- and  'Use Data Stream'-Sub-options panels
		if (this.useInputOutputVariablesRB != null && this.useInputOutputDataStreamRB != null) {
			// A null operation forces stream mode. Selecting the stream radio fires its listener,
			// which re-enters this method, and the isSelected guard keeps that to one nested call.
			if (selectedOperation == null) {
				// if no real operation selected -> force 'Use Data Stream' option
				// reasoning: you have no operationVariables to map on
				if (!this.useInputOutputDataStreamRB.isSelected()) {
					this.useInputOutputDataStreamRB.setSelected(true);					
				}
				useInputOutputVariablesRB.setEnabled(false);
			} else {
				// allow variable selection
				useInputOutputVariablesRB.setEnabled(true);
			}
			// update variable selection label according to selection
			this.useInputOutputVariablesRB
				.setText(getLangString(selectedOperation == null && !isReadOnly() ?
									 "WebServiceSettingsDialog.Listener.InputOutputData.UseVariables.WithHint" :
									 "WebServiceSettingsDialog.Listener.InputOutputData.UseVariables"));
		}
		
		// enable/disable data stream sub-options
		boolean isUseDataStreamSelected = this.useInputOutputDataStreamRB != null && this.useInputOutputDataStreamRB.isSelected();
		if (this.readWriteCompleteSoapMsgRB != null && this.readWriteSoapBodyContentRB != null) {
			this.readWriteCompleteSoapMsgRB.setEnabled(isUseDataStreamSelected);
			this.readWriteSoapBodyContentRB.setEnabled(isUseDataStreamSelected);
		}
		
		// enable/disable input/output variable selection
		this.outgoingMsgVariableCB.setEnabled(selectedOperation != null && !isUseDataStreamSelected);
		this.newOutgoingMsgVariableButton.setEnabled(selectedOperation!= null && !isUseDataStreamSelected);
		// A fresh DefaultComboBoxModel selects its first element, so any earlier selection in the
		// combo is replaced on every call.
		this.outgoingMsgVariableCB.setModel(new DefaultComboBoxModel<>(
				getOperationInputVariables(selectedOperation).toArray(new Object[]{})));
	}

	@Override
	protected boolean validatePanel() {
		// Superclass checks run first; a failure there stops validation before any
		// listener-specific warning.
		if (!super.validatePanel()) {
			return false;
		}

		// check for supporting operation
		if (getSelectedBindingOperation() == null && this.useInputOutputVariablesRB != null && 
			this.useInputOutputVariablesRB.isSelected()) {
			IBISMessage.getInstance().showWarning(this, getLangString(
										"WebServiceSettingsDialog.Error.SelectOperation"));
			ComponentUtils.requestFocus(this.operationCB);
			return false;
		}

		// check for selected variable for 'OutgoingMessage'
		if (!isELMode() && !this.useInputOutputVariablesRB.isSelected()
				|| getSelectedOutgoingVariableName() != null) {

			// preferred way: warn user, but still continue 
			if (this.correlationsTable != null) {
				// Each correlation set whose property aliases do not cover the received message
				// gets an information message, but validation still succeeds.
				for (CorrelationsTable.CorrelationWrapper correlationWrapper : this.correlationsTable
						.getCorrelationWrappers()) {
					List<QName> messageNamesToCheck = new ArrayList<QName>();
					Message inputMessage = getSelectedOperationInputMessage();
					// Without a resolvable message there is nothing to check, so every set is
					// skipped.
					if (inputMessage == null) {
						continue;
					}
					messageNamesToCheck.add(inputMessage.getQName());
					if (!CorrelationUtil.isMessageTypesUsedInPropertyAlias(
							correlationWrapper.getCorrelationSet(),
							messageNamesToCheck, this.workflow)) {
						IBISMessage.getInstance()
								.showInformation(
										this,
										getLangString(
												"WebServiceSettingsDialog.Listener.NoPropertyAliasForMsg",
												new String[] { correlationWrapper
														.getCorrelationSet()
														.getName() }));
					}
				}
			}
			
			// Validation saves as a side effect, so a successful validatePanel call also persists
			// the settings.
			save();
			return true;
		} else {
			// no outgoing message variable selected
			IBISMessage.getInstance().showWarning(this, getLangString(
										"WebServiceSettingsDialog.Listener.SelectVariable"));
			ComponentUtils.requestFocus(this.outgoingMsgVariableCB);
			return false;
		}
	}

	@Override
	protected void saveProperties() {
		super.saveProperties();
		
		// Outgoing message variable
		if (getSelectedOutgoingVariableName() != null && 
			(this.useInputOutputVariablesRB == null  || this.useInputOutputVariablesRB.isSelected())) {
			this.webServiceSettings.setProperty(new StringProperty("OutgoingMsgVariable", getSelectedOutgoingVariableName()));
		} else {
			// clear no longer needed properties
			this.webServiceSettings.removeProperty("OutgoingMsgVariable");
			if (this.readWriteSoapBodyContentRB != null) {
				this.webServiceSettings.setProperty(
					new BooleanProperty("readWriteSoapBodyContent",
										this.readWriteSoapBodyContentRB.isSelected()));				
			}
		}
		

		// receive Mode
		this.webServiceSettings.setProperty(new BooleanProperty("createInstance",
															this.createWFInstanceRB.isSelected()));
		
		// Operation
		BindingOperation bindingOperation = getSelectedBindingOperation();
		// The one-way flag is written only for a real operation; the all-operations and
		// please-choose entries leave any existing value in place.
		if (bindingOperation != null) {
			this.webServiceSettings.setProperty(
					new BooleanProperty("OperationIsOneWay",
										Boolean.valueOf(isOneWayOperationSelected())));
		}
	}

	@Override
	public String getComponentName() {
		// Fixed identifier for this panel, independent of the selected mode or operation.
		return "EditListenerWebServiceSettings";
	}

}

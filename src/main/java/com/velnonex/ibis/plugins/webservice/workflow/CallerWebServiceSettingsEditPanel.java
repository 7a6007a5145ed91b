/*
 * Edits the settings of a workflow module that calls an external web service: the operation, its
 * SOAPAction and one-way flag, and whether message data flows through a data stream or through
 * workflow variables. It plugs into AbstractWebServiceSettingsEditPanel by overriding its hooks.
 * setSpecificFields loads stored values into the controls. operationSelected re-derives the combo
 * models and which controls are enabled whenever the operation or a radio button changes.
 * validatePanel checks the input, then calls save, which reaches saveProperties to write
 * webServiceSettings back. In EL mode the radio buttons are never created, so every method that
 * touches them either null-checks them or relies on an EL-mode test first.
 */
package com.velnonex.ibis.plugins.webservice.workflow;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractComplexTitledDialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.layout.ListLayout;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.EndpointWSDLDefinition;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentHelper;
import com.velnonex.ibis.configuration.workflowtool.el.correlation.CorrelationUtil;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramUtil;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLinkValue;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.plugins.webservice.Correlation;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.partnerlink.PartnerLinkEndpoint;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowPartnerLink;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.wsdl.BindingOperation;
import javax.wsdl.Message;
import javax.xml.namespace.QName;

/**
 * Caller-side settings panel; the WSDL operation list, partner links and endpoint hints are all
 * taken from the invoked endpoint rather than a provided one.
 */
public class CallerWebServiceSettingsEditPanel extends AbstractWebServiceSettingsEditPanel {

  private static final long serialVersionUID = 1L;

  private static final IBISTracer Tracer = IBISTracer
      .getTracer(CallerWebServiceSettingsEditPanel.class);

  private static final Icon INPUT_MESSAGE_ICON = ImageServer.getInstance().getImageIcon(
      "14x14/colored/context-menu_input-message_14.png");

  private static final Icon OUTPUT_MESSAGE_ICON = ImageServer.getInstance().getImageIcon(
      "14x14/colored/context-menu_output-message_14.png");

  private IBISJComboBox<Object> incomingMsgVariableCB;

  private IBISJComboBox<Object> outgoingMsgVariableCB;

  private IBISJButton newIncomingMsgVariableButton;

  private IBISJButton newOutgoingMsgVariableButton;

  private IBISJTextField soapActionField;

  private GroupPanelWithRightCheckBox operationPropertiesPanel;

  private IBISJCheckBox oneWayOperationCB;

  private IBISJCheckBox autoDetectOperationPropertiesCB;

  private IBISJRadioButton useInputOutputDataStreamRB;
  private IBISJRadioButton readWriteCompleteSoapMsgRB;
  private IBISJRadioButton readWriteSoapBodyContentRB;

  private IBISJRadioButton useInputOutputVariablesRB;

  /**
   * Lazily computed cache for isSOAPActionOverwrittenInVarMapping; null means not yet computed. It
   * is filled once per panel instance, so later changes to the module's data assignments are not
   * seen.
   */
  private Boolean soapActionOverwrittenInVarMapping;

  public CallerWebServiceSettingsEditPanel(DrawPanelTechnicalWorkflowBase drawSurface,
      I_Workflow workflow, MapProperty webServiceSettings, IBISPropertyHandler moduleProperties,
      ModuleData moduleData, TechnicalWorkflowModule wfModule) {
    super(drawSurface, workflow, webServiceSettings, moduleProperties, moduleData, wfModule);
  }

  /**
   * returns the component that shall get the focus when the dialog is opened
   */
  protected JComponent getFirstFocusComponent() {
    // Focus goes to the partner link combo when the connector is bound through a partner link,
    // otherwise to the operation combo.
    return wsConnectorProperties.isUsePartnerLink() ? partnerLinkCB : operationCB;
  }

  protected String getTitle() {
    return getLangString("WebServiceSettingsDialog.Caller.Title");
  }

  protected String getDescription() {
    // EL mode takes precedence, so the partner link variant of the description is only used
    // outside EL mode.
    if (isELMode()) {
      return getLangString("WebServiceSettingsDialog.Caller.DescriptionEL");
    } else {
      if (isUsePartnerLink()) {
        return getLangString("WebServiceSettingsDialog.Caller.DescriptionWithPartnerLink");
      } else {
        return getLangString("WebServiceSettingsDialog.Caller.Description");
      }
    }
  }

  @Override
  protected JPanel createTopPanel() {
    // Returns null, so this panel contributes no top section.
    return null;
  }

  @Override
  protected JPanel createOperationsPanel() {
    DialogGroupPanel panel = new DialogGroupPanel(
        BasePanel.getLangString("WebServiceSettingsDialog.Caller.Operation"));

    panel.add(new JLabel(getLangString("WebServiceSettingsDialog.Operation")));
    panel.add(getOperationsComboBox());

    autoDetectOperationPropertiesCB = IBISComponentFactory
        .createCheckBox(
            getLangString("WebServiceSettingsDialog.Caller.AutoDetectOperationProperties"))
        .withName("AutoDetectOperationProperties");
    // Checking auto-detect clears and locks the SOAPAction field and forces one-way off.
    // Unchecking re-enables both only when the dialog is editable. The listener reads
    // soapActionField and oneWayOperationCB, which are only created further down, so it must not
    // fire before they exist.
    autoDetectOperationPropertiesCB.addItemListener(e -> {
      if (autoDetectOperationPropertiesCB.isSelected()) {
        soapActionField.setText("");
        soapActionField.setEnabled(false);
        oneWayOperationCB.setSelected(false);
        oneWayOperationCB.setEnabled(false);
      } else {
        soapActionField.setEnabled(!isReadOnly());
        oneWayOperationCB.setEnabled(!isReadOnly());
      }
    });
    // The auto-detect checkbox is shown in this group's title row instead of inside the group
    // body.
    operationPropertiesPanel = new GroupPanelWithRightCheckBox(
        getLangString("WebServiceSettingsDialog.Caller.OperationProperties"),
        autoDetectOperationPropertiesCB);
    soapActionField = IBISComponentFactory.createTextField().withName(
        "SOAPAction");
    operationPropertiesPanel.addAsRow("WebServiceSettingsDialog.Caller.SOAPAction",
        soapActionField);
    oneWayOperationCB = IBISComponentFactory
        .createCheckBox(getLangString("WebServiceSettingsDialog.Caller.OperationIsOneWay"))
        .withName("OnyWayOperation");
    operationPropertiesPanel.add(oneWayOperationCB, "FullRow");
    panel.addAsRow(operationPropertiesPanel.getWrapperPanel());

    return panel;
  }

  @Override
  protected JPanel createInputOutputDataPanel() {
    DialogGroupPanel panel = new DialogGroupPanel(
        BasePanel.getLangString("WebServiceSettingsDialog.Caller.InputOutputData"),
        new RowLayout());

    DialogPanel inputOutputVariablePanel = new DialogPanel();

    // The stream/variables choice exists only outside EL mode. In EL mode these radio fields stay
    // null, and variables are always used.
    if (!isELMode()) {
      // Shared by both outer radio buttons. Only SELECTED events are handled, because each switch
      // also fires a DESELECTED event on the other button. The handler reruns operationSelected so
      // enablement follows the new mode.
      ItemListener inputOutputRBsListener = e -> {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          BindingOperation selectedOperation = getSelectedBindingOperation();
          operationSelected(selectedOperation);
        }
      };

      IBISJPanel useDataStreamPanel = new IBISJPanel(new RowLayout(0));
      // Created selected, so data-stream mode is the default until setSpecificFields finds stored
      // variables.
      useInputOutputDataStreamRB = IBISComponentFactory
          .createRadioButton(
              getLangString("WebServiceSettingsDialog.Caller.InputOutputData.UseDataStream"),
              true)
          .withName("UseInputOutputDataStream");
      useInputOutputDataStreamRB.addItemListener(inputOutputRBsListener);
      useDataStreamPanel.add(useInputOutputDataStreamRB);
      readWriteCompleteSoapMsgRB = IBISComponentFactory.createRadioButton(
          getLangString("WebServiceSettingsDialog.Caller.InputOutputData.UseDataStream.CompleteSoapMessage"),
          true).withName("ReadWriteCompleteSOAPMessage");
      readWriteSoapBodyContentRB = IBISComponentFactory.createRadioButton(
          getLangString("WebServiceSettingsDialog.Caller.InputOutputData.UseDataStream.OnlySoapBodyContent"))
          .withName("ReadWriteSOAPBodyContent");
      // The complete-message/body-content pair is grouped separately from the outer
      // stream/variables pair below. That way switching to variables keeps the sub-choice that was
      // made.
      ComponentUtils.group(readWriteCompleteSoapMsgRB, readWriteSoapBodyContentRB);
      IBISJPanel useDataStreamSubOptionsPanel = new IBISJPanel(new ListLayout(ListLayout.FIX,
          ListLayout.FIX, ListLayout.FIX, ListLayout.FILL));
      // The 20-pixel left inset indents the sub-options under their parent radio button.
      useDataStreamSubOptionsPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
      useDataStreamSubOptionsPanel.add(new JLabel(
          getLangString("WebServiceSettingsDialog.Caller.InputOutputData.UseDataStream.With")));
      useDataStreamSubOptionsPanel.add(readWriteCompleteSoapMsgRB);
      useDataStreamSubOptionsPanel.add(readWriteSoapBodyContentRB);
      useDataStreamSubOptionsPanel.add(Box.createHorizontalGlue());
      useDataStreamPanel.add(useDataStreamSubOptionsPanel);

      useInputOutputVariablesRB = IBISComponentFactory.createRadioButton(
          getLangString("WebServiceSettingsDialog.Caller.InputOutputData.UseVariables"))
          .withName("UseInputOutputVariables");
      useInputOutputVariablesRB.addItemListener(inputOutputRBsListener);
      ComponentUtils.group(useInputOutputDataStreamRB, useInputOutputVariablesRB);
      panel.add(useDataStreamPanel);
      panel.add(useInputOutputVariablesRB);

      // The variable rows are indented under the variables radio button only when that button
      // exists.
      inputOutputVariablePanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
    }

    IBISJLabel inputVarLabel = new IBISJLabel(
        getLangString("WebServiceSettingsDialog.Caller.InputVariable"), INPUT_MESSAGE_ICON,
        SwingConstants.LEFT);
    incomingMsgVariableCB = IBISComponentFactory.createComboBox()
        .withName("IncomingMessageVariable");
    incomingMsgVariableCB.setRenderer(new MessageVariableListCellRenderer());
    newIncomingMsgVariableButton = createNewVariableButton("NewIncomingMessageVariable");
    // Creates a variable typed by the selected operation's input message. If one was created, the
    // combo models are rebuilt first and the new name is selected afterwards; in the other order
    // the new variable would not yet be in the list.
    newIncomingMsgVariableButton.addActionListener(e -> {
      Message inputMessage = getSelectedOperationInputMessage();
      if (inputMessage != null) {
        String newVarName = addNewVariable(inputMessage, getSelectedWSDLDefinition());
        if (newVarName != null) {
          operationSelected(getSelectedBindingOperation());
          selectVariableDefinition(newVarName, incomingMsgVariableCB);
        }
      }
    });
    inputOutputVariablePanel.addAsRow(inputVarLabel,
        new DlgCellFilled(incomingMsgVariableCB),
        new DlgCellFixed(newIncomingMsgVariableButton));

    IBISJLabel outputVarLabel = new IBISJLabel(
        getLangString("WebServiceSettingsDialog.Caller.OutputVariable"),
        OUTPUT_MESSAGE_ICON, SwingConstants.LEFT);
    outgoingMsgVariableCB = IBISComponentFactory.createComboBox()
        .withName("OutgoingMessageVariable");
    outgoingMsgVariableCB.setRenderer(new MessageVariableListCellRenderer());
    newOutgoingMsgVariableButton = createNewVariableButton("NewOutgoingMessageVariable");
    // Same as the incoming button, but uses the output message, which is null for a one-way
    // operation, in which case nothing happens.
    newOutgoingMsgVariableButton.addActionListener(e -> {
      Message outputMessage = getSelectedOperationOutputMessage();
      if (outputMessage != null) {
        String newVarName = addNewVariable(outputMessage, getSelectedWSDLDefinition());
        if (newVarName != null) {
          operationSelected(getSelectedBindingOperation());
          selectVariableDefinition(newVarName, outgoingMsgVariableCB);
        }
      }
    });
    inputOutputVariablePanel.addAsRow(outputVarLabel, new DlgCellFilled(
        outgoingMsgVariableCB), new DlgCellFixed(newOutgoingMsgVariableButton));
    IBISJPanel inputOutputVariableContainerPanel = new IBISJPanel(new BorderLayout());
    inputOutputVariableContainerPanel.add(inputOutputVariablePanel, BorderLayout.CENTER);
    panel.add(inputOutputVariableContainerPanel);

    return panel;
  }

  @Override
  protected boolean isInvokedWebService() {
    return true;
  }

  /**
   * Returns false when the endpoint properties are missing. When true, no output variable is
   * required or enabled, because the response does not come back on this call.
   */
  private boolean isServiceWithInvokeAsync() {
    return !wsConnectorProperties.isEndpointPropertiesNull()
        && wsConnectorProperties.getEndpointProperties().getEndpointPropertyHandler()
            .getBoolProperty("invokeAsync", false);
  }

  @Override
  protected void setSpecificFields() {
    // With a WSDL operation selected, SOAPAction and the one-way flag come from the binding, and
    // auto-detect is locked off. The flag is one-way when the binding operation has no output.
    BindingOperation bindingOperation = getSelectedBindingOperation();
    if (bindingOperation != null) {
      autoDetectOperationPropertiesCB.setSelected(false);
      autoDetectOperationPropertiesCB.setEnabled(false);
      soapActionField.setText(DefinitionUtil.getSOAPAction(bindingOperation));
      oneWayOperationCB.setSelected(bindingOperation.getBindingOutput() == null);
    } else {
      // Auto-detect is offered only when editable, using Metro, and when SOAPAction is not already
      // set through the variable mapping.
      autoDetectOperationPropertiesCB
          .setEnabled(!isReadOnly() && wsConnectorProperties.isUseMetro()
              && !isSOAPActionOverwrittenInVarMapping());
      autoDetectOperationPropertiesCB.setSelected(false); // will be selected automatically if
                                                          // necessary
      if (webServiceSettings.containsProperty("SOAPAction")) {
        String soapAction = webServiceSettings.get("SOAPAction").getStringValue();
        soapActionField.setText(soapAction);
      } else if (moduleProperties != null
          && StringUtil.isSet(moduleProperties.getProperty("SOAPAction", ""))) {
        soapActionField.setText(moduleProperties.getProperty("SOAPAction"));
      } else {
        if (!isSOAPActionOverwrittenInVarMapping()) {
          autoDetectOperationPropertiesCB.setSelected(true);
        }
      }

      if (webServiceSettings.containsProperty("OperationIsOneWay")) {
        oneWayOperationCB.setSelected(webServiceSettings.get(
            "OperationIsOneWay").booleanValue());
      }
    }
    // Marks the field as overridden whatever the operation state; operationSelected keeps this
    // tooltip by not clearing it in this case.
    if (isSOAPActionOverwrittenInVarMapping()) {
      soapActionField.setBackground(Colors.WARNING_COMPONENT_BACKGROUND_COLOR);
      soapActionField.setToolTipText(getLangString("WebServiceSettingsDialog.Caller.OverwrittenInVarMapping"));
    }

    // Any stored message variable switches the dialog into variables mode. Otherwise the stored
    // body-content choice is restored.
    boolean useVariablesToBeSelected = false;

    if (webServiceSettings.containsProperty("IncomingMsgVariable")) {
      String incomingMsgVar = webServiceSettings.get("IncomingMsgVariable").getStringValue();
      if (incomingMsgVar != null) {
        selectVariableDefinition(incomingMsgVar, incomingMsgVariableCB);
        useVariablesToBeSelected = true;
      }
    }
    if (webServiceSettings.containsProperty("OutgoingMsgVariable")) {
      String outgoingMsgVar = webServiceSettings.get("OutgoingMsgVariable").getStringValue();
      if (outgoingMsgVar != null) {
        selectVariableDefinition(outgoingMsgVar, outgoingMsgVariableCB);
        useVariablesToBeSelected = true;
      }
    }
    
    // The radio buttons are null in EL mode, hence the null checks.
    if(useVariablesToBeSelected && useInputOutputVariablesRB != null){
      useInputOutputVariablesRB.setSelected(true);
    } else if(readWriteSoapBodyContentRB != null && webServiceSettings.containsProperty("readWriteSoapBodyContent")){
      readWriteSoapBodyContentRB.setSelected(webServiceSettings.get("readWriteSoapBodyContent").booleanValue());
    }
  }

  @Override
  protected PartnerLinkEndpoint getSelectedPartnerLinkEndpoint() {
    // Uses the partner link's invoked endpoint, matching getAvailablePartnerLinks, which only
    // lists links that have one.
    WorkflowPartnerLink selectedPartnerLink = getSelectedPartnerLink();
    if (selectedPartnerLink != null) {
      return selectedPartnerLink.getInvokedEndpoint();
    }
    return null;
  }

  @Override
  protected String getEndpointInfoPanelTitle() {
    return getLangString("WebServiceSettingsDialog.Caller.EndpointAddress");
  }

  @Override
  protected String getEndpointInfoPanelHint() {
    // A ServerName override in the module's variable mapping wins over a system diagram setting.
    // The hint is returned in parentheses, or null when neither applies.
    if (AssignmentHelper.isModulePropertyOverwritten(
        ((TechnicalWorkflowDrawElementValue) wfModule.getDrawElementValue()).getDataAssignments(),
        "ServerName")) {
      return "(" + BasePanel.getLangString("WebServiceSettingsDialog.Caller.OverwrittenInVarMapping")
          + ")";
    } else {
      // The resource link's properties are consulted only when the system diagram links this
      // module at all; the link data also supplies the target workflow name for the message.
      LinkData systemDiagramLinkData = SystemDiagramUtil.getLinkDataFromSystemDiagramElementsForTechnicalWorkflowModule(
          moduleData.getModuleName(), null, null);
      if (systemDiagramLinkData != null) {
        ResourceLinkValue systemDiagramConfig = SystemDiagramUtil.getResourceLinkValueForTechnicalWorkflowModule(
            moduleData.getModuleName(), null, null);
        if (systemDiagramConfig != null
            && systemDiagramConfig.getProperties() != null
            && systemDiagramConfig.getProperties().get(
                "ServerName") != null) {
          return "("
              + BasePanel.getLangString(
                  "WebServiceSettingsDialog.Caller.OverwrittenInSystemDiagram",
                  systemDiagramLinkData.getTargetWorkflowName()) + ")";
        }
      }
    }
    return null;
  }

  @Override
  protected String getEndpointAddressFieldText() {
    // For a callback endpoint the address field shows a fixed notice instead of an address.
    // isEnableEndpointAddressUriOptionsMenu compares against that same text.
    if (getSelectedEndpointProperties() != null
        && getSelectedEndpointProperties().getEndpointPropertyHandler().getBoolProperty(
            "isCallback")) {
      return BasePanel.getLangString("WebServiceConnectorDoCallbackInvocation.AddressIsOverwritten");
    } else {
      return super.getEndpointAddressFieldText();
    }
  }

  private boolean isSOAPActionOverwrittenInVarMapping() {
    // Checks the module's data assignments for a SOAPAction mapping on first use only.
    if (soapActionOverwrittenInVarMapping == null) {
      soapActionOverwrittenInVarMapping = AssignmentHelper
          .isModulePropertyOverwritten(
              ((TechnicalWorkflowDrawElementValue) wfModule.getDrawElementValue())
                  .getDataAssignments(), "SOAPAction");
    }
    return soapActionOverwrittenInVarMapping;
  }

  @Override
  protected List<WorkflowPartnerLink> getAvailablePartnerLinks() {
    return workflow.getPartnerLinks().getPartnerLinksWithInvokedEndpoint();
  }

  @Override
  protected List<Object> getOperations() {
    // Outside EL mode a "not specified" entry always leads the list, so an empty list never
    // occurs. In EL mode a "please choose" entry is put first only if the binding has operations.
    // Example: a binding with op1 and op2 gives [not specified, op1, op2] normally and [please
    // choose, op1, op2] in EL mode. No binding gives just [not specified], or an empty list in EL
    // mode.
    List<Object> operations = new ArrayList<Object>();
    EndpointWSDLDefinition wsdlDefinition = getSelectedWSDLDefinition();
    if (!isELMode()) {
      operations.add(getLangString("WebServiceSettingsDialog.Caller.OperationNotSpecified"));
    }
    if (wsdlDefinition != null && wsdlDefinition.getBinding() != null) {
      List<BindingOperation> bindingOperations = wsdlDefinition.getBinding().getBindingOperations();
      operations.addAll(bindingOperations);
      if (isELMode() && !operations.isEmpty()) {
        operations.add(0, pleaseChooseString);
      }
    }
    return operations;
  }

  @Override
  protected EndpointWSDLDefinition getSelectedWSDLDefinition() {
    // With no partner link selected, the WSDL comes from the connector's own endpoint properties,
    // but only when partner links are not in use. Otherwise it is null.
    String partnerLinkName = getSelectedPartnerLinkName();
    if (partnerLinkName == null) {
      if (!wsConnectorProperties.isUsePartnerLink()) {
        // partner link nicht über properties angebunden
        return wsConnectorProperties.getEndpointProperties().getWSDLDefinition();
      } else {
        return null;
      }
    } else {
      // Matches by name against the available partner links; the first match wins, and an unknown
      // name yields null.
      for (WorkflowPartnerLink partnerLink : getAvailablePartnerLinks()) {
        if (partnerLinkName.equals(partnerLink.getName())) {
          return partnerLink.getInvokedEndpoint().getEndpointProperties().getWSDLDefinition();
        }
      }
      return null;
    }
  }

  /**
   * Null when the combo yields no VariableDefinition, which validatePanel and saveProperties treat
   * as no selection.
   */
  private String getSelectedIncomingVariableName() {
    VariableDefinition varDef = getSelectedVariableDefinition(incomingMsgVariableCB);
    if (varDef != null) {
      return varDef.getName();
    } else {
      return null;
    }
  }

  private String getSelectedOutgoingVariableName() {
    VariableDefinition varDef = getSelectedVariableDefinition(outgoingMsgVariableCB);
    if (varDef != null) {
      return varDef.getName();
    } else {
      return null;
    }
  }

  @Override
  protected boolean isEnableEndpointAddressUriOptionsMenu() {
    // The URI options menu is disabled while the field shows the callback notice, detected by
    // comparing the displayed text with the localized notice.
    return super.isEnableEndpointAddressUriOptionsMenu()
        && !endpointAddressField.getText().equals(
            BasePanel.getLangString("WebServiceConnectorDoCallbackInvocation.AddressIsOverwritten"));
  }

  /**
   * Central refresh of all operation-dependent controls; called on operation change, radio change
   * and after a variable is created. The variables option requires both a selected operation and
   * Metro. Otherwise the dialog is forced back to data-stream mode and the option is disabled.
   */
  @Override
  protected void operationSelected(BindingOperation selectedOperation) {
    Tracer.debug("operationSelected " + selectedOperation);
    if(useInputOutputVariablesRB != null && useInputOutputDataStreamRB != null){
      if (selectedOperation != null && wsConnectorProperties.isUseMetro()) {
        useInputOutputVariablesRB.setEnabled(true);
      }
      else {
        if (!useInputOutputDataStreamRB.isSelected()) {
          useInputOutputDataStreamRB.setSelected(true);
        }
        if (!wsConnectorProperties.isUseMetro()) {
          useInputOutputVariablesRB.setToolTipText(getLangString("WebServiceSettingsDialog.Caller.NoMetroNoSelection"));
        }
        useInputOutputVariablesRB.setEnabled(false);
      }
      
      // Without an operation and when editable, the label includes a hint about selecting an
      // operation first.
      useInputOutputVariablesRB.setText(getLangString(selectedOperation == null && !isReadOnly() ? "WebServiceSettingsDialog.Caller.InputOutputData.UseVariables.WithHint" : "WebServiceSettingsDialog.Caller.InputOutputData.UseVariables"));
    }
    // Read after the possible forced switch above, so it reflects the final mode.
    boolean isUseDataStreamSelected = useInputOutputDataStreamRB != null && useInputOutputDataStreamRB.isSelected();
    
    // Tooltips are reset here and reapplied below for the current state. The SOAPAction tooltip is
    // left alone when it carries the variable-mapping warning.
    oneWayOperationCB.setToolTipText(null);
    if (!isSOAPActionOverwrittenInVarMapping()) {
      soapActionField.setToolTipText(null);
    }
    
    // The complete/body sub-options only apply in data-stream mode.
    if (readWriteCompleteSoapMsgRB != null && readWriteSoapBodyContentRB != null) {
      readWriteCompleteSoapMsgRB.setEnabled(isUseDataStreamSelected);
      readWriteSoapBodyContentRB.setEnabled(isUseDataStreamSelected);
    } 
    
    outgoingMsgVariableCB.setToolTipText(null);
    
    // Replacing the models rebuilds both lists for the new operation; a DefaultComboBoxModel built
    // from a non-empty array starts with its first entry selected.
    incomingMsgVariableCB.setModel(new DefaultComboBoxModel<Object>(getOperationInputVariables(
        selectedOperation).toArray()));
    // The incoming variable is selectable only with an operation and in variables mode.
    incomingMsgVariableCB.setEnabled(selectedOperation != null && !isUseDataStreamSelected);
    outgoingMsgVariableCB.setModel(new DefaultComboBoxModel<Object>(getOperationOutputVariables(
        selectedOperation).toArray()));
    newIncomingMsgVariableButton.setEnabled(selectedOperation != null && !isUseDataStreamSelected);
    
    // A selected operation locks SOAPAction and the one-way flag to the WSDL values and turns
    // auto-detect off.
    if (selectedOperation != null) {
      autoDetectOperationPropertiesCB.setEnabled(false);
      autoDetectOperationPropertiesCB.setSelected(false);
      soapActionField.setText(DefinitionUtil.getSOAPAction(selectedOperation));
      soapActionField.setEnabled(false);
      if (!isSOAPActionOverwrittenInVarMapping()) {
        soapActionField.setToolTipText(getLangString("WebServiceSettingsDialog.Caller.SOAPActionTakenFromOperation"));
      }
      oneWayOperationCB.setSelected(isOneWayOperationSelected());
      oneWayOperationCB.setEnabled(false);
      oneWayOperationCB.setToolTipText(getLangString("WebServiceSettingsDialog.Caller.OneWayOperationTakenFromOperation"));

      // The outgoing variable needs a two-way, synchronous call in variables mode. Example: a
      // one-way operation disables the combo and the button and adds a tooltip explaining why.
      outgoingMsgVariableCB.setEnabled(!isOneWayOperationSelected() && !isServiceWithInvokeAsync() && !isUseDataStreamSelected);
      if (isOneWayOperationSelected()) {
        outgoingMsgVariableCB.setToolTipText(getLangString(
            "WebServiceSettingsDialog.Caller.NoOutgoingVariableSelection"));
      }
      newOutgoingMsgVariableButton.setEnabled(!isOneWayOperationSelected() && !isServiceWithInvokeAsync() && !isUseDataStreamSelected);
      
    } else {
      // Without an operation, SOAPAction and one-way are editable by hand. No output variable can
      // be chosen, because there is no output message to type it by.
      autoDetectOperationPropertiesCB
          .setEnabled(!isReadOnly() && wsConnectorProperties.isUseMetro()
              && !isSOAPActionOverwrittenInVarMapping());
      soapActionField.setEnabled(true);
      oneWayOperationCB.setEnabled(true);
      outgoingMsgVariableCB.setEnabled(false);
      newOutgoingMsgVariableButton.setEnabled(false);
    }

    // The operation properties group is hidden entirely in EL mode.
    operationPropertiesPanel.getWrapperPanel().setVisible(!isELMode());
  }

  /**
   * Checks run in order and the first failure shows a warning, focuses the offending control and
   * returns false. The correlation check only informs and never blocks. Only after all checks pass
   * is save called.
   */
  @Override
  protected boolean validatePanel() {
    if (!super.validatePanel()) {
      return false;
    }
    // Variables mode needs an operation, because variable types come from its messages.
    if (getSelectedBindingOperation() == null && useInputOutputVariablesRB != null
        && useInputOutputVariablesRB.isSelected()) {
      IBISMessage.getInstance().showWarning(this,
          getLangString("WebServiceSettingsDialog.Error.SelectOperation"));
      ComponentUtils.requestFocus(operationCB);
      return false;
    }
    // In EL mode useInputOutputVariablesRB is null, so the isELMode test must come first for the
    // second operand to be skipped.
    if (isELMode() || useInputOutputVariablesRB.isSelected()) {
      if (getSelectedIncomingVariableName() == null) {
        IBISMessage.getInstance().showWarning(this,
            getLangString("WebServiceSettingsDialog.Caller.SelectInputVariable"));
        ComponentUtils.requestFocus(incomingMsgVariableCB);
        return false;
      }
      // An output variable is required only for a two-way, synchronous call, the same condition
      // that enables its combo.
      if (!isOneWayOperationSelected() && !isServiceWithInvokeAsync()
          && getSelectedOutgoingVariableName() == null) {
        IBISMessage.getInstance().showWarning(this,
            getLangString("WebServiceSettingsDialog.Caller.SelectOutputVariable"));
        ComponentUtils.requestFocus(outgoingMsgVariableCB);
        return false;
      }
    }
    if (correlationsTable != null) {
      // Collects the message names each correlation applies to. Pattern "request" uses the input
      // message, "response" the output, "request-response" both. Example: request-response on a
      // one-way operation checks only the input message, since the output is null.
      for (CorrelationsTable.CorrelationWrapper correlationWrapper : correlationsTable.getCorrelationWrappers()) {
        Correlation correlation = correlationWrapper.getCorrelation();
        List<QName> messageNamesToCheck = new ArrayList<QName>();
        Message inputMessage = getSelectedOperationInputMessage();
        Message outputMessage = getSelectedOperationOutputMessage();
        if ((correlation.getPattern().equals("request") || correlation
            .getPattern().equals("request-response"))
            && inputMessage != null) {
          messageNamesToCheck.add(inputMessage.getQName());
        }
        if ((correlation.getPattern().equals("response") || correlation
            .getPattern().equals("request-response"))
            && outputMessage != null) {
          messageNamesToCheck.add(outputMessage.getQName());
        }
        // Shows an information message when none of the collected message types is used in a
        // property alias of the correlation set.
        if (!CorrelationUtil.isMessageTypesUsedInPropertyAlias(
            correlationWrapper.getCorrelationSet(), messageNamesToCheck, workflow)) {
          IBISMessage.getInstance().showInformation(
              this,
              getLangString("WebServiceSettingsDialog.Caller.NoPropertyAliasForInputOutputMsg",
                  new String[] {correlationWrapper.getCorrelationSet().getName()}));
        }
      }
    }
    save();
    return true;
  }

  @Override
  protected void saveProperties() {
    super.saveProperties();

    if (getSelectedIncomingVariableName() != null
        && (useInputOutputVariablesRB == null || useInputOutputVariablesRB.isSelected())) {
      webServiceSettings.setProperty(new StringProperty(
          "IncomingMsgVariable", getSelectedIncomingVariableName()));
    } else {
      webServiceSettings.removeProperty("IncomingMsgVariable");
      if(readWriteSoapBodyContentRB != null){
        webServiceSettings.setProperty(new BooleanProperty("readWriteSoapBodyContent", readWriteSoapBodyContentRB.isSelected()));
      }
    }
    if (getSelectedOutgoingVariableName() != null
        && (useInputOutputVariablesRB == null || useInputOutputVariablesRB.isSelected())) {
      webServiceSettings.setProperty(new StringProperty(
          "OutgoingMsgVariable", getSelectedOutgoingVariableName()));
    } else {
      webServiceSettings.removeProperty("OutgoingMsgVariable");
    }

    // Auto-detect removes both keys. On reopening, setSpecificFields then falls back to the module
    // property or checks auto-detect again. Otherwise the field values are stored even when empty.
    if (autoDetectOperationPropertiesCB.isSelected()) {
      webServiceSettings.removeProperty("SOAPAction");
      webServiceSettings.removeProperty("OperationIsOneWay");
    } else {
      webServiceSettings.setProperty(new StringProperty(
          "SOAPAction", soapActionField.getText()));
      webServiceSettings.setProperty(new BooleanProperty(
          "OperationIsOneWay", oneWayOperationCB.isSelected()));
    }
  }

  @Override
  public String getComponentName() {
    return "EditCallerWebServiceSettings";
  }

  /**
   * Titled dialog group whose title row holds the given checkbox next to the title text.
   */
  public static class GroupPanelWithRightCheckBox extends AbstractComplexTitledDialogPanel {

    private static final long serialVersionUID = 1L;

    private final IBISJCheckBox checkBox;

    private final JLabel titleLabel;

    public GroupPanelWithRightCheckBox(String title, IBISJCheckBox checkBox) {
      super(new PropertyLayout());

      titleLabel = new IBISJLabel(title);
      // Uses the look-and-feel font for titled borders so this title matches other group titles.
      titleLabel.setFont(UIManager.getFont("TitledBorder.font"));
      this.checkBox = checkBox;
    }

    @Override
    protected Component getTitleComponent() {
      // Lays out the title label and the checkbox side by side in one box-layout row.
      return DialogPanel.createBoxLayoutPanel(5, new Component[] {titleLabel, checkBox});
    }

  }

}

/*
 * Provides the shared Swing dialog panel that edits a workflow module's web service settings: the
 * partner link, the endpoint address, the operation, the message variables and the correlations.
 * The constructor wraps the settings map in connector properties and takes a working copy of the
 * workflow's variable definitions. It then builds the components in initPanel and fills them from
 * the stored settings in setFields. Subclasses supply the operations, partner links, endpoint and
 * input/output panels through abstract hooks and are told of selection changes through
 * operationSelected. The host dialog then calls validatePanel and save, which write the settings
 * map and the variable copy back to the workflow.
 */
package com.velnonex.ibis.plugins.webservice.workflow;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.profiles.application.ApplicationProfileHelper;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.MenuButton;
import com.velnonex.ibis.configuration.ui.MenuButtonPanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.GradientPanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.webservice.EndpointWSDLDefinition;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableDefinitionDialog;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableDefinitionsTable;
import com.velnonex.ibis.plugins.webservice.Correlation;
import com.velnonex.ibis.plugins.webservice.WSConnectorProperties;
import com.velnonex.ibis.plugins.webservice.WSConnectorPropertiesImpl;
import com.velnonex.ibis.plugins.webservice.WebServiceConnectorUtil;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.correlation.CorrelationSets;
import com.velnonex.ibis.utils.workflow.partnerlink.EndpointProperties;
import com.velnonex.ibis.utils.workflow.partnerlink.PartnerLinkEndpoint;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowPartnerLink;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.type.MessageType;
import com.velnonex.ibis.utils.workflow.variable.type.VariableType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.wsdl.BindingOperation;
import javax.wsdl.Message;

/**
 * Base panel for editing the web service settings of a workflow module.
 */
public abstract class AbstractWebServiceSettingsEditPanel extends DialogPanel {

    private static final long serialVersionUID = 1L;

    private static final IBISTracer TRACER = IBISTracer.getTracer(AbstractWebServiceSettingsEditPanel.class);

    /**
     * Sentinel shown as the only partner link entry when the workflow offers none; it is filtered
     * out wherever a real partner link name is needed.
     */
    private final String noPartnerLinkAvailableString = getLangString("WebServiceSettingsDialog.NoPartnerLinkAvailable");
    /**
     * Sentinel placed at index 0 of the partner link list when links exist; it is compared against
     * selections in several places and removed once a stored choice has been restored.
     */
    protected final String pleaseChooseString = getLangString("WebServiceSettingsDialog.Choose");

    private final DrawPanelTechnicalWorkflowBase drawSurface;
    protected final I_Workflow workflow;
    protected final MapProperty webServiceSettings;
    protected final IBISPropertyHandler moduleProperties;
    protected final ModuleData moduleData;
    protected final TechnicalWorkflowModule wfModule;

    protected WSConnectorProperties wsConnectorProperties;
    /**
     * Working copy of the variable definitions in scope, so that variables added through the
     * dialog reach the workflow only when save() runs.
     */
    protected CombinedScopeVariableDefinitions variablesCopy;
    /**
     * Connector properties of every other web service module on the draw surface, keyed by draw
     * element; this module's own entry is removed in the constructor.
     */
    protected Map<TechnicalWorkflowDrawElementValue, WSConnectorProperties> otherWSConnectors;

    protected IBISJComboBox<String> partnerLinkCB;
    /**
     * Created only by getOperationsComboBox, so a subclass's createOperationsPanel must call that
     * method, because partnerLinkSelected, setFields and validatePanel all use this field.
     */
    protected IBISJComboBox<Object> operationCB;
    protected JLabel partnerLinkLabel;
    /**
     * Stays null when the workflow has no correlation sets; validatePanel and saveProperties skip
     * correlations in that case.
     */
    protected CorrelationsTable correlationsTable;
    protected IBISJTextField endpointAddressField;
    protected MenuButton uriOptionsMenuButton;

    public AbstractWebServiceSettingsEditPanel(DrawPanelTechnicalWorkflowBase drawSurface, I_Workflow workflow,
            MapProperty webServiceSettings, IBISPropertyHandler moduleProperties, ModuleData moduleData,
            TechnicalWorkflowModule wfModule) {
        super(new BorderLayout());

        this.drawSurface = drawSurface;
        this.workflow = workflow;
        this.webServiceSettings = webServiceSettings;
        this.moduleProperties = moduleProperties;
        this.moduleData = moduleData;
        this.wfModule = wfModule;

        // isReadOnly and the abstract hooks called by initPanel and setFields are overridable, so
        // subclass versions run before the subclass constructor body and can rely only on this
        // class's fields.
        wsConnectorProperties =
                new WSConnectorPropertiesImpl(moduleProperties, workflow, moduleData, webServiceSettings, isReadOnly());
        variablesCopy = new CombinedScopeVariableDefinitions(workflow, drawSurface, wfModule).copy();
        otherWSConnectors =
                WebServiceConnectorUtil.getAllWSConnectorPropertiesMap(drawSurface, workflow, isReadOnly());
        // Excludes this module so that the map holds only the other connectors.
        otherWSConnectors.remove(wfModule.getDrawElementValue());

        // initPanel must run before setFields, because setFields fills the combo boxes, field and
        // menu button that initPanel creates.
        initPanel();
        setFields();
    }

    /**
     * @return whether the panel is used in read-only mode.
     */
    protected boolean isReadOnly() {
        return false;
    }

    /**
     * @return whether the panel is used for the executional web service settings.
     */
    protected boolean isELMode() {
        return false;
    }

    /**
     * @return whether a partner link is used for the web service.
     */
    protected boolean isUsePartnerLink() {
        // Read from the connector properties built from the stored settings; this decides whether
        // the partner link row is shown and whether partner link checks apply.
        return wsConnectorProperties.isUsePartnerLink();
    }

    protected final void initPanel() {
        DialogPanel mainCenterPanel = new DialogPanel() {
            @Override
            public String getComponentName() {
                return "MainPanel";
            }
        };
        // Padding of 15 pixels at the top and 10 on the other sides around the whole content.
        mainCenterPanel.setBorder(BorderFactory.createEmptyBorder(15, 10, 10, 10));

        /* top panel */
        JPanel topPanel = createTopPanel();
        // createTopPanel may return null, in which case no top row is added.
        if (topPanel != null) {
            mainCenterPanel.addAsRow(topPanel);
        }

        /* service definition */
        DialogGroupPanel serviceDefinitionPanel =
                new DialogGroupPanel(BasePanel.getLangString("WebServiceSettingsDialog.ServiceDefinition"));

        // partner link
        partnerLinkLabel = new JLabel(getLangString("WebServiceSettingsDialog.PartnerLink"));
        serviceDefinitionPanel.add(partnerLinkLabel);
        partnerLinkCB = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("PartnerLink");
        // Only SELECTED events are handled, so the deselection event that Swing fires for the old
        // item does not trigger a second update.
        partnerLinkCB.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                partnerLinkSelected(partnerLinkCB.getSelectedItem());
            }
        });
        serviceDefinitionPanel.add(partnerLinkCB);

        // endpoint address
        endpointAddressField = IBISComponentFactory.createTextField().withName("EndpointAddress");
        // The address is shown read-only; it changes only when a different partner link or
        // endpoint is selected.
        endpointAddressField.setEditable(false);
        uriOptionsMenuButton = createUriOptionsMenuButton();
        JPanel endpointAddressPanel = new MenuButtonPanel(endpointAddressField, uriOptionsMenuButton);
        InfoPanel endpointInfoPanel =
                new InfoPanel(getEndpointInfoPanelTitle(), getEndpointInfoPanelHint(), endpointAddressPanel);
        serviceDefinitionPanel.addAsRow(endpointInfoPanel);

        mainCenterPanel.addAsRow(serviceDefinitionPanel);

        /* operations */
        mainCenterPanel.addAsRow(createOperationsPanel());

        /* input / output data */
        mainCenterPanel.addAsRow(createInputOutputDataPanel());

        /* correlations */
        CorrelationSets workflowCorrelationSets = workflow.getCorrelationSets();
        // The correlations group appears only when the workflow defines correlation sets;
        // otherwise correlationsTable stays null.
        if (!workflowCorrelationSets.isEmpty()) {
            mainCenterPanel.addRowSeparator();
            DialogGroupPanel correlationsTablePanel =
                    new DialogGroupPanel(BasePanel.getLangString("WebServiceSettingsDialog.Correlations"));
            correlationsTable = new CorrelationsTable(wsConnectorProperties.getCorrelations(), workflowCorrelationSets, !isInvokedWebService(), isReadOnly());
            // Shows three rows of the correlations table before scrolling; a width of 0 leaves the
            // width to the layout.
            int correlationsTableHeight = 3 * correlationsTable.getRowHeight();
            correlationsTable.setPreferredScrollableViewportSize(new Dimension(0, correlationsTableHeight));
            correlationsTablePanel.addAsRow(new JScrollPane(correlationsTable));
            mainCenterPanel.addAsRow(correlationsTablePanel);
        }

        add(mainCenterPanel, BorderLayout.CENTER);
    }

    /**
     * @return combo box to select an operation belonging to the service.
     */
    protected final IBISJComboBox<Object> getOperationsComboBox() {
        operationCB = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("Operation");
        // The model mixes BindingOperation objects with plain strings such as the choose sentinel,
        // so binding operations are shown by their name and every other non-null value by its
        // toString.
        operationCB.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof BindingOperation) {
                    setText(((BindingOperation) value).getName());
                }
                // just in case value is e.g. the 'please choose' string
                else if (value != null) {
                    setText(value.toString());
                }
                return this;
            }
        });
        operationCB.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                // getSelectedBindingOperation yields null for a non-operation entry, so
                // operationSelected receives null when a sentinel is chosen.
                operationSelected(getSelectedBindingOperation());
            }
        });
        return operationCB;
    }
    
    /**
     * @return additional panel at the top of the panel (could be null).
     */
    protected abstract JPanel createTopPanel();

    /**
     * @return operations panel.
     */
    protected abstract JPanel createOperationsPanel();

    /**
     * @return input / output data panel.
     */
    protected abstract JPanel createInputOutputDataPanel();

    /**
     * @return whether the edited web service is invoked by the workflow (true) or invoking the workflow (false).
     */
    protected abstract boolean isInvokedWebService();

    /**
     * Refreshes everything that depends on the partner link: address text, menu button state,
     * operation list and operation selection. The operation box is enabled only for a real link
     * name, not for null, an empty value or either sentinel.
     */
    protected void partnerLinkSelected(String selectedItem) {
        endpointAddressField.setText(getEndpointAddressFieldText());
        uriOptionsMenuButton.setEnabled(isEnableEndpointAddressUriOptionsMenu());
        operationCB.setEnabled(StringUtil.isSet(selectedItem) && !pleaseChooseString.equals(selectedItem)
                && !noPartnerLinkAvailableString.equals(selectedItem));
        // The whole operation model is replaced from getOperations, so any earlier operation
        // selection is dropped.
        operationCB.setModel(new DefaultComboBoxModel<Object>(getOperations().toArray(new Object[0])));

        // Called directly so that the subclass is told about whichever operation the new model has
        // selected, even when no item event comes from the model swap.
        operationSelected(getSelectedBindingOperation());
    }

    protected boolean isEnableEndpointAddressUriOptionsMenu() {
        // Needs more than one character, so the "-" placeholder written when no endpoint is known,
        // or an empty text, disables the menu button.
        return endpointAddressField.getText().length() > 1;
    }

    /**
     * Called whenever an operation is selected in the operations combo box.
     * 
     * @param bindingOperation
     *            the selected operation, could be null if nothing is selected.
     */
    protected abstract void operationSelected(BindingOperation bindingOperation);

    /**
     * Keeps the order of getAvailablePartnerLinks; setFields adds a sentinel at the front of this
     * list.
     */
    private List<String> getAvailablePartnerLinkNames() {
        List<String> result = new ArrayList<>();
        for (WorkflowPartnerLink workflowLink : getAvailablePartnerLinks()) {
            result.add(workflowLink.getName());
        }
        return result;
    }

    /**
     * @return the operations to choose from in the operations combo box.
     */
    protected abstract List<Object> getOperations();

    protected abstract List<WorkflowPartnerLink> getAvailablePartnerLinks();

    protected final String getSelectedPartnerLinkName() {
        // Returns null for a missing combo box, an unset value or either sentinel, so callers get
        // only real partner link names.
        if (partnerLinkCB != null && StringUtil.isSet(partnerLinkCB.getSelectedItem())
                && !pleaseChooseString.equals(partnerLinkCB.getSelectedItem())
                && !noPartnerLinkAvailableString.equals(partnerLinkCB.getSelectedItem())) {
            return partnerLinkCB.getSelectedItem();
        }
        return null;
    }

    protected final WorkflowPartnerLink getSelectedPartnerLink() {
        String selectedPartnerLinkName = getSelectedPartnerLinkName();
        if (selectedPartnerLinkName == null) {
            return null;
        }
        // Looks the selected name up in the workflow's partner links.
        return workflow.getPartnerLink(selectedPartnerLinkName);
    }

    protected abstract PartnerLinkEndpoint getSelectedPartnerLinkEndpoint();

    /**
     * @return the wsdl definition loaded from the selected partner link or the external web service connector.
     */
    protected abstract EndpointWSDLDefinition getSelectedWSDLDefinition();

    /**
     * @return title of endpoint edit panel group box.
     */
    protected abstract String getEndpointInfoPanelTitle();

    /**
     * @return optional hint for endpoint edit panel group box.
     */
    protected String getEndpointInfoPanelHint() {
        return null;
    }

    /**
     * @return text for endpoint address field.
     */
    protected String getEndpointAddressFieldText() {
        EndpointProperties endpointProperties = getSelectedEndpointProperties();
        if (endpointProperties == null) {
            // The single-character placeholder also makes isEnableEndpointAddressUriOptionsMenu
            // return false.
            return "-";
        }
        return endpointProperties.getEndpointAddressDisplayText();
    }
    
    /**
     * @return default URL of web service endpoint.
     */
    protected String getEndpointDefaultURL() {
        EndpointProperties endpointProperties = getSelectedEndpointProperties();
        if (endpointProperties == null) {
            // Used by the copy address action, so with no endpoint an empty string is copied to
            // the clipboard.
            return "";
        }
        return endpointProperties.getEndpointAddress();
    }
    
    /**
     * @return the WSDL URL of the web service endpoint.
     */
    protected String getWsdlURL() {
        EndpointProperties endpointProperties = getSelectedEndpointProperties();
        if (endpointProperties == null) {
            return "";
        }
        // An invoked service uses the WSDL location recorded on the endpoint. Otherwise the text
        // is built from the endpoint address, so an address A gives A?wsdl.
        if (isInvokedWebService()) {
            return endpointProperties.getOriginalWSDLLocation();
        }
        return endpointProperties.getEndpointAddress()+"?wsdl";
    }
    
    /**
     * @return properties of selected endpoint.
     */
    protected EndpointProperties getSelectedEndpointProperties() {
        // In partner link mode the endpoint comes from the subclass's selected partner link
        // endpoint and may be null. Without partner links the connector properties supply it
        // directly.
        if (wsConnectorProperties.isUsePartnerLink()) {
            PartnerLinkEndpoint endpoint = getSelectedPartnerLinkEndpoint();
            return endpoint != null ? endpoint.getEndpointProperties() : null;
        }
        return wsConnectorProperties.getEndpointProperties();
    }

    protected BindingOperation getSelectedBindingOperation() {
        BindingOperation bindingOperation = null;
        // Sentinel strings in the model fail the instanceof test, so null means that no real
        // operation is selected.
        if (operationCB.getSelectedItem() instanceof BindingOperation) {
            bindingOperation = (BindingOperation) operationCB.getSelectedItem();
        }
        return bindingOperation;
    }

    protected javax.wsdl.Message getSelectedOperationInputMessage() {
        BindingOperation bindingOperation = getSelectedBindingOperation();
        // Each step of the chain from binding operation to message is checked, so the method
        // returns null instead of failing when the WSDL leaves one of them out.
        if (bindingOperation != null && bindingOperation.getOperation() != null
                && bindingOperation.getOperation().getInput() != null
                && bindingOperation.getOperation().getInput().getMessage() != null) {
            return bindingOperation.getOperation().getInput().getMessage();
        }
        return null;
    }

    protected javax.wsdl.Message getSelectedOperationOutputMessage() {
        BindingOperation bindingOperation = getSelectedBindingOperation();
        if (bindingOperation != null && bindingOperation.getOperation() != null
                && bindingOperation.getOperation().getOutput() != null
                && bindingOperation.getOperation().getOutput().getMessage() != null) {
            return bindingOperation.getOperation().getOutput().getMessage();
        }
        return null;
    }

    protected boolean isOneWayOperationSelected() {
        BindingOperation bindingOperation = getSelectedBindingOperation();
        // True only when a real operation is selected and its operation has no output. With no
        // operation selected the result is false, so the one-way pattern check in validatePanel
        // does not apply.
        return bindingOperation != null && bindingOperation.getOperation() != null
                && bindingOperation.getOperation().getOutput() == null;
    }

    /**
     * Lists the copied variables whose type is a message with the same qualified name as the
     * operation's input message, sorted by name regardless of case. The list returned by the
     * variable copy is sorted in place before filtering.
     */
    protected List<Object> getOperationInputVariables(BindingOperation bindingOperation) {
        List<Object> result = new ArrayList<>();
        if (bindingOperation != null && bindingOperation.getOperation() != null
                && bindingOperation.getOperation().getInput() != null
                && bindingOperation.getOperation().getInput().getMessage() != null) {
            javax.wsdl.Message inputMessage = bindingOperation.getOperation().getInput().getMessage();
            List<VariableDefinition> varDefList = variablesCopy.getVariableDefinitionsList();
            varDefList.sort(VariableDefinition.CASE_INSENSITIVE_ORDER);
            for (VariableDefinition variableDefinition : varDefList) {
                if (variableDefinition.getVariableType().getKind() == VariableType.Kind.Message
                        && variableDefinition.getVariableType().getTypeName().equals(inputMessage.getQName())) {
                    result.add(variableDefinition);
                }
            }
        }
        // The result is never empty: with no operation, no input message or no matching variable,
        // it holds just the localized no-match string, which MessageVariableListCellRenderer shows
        // without an icon.
        if (result.isEmpty()) {
            result.add(getLangString("WebServiceSettingsDialog.NoVariableWithMatchingType"));
        }
        return result;
    }

    /**
     * Mirrors getOperationInputVariables but matches against the output message, and also falls
     * back to the single no-match string.
     */
    protected List<Object> getOperationOutputVariables(BindingOperation bindingOperation) {
        List<Object> result = new ArrayList<>();
        if (bindingOperation != null && bindingOperation.getOperation() != null
                && bindingOperation.getOperation().getOutput() != null
                && bindingOperation.getOperation().getOutput().getMessage() != null) {
            javax.wsdl.Message outputMessage = bindingOperation.getOperation().getOutput().getMessage();
            List<VariableDefinition> varDefList = variablesCopy.getVariableDefinitionsList();
            varDefList.sort(VariableDefinition.CASE_INSENSITIVE_ORDER);
            for (VariableDefinition variableDefinition : varDefList) {
                if (variableDefinition.getVariableType().getKind() == VariableType.Kind.Message
                        && variableDefinition.getVariableType().getTypeName().equals(outputMessage.getQName())) {
                    result.add(variableDefinition);
                }
            }
        }
        if (result.isEmpty()) {
            result.add(getLangString("WebServiceSettingsDialog.NoVariableWithMatchingType"));
        }
        return result;
    }

    /**
     * Opens a modal variable dialog on the working variable copy, with the type fixed to the given
     * message and a default name. It returns the new variable's name, or null when the dialog is
     * canceled.
     */
    protected String addNewVariable(Message message, EndpointWSDLDefinition wsdlDefinition) {
        String newVariableName = null;
        MessageType messageType = new MessageType(message, wsdlDefinition);
        VariableDefinitionDialog dialog =
                new VariableDefinitionDialog(this, variablesCopy, workflow.getSchemas(), workflow, drawSurface);
        dialog.restrictTypeSelectionTo(messageType);
        dialog.useDefaultVariableName();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        if (!dialog.isCanceled()) {
            VariableDefinition addedVariable = dialog.saveData();
            // Marks the saved definition with the new-variable attribute before its name is
            // returned to the caller.
            addedVariable.setAttribute(WorkflowVariableDefinition.NewAttribute.getInstance());
            newVariableName = addedVariable.getName();
        }
        return newVariableName;
    }

    protected VariableDefinition getSelectedVariableDefinition(JComboBox<Object> variableNameSelector) {
        VariableDefinition varDef = null;
        // Returns null when the selected item is the no-match string or nothing is selected.
        if (variableNameSelector.getSelectedItem() instanceof VariableDefinition) {
            return (VariableDefinition) variableNameSelector.getSelectedItem();
        }
        return varDef;
    }

    /**
     * @param variableName
     *            name of variable to select.
     * @param variableNameSelector
     *            combo box for variables.
     * @return true if variable is found (and thus it will remain selected), false if no variable matches the selection
     *         rules.
     */
    protected boolean selectVariableDefinition(String variableName, JComboBox<Object> variableNameSelector) {
        boolean selected = false;

        // The first item matching by definition name or by equal string wins. For example, "order"
        // matches a VariableDefinition named "order" at index 2, so index 2 is selected and the
        // loop stops.
        for (int i = 0; i < variableNameSelector.getItemCount(); i++) {
            if (variableNameSelector.getItemAt(i) instanceof VariableDefinition) {
                VariableDefinition varDefInLoop = (VariableDefinition) variableNameSelector.getItemAt(i);
                if (varDefInLoop.getName().equals(variableName)) {
                    variableNameSelector.setSelectedIndex(i);
                    selected = true;
                    break;
                }
            } else if (variableNameSelector.getItemAt(i) instanceof String) {
                if (variableName.equals(variableNameSelector.getItemAt(i))) {
                    variableNameSelector.setSelectedIndex(i);
                    selected = true;
                    break;
                }
            }
        }

        // show error and request focus in case the variable does not exist, unless no operation is selected
        if (!selected && getSelectedBindingOperation() != null) {
            IBISMessage.getInstance().showError(this,
                    getLangString("WebServiceSettingsDialog.Error.VarUndef", new String[] { variableName }));
            ComponentUtils.requestFocus(variableNameSelector);
        }

        return selected;
    }

    private void setFields() {
        // Without partner links the label and combo box are hidden but still created, so code that
        // reads them keeps working.
        if (!wsConnectorProperties.isUsePartnerLink()) {
            partnerLinkLabel.setVisible(false);
            partnerLinkCB.setVisible(false);
        }

        // init / sync partner link and operation selectors
        if (wsConnectorProperties.isUsePartnerLink()) {
            List<String> partnerLinkNames = getAvailablePartnerLinkNames();
            // Index 0 always holds one sentinel: the no-partner-link string when the list is
            // empty, otherwise the choose string.
            if (partnerLinkNames.isEmpty()) {
                partnerLinkNames.add(0, noPartnerLinkAvailableString);
            } else {
                partnerLinkNames.add(0, pleaseChooseString);
            }
            partnerLinkCB.setModel(new DefaultComboBoxModel<String>(partnerLinkNames.toArray(new String[0])));
            // select the stored partner link
            if (webServiceSettings.containsProperty("PartnerLink")) {
                String partnerLinkToSelect = webServiceSettings.get("PartnerLink").getStringValue();
                if (partnerLinkNames.contains(partnerLinkToSelect)) {
                    // Selecting a stored name fires the item listener, which runs
                    // partnerLinkSelected for that link. The choose sentinel is then removed so it
                    // cannot be chosen again.
                    partnerLinkCB.setSelectedItem(partnerLinkToSelect);
                    // remove please choose if item is selected
                    partnerLinkCB.removeItem(pleaseChooseString);
                }
                // partner link does no longer exist
                else {
                    // A stored partner link missing from the workflow leaves a sentinel selected
                    // and only warns; the stale name stays in the settings until save overwrites
                    // it.
                    IBISMessage.getInstance().showWarning(this, getLangString(
                            "WebServiceSettingsDialog.Error.PartnerLinkDoesNotExist",
                            new String[] { partnerLinkToSelect }));
                }
            }
            // When a sentinel is still selected, partnerLinkSelected is run by hand so the
            // endpoint field, the menu button and the operation list are still filled.
            if (pleaseChooseString.equals(partnerLinkCB.getSelectedItem())
                    || noPartnerLinkAvailableString.equals(partnerLinkCB.getSelectedItem())) {
                partnerLinkSelected(null);
            }
        } else {
            // Without partner links there is no selection event, so the same endpoint and
            // operation setup as partnerLinkSelected is done here directly, and the operation box
            // stays enabled.
            endpointAddressField.setText(getEndpointAddressFieldText());
            uriOptionsMenuButton.setEnabled(isEnableEndpointAddressUriOptionsMenu());
            operationCB.setModel(new DefaultComboBoxModel<>(getOperations().toArray(new Object[0])));
        }

        if (webServiceSettings.containsProperty("Operation")) {
            String operationName = webServiceSettings.get("Operation").getStringValue();
            // The stored operation name is looked up among the BindingOperation items of the model
            // just filled; -1 means it is not in the current WSDL.
            int operationItemToSelect = getOperationItemIndex(operationName);

            if (operationItemToSelect > -1) {
                // Changing the selection fires the item listener and is followed by an explicit
                // call, so operationSelected can run more than once for the same operation and
                // must tolerate repeated calls.
                operationCB.setSelectedIndex(operationItemToSelect);
                // Removing the choose entry at the front does not change the selection, because a
                // different item is already selected.
                operationCB.removeItem(pleaseChooseString);
                operationSelected(getSelectedBindingOperation());
            } else {
                // Warns about an operation that no longer exists but still notifies the subclass
                // with whatever the model currently has selected.
                IBISMessage.getInstance().showWarning(this, getLangString(
                        "WebServiceSettingsDialog.Error.OperationDoesNotExist", new String[] { operationName }));
                operationSelected(getSelectedBindingOperation());
            }
        } else {
            operationSelected(getSelectedBindingOperation());
        }

        // Runs last so that subclass fields can depend on the partner link and operation chosen
        // above.
        setSpecificFields();
    }

    private int getOperationItemIndex(String operationName) {
        int operationItemIndex = -1;
        // There is no break, so if several operations share a name the last index wins; -1 is
        // returned when none match.
        for (int i = 0; i < operationCB.getItemCount(); i++) {
            if (operationCB.getItemAt(i) instanceof BindingOperation) {
                BindingOperation bindingOperation = (BindingOperation) operationCB.getItemAt(i);
                if (bindingOperation != null && bindingOperation.getName().equals(operationName)) {
                    operationItemIndex = i;
                }
            }
        }
        return operationItemIndex;
    }

    /**
     * Set the fields which are only relevant for either the execution or activities settings dialog.
     */
    protected abstract void setSpecificFields();

    protected boolean validatePanel() {
        // Partner link checks apply only in partner link mode. The no-partner-link sentinel gets
        // its own message asking for a link to be created, then an unset value or the choose
        // sentinel asks for a selection and focuses the box.
        if (wsConnectorProperties.isUsePartnerLink()) {
            // NOT USE OF OR USE OF NON-EXISTING PL NOT ALLOWED
            if (noPartnerLinkAvailableString.equals(partnerLinkCB.getSelectedItem())) {
                IBISMessage.getInstance()
                        .showWarning(this, getLangString("WebServiceSettingsDialog.Error.CreatePartnerLink"));
                return false;
            }
            // PARTNERLINK MUST BE SELECTED
            if (StringUtil.isNotSet(partnerLinkCB.getSelectedItem())
                    || pleaseChooseString.equals(partnerLinkCB.getSelectedItem())) {
                IBISMessage.getInstance()
                        .showWarning(this, getLangString("WebServiceSettingsDialog.Error.SelectPartnerLink"));
                ComponentUtils.requestFocus(partnerLinkCB);
                return false;
            }
        }
        // An operation is mandatory only when isELMode returns true; null or the choose sentinel
        // fails.
        if (isELMode()) {
            // OPERATION MUST BE SELECTED
            if (operationCB.getSelectedItem() == null || pleaseChooseString.equals(operationCB.getSelectedItem())) {
                IBISMessage.getInstance().showWarning(this, getLangString("WebServiceSettingsDialog.Error.SelectOperation"));
                ComponentUtils.requestFocus(operationCB);
                return false;
            }
        }

        // For invoked services every correlation needs a pattern, and with a one-way operation the
        // pattern must be "request". The first failing correlation stops validation with a
        // warning.
        if (correlationsTable != null) {
            // PATTERN MUST BE SELECTED
            boolean oneWayOperationSelected = isOneWayOperationSelected();
            for (Correlation correlation : correlationsTable.getCorrelations()) {
                if (isInvokedWebService()) {
                    if (correlation.getPattern() == null) {
                        IBISMessage.getInstance().showWarning(this,
                                getLangString("WebServiceSettingsDialog.Error.SelectPattern"));
                        return false;
                    } else if (oneWayOperationSelected && !correlation.getPattern().equals("request")) {
                        IBISMessage.getInstance().showWarning(this,
                                getLangString("WebServiceSettingsDialog.Error.WrongPattern"));
                        return false;
                    }
                }
            }
        }
        // Reaching the end means every check passed, including the case with no correlation table.
        return true;
    }

    protected void save() {
        // Writes the settings map first and then the variable copy into the workflow and draw
        // surface; validatePanel is expected to have passed before this.
        saveProperties();
        variablesCopy.save(workflow, drawSurface);
    }

    protected void saveProperties() {
        if (wsConnectorProperties.isUsePartnerLink()) {
            // In partner link mode the PartnerLink property is always written, with a null value
            // when a sentinel is selected.
            webServiceSettings.setProperty(new StringProperty("PartnerLink", getSelectedPartnerLinkName()));
        }
        BindingOperation selectedOperation = getSelectedBindingOperation();
        if (selectedOperation != null) {
            webServiceSettings.setProperty(new StringProperty("Operation", selectedOperation.getName()));
        } else {
            // With no real operation selected, any stored Operation entry is removed so that a
            // stale name does not survive.
            webServiceSettings.removeProperty("Operation");
        }
        if (correlationsTable != null) {
            // Correlations are rebuilt from the table and replace the stored list completely. When
            // the table does not exist, the stored Correlations property is left as it was.
            ListProperty listProperty = new ListProperty("Correlations");
            // store new correlations
            for (Correlation correlation : correlationsTable.getCorrelations()) {
                TRACER.debug("saveProperties(): adding correlation " + correlation);
                listProperty.addProperty(correlation.getMapProperty());
            }
            webServiceSettings.setProperty(listProperty);
        }
    }
    
    /**
     * Image button with the new-item icon and the localized new-variable tooltip text, named so
     * that subclasses can tell their buttons apart.
     */
    protected final IBISImageButton createNewVariableButton(String buttonName) {
        return IBISComponentFactory
                .createImageButton(IconConstants.CONTEXT_MENU_NEW, getLangString("WebServiceSettingsDialog.NewVariable"))
                .withName(buttonName);
    }
    
    /**
     * @return button to show popup menu with endpoint address options.
     */
    protected final MenuButton createUriOptionsMenuButton() {
        // popup menu
        ISPopupMenu uriOptionsMenu = new ISPopupMenu();
        
        // copy uri
        AbstractAction copyUriAction = new AbstractAction(BasePanel.getLangString("EndpointEditor.CopyAddress"), ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-copy_16.png")) {
            
            private static final long serialVersionUID = 1L;
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // The address is read when the action runs, so it reflects the endpoint selected
                // at that moment.
                StringSelection stringSelection = new StringSelection(getEndpointDefaultURL());
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, null);
            }
        };
        IBISJMenuItem copyUriMenuItem = new IBISJMenuItem(copyUriAction);
        uriOptionsMenu.add(copyUriMenuItem);

        // copy wsdl uri
        AbstractAction copyWSDLUriAction = new AbstractAction(BasePanel.getLangString("EndpointEditor.CopyWSDLAddress"), ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_mini-copy_16.png")) {
            
            private static final long serialVersionUID = 1L;
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Copies the value of getWsdlURL at click time, which depends on
                // isInvokedWebService.
                StringSelection stringSelection = new StringSelection(getWsdlURL());
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, null);
            }
        };
        IBISJMenuItem copyWSDLUriMenuItem = new IBISJMenuItem(copyWSDLUriAction);
        uriOptionsMenu.add(copyWSDLUriMenuItem);

        // show endpoint overview in browser
        AbstractAction showDeployedServicesAction =
                new AbstractAction(BasePanel.getLangString("EndpointEditor.ShowDeployedServices")) {

                    private static final long serialVersionUID = 1L;

                    @Override
                    public void actionPerformed(ActionEvent event) {
                        try {
                            // Builds the service list address from the server URL and opens it
                            // through the Browser application profile.
                            URL url = new URL(EndpointWSDLDefinition.getServerUrl() + "/ibis/listServices");
                            ApplicationProfileHelper.runProfileUI("Browser", url, true);
                        } catch (Exception e) {
                            TRACER.warn("actionPerformed()", e);
                            IBISMessage.getInstance().showErrorByKey("MissingInternetConnection", e);
                        }
                    }
                };
        IBISJMenuItem showDeployedServicesMenuItem = new IBISJMenuItem(showDeployedServicesAction);
        uriOptionsMenu.add(showDeployedServicesMenuItem);

        // menu button (used for enabling / disabling)
        return new MenuButton(uriOptionsMenu);
    }

    /**
     * Renderer for the variable definitions of type message in the variables combo box.
     */
    protected static class MessageVariableListCellRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value instanceof VariableDefinition) {
                VariableDefinition varDef = (VariableDefinition) value;
                setText(varDef.getDisplayName());
            }

            /*
             * NO VARIABLE, SHOW NO ICON
             */
            if (BasePanel.getLangString("WebServiceSettingsDialog.NoVariableWithMatchingType").equals(value)) {
                setIcon(null);
            }
            /*
             * VARIABLE, SHOW MESSAGE ICON
             */
            else {
                // Every value other than the no-match string, including other strings, gets the
                // message icon.
                setIcon(VariableDefinitionsTable.MESSAGE_ICON);
            }
            return this;
        }
    }

    /**
     * Gray-bordered gradient box that stacks a title, an optional red hint and the given component
     * in a single-column grid.
     */
    public static class InfoPanel extends GradientPanel {

        private static final long serialVersionUID = 1L;

        public InfoPanel(String title, String hintText, Component infoComponent) {
            setLayout(new BorderLayout());
            setBorder(BorderFactory.createLineBorder(Color.GRAY));

            IBISJLabel titleComponent = new IBISJLabel();
            titleComponent.setText(title);
            titleComponent.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));

            IBISJPanel contentPanel = new IBISJPanel(new GridBagLayout());
            contentPanel.setOpaque(false);
            contentPanel.add(titleComponent, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            // With a hint, the rows are title, hint, component at rows 0 to 2; without one, the
            // component moves up to row 1.
            if (StringUtil.isSet(hintText)) {
                IBISJLabel hintComponent = new IBISJLabel();
                hintComponent.setText(hintText);
                hintComponent.setForeground(Color.RED);
                hintComponent.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));

                contentPanel.add(hintComponent, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

                contentPanel.add(infoComponent, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            } else {
                contentPanel.add(infoComponent, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }
            contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            add(contentPanel, BorderLayout.CENTER);
        }

        @Override
        public String getComponentName() {
            // Name returned for this component by getComponentName; the main panel uses
            // "MainPanel" the same way.
            return "Info";
        }
    }
}

/*
 * Builds a wizard page where the user picks a module that uses WSDL. The user then picks, where
 * one applies, a partner link, followed by a service, a port and an operation. On save the page
 * writes either a generated SOAP message or a reduced WSDL document into the wizard model.
 * prepareComponents fills the module box only while the model flag RESET_CONNECTION_SETTINGS is
 * set. fillConnectionSettingsFromSelectedModule then sets the shared field wd, either directly or
 * through the partner link listener. Item listeners then cascade from service to port to
 * operation. validatePanel and savePanel both read wd and the three selections, and savePanel
 * stores the result under the SOAP and mime properties.
 */
package com.velnonex.ibis.plugins.webservice.explorer;

import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.XsltMapperOptions;
import com.velnonex.ibis.configuration.utils.xmlinst.SoapMessageGenerator;
import com.velnonex.ibis.configuration.utils.xmlinst.soap.SoapVersion;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.EndpointPropertiesWSDLDefinition;
import com.velnonex.ibis.configuration.webservice.EndpointWSDLDefinition;
import com.velnonex.ibis.configuration.webservice.WSDLDefinitionUtil;
import com.velnonex.ibis.plugins.webservice.WSConnectorProperties;
import com.velnonex.ibis.plugins.webservice.WSConnectorPropertiesImpl;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;
import com.velnonex.ibis.utils.workflow.WorkflowSelectorFactory;
import com.velnonex.ibis.utils.workflow.partnerlink.EndpointProperties;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Fault;
import javax.wsdl.Operation;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

/**
 * The combo boxes form a dependent chain: each refill of an upper box clears and refills the boxes
 * below it. All of them read the single field wd, so wd must be set before fillServices runs.
 */
public class ExplorerConnectionSettingsPanel extends DefaultWizardBasePanel {

    /** reference to the current tracer. */
    private static final IBISTracer Tracer = IBISTracer.getTracer(ExplorerConnectionSettingsPanel.class);

    /**
     * Name of the property of the dialog that holds the mime type of the generated content
     */
    protected static final String MIME_TYPE_PROPERTYNAME = "mime";
    /**
     * Name of the property of the dialog that holds the generated SOAP XML message
     */
    protected static final String GENERATED_XML_CONTENT_PROPERTYNAME = "SOAP";

    private static final long serialVersionUID = 1L;

    /**
     * used for sorting entries in {@link #operationList} by their display names.
     */
    private final OperationComboBoxEntryComparator operationComboBoxEntryComparator = new OperationComboBoxEntryComparator();

    /**
     * displays existing IBIS modules that shall be used for the connection settings, i.e. from which the final chosen module will take
     * over all the connection settings
     */
    private IBISJComboBox existingModulesComboBox;
    /**
     * displays partner links of the {@link #existingModulesComboBox selected} module. Is only needed in case that in the module the
     * "use partner link" checkbox is checked. In this case several partner links can be used.
     */
    private IBISJComboBox partnerLinksList;
    /**
     * displays services of the selected WSDL
     */
    private IBISJComboBox serviceList;
    /**
     * displays ports of the selected service
     */
    private IBISJComboBox portList;
    /**
     * displays operations of the selected port <br/>
     * contains instances of {@link OperationComboBoxEntry}
     */
    private IBISJComboBox operationList;

    /**
     * Shown and hidden together with partnerLinksList; both stay hidden unless fillPartnerLinks
     * has run for the current module.
     */
    private JLabel partnerLinksLabel;

    /**
     * When selected, the four checkboxes below are disabled, because they only affect instance
     * generation. The port listener disables this button for SOAP 1.2 ports.
     */
    private IBISJRadioButton generateXsd;
    /**
     * Checked in savePanel: selected means a SOAP message is built with SoapMessageGenerator;
     * otherwise the WSDL is trimmed and returned as a schema document.
     */
    private IBISJRadioButton generateXml;
    /**
     * These four checkboxes map onto the SoapMessageGenerator setters in savePanel; this one is
     * passed inverted, as setIgnoreOptional(!selected).
     */
    private IBISJCheckBox generateOptionalElements;
    private IBISJCheckBox generateExampleContext;
    private IBISJCheckBox generateTypeComment;
    private IBISJCheckBox generateAnnotationComment;

    /**
     * Definition of the WSDL currently in use; null means no usable WSDL, which validatePanel
     * reports and savePanel turns into empty content. Written by
     * fillConnectionSettingsFromSelectedModule and by the partner link listener.
     */
    private EndpointWSDLDefinition wd = null;

    /**
     * Labels appended to operation names in fillOperation; faultStr is left open because
     * fillOperation adds " - " plus the fault name and the closing bracket.
     */
    private String requestStr = null;
    private String responseStr = null;
    private String faultStr = null;

    /**
     * Only title and description are set here; the components are created later in
     * initializePanel.
     */
    public ExplorerConnectionSettingsPanel() {
        setTitle(getLangString("WSCExplorerOverview"));
        setDescription(getLangString("WSCExplorerText"));
    }

    @Override
    protected void initializePanel() {
        // Must be set before any listener can call fillOperation, since the labels are
        // concatenated into display names.
        requestStr = "[Request]";
        responseStr = "[Response]";
        faultStr = "[Fault";

        // -- WSDL
        final JLabel existingModulesLabel = new JLabel(getLangString("WSCExplorerModule") + ":");
        // Starts hidden; fillConnectionSettingsFromSelectedModule hides it again on every module
        // change and fillPartnerLinks shows it.
        partnerLinksLabel = new JLabel(getLangString("WSCExplorerPartnerLink") + ":");
        partnerLinksLabel.setVisible(false);
        final JLabel serviceLabel = new JLabel(getLangString("WSCWSDLService") + ":");
        final JLabel portLabel = new JLabel(getLangString("WSCWSDLPort") + ":");
        final JLabel operationLabel = new JLabel(getLangString("WSCWSDLOperation") + ":");
        existingModulesComboBox = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("ExistingModules");
        partnerLinksList = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("PartnerLinks");
        // Takes the WSDL from the chosen partner link entry and refills the services. The state
        // change is not checked, so a deselection also runs this; when the selection moves, the
        // later SELECTED event decides the final wd.
        partnerLinksList.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                PartnerLinkComboBoxEntry selectedItem = (PartnerLinkComboBoxEntry) e.getItem();
                wd = selectedItem.getWSDLDefinition();
                fillServices();
            }
        });
        partnerLinksList.setVisible(false);
        serviceList = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("ServiceList");
        serviceList.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(final ItemEvent e) {
                // Items are full QNames so getService can resolve them with namespace; the
                // renderer below shows only the local part.
                QName serviceQName = (QName) e.getItem();
                fillPorts(wd, serviceQName);
            }
        });
        // Display only: the stored item stays a QName, so two services with the same local part in
        // different namespaces look identical here.
        serviceList.setRenderer(new BasicComboBoxRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(final JList list, final Object value, final int index,
                    final boolean isSelected, final boolean cellHasFocus) {
                Object valueToDisplay = value;
                if (value instanceof QName) {
                    valueToDisplay = ((QName) value).getLocalPart();
                }
                return super.getListCellRendererComponent(list, valueToDisplay, index, isSelected, cellHasFocus);
            }
        });
        portList = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("PortList");
        // A port change refills the operations and also decides whether schema generation is
        // offered for this port's binding.
        portList.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                // The event only carries the port name, so the service is read from the service
                // box to locate the port.
                QName serviceQName = (QName) serviceList.getSelectedItem();
                String portName = (String) e.getItem();
                fillOperation(wd, serviceQName, portName);

                // determine if SOAP 1.2 is used --> disables XSD generation
                boolean disableGenerateXsd = false;

                // Each step is null-checked; if the definition, service, port or binding is
                // missing, the SOAP version stays unknown and XSD generation is left enabled.
                if (wd != null && wd.getDefinition() != null && wd.getDefinition().getService(serviceQName) != null) {
                    Service selectedService = wd.getDefinition().getService(serviceQName);
                    Port port = selectedService.getPort(portName);
                    if (port != null && port.getBinding() != null && "1.2".equals(DefinitionUtil.getSOAPVersion(port.getBinding()))) {
                        disableGenerateXsd = true;
                    }
                }
                // XML is selected before XSD is disabled so the radio group never ends up with a
                // disabled button still selected.
                if (disableGenerateXsd) {
                    generateXml.setSelected(true);
                    generateXsd.setEnabled(false);
                    generateXsd.setToolTipText(getLangString("WSCExplorer.Tooltip.GenerateXsdOnlyForSOAP11"));
                } else {
                    generateXsd.setEnabled(true);
                    generateXsd.setToolTipText(null);
                }
            }
        });
        // Items are OperationComboBoxEntry objects; the renderer shows their display name instead
        // of toString.
        operationList = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("Operations");
        operationList.setRenderer(new BasicComboBoxRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(final JList list, final Object value, final int index,
                    final boolean isSelected, final boolean cellHasFocus) {
                Object valueToDisplay = value;
                if (value instanceof OperationComboBoxEntry) {
                    valueToDisplay = ((OperationComboBoxEntry) value).getDisplayName();
                }
                return super.getListCellRendererComponent(list, valueToDisplay, index, isSelected, cellHasFocus);
            }
        });

        // Selecting a module fires this action, which rebuilds the partner link, service, port and
        // operation lists for it.
        existingModulesComboBox.setAction(new ExistingModulesAction());

        DialogGroupPanel existingModulesPanel = new DialogGroupPanel(getLangString("WSCExplorerWSDL"));
        existingModulesPanel.addAsRow(existingModulesLabel, existingModulesComboBox);
        existingModulesPanel.addAsRow(Box.createVerticalStrut(10));
        // The partner link label and list are added individually rather than as one row, so they
        // can be hidden without affecting the other rows.
        existingModulesPanel.add(partnerLinksLabel);
        existingModulesPanel.add(partnerLinksList);
        existingModulesPanel.addAsRow(serviceLabel, serviceList);
        existingModulesPanel.addAsRow(portLabel, portList);
        existingModulesPanel.addAsRow(operationLabel, operationList);

        // -- options
        generateXsd = IBISComponentFactory.createRadioButton(getLangString("WSCExplorerXMLSchema"))
                .withName("GenerateXsd");
        // Keeps the instance options disabled whenever schema output is chosen; the listener fires
        // on every state change, including the deselection caused by picking generateXml.
        generateXsd.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                if (generateXsd.isSelected()) {
                    generateOptionalElements.setEnabled(false);
                    generateTypeComment.setEnabled(false);
                    generateAnnotationComment.setEnabled(false);
                    generateExampleContext.setEnabled(false);
                } else {
                    generateOptionalElements.setEnabled(true);
                    generateTypeComment.setEnabled(true);
                    generateAnnotationComment.setEnabled(true);
                    generateExampleContext.setEnabled(true);
                }
            }
        });
        generateXml = IBISComponentFactory.createRadioButton(getLangString("WSCExplorerXMLInstance"))
                .withName("GenerateXml");
        // Defaults: optional elements and type comments on, annotation comments and example
        // content off.
        generateOptionalElements = IBISComponentFactory.createCheckBox(getLangString("WSCExplorerAddOptional"),
                true).withName("GenerateOptionalElements");
        generateTypeComment = IBISComponentFactory.createCheckBox(getLangString("WSCExplorerAddType"), true)
                .withName("GenerateTypeComment");
        generateAnnotationComment = IBISComponentFactory.createCheckBox(getLangString("WSCExplorerAddAnnotation"),
                false).withName("GenerateAnnotationComment");
        generateExampleContext = IBISComponentFactory.createCheckBox(getLangString("WSCExplorerAddExample"),
                false).withName("GenerateExampleContext");

        // Must stay after the checkboxes are created: selecting fires the change listener above,
        // which would otherwise touch null fields. This call also leaves the four checkboxes
        // disabled at start.
        generateXsd.setSelected(true);
        // Makes the two radio buttons mutually exclusive.
        ComponentUtils.group(generateXml, generateXsd);

        final DialogGroupPanel generatorPanel = new DialogGroupPanel(getLangString("WSCExplorerOptions"));
        generatorPanel.addAsRow(generateXsd);
        generatorPanel.addAsRow(generateXml);
        generatorPanel.addAsRow(Box.createHorizontalStrut(20), generateOptionalElements);
        generatorPanel.addAsRow(Box.createHorizontalStrut(20), generateTypeComment);
        generatorPanel.addAsRow(Box.createHorizontalStrut(20), generateAnnotationComment);
        generatorPanel.addAsRow(Box.createHorizontalStrut(20), generateExampleContext);

        // RowLayout stacks the WSDL group above the options group; addScrollable lets the page
        // scroll when it is taller than the dialog.
        JPanel wizardPanel = new JPanel(new RowLayout());
        wizardPanel.add(existingModulesPanel);
        wizardPanel.add(generatorPanel);

        addScrollable(wizardPanel);
    }

    /**
     * The lists are only rebuilt while the model flag is set; the flag is then cleared, so
     * revisiting the page keeps the user's current selections.
     */
    @Override
    protected void prepareComponents() {
        /*
         * get the name of existing modules and choose the module that was chosen for last time
         */
        if (getModel().getBoolProperty("RESET_CONNECTION_SETTINGS")) {
            existingModulesComboBox.removeAllItems();
            // get all IBIS modules that use WSDL
            // (all modules of the WebServiceConnector plugin + all 'Receive', 'OnMessage' and 'Invoke' plugins)
            Vector<String> existingModules = BasePanel
                    .getModuleEditorPanel()
                    .getServerModuleTree()
                    .getModuleNamesOfPlugins("Web Services Connector", "Receive", "OnMessage", "Invoke");

            // With no matching modules the box is disabled and nothing further is loaded.
            if (existingModules == null || existingModules.isEmpty()) {
                existingModulesComboBox.setEnabled(false);
            } else {
                existingModulesComboBox.setEnabled(true);
                for (String existingModule : existingModules) {
                    existingModulesComboBox.addItem(existingModule);
                }

                // Restores the module stored by savePanel, but only if it still exists; otherwise
                // the first added module stays selected.
                String lastChosenModule = WorkSpace.getStringProperty(XsltMapperOptions.WSExplorerLastChosenModule);
                if (lastChosenModule != null && existingModules.contains(lastChosenModule)) {
                    existingModulesComboBox.setSelectedItem(lastChosenModule);
                }

                // Loads the WSDL of whichever module ended up selected, whether restored or the
                // first in the list.
                fillConnectionSettingsFromSelectedModule();
            }
            getModel().setProperty("RESET_CONNECTION_SETTINGS", false);
        }

    }

    /**
     * Two cases are reported, both anchored on the module box: no WSDL at all, or a WSDL with
     * service, port or operation unselected.
     */
    @Override
    public WizardErrors validatePanel() {
        WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
        if (wd == null) {
            errors.addError(getLangString("WSCExplorer.Error.WSDLNull"), existingModulesComboBox);
        } else if (serviceList.getSelectedItem() == null || portList.getSelectedItem() == null
                || operationList.getSelectedItem() == null) {
            errors.addError(getLangString("WSCExplorer.Error.WSDLNoServicePortOperation"), existingModulesComboBox);
        }
        return errors;
    }

    @Override
    public void savePanel() {
        // Same condition as validatePanel; an incomplete selection yields empty content typed as
        // text/xml instead of an error.
        if (wd == null || serviceList.getSelectedItem() == null || portList.getSelectedItem() == null
                || operationList.getSelectedItem() == null) {
            // not everything selected
            getModel().setProperty(GENERATED_XML_CONTENT_PROPERTYNAME, "");
            getModel().setProperty(MIME_TYPE_PROPERTYNAME, "text/xml");
        } else {
            // Remembered so the next prepareComponents can preselect this module.
            WorkSpace.setStringProperty(XsltMapperOptions.WSExplorerLastChosenModule, (String) existingModulesComboBox
                    .getSelectedItem());

            QName serviceQName = (QName) serviceList.getSelectedItem();
            String portName = (String) portList.getSelectedItem();
            // The casts rely on the item types the fill methods add: QName for services, String
            // for ports, OperationComboBoxEntry for operations.
            OperationComboBoxEntry selectedOpItem = (OperationComboBoxEntry) operationList.getSelectedItem();
            String operationName = selectedOpItem.getOperation().getName();
            String faultName = selectedOpItem.getFaultName();
            int operationType = selectedOpItem.getMode();

            // Input and output names may be null; together with the operation name they select the
            // right binding operation when several operations share one name.
            String inputName = selectedOpItem.getOperation().getInput() != null ? selectedOpItem.getOperation()
                    .getInput().getName() : null;
            String outputName = selectedOpItem.getOperation().getOutput() != null ? selectedOpItem.getOperation()
                    .getOutput().getName() : null;

            if (this.generateXml.isSelected()) {
                try {
                    // Starts at SOAP 1.1 and switches to 1.2 only when the port's binding reports
                    // "1.2", the same test the port listener uses.
                    Object o = SoapVersion._Soap11;

                    Service service = wd.getDefinition().getService(serviceQName);
                    Port port = service.getPort(portName);

                    // default is SOAP 1.1
                    if ("1.2".equals(DefinitionUtil.getSOAPVersion(port.getBinding()))) {
                        o = SoapVersion._Soap12;
                    }

                    SoapMessageGenerator smg = new SoapMessageGenerator(wd.getDefinition(), (SoapVersion) o, wd
                            .getWSDLLocator(), wd.getXsdLocator().getExternalXsdLocator());
                    smg.setAnnotationComment(generateAnnotationComment.isSelected());
                    smg.setExampleContent(generateExampleContext.isSelected());
                    smg.setTypeComment(generateTypeComment.isSelected());
                    // Inverted: the checkbox asks to include optional elements, while the
                    // generator flag asks to skip them.
                    smg.setIgnoreOptional(!generateOptionalElements.isSelected());

                    // Mode 0 builds a request, 1 a response and 2 the named fault; any other mode
                    // leaves the message empty.
                    BindingOperation bo = port.getBinding().getBindingOperation(operationName, inputName, outputName);
                    String message = "";
                    if (operationType == 0) {
                        message = smg.buildSoapRequest(bo);
                    } else if (operationType == 1) {
                        message = smg.buildSoapResponse(bo);
                    } else if (operationType == 2) {
                        message = smg.buildFault(bo, faultName);
                    }
                    getModel().setProperty(GENERATED_XML_CONTENT_PROPERTYNAME, message);
                    getModel().setProperty(MIME_TYPE_PROPERTYNAME, "text/xml");

                } catch (Exception e) {
                    IBISMessage.getInstance().showError(e);
                    Tracer.error("generator error", e);
                }
            } else {
                // Schema path: wd is asked to drop declarations not needed by the chosen service,
                // port, operation, message and fault. Only when that reports a change is wd's WSDL
                // document serialized and typed application/x-xsd+xml; otherwise empty text/xml is
                // stored.
                boolean modified = WSDLDefinitionUtil.removeUnusedDeclarations(wd, serviceQName.getLocalPart(),
                        portName, operationName, inputName, outputName, faultName, operationType);
                if (modified) {
                    getModel().setProperty(GENERATED_XML_CONTENT_PROPERTYNAME, wd.getWSDLDocument().asXML());
                    getModel().setProperty(MIME_TYPE_PROPERTYNAME, "application/x-xsd+xml");
                } else {
                    getModel().setProperty(GENERATED_XML_CONTENT_PROPERTYNAME, "");
                    getModel().setProperty(MIME_TYPE_PROPERTYNAME, "text/xml");
                }
            }
        }
    }

    /**
     * Attached to the module box; each action event reloads everything below the module selection.
     */
    private class ExistingModulesAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public ExistingModulesAction() {
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            fillConnectionSettingsFromSelectedModule();
        }
    }

    /**
     * Clears wd and every dependent list first, so no entries from the previous module remain. It
     * then takes one of two routes: partner links, or a WSDL read directly from the module
     * properties.
     */
    private void fillConnectionSettingsFromSelectedModule() {
        wd = null;

        // reset
        partnerLinksLabel.setVisible(false);
        partnerLinksList.setVisible(false);
        partnerLinksList.removeAllItems();
        serviceList.removeAllItems();
        portList.removeAllItems();
        operationList.removeAllItems();

        // The selected name can be null on an empty box; findModuleTreeNode then decides whether
        // anything is loaded.
        String moduleName = (String) existingModulesComboBox.getSelectedItem();
        ModuleTreeNode moduleTreeNode = (BasePanel.getModuleEditorPanel().getServerModuleTree())
                .findModuleTreeNode(moduleName);

        // default module properties
        if (moduleTreeNode != null) {
            // Receive, OnMessage and Invoke modules always take the partner link route; the plugin
            // name is compared ignoring case.
            boolean isWebServiceControl = moduleTreeNode.getPluginName().equalsIgnoreCase("Receive")
                    || moduleTreeNode.getPluginName().equalsIgnoreCase("OnMessage")
                    || moduleTreeNode.getPluginName().equalsIgnoreCase("Invoke");

            // Only non-control modules get a property handler; for control modules it stays null
            // and is passed as null to fillPartnerLinks.
            ModulePropertyHandler moduleProperties = null;
            if (!isWebServiceControl) {
                moduleProperties = ServerModules.getInstance().getModulePropertyHandler(moduleTreeNode);
            }
            // A connector module without a property handler loads nothing, leaving wd null.
            if (isWebServiceControl || moduleProperties != null) {
                if (isWebServiceControl || WSConnectorPropertiesImpl.isUsePartnerLink(moduleProperties)) {
                    fillPartnerLinks(moduleName, moduleProperties, moduleTreeNode);
                } else {
                    // If the WSDL cannot be read, the error is only logged at debug level; wd
                    // stays null, so fillServices leaves the list empty and validatePanel reports
                    // it.
                    try {
                        wd = new EndpointPropertiesWSDLDefinition(moduleProperties);
                    } catch (WSDLException e) {
                        Tracer.debug("fillConnectionSettingsFromSelectedModule(): error getting WSDLDefinition", e);
                    }
                    fillServices();
                }
            }
        }
    }

    /**
     * finds all available partner links of the {@link #existingModulesComboBox selected} module and adds them to the
     * {@link #partnerLinksList}.
     */
    private void fillPartnerLinks(final String moduleName, final IBISPropertyHandler moduleProperties,
            final ModuleTreeNode moduleTreeNode) {
        // get all partner links that are applied to this module in all workflows
        partnerLinksList.removeAllItems();
        // Gathers one entry per module instance in each server workflow that holds the module; the
        // HashSet merges entries equal by partner link, workflow and invoked flag.
        List<I_Workflow> findWorkflowWithModule = findWorkflowWithModule(moduleName);
        Set<PartnerLinkComboBoxEntry> entries = new HashSet<PartnerLinkComboBoxEntry>();
        for (I_Workflow workflow : findWorkflowWithModule) {

            for (I_WorkflowModule workflowModule : workflow.getModules(ModuleSelectorFactory.byNames(moduleName))) {
                MapProperty wsConnectorInstanceProperties = workflowModule.getProperties().toMapProperty();
                // Connector properties are built for each instance, combining module settings,
                // workflow and instance properties.
                WSConnectorProperties connectorProperties = new WSConnectorPropertiesImpl(moduleProperties, workflow,
                        moduleTreeNode.getModuleData(), wsConnectorInstanceProperties, true);
                // Instances without endpoint properties have no WSDL to offer and are skipped.
                if (!connectorProperties.isEndpointPropertiesNull()) {
                    entries.add(new PartnerLinkComboBoxEntry(connectorProperties.getPartnerLink(), workflow.getName(),
                            connectorProperties.getEndpointProperties()));
                }
            }
        }
        // HashSet iteration gives no fixed order, so the list order is not sorted. Adding the
        // first item to the empty box selects it, which fires the listener that sets wd and fills
        // services.
        for (PartnerLinkComboBoxEntry partnerLinkComboBoxEntry : entries) {
            partnerLinksList.addItem(partnerLinkComboBoxEntry);
        }

        // Shown even when no entries were found; the list then stays empty and wd stays null.
        partnerLinksLabel.setVisible(true);
        partnerLinksList.setVisible(true);
    }

    /**
     * @return all {@link I_Workflow workflows} that contain an IBIS module with the passed on name
     */
    private List<I_Workflow> findWorkflowWithModule(final String moduleName) {
        // Only server workflows are searched; a null result from the tree gives an empty list
        // instead of an exception.
        List<I_Workflow> workflows = new ArrayList<I_Workflow>();
        // considers server workflows
        List<I_Workflow> serverWorkflows = BasePanel.getWorkflowPanel().getServerWorkflowTree().getAllWorkflows(
                WorkflowSelectorFactory.containsTechnicalModule(moduleName));
        if (serverWorkflows != null) {
            workflows.addAll(serverWorkflows);
        }

        return workflows;
    }

    /**
     * Adding the first service selects it, which fires the service listener and cascades to
     * fillPorts and then fillOperation; with wd null the list stays empty.
     */
    private void fillServices() {
        serviceList.removeAllItems();

        if (wd != null) {
            List<QName> services = wd.getServiceNames();

            for (QName serviceQName : services) {
                serviceList.addItem(serviceQName);
            }
        }
    }

    /**
     * Clears the ports, then lists the port names the definition returns for the given service;
     * the first one added becomes selected and triggers fillOperation.
     */
    private void fillPorts(final EndpointWSDLDefinition df, final QName serviceQName) {
        portList.removeAllItems();

        if (wd != null) {
            List<String> ports = df.getSOAPBindingPortNames(serviceQName);

            for (String portName : ports) {
                portList.addItem(portName);
            }
        }
    }

    /**
     * Builds one entry per operation message: a request if it has input, a response if it has
     * output, and one per declared fault. Each entry is labelled with the operation name, an
     * occurrence suffix and the kind of message.
     */
    private void fillOperation(final EndpointWSDLDefinition df, final QName serviceQName, final String portName) {

        // The set that contains the operations, using "TreeSet" instead of "HashSet" so that the
        // operations are sorted by their display name
        Set<OperationComboBoxEntry> operations = new TreeSet<OperationComboBoxEntry>(this.operationComboBoxEntryComparator);

        // Any missing piece (definition, service, port name, service or port lookup) just empties
        // the operation list.
        if (df == null || serviceQName == null || portName == null || portName.equals("")) {
            operationList.removeAllItems();
            return;
        }
        Service service = df.getDefinition().getService(serviceQName);
        if (service == null) {
            operationList.removeAllItems();
            return;
        }
        Port port = service.getPort(portName);
        if (port == null) {
            operationList.removeAllItems();
            return;
        }
        Binding binding = port.getBinding();
        if (binding != null) {
            PortType portType = binding.getPortType();
            if (portType != null) {
                @SuppressWarnings("unchecked")
                List<Operation> list = portType.getOperations();
                // Counts how many operations with each name have been seen so far, to number
                // repeated names.
                Map<String, Integer> opNameCount = new HashMap<String, Integer>(); //<opName, count>
                for (Operation op : list) {
                    String name = op.getName();
                    // operations sharing the same name get a numbering suffix, e.g. "doSomething (2)"
                    String nameSuffix = (opNameCount.get(name) != null) ? " ("
                                                                        + (opNameCount.get(name).intValue() + 1) + ")" : "";
                    
                    if (op.getInput() != null) {
                        operations.add(new OperationComboBoxEntry(op, 0, null, name + nameSuffix
                                + " "
                                + requestStr));
                    }
                    if (op.getOutput() != null) {
                        operations.add(new OperationComboBoxEntry(op, 1, null, name + nameSuffix
                                + " "
                                + responseStr));
                    }

                    // Keyed by fault name; each key becomes its own entry in mode 2, labelled like
                    // "get [Fault - name]".
                    Map<String, Fault> faults = op.getFaults();

                    for (String faultName : faults.keySet()) {
                        operations.add(new OperationComboBoxEntry(op, 2, faultName, name + nameSuffix
                                + " "
                                + faultStr
                                + " - " + faultName + "]"));
                    }
                    // The count is raised only after the entries are built, so the suffix reflects
                    // earlier occurrences of the name only.
                    int sameOpNameCount = (opNameCount.get(name) != null) ? opNameCount.get(name) : 0;
                    opNameCount.put(name, sameOpNameCount + 1);
                }
            }
        }
        // The old entries are cleared only after the new set is built; adding the first entry
        // selects it.
        operationList.removeAllItems();

        if (!operations.isEmpty()) {
            for (OperationComboBoxEntry operation : operations) {
                operationList.addItem(operation);
            }
        }
    }

    /**
     * Combines all properties that belong to a combo box entry of the partner links list.
     */
    private static class PartnerLinkComboBoxEntry {
        /**
         * Shown in the box through toString, since partnerLinksList has no custom renderer.
         */
        private final String partnerLinkName;
        /** name of the workflow */
        private final String workflowName;
        /**
         * Not part of equals or hashCode; two entries equal by name, workflow and flag are merged
         * even if their endpoint properties differ.
         */
        private final EndpointProperties endpointProperties;
        private final boolean isInvokedEndpoint;

        /**
         * @param partnerLinkName
         *            name of the partner link
         * @param workflowName
         *            name of the workflow
         * @param endpointProperties
         *            endpoint properties of the partner link
         */
        public PartnerLinkComboBoxEntry(final String partnerLinkName, final String workflowName, final EndpointProperties endpointProperties) {
            this.partnerLinkName = partnerLinkName;
            this.workflowName = workflowName;
            this.endpointProperties = endpointProperties;
            // Read once at construction; it takes part in equality, so the same partner link in
            // one workflow can appear twice, once as an invoked endpoint and once not.
            this.isInvokedEndpoint = endpointProperties.isInvokedEndpoint();
        }

        /**
         * Delegates on every call, so the definition comes from the endpoint properties each time
         * an entry is selected.
         */
        public EndpointWSDLDefinition getWSDLDefinition() {
            return this.endpointProperties.getWSDLDefinition();
        }

        /**
         * @return the name of the partner link
         */
        @Override
        public String toString() {
            return partnerLinkName;
        }

        @Override
        public int hashCode() {
            // Combines the same three fields that equals compares, with 1231 and 1237 for true and
            // false, as Boolean.hashCode does, keeping equal entries in the same HashSet bucket.
            final int prime = 31;
            int result = 1;
            result = prime * result + (isInvokedEndpoint ? 1231 : 1237);
            result = prime * result + ((partnerLinkName == null) ? 0 : partnerLinkName.hashCode());
            result = prime * result + ((workflowName == null) ? 0 : workflowName.hashCode());
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            PartnerLinkComboBoxEntry other = (PartnerLinkComboBoxEntry) obj;
            // Compares the invoked flag first, then both names, with null equal only to null.
            if (isInvokedEndpoint != other.isInvokedEndpoint) {
                return false;
            }
            if (partnerLinkName == null) {
                if (other.partnerLinkName != null) {
                    return false;
                }
            } else if (!partnerLinkName.equals(other.partnerLinkName)) {
                return false;
            }
            if (workflowName == null) {
                if (other.workflowName != null) {
                    return false;
                }
            } else if (!workflowName.equals(other.workflowName)) {
                return false;
            }
            return true;
        }
    }

    /**
     * One selectable message of a WSDL operation; savePanel uses mode to choose between request,
     * response and fault generation.
     */
    private static class OperationComboBoxEntry {
        private final Operation operation;
        private final String displayName;
        /**
         * 0 = request, 1 = response, 2 = fault
         */
        private final int mode;
        /**
         * Set only for mode 2 entries; null for requests and responses, and passed to buildFault
         * and removeUnusedDeclarations.
         */
        private final String faultName;

        public OperationComboBoxEntry(final Operation operation, final int mode, final String faultName,
                final String displayName) {
            this.operation = operation;
            this.mode = mode;
            this.faultName = faultName;
            this.displayName = displayName;
        }

        /**
         * @return the operation
         */
        public Operation getOperation() {
            return this.operation;
        }

        /**
         * @return 0 if this entry displays a request, 1 if it displays a response, 2 if it displays a fault
         */
        public int getMode() {
            return mode;
        }

        public String getFaultName() {
            return faultName;
        }

        /**
         * @return the displayName
         */
        public String getDisplayName() {
            return this.displayName;
        }
    }

    /**
     * Orders entries by display name ignoring case; as the TreeSet comparator it also decides
     * which entries that set treats as the same.
     */
    private static class OperationComboBoxEntryComparator implements Comparator<OperationComboBoxEntry> {
        @Override
        public int compare(final OperationComboBoxEntry o1, final OperationComboBoxEntry o2) {
            // Example: "Get [Request]" sorts before "get [Response]" because the comparison
            // ignores case and "[Req" precedes "[Res".
            return String.CASE_INSENSITIVE_ORDER.compare(o1.getDisplayName(), o2.getDisplayName());
        }
    }
}

/*
 * Hosts a tabbed editor for one endpoint's properties and keeps the open tab's panel in step with
 * the shared EndpointProperties object. show() picks the tab set by endpoint kind: five panels for
 * a provided endpoint, three for an invoked one. It hands the same properties and flag map to
 * every panel and opens the first tab, or the WSDL tab when the WSDL fails to parse. A change
 * listener saves the tab being left and refreshes the tab being entered. save() stores the open
 * tab and then updates the properties from the WSDL definition. WSDL change events are passed on
 * to registered listeners in the order they were added.
 */
package com.velnonex.ibis.configuration.webservice.endpointeditor;

import com.velnonex.ibis.configuration.module.ModuleErrors;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.wsdltree.WSDLChangeListener;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.partnerlink.EndpointProperties;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

public class EndpointEditor extends JPanel {

    private static final long serialVersionUID = 1L;

    private final static IBISTracer Tracer = IBISTracer.getTracer(EndpointEditor.class);

    /* Flags for controlling behaviour of specific general flags */
    public static final String FLAG_DISABLE_AXIS2 = "disableAxis2";
    public static final String FLAG_EL_MODE = "elMode";

    /* external properties passed using the show method */
    private EndpointProperties endpointProperties;

    /**
     * Listeners are called in registration order by the fire methods below; duplicates are kept
     * and get called once per registration.
     */
    private List<WSDLChangeListener> wsdlChangeListenerList = new ArrayList<WSDLChangeListener>();

    /* main tabbed pane */
    private IBISJTabbedPane mainTabbedPane;
    private ChangeListener mainTabbedPaneChangeListener;

    /* index of last selected tab */
    int lastSelectedTabIndex = -1;

    /* tabbed edit panels */
    private List<AbstractEndpointEditorPanel> tabbedEditPanels = new ArrayList<AbstractEndpointEditorPanel>();

    private WSDLEditorPanel wsdlEditorPanel;

    /**
     * Every panel built by the init methods receives this same map instance through setFlags.
     */
    private Map<String, Boolean> flags = new HashMap<>();

    /**
     * 
     * Create the panel.
     */
    public EndpointEditor() {
        initialize();
    }

    public final void initialize() {
        setLayout(new BorderLayout());
        mainTabbedPane = IBISComponentFactory.createTabbedPane(JTabbedPane.TOP).withName("Main");

        // On each real tab switch, the panel being left is saved first and the new one is then
        // refreshed. For example, going from tab 1 to tab 2 in the provided layout calls
        // saveDataInteractive on the schema panel, then showData on the WSDL panel, and sets
        // lastSelectedTabIndex to 2.
        mainTabbedPaneChangeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                Object source = e.getSource();
                if (source instanceof JTabbedPane) {
                    JTabbedPane pane = (JTabbedPane) source;
                    int selectedTabIndex = pane.getSelectedIndex();
                    if (selectedTabIndex != lastSelectedTabIndex) {
                        // first save data of edit panel contained by the tab which has been deselected
                        if (lastSelectedTabIndex > -1 && lastSelectedTabIndex < tabbedEditPanels.size()) {
                            AbstractEndpointEditorPanel previouslySelectedTab = tabbedEditPanels
                                    .get(lastSelectedTabIndex);
                            previouslySelectedTab.saveDataInteractive();
                        }
                        // second update data of currently selected tab
                        if (selectedTabIndex > -1 && selectedTabIndex < tabbedEditPanels.size()) {
                            AbstractEndpointEditorPanel selectedTab = tabbedEditPanels.get(selectedTabIndex);
                            selectedTab.showData();
                        }
                    }
                    // This is updated even when the index did not change, so a repeated event on
                    // the same tab does nothing.
                    lastSelectedTabIndex = selectedTabIndex;
                }
            }
        };
        mainTabbedPane.addChangeListener(mainTabbedPaneChangeListener);

        add(mainTabbedPane, BorderLayout.CENTER);
    }

    /**
     * The order of tabbedEditPanels must match the order of the tabs added below, because the
     * listener maps tab indices to list indices. Only this layout creates wsdlEditorPanel.
     */
    private void initProvidedEndpointTabs() {
        final ProvidedEndpointEditorPanel providedEndpointPanel = new ProvidedEndpointEditorPanel(this);
        final SchemaEditorPanel schemaEditorPanel = new SchemaEditorPanel(this);
        wsdlEditorPanel = new WSDLEditorPanel(this);
        final ProvidedEndpointExtendedPropertiesPanel extendedPropertiesPanel = new ProvidedEndpointExtendedPropertiesPanel(
                this);
        final SOAPExamplePanel soapExamplePanel = new SOAPExamplePanel(this);

        tabbedEditPanels.clear();
        this.tabbedEditPanels.add(providedEndpointPanel);
        this.tabbedEditPanels.add(schemaEditorPanel);
        this.tabbedEditPanels.add(wsdlEditorPanel);
        this.tabbedEditPanels.add(extendedPropertiesPanel);
        this.tabbedEditPanels.add(soapExamplePanel);

        for (AbstractEndpointEditorPanel editPanel : this.tabbedEditPanels) {
            editPanel.setFlags(flags);
        }

        mainTabbedPane.removeAll();
        mainTabbedPane.add(BasePanel.getLangString("EndpointEditor.ProvidedService"), providedEndpointPanel);
        mainTabbedPane.add(BasePanel.getLangString("EndpointEditor.XMLSchemas"), schemaEditorPanel);
        mainTabbedPane.add(BasePanel.getLangString("EndpointEditor.WSDLEditor"), wsdlEditorPanel);
        mainTabbedPane.add(BasePanel.getLangString("EndpointEditor.Extended"),
                new JScrollPane(extendedPropertiesPanel));
        mainTabbedPane.add(BasePanel.getLangString("EndpointEditor.SOAPMessages"), soapExamplePanel);

        // Tab 0 is marked as current because adding tabs to an empty pane selects the first tab.
        lastSelectedTabIndex = 0;
    }

    private void initInvokedEndpointTabs() {
        final InvokedEndpointEditorPanel invokedEndpointPanel = new InvokedEndpointEditorPanel(this);
        // no WSDL editor panel yet
        // no xml schemas panel yet
        final InvokedEndpointExtendedPropertiesPanel extendedPropertiesPanel = new InvokedEndpointExtendedPropertiesPanel(
                this);
        final SOAPExamplePanel soapExamplePanel = new SOAPExamplePanel(this);

        tabbedEditPanels.clear();
        this.tabbedEditPanels.add(invokedEndpointPanel);
        this.tabbedEditPanels.add(extendedPropertiesPanel);
        this.tabbedEditPanels.add(soapExamplePanel);

        for (AbstractEndpointEditorPanel editPanel : this.tabbedEditPanels) {
            editPanel.setFlags(flags);
        }

        mainTabbedPane.removeAll();
        mainTabbedPane.add(BasePanel.getLangString("EndpointEditor.InvokedService"), invokedEndpointPanel);
        mainTabbedPane.add(BasePanel.getLangString("EndpointEditor.Extended"), extendedPropertiesPanel);
        mainTabbedPane.add(BasePanel.getLangString("EndpointEditor.SOAPMessages"), soapExamplePanel);

        lastSelectedTabIndex = 0;
    }

    /**
     * The type of the first panel tells which layout is built. This lets show() skip rebuilding
     * when consecutive endpoints are of the same kind.
     */
    private boolean isProvidedEndpointTabsInitialized() {
        return (tabbedEditPanels != null && tabbedEditPanels.size() > 0
                && tabbedEditPanels.get(0) instanceof ProvidedEndpointEditorPanel);
    }

    private boolean isInvokedEndpointTabsInitialized() {
        return (tabbedEditPanels != null && tabbedEditPanels.size() > 0
                && tabbedEditPanels.get(0) instanceof InvokedEndpointEditorPanel);
    }

    public void clear() {
        Tracer.debug("EndpointEditor clear()");
        if (tabbedEditPanels != null) {
            for (AbstractEndpointEditorPanel editPanel : this.tabbedEditPanels) {
                editPanel.clear();
                editPanel.setEndpointProperties(null);
            }

            if (mainTabbedPane.getTabCount() > 0) {
                // If the tab pane listener is attached, changing the selection here can fire it.
                // lastSelectedTabIndex is then re-read so it matches the actual selection.
                mainTabbedPane.setSelectedIndex(0);
                lastSelectedTabIndex = mainTabbedPane.getSelectedIndex();
            }
        }
        this.endpointProperties = null;
    }

    /**
     * Only the open tab needs saving here, because other tabs were saved by the change listener
     * when the user left them.
     */
    public void save() {
        Tracer.debug("EndpointEditor save()");
        // first save current edit panel
        if (lastSelectedTabIndex > -1 && lastSelectedTabIndex < tabbedEditPanels.size()) {
            AbstractEndpointEditorPanel editPanel = tabbedEditPanels.get(lastSelectedTabIndex);
            Tracer.debug("EndpointEditor save(): save data of tab " + editPanel.getClass().getSimpleName()
                    + "; endpointProperties: " + editPanel.getEndpointProperties());
            editPanel.saveData();
        }
        // second update endpoint properties from WSDL definition
        if (endpointProperties != null) {
            endpointProperties.updateFromWSDLDefinition();
        }
    }

    /**
     * endpointProperties must not be null, because it is dereferenced right away. The tab listener
     * is detached while panels are rebuilt and loaded, so tab changes made here trigger no save or
     * refresh. It is attached again at the end.
     */
    public void show(EndpointProperties endpointProperties) {
        Tracer.debug("EndpointEditor show(); endpointProperties " + endpointProperties);
        this.clear();
        this.endpointProperties = endpointProperties;

        mainTabbedPane.removeChangeListener(mainTabbedPaneChangeListener);

        // An endpoint that is neither provided nor invoked, or one matching the current layout,
        // keeps the existing panels.
        if (endpointProperties.isProvidedEndpoint() && !isProvidedEndpointTabsInitialized()) {
            initProvidedEndpointTabs();
        } else if (endpointProperties.isInvokedEndpoint() && !isInvokedEndpointTabsInitialized()) {
            initInvokedEndpointTabs();
        }

        for (AbstractEndpointEditorPanel editPanel : this.tabbedEditPanels) {
            editPanel.setEndpointProperties(endpointProperties);
            editPanel.enableDisableFields();
        }

        Exception wsdlParsingException = null;
        try {
            // The definition is fetched only to find out whether the WSDL parses; the result is
            // discarded.
            endpointProperties.getWSDLDefinitionThrowing();
        } catch (WSDLException e) {
            wsdlParsingException = e;
        }

        // show the first panel in editor
        if (wsdlParsingException != null && !endpointProperties.isInvokedEndpoint()) {
            // use WSDL editor panel for provided endpoint if exception occurred while parsing WSDL
            mainTabbedPane.setSelectedComponent(wsdlEditorPanel);
            lastSelectedTabIndex = mainTabbedPane.getSelectedIndex();
            wsdlEditorPanel.showData();
        } else {
            // show Panel data
            tabbedEditPanels.get(0).showData();
        }

        // The error is reported after the panel data is shown, so the editor stays usable while
        // the message is displayed.
        if (wsdlParsingException != null) {
            // show the exception in message but proceed showing the edit panel
            // show the exception if occurred while parsing the provided WSDL definition
            IBISMessage.getInstance().showError(wsdlParsingException);
        }

        setVisible(true);

        mainTabbedPane.addChangeListener(mainTabbedPaneChangeListener);
    }

    /**
     * Read-only state lives on the properties object. Each panel then re-evaluates its fields from
     * it, so panels refresh even when no properties are set.
     */
    public void setEditable(boolean editable) {
        if (endpointProperties != null) {
            endpointProperties.setEndpointPropertiesReadOnly(!editable);
        }
        for (AbstractEndpointEditorPanel editPanel : this.tabbedEditPanels) {
            editPanel.enableDisableFields();
        }
    }

    /**
     * Set flag.
     * @param flagName
     * @param flag
     */
    public void setFlag(String flagName, boolean flag) {
        this.flags.put(flagName, flag);
    }

    public void addWSDLChangeListener(WSDLChangeListener wsdlChangeListener) {
        this.wsdlChangeListenerList.add(wsdlChangeListener);
    }

    /**
     * Each matching panel's result replaces the previous one rather than being merged. Each layout
     * has exactly one matching panel (the extended panel for provided, the main panel for
     * invoked). With no panels, an empty ModuleErrors is returned.
     */
    public ModuleErrors validatePanel() {
        ModuleErrors moduleErrors = new ModuleErrors();
        for (AbstractEndpointEditorPanel panel : this.tabbedEditPanels) {
            if (panel instanceof ProvidedEndpointExtendedPropertiesPanel) {
                moduleErrors = ((ProvidedEndpointExtendedPropertiesPanel) panel).validatePanel();
            } else if (panel instanceof InvokedEndpointEditorPanel) {
                moduleErrors = ((InvokedEndpointEditorPanel) panel).validatePanel();
            }
        }

        return moduleErrors;
    }

    /**
     * Returns the live list, so changes made by the caller affect later fire calls.
     */
    public List<WSDLChangeListener> getWsdlChangeListenerList() {
        return wsdlChangeListenerList;
    }

    public void clearWsdlChangeListenerList() {
        wsdlChangeListenerList.clear();
    }

    public void fireTargetNamespaceChanged(String oldTargetNamespace, String newTargetNamespace) {
        for (WSDLChangeListener wsdlChangeListener : this.wsdlChangeListenerList) {
            wsdlChangeListener.targetNamespaceChanged(oldTargetNamespace, newTargetNamespace);
        }
    }

    public void fireMessageNameChanged(QName oldMessageName, QName newMessageName) {
        for (WSDLChangeListener wsdlChangeListener : this.wsdlChangeListenerList) {
            wsdlChangeListener.messageNameChanged(oldMessageName, newMessageName);
        }
    }

    public void firePartNameChanged(QName messageName, String oldPartName, String newPartName) {
        for (WSDLChangeListener wsdlChangeListener : this.wsdlChangeListenerList) {
            wsdlChangeListener.partNameChanged(messageName, oldPartName, newPartName);
        }
    }

    public void firePartTypeChanged(QName messageName, String partName) {
        for (WSDLChangeListener wsdlChangeListener : this.wsdlChangeListenerList) {
            wsdlChangeListener.partTypeChanged(messageName, partName);
        }
    }

    public void fireMessagePartsAddedRemoved(QName messageName) {
        for (WSDLChangeListener wsdlChangeListener : this.wsdlChangeListenerList) {
            wsdlChangeListener.messagePartsAddedRemoved(messageName);
        }
    }
}

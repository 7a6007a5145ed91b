/*
 * Edits the WSDL of the current endpoint properties in an XML panel. showData may first let the
 * user pick a workflow WSDL when none is defined. It then loads the document from the parsed
 * definition or, if there is no definition, parses the stored raw string and falls back to plain
 * text. saveData writes the panel's document back into the endpoint properties; in interactive
 * mode it also checks whether the service or port name changed and may ask which SOAP service and
 * port to use. The inner XML panel offers a popup action that rebuilds the document from the
 * definition, and two nested dialogs handle the choices, each mapping combo box strings back to
 * model objects.
 */
package com.velnonex.ibis.configuration.webservice.endpointeditor;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.filechooser.WsdlFileFilter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelUtil;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowDefinedEndpointProperties;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDL;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.StringReader;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.xml.namespace.QName;

import org.dom4j.Document;

/**
 * panel to edit a WSDL for a PersistentEndpointProperties.
 * Implemented part of the WebService configuration, see {@link EndpointEditor}
 */
public class WSDLEditorPanel extends AbstractEndpointEditorPanel
{

    private static final long serialVersionUID = 1L;
    /**
     * Records warnings from saving and debug traces from showData.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer( WSDLEditorPanel.class );

    /**
     * The document held by this panel is what saveData stores into the endpoint properties.
     */
    private XmlPanel wsdlPanel;

    /**
     * creates the WSDLEditorPanel
     * @param endpointEditor
     */
    public WSDLEditorPanel(EndpointEditor endpointEditor)
    {
        super(endpointEditor);
        setLayout(new BorderLayout());
        wsdlPanel = new WSDLEditorXmlPanel();
        add(wsdlPanel, BorderLayout.CENTER);
    }

    /**
     * @see com.velnonex.ibis.configuration.webservice.endpointeditor.EndpointEditorPanel#clear()
     */
    @Override
    public void clear()
    {
        // The document is explicitly set to null; if getDocument then yields null, saveData stores
        // nothing and only logs a warning.
        wsdlPanel.clear();
        wsdlPanel.setFileName(null);
        // so that we know that there is nothing
        wsdlPanel.setDocument(null);
    }

    /**
     * @see com.velnonex.ibis.configuration.webservice.endpointeditor.AbstractEndpointEditorPanel#saveData()
     */
    @Override
    public void saveData()
    {
        // Non-interactive save: no dialogs or information messages, and errors are only logged.
        saveData( false );
    }
    
    /**
     * @see com.velnonex.ibis.configuration.webservice.endpointeditor.AbstractEndpointEditorPanel#saveDataInteractive()
     */
    @Override
    public void saveDataInteractive()
    {
        // Interactive save: it may open the service/port dialog or information messages, and
        // errors are shown to the user.
        saveData(true);
    }
    
    /**
     * Stores only when the panel is not read-only and endpoint properties exist. The old service
     * and port names are read before setWSDLDocument so that they can be compared with the names
     * the properties report afterwards.
     */
    public void saveData( boolean interactive )
    {
        if ( !isReadOnly() && getEndpointProperties() != null)
        {
            Document wsdlDocument = wsdlPanel.getDocument();
            if (wsdlDocument != null) {
                try
                {
                    QName oldServiceQName = getEndpointProperties().getServiceName();
                    QName oldPortQName = getEndpointProperties().getPortName();
                    getEndpointProperties().setWSDLDocument(wsdlDocument);
                    // The follow-up runs only in interactive mode, with a definition present, all
                    // four names non-null, and the service or port QName changed.
                    if ( interactive && getWSDLDefinition() != null && oldServiceQName != null && oldPortQName != null 
                            && getEndpointProperties().getServiceName() != null && getEndpointProperties().getPortName() != null
                            && (!oldServiceQName.equals(getEndpointProperties().getServiceName()) 
                            || !oldPortQName.equals(getEndpointProperties().getPortName())) )
                    {
                        // Counts SOAP-bound ports over all services; for example, service S1 with
                        // ports P1 and P2 plus service S2 with port P3 gives 3, which opens the
                        // dialog.
                        int soapPortsCount = 0;
                        for ( QName serviceQName : getWSDLDefinition().getServiceNames() )
                        {
                            soapPortsCount += getWSDLDefinition().getSOAPBindingPortNames(serviceQName).size();
                        }
                        // With more than one SOAP port in total, the user chooses which one to
                        // use.
                        if ( soapPortsCount > 1 )
                        {
                            // service or port changed and the new wsdl offers several SOAP ports - let the user choose
                            ChooseServicePortDialog dialog 
                            = new ChooseServicePortDialog(WSDLEditorPanel.this, getWSDLDefinition(), 
                                    oldServiceQName.getLocalPart(), oldPortQName.getLocalPart());
                            dialog.pack();
                            dialog.pack();
                            dialog.setLocationRelativeTo(WSDLEditorPanel.this);
                            dialog.setVisible(true);
                            // On cancel the definition keeps whatever service and port
                            // setWSDLDocument left it with.
                            if ( !dialog.isCanceled() )
                            {
                                getWSDLDefinition().setServiceAndPortToBeUsed(
                                        dialog.getSelectedServiceQName(), dialog.getSelectedPortName());
                                IBISMessage.getInstance().showInformation(
                                        BasePanel.getLangString("EndpointEditor.WSDLEditor.Info.ServiceNameChanged"));
                            }
                        }
                        else if ( !oldServiceQName.getLocalPart().
                                equals(getEndpointProperties().getServiceName().getLocalPart()) )
                        {
                            IBISMessage.getInstance().showInformation(
                                    BasePanel.getLangString("EndpointEditor.WSDLEditor.Info.ServiceNameChanged"));
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any failure while applying the document or choosing the port is logged, and
                    // shown to the user only in interactive mode.
                    Tracer.warn("error setting new wsdl document", e);
                    if (interactive)
                        IBISMessage.getInstance().showError(e);
                }
            }
            else
            {
                Tracer.warn("wsdlDocument is null");
            }
        }
    }

    /**
     * @see com.velnonex.ibis.configuration.webservice.endpointeditor.
     * AbstractEndpointEditorPanel#showData()
     */
    @Override
    public void showData()
    {
        if (getEndpointProperties() != null)
        {
            // The user is asked only when the WSDL is undefined, the properties are
            // workflow-defined, and they are not read-only.
            if ( getEndpointProperties().isWSDLUndefined() 
                    && getEndpointProperties() instanceof WorkflowDefinedEndpointProperties 
                    && !getEndpointProperties().isEndpointPropertiesReadOnly() )
            {
                Tracer.debug("showData(): no matching WorkflowWSDL found "
                        + "- user should select one");
                
                WorkflowDefinedEndpointProperties wfDefinedEPProperties =
                        (WorkflowDefinedEndpointProperties)getEndpointProperties();
                
                // The dialog lists only the defined workflow WSDLs, by location.
                ChooseWorkflowWSDLDialog dialog =
                        new ChooseWorkflowWSDLDialog(this, wfDefinedEPProperties.getWorkflowWSDLs());
                
                dialog.pack();
                dialog.pack();
                dialog.setLocationRelativeTo(this);
                dialog.setVisible(true);
                if ( !dialog.isCanceled() )
                {
                    WorkflowWSDL wfWSDL = dialog.getSelectedWorkflowWSDL();
                    // Null means no defined workflow WSDL matched the selected location, and
                    // nothing is set.
                    if ( wfWSDL != null )
                    {
                        Tracer.debug("showData(): user selected workflowWSDL " + wfWSDL);
                        // This happens before the title and the document are read below.
                        wfDefinedEPProperties.setWorkflowWSDL(wfWSDL);
                    }
                }
            }
            
            // The panel title is the WSDL location from the properties.
            wsdlPanel.setTitle(getEndpointProperties().getWSDLLocation());
            if (getWSDLDefinition() != null)
            {
                // With a parsed definition, the WSDL component receives the definition's WSDL and
                // external XSD locators before the document is set, and row 0 of the tree is then
                // expanded.
                wsdlPanel.getWSDLComponent().setWSDLLocator( getWSDLDefinition().getWSDLLocator() );
                wsdlPanel.getWSDLComponent().setExternalXsdLocator( 
                        getWSDLDefinition().getXsdLocator().getExternalXsdLocator() );
                wsdlPanel.setDocument(getWSDLDefinition().getWSDLDocument());
                wsdlPanel.getTreeComponent().expandRow(0);
            }
            else
            {
                Tracer.debug("showData() wsdlDefinition is null");
                // Without a definition, the stored raw string is used directly. A null or empty
                // string clears the panel, and text that is not valid XML is shown as plain text
                // instead of a tree.
                String wsdlData = getEndpointProperties().getWSDLDocumentString(); 
                if (wsdlData != null && wsdlData.length() > 0)
                {
                    try {
                        Document wsdlDocument = XmlUtil.getDocument( new StringReader(wsdlData) );
                        wsdlPanel.setDocument(wsdlDocument);
                    }
                    catch (VelnonexException e)
                    {
                        Tracer.warn( "wsdl string could not be parsed as xml" );
                        wsdlPanel.setText(wsdlData);
                    }
                }
                else
                {
                    wsdlPanel.clear();
                }
            }
        }
    }

    /**
     * @see com.velnonex.ibis.configuration.webservice.endpointeditor.
     * AbstractEndpointEditorPanel#disableFields()
     */
    @Override
    protected void disableFields()
    {
        // Read-only mode turns off editing and opening; the "new" item stays off in both modes.
        wsdlPanel.setEditable(false);
        wsdlPanel.setOpenItemEnable(false);
        wsdlPanel.setNeuItemEnable(false);
    }

    /**
     * @see com.velnonex.ibis.configuration.webservice.endpointeditor.
     * AbstractEndpointEditorPanel#enableFields()
     */
    @Override
    protected void enableFields()
    {
        wsdlPanel.setEditable(true);
        wsdlPanel.setOpenItemEnable(true);
        // "New" stays disabled even when the panel is editable.
        wsdlPanel.setNeuItemEnable(false);
    }

    /** re-initializes the WSDL definition, if there is one, and returns
     * its new WSDL document (null if there is no WSDL definition) */
    Document reInitWSDLDocument()
    {
        // Returns null without a definition; otherwise it rebuilds the definition with
        // initNewDefinition and returns the resulting document. Only the popup action below calls
        // it.
        if (getWSDLDefinition() == null)
            return null;
        getWSDLDefinition().initNewDefinition();
        return getWSDLDefinition().getWSDLDocument();
    }

    /**
     * This is an inner (non-static) class, so its popup action can call reInitWSDLDocument on the
     * enclosing panel.
     */
    class WSDLEditorXmlPanel extends XmlPanel
    {

        private static final long serialVersionUID = 1L;

        public WSDLEditorXmlPanel()
        {
            // The XML panel's own edit item is turned off; whether editing is allowed is set
            // through setEditable in enableFields and disableFields.
            super(BasePanel.getLangString("WSCWSDL"), Colors.RESULT_TREE, Colors.backgroundColor, Colors.RESULT_TREE_BACKGROUND);
            setPreferredView("application/wsdl+xml", "tree");
            setNeuItemEnable(false);
            setOpenItemEnable(true);
            setEditableItemEnable(false);
            // The popup action calls setData with the rebuilt document and the WSDL MIME type; it
            // is registered with addPopup using index 1.
            addPopup(
                    new AbstractAction(
                            BasePanel.getLangString("EndpointEditor.WSDLEditor.InitNew"), _newIcon
                            ) {

                        private static final long serialVersionUID = 1L;

                        public void actionPerformed(ActionEvent e) {
                            // Replaces the panel content only when the user picks the first option
                            // (yes). Any other answer leaves it untouched.
                            if (IBISMessage.getInstance().showQuestion(BasePanel.getLangString("EndpointEditor.WSDLEditor.InitNew.ReplaceQuestion")) == JOptionPane.YES_OPTION)
                                setData(reInitWSDLDocument(), MimeTypes.wsdlMimeType);
                        }
                    },
                    1);
            // Besides files, documents can be loaded from the repository, the clipboard, or a URL,
            // with the URL loader shown after a separator.
            XmlPanelUtil.addRepositoryLoader(this);
            XmlPanelUtil.addClipboardLoader(this);
            getLoaderMenu().addSeparator();
            XmlPanelUtil.addURLLoader(this);

            // The file chooser is reset so that the WSDL filter is its only filter and is selected
            // by default.
            getFileChooser().resetChoosableFileFilters();
            WsdlFileFilter wsdlFileFilter = new WsdlFileFilter();
            getFileChooser().addChoosableFileFilter(wsdlFileFilter);
            getFileChooser().setFileFilter(wsdlFileFilter);
        }
    }

    /**
     * Lets the user pick one defined workflow WSDL. The combo box holds location strings only, and
     * getSelectedWorkflowWSDL maps the chosen string back to the object by scanning the list.
     */
    static class ChooseWorkflowWSDLDialog extends AbstractDialog
    {

        private static final long serialVersionUID = 1L;

        private IBISJComboBox<String> workflowWSDLsCB;
        
        private final WorkflowWSDLs workflowWSDLs;
                
        public ChooseWorkflowWSDLDialog(Component parent, WorkflowWSDLs workflowWSDLs)
        {
            super(parent);
            // workflowWSDLs is assigned before buildDialog is called, because createInputPane
            // reads it.
            this.workflowWSDLs = workflowWSDLs;
            buildDialog();
        }

        public WorkflowWSDL getSelectedWorkflowWSDL()
        {
            String wfWSDLLocation = workflowWSDLsCB.getSelectedItem();
            if ( wfWSDLLocation != null )
            {
                // Uses the same undefined-WSDL filter as createInputPane; if two defined entries
                // share a location, the first one in the list is returned.
                for (WorkflowWSDL workflowWSDL : workflowWSDLs.getWorkflowWSDLs())
                {
                    if ( !workflowWSDL.isUndefined() 
                            && wfWSDLLocation.equals(workflowWSDL.getLocation()) )
                        return workflowWSDL;
                }
            }
            return null;
        }

        @Override
        protected JComponent createInputPane() 
        {
            DialogGroupPanel selectWSDLPanel = new DialogGroupPanel(
                    BasePanel.getLangString("EndpointEditor.WSDLEditor.ChooseWSDL"));
            selectWSDLPanel.setBorder(INPUT_PANE_BORDER);
            
            workflowWSDLsCB = (IBISJComboBox<String>) IBISComponentFactory
                    .createComboBox(new DefaultComboBoxModel()).withName("WorkflowWSDLs");
            
            for (WorkflowWSDL workflowWSDL : workflowWSDLs.getWorkflowWSDLs())
            {
                if ( !workflowWSDL.isUndefined() )
                    workflowWSDLsCB.addItem(workflowWSDL.getLocation());
            }
            selectWSDLPanel.add(workflowWSDLsCB);
            return selectWSDLPanel;
        }

        @Override
        protected String getDialogDescription() 
        {
            return BasePanel.getLangString("EndpointEditor.WSDLEditor.ChooseWSDLDialog.Description");
        }

        @Override
        protected String getDialogTitle() 
        {
            return BasePanel.getLangString("EndpointEditor.WSDLEditor.ChooseWSDLDialog.Title");
        }

        @Override
        protected JComponent getFirstFocusComponent() 
        {
            return workflowWSDLsCB;
        }

        @Override
        protected boolean validateDialog() 
        {
            // The dialog is valid only while something is selected; an empty list therefore cannot
            // be confirmed.
            return workflowWSDLsCB.getSelectedItem() != null;
        }

        @Override
        public String getComponentName() 
        {
            return "WSDLEditor";
        }
    }
    
    /**
     * Lets the user pick a service and SOAP port. Each combo box item is
     * "serviceLocalName/portName", for example "OrderService/OrderPort", and two maps turn the
     * chosen string back into the service QName and the port name.
     */
    static class ChooseServicePortDialog extends AbstractDialog
    {

        private static final long serialVersionUID = 1L;

        private IBISJComboBox<String> servicePortCB;
        
        private final HashMap<String, QName> cbItemToServiceQNameMap = new HashMap<String, QName>();
        private final HashMap<String, String> cbItemToPortNameMap = new HashMap<String, String>();
        
        private final WSDLDefinition wsdlDefinition;
        
        private final String oldServiceName;
        private final String oldPortName;
                
        public ChooseServicePortDialog(Component parent, WSDLDefinition wsdlDefinition, 
                String oldServiceName, String oldPortName)
        {
            super(parent);
            this.wsdlDefinition = wsdlDefinition;
            this.oldServiceName = oldServiceName;
            this.oldPortName = oldPortName;
            buildDialog();
        }

        /**
         * Looks up the selected string in the map; with no selection the lookup finds no entry and
         * returns null.
         */
        public QName getSelectedServiceQName()
        {
            return cbItemToServiceQNameMap.get(servicePortCB.getSelectedItem()); 
        }
        
        public String getSelectedPortName()
        {
            return cbItemToPortNameMap.get(servicePortCB.getSelectedItem());
        }
        
        @Override
        protected JComponent createInputPane() 
        {
            DialogGroupPanel selectServicePanel = new DialogGroupPanel(
                    BasePanel.getLangString("EndpointEditor.WSDLEditor.ChooseService"));
            selectServicePanel.setBorder(INPUT_PANE_BORDER);
            servicePortCB = (IBISJComboBox<String>) IBISComponentFactory
                    .createComboBox(new DefaultComboBoxModel()).withName("ServicePort");
            
            // Lists every SOAP-bound port of every service, which is the same set that saveData
            // counted before opening this dialog.
            for (QName serviceQName : wsdlDefinition.getServiceNames())
            {
                for (String portName : wsdlDefinition.getSOAPBindingPortNames(serviceQName))
                {
                    String cbItemString = serviceQName.getLocalPart() + "/" + portName;
                    cbItemToServiceQNameMap.put(cbItemString, serviceQName);
                    cbItemToPortNameMap.put(cbItemString, portName);
                    servicePortCB.addItem(cbItemString);
                }
            }
            
            selectServicePanel.addAsRow(servicePortCB);
            return selectServicePanel;
        }

        @Override
        protected String getDialogDescription() 
        {
            return BasePanel.getLangString("EndpointEditor.WSDLEditor.ChooseServiceDialog.Description");
        }

        @Override
        protected String getDialogTitle() 
        {
            return BasePanel.getLangString("EndpointEditor.WSDLEditor.ChooseServiceDialog.Title");
        }

        @Override
        protected JComponent getFirstFocusComponent() 
        {
            return servicePortCB;
        }

        @Override
        protected boolean validateDialog() 
        {
            return servicePortCB.getSelectedItem() != null;
        }

        @Override
        public String getComponentName() 
        {
            return "ChooseServicePort";
        }
    }
}

/*
 * Builds a Swing dialog that asks for a new partner link name and, for a local (provided)
 * endpoint, a service name, port name, SOAP version, binding style and WSDL file name, then turns
 * that input into a WorkflowPartnerLink. createInputPane lays out the fields and, when no endpoint
 * type was given, adds a combo box that swaps the endpoint panel and updates newEndpointType.
 * validateDialog checks the entered values against the existing partner links. getNewPartnerLink
 * reads the same fields, registers a freshly initialised WSDL in the shared WorkflowWSDLs, and
 * attaches the matching endpoint. Both methods rely on the fields that the panel-building methods
 * created.
 */
package com.velnonex.ibis.configuration.workflowtool.el;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.webservice.EndpointWSDLDefinition;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.partnerlink.EndpointProperties;
import com.velnonex.ibis.utils.workflow.partnerlink.PartnerLinkEndpoint;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowDefinedEndpointProperties;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowPartnerLink;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowPartnerLinks;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDL;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLImpl;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.xml.namespace.QName;

public class NewPartnerLinkDialog extends AbstractDialog
{
    private static final long serialVersionUID = 1L;

    /**
     * Labels shown in the SOAP version combo; getNewPartnerLink compares the selection against
     * SOAP12 to choose "1.2", so the label and that comparison must stay the same string.
     */
    private static final String SOAP11 = "SOAP 1.1";
    private static final String SOAP12 = "SOAP 1.2";


    private IBISJTextField partnerLinkNameField;

    /**
     * The provided-endpoint fields stay null until createNewProvidedEndpointPanel runs, and each
     * rebuild of that panel replaces them with new, empty components.
     */
    private IBISJTextField providedEndpointWSDLFileNameField;
    private IBISJTextField providedServiceNameField;
    private IBISJTextField providedPortNameField;
    private IBISJComboBox wsdlBindingStyleCB;
    private IBISJComboBox wsdlSoapVersionCB;

    /**
     * A null value from the constructor means the user picks the type. createInputPane then sets
     * it to PROVIDED_ENDPOINT, and the selection listener keeps it in step with the combo.
     */
    private PartnerLinkEndpoint.Type newEndpointType;
    /**
     * Only created when no endpoint type was passed in; otherwise it stays null.
     */
    private IBISJComboBox newEndpointTypeCB;

    /**
     * Used only by validateDialog, to reject a name that an existing partner link already uses.
     */
    private final WorkflowPartnerLinks workflowPartnerLinks;
    /**
     * Passed to every new partner link and endpoint, and the target to which a new provided
     * endpoint's WSDL is added.
     */
    private final WorkflowWSDLs workflowWSDLs;

    
    /**
     * Passes a null endpoint type, so the dialog shows the endpoint-type selector.
     */
    public NewPartnerLinkDialog(Component parent,
            WorkflowPartnerLinks workflowPartnerLinks,
            WorkflowWSDLs workflowWSDLs)
    {
        this(parent, null, workflowPartnerLinks, workflowWSDLs);
    }
    public NewPartnerLinkDialog(Component parent, PartnerLinkEndpoint.Type newEndpointType,
            WorkflowPartnerLinks workflowPartnerLinks,
            WorkflowWSDLs workflowWSDLs)
    {
        super(parent);
        this.workflowPartnerLinks = workflowPartnerLinks;
        this.workflowWSDLs = workflowWSDLs;
        this.newEndpointType = newEndpointType;
        buildDialog();
    }

    @Override
    protected JComponent createInputPane()
    {
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JPanel topPanel = new JPanel(new PropertyLayout());
        topPanel.setBorder(BorderFactory.createEmptyBorder(0,0,5,0));

        topPanel.add(new JLabel(getLangString("NewPartnerLinkDialog.PartnerLinkName")));
        partnerLinkNameField = IBISComponentFactory.createTextField().withName("PartnerLinkName");
        topPanel.add(partnerLinkNameField);

        final JPanel newEndpointPanel = new JPanel(new BorderLayout());

        // When the type is fixed by the caller, only the matching panel is shown and no selector
        // is added.
        if (newEndpointType == PartnerLinkEndpoint.Type.INVOKED_ENDPOINT)
        {
            newEndpointPanel.add(createNewInvokedEndpointPanel(), BorderLayout.CENTER);
        }
        else if (newEndpointType == PartnerLinkEndpoint.Type.PROVIDED_ENDPOINT)
        {
            newEndpointPanel.add(createNewProvidedEndpointPanel(), BorderLayout.CENTER);
        }
        else //endpointTypeSelectionPanel
        {
            topPanel.add(new JLabel(getLangString("NewPartnerLinkDialog.NewEndpoint")));
            newEndpointTypeCB =
                (IBISJComboBox) IBISComponentFactory.createComboBox(new String[] {
                        getLangString("NewPartnerLinkDialog.LocalEndpoint"),
                        getLangString("NewPartnerLinkDialog.PartnerEndpoint")
                    }).withName("NewEndpointType");
            // Index 0 is the local entry, which maps to PROVIDED_ENDPOINT, and index 1 maps to
            // INVOKED_ENDPOINT. The panel is rebuilt from scratch, so provided-endpoint values
            // typed before switching away are lost when switching back. validate() lays out the
            // new child.
            newEndpointTypeCB.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    newEndpointPanel.removeAll();
                    if (newEndpointTypeCB.getSelectedIndex() == 0)
                    {
                        newEndpointType = PartnerLinkEndpoint.Type.PROVIDED_ENDPOINT;
                        newEndpointPanel.add(createNewProvidedEndpointPanel(), BorderLayout.CENTER);
                    }
                    else
                    {
                        newEndpointType = PartnerLinkEndpoint.Type.INVOKED_ENDPOINT;
                        newEndpointPanel.add(createNewInvokedEndpointPanel(), BorderLayout.CENTER);
                    }
                    newEndpointPanel.validate();
                }
            });
            topPanel.add(newEndpointTypeCB);

            // Matches the combo's first entry, the local endpoint, so the shown panel and
            // newEndpointType agree before the user touches the selector.
            newEndpointType = PartnerLinkEndpoint.Type.PROVIDED_ENDPOINT; // default selected
            newEndpointPanel.add(createNewProvidedEndpointPanel(), BorderLayout.CENTER);
        }

        mainPanel.add(topPanel, BorderLayout.NORTH);
        mainPanel.add(newEndpointPanel, BorderLayout.CENTER);

        setMinimumSize(new Dimension(470,0));

        return mainPanel;
    }

    /**
     * Creates the local endpoint's fields. The service-name listener is attached before the port
     * and file-name fields exist, which works because it only fires on later edits.
     */
    JPanel createNewProvidedEndpointPanel()
    {
        DialogGroupPanel newProvidedEndpointPanel =
            new DialogGroupPanel(getLangString("NewPartnerLinkDialog.LocalEndpoint"));

        newProvidedEndpointPanel.add(new JLabel(getLangString("NewPartnerLinkDialog.ServiceName")));
        providedServiceNameField =
            IBISComponentFactory.createTextField().withName("ProvidedServiceName");
        providedServiceNameField.getDocument().addDocumentListener(new DocumentListener()
        {
            // Holds the service name from the previous edit, so auto-filled values can be
            // recognised and kept in step.
            private String oldText = "";
            public void changedUpdate(DocumentEvent e)
            {
                textChanged();
            }

            public void insertUpdate(DocumentEvent e)
            {
                textChanged();
            }

            public void removeUpdate(DocumentEvent e)
            {
                textChanged();
            }

            // A field is overwritten only while it is empty or still holds the value derived from
            // the previous name. For example, with oldText "Orde" and port "OrdePort", typing "r"
            // sets the port to "OrderPort" and the file to "Order.wsdl". If the user had changed
            // the port to "Main", it is left alone.
            private void textChanged()
            {
                String newText = providedServiceNameField.getText();
                if (providedPortNameField.getText().length() == 0
                    || providedPortNameField.getText().equals(oldText + "Port"))
                {
                    providedPortNameField.setText(newText + "Port");
                }
                if (providedEndpointWSDLFileNameField.getText().length() == 0
                    || providedEndpointWSDLFileNameField.getText().equals(oldText + ".wsdl"))
                {
                    providedEndpointWSDLFileNameField.setText(newText + ".wsdl");
                }
                oldText = newText;
            }
        });
        newProvidedEndpointPanel.add(providedServiceNameField);

        newProvidedEndpointPanel.add(new JLabel(getLangString("NewPartnerLinkDialog.PortName")));
        providedPortNameField =
            IBISComponentFactory.createTextField().withName("ProvidedPortName");
        newProvidedEndpointPanel.add(providedPortNameField);

        newProvidedEndpointPanel.add(new JLabel(getLangString("NewPartnerLinkDialog.BindingType")));
        wsdlSoapVersionCB = (IBISJComboBox)
            IBISComponentFactory.createComboBox(new Object[] {SOAP11, SOAP12}).withName("WsdlSoapVersion");
        newProvidedEndpointPanel.add(wsdlSoapVersionCB);

        newProvidedEndpointPanel.add(new JLabel(getLangString("NewPartnerLinkDialog.BindingStyle")));
        // These exact strings are parsed by getSelectedBindingStyle and getSelectedElementUse, so
        // the entries and those comparisons must change together.
        wsdlBindingStyleCB = (IBISJComboBox)
            IBISComponentFactory.createComboBox(new Object[] {"document/literal", "rpc/literal", "rpc/encoded"})
                .withName("WsdlBindingStyle");
        newProvidedEndpointPanel.add(wsdlBindingStyleCB);

        newProvidedEndpointPanel.add(new JLabel(getLangString("NewPartnerLinkDialog.WSDLFileName")));
        providedEndpointWSDLFileNameField =
            IBISComponentFactory.createTextField().withName("ProvidedEndpointWSDLFileName");
        newProvidedEndpointPanel.add(providedEndpointWSDLFileNameField);

        return newProvidedEndpointPanel;
    }

    /**
     * Invoked endpoints need no input beyond the partner link name, so this panel has no fields.
     */
    JPanel createNewInvokedEndpointPanel()
    {
        return new JPanel();
    }

    @Override
    protected String getDialogTitle()
    {
        return getLangString("NewPartnerLinkDialog.Title");
    }

    @Override
    protected String getDialogDescription()
    {
        return getLangString("NewPartnerLinkDialog.Description");
    }

    @Override
    protected JComponent getFirstFocusComponent()
    {
        return partnerLinkNameField;
    }

    /**
     * Returns the part before the slash of the chosen entry; for example, "rpc/encoded" gives
     * "rpc". Any other or null selection falls back to "document".
     */
    protected String getSelectedBindingStyle()
    {
        String bindingStyleAndUse = (String) wsdlBindingStyleCB.getSelectedItem();
        if ("document/literal".equals(bindingStyleAndUse))
        {
            return "document";
        }
        else if ("rpc/literal".equals(bindingStyleAndUse))
        {
            return "rpc";
        }
        else if ("rpc/encoded".equals(bindingStyleAndUse))
        {
            return "rpc";
        }
        return "document"; // default
    }

    /**
     * Returns the part after the slash of the chosen entry; for example, "rpc/encoded" gives
     * "encoded". Any other or null selection falls back to "literal".
     */
    protected String getSelectedElementUse()
    {
        String bindingStyleAndUse = (String) wsdlBindingStyleCB.getSelectedItem();
        if ("document/literal".equals(bindingStyleAndUse))
        {
            return "literal";
        }
        else if ("rpc/literal".equals(bindingStyleAndUse))
        {
            return "literal";
        }
        else if ("rpc/encoded".equals(bindingStyleAndUse))
        {
            return "encoded";
        }
        return "literal"; // default
    }

    /**
     * Reads the dialog's current input, so it assumes validateDialog has accepted it. For a
     * provided endpoint, each call adds another WSDL to workflowWSDLs. If newEndpointType is null,
     * the link is returned without an endpoint.
     */
    public WorkflowPartnerLink getNewPartnerLink()
    {
        WorkflowPartnerLink newPLink = WorkflowPartnerLink.newInstance(
            partnerLinkNameField.getText(), workflowWSDLs);

        if (newEndpointType == PartnerLinkEndpoint.Type.PROVIDED_ENDPOINT)
        {
            // The namespace is derived from the service name, and the same namespace becomes the
            // new WSDL's target namespace, so the service QName and its WSDL stay aligned.
            QName serviceQName = new QName(
                EndpointWSDLDefinition.getDefaultTargetNamespace(providedServiceNameField.getText()),
                providedServiceNameField.getText());

            WorkflowWSDL workflowWSDL = new WorkflowWSDLImpl(
                providedEndpointWSDLFileNameField.getText(),
                serviceQName.getNamespaceURI(),
                workflowWSDLs.getWSDLLocator(),
                workflowWSDLs.getXsdLocator());

            // Anything other than the SOAP 1.2 label, including no selection, yields "1.1".
            String soapVersion = "1.1"; //$NON-NLS-1$
            if (SOAP12.equals(wsdlSoapVersionCB.getSelectedItem()))
            {
                soapVersion = "1.2"; //$NON-NLS-1$
            }

            // Only the binding style goes into the WSDL definition. The element use from the same
            // combo entry is passed separately to the endpoint properties below.
            workflowWSDL.initNewWSDLDefinition(
                serviceQName,
                providedPortNameField.getText(),
                soapVersion,
                getSelectedBindingStyle());

            // The WSDL is registered before the endpoint properties are built, and workflowWSDLs
            // is also handed to those properties.
            workflowWSDLs.add(workflowWSDL);

            EndpointProperties endpointProperties =
                WorkflowDefinedEndpointProperties.createProvidedEndpointProperties(
                    serviceQName,
                    providedPortNameField.getText(),
                    workflowWSDL,
                    workflowWSDLs,
                    getSelectedElementUse());

            newPLink.setProvidedEndpoint(
                new PartnerLinkEndpoint(endpointProperties));
        }
        else if (newEndpointType == PartnerLinkEndpoint.Type.INVOKED_ENDPOINT)
        {
            // The invoked endpoint is built from the shared WSDL collection alone, with no values
            // from the dialog.
            PartnerLinkEndpoint endpoint =
                PartnerLinkEndpoint.createNewInvokedEndpointDefinition(workflowWSDLs);
            newPLink.setInvokedEndpoint(endpoint);
        }

        return newPLink;
    }

    /**
     * Checks run in a fixed order, and the first failure returns the result of showError for that
     * field and message key. A null endpoint type fails without any message. The partner-link name
     * is tested for emptiness, then for duplicates, then for being an NCName.
     */
    @Override
    protected boolean validateDialog()

    {
        if (newEndpointType == null)
        {
            return false;
        }

        if (partnerLinkNameField.getText().length() == 0)
        {
            return showError(partnerLinkNameField, "NewPartnerLinkDialog.Error.EnterPartnerLinkName");
        }
        if (workflowPartnerLinks.getPartnerLink(partnerLinkNameField.getText()) != null)
        {
            return showError(partnerLinkNameField, "NewPartnerLinkDialog.Error.PartnerLinkNameAlreadyExists");
        }
        if (!XmlUtil.isNCName(partnerLinkNameField.getText()))
        {
            return showError(partnerLinkNameField, "NewPartnerLinkDialog.Error.EnterValidPartnerLinkName");
        }

        // Provided-endpoint fields are checked only in that mode, because in invoked mode they may
        // never have been created.
        if (newEndpointType == PartnerLinkEndpoint.Type.PROVIDED_ENDPOINT)
        {
            if (providedServiceNameField.getText().length() == 0)
            {
                return showError(providedServiceNameField, "NewPartnerLinkDialog.Error.EnterServiceName");
            }
            if (!XmlUtil.isNCName(providedServiceNameField.getText()))
            {
                return showError(providedServiceNameField, "NewPartnerLinkDialog.Error.EnterValidServiceName");
            }
            if (providedPortNameField.getText().length() == 0)
            {
                return showError(providedPortNameField, "NewPartnerLinkDialog.Error.EnterPortName");
            }
            if (!XmlUtil.isNCName(providedPortNameField.getText()))
            {
                return showError(providedPortNameField, "NewPartnerLinkDialog.Error.EnterValidPortName");
            }
            if (providedEndpointWSDLFileNameField.getText().length() == 0)
            {
                return showError(providedEndpointWSDLFileNameField, "NewPartnerLinkDialog.Error.EnterWSDLFileName");
            }
            // Requires one or more characters with no forward or backward slash. For example,
            // "orders.wsdl" passes, while "wsdl/orders.wsdl" and "..\\x.wsdl" fail, so the value
            // stays a bare file name.
            if (!providedEndpointWSDLFileNameField.getText().matches("[^/\\\\]+"))
            {
                return showError(providedEndpointWSDLFileNameField, "NewPartnerLinkDialog.Error.EnterValidWSDLFileName");
            }
        }

        return true;
    }

    @Override
    public String getComponentName()
    {
        // Fixed identifier for this dialog, independent of the localised title.
        return "NewPartnerLink";
    }
}

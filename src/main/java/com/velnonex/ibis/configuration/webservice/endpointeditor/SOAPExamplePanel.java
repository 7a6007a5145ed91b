/*
 * Shows generated example SOAP messages for the operations of the current WSDL binding. showData
 * clears the panel and walks the binding's operations. It adds each operation to the operation
 * combo box, records its message labels (input, output, one per fault) in operationMsgsMap, and
 * records in duplicateOperationNames every name seen more than once. Changing the selected
 * operation refills the message combo box from that map, and the Show button reads both
 * selections, builds the matching request, response or fault with SoapMessageGenerator, parses it
 * and displays it in the XML panel.
 */
package com.velnonex.ibis.configuration.webservice.endpointeditor;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSpacer;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xmlinst.SoapMessageGenerator;
import com.velnonex.ibis.configuration.utils.xmlinst.soap.SoapVersion;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.wsdl.BindingOperation;

/**
 * Panel to display example SOAP messages for all WSDL operations.
 * The messages can be selected in combo boxes and are shown in an XmlPanel.
 * Implemented part of the WebService configuration, see {@link EndpointEditor}
 */
public class SOAPExamplePanel extends AbstractEndpointEditorPanel
{
    /** generated serial version UID */
    private static final long serialVersionUID = 1L;

    /**
     * Logs the exceptions caught in showSOAPMessage.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer( SOAPExamplePanel.class );

    /**
     * Read-only viewer for the parsed example message; its open and edit items are switched off in
     * the constructor.
     */
    private XmlPanel soapMessagePanel;
    /**
     * Holds the BindingOperation objects themselves rather than strings; the custom renderer below
     * turns each one into its label.
     */
    private IBISJComboBox operationsCB;
    /**
     * Holds the label strings taken from operationMsgsMap for the selected operation;
     * showSOAPMessage tells the message kind from the label's prefix.
     */
    private IBISJComboBox operationMsgsCB;

    /**
     * overloaded operation names in the service description
     * (i.e. multiple operations have the same name)
     */
    protected Set<String> duplicateOperationNames = new HashSet<String>();

    /** operations and their possible messages (inputs, outputs, faults) */
    private Map<BindingOperation,List<String>> operationMsgsMap =
            new HashMap<BindingOperation,List<String>>();

    /**
     * These localized labels are both display text and the prefixes that showSOAPMessage tests
     * with startsWith, so fault entries are built as FAULT, a space, then the fault name.
     */
    private static final String INPUT = BasePanel.getLangString("EndpointEditor.SOAPMessages.InputMessage");
    private static final String OUTPUT = BasePanel.getLangString("EndpointEditor.SOAPMessages.OutputMessage");
    private static final String FAULT = BasePanel.getLangString("EndpointEditor.SOAPMessages.FaultMessage");


    /**
     * creates the SOAPExamplePanel
     * @param endpointEditor
     */
    public SOAPExamplePanel(EndpointEditor endpointEditor)
    {
        super(endpointEditor);
        setLayout(new BorderLayout());

        // select operation
        JLabel operationLabel = new JLabel(BasePanel.getLangString("EndpointEditor.SOAPMessages.Operation"));
        operationsCB = (IBISJComboBox)IBISComponentFactory.createComboBox().withName("Operations");
        // For a name listed in duplicateOperationNames, the input and output binding names are
        // appended so that same-named entries can be told apart. For example, an operation getData
        // with input getDataA and output getDataAResp shows as "getData (getDataA, getDataAResp)",
        // or "getData (getDataA)" without an output. A null value renders as empty text.
        operationsCB.setRenderer(new DefaultListCellRenderer(){

            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                BindingOperation bOperation = (BindingOperation)value;
                // The default renderer runs first, so the setText calls after it replace the text
                // it derived from toString.
                Component rendererComponent = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (bOperation != null)
                {
                    if (duplicateOperationNames.contains(bOperation.getName()))
                    {
                        String inputName = bOperation.getBindingInput() != null ? bOperation.getBindingInput().getName() : "";
                        String outputName = bOperation.getBindingOutput() != null ? ", " + bOperation.getBindingOutput().getName() : "";
                        setText(bOperation.getName() + " (" + inputName + outputName + ")");
                    }
                    else
                        setText(bOperation.getName());
                }
                else
                    setText("");
                return rendererComponent;
            }

        });
        // Any item event, deselection or selection, refills the message box; fillOperationMsgCB
        // empties the box first, so running it more than once per change does no harm.
        operationsCB.addItemListener(new ItemListener()
        {

            public void itemStateChanged(ItemEvent e)
            {
                fillOperationMsgCB();
            }

        });

        // select operation message
        JLabel messageLabel = new JLabel(BasePanel.getLangString("EndpointEditor.SOAPMessages.Message"));
        operationMsgsCB = (IBISJComboBox)IBISComponentFactory.createComboBox().withName("OperationMessages");

        // show button
        IBISJButton showButton = IBISComponentFactory.createButton(BasePanel.getLangString("EndpointEditor.SOAPMessages.Show")).withName("Show");
        // A message is only generated when this button is pressed, never on a plain combo box
        // change.
        showButton.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                showSOAPMessage();
            }

        });

        JPanel topPanel = DialogPanel.createRow(
                new DlgCellSpacer(3),
                new DlgCellFixed(operationLabel),
                new DlgCellFixed(operationsCB),
                new DlgCellSpacer(2),
                new DlgCellFixed(messageLabel),
                new DlgCellFixed(operationMsgsCB),
                new DlgCellSpacer(2),
                new DlgCellFixed(showButton),
                new DlgCellSpacer()
                );

        soapMessagePanel = new XmlPanel(BasePanel.getLangString("EndpointEditor.SOAPMessages.SOAPMessage"),
                Colors.RESULT_TREE, Colors.backgroundColor, Colors.RESULT_TREE_BACKGROUND);
        soapMessagePanel.setOpenItemEnable(false);
        soapMessagePanel.setEditableItemEnable(false);
        soapMessagePanel.setPreferredView("application/wsdl+xml", "tree");

        add(topPanel, BorderLayout.NORTH);
        add(soapMessagePanel, BorderLayout.CENTER);
    }

    /**
     * @see com.velnonex.ibis.configuration.webservice.endpointeditor.AbstractEndpointEditorPanel#clear()
     */
    @Override
    public void clear()
    {
        // Resets the view, both combo boxes and both shared collections, then disables the boxes;
        // showData enables them again only when operations were found.
        soapMessagePanel.clear();
        operationsCB.removeAllItems();
        operationMsgsCB.removeAllItems();
        operationMsgsMap.clear();
        duplicateOperationNames.clear();

        operationsCB.setEnabled(false);
        operationMsgsCB.setEnabled(false);
    }

    /**
     * no saving here
     * @see com.velnonex.ibis.configuration.webservice.endpointeditor.
     * AbstractEndpointEditorPanel#saveData()
     */
    @Override
    public void saveData()
    {
        // nothing to do
    }

    /**
     * shows all WSDL operations in operations combo box and all
     * possible messages in the messages combo box
     * @see com.velnonex.ibis.configuration.webservice.endpointeditor.
     * AbstractEndpointEditorPanel#showData()
     */
    @Override
    public void showData()
    {
        // Without endpoint properties or a parsed definition the panel is left as it is, not even
        // cleared.
        if (getEndpointProperties() != null && getWSDLDefinition() != null)
        {
            clear();

            //run through all operations, put them, their inputs, outputs, faults to the maps
            if (getWSDLDefinition().getBinding() != null)
            {
                List<BindingOperation> bindingOperations = getWSDLDefinition().getBinding().getBindingOperations();
                if (bindingOperations != null)
                {
                    // Names seen so far in this pass. An operation whose name is already here is
                    // added to the duplicates, so operations A, B, A give duplicates {A}, and both
                    // A entries then render with their message names.
                    Set<String> operationNames = new HashSet<String>();
                    for (BindingOperation bOperation : bindingOperations)
                    {
                        // Adding the first item may select it and fire the item listener before
                        // this operation's map entry exists; fillOperationMsgCB guards against
                        // that with containsKey, and the explicit call further down fills the box
                        // once the map is complete.
                        operationsCB.addItem(bOperation);
                        // taking note of (presumably) overloaded operations
                        if (operationNames.contains(bOperation.getName()))
                            duplicateOperationNames.add(bOperation.getName());
                        else
                            operationNames.add(bOperation.getName());
                        // map input/output/faults names to this operation
                        List<String> operationMsgs = new ArrayList<String>();
                        // The list is put into the map before it is filled; entries are added
                        // through the same reference.
                        operationMsgsMap.put(bOperation, operationMsgs);
                        if (bOperation.getBindingInput() != null)
                        {
                            operationMsgs.add(INPUT);
                        }
                        if (bOperation.getBindingOutput() != null)
                        {
                            operationMsgs.add(OUTPUT);
                        }

                        // getBindingFaults is a raw map keyed by fault name; the fault labels
                        // follow that map's iteration order.
                        @SuppressWarnings("unchecked")
                        Set<String> faultNames = bOperation.getBindingFaults().keySet();
                        for (String faultName : faultNames)
                            operationMsgs.add(FAULT + " " + faultName);
                    }
                }
            }
            if (operationsCB.getItemCount() > 0)
            {
                operationsCB.setEnabled(true);
                // The first operation is selected, and its messages are then loaded explicitly
                // from the now complete map.
                operationsCB.setSelectedIndex(0);
                if (operationMsgsMap.size() > 0)
                {
                    fillOperationMsgCB();
                    operationMsgsCB.setEnabled(true);
                    operationMsgsCB.setSelectedIndex(0);
                }
            }
        }
    }

    /** enabling/disabling ui elements according to
     * the isReadOnly flag can be done here
     * @see com.velnonex.ibis.configuration.webservice.endpointeditor.
     * AbstractEndpointEditorPanel#disableFields()
     */
    @Override
    protected void disableFields()
    {
        // nothing to do
    }

    /**
     * enabling/disabling ui elements according to
     * the isReadOnly flag can be done here
     * @see com.velnonex.ibis.configuration.webservice.endpointeditor.
     * AbstractEndpointEditorPanel#enableFields()
     */
    @Override
    protected void enableFields()
    {
        // nothing to do
    }

    /**
     * fills the operation messages combo box when another
     * operation is selected
     */
    void fillOperationMsgCB()
    {
        // The selected item is the BindingOperation itself, or null when the box is empty.
        BindingOperation bOperation = (BindingOperation)operationsCB.getSelectedItem();
        operationMsgsCB.removeAllItems();
        if (bOperation != null && operationMsgsMap.containsKey(bOperation))
        {
            for (String operationMsg : operationMsgsMap.get(bOperation))
                operationMsgsCB.addItem(operationMsg);
        }
    }

    /**
     * generates the example SOAP message (request or response or fault) and displays it
     * using the previously selected values in the combo boxes
     */
    void showSOAPMessage()
    {
        // Does nothing unless properties exist and both boxes have at least one item.
        if ( getEndpointProperties() != null
                && operationsCB.getItemCount() > 0 && operationMsgsCB.getItemCount() > 0 )
        {
            BindingOperation bindingOperation = (BindingOperation)operationsCB.getSelectedItem();
            String inputOutputFault = (String)operationMsgsCB.getSelectedItem();
            try
            {
            	SoapVersion soapVersion;

            	// The binding's SOAP version string picks the envelope version; "1.2" gives SOAP
            	// 1.2, and any other value gives SOAP 1.1.
            	if ("1.2".equals(DefinitionUtil.getSOAPVersion( getWSDLDefinition().getBinding() )))
            		soapVersion = SoapVersion._Soap12;
            	else
            		soapVersion = SoapVersion._Soap11;

                // A new generator is built on each press from the definition plus its WSDL and
                // external XSD locators.
                SoapMessageGenerator smg = new SoapMessageGenerator(getWSDLDefinition().getDefinition(),
                		soapVersion,
                        getWSDLDefinition().getWSDLLocator(),
                        getWSDLDefinition().getXsdLocator().getExternalXsdLocator() );
                // Output settings: annotation comments on, no example content, no type comments,
                // and optional elements are not ignored.
                smg.setAnnotationComment( true );
                smg.setExampleContent( false );
                smg.setTypeComment( false );
                smg.setIgnoreOptional( false );
                String soapXmlString = "";
                if (inputOutputFault.startsWith(INPUT))
                {
                    soapXmlString = smg.buildSoapRequest( bindingOperation );
                }
                else if (inputOutputFault.startsWith(OUTPUT))
                {
                    soapXmlString = smg.buildSoapResponse( bindingOperation );
                }
                else if (inputOutputFault.startsWith(FAULT))
                {
                    // Strips the fault label and the following space. With a label "Fault" and an
                    // entry "Fault InvalidInput", substring(6) yields "InvalidInput".
                    String faultname = inputOutputFault.substring(FAULT.length() + 1);
                    soapXmlString = smg.buildFault(bindingOperation, faultname);
                }
                // Parsing failures from the generated text land in the catch block just like
                // generator failures do.
                soapMessagePanel.setDocument( XmlUtil.getDocument( new StringReader(soapXmlString)) );
            }
            catch (Exception e)
            {
                // The error is shown to the user and logged; the message panel keeps the document
                // it displayed before.
                IBISMessage.getInstance().showError(e);
                Tracer.error("generator error", e );
            }
        }
    }
}

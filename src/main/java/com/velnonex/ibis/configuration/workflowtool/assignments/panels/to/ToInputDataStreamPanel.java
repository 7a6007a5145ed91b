/*
 * Edits an assignment target that writes into the input data stream, holding a content encoding
 * and an XPath that selects where in the stream's XML the value goes. The parent assignment panel
 * calls showData to load an existing target, reads it back through getCurrentToData, and can reset
 * the panel with clearData. Every edit to the encoding or the XPath text marks the parent as
 * changed. At run time the XPath assistant is given the data stream's XML document, so XPaths can
 * be tried against real data.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels.to;

import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentSourceOrTargetPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.EditAssignmentPanel;
import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.to.ToInputDataStream;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.xml.namespace.QName;

import org.dom4j.Document;

public class ToInputDataStreamPanel extends AbstractAssignmentSourceOrTargetPanel implements AssignmentTargetPanel {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Target last loaded by showData or created by getCurrentToData; null after clearData, so the
	 * next read builds a fresh ToInputDataStream.
	 */
	private ToInputDataStream toIDS;
	
	static final String sampleXmlCachingID = "##InputDataStream"; // as only one dataStream can exist and cannot change, it can be hardcoded here.
	
	/**
	 * label of the xPath field
	 */
	protected JLabel xPathLabel;
	
	protected JLabel contentEncodingLabel;
	
	protected IBISJComboBox contentEncodingComboBox;
	
	protected IBISJTextArea xPathField;
	protected Component xPathComponent;
	
	
	/**
	 * constructor
	 */
	public ToInputDataStreamPanel(EditAssignmentPanel parent) {
		super(parent, I_SingleAssignment.To.Type.INPUT_DATASTREAM, BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.InputDataStream"));
		
		JPanel contentEncodingPanel = new JPanel(new BorderLayout());
		
		contentEncodingLabel = new JLabel(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.TargetStreamContentEncoding"));
		contentEncodingLabel.setToolTipText(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.TargetStreamContentEncoding.Tooltip"));
		contentEncodingLabel.setBorder(BorderFactory.createEmptyBorder(0,0,0,5));
		contentEncodingPanel.add(contentEncodingLabel, BorderLayout.WEST);
		// Starts at UTF-8 and becomes editable only when the parent panel is not read-only, so in
		// read-only mode just the listed encodings can be shown.
		contentEncodingComboBox = (IBISJComboBox) IBISComponentFactory.createEncodingComboBox().withName("ContentEncoding");
		//set UTF-8 as default
		contentEncodingComboBox.setSelectedItem("UTF-8");
		contentEncodingComboBox.setEditable(!getParentPanel().isReadOnly());
		contentEncodingComboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Only SELECTED events count, because switching items also fires a DESELECTED
				// event for the old item and the parent should be flagged once per switch.
				if (e.getStateChange()==ItemEvent.SELECTED){
					getParentPanel().setChanged();
				}
			}
		});
		
		contentEncodingPanel.add(contentEncodingComboBox, BorderLayout.CENTER);
		add(contentEncodingPanel, "FullRow");
		
		xPathLabel = new JLabel(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.XPath"));
		add(xPathLabel);

		//xPath
		xPathField = IBISComponentFactory.createTextArea().withName("xPath");
		// Insertions and removals cover all typing, pasting and setText calls, so any edit to the
		// XPath text marks the parent as changed.
		xPathField.getDocument().addDocumentListener(new DocumentListener() {
			
			@Override
			public void removeUpdate(DocumentEvent e) {
				getParentPanel().setChanged();
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				getParentPanel().setChanged();
			}
			
			@Override
			public void changedUpdate(DocumentEvent arg0) {
				// nothing to react here (normal text field)
			}
		});
		
		xPathField.addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent e) {
				// The check runs only when focus leaves a non-empty field. It compiles the XPath
				// with the assignment's namespaces and the workflow's XPath version, and on errors
				// it shows a message but keeps the text, so an invalid XPath can still be stored.
				if (StringUtil.isSet(xPathField.getText())){
					//check the xPath for correctness
					String xPathErrors = XPathUtil.getXPathCompileErrors(xPathField.getText(), getAssignmentParams().getNamespaces(), 
							getAssignmentParams().getWorkflow().getXPathVersion()); 
					if (xPathErrors!=null){
						IBISMessage.getInstance().showError(getParentPanel().getParentDialog(), 
								BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.XPathInvalid"), 
								xPathErrors);
					}
				}
			}
			
			@Override
			public void focusGained(FocusEvent e) {
				// nothing to do here
			}
		});
		
		xPathComponent = new BrowsableTextComponent(xPathField, BasePanel.getLangString("XMLModuleBtn"), new AbstractAction() {
			private static final long serialVersionUID = 1L;
	
			public void actionPerformed(ActionEvent e) {
				String currentXPath = xPathField.getText();
				// Opens the assistant on the current XPath, with the fixed cache id so sample XML
				// is shared for the single input stream; text is replaced only when the assistant
				// returns something different.
				String newXPath = openXPathAssistant(currentXPath, sampleXmlCachingID, null, false);
				if (!currentXPath.equals(newXPath)){
					xPathField.setText(newXPath);
					getParentPanel().setChanged();
				}				
			}
		});
		
		// The text area goes inside a scroll pane that never scrolls sideways, so long XPaths wrap
		// or scroll vertically inside the browsable component.
		JScrollPane scroll = new JScrollPane(((BrowsableTextComponent)xPathComponent).getTextComponent());
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		
		((BrowsableTextComponent)xPathComponent).add(scroll);
		xPathComponent.setPreferredSize(new Dimension(20,20));
		add(xPathComponent);

	}

	@Override
	public void clearData() {
		// Dropping the target object makes the next getCurrentToData create a new one instead of
		// overwriting the previously shown assignment. If the XPath field held text, clearing it
		// fires removeUpdate and marks the parent as changed.
		toIDS = null;
		contentEncodingComboBox.setSelectedItem("UTF-8");
		xPathField.setText("");
	}

	@Override
	public I_SingleAssignment.To getCurrentToData() {
		// Reuses the object passed to showData, so the current values are written into that same
		// instance; a new one is created only after clearData or before any showData.
		if (toIDS == null){
			toIDS = new ToInputDataStream();
		}
		// Relies on an encoding being selected; the constructor and clearData both select UTF-8.
		toIDS.setContentEncoding(contentEncodingComboBox.getSelectedItem().toString());
		toIDS.setXPath(xPathField.getText());
		return toIDS;
	}

	@Override
	public void showData(I_SingleAssignment.To to) {
		// The cast requires an input data stream target; any other To type throws
		// ClassCastException.
		toIDS = (ToInputDataStream) to;
		// A null encoding or an empty XPath leaves the field as it is, so clearData should run
		// first or values from the previously shown assignment remain.
		if (toIDS.getContentEncoding() != null){
			contentEncodingComboBox.setSelectedItem(toIDS.getContentEncoding());
		}
		if (StringUtil.isSet(toIDS.getXPath())) {
			xPathField.setText(toIDS.getXPath());
		}
	}

	@Override
	public void setReadOnly() {
		contentEncodingComboBox.setEnabled(false);
		xPathField.setEnabled(false);
	}
	
	@Override
	public QName getSchemaBaseType() {
		return XsdConstants.QNAME_XSD_ANYTYPE;
	}
	
	@Override
	public Document getValueForXPathExecution(AssignmentExecutionData data) {
		try { //für die Ausführung entsprechende XML-Datei..
			// Supplies the data stream's XML for XPath execution; if it cannot be read as a
			// document, the superclass value is used instead.
			return data.getDataStream().getDocumentValue(); 
		}
		catch (VelnonexException e) {
			return super.getValueForXPathExecution(data);
		}
	}
}

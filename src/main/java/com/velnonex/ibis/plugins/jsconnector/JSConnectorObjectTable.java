/*
 * Swing table of JavaScript object keys and the process variables mapped to them, backed by a
 * JSConnectorObjectTableModel of ObjectData rows. Column 0 is edited as text. Other columns get a
 * combo box of the selected workflow's variable definitions, and picking an entry writes it at
 * once into the OBJECT_ID column of the row being edited. The append and delete actions are
 * created lazily and then reused. An XPath helper opens an assistant dialog and writes the
 * accepted expression into the model. It keeps the dialog's source document so the next dialog
 * opens with it.
 */
package com.velnonex.ibis.plugins.jsconnector;

import static com.velnonex.ibis.configuration.utils.BasePanel.getLangString;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.table.editor.TextFieldCellEditor;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xpath.XPathAssistantDialog;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableDefinitionsComboBox;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableDefinitionsListCellRenderer;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitionsFactory;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

import org.dom4j.Document;

/**
 * Shows a Table of JavaScript objects and their corresponding process variables.
 *
 */
public class JSConnectorObjectTable extends BaseTable {

	private static final IBISTracer Tracer = IBISTracer.getTracer(JSConnectorObjectTable.class);
	 
	/**
	 * Source document handed to the XPath dialog; replaced after each accepted dialog, so a later
	 * dialog starts from the last document used.
	 */
	private Document fBaseDocument;
	
	private AppendNewAction appendAction;
	
	private DeleteSelectedAction deleteAction;
   
	/**
	 * Replaced with a new combo box on every getCellEditor call, so the getter and setter below
	 * act on the most recently built one.
	 */
	VariableDefinitionsComboBox variablesComboBox;

	/**
	 * One table row: object is the JavaScript key (column 0), objectId the mapped variable name or
	 * XPath, and namespaces the prefix map. The map starts empty rather than null.
	 */
	public static class ObjectData extends IBISProperty{  
	    
	    public String object = null;
	    public String objectId = null;
	    public Map<String, String> namespaces = new HashMap<String,String>();
	    
	    public ObjectData() {
	        
	    }
	    
	    
        /**
         * Stores the given map reference as it is, without copying it.
         */
        public ObjectData(String object, String objectId, Map<String, String> namespaces) {
            this.object = object;
            this.objectId = objectId;
            this.namespaces = namespaces;
        }
    }
	
	/**
	 * To get the selected Item from the VariablesComboBox
	 * @return the name of the selected variable
	 */
    
    public String getVariablesComboBox() {
        return this.variablesComboBox.getSelectedVariableName();
    }

    /**
     * To set the selected Item from the VariablesComboBox
     */
    
    public void setVariablesComboBox(String variableName) {
        this.variablesComboBox.setSelectedVariable(variableName);
        this.variablesComboBox.repaint();
    } 
	
	
	public JSConnectorObjectTable(){
	    super(false);
	    setBaseTableModel(new JSConnectorObjectTableModel());
	}
	
	@Override
	public void editingStopped(ChangeEvent e) {
	// Column and row are read before super.editingStopped, because ending the edit resets JTable's
	// editing row and column to -1.
	int col = getEditingColumn();
    int row = getEditingRow();
    super.editingStopped(e);
    
	Tracer.debug("editingStopped - col:" + col + " row:" + row);
	
	}
	
	private class AppendNewAction extends AppendRowsAction {

        public AppendNewAction() {
            super(BasePanel.getLangString("ConstraintsDiagram.class.dialog.popup.newparameter"));
        }

        @Override
        public void appendTableRow() {
            ((JSConnectorObjectTableModel) getBaseTableModel()).appendRow(new ObjectData());
        }

	}
	
	private class DeleteSelectedAction extends DeleteRowsAction {

        public DeleteSelectedAction() {
            super();
            // The label is chosen once, from the selection at construction time. The action is
            // cached, so it keeps the singular label only if exactly one row was selected when it
            // was first requested; zero or several selected rows give the plural label.
            int[] selectedRows = getSelectedRows();
            putValue(Action.NAME,
                    (selectedRows.length == 1)
                            ? getLangString("ConstraintsDiagram.class.dialog.popup.deleteparameter")
                            : getLangString("ConstraintsDiagram.class.dialog.popup.deleteparameters"));
        }

        @Override
        protected BaseTable getTable() {
            return JSConnectorObjectTable.this;
        }

	}
	
	@Override
	public AppendRowsAction getAppendRowAction() {
		// Built on first request; every later call returns the same instance.
		if (appendAction == null) {
			appendAction = new AppendNewAction();
		}

		return appendAction;
	}

	@Override
	public DeleteRowsAction getDeleteSelectedRowsAction() {
		if (deleteAction == null) {
			deleteAction = new DeleteSelectedAction();
		}

		return deleteAction;
	}

    @Override
    public EditRowAction getEditSelectedRowAction() {
        // not implemented
        return null;
    }
	
	/**
	 * A new combo box is built even when col is 0, before the column check, so the
	 * variablesComboBox field is replaced on every call.
	 */
	@Override
	public TableCellEditor getCellEditor(int row, int col) {
	    
	    // renderer for the list of process variables
	    VariableDefinitionsListCellRenderer editor = new VariableDefinitionsListCellRenderer();
	    VariableDefinitions variableDefinitions = null;
	    // Definitions come from the selected workflow in whichever tree tab (server or local) is
	    // active. Any exception on that chain falls back to a fresh instance from the factory.
	    try {
	        if (BasePanel.getWorkflowPanel().isServerWorkflowTreeTabbedPaneSelected()) {
	            variableDefinitions = BasePanel.getWorkflowPanel().getServerWorkflowTree().getSelectedNode().getWorkflow().getVariableDefinitions();
	        } else {
	            variableDefinitions = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getSelectedNode().getWorkflow().getVariableDefinitions();
	        }
	    } catch (Exception e) {
	        variableDefinitions = WorkflowVariableDefinitionsFactory.newInstance(true);
	    }
	    variablesComboBox = new VariableDefinitionsComboBox(variableDefinitions);
	    variablesComboBox.setRenderer(editor);
        
	    DefaultCellEditor defaultCellEditor = new DefaultCellEditor(variablesComboBox);
        
	    // The key column gets a plain text editor and returns before the combo box listener is
	    // attached.
	    if (col == 0) {
            TextFieldCellEditor h = new TextFieldCellEditor() {
                // nothing to override
            };
            return h;
        } 
	    // JComboBox fires DESELECTED for the old item and SELECTED for the new one. Only SELECTED
	    // is handled, so the model receives one write per choice, always into OBJECT_ID whatever
	    // column is being edited.
	    variablesComboBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                if(e.getStateChange() == ItemEvent.SELECTED) {
                    getBaseTableModel().setValueAt(variablesComboBox.getSelectedVariableName(), getEditingRow(), JSConnectorObjectTableModel.OBJECT_ID);
                }
            }
        });
	    return defaultCellEditor;
	}
	
	/**
	 * Returns the dialog's namespace map when an XPath is accepted. If the dialog is cancelled or
	 * returns an unset XPath, it returns a new empty map and leaves the field, the model and the
	 * base document unchanged.
	 */
	private Map<String, String> setXPathFromTree(JTextField field) {
        XPathAssistantDialog dialog = new XPathAssistantDialog(this, false, false, false, false, false, true);
        
        VariableDefinitions varDefs = null;
        IBISPropertyHandler varValues = null;
        
        if (BasePanel.getWorkflowPanel().isServerWorkflowTreeTabbedPaneSelected()) {
            varDefs = BasePanel.getWorkflowPanel().getServerWorkflowTree().getSelectedNode().getWorkflow().getVariableDefinitions();
            varValues = BasePanel.getWorkflowPanel().getServerWorkflowTree().getSelectedNode().getWorkflow().getProperties();
        } else {
            varDefs = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getSelectedNode().getWorkflow().getVariableDefinitions();
            varValues = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getSelectedNode().getWorkflow().getProperties();
        }
   
        // The XPath version is set before the workflow's variable definitions and property values
        // are passed in.
        dialog.setXPathVersion("3.1");
        dialog.setVariables(varDefs, varValues, null, null);
        
        if (fBaseDocument != null) {
            dialog.setSrcDocument(fBaseDocument);
        }
        
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getOwner());
        dialog.saveAndShowFrame();
        if (!dialog.isCanceled() && !StringUtil.isNotSet((dialog.getXPath()))) {
            field.setText(dialog.getXPath());
            // The expression goes both into the visible text field and into the model's OBJECT_ID
            // column of the row being edited.
            this.getBaseTableModel().setValueAt(dialog.getXPath(), this.getEditingRow(), JSConnectorObjectTableModel.OBJECT_ID);
            setBaseDocument(dialog.getSrcDocument());
            return dialog.getNamespaces();
        } else {
        	return new HashMap<String, String>();
        }
    }

	@Override
	public String getComponentName() {
		return "JSConnectorObject";
	}
	
    public void setBaseDocument(Document document) {
        fBaseDocument = document;
    }
}

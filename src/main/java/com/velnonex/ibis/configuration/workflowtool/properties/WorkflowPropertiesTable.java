/*
 * Shows workflow properties in a property sheet and lets the user register a workflow variable for
 * a property through a right-click popup. The mouse listener checks the clicked row with
 * enableAddVariableAction and stores it in popupRow. The popup's AddVariableAction then calls
 * addVariableForSelectedRow, which reads popupRow, puts a schema-typed variable named after the
 * property into the variable definitions and sets variablesAdded. It then fires a row update so
 * the name renderer repaints that row, bold when the table's variables hold a definition of that
 * name.
 */
package com.velnonex.ibis.configuration.workflowtool.properties;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.workflow.schema.SchemaWrapper;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemas;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.type.SchemaType;
import com.velnonex.ibis.utils.workflow.variable.type.VariableType;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.xml.namespace.QName;

public class WorkflowPropertiesTable extends IBISPropertySheetTable{
	
	private static final long serialVersionUID = 1L;

	private static IBISTracer Tracer =
        IBISTracer.getTracer(WorkflowPropertiesTable.class);
	
	private WorkflowSchemas schemas;
	private WorkflowVariableDefinitions variables;
	/**
	 * Only when true can the popup offer adding a variable; enableAddVariableAction returns false
	 * otherwise.
	 */
	private boolean localMode;
	/**
	 * Set to true by the first added variable and never reset here, so it reports whether any
	 * variable was added during this table's lifetime.
	 */
	private boolean variablesAdded = false;
	/** Row that was right-clicked to open the add-variable popup. */
	private int popupRow = -1;

	public WorkflowPropertiesTable(WorkflowPropertiesTableModel tableModel, WorkflowVariableDefinitions variables, WorkflowSchemas schemas , boolean localMode) {
		super(tableModel);
		this.variables = variables;
		this.schemas = schemas;
		this.localMode = localMode;
		setPropertyNameRenderer(new WorkflowPropertyNameRenderer());
		// The listener is added after the renderer is set, and both read the variables and schemas
		// assigned above.
		this.addMouseListener(new TableMouseAdapter());
	}
	
	
	public class TableMouseAdapter extends MouseAdapter{


		public void mouseClicked(MouseEvent evt){
			if (isEnabled()){
				if (SwingUtilities.isRightMouseButton(evt)){
					// rowAtPoint gives -1 for a click below the last row; enableAddVariableAction
					// rejects that value, so no popup is shown.
					int row = rowAtPoint(evt.getPoint());

                    int numberOfSelectedRows = getSelectedRowCount();
                    if (numberOfSelectedRows <= 1) {
                        //the mouse listener is invoked always after the list Selection Listener
                        //so we adjust the selection if the user doesn't use modifier keys
                        //to select several rows
                        getSelectionModel().setSelectionInterval(row, row);
                    }

					if (enableAddVariableAction(row)){
						// The clicked row is kept because the selection may span several rows when
						// modifier keys were used; the action later works on this row only.
						popupRow = row;
						ISPopupMenu popupMenu = new ISPopupMenu();
						popupMenu.addActionMenuItem(new AddVariableAction());
						popupMenu.show(evt);
					}
				}
			}
		}
	}
	
	/**
	 * Returns true only when the table is enabled, in local mode, the row is in range and the
	 * model finds no variable for it. The model also returns null for a non-property row or when
	 * it has no variables set, so such rows get the popup too, but the action then changes nothing
	 * for a non-property row.
	 */
	private boolean enableAddVariableAction(int row){
		if (isEnabled() && localMode) {
			if (row > -1 && row < getRowCount()) {
				//check for id \prevent multiple equal property names 
				VariableDefinition var = ((WorkflowPropertiesTableModel)getModel()).getVariableAtRow(row);
				if (var == null)
					return true;
			}
		}
		return false;
	}

    /**
     * Works on the row that was right-clicked to open the popup menu, even when several rows are
     * selected.
     */
    private void addVariableForSelectedRow() {
        //get Variable and check if it exists
        int row = popupRow;
        // Checked again when the action runs, so a property that already has a variable of its
        // name is never put a second time.
        VariableDefinition var = ((WorkflowPropertiesTableModel) getModel()).getVariableAtRow(row);
        if (var == null && variables != null) {
            //copy id and type from right panel into variable
            PropertySheetTableModel.Item item = ((WorkflowPropertiesTableModel)getModel()).getPropertySheetElement(row);
            if (item.isProperty()) {
                IBISProperty property = (IBISProperty) item.getProperty();
                String name = property.getName();
                QName type = property.getSchemaType();
                // A property without a schema QName cannot become a variable; only a debug line is
                // written and nothing changes.
                if (type != null) {
                    Tracer.debug("adding variable " + name + " for PropertyClass " + property.getClass() + "; type:" + type);
                    List<SchemaWrapper> schemaWrapperList = new ArrayList<SchemaWrapper>();
                    // The list holds all currently known schemas, so the new SchemaType can
                    // resolve its QName against any of them.
                    schemaWrapperList.addAll(schemas.getSchemas());
                    VariableType varType = new SchemaType(type, schemaWrapperList);
                    // The variable takes the property's name, so later lookups by property name in
                    // the model and renderer find it.
                    VariableDefinition newVar = new WorkflowVariableDefinition(name, varType,property.getComment());
                    variables.put(newVar);
                    variablesAdded = true;
                    ((WorkflowPropertiesTableModel) getModel()).fireTableRowsUpdated(row, row);
                } else {
                    Tracer.debug("no matching QName found for type " + property);
                }
            }
        }
    }

    private class AddVariableAction extends AbstractAction{
		
		private static final long serialVersionUID = 1L;

		public AddVariableAction(){
			putValue(NAME, BasePanel.getLangString("WorkflowPropertiesTable.registerVariable"));
			putValue(SMALL_ICON, ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_NEW));
		}


		public void actionPerformed(ActionEvent e) {
			addVariableForSelectedRow();
		}
	}

    /**
     *
     * @return  true - if new variables where added
     */
    public boolean isVariablesAdded() {
        return variablesAdded;
    }


	public String getComponentName() {
		return "WorkflowProperties";
	}

	/**
	 * Shows in bold the names of properties that have a workflow variable of the same name.
	 */
	public class WorkflowPropertyNameRenderer extends IBISPropertySheetTable.PropertyNameRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			PropertySheetTableModel.Item item = (PropertySheetTableModel.Item) value;
			boolean hasVariable = variables != null && item.isProperty()
				&& variables.containsVariableDefinition(item.getProperty().getName());
			// The plain branch is needed because one renderer component paints every row; without
			// it a bold font would carry over to the next rows painted.
			setFont(getFont().deriveFont(hasVariable ? Font.BOLD : Font.PLAIN));
			return this;
		}
	}
}

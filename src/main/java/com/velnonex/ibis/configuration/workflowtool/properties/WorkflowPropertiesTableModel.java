/*
 * Property sheet table model that maps a row to the workflow variable whose name matches the row's
 * property. Until setVariables is called, every lookup returns null.
 */
package com.velnonex.ibis.configuration.workflowtool.properties;

import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTableModel;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

public class WorkflowPropertiesTableModel extends IBISPropertySheetTableModel{
	
    private static final long serialVersionUID = 1L;
    
    private WorkflowVariableDefinitions variables;
	
	public void setVariables(WorkflowVariableDefinitions variables){
		this.variables = variables;
	}
	
	/**
	 * Returns null when no variables are set, when the row is a non-property row or when no
	 * variable has the property's name; for example, a row for property "amount" returns the
	 * definition stored under "amount".
	 */
	public VariableDefinition getVariableAtRow(int row){
		VariableDefinition var = null;
		if (variables != null){
			PropertySheetTableModel.Item item = getPropertySheetElement(row);
			if (item.isProperty()){
				IBISProperty  property = (IBISProperty) item.getProperty();
				var = variables.getVariableDefinition(property.getName());
			}
		}
		return var;
	}

}

/*
 * Table model that shows a list of RuleVariable rows either in a two-column layout (name, value)
 * or in a five-column layout that adds type, restriction option and restriction criteria. The
 * constructor fixes the column indices for each instance, and -1 marks a column that the simple
 * layout does not have, so no column index ever matches it in getValueAt, setValueAt or
 * isCellEditable. Edits are written straight into the RuleVariable objects held in rows. The
 * restriction option is converted between its localized text and its enum value through
 * RuleVariablesTable. Whether a cell can be edited depends on the readOnly and
 * allowOnlyVariableDataChange flags and on each row's restriction state.
 */
package com.velnonex.ibis.configuration.repository.content.views.bpmrules.dialogs;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleVariable;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IllegalValueException;

import javax.xml.namespace.QName;

public class RuleVariablesTableModel extends AbstractBaseTableModel<RuleVariable> {
    private static final long serialVersionUID = 1L;

    private static final IBISTracer Tracer = IBISTracer.getTracer(RuleVariablesTableModel.class);
    
    
    /**
     * Column positions for this instance; a value of -1 means the current layout has no such
     * column.
     */
    public final int COL_NAME;
    public final int COL_TYPE;
    public final int COL_VALUE;
    public final int COL_VALUE_RESTRICTION_OPTION;
    public final int COL_VALUE_RESTRICTION_CRITERIA;
    
    private final boolean simpleView;
    private boolean readOnly = false;
    private boolean allowOnlyVariableDataChange = false;
    
    public RuleVariablesTableModel(boolean simpleView) {
        super("");
        this.simpleView = simpleView;
        
        // Example: in the simple layout, getValueAt(row, 1) returns the variable's value, because
        // COL_VALUE is 1 and COL_TYPE is -1.
        if (simpleView) {
            COL_NAME = 0;
            COL_TYPE = -1;
            COL_VALUE = 1;
            COL_VALUE_RESTRICTION_OPTION = -1;
            COL_VALUE_RESTRICTION_CRITERIA = -1;
            columnNames = new String[] {
                    BasePanel.getLangString("Repository.businessRules.variablesTable.header.name"),
                    BasePanel.getLangString("Repository.businessRules.variablesTable.header.value")
            };
        } else {
            COL_NAME = 0;
            COL_TYPE = 1;
            COL_VALUE = 2;
            COL_VALUE_RESTRICTION_OPTION = 3;
            COL_VALUE_RESTRICTION_CRITERIA = 4;
            columnNames = new String[] {
                    BasePanel.getLangString("Repository.businessRules.variablesTable.header.name"),
                    BasePanel.getLangString("Repository.businessRules.variablesTable.header.type"),
                    BasePanel.getLangString("Repository.businessRules.variablesTable.header.value"),
                    BasePanel.getLangString("Repository.businessRules.variablesTable.header.valueRestrictionOption"),
                    BasePanel.getLangString("Repository.businessRules.variablesTable.header.valueRestriction")
            };
        }
    }
    
    /**
     * lock cell-editor
     * @param readOnly
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
    
    /**
     * Leaves read-only mode and locks only the name and type columns; nothing in this class sets
     * allowOnlyVariableDataChange back to false.
     */
    public void setAllowOnlyVariableDataChange() {
        this.readOnly = false;
        this.allowOnlyVariableDataChange = true;
    }
    
    
    @Override
    public Class<RuleVariable> getRowClass() {
        return RuleVariable.class;
    }
    
    @Override
    public Object getValueAt(RuleVariable row, int columnIndex) {
        if (columnIndex == COL_NAME) {
            return row.getName();
        } else if (columnIndex == COL_TYPE) {
            return row.getVariableType().getTypeName();
        } else if (columnIndex == COL_VALUE) {
            return row.getStringValue();
        } else if (columnIndex == COL_VALUE_RESTRICTION_OPTION) {
            return RuleVariablesTable.getLocalizedValueRestrictionOptionText(row.getValueRestrictionOption());
        } else if (columnIndex == COL_VALUE_RESTRICTION_CRITERIA) {
            // NONE and WORKFLOW_VAR show "-", LIST shows the restriction list serialized with ','
            // as the separator, and XPATH shows its expression.
            switch (row.getValueRestrictionOption()) {
            case NONE:
            case WORKFLOW_VAR:
                return "-";
            case LIST:
                return StringUtil.serializeList(row.getValueRestrictionList(), ',');
            case XPATH:
                return row.getValueRestrictionXPath();
            default: return "";
            }
        } else {
            // Any index that matches no defined column, including negative ones, shows an empty
            // string.
            return "";
        }
    }
    
    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        Tracer.debug("setValueAt " + value + "; class " + (value != null ? value.getClass() : "") + "; row: " + rowIndex + "; col: " + columnIndex);
        
        // rowIndex must be a valid index into rows.
        RuleVariable ruleVariable = rows.get(rowIndex);
        
        if (columnIndex == COL_NAME) {
            ruleVariable.setName((String) value);
        } else if (columnIndex == COL_TYPE) {
            // The new type arrives as a QName, and the value property is then rebuilt so that it
            // matches that type.
            ruleVariable.getVariableType().setTypeName((QName) value);

            ruleVariable.updateValuePropertyAccordingToType();
        } else if (columnIndex == COL_VALUE) {
            String stringValue = (String) value;
            if (stringValue == null) {
                stringValue = "";
            }
            
            boolean isRestrictionOptionListAndListIsEmpty = ruleVariable.getValueRestrictionOption() == RuleVariable.ValueRestrictionOption.LIST && ruleVariable.getValueRestrictionList().isEmpty();
            
            // ignore empty strings if there are no list values -- cannot validate
            if (!StringUtil.isNotSet(stringValue) || !isRestrictionOptionListAndListIsEmpty) {
                try {
                    ruleVariable.setValue(stringValue);
                } catch (IllegalValueException e) {
                    IBISMessage.getInstance().showWarning(BasePanel.getLangString("Repository.businessRules.variablesTable.warning.invalidValue"));
                }
            }
        } else if (columnIndex == COL_VALUE_RESTRICTION_OPTION) {
            String localizedText = (String) value;
            if (localizedText == null) {
                localizedText = "";
            }
            
            // The whole row is refreshed because the criteria column's text and editability depend
            // on the option.
            RuleVariable.ValueRestrictionOption valueRestrictionOption = RuleVariablesTable.getValueRestrictionOptionFromLocalizedText(localizedText);
            ruleVariable.setValueRestrictionOption(valueRestrictionOption);
            
            // update entry in table
            fireTableRowsUpdated(rowIndex, rowIndex);
        } else if (columnIndex == COL_VALUE_RESTRICTION_CRITERIA) {
            // Only an XPATH criterion is written here; this method ignores edits to LIST criteria
            // and every other option.
            switch (ruleVariable.getValueRestrictionOption()) {
            case LIST:
                break;
            case XPATH:
                ruleVariable.setValueRestrictionXPath((String) value);
                break;
            case NONE:
            case WORKFLOW_VAR:
            default:
                break;
            }
        }
        
        // Fires for every column, even when the branch made no change.
        fireTableCellUpdated(rowIndex, columnIndex);
    }
    
    
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        if (readOnly) {
            return false;
        }
        
        // In the simple layout COL_TYPE is -1, so this check locks only the name column there.
        if ((simpleView || allowOnlyVariableDataChange) && (columnIndex == COL_NAME || columnIndex == COL_TYPE)) {
            return false;
        }
        
        RuleVariable ruleVariable = rows.get(rowIndex);
        
        // Criteria cannot be edited when the option is NONE or when the row wraps a workflow
        // variable; in the simple layout this column index is -1 and never matches.
        if (columnIndex == COL_VALUE_RESTRICTION_CRITERIA
                && (ruleVariable.getValueRestrictionOption() == RuleVariable.ValueRestrictionOption.NONE
                || ruleVariable.isWorkflowVariableWrapper())) {
            return false;
        }
        
        // The value of a workflow-variable wrapper cannot be edited, even when
        // allowOnlyVariableDataChange is set.
        if (columnIndex == COL_VALUE && ruleVariable.isWorkflowVariableWrapper()) {
            return false;
        }
        
        return true;
    }
}

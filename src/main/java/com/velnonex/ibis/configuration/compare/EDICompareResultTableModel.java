/*
 * Table model for choosing EDI rules to carry from a local to a remote system: column 0 is a
 * checkbox, column 1 the local rule and column 2 the remote rule. Checking a row or typing a new
 * remote name records a local-to-remote mapping in a static map that every instance shares, read
 * through getSelectedEdiRulesMap. The existingRules map blocks remote names that are already in
 * use.
 */
package com.velnonex.ibis.configuration.compare;

import com.velnonex.ibis.configuration.deploy.wizardpanel.CompareSystemWizardPanel;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class EDICompareResultTableModel extends AbstractBaseTableModel<CompareResult> {

    private static final int COLUMN_ONE = 0;

    private static final int COLUMN_TWO = 1;

    private static final int COLUMN_THREE = 2;

    /**
     * When true, the model only displays a comparison and remote names cannot be typed.
     */
    private boolean isComparison;

    /**
     * Rule names already taken, local to remote. setExistingRules replaces this with the caller's
     * map, and setValueAt then adds to that same map.
     */
    private Map<String, String> existingRules = new HashMap<String, String>();

    /**
     * Static, so selections made in one table are visible to every other instance and stay until
     * removed.
     */
    private static final Map<String, String> SELECTED_EDI_RULES_MAP = new HashMap<String, String>();

    public EDICompareResultTableModel(String[] tableHeaders, boolean isComparison) {
        super(tableHeaders);
        this.isComparison = isComparison;
    }

    @Override
    public Class<CompareResult> getRowClass() {
        return CompareResult.class;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex == COLUMN_ONE) {
            return Boolean.class;
        }

        return super.getColumnClass(columnIndex);
    }

    @Override
    public Object getValueAt(CompareResult row, int columnIndex) {
        if (row == null) {
            return null;
        }

        switch (columnIndex) {
            case COLUMN_ONE:
                return row.isChecked();
            case COLUMN_TWO:
                return row.getLocalResult();
            case COLUMN_THREE:
                return row.getRemoteResult();
            default:
                return "";
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {

        CompareResult compareResult = this.getRow(rowIndex);
        // The remote cell is editable only outside comparison mode, for rows of type edirules,
        // while CompareSystemWizardPanel.editTargetValues is true, and only when the row has a
        // local rule; this test never makes column 1 editable.
        boolean ediCellEditable = !isComparison && compareResult.getCompareType().equals("edirules") && CompareSystemWizardPanel.editTargetValues
                && columnIndex != COLUMN_TWO && !"".equals(compareResult.getLocalResult());

        if (ediCellEditable || columnIndex == COLUMN_ONE) {
            return true;
        }
        else {
            return super.isCellEditable(rowIndex, columnIndex);
        }

    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (isCellEditable(rowIndex, columnIndex)) {
            CompareResult row = rows.get(rowIndex);

            if (columnIndex == COLUMN_ONE) {
                boolean ischecked = (Boolean) aValue;

                // Rows without a local rule cannot be checked; the new value is ignored for them.
                if (StringUtil.isSet(row.getLocalResult())) {
                    row.setChecked(ischecked);
                    if (ischecked) {
                        addToSelectedEDIRulesMap(row);
                    } else {
                        SELECTED_EDI_RULES_MAP.remove(row.getLocalResult());
                    }
                }

                return;
            }


            // A typed name is refused without notice if it already appears as any local or remote
            // name in existingRules. Example: with {A=B}, typing A or B leaves row X unchanged,
            // while typing C sets X's remote value, checks the row and adds X=C to both maps.
            if (existingRules.keySet().contains(aValue)) {
                return;
            } else if (existingRules.values().contains(aValue)) {
                // New value already exists on target
                return;
            }

            row.setRemoteResult(aValue.toString());
            row.setChecked(true);
            // The checkbox changed through a different column, so column 0 is repainted
            // explicitly.
            fireTableCellUpdated(rowIndex, COLUMN_ONE);

            existingRules.put(row.getLocalResult(), row.getRemoteResult());
            SELECTED_EDI_RULES_MAP.put(row.getLocalResult(), row.getRemoteResult());

        }

    }

    private void addToSelectedEDIRulesMap(CompareResult row) {
        
        // With no remote name, the rule maps to its own local name.
        if(StringUtil.isNotSet(row.getRemoteResult())) {
            SELECTED_EDI_RULES_MAP.put(row.getLocalResult(), row.getLocalResult());
        } else {
            SELECTED_EDI_RULES_MAP.put(row.getLocalResult(), row.getRemoteResult());
        }
    }

    public void setExistingRules(Map<String, String> existingRules) {
        this.existingRules = existingRules;
    }

    public static Map<String, String> getSelectedEdiRulesMap() {
        return SELECTED_EDI_RULES_MAP;
    }
}

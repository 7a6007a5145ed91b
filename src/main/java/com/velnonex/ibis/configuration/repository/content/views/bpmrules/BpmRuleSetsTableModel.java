/*
 * Read-only table model for BPM rule sets. It has four columns: name, description, rule type and
 * the names of the contained rules. The constructor builds the localized headers in the same order
 * as the COL_ constants, and getValueAt maps each constant to a value read from the BpmRuleSet
 * row. Sorting and row lookup by repository object come from the abstract base model.
 */
package com.velnonex.ibis.configuration.repository.content.views.bpmrules;

import com.velnonex.ibis.configuration.repository.content.BpmRuleSet;
import com.velnonex.ibis.configuration.repository.content.BpmRuleUtil;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

/**
 * Table model used for BPM rule sets.
*
 */
public class BpmRuleSetsTableModel extends AbstractBpmRulesTableModel<BpmRuleSet> {

    private static final long serialVersionUID = 1L;

    private static final IBISTracer Tracer = IBISTracer.getTracer(BpmRuleSetsTableModel.class);

    /**
     * These indices are positions in the header array built by the constructor, so they must stay
     * in the same order as that array.
     */
    public static final int COL_NAME = 0;
    public static final int COL_DESCRIPTION = 1;
    public static final int COL_TYPE = 2;
    public static final int COL_RULES = 3;

    /**
     * Creates a new BpmRuleSetsTableModel.
     */
    public BpmRuleSetsTableModel() {
        // The header order here defines the column indices. Reordering these entries without
        // changing the COL_ constants would show values under the wrong headers.
        super(new String[]{BasePanel.getLangString("Repository.table.businessRuleSets.col.name"),
                BasePanel.getLangString("Repository.table.businessRuleSets.col.description"),
                BasePanel.getLangString("Repository.table.businessRuleSets.col.type"),
                BasePanel.getLangString("Repository.table.businessRuleSets.col.rules")});
    }

    @Override
    public Class<BpmRuleSet> getRowClass() {
        return BpmRuleSet.class;
    }

    @Override
    public Object getValueAt(BpmRuleSet bpmRuleSetObject, int columnIndex) {
        // Name and rule type are read from the rule data, and the description comes from
        // getActualAbstract. Any index outside 0 to 3 falls through and yields null.
        if (columnIndex == COL_NAME) {
            return bpmRuleSetObject.getRuleData().getName();
        } else if (columnIndex == COL_DESCRIPTION) {
            return bpmRuleSetObject.getActualAbstract();
        } else if (columnIndex == COL_TYPE) {
            return BpmRuleUtil.getRuleTypeName(bpmRuleSetObject.getRuleData().getRuleType());
        } else if (columnIndex == COL_RULES) {
            // The contained rule names are joined with ", ", so a set holding rules A and B shows
            // "A, B" in this cell.
            return StringUtil.implode(", ", bpmRuleSetObject.getContainedRuleNames());
        }
        return null;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Every cell is read-only whatever the row or column, so edits have to go through actions
        // rather than the table itself.
        return false;
    }

}

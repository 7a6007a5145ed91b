/*
 * Maps SingleBpmRule objects to five read-only columns: name, description, type, schema or
 * organigram, and xPath. Headers are localized once at construction. RuleDetailPanel's nested
 * table fills this model with the contained rules of a rule set, and every cell refuses editing.
 */
package com.velnonex.ibis.configuration.repository.content.views.bpmrules;

import com.velnonex.ibis.configuration.repository.content.BpmRuleUtil;
import com.velnonex.ibis.configuration.repository.content.SingleBpmRule;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData;
import com.velnonex.ibis.utils.IBISTracer;

/**
 * Single bpm rules table model
 */
public class SingleBpmRulesTableModel extends AbstractBpmRulesTableModel<SingleBpmRule> {

    private static final long serialVersionUID = 1L;

    private final static IBISTracer Tracer = IBISTracer
            .getTracer(SingleBpmRulesTableModel.class);

    /**
     * Column indexes used by getValueAt; they must stay in the same order as the header array
     * passed in the constructor.
     */
    public static final int COL_NAME = 0;
    public static final int COL_DESCRIPTION = 1;
    public static final int COL_TYPE = 2;
    public static final int COL_SCHEMA = 3;
    public static final int COL_XPATH = 4;

    public SingleBpmRulesTableModel() {
        super(new String[] { 
                BasePanel.getLangString("Repository.table.businessRules.col.name"), //$NON-NLS-1$
                BasePanel.getLangString("Repository.table.businessRules.col.description"), //$NON-NLS-1$
                BasePanel.getLangString("Repository.table.businessRules.col.type"), //$NON-NLS-1$
                BasePanel.getLangString("Repository.table.businessRules.col.schemaOrganigram"), //$NON-NLS-1$
                BasePanel.getLangString("Repository.table.businessRules.col.xpath")//$NON-NLS-1$
        });
    }

    @Override
    public Class<SingleBpmRule> getRowClass() {
        return SingleBpmRule.class;
    }

    /**
     * The schema column depends on the rule type. A task rule shows the name of the workflow whose
     * UID equals the rule's organigram UID, and any other rule shows its schema file path. A null
     * result in either case becomes an empty string. The type column shows the name BpmRuleUtil
     * gives the rule type, and unknown columns return null.
     */
    @Override
    public Object getValueAt(SingleBpmRule bpmRuleObject, int columnIndex) {

        if (columnIndex == COL_NAME) {
            return bpmRuleObject.getRuleData().getName();
        }

        else if (columnIndex == COL_DESCRIPTION) {
            return bpmRuleObject.getActualAbstract();
        }

        else if (columnIndex == COL_SCHEMA) {
            String value = null;
            if (bpmRuleObject.getRuleData().getRuleType() == RuleData.Type.TASK_RULE) {
                value = BasePanel.getWorkflowPanel().getWorkflowNameByUID(bpmRuleObject.getRuleData().getOrganigramUID());
            } else {
                value = bpmRuleObject.getRuleData().getSchemaFilePath();
            }
            return value != null? value : ""; //$NON-NLS-1$ //avoid NPE
        }

        else if (columnIndex == COL_XPATH) {
            return bpmRuleObject.getActualXPath();
        }

        else if (columnIndex == COL_TYPE) {
            return BpmRuleUtil.getRuleTypeName(bpmRuleObject.getRuleData().getRuleType());
        }

        return null;
    }

    /**
     * Every cell is read-only, whatever the row or column.
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }
}

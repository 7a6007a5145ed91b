/*
 * Shows a read-only detail view of the BPM rule selected in a BpmRulesRepositoryObjectsPanel. The
 * constructor builds every component once, hiding the xPath label and field, the master field and
 * the contained-rules group. setData fills in the name and abstract. It then decides which
 * optional rows are visible: a rule set shows its members, any other rule shows its xPath, and a
 * single rule that is an instance also shows its master rule. reloadTab refreshes the panel by
 * calling clear and then setData with the panel's current selection.
 */
package com.velnonex.ibis.configuration.repository.content.views.bpmrules;

import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.repository.content.BpmRuleSet;
import com.velnonex.ibis.configuration.repository.content.SingleBpmRule;
import com.velnonex.ibis.configuration.repository.content.views.AbstractTabPanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.server.repository.types.RepositoryObject;

import java.awt.BorderLayout;

import javax.swing.JLabel;

/**
 * Bpm rule detail view panel
 */
public class RuleDetailPanel extends AbstractTabPanel {

    private static final long serialVersionUID = 1L;

    protected IBISJTextField nameField;

    protected IBISJTextField abstractField;

    protected IBISJTextField xPathField;

    protected IBISJTextField ruleInstanceMasterField;

    protected DialogGroupPanel containedRulesPanel;

    private JLabel xPathLabel;

    private JLabel ruleInstanceMasterLabel;

    /**
     * Nested read-only table listing the members of a rule set; its model is emptied by both clear
     * and setData.
     */
    protected SingleBpmRulesTable containedRulesTable;

    /**
     * Source of the selected rule read in reloadTab; set once in the constructor and never
     * replaced.
     */
    private BpmRulesRepositoryObjectsPanel bpmRuleObjectPanel;

    public RuleDetailPanel(BpmRulesRepositoryObjectsPanel panel) {
        super(new BorderLayout());

        this.bpmRuleObjectPanel = panel;

        // Builds every child component once; clear and setData only change text, visibility and
        // enablement afterward, so they rely on these fields being non-null.
        initFields();
    }

    /**
     * Lays out the name, abstract, xPath, master and contained-rules rows in one DialogPanel
     * placed in the centre of the BorderLayout. The labels for the optional rows are kept as
     * fields so their visibility can follow their text fields.
     */
    @SuppressWarnings("unchecked")
    private void initFields() {

        // create the panel with the read-only fields

        this.nameField = IBISComponentFactory.createTextField()
                .withName("Name");
        this.nameField.setEditable(false);

        this.abstractField = IBISComponentFactory
                .createTextField().withName("Abstract");
        this.abstractField.setEditable(false);

        this.xPathLabel = new javax.swing.JLabel(BasePanel
                .getLangString("Repository.businessRules.detailPanel.field.xPath"));
        // Hidden until setData receives a rule that is not a rule set.
        this.xPathLabel.setVisible(false);

        this.xPathField = IBISComponentFactory
                .createTextField().withName("xPath");
        this.xPathField.setEditable(false);
        this.xPathField.setVisible(false);

        this.ruleInstanceMasterLabel = new javax.swing.JLabel(BasePanel
                .getLangString("Repository.businessRules.detailPanel.field.ruleInstanceMaster"));

        this.ruleInstanceMasterField = IBISComponentFactory
                .createTextField().withName("RuleInstanceMaster");
        this.ruleInstanceMasterField.setEditable(false);
        this.ruleInstanceMasterField.setVisible(false);

        this.containedRulesTable = new SingleBpmRulesTable();
        // The decorator gets 5 as its second argument and is disabled, because the member list is
        // only shown here, never changed.
        TableDecorator containedRulesTableDec = new TableDecorator(
                this.containedRulesTable, 5);
        containedRulesTableDec.setEnabled(false);

        DialogPanel panel = new DialogPanel();
        panel.setBorder(BasePanel.DEFAULT_BORDER);
        panel.addAsRow(
                "Repository.businessRules.detailPanel.field.name",
                this.nameField);
        panel.addAsRow(
                "Repository.businessRules.detailPanel.field.abstract",
                this.abstractField);
        // The optional rows are added with explicit JLabel objects instead of language keys, so
        // each label can be hidden together with its field.
        panel.addAsRow(this.xPathLabel, this.xPathField);
        panel.addAsRow(this.ruleInstanceMasterLabel, this.ruleInstanceMasterField);

        this.containedRulesPanel = new DialogGroupPanel(BasePanel
                .getLangString("Repository.businessRuleSets.edit.dialog.containedRules"));
        this.containedRulesPanel.addAsRow(containedRulesTableDec);
        this.containedRulesPanel.setVisible(false);
        // The whole contained-rules group is nested as a single row, so one setVisible call shows
        // or hides the heading and the table together.
        panel.addAsRow(this.containedRulesPanel);

        this.add(panel, BorderLayout.CENTER);
    }

    /**
     * Returns the panel to its empty state: it disables all child components, blanks the name,
     * abstract and xPath text, hides the optional rows and empties the contained-rules table. The
     * master field keeps its last text but is hidden.
     */
    public void clear() {
        // Applied to the whole panel, so setData must re-enable it with the same call before
        // showing a rule.
        ComponentUtils.setEnableComponents(this, false);
        this.nameField.setText("");
        this.abstractField.setText("");
        this.xPathField.setText("");
        this.xPathLabel.setVisible(false);
        this.xPathField.setVisible(false);
        this.ruleInstanceMasterLabel.setVisible(false);
        this.ruleInstanceMasterField.setVisible(false);
        this.containedRulesTable.getTM().deleteAllRows();
        this.containedRulesPanel.setVisible(false);
    }

    /**
     * A null rule delegates to clear. Otherwise setData re-enables the panel and fills in the
     * rule. A rule set lists its contained rules and hides the xPath row. Any other rule shows its
     * actual xPath. A SingleBpmRule that is a rule instance also shows its master rule's name, or
     * a localized not-found message when the master rule data is missing.
     */
    public void setData(BpmRule bpmRule) {
        if (bpmRule == null) {
            clear();
            return;
        }
        ComponentUtils.setEnableComponents(this, true);
        // Editability is set to false again after the blanket enable, so these fields stay
        // read-only however ComponentUtils treats them.
        this.nameField.setEditable(false);
        this.abstractField.setEditable(false);
        this.xPathField.setEditable(false);
        this.ruleInstanceMasterField.setEditable(false);

        this.nameField.setText(bpmRule.getRuleData().getName());
        this.abstractField.setText(bpmRule.getActualAbstract());
        // Rows are removed before the branch, so a plain rule never shows the members of a rule
        // set displayed earlier.
        this.containedRulesTable.getTM().deleteAllRows();
        if (bpmRule.isRuleSet()) {
            // The cast relies on isRuleSet being true for a BpmRuleSet.
            this.containedRulesTable.getTM().appendRows(
                    ((BpmRuleSet) bpmRule).getContainedRules());
            this.containedRulesPanel.setVisible(true);
            // Blanked so the hidden field doesn't keep the xPath of a rule shown earlier.
            this.xPathField.setText("");
            this.xPathLabel.setVisible(false);
            this.xPathField.setVisible(false);
        } else {
            this.containedRulesPanel.setVisible(false);
            this.xPathField.setText(bpmRule.getActualXPath());
            this.xPathLabel.setVisible(true);
            this.xPathField.setVisible(true);

            // The isSingleRule check guards the casts to SingleBpmRule that follow; rule sets
            // never reach this branch.
            if (bpmRule.isSingleRule() && ((SingleBpmRule) bpmRule).isRuleInstance()) {
                // Checked first so getMasterRuleData().getName() is only called when master data
                // is present.
                if (((SingleBpmRule) bpmRule).isMasterRuleDataMissing()) {
                    this.ruleInstanceMasterField.setText(BasePanel
                            .getLangString("Repository.businessRules.detailPanel.error.ruleInstanceMasterNotFound"));
                } else {
                    this.ruleInstanceMasterField.setText(((SingleBpmRule) bpmRule).getMasterRuleData().getName());
                }
                this.ruleInstanceMasterLabel.setVisible(true);
                this.ruleInstanceMasterField.setVisible(true);
            }

        }
    }

    /**
     * Read-only table for the members of a rule set, backed by its own SingleBpmRulesTableModel
     * and disabled at construction.
     */
    public static class SingleBpmRulesTable extends BaseTable {

        private static final long serialVersionUID = 1L;

        private final SingleBpmRulesTableModel tm = new SingleBpmRulesTableModel();

        public SingleBpmRulesTable() {
            super(false);
            setModel(this.tm);
            // Column indexes follow SingleBpmRulesTableModel: 0 name, 1 description, 2 type, 3
            // schema or organigram. The type column is capped at 150 pixels, and the xPath column,
            // 4, keeps its default width.
            this.getColumnModel().getColumn(2).setMaxWidth(150);
            this.getColumnModel().getColumn(0).setPreferredWidth(200);
            this.getColumnModel().getColumn(1).setPreferredWidth(400);
            this.getColumnModel().getColumn(2).setPreferredWidth(140);
            this.getColumnModel().getColumn(3).setPreferredWidth(200);
            this.setEnabled(false);
        }

        /**
         * Exposes the model so the outer panel can append and delete rows directly.
         */
        public SingleBpmRulesTableModel getTM() {
            return this.tm;
        }

        @Override
        public AppendRowsAction getAppendRowAction() {
            // Returns null for each of the three row actions, matching the read-only use of this
            // table.
            return null;
        }

        @Override
        public DeleteRowsAction getDeleteSelectedRowsAction() {
            return null;
        }

        @Override
        public EditRowAction getEditSelectedRowAction() {
            return null;
        }

        @Override
        public String getComponentName() {
            return "SingleBpmRule";
        }

    }

    /**
     * Ignores the repositoryObject argument and reloads from the selected rule of
     * bpmRuleObjectPanel. clear runs first, so the master label and field are hidden before
     * setData decides whether to show them again.
     */
    @Override
    public void reloadTab(RepositoryObject repositoryObject) {
        this.clear();
        this.setData(bpmRuleObjectPanel.getSelectedBpmRule());
    }

}

/*
 * Shows where the selected BPM rule is used, with one table for technical workflows and one for
 * BPDs. On reloadTab it clears both tables and asks the BpmRulesRepositoryObjectsPanel for the
 * selected rule. setData then searches with a MainRepositoryReferenceFinder wrapping a
 * ClientSideInsideAllWorkflowsFinder, filtered by the rule's UUID and the business-rule reference
 * type. Each valid result is sorted into a table by the workflow type of its location, and results
 * whose type is neither "technical" nor "bpd" are dropped.
 */
package com.velnonex.ibis.configuration.repository.content.views.bpmrules;

import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.repository.content.views.AbstractTabPanel;
import com.velnonex.ibis.configuration.repository.references.finder.FinderContext;
import com.velnonex.ibis.configuration.repository.references.finder.MainRepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.finder.specific.ClientSideInsideAllWorkflowsFinder;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.Collections;

import javax.swing.JLabel;

/**
 * Shows usage of a rule in workflows and in BPDs
 */
public class RuleUsagePanel extends AbstractTabPanel {

    private static final long serialVersionUID = 1L;

    private static final IBISTracer Tracer = IBISTracer
            .getTracer(RuleUsagePanel.class);

    /**
     * Receives usages whose workflow type is "technical".
     */
    protected RuleUsageInWorkflowTable usageInWorkflowTable;

    /**
     * Receives usages whose workflow type is "bpd".
     */
    protected RuleUsageInWorkflowTable usageInBPDTable;

    private BpmRulesRepositoryObjectsPanel bpmRuleObjectPanel;

    public RuleUsagePanel(BpmRulesRepositoryObjectsPanel panel) {
        super(new BorderLayout());

        this.bpmRuleObjectPanel = panel;

        initFields();
    }

    /**
     * Builds two RuleUsageInWorkflowTable instances, each wrapped in a decorator with its toolbar
     * hidden, and stacks them under bold headings inside one scroll pane.
     */
    private void initFields() {

        // create the panel with the tables

        this.usageInWorkflowTable = new RuleUsageInWorkflowTable(
                "technical");
        TableDecorator usageInWorkflowTableDec = new TableDecorator(
                this.usageInWorkflowTable, 5);
        usageInWorkflowTableDec.hideToolBar(true);

        this.usageInBPDTable = new RuleUsageInWorkflowTable(
                "bpd");
        TableDecorator usageInBPDTableDec = new TableDecorator(
                this.usageInBPDTable, 5);
        usageInBPDTableDec.hideToolBar(true);

        DialogPanel panel = new DialogPanel();
        panel.setBorder(BasePanel.DEFAULT_BORDER);
        JLabel usageInWFLabel = new JLabel(BasePanel.getLangString("Repository.businessRules.usagePanel.usageInWorkflows"));
        usageInWFLabel.setFont(usageInWFLabel.getFont().deriveFont(Font.BOLD));
        panel.addAsRow(usageInWFLabel);
        panel.addAsRow(usageInWorkflowTableDec);
        JLabel usageInBPDLabel = new JLabel(BasePanel.getLangString("Repository.businessRules.usagePanel.usageInBPDs"));
        usageInBPDLabel.setFont(usageInBPDLabel.getFont().deriveFont(Font.BOLD));
        panel.addAsRow(usageInBPDLabel);
        panel.addAsRow(usageInBPDTableDec);
        this.add(ScrollPaneFactory.createScrollPane(panel), BorderLayout.CENTER);
    }

    /**
     * Empties both tables; unlike RuleDetailPanel's clear, it leaves component enablement alone.
     */
    public void clear() {
        this.usageInWorkflowTable.getTM().deleteAllRows();
        this.usageInBPDTable.getTM().deleteAllRows();
    }

    /**
     * A null rule only clears the tables. Otherwise both tables are emptied again before the
     * search, so setData gives the same result whether or not reloadTab ran clear first.
     */
    public void setData(BpmRule bpmRule) {
        if (bpmRule == null) {
            clear();
            return;
        }

        Tracer.debug("setData for rule "  + bpmRule.getName() + ", uuid: " + bpmRule.getRepositoryObject().getUUID()); //$NON-NLS-1$
        
        this.usageInWorkflowTable.getTM().deleteAllRows();
        this.usageInBPDTable.getTM().deleteAllRows();

        FinderContext finderContext = new FinderContext(null);
        // A new finder and context are built on every call, so no search state carries over from
        // one rule to the next.
        MainRepositoryReferenceFinder finder = new MainRepositoryReferenceFinder(
                new ClientSideInsideAllWorkflowsFinder(finderContext));
        // Matches references to this rule's UUID and only of type BUSINESS_RULE, so other kinds of
        // references to the same object are left out.
        RepositoryReferenceFinder.Filter filter = RepositoryReferenceFinder.Filter
                .createUUIDFilter(bpmRule.getRepositoryObject().getUUID(),
                        Collections.singleton(RepositoryReferenceInfo.Type.BUSINESS_RULE));
        for (RepositoryReferenceInfo usageResultEntry : finder.findReferences(filter)) {

            Tracer.debug("found " + usageResultEntry); //$NON-NLS-1$
            
            // Invalid entries are skipped because the row constructor throws for references that
            // are neither workflow nor module references, and a module reference without a parent
            // workflow would leave the row without a location.
            if (RuleUsageInWorkflowTableModelRow.isValidEntry(usageResultEntry)) {
                RuleUsageInWorkflowTableModelRow wfUsageEntry = new RuleUsageInWorkflowTableModelRow(
                        usageResultEntry);

                // The compared strings are the same ones passed to the two table constructors;
                // calling equals on the literal keeps a null type from throwing, and such rows
                // land in neither table.
                if ("technical".equals(wfUsageEntry.getWorkflowType())) {
                    this.usageInWorkflowTable.getTM().appendRow(wfUsageEntry);
                } else if ("bpd".equals(wfUsageEntry.getWorkflowType())) {
                    this.usageInBPDTable.getTM().appendRow(wfUsageEntry);
                }
            }
        }

    }

    /**
     * Ignores the repositoryObject argument and always reads the current selection from
     * bpmRuleObjectPanel.
     */
    @Override
    public void reloadTab(RepositoryObject repositoryObject) {
        this.clear();
        this.setData(bpmRuleObjectPanel.getSelectedBpmRule());
    }
}

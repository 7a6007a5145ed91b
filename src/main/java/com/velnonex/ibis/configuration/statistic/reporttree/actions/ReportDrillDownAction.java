/*
 * Provides a toolset action that starts a new drill-down sub-report from the report selected in a
 * report tree. It can be used only when a statistics panel exists. It can be performed only when
 * the selected node is an editable report node. Performing it passes that node's ID to the panel's
 * newSubReport.
 */
package com.velnonex.ibis.configuration.statistic.reporttree.actions;

import com.velnonex.ibis.configuration.statistic.StatistikPanel;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTree;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeReportNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeUtils;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class ReportDrillDownAction extends AbstractToolsetAction {

    /**
     * Looked up once when the action is built. It can be null, which is why canUseAction checks
     * it.
     */
    private final StatistikPanel statistikPanel = BasePanel.getStatistikPanel();
    private final ReportTree reportTree;

    public ReportDrillDownAction(ReportTree reportTree){
        super(BasePanel.getLangString("ChartNewDrilldown"));
        this.reportTree = reportTree;
    }

    @Override
    public boolean canUseAction() {
        return super.canUseAction() && statistikPanel != null;
    }

    @Override
    public boolean canPerform() {
        return super.canPerform()&& ReportTreeUtils.isReportNode(reportTree.getSelectedNode())
                        && ReportTreeUtils.canEdit(reportTree.getSelectedNode());
    }

    @Override
    public void perform(ActionEvent actionEvent) throws VelnonexException {
        ReportTreeNode node = reportTree.getSelectedNode();
        // The cast assumes canPerform has already confirmed that the selection is a report node.
        statistikPanel.newSubReport(((ReportTreeReportNode)node).getID());
    }
}

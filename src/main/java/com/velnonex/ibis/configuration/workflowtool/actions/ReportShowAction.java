/*
 * Opens a report in the statistics tab of the configuration suite. The constructor resolves the
 * report id once, through the statistics panel when there is one, and names the action with the
 * report node's text and icon, or else with the raw id. perform switches to the statistics tab
 * when needed and asks that panel to show the report, or shows a warning when no node was found.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.statistic.StatistikPanel;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeNodeRenderer;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeReportNode;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class ReportShowAction extends AbstractToolsetAction {
    
    private String reportId;
    
    /**
     * Looked up once, at construction; perform relies on this value and does not look the report
     * up again.
     */
    private ReportTreeReportNode reportTreeNode;

    public ReportShowAction(String reportId) {
        this.reportId = reportId;
        StatistikPanel statistikPanel = BasePanel.getStatistikPanel();
        if (statistikPanel != null) {
            this.reportTreeNode = statistikPanel.getReportTreeNode(reportId);
            if (reportTreeNode != null) {
                setName(reportTreeNode.toString());
                setIcon(ReportTreeNodeRenderer.getTreeNodeIcon(reportTreeNode));
            }
            else {
                setName(reportId);    
            }
        } else {
            setName(reportId);
        }
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        if (reportTreeNode!=null) {
            // get the tab index of the StatistikPanel 
            int tabbedPaneIndex=BasePanel.myIBISConfigurationSuite.getTabbedPaneIndexForMainPlugin(StatistikPanel.class.getName());
            // A value of -1 means no tab hosts the statistics panel, and the tab is only switched
            // when it is not already selected.
            if (tabbedPaneIndex!=-1 && tabbedPaneIndex!=BasePanel.myIBISConfigurationSuite.getTabbedPane().getSelectedIndex()) {
                // we need to switch the tab
                BasePanel.myIBISConfigurationSuite.getTabbedPane().setSelectedIndex(tabbedPaneIndex);
            }
            StatistikPanel statistikPanel = (StatistikPanel) BasePanel.myIBISConfigurationSuite.getTabbedPane().getComponentAt(tabbedPaneIndex);
            statistikPanel.showReport(reportId); 
        }
        else {
            IBISMessage.getInstance().showWarning(getLangString("ReportLinks.NoLongerExists"));    
        }
    }
}

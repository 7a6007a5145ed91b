/*
 * Provides a toolset action, shown with an upward arrow icon, that drills up from the report
 * selected in a report tree. canPerform needs a statistics panel and an editable report node as
 * the selection. canUseAction adds a check that the panel allows drill-up for that node's ID.
 * perform then asks the panel to drill up.
 */
package com.velnonex.ibis.configuration.statistic.reporttree.actions;

import com.velnonex.ibis.configuration.statistic.StatistikPanel;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTree;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeReportNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeUtils;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

public class ReportDrillUpAction extends AbstractToolsetAction {

    /**
     * Loaded once for the class and shared by every instance.
     */
    private static final ImageIcon ICON = ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_ARROW_NORTH);
    private final StatistikPanel statistikPanel = BasePanel.getStatistikPanel();
    private final ReportTree reportTree;

    public ReportDrillUpAction(ReportTree reportTree){
        super(BasePanel.getLangString("ChartDrillupTo"), ICON);
        this.reportTree = reportTree;
    }

    @Override
    public boolean canUseAction() {
        // canPerform runs first, and && stops at the first false. So the cast and the panel call
        // run only when the panel exists and the selection is a report node.
        return canPerform() && statistikPanel != null
                && statistikPanel.isDrillUpPossible(((ReportTreeReportNode)reportTree.getSelectedNode()).getID());
    }

    @Override
    public boolean canPerform() {
        return super.canPerform() && statistikPanel != null
                        && ReportTreeUtils.isReportNode(reportTree.getSelectedNode())
                        && ReportTreeUtils.canEdit(reportTree.getSelectedNode());
    }

    @Override
    public void perform(ActionEvent actionEvent) throws VelnonexException {
        // No node ID is passed here, so the panel picks the drill-up target from its own state.
        statistikPanel.doDrillUp();
    }
}

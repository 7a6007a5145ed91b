/*
 * Removes one linked report from the diagram element that owns a reports link. The constructor
 * resolves the report id to a report tree node through the statistics panel, when there is one,
 * and labels the action with that node's text and icon, falling back to the raw id. perform asks
 * for confirmation and removes the id from the parent's linked reports container. It drops the
 * link shape once no reports remain, then updates and repaints the parent.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.statistic.StatistikPanel;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeNodeRenderer;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeReportNode;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.bpd.LinkedReportsContainer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ReportsLink;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import javax.swing.JOptionPane;

/**
 * The action for removing a linked report from a diagram element
 */
public class ReportLinkRemoveAction extends AbstractToolsetAction {
    
    private DrawSurface drawSurface;
    private ReportsLink reportsLink;
    private String reportId;
    
    /**
     * Null when there is no statistics panel or the panel does not know reportId; perform then
     * asks the question for a report that no longer exists.
     */
    private ReportTreeReportNode reportTreeNode;
    
    /**
     * Creates the action
     * 
     * @param drawSurface The draw surface, to which the draw element belongs.
     * @param reportsLink The reports link that contains this action
     * @param reportId The report id of the linked report to remove
     */
    public ReportLinkRemoveAction(DrawSurface drawSurface, ReportsLink reportsLink, String reportId) {
        this.drawSurface = drawSurface;
        this.reportsLink = reportsLink;
        this.reportId = reportId;
        StatistikPanel statistikPanel = BasePanel.getStatistikPanel();
        // Without a panel or a matching node, the raw id becomes the name and no icon is set.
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
        DrawElement reportsLinkParent = reportsLink.getParent();
        // The cast expects the link's parent to carry a BPDDrawElementValue; when that value is
        // null, perform does nothing.
        BPDDrawElementValue reportsLinkParentDrawElementValue = (BPDDrawElementValue) reportsLinkParent.getDrawElementValue();
        if (reportsLinkParentDrawElementValue!=null) {
            LinkedReportsContainer linkedReportsContainer = reportsLinkParentDrawElementValue.getLinkedReportsContainer();
            // Nothing happens, not even a question, unless this exact id is still linked.
            if (linkedReportsContainer.hasLinkedReports() && linkedReportsContainer.isLinkedReport(reportId)) {
                if (reportTreeNode!=null) {
                    // Only a yes answer proceeds; any other answer leaves the link untouched.
                    if (IBISMessage.getInstance().showQuestion(getLangString("ReportLinks.Remove.Question", new String[]{reportTreeNode.toString()}), getLangString("ReportLinks.Remove.Title"))!=JOptionPane.YES_OPTION) {
                        return;
                    }    
                }
                else {
                    if (IBISMessage.getInstance().showQuestion(getLangString("ReportLinks.Remove.NoLongerExisting.Question"), getLangString("ReportLinks.Remove.Title"))!=JOptionPane.YES_OPTION) {
                        return;
                    }
                }
                linkedReportsContainer.removeReport(reportId);
                // The link shape stays while other reports remain on it. Only removing the last
                // one deletes the shape from the model and, for a compound parent, from its
                // anchored children.
                if (!linkedReportsContainer.hasLinkedReports()) {
                    drawSurface.getModel().remove(reportsLink);               
                    if (reportsLinkParent instanceof CompoundDrawElement) {
                        ((CompoundDrawElement) reportsLinkParent).getAnchoredChildren().removeChild(reportsLink);
                    }
                }
                // The parent is updated and repainted in every confirmed case, because its
                // container changed even when the link shape stays.
                drawSurface.getModel().update(reportsLinkParent);
                drawSurface.repaintDrawElement(reportsLinkParent);
            }
        }
    }
}

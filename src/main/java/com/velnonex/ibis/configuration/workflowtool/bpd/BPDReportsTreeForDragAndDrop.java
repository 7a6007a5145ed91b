/*
 * Shows the reports known to the server as a tree that acts as a drag source for dropping reports
 * onto a BPD. The constructor loads the full report list and registers the tree as its own drag
 * gesture listener for copy actions. A drag then starts only while the workflow panel is in BPD
 * edit mode and a report node is selected; any other kind of selected node starts nothing.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd;

import com.velnonex.ibis.configuration.statistic.StatistikPanel;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTree;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeNodeTransferable;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeReportNode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.charts.ReportConfig;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;

public class BPDReportsTreeForDragAndDrop extends ReportTree implements DragGestureListener, DragSourceListener {

  public BPDReportsTreeForDragAndDrop(StatistikPanel parent) {
    super(parent);
    //reload tree after initiation (all reports on server will be listed)
    this.reloadTree(StatistikPanel.getAllReportsFromServer());
    
    DragSource dragSource = DragSource.getDefaultDragSource();

    dragSource.createDefaultDragGestureRecognizer(
        this,
        DnDConstants.ACTION_COPY,
        this
    );
  }

  @Override
public void addReportsHierarchical(ReportConfig current) {
    // Reports that have a parent ID are not passed to the base method, so only top-level reports
    // are added through this path.
    if(current.getParentID() == null) { //show only root reports
      super.addReportsHierarchical(current);
    }
  }

  /**
   * Starts dragging the selected report node while a BPD is being edited.
   * @param dge
   */
  @Override
  public void dragGestureRecognized(DragGestureEvent dge) {
	  // Outside BPD editing the gesture is ignored and no drag begins.
	  if(!(BasePanel.getWorkflowPanel().isBPDEdit())) {
		  return;
	  }
	  ReportTreeNode treeNode = getSelectedNode();
	  if (!(treeNode instanceof ReportTreeReportNode)) {
		  return;
	  }
	  Transferable transferable = new ReportTreeNodeTransferable(treeNode);
	  // The tree is also passed as the drag source listener, and its callbacks below do nothing.
	  dge.startDrag(DragSource.DefaultCopyDrop, transferable, this);

  }

  //Some Methods of the DragSourceListner interface.
  public void dragEnter(DragSourceDragEvent dsde) {}
  public void dragOver(DragSourceDragEvent dsde) {}
  public void dropActionChanged(DragSourceDragEvent dsde) {}
  public void dragExit(DragSourceEvent dse) {}
  public void dragDropEnd(DragSourceDropEvent dsde) {}

@Override
public String getComponentName() {
	return "BPDReportsTreeForDragAndDrop";
}
  
}

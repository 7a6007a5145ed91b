/*
 * Shows a server workflow tree from which a system diagram or organigram can be dragged into the
 * system diagram editor. The constructor sets a type filter built from the draggable types and all
 * workflow types, makes workflow nodes count as leaves, registers a drag gesture recognizer with
 * this tree as both gesture and drag source listener, adds quick-find keys and subscribes to
 * diagram and tag events. dragGestureRecognized decides whether a drag starts; the drag source
 * callbacks do nothing. A change of the designer default font size reloads the model between
 * saving and restoring the tree state.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram;

import com.velnonex.ibis.configuration.ui.quickfind.TreeQuickFindAction;
import com.velnonex.ibis.configuration.ui.tree.TreeState;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.SystemUserOptions;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.DiagramTypesFilter;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.TreeLeafFilter;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeModel;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNodeRenderer;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNodeTransferable;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.tree.TreeNode;

public class SystemDiagramWorkflowTreeForDragAndDrop extends BaseWorkflowTree implements DragGestureListener, DragSourceListener, PropertyChangeListener {

   private static IBISTracer Tracer = IBISTracer.getTracer(SystemDiagramWorkflowTreeForDragAndDrop.class);

  /**
   * Types that may be dragged, also used to build the model's type filter; the trailing comma adds
   * no element.
   */
  private static final String[] DRAGGABLE_WORKFLOW_TYPES = { "systemdiagram", "organigram",  };
  
	public SystemDiagramWorkflowTreeForDragAndDrop(String treeName) {
		super(treeName);
		Tracer.debug("SystemDiagramWorkflowTreeForDragAndDrop(treeName="+treeName+")");

		// A Swing row height of zero lets the renderer size each row, so rows follow the label
		// font size.
		setRowHeight(0);
        // Option changes then arrive through propertyChange below.
        WorkSpace.addPropertyChangeListener(this);

		WorkflowTreeModel workflowTreeModel = getTM();
		// Workflow nodes are shown as leaves even when they have children.
		workflowTreeModel.setLeafFilter(new WorkflowsLeafFilter());
		workflowTreeModel.setFilter(new DiagramTypesFilter(StringUtil.remainder(DRAGGABLE_WORKFLOW_TYPES, I_Workflow.ALL_TYPES)));

		DragSource dragSource = DragSource.getDefaultDragSource();
		// Makes dragGestureRecognized run when a move gesture starts on this tree.
		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);

		TreeQuickFindAction treeQuickFindAction = new TreeQuickFindAction();
		treeQuickFindAction.registerKeyBoardEvents(this);

    // No eventOccurred is declared here, so these diagram and tag events are handled by inherited
    // code.
    ObservationManager.register("DIAGRAM_ADDED_EVENT", this);
    ObservationManager.register("DIAGRAM_UPDATED_EVENT", this);
    ObservationManager.register("DIAGRAM_DELETED_EVENT", this);
    ObservationManager.register("DIAGRAM_MOVED_EVENT", this);
    ObservationManager.register("DIAGRAM_GROUP_RENAMED_EVENT", this);
    ObservationManager.register("ACTIVE_TAG_MODIFIED_EVENT", this);
    ObservationManager.register("REVISION_TAG_EVENT", this);
	}

	/**
	 * Starts dragging the selected workflow if it is of a draggable type
	 */
	public void dragGestureRecognized(DragGestureEvent dge) {
		// Drags start only while the workflow panel is in system diagram edit mode; otherwise the
		// gesture is ignored.
		if (!BasePanel.getWorkflowPanel().isSystemDiagramEdit()) {
			return;
		}

		WorkflowTreeNode selectedtWorkflowTreeNode = getSelectedNode();
		// Only a selected workflow node can be dragged; an empty selection or a non-workflow node
		// ends here with no drag.
		if (selectedtWorkflowTreeNode != null && selectedtWorkflowTreeNode.isWorkflow()) {

			I_Workflow selectedWorkflow = selectedtWorkflowTreeNode.getWorkflow();
			if (!selectedWorkflow.isOfType(DRAGGABLE_WORKFLOW_TYPES)) {
				return;
			}

			// A system diagram already displayed in the edit panel is refused; organigrams skip
			// this check.
			if (selectedWorkflow.isType("systemdiagram")) {
				String nameOfWorkflowToDragAndDrop = selectedWorkflow.getName();
				if (BasePanel.getWorkflowPanel().getDrawPanelSystemDiagramEdit().isThisWorkflowInDisplay(nameOfWorkflowToDragAndDrop)) {
					return;
				}
			}

			// The transferable carries the node and its workflow type; this tree gets the drag
			// source callbacks, which are all empty.
			dge.startDrag(DragSource.DefaultCopyDrop,
					new WorkflowTreeNodeTransferable(selectedtWorkflowTreeNode, selectedWorkflow.getType()), this);
		}
	}

	/**
	 * Not used, empty implementation
	 */
	public void dragEnter(DragSourceDragEvent dsde) {}

	/**
	 * Not used, empty implementation
	 */
	public void dragOver(DragSourceDragEvent dsde) {}

	/**
	 * Not used, empty implementation
	 */
	public void dropActionChanged(DragSourceDragEvent dsde) {}

	/**
	 * Not used, empty implementation
	 */
	public void dragExit(DragSourceEvent dse) {}

	/**
	 * Not used, empty implementation
	 */
	public void dragDropEnd(DragSourceDropEvent dsde) {}

	/**
	 * Leaf filter that also treats workflow nodes as leafs
	 */
	private static class WorkflowsLeafFilter implements TreeLeafFilter {
		public boolean isLeaf(TreeNode treeNode) {
			if (treeNode instanceof ServerWorkflowTreeNode) {
				// A ServerWorkflowTreeNode is a leaf when it is a workflow or has no children; any
				// other node uses its own isLeaf.
				return ((ServerWorkflowTreeNode)treeNode).isWorkflow() || treeNode.isLeaf();
			} else {
				return treeNode.isLeaf();
			}
		}
	}

	public String getComponentName() {
		return "SystemDiagramWorkflowTreeForDragAndDrop";
	}

    /**
   * Refresh on property change
   * @param evt Change Event
   */
  public void propertyChange(PropertyChangeEvent evt) {
    // Null events and events without a property name are ignored.
    if (evt == null) {
      return;
    }

    String propertyName = evt.getPropertyName();
    if (!StringUtil.isSet(propertyName)) {
      return;
    }
    // Only options under the Designer. prefix are checked, and of those only the default font size
    // acts: the label size event goes out synchronously, then the model reload is wrapped in
    // saving and restoring the tree state so the state from before the reload is put back.
    if (propertyName.startsWith("Designer.")) {
      // font change
      if (propertyName.equals(SystemUserOptions.DefaultFontSize.getName())) {
        // notify to diagram elements
        ObservationManager.notifySync(WorkflowTreeNodeRenderer.LABEL_SIZE_CHANGE_EVENT);

        // save tree state
        TreeState state = TreeUIUtil.saveTreeState(this);

        // reload model
        getTreeModel().reload();

        // restore tree state
        TreeUIUtil.restoreTreeState(this, state);
      }
    }
  }

}

/*
 * Shows server workflows in a tree and lets the user drag diagrams of the types listed in
 * DRAGGABLE_WORKFLOW_TYPES, but only while the workflow panel is in BPD edit mode. The constructor
 * sets up the tree model's leaf filter and diagram type filter, registers the tree as a drag
 * gesture source, and subscribes it to diagram and tag events and to workspace property changes. A
 * drag gesture wraps the selected workflow node and its type in a transferable, and the drag
 * source callbacks do nothing. A change to the designer default font size reloads the model.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd;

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
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.tree.TreeNode;

/**
 * Special Tree that allows the user to drag diagrams from the server
 * to the diagram panel
 *
 */
@SuppressWarnings("serial")
public class BPDTreeForDragAndDrop extends BaseWorkflowTree
                                   implements DragGestureListener, DragSourceListener,
                                              PropertyChangeListener {

    private static IBISTracer Tracer = IBISTracer.getTracer(BPDTreeForDragAndDrop.class);

    /**
     * Used twice: dragGestureRecognized checks the selected workflow against it, and the
     * constructor passes it with I_Workflow.ALL_TYPES to StringUtil.remainder, whose result
     * configures the DiagramTypesFilter.
     */
    private static final String[] DRAGGABLE_WORKFLOW_TYPES = new String[]{
    	"processmap",
    	"bpd",
    	"technical",
    	"systemdiagram",
    	"organigram",
    	"constraintsdiagram"
    };

    /**
     * Constructor
     * @param treeName - the name of the tree
     */
    public BPDTreeForDragAndDrop(String treeName) {
    	super(treeName);
    	Tracer.debug("ServerWorkflowTreeForDragAndDrop(treeName=" + treeName + ")");
        // In Swing a row height of zero or less makes each row take its height from the cell
        // renderer, so rows follow the renderer's label size.
        this.setRowHeight(0);
        // Workspace property changes arrive in propertyChange, which reacts only to the default
        // font size option.
        WorkSpace.addPropertyChangeListener(this);
        WorkflowTreeModel workflowTreeModel = getTM();
        workflowTreeModel.setLeafFilter(new WorkflowsLeafFilter());
        workflowTreeModel.setFilter(new DiagramTypesFilter(StringUtil.remainder(DRAGGABLE_WORKFLOW_TYPES, I_Workflow.ALL_TYPES)));
        DragSource dragSource = DragSource.getDefaultDragSource();
        // The recognizer reports drag gestures on this tree to this object's
        // dragGestureRecognized.
        dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);

        // Registers this tree with ObservationManager under seven event names covering diagram
        // changes and tags.
        ObservationManager.register("DIAGRAM_ADDED_EVENT", this);
        ObservationManager.register("DIAGRAM_UPDATED_EVENT", this);
        ObservationManager.register("DIAGRAM_DELETED_EVENT", this);
        ObservationManager.register("DIAGRAM_MOVED_EVENT", this);
        ObservationManager.register("DIAGRAM_GROUP_RENAMED_EVENT", this);
        ObservationManager.register("ACTIVE_TAG_MODIFIED_EVENT", this);
        ObservationManager.register("REVISION_TAG_EVENT", this);
    }

    public void actionPerformed(ActionEvent e) {
    	Tracer.debug("actionPerformed(e=...)");
    }

    public void dragGestureRecognized(DragGestureEvent dge) {

		//Workflow panel has to be in BPDEdit state
		if (!BasePanel.getWorkflowPanel().isBPDEdit()) {
		    return;
		}

        WorkflowTreeNode selectedtWorkflowTreeNode = getSelectedNode();
        // With no selection, or a selected node that is not a workflow, no drag starts.
        if(selectedtWorkflowTreeNode != null && selectedtWorkflowTreeNode.isWorkflow()) {
        	I_Workflow selectedWorkflow = selectedtWorkflowTreeNode.getWorkflow();
	        if(!selectedWorkflow.isOfType( DRAGGABLE_WORKFLOW_TYPES)) return;
	        // The transferable carries both the node and the workflow type, and this object is
	        // given as the listener for the empty drag source callbacks.
	        dge.startDrag(DragSource.DefaultCopyDrop,
	                      new WorkflowTreeNodeTransferable(selectedtWorkflowTreeNode, selectedWorkflow.getType()),
	                      this);
        }
    }

    /**
     * This and the next four empty methods only satisfy DragSourceListener; nothing happens during
     * or after a drag.
     */
    public void dragEnter(DragSourceDragEvent dsde) {}


    public void dragOver(DragSourceDragEvent dsde) {}


    public void dropActionChanged(DragSourceDragEvent dsde) {}


    public void dragExit(DragSourceEvent dse) {}


    public void dragDropEnd(DragSourceDropEvent dsde) {}

    /**
     * this LeafFilter treats all leaves && all workflow-nodes as leaves
     *
     */
    private static class WorkflowsLeafFilter implements TreeLeafFilter {

		/**
		 * A server workflow node counts as a leaf even if it has children; any other node uses its
		 * own isLeaf.
		 */
		public boolean isLeaf(TreeNode treeNode) {
			if(treeNode instanceof ServerWorkflowTreeNode) {
				return ((ServerWorkflowTreeNode)treeNode).isWorkflow() || treeNode.isLeaf();
			}

			return treeNode.isLeaf();
		}
    }

	public String getComponentName() {
		return "BPDDragAndDrop";
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if(evt != null) {
			String propertyName = evt.getPropertyName();
			//check if the modified option changes the UI of this component
			if(StringUtil.isSet(propertyName) &&
					propertyName.startsWith("Designer.") &&
					propertyName.equals(SystemUserOptions.DefaultFontSize.getName())) {
				// Renderer listeners are told about the label size change before the model
				// reloads.
				ObservationManager.notifySync(WorkflowTreeNodeRenderer.LABEL_SIZE_CHANGE_EVENT);
				// The tree state is captured before the reload and restored after it, so the view
				// TreeUIUtil records survives the rebuilt model.
				TreeState state = TreeUIUtil.saveTreeState(this);
				getTreeModel().reload();
				TreeUIUtil.restoreTreeState(this, state);
			}
		}
	}
}

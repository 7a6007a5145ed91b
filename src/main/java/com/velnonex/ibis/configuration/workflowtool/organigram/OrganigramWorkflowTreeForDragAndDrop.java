package com.velnonex.ibis.configuration.workflowtool.organigram;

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

/**
 * Workflow tree from which organigram diagrams are dragged onto the organigram editor. It is its
 * own drag-gesture and drag-source listener, and it listens to workspace property changes so the
 * font size can follow the designer options.
 */
public class OrganigramWorkflowTreeForDragAndDrop extends BaseWorkflowTree implements DragGestureListener, DragSourceListener,PropertyChangeListener
{
	private static IBISTracer Tracer = IBISTracer.getTracer (OrganigramWorkflowTreeForDragAndDrop.class);

	/**
	 * the Workflow Types that can be draged and dropped to
	 * the organigram-diagram.
	 */
	private static final String[] DRAGGABLE_WORKFLOW_TYPES = {
		"organigram"
	};

	public  OrganigramWorkflowTreeForDragAndDrop (String name)
	{
		super(name);
		Tracer.debug("OrganigramWorkflowTreeForDragAndDrop(treeName=" + name + ")");
		// A row height of 0 makes Swing size each row from its renderer, so rows follow the label
		// font size reloaded in propertyChange.
		setRowHeight(0);
		WorkSpace.addPropertyChangeListener(this);
        final WorkflowTreeModel workflowTreeModel = this.getTM();
        workflowTreeModel.setLeafFilter(new WorkflowsLeafFilter());
        // The filter and the type check in dragGestureRecognized both use
        // DRAGGABLE_WORKFLOW_TYPES, so changing that array changes what is listed and what can be
        // dragged.
        workflowTreeModel.setFilter(new DiagramTypesFilter(StringUtil.remainder(OrganigramWorkflowTreeForDragAndDrop.DRAGGABLE_WORKFLOW_TYPES, I_Workflow.ALL_TYPES)));

		DragSource dragSource = DragSource.getDefaultDragSource();
		// The recognizer only reports the gesture; whether a drag actually starts is decided in
		// dragGestureRecognized.
		dragSource.createDefaultDragGestureRecognizer (this, DnDConstants.ACTION_MOVE,this);

        // quick find
        TreeQuickFindAction quickFinder = new TreeQuickFindAction();
        quickFinder.registerKeyBoardEvents((BaseWorkflowTree)this);

        //listeners for diagram_change events to refresh trees
        ObservationManager.register ("DIAGRAM_ADDED_EVENT",this);
        ObservationManager.register ("DIAGRAM_UPDATED_EVENT",this);
        ObservationManager.register ("DIAGRAM_DELETED_EVENT",this);
        ObservationManager.register ("DIAGRAM_MOVED_EVENT",this);
        ObservationManager.register ("DIAGRAM_GROUP_RENAMED_EVENT",this);
        ObservationManager.register ("ACTIVE_TAG_MODIFIED_EVENT", this);
        ObservationManager.register ("REVISION_TAG_EVENT", this);
	}

	// ------------------------------------------------- implementation DragGestureListener

	public void dragGestureRecognized(DragGestureEvent event)
	{
		// Check if the WorkflowPanel is in edit mode
		if (!BasePanel.getWorkflowPanel().isOrganigramEdit()) return ;
		// Each early return below ignores the gesture without any message. No drag starts outside
		// organigram edit mode, with no selection, or for a non-workflow node.
		WorkflowTreeNode treenode = this.getSelectedNode();

		// Abort if the selected node is not a workflow
		if (treenode == null || !(treenode.isWorkflow() )) return;
		I_Workflow selectedWorkflow = treenode.getWorkflow();

		if (!selectedWorkflow.isOfType(DRAGGABLE_WORKFLOW_TYPES)  ) return;

		//check if there already is a diagram with the same name in the Organigram Edit, if so we don't allow draging again
		if (selectedWorkflow.isType("organigram"))
		{
			// The duplicate check is by name only, so any organigram with the same name already on
			// the edit surface blocks the drag.
			final String nameOfWorkflowToDragAndDrop = selectedWorkflow.getName();

			final boolean isAlreadyThere = BasePanel.getWorkflowPanel().getDrawPanelOrganigramEdit().isThisWorkflowInDisplay(nameOfWorkflowToDragAndDrop);

			if (isAlreadyThere) return;
		}

		// Start the Drag
		event.startDrag(DragSource.DefaultCopyDrop,
						new WorkflowTreeNodeTransferable (treenode, selectedWorkflow.getType()),
						this);
	}

	// ------------------------------------------------- implementation DragSourceListener

	public void dragEnter(DragSourceDragEvent dsde) { }
	/**
	 * These callbacks are empty, so nothing in this tree changes during the drag or after it ends,
	 * whether it was dropped or cancelled.
	 */
	public void dragOver(DragSourceDragEvent dsde) { }
	public void dropActionChanged(DragSourceDragEvent dsde) { }
	public void dragExit(DragSourceEvent dse) { }
	public void dragDropEnd(DragSourceDropEvent dsde) { }

    /**
     * Leaf filter that treats workflow nodes as leaves.
     */
    private static class WorkflowsLeafFilter implements TreeLeafFilter
    {
        /**
         * Checks wheather the given treenode is to be considered as a leaf or not
         *
         * @param treenode treenode to decide their status of beeing "a leaf"
         * @return <code>true</code> iff teh given treenode is to be considered
         *   as a leaf.
         */
        public boolean isLeaf(TreeNode treenode)
        {
            // Workflow nodes count as leaves even if they have children, so they cannot be
            // expanded here. Other nodes keep their own leaf status.
            if (treenode instanceof ServerWorkflowTreeNode)
            {
                return (((ServerWorkflowTreeNode) treenode).isWorkflow() ||
                    treenode.isLeaf());
            }
            return treenode.isLeaf();
        }
    }

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree#getComponentName()
	 */
	public String getComponentName ()
	{
		// A fixed literal, so renaming the class does not change this value.
		return "OrganigramWorkflowTreeForDragAndDrop";
	}

	 /**
     * <code>propertyChange</code> is called when a workspace
     * property is changed. In this case, the Font Size for the
     * diagramm nodes is reloaded and the tree is updated accordingly.
     *
     * @param evt a <code>PropertyChangeEvent</code> value
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
        // A null event, an unset property name and any property outside the "Designer." prefix are
        // ignored. Of those inside it, only the default font size triggers a refresh.
        if (evt != null){
            String pname = evt.getPropertyName();
            //only care for designer options
            if (StringUtil.isSet(pname) &&
                pname.startsWith("Designer."))
            {
                if (pname.equals(SystemUserOptions.DefaultFontSize.getName()))
                {
                    // The label-size event goes out before the reload, so the reload lays out rows
                    // with the new label size.
                    ObservationManager.notifySync(WorkflowTreeNodeRenderer.LABEL_SIZE_CHANGE_EVENT);
                    //save the tree state
                    TreeState ts = TreeUIUtil.saveTreeState(this);
                    this.getTreeModel().reload();
                    //reload the tree state to keep the selection and expanded nodes
                    TreeUIUtil.restoreTreeState(this,ts);
                }
            }
        }
    }
}

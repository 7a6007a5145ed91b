package com.velnonex.ibis.configuration.workflowtool.processmap;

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
 * The Component for the Workflow Tree to be part of DragNDrop with Process Map workflows and organigrams.<br>
 * The workflow tree model is ServerWorkflowTreeNode and represents only these workflow types:<br>
 * processmap, bpd, organigram<br>
 * Its leafs are only the workflows of those types. Folders are the package ones.<br>
 * Drag and Drop can be done only on Workflows of these types, and only while the process map is edited.<br>
 * A process map that is already in display on the edit draw surface cannot be dragged.<br>
 *
 */
public class ProcessMapWorkflowTreeForDragAndDrop extends BaseWorkflowTree
	implements DragGestureListener, DragSourceListener, PropertyChangeListener {

	private static IBISTracer Tracer = IBISTracer.getTracer(ProcessMapWorkflowTreeForDragAndDrop.class);
	
	
	/**
	 * Used both to build the tree model's diagram filter and to gate each drag, so a type added
	 * here changes what the tree lists as well as what can be dragged.
	 */
	private static final String[] DRAGGABLE_WORKFLOW_TYPES = {"processmap", "bpd", "organigram"};  
	
	
	public ProcessMapWorkflowTreeForDragAndDrop(String treeName) {
		super(treeName);
		Tracer.debug("ProcessMapWorkflowTreeForDragAndDrop(treeName="+treeName+")");
		
		// row height taken from the renderer, for large font sizes
		setRowHeight(0);
		// Font size changes arrive through this listener; see propertyChange.
		WorkSpace.addPropertyChangeListener(this);
		
		WorkflowTreeModel workflowTreeModel = getTM();
		// Makes every workflow node a leaf, whatever children it has.
		workflowTreeModel.setLeafFilter(new WorkflowsLeafFilter()); 
		
		workflowTreeModel.setFilter(new DiagramTypesFilter(StringUtil.remainder(DRAGGABLE_WORKFLOW_TYPES, I_Workflow.ALL_TYPES)));
		
		// dragging is only for edit mode
		DragSource dragSource = DragSource.getDefaultDragSource();
		// The recognizer stays installed for the tree's whole lifetime, so the edit-mode rule is
		// enforced in dragGestureRecognized instead.
		dragSource.createDefaultDragGestureRecognizer(this,
		                          DnDConstants.ACTION_MOVE, this);
			
        TreeQuickFindAction treeQuickFindAction = new TreeQuickFindAction();
        treeQuickFindAction.registerKeyBoardEvents(this);
        
        // tree update... like workflow added, updated, deleted etc
        ObservationManager.register("DIAGRAM_ADDED_EVENT", this);
        ObservationManager.register("DIAGRAM_UPDATED_EVENT", this);
        ObservationManager.register("DIAGRAM_DELETED_EVENT", this);
        ObservationManager.register("DIAGRAM_MOVED_EVENT", this);
        ObservationManager.register("DIAGRAM_GROUP_RENAMED_EVENT", this);
        
        // filter - active/latest revision
        ObservationManager.register("ACTIVE_TAG_MODIFIED_EVENT", this);
        
        ObservationManager.register("REVISION_TAG_EVENT", this);
	}
	
	
	
	/**
     * Start the drag. Register the workflow node that is currently selected in the
     * tree.
     */
    public void dragGestureRecognized(DragGestureEvent dge) {
    	// Checked on every gesture, since the mode can change while the recognizer remains
    	// registered.
    	if (!BasePanel.getWorkflowPanel().isProcessMapEdit()) {
    		return;
    	}
    	WorkflowTreeNode selectedtWorkflowTreeNode = getSelectedNode();
    	// An empty selection ends the gesture silently, the same as a folder; no drag starts.
    	if ((selectedtWorkflowTreeNode == null) || !selectedtWorkflowTreeNode.isWorkflow() ){  
    		// only workflows (and not the folders) are allowed for D&D
    		return;
    	}
    	I_Workflow selectedWorkflow = selectedtWorkflowTreeNode.getWorkflow();
    	
        // only workflows of the types defined allowed
        if (!selectedWorkflow.isOfType(DRAGGABLE_WORKFLOW_TYPES)) {
        	return;
        } 
        
        // dragging is not allowed for processes/process maps who are already in display on the edit drawsurface
        if (selectedWorkflow.isType("processmap")) {
        	String nameOfWorkflowToDragAndDrop = selectedWorkflow.getName();
        	// The check is by name only, so any process map whose name matches a displayed one is
        	// refused.
        	if (BasePanel.getWorkflowPanel()
        			.getDrawPanelProcessMapEdit()
        			.isThisWorkflowInDisplay(nameOfWorkflowToDragAndDrop)) {
        		
        		return;
        	}
        }
		
        
		// start the actual Drag'NDrop
        dge.startDrag(DragSource.DefaultCopyDrop, new WorkflowTreeNodeTransferable(selectedtWorkflowTreeNode, selectedWorkflow.getType()), this);
    }
    

    /**
     * The source listener callbacks are empty: the tree neither tracks the drag nor removes the
     * node after a drop, so a drop never changes this tree.
     */
    public void dragEnter(DragSourceDragEvent dsde) {
    }

    public void dragOver(DragSourceDragEvent dsde) {
    }

    public void dropActionChanged(DragSourceDragEvent dsde) {
    }

    public void dragExit(DragSourceEvent dse) {
    }

    public void dragDropEnd(DragSourceDropEvent dsde) {
    }
    
    // this is a filter to be set for the tree model - so only workflows and folders are recognized as nodes
    private static class WorkflowsLeafFilter implements TreeLeafFilter {

		/**
		 * A workflow node counts as a leaf even if it has children, so workflows never expand;
		 * other nodes keep their own leaf state.
		 */
		public boolean isLeaf(TreeNode treeNode) {
			if(treeNode instanceof ServerWorkflowTreeNode) {
				return ((ServerWorkflowTreeNode) treeNode).isWorkflow() || treeNode.isLeaf();
			} else {
				return treeNode.isLeaf();
			}
		}
    }


	@Override
	public String getComponentName() {
		return "ProcessMapWorkflowTreeForDragAndDrop";
	}

	
	// font updates
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt != null) {
			String propertyName = evt.getPropertyName();
						
			// Only the default font size option among the Designer. properties triggers a refresh;
			// a null event or an empty name is ignored.
			if (StringUtil.isSet(propertyName) && propertyName.startsWith("Designer.")) {
				if (propertyName.equals(SystemUserOptions.DefaultFontSize.getName())) {
	            	// The renderer is told synchronously first, so the reload below measures rows
	            	// with the new label size.
	            	ObservationManager.notifySync(WorkflowTreeNodeRenderer.LABEL_SIZE_CHANGE_EVENT);
	            	
                    // Expansion and selection are saved before the reload and restored after it,
                    // so the user's view survives the font change.
                    TreeState state = TreeUIUtil.saveTreeState(this);
                    getTreeModel().reload();                
                    TreeUIUtil.restoreTreeState(this, state);
				}
			}
		}
	}
}

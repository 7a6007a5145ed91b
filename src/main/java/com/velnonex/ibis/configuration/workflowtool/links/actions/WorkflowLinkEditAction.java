package com.velnonex.ibis.configuration.workflowtool.links.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.actions.DiagramPopupHelper;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDEdit;
import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.EditBPDLinkDialog;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallChoreographyActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallConversation;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.IntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubConversation;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubProcess;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs.EditResourceDiagramLinkDialog;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataContainer;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataSupport;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.organigram.dialogs.EditOrganigramLinkDialog;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapEdit;
import com.velnonex.ibis.configuration.workflowtool.processmap.dialogs.EditProcessMapLinkDialog;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.actions.EditSystemDiagramLinkDialog;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.EditTechnicalWorkflowLinkDialog;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.event.ActionEvent;
import javax.swing.JOptionPane;

/**
 * Edit an workflow link (with action handling)
 */
public class WorkflowLinkEditAction extends AbstractToolsetAction {
	/**
	 * One tracer is shared by all instances and is used only to log the two guard failures in
	 * perform.
	 */
	private static IBISTracer Tracer = IBISTracer.getTracer(WorkflowLinkEditAction.class);

	private DrawSurface drawSurface;
	private WorkflowLink workflowLink;
	private WorkflowLinkData workflowLinkData;

	/**
	 * Constructor
	 * 
	 * @param drawSurface
	 * @param workflowLink
	 * @param workflowLinkData
	 */
	public WorkflowLinkEditAction(DrawSurface drawSurface, WorkflowLink workflowLink, WorkflowLinkData workflowLinkData) {
		this.drawSurface = drawSurface;
		this.workflowLink = workflowLink;
		this.workflowLinkData = workflowLinkData;

		// The label and icon are taken once, from the link data given here. Editing later does not
		// recompute them.
		setName(DiagramPopupHelper.getLabel(workflowLinkData));
		setIcon(DiagramPopupHelper.getIcon(workflowLinkData));
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#perform(java.awt.event.ActionEvent)
	 */
	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		
		DrawModel drawModel = drawSurface.getModel();
		// The link's parent must be a DrawElement, or this cast throws. Its value holds the
		// container of all the links shown by this connector.
		DrawElement parentDrawElement = workflowLink.getParent();
		DrawElementValue parentDrawElementValue = parentDrawElement.getDrawElementValue();
		// Without a value that supports link data, there is no container to edit. The call only
		// logs and returns, and nothing changes.
		if((parentDrawElementValue == null) || (!(parentDrawElementValue instanceof WorkflowLinkDataSupport))) {
			Tracer.error("workflowLink="+workflowLink+", parentDrawElement="+parentDrawElement+", parentDrawElementValue="+parentDrawElementValue+", workflowLinkData="+workflowLinkData+" <- Wrong or no draw element value object found!");
			return;
		}

		WorkflowLinkDataSupport workflowLinkDataSupport = (WorkflowLinkDataSupport)parentDrawElementValue;
		WorkflowLinkDataContainer workflowLinkDataContainer = workflowLinkDataSupport.getWorkflowLinkDataContainer();
		// The data must still be in the parent's container. If it was removed meanwhile, there is
		// nothing to edit.
		if(!workflowLinkDataContainer.containsWorkflowLinkData(workflowLinkData)) {
			Tracer.error("workflowLink="+workflowLink+", parentDrawElement="+parentDrawElement+", parentDrawElementValue="+parentDrawElementValue+", workflowLinkData="+workflowLinkData+" <- Could not find the workflow link data to edit (Nothing to do!)");
			return;
		}
		// We create a copy of the workflow link data so, that we can keep the precise conditions also when the user canceled the edit operation
		WorkflowLinkData editWorkflowLinkData = (WorkflowLinkData)workflowLinkData.clone(); 

		// The linked workflow is taken from its node in the server workflow tree
		String linkWorkflowName = editWorkflowLinkData.getWorkflowName();
		// A null node means the linked workflow is not in the client's tree. It may have been
		// deleted, or the user may not be allowed to see it.
		WorkflowTreeNode linkWorkflowTreeNode = BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflowTreeNode(linkWorkflowName);
		
		// Is there no workflow to edit anymore (workflow was deleted?)
		if(linkWorkflowTreeNode == null) {
			try {
				// The workflow is on the server but not in the tree, so this is treated as missing
				// rights. The user is only informed and the link is kept.
				if(ServerWorkflows.existsOnServer(linkWorkflowName)) {
					IBISMessage.getInstance().showInformation(getLangString("DiagramLink.Error.NoRights", new String[] { linkWorkflowName }));
				} else {
					// Only a yes answer removes the dangling link. Any other answer leaves the
					// container and the surface unchanged.
					if(IBISMessage.getInstance().showQuestion(getLangString("DiagramLink.RemoveWrongQuestion", new String[] { linkWorkflowName }), getLangString("DiagramLink.DialogTitle")) == JOptionPane.YES_OPTION) {
						// Remove the link for the basic diagram element
						workflowLinkDataContainer.removeWorkflowLinkData(workflowLinkData);
						// Does the parent has no workflow links anymore?
						// ... then also all the connectors can be removed from the surface
						if(!workflowLinkDataContainer.hasWorkflowLinks()) {
							// The one connector stands for every link of the parent, so it is
							// dropped only when the last link is gone.
							drawModel.remove(workflowLink);
							if(parentDrawElement instanceof WorkflowLinkParentDrawElement) {
								// Remove the link also from the anchored children
								((WorkflowLinkParentDrawElement)parentDrawElement).getAnchoredChildren().removeChild(workflowLink);
							}
						}
						// The parent is updated and repainted after the removal, even when the
						// connector stays, because its link data changed.
						drawModel.update(parentDrawElement);
						drawSurface.repaintDrawElement(parentDrawElement);
					}
				}
			} catch(Exception e2) {
				// Any exception in this block also ends here and is reported as a missing server
				// connection, including one thrown during the removal.
				IBISMessage.getInstance().showErrorByKey(getLangString("MissingIBISServerConnection"));
			}

			return;
		}

		I_Workflow linkWorkflow = linkWorkflowTreeNode.getWorkflow();
		// The dialog edits only the clone. On OK the original is removed and the clone added, so
		// the container never holds both. On cancel the original stays untouched.
		AbstractDialog dialog = showWorkflowLinkEditDialog(drawSurface, linkWorkflow, editWorkflowLinkData, parentDrawElement);

     // Did the user 'ok' the dialog?
     if (!dialog.isCanceled()) {
     	 // Remove the old link for the basic diagram element
     	 workflowLinkDataContainer.removeWorkflowLinkData(workflowLinkData);
     	 // And add the edited one
     	 workflowLinkDataContainer.addWorkflowLinkData(editWorkflowLinkData);

			// Update the name of the parentDrawElement
			if(drawSurface instanceof BPDEdit) {
				((BPDEdit)drawSurface).updateDrawElementNameForWorkflowLink(parentDrawElement, parentDrawElementValue, editWorkflowLinkData);
			}
     	 
     	 // In case of no watch point: In case we have a bpd OR organigram link, we allow really no watch point
     	 if(!(linkWorkflow.isOfType("organigram", "bpd")) && !editWorkflowLinkData.containsWatchPoints()) {
     		// In case we have a new edited link without watch points, ask the user, if he wants to remove it
     		if(IBISMessage.getInstance().showQuestion(getLangString("DiagramLink.RemoveWithoutWatchPointsQuestion", new String[] { workflowLinkData.getWorkflowName() }), getLangString("DiagramLink.DialogTitle")) == JOptionPane.YES_OPTION) {
           	 // Remove the link for the basic diagram element
           	 workflowLinkDataContainer.removeWorkflowLinkData(editWorkflowLinkData);
           	 // Does the parent has no workflow links anymore?
           	 // ... then also all the connectors can be removed from the surface
           	 if(!workflowLinkDataContainer.hasWorkflowLinks()) {
           		// Same rule as above: the connector goes only once the container has no links
           		// left.
           		drawModel.remove(workflowLink);
           		if(parentDrawElement instanceof WorkflowLinkParentDrawElement) {
     					// Remove the link also from the anchored children
     					((WorkflowLinkParentDrawElement)parentDrawElement).getAnchoredChildren().removeChild(workflowLink);
     				}
           	 }
     		}
     	 }
     	 
     	 // This runs for every confirmed dialog, whether the edited link was kept or dropped for
     	 // lacking watch points.
     	 drawModel.update(parentDrawElement);
     	 drawSurface.repaintDrawElement(parentDrawElement);
     }
	}
	
	
	/**
	 * Shows the edit workflow link dialog for the specified data
	 * 
	 * @param drawSurface
	 * @param linkWorkflow
	 * @param workflowLinkData
	 * @param drawElementWithLink
	 * @return the shown dialog
	 */
	public static AbstractDialog showWorkflowLinkEditDialog(DrawSurface drawSurface, I_Workflow linkWorkflow, WorkflowLinkData workflowLinkData, DrawElement drawElementWithLink) {
		AbstractDialog dialog;
		
     // The dialog is chosen by the linked workflow's type, and the first matching type wins. Any
     // type not listed gets the technical workflow dialog.
     if(linkWorkflow.isType("bpd")) {
     	// The default is None, so an element that matches none of the checks below gets no special
     	// selection.
     	EditBPDLinkDialog.SelectableType selectableType = EditBPDLinkDialog.SelectableType.None;
     	// Change selectable types for the given drawSurface and drawElements
     	// Is the surface a process map edit surface? ... then switch to the specific selection for process maps 
 			if(drawSurface instanceof ProcessMapEdit) { 
 				// The surface is checked before the element, so on a process map the element's
 				// shape does not matter.
 				selectableType = EditBPDLinkDialog.SelectableType.For_ProcessMap_Process;
 				
 			// ... or is the parent drawElement a call activity
 			} else if((drawElementWithLink instanceof CallActivity)) {
 				selectableType = EditBPDLinkDialog.SelectableType.For_BPD_CallActivity;
 				
 			// ... or is the parent drawElement a sub process
 			} else if((drawElementWithLink instanceof SubProcess)) {
 				selectableType = EditBPDLinkDialog.SelectableType.For_BPD_SubProcess;
 				
 			// ... or is the parent drawElement a sub conversation
 			} else if((drawElementWithLink instanceof SubConversation)) {
 				selectableType = EditBPDLinkDialog.SelectableType.For_BPD_SubConversation;
 				
 			// ... or is the parent drawElement a call conversation
 			} else if((drawElementWithLink instanceof CallConversation)) {
 				selectableType = EditBPDLinkDialog.SelectableType.For_BPD_CallConversation;

 			// ... or is the parent drawElement a call choreography activity
 			} else if (drawElementWithLink instanceof CallChoreographyActivity) {
 				// This keeps the default None. Because the checks run in order, an element caught
 				// by an earlier branch never reaches a later one.
 				selectableType = EditBPDLinkDialog.SelectableType.None;
 			
 			// ... or is the parent drawElement a pool
 			} else if((drawElementWithLink instanceof Pool)) {
 				selectableType = EditBPDLinkDialog.SelectableType.For_BPD_BlackBoxPool; 
 			
 			// ... or is it a intermediate event
 			} else if((drawElementWithLink instanceof IntermediateEvent)) {
 				selectableType = EditBPDLinkDialog.SelectableType.For_BPD_LinkEventThrowing;
 				
 			// ... other combination are not summed up here
 			}
     	
     	dialog = new EditBPDLinkDialog(drawSurface, linkWorkflow, workflowLinkData, selectableType);
     	
   	} else if(linkWorkflow.isType("organigram")) {
     	dialog = new EditOrganigramLinkDialog(drawSurface, linkWorkflow, workflowLinkData);
     	
   	} else if(linkWorkflow.isType("constraintsdiagram")) {
     	// The default applies on any surface that is not a BPD.
     	EditResourceDiagramLinkDialog.SelectableType selectableType = EditResourceDiagramLinkDialog.SelectableType.Default;
     	// Change selectable types for the given drawSurface and drawElements
     	// Is the surface a bpd edit surface? ... then switch to the specific selection for BPDs   
     	if(drawSurface instanceof BPDEdit) {
     		selectableType = EditResourceDiagramLinkDialog.SelectableType.For_BPD_DataObjects;
     		
     	// ... other combination are not summed up here
     	}
     	
     	dialog = new EditResourceDiagramLinkDialog(drawSurface, linkWorkflow, workflowLinkData, selectableType);
     	
   	} else if(linkWorkflow.isType("systemdiagram")) {
    	// The default is None, so only a BPD surface restricts the choice to external systems.
    	EditSystemDiagramLinkDialog.SelectionMode selectionMode = EditSystemDiagramLinkDialog.SelectionMode.None;
    	// Change selectable types for the given drawSurface and drawElements
    	// Is the surface a bpd edit surface? ... then switch to the specific selection for BPDs   
    	if(drawSurface instanceof BPDEdit) {
    		selectionMode = EditSystemDiagramLinkDialog.SelectionMode.For_BPD_OnlyExtSystems;
    		
    	// ... other combination are not summed up here
    	}
    	
    	dialog = new EditSystemDiagramLinkDialog(drawSurface, linkWorkflow, workflowLinkData, selectionMode);
    	
  	} else if(linkWorkflow.isType("processmap")) {
    	EditProcessMapLinkDialog.SelectableType selectableType = EditProcessMapLinkDialog.SelectableType.NONE;
    	// Change selectable types for the given drawSurface and drawElements
    	// Is the surface a process map edit surface? ... then switch to the specific selection for process maps   
    	if(drawSurface instanceof ProcessMapEdit) {
    		// ProcessMapEdit is tested before BPDEdit, so a surface that is both gets the process
    		// map selection.
    		selectableType = EditProcessMapLinkDialog.SelectableType.PROCESSGROUP;
      // otherwise, is the surface a BPD edit surface? ... then switch to the specific selection for BPDs   
    	} else if(drawSurface instanceof BPDEdit) {
    		selectableType = EditProcessMapLinkDialog.SelectableType.FOR_BPD_PROCESS_AND_PROCESS_GROUP;
    		
    	// ... other combination are not summed up here
    	}
    	
    	dialog = new EditProcessMapLinkDialog(drawSurface, linkWorkflow, workflowLinkData, selectableType);
    	
  	} else { // just edit the bare technical workflow link
     	dialog = new EditTechnicalWorkflowLinkDialog(drawSurface, linkWorkflow, workflowLinkData);
     }
		
		// The dialog is packed before it is placed, so its final size is known when it is
		// positioned. It is shown last.
		dialog.pack();
   	dialog.setLocationRelativeToOwner();
   	dialog.setVisible(true);
   	
   	// The dialog is returned so the caller can check isCanceled and read the edited data.
   	return dialog;
	}
}

package com.velnonex.ibis.configuration.workflowtool.links.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.actions.DiagramPopupHelper;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataContainer;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataSupport;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import javax.swing.JOptionPane;

/**
 * Removes an workflow link (with action handling)
 */
public class WorkflowLinkRemoveAction extends AbstractToolsetAction {
	/**
	 * One tracer is shared by all instances and is used only to log the two guard failures.
	 */
	private static IBISTracer Tracer = IBISTracer.getTracer(WorkflowLinkRemoveAction.class);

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
	public WorkflowLinkRemoveAction(DrawSurface drawSurface, WorkflowLink workflowLink, WorkflowLinkData workflowLinkData) {
		this.drawSurface = drawSurface;
		this.workflowLink = workflowLink;
		this.workflowLinkData = workflowLinkData;

		setName(DiagramPopupHelper.getLabel(workflowLinkData));
		setIcon(DiagramPopupHelper.getIcon(workflowLinkData));
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#perform(java.awt.event.ActionEvent)
	 */
	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		// The link's parent must be a DrawElement, or this cast throws.
		DrawElement parentDrawElement = workflowLink.getParent();
		DrawElementValue parentDrawElementValue = parentDrawElement.getDrawElementValue();
		// Without a value that supports link data, there is no container. The call logs and
		// returns without asking the user.
		if((parentDrawElementValue == null) || (!(parentDrawElementValue instanceof WorkflowLinkDataSupport))) {
			Tracer.error("workflowLink="+workflowLink+", parentDrawElement="+parentDrawElement+", parentDrawElementValue="+parentDrawElementValue+", workflowLinkData="+workflowLinkData+" <- Wrong or no draw element value object found!");
			return;
		}

		WorkflowLinkDataSupport workflowLinkDataSupport = (WorkflowLinkDataSupport)parentDrawElementValue;
		WorkflowLinkDataContainer workflowLinkDataContainer = workflowLinkDataSupport.getWorkflowLinkDataContainer();
		// Data already gone from the container is only logged. No question is shown.
		if(!workflowLinkDataContainer.containsWorkflowLinkData(workflowLinkData)) {
			Tracer.error("workflowLink="+workflowLink+", parentDrawElement="+parentDrawElement+", parentDrawElementValue="+parentDrawElementValue+", workflowLinkData="+workflowLinkData+" <- Could not find the workflow link data to remove from the container (Nothing to do!)");
			return;
		}

		// Ask the user, if he really wants to remove the link
		if(IBISMessage.getInstance().showQuestion(getLangString("DiagramLink.RemoveQuestion", new String[] { workflowLinkData.getWorkflowName() }), getLangString("DiagramLink.DialogTitle")) != JOptionPane.YES_OPTION) {
			// Any answer other than yes keeps the link and leaves the surface as it was.
			return;
		}
		
		// Remove the link for the basic diagram element
		workflowLinkDataContainer.removeWorkflowLinkData(workflowLinkData);
		// Does the parent has no workflow links anymore?
		if(!workflowLinkDataContainer.hasWorkflowLinks()) {
			// ... then also the connector and anchor can be removed from the surface
			drawSurface.getModel().remove(workflowLink);
    	 // The connector and anchor are shared by all of the parent's links, so they are removed
    	 // only when the last link is gone.
    	 if(parentDrawElement instanceof WorkflowLinkParentDrawElement) {
					// Remove the link also from the anchored children
					((WorkflowLinkParentDrawElement)parentDrawElement).getAnchoredChildren().removeChild(workflowLink);
				}
		}
		// The parent is updated and repainted even when the connector stays, because its link data
		// changed.
		drawSurface.getModel().update(parentDrawElement);
		drawSurface.repaintDrawElement(parentDrawElement);
	}
}

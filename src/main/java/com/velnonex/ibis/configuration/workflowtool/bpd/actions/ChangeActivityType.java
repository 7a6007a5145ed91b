package com.velnonex.ibis.configuration.workflowtool.bpd.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Task;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableConnectionLineSourceAndTargetEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableDrawElementGroupingEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableRefactorEdit;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Action to change the type of an activity. E.g. convert a task to a subprocess.
 * See BPMN specification for further information about activity types
 * 
 */
public class ChangeActivityType extends AbstractToolsetAction {
	
	/**
	 * Activity types an activity can be converted to
	 */
	public enum To{
		Task, SubProcess, CallActivity
	}
	
	/**
	 * Selects which shape perform() builds; each value also picks the menu label set in the
	 * constructor.
	 */
	private To convertTo;
	
	private DrawSurface drawSurface;
	
	private DrawElement oldDrawElement;
	
	/**
	 * Create a new ChangeActivityType action
	 * 
	 * @param drawSurface
	 * @param activity activity, which type should be changed
	 * @param convertTo new activity type
	 */
	public ChangeActivityType(DrawSurface drawSurface, DrawElement activity, To convertTo){
		super();
		this.drawSurface = drawSurface;
		this.oldDrawElement = activity;
		this.convertTo = convertTo;	
		
		if(convertTo == To.Task)setName(getLangString("BPD.Refactoring.ContextMenu.ChangeActivityType.ToTask"));
		if(convertTo == To.SubProcess) setName(getLangString("BPD.Refactoring.ContextMenu.ChangeActivityType.ToSubProcess"));
		if(convertTo == To.CallActivity) setName(getLangString("BPD.Refactoring.ContextMenu.ChangeActivityType.ToCallActivity"));
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		
		//create undoable edit
		UndoableRefactorEdit undoableRefactorEdit = new UndoableRefactorEdit(this.drawSurface);
		// The old element is recorded before anything is changed, so undo can bring it back in its
		// original state.
		undoableRefactorEdit.addOldDrawElement(this.oldDrawElement);
		
		//get bounds (position, width, height) of the oldDrawElement
		Rectangle oldDrawElementBounds = this.oldDrawElement.getBounds();
		
		//get DrawElementValue of the oldDrawElement
		DrawElementValue oldDrawElementValue = this.oldDrawElement.getDrawElementValue();
		
		DrawElement newDrawElement = null;
		
		if(this.convertTo == To.Task){
			//create new Task with same position and size
			newDrawElement = new Task(new Point(oldDrawElementBounds.x, oldDrawElementBounds.y), oldDrawElementBounds.width, 
					oldDrawElementBounds.height);
		}
		if(this.convertTo == To.SubProcess){
			//create new SubProcess with same position and size
			newDrawElement = new SubProcess(new Point(oldDrawElementBounds.x, oldDrawElementBounds.y), oldDrawElementBounds.width, 
					oldDrawElementBounds.height);
		}
		if(this.convertTo == To.CallActivity){
			//create new CallActivity with same position and size
			newDrawElement = new CallActivity(new Point(oldDrawElementBounds.x, oldDrawElementBounds.y), oldDrawElementBounds.width, 
					oldDrawElementBounds.height);
		}
		
		//get children of the old DrawElement
		ArrayList<DrawElement> oldChildren = null;
		// Only grouped elements can own children. An empty child list leaves oldChildren null,
		// which skips regrouping further down.
		if(oldDrawElement instanceof GroupedDrawElement){			
			List<DrawElement> tmpOldChildren = 
				this.drawSurface.getModel().getChildDrawElements((GroupedDrawElement)oldDrawElement);
			if(!tmpOldChildren.isEmpty()){
				oldChildren = new ArrayList<DrawElement>(tmpOldChildren);
			}
		}
		// Records the children's grouping under the old element now; the same list is passed to
		// keepNewGrouping once they belong to the new element.
		UndoableDrawElementGroupingEdit undoableChildGroupingEdit = new UndoableDrawElementGroupingEdit(this.drawSurface);
		undoableChildGroupingEdit.keepOldGrouping(oldChildren);
		undoableRefactorEdit.addOtherEdit(undoableChildGroupingEdit);
		
		//get parent of the old DrawElement
		GroupedDrawElement parent = this.drawSurface.getModel().getParentDrawElement(oldDrawElement);
		UndoableDrawElementGroupingEdit undoableParentGroupingEdit = new UndoableDrawElementGroupingEdit(this.drawSurface);
		// The grouping edit works on lists, so the single old element is wrapped. Its counterpart,
		// holding the new element, is recorded after regrouping.
		undoableParentGroupingEdit.keepOldGrouping(new ArrayList<DrawElement>(Arrays.asList(this.oldDrawElement)));
		undoableRefactorEdit.addOtherEdit(undoableParentGroupingEdit);
		
		//move the WorkflowLink of the old DrawElement to the new one
		if(this.oldDrawElement instanceof WorkflowLinkParentDrawElement && newDrawElement!=null){
			//get the WorkflowLink
			WorkflowLink workflowLink = 
				((WorkflowLinkParentDrawElement)this.oldDrawElement).getAnchoredChildren().getWorkflowLink(); 
			// The link is moved rather than copied, so the new element owns the same WorkflowLink
			// and the refactor edit can hand it back on undo.
			if(workflowLink!=null){
				//set a new parent drawElement for the WorkflowLink
				workflowLink.setParent(newDrawElement);
				//add the WorkflowLink to the anchored children of the new DrawElement
				((WorkflowLinkParentDrawElement)newDrawElement).getAnchoredChildren().addChild(workflowLink);
				undoableRefactorEdit.addWorkflowLink(workflowLink);
			}
		}
		
		//get all connection lines belonging to the old DrawElement
		List<ConnectionDrawElement> connectionLines = 
			this.drawSurface.getConnectedConnectionLines(this.oldDrawElement);		
		UndoableConnectionLineSourceAndTargetEdit undoableConnectionLineEdit = 
			new UndoableConnectionLineSourceAndTargetEdit(this.drawSurface);
		// Source and target values are captured before the lines are re-pointed below; otherwise
		// undo would restore the new endpoints.
		undoableConnectionLineEdit.keepOldDrawElementValues(connectionLines);
		undoableRefactorEdit.addOtherEdit(undoableConnectionLineEdit);
		
		//set points of source and target, belonging to the lines, to the new DrawElement
		if(connectionLines != null){
			for(ConnectionDrawElement connectionLine : connectionLines){
				// Both checks run, so a line that starts and ends at the old element is moved at
				// both ends.
				if(connectionLine.isSource(this.oldDrawElement)) connectionLine.setAsSource(newDrawElement);
				if(connectionLine.isTarget(this.oldDrawElement)) connectionLine.setAsTarget(newDrawElement);
			}
		}
	
		//remove the old DrawElement
		this.drawSurface.getModel().remove(oldDrawElement);
		
		//set old DrawElementValue to the newDrawElement
		if(newDrawElement!=null){
			// The value, carrying the old element's settings, is set before add(), so the new
			// element enters the model already carrying it.
			newDrawElement.setDrawElementValue(oldDrawElementValue);
		}
		//add the new DrawElement
		this.drawSurface.getModel().add(newDrawElement);
		
		//set the parent and children groupings
		if(oldChildren != null && newDrawElement != null){
			// Children are regrouped only after the new element is in the model.
			for(DrawElement oldChild : oldChildren){
				this.drawSurface.getModel().assignToGroupedDrawElement(oldChild,
						(GroupedDrawElement)newDrawElement);
			}
		}
		if(parent != null){			
			// The old element is released from its parent first, so the new element takes its
			// place there. Layer levels are then recomputed for the changed nesting.
			this.drawSurface.getModel().releaseGroupedDrawElement(oldDrawElement);
			this.drawSurface.getModel().assignToGroupedDrawElement(
					newDrawElement, parent);
			
			this.drawSurface.getLayerHandler().updateLayerLevels();
		}	
	
		// Recorded last, once the new element is placed, grouped and connected.
		undoableRefactorEdit.addNewDrawElement(newDrawElement);
		
		undoableChildGroupingEdit.keepNewGrouping(oldChildren);
		undoableParentGroupingEdit.keepNewGrouping(new ArrayList<DrawElement>(Arrays.asList(newDrawElement)));
			
		undoableConnectionLineEdit.keepNewDrawElementValues(connectionLines);
		
		// The combined edit is published once, after every part holds both old and new state, so
		// one undo reverts the whole conversion.
		ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableRefactorEdit);
	}

}

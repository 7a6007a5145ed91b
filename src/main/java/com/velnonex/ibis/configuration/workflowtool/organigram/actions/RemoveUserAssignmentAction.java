package com.velnonex.ibis.configuration.workflowtool.organigram.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramDrawElementValue;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import javax.swing.JOptionPane;

/**
 * Action for removing the User to a DrawElement.
 *
 */
public class RemoveUserAssignmentAction extends AbstractToolsetAction {

	private DrawSurface drawSurface;

	private DrawElement drawElement;

	private OrganigramDrawElementValue drawElementValue;


	/**
	 * Constructs a new ActionObject
	 *
	 * @param drawSurface the surface to be modified
	 * @param drawElement the draw element to be modified
	 * @param drawElementValue the value through which the user to unset can be retrieved
	 */
	public RemoveUserAssignmentAction(DrawSurface drawSurface, DrawElement drawElement,
			OrganigramDrawElementValue drawElementValue) {
		this.drawSurface = drawSurface;
		this.drawElement = drawElement;
		this.drawElementValue = drawElementValue;
		setName(getLangString("organigram.contextmenu.user.deleteAssignment"));
	}

	/**
	 * Removes the assigned UserName attribute 
	 *
	 * @see AbstractToolsetAction#perform(ActionEvent)
	 */
	public void perform(ActionEvent actionevent) throws VelnonexException
	{
	        int result = IBISMessage.getInstance().showQuestion(getLangString("organigram.user.deleteAssignment.question"));

	        // Only a yes answer continues; any other answer keeps the assignment.
	        if (JOptionPane.YES_OPTION != result) return;


		// The assignment and the display name that AssignUserAction set are both cleared.
		this.drawElementValue.setAssignment(null);
		this.drawElementValue.setName(null);

		// The model is updated before the repaint so the change is drawn.
		this.drawSurface.getModel().update(this.drawElement);

		this.drawSurface.repaintDrawElement(this.drawElement);
	}

}

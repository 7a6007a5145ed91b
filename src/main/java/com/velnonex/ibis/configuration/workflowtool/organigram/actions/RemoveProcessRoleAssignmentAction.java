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
 * Action for removing the Process-Role to a DrawElement.
 *
 */
public class RemoveProcessRoleAssignmentAction extends AbstractToolsetAction {

	private DrawSurface drawSurface;

	private DrawElement drawElement;

	private OrganigramDrawElementValue drawElementValue;


	/**
	 * Constructs a new ActionObject
	 *
	 * @param drawSurface the surface to be modified
	 * @param drawElement the draw element to be modified
	 * @param drawElementValue the value through which the processrole to unset can be retrieved
	 */
	public RemoveProcessRoleAssignmentAction(DrawSurface drawSurface, DrawElement drawElement,
			OrganigramDrawElementValue drawElementValue) {
		this.drawSurface = drawSurface;
		this.drawElement = drawElement;
		this.drawElementValue = drawElementValue;
		setName(getLangString("organigram.contextmenu.processrole.deleteAssignment"));
	}

	/**
	 * Removes the assigned processrole from the drawElementValue().
	 *
	 * @see AbstractToolsetAction#perform(ActionEvent)
	 */
	public void perform(ActionEvent actionevent) throws VelnonexException
	{
	        int result = IBISMessage.getInstance().showQuestion(getLangString("organigram.processrole.deleteAssignment.question"));

	        // Only a yes answer continues; any other answer leaves the element unchanged.
	        if (JOptionPane.YES_OPTION != result) return;


		// Assignment, name and comment are all cleared, so the element shows no leftover role
		// text.
		this.drawElementValue.setAssignment(null);
		this.drawElementValue.setName(null);
		this.drawElementValue.setComment(null);

		// The model is updated before the repaint so the cleared values are drawn.
		this.drawSurface.getModel().update(this.drawElement);

		this.drawSurface.repaintDrawElement(this.drawElement);
	}

}

package com.velnonex.ibis.configuration.workflowtool.organigram.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramDrawElementValue;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * Action for assigning a Process-Role to a DrawElemente.
 *
 */
public class AssignProcessRoleAction extends AbstractToolsetAction {

	private DrawSurface drawSurface;

	private DrawElement drawElement;

	private OrganigramDrawElementValue drawElementValue;


	/**
	 * Constructs a new ActionObject
	 *
	 * @param drawSurface the surface to be modified
	 * @param drawElement the draw element to be modified
	 * @param drawElementValue the value through which the processrole to set can be retrieved
	 */
	public AssignProcessRoleAction(DrawSurface drawSurface, DrawElement drawElement,
			OrganigramDrawElementValue drawElementValue) {
		this.drawSurface = drawSurface;
		this.drawElement = drawElement;
		this.drawElementValue = drawElementValue;
		setName(getLangString("organigram.contextmenu.processrole.assign"));
	}

	/**
	 * Opens an dialog for chosing a processRole and sets the given role
	 * of the drawElementValue().
	 *
	 * @see AbstractToolsetAction#perform(ActionEvent)
	 */
	public void perform(ActionEvent actionevent) throws VelnonexException
	{
		ChooseProcessRoleDialog dialog = new ChooseProcessRoleDialog(this.drawSurface);
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeTo(dialog.getOwner());
		dialog.setVisible(true);

		// Cancelling leaves the element untouched.
		if (dialog.isCanceled()) return;

		String chosenProcessRole = dialog.getChosenProcessRole();

		// The chosen role, which can be null when no roles exist, becomes both the assignment and
		// the default-language display name.
		this.drawElementValue.setAssignment(chosenProcessRole);
		this.drawElementValue.getName().setDefaultLanguageText(chosenProcessRole);


		// The model is updated before the repaint so the redrawn element shows the new assignment
		// and name.
		this.drawSurface.getModel().update(this.drawElement);

		this.drawSurface.repaintDrawElement(this.drawElement);

	}

}

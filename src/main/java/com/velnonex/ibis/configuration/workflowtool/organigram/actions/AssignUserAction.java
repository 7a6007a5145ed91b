package com.velnonex.ibis.configuration.workflowtool.organigram.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramDrawSurface;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * Action for assigning a User to a DrawElemente.
 *
 */
public class AssignUserAction extends AbstractToolsetAction {

    private OrganigramDrawSurface drawSurface;

    private DrawElement drawElement;

    private OrganigramDrawElementValue drawElementValue;


    /**
     * Constructs a new ActionObject
     *
     * @param drawSurface the surface to be modified
     * @param drawElement the draw element to be modified
     * @param drawElementValue the value through which the user to set can be retrieved
     */
    public AssignUserAction(OrganigramDrawSurface drawSurface, DrawElement drawElement,
            OrganigramDrawElementValue drawElementValue) {
        this.drawSurface = drawSurface;
        this.drawElement = drawElement;
        this.drawElementValue = drawElementValue;
        setName(getLangString("organigram.contextmenu.user.assign"));
    }

    /**
     * Opens an dialog for chosing a User and assigns the given User-Entry
     * to the drawElementValue().
     *
     * @see AbstractToolsetAction#perform(ActionEvent)
     */
    public void perform(ActionEvent actionevent) throws VelnonexException
    {
        // The draw element is passed so the dialog's validation can reject a user already assigned
        // to a process role.
        ChooseUserDialog dialog = new ChooseUserDialog(this.drawSurface, this.drawElement);
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getOwner());
        dialog.setVisible(true);

        if (dialog.isCanceled()) return;

        String chosenUserName = dialog.getChosenUserName();
        String chosenFamilyName = dialog.getChosenFamilyName();

        // The assignment stores the login name, while the visible name gets the display name built
        // from first and last name. That display name may be empty when neither attribute is set.
        this.drawElementValue.setAssignment(chosenUserName);
        this.drawElementValue.getName().setDefaultLanguageText(chosenFamilyName);


        // The model is updated before the repaint so the element is redrawn with the new values.
        this.drawSurface.getModel().update(this.drawElement);

        this.drawSurface.repaintDrawElement(this.drawElement);

    }

}

/*
 * Opens the single selected entry for editing. perform passes the selected entry to the subclass's
 * editListEntry, but only when the action is enabled and canEdit holds. canEdit requires a list
 * that has entries and exactly one selected entry.
 */
package com.velnonex.ibis.configuration.ui.list.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * <p>
 * Action to edit a list entry.
 * </p>
 *
 */
public abstract class EditListEntryAction<T> extends AbstractToolsetAction {
        
    private static final ImageIcon ICON = ImageServer.getInstance().getScaledImageIcon(IconConstants.CONTEXT_MENU_EDIT, 16, 16);
    
    public EditListEntryAction() {
        // The label gets an ellipsis added to the localized edit text.
        super(BasePanel.getLangString("Edit") + "...", ICON);
        setAcceleratorKey(KeyStroke.getKeyStroke(10, 0));
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {

        // Edit the list entry selected in the list
        if (isEnabled() && canEdit()) {
                editListEntry(getBaseList().getSelectedEntry());
        }
    }

    public boolean canEdit() {
        if(getBaseList() != null){
            // An empty list or a multiple selection disables editing, so editListEntry never gets
            // an ambiguous entry.
            return getBaseList().getEntryCount() > 0 && getBaseList().getSelectedEntryCount() == 1;
        }
        return false;
    }
    
    public abstract void editListEntry(T entry);
    
    public abstract AbstractBaseList<T> getBaseList();
}

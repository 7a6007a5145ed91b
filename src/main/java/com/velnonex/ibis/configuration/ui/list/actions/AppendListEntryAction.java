/*
 * Swing toolbar action that asks a subclass for a new entry and, when one comes back, appends it
 * to the list's model and selects it. perform does nothing unless the action is enabled and
 * canAppend agrees. A null from createNewListEntry means nothing is appended and the selection
 * stays as it was.
 */
package com.velnonex.ibis.configuration.ui.list.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

/**
 * Action to append list entries
 * @param <T>
 */
public abstract class AppendListEntryAction<T> extends AbstractToolsetAction {
        
    private static final String ICON_DATASOURCE_ADD  = IconConstants.CONTEXT_MENU_NEW;
    
    /**
     * Uses the localized table-add text as the action label.
     */
    public AppendListEntryAction() {
       this(BasePanel.getLangString("IBISTableAdd"));
    }

    public AppendListEntryAction(String name) {
        super(name, ImageServer.getInstance().getScaledImageIcon(ICON_DATASOURCE_ADD, 16, 16));
        // No modifier mask is given, so the bare key code triggers the action.
        setAcceleratorKey(KeyStroke.getKeyStroke(155, 0));
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        // Append new list entry to list
        if (isEnabled() && canAppend()) {
            T entry = createNewListEntry();

            if (entry != null) {
                getBaseList().getListModel().appendEntry(entry);
                // Selection happens only after the append, so the entry is already in the model
                // when it is selected.
                getBaseList().setSelectedEntry(entry, true);
            }
        }
    }
    
    /**
     *
     * @return the new entry, or null if nothing is to be appended
     */
    protected abstract T createNewListEntry() throws VelnonexException;

    /**
     * Hook for subclasses to block appending; the default always allows it.
     */
    public boolean canAppend() {
        return true;
    }

    public abstract AbstractBaseList<T> getBaseList();
}

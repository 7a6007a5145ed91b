/*
 * Deletes the selected list entries once the user confirms. perform shows a yes/no question, using
 * the parent component when one was given. On yes, it calls the deleteEntries hook and then
 * removes the same indices from the model. It then reselects a nearby entry and finally calls
 * deletionDone. The question names the entry when exactly one entry is selected. canPerform
 * requires a list with a non-empty selection.
 */
package com.velnonex.ibis.configuration.ui.list.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * <p>
 * The generic delete entries action.
 * Remove all selected elements from the list and its model
 * after ask the user for delete permission.
 * </p>
 *
 */
public abstract class DeleteListEntriesAction<T> extends AbstractToolsetAction {

    private final KeyStroke deleteEntryKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
    /**
     * Stays null for the constructors that take no component, and then the question is shown
     * without a parent.
     */
    private Component parentComponent;

    public DeleteListEntriesAction() {
        this(BasePanel.getLangString("IBISTableDelete"));
    }

    public DeleteListEntriesAction(Component parentComponent) {
        this(parentComponent, BasePanel.getLangString("IBISTableDelete"));
    }

    public DeleteListEntriesAction(String name) {
        super(name, ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_DELETE_16));
        setAcceleratorKey(deleteEntryKeyStroke);
    }

    public DeleteListEntriesAction(Component parentComponent, String name) {
        super(name, ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_DELETE_16));
        this.parentComponent = parentComponent;
        setAcceleratorKey(deleteEntryKeyStroke);
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {

        int cancel;

        if (null == parentComponent) {
            cancel = IBISMessage.getInstance().showQuestion(getDeleteQuestion());
        } else {
            cancel = IBISMessage.getInstance().showQuestion(parentComponent, getDeleteQuestion());
        }

        if (cancel == JOptionPane.YES_OPTION) {
            // With no selection the index is -1, which is clamped to 0.
            int currentSelection = Math.max(0, getBaseList().getSelectedIndex());
            int idx[] = getBaseList().getSelectedIndices();
            // A VelnonexException from this hook stops perform before anything is removed from the
            // model.
            deleteEntries(idx);
            getBaseList().getListModel().deleteEntries(idx);

            // Keeps the reselected row inside the shrunk list. Example: with 5 entries and row 4
            // selected, deleting row 4 leaves size 4, so 4 > 3 and the row becomes 3.
            if (currentSelection > getBaseList().getListModel().getSize() - 1) {
                currentSelection = Math.max(0, getBaseList().getListModel().getSize() - 1);
            }
            // The old selection is cleared before one entry is selected again.
            getBaseList().getSelectionModel().clearSelection();

            T entry = getBaseList().getListModel().getEntry(currentSelection);
            getBaseList().setSelectedValue(entry, true);
            deletionDone(idx);
        }
    }

    public String getDeleteQuestion() {
        if (getBaseList().getSelectedEntryCount() == 1) {
            // A single selection puts that entry's toString into the localized question.
            return getLangString("IBISListDelete.Entry.Question", new String[]{getBaseList().getSelectedEntry().toString()});
        } else {
            return getLangString("IBISListDelete.Entries.Question");
        }
    }

    @Override
    public boolean canPerform() {
        if (super.canPerform()) {
            return getBaseList() != null && getBaseList().getSelectedIndices().length > 0;
        }
        return false;
    }

    public abstract AbstractBaseList<T> getBaseList();

    /**
     * Hook that runs before the model removal and gets the indices that are about to be removed.
     */
    protected void deleteEntries(int[] idx) throws VelnonexException {
    }

    public void deletionDone(int[] idxs) {
    }
}

/*
 * Selects every entry of a list that a subclass supplies through getBaseList, labelled from the
 * "SelectAll" language key and bound to Ctrl+A. perform acts only when the action is enabled and
 * canSelect finds a list with entries.
 */
package com.velnonex.ibis.configuration.ui.list.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

/**
 * Action to select all entries in the {@link AbstractBaseList}.
 *
 * @param <T>
 *            The type of entries of the {@link AbstractBaseList}.
 */
public abstract class SelectAllEntriesAction<T> extends AbstractToolsetAction {

    /**
     * Default constructor.
     */
    public SelectAllEntriesAction() {
        super(BasePanel.getLangString("SelectAll"));
        setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK));
    }

    @Override
    public void perform(final ActionEvent event) throws VelnonexException {
        // Both checks must pass, because a null list would make the selectAll call throw and an
        // empty list has nothing to select.
        if (isEnabled() && canSelect()) {
            getBaseList().selectAll();
        }
    }

    public boolean canSelect() {
        return getBaseList() != null && getBaseList().getEntryCount() > 0;
    }

    public boolean canUseSelection() {
        // True for any selection mode except single selection, meaning more than one row can be
        // chosen at once; false when no list is supplied.
        return getBaseList() != null && getBaseList().getSelectionModel().getSelectionMode() != ListSelectionModel.SINGLE_SELECTION;
    }

    /**
     * Queried again by each check rather than cached, so a subclass may return a different list
     * over time.
     */
    public abstract AbstractBaseList<T> getBaseList();
}

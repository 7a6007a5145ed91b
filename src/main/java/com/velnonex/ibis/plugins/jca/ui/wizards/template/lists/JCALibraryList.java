/*
 * Defines a list widget holding String entries for JCA libraries. It uses its own model and cell
 * renderer and allows multiple-interval selection. All three entry actions (append, delete and
 * edit) return null.
 */
package com.velnonex.ibis.plugins.jca.ui.wizards.template.lists;

import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.ui.list.actions.AppendListEntryAction;
import com.velnonex.ibis.configuration.ui.list.actions.DeleteListEntriesAction;
import com.velnonex.ibis.configuration.ui.list.actions.EditListEntryAction;

public class JCALibraryList extends AbstractBaseList<String> {

    // Constructor ----------------------------------------------

    public JCALibraryList() {
        super(false, false);
        
        // Model and renderer are set before the selection mode.
        setListModel(new JCALibraryListModel());
        setCellRenderer(new JCALibraryListCellRenderer());
        setMultipleIntervalSelection();
    }
    
    @Override
    public AppendListEntryAction<String> getAppendEntryAction() {
        return null;
    }

    @Override
    public DeleteListEntriesAction<String> getDeleteSelectedEntriesAction() {
        return null;
    }

    @Override
    public EditListEntryAction<String> getEditSelectedEntryAction() {
        return null;
    }
}

/*
 * Shows LDAP user entries as strings in a list backed by an LDAPUserListModel, allowing several
 * separate ranges to be selected, and supplies no append, delete or edit action.
 */
package com.velnonex.ibis.configuration.user.wizards.lists;

import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.ui.list.actions.AppendListEntryAction;
import com.velnonex.ibis.configuration.ui.list.actions.DeleteListEntriesAction;
import com.velnonex.ibis.configuration.ui.list.actions.EditListEntryAction;

public class LDAPUserList extends AbstractBaseList<String> {

    public LDAPUserList(){
        // Multiple-interval selection lets the user pick any combination of entries, not just one
        // contiguous block.
        setMultipleIntervalSelection();
        setListModel(new LDAPUserListModel());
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

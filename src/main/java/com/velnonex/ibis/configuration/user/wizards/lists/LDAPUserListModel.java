/*
 * List model holding plain string entries, reporting String as the entry class.
 */
package com.velnonex.ibis.configuration.user.wizards.lists;

import com.velnonex.ibis.configuration.ui.list.AbstractBaseListModel;

public class LDAPUserListModel extends AbstractBaseListModel<String>{

    @Override
    public Class<String> getEntryClass() {
        return String.class;
    }
}

package com.velnonex.ibis.configuration.utils.db;

import com.velnonex.ibis.configuration.ui.list.AbstractBaseListModel;

/**
 * 
 * 
 * List model for a list of table names (strings)
 *
 */
public class TableListModel extends AbstractBaseListModel<String> {
    public TableListModel() {
        super();
    }

    /**
     * @return the entry class
     */
    @Override
    public Class<String> getEntryClass() {
        // Entries are bare table-name strings.
        return String.class;
    }
}

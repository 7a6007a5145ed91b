/*
 * List model whose entries are plain Strings, reporting String.class as its entry class to the
 * base model.
 */
package com.velnonex.ibis.plugins.jca.ui.wizards.template.lists;

import com.velnonex.ibis.configuration.ui.list.AbstractBaseListModel;

public class JCALibraryListModel extends AbstractBaseListModel<String> {

    @Override
    public Class<String> getEntryClass() {
        return String.class;
    }
}

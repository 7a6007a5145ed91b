package com.velnonex.ibis.configuration.ui.list.buttons;

import com.velnonex.ibis.configuration.ui.list.AbstractBaseListModel;

import javax.swing.AbstractButton;

/**
 * Class encapsulates a ListModel for Entries of Buttons.
 *
 * @param <T> Type of Entries.
 */
public class AbstractButtonListModel<T extends AbstractButton> extends AbstractBaseListModel<T> {

    @Override
    public Class<T> getEntryClass() {
        // Unchecked cast: AbstractButton is reported for every T, not the concrete button
        // subclass.
        return (Class<T>) AbstractButton.class;
    }
}

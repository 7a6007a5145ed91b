/*
 * Adds no behavior of its own: each of the four constructors passes its arguments unchanged to the
 * matching DialogGroupPanel constructor, so title, layout and border-line handling are identical.
 */
package com.velnonex.ibis.configuration.ui.dialog;

import java.awt.LayoutManager;

public class DialogGroupRadioPanel extends DialogGroupPanel {

    public DialogGroupRadioPanel(String title) {
        super(title);
    }


    public DialogGroupRadioPanel(String title, boolean borderLineVisible) {
        super(title, borderLineVisible);
    }


    public DialogGroupRadioPanel(String title, LayoutManager layoutManager) {
        super(title, layoutManager);
    }


    public DialogGroupRadioPanel(String title, LayoutManager layoutManager, boolean borderLineVisible) {
        super(title, layoutManager, borderLineVisible);
    }

}

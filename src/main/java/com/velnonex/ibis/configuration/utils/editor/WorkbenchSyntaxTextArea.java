/*
 * Supplies a syntax text area whose context menu holds the base class's edit actions, split into
 * three groups by separators, and then the folding entries.
 */
package com.velnonex.ibis.configuration.utils.editor;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;

import javax.swing.JPopupMenu;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

/**
 * RTextEditor's no-argument constructor uses this class as its text area.
 */
public class WorkbenchSyntaxTextArea extends RSyntaxTextArea {

    @Override
    protected JPopupMenu createPopupMenu() {
        super.createPopupMenu();
        // build a custom popup from the text area's standard edit actions
        final ISPopupMenu popup = new  ISPopupMenu();
        // Each action is looked up by numeric index, and the order of these calls sets the order
        // of the menu items.
        popup.addOrNotActionMenuItem(getAction(6), true);
        popup.addOrNotActionMenuItem(getAction(4), true);
        popup.addSeparator();

        popup.addOrNotActionMenuItem(getAction(1), true);
        popup.addOrNotActionMenuItem(getAction(0), true);
        popup.addOrNotActionMenuItem(getAction(3), true);
        popup.addOrNotActionMenuItem(getAction(2), true);
        popup.addSeparator();

        popup.addOrNotActionMenuItem(getAction(5), true);

        // append the folding menu items
        appendFoldingMenu(popup);
        return popup;
    }

}

/*
 * Wraps a ChooseAliasPanel in a group panel and exposes only its alias text. The text box is made
 * read-only in the constructor, so a user changes the alias only through the browse dialog, while
 * code presets and reads it with setAliasName and getAliasName.
 */
package com.velnonex.ibis.plugins;

import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;

import java.awt.BorderLayout;

/**
 * Alias selection for one alias type: a group panel holding a {@link ChooseAliasPanel} whose alias
 * can only be set through its browse button.
 */
public class AliasSelectionPanel {

    private final DialogPanel aliasSelectionPanel;
    private final IBISJTextField aliasTextbox;

    public AliasSelectionPanel(String aliasType) {
        aliasSelectionPanel = new DialogGroupPanel("", new BorderLayout(5, 5), false);
        ChooseAliasPanel chooseAliasPanel = new ChooseAliasPanel(aliasType);
        aliasTextbox = chooseAliasPanel.getAliasTextBox();
        aliasTextbox.setEditable(false);
        chooseAliasPanel.getAliasSelection().setEnabled(true);
        // Placed NORTH so the row keeps its preferred height while it stretches across the width
        // of the group panel.
        aliasSelectionPanel.add(chooseAliasPanel, BorderLayout.NORTH);
    }

    public DialogPanel getAliasSelectionPanel() {
        return aliasSelectionPanel;
    }

    public String getAliasName() {
        return aliasTextbox.getText();
    }

    public void setAliasName(String aliasName) {
        aliasTextbox.setText(aliasName);
    }
}

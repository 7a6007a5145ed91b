/*
 * Builds one labelled row whose text field can be filled from a selection dialog. The three public
 * constructors all delegate to the private one, which fixes the dialog filter. A non-null
 * credential type list takes precedence over the alias type, and the no-argument form passes null
 * together with an empty alias type.
 */
package com.velnonex.ibis.plugins;

import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.utils.alias.SelectExistingAliasDialog;
import com.velnonex.ibis.server.data.CredentialType;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * A row with the alias name field and a browse button that picks the alias from the current
 * user's credentials, filtered by an alias type or by credential types (no filter: all aliases).
 */
public class ChooseAliasPanel extends DialogPanel {

    private final IBISJTextField aliasTextBox;
    private final BrowsableTextComponent aliasSelection;

    public ChooseAliasPanel() {
        this(null, "");
    }

    public ChooseAliasPanel(String aliasType) {
        this(null, aliasType);
    }

    public ChooseAliasPanel(List<CredentialType> credentialTypes) {
        this(credentialTypes, "");
    }

    /**
     * The parameters are final because the anonymous action below captures them and reads them
     * every time the button is pressed.
     */
    private ChooseAliasPanel(final List<CredentialType> credentialTypes, final String aliasType) {
        aliasTextBox = IBISComponentFactory.createTextField().withName("Alias");
        aliasSelection = new BrowsableTextComponent(aliasTextBox, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog is given the current field text. Its choice replaces that text only
                // when the dialog was not canceled, so canceling leaves the field as it was.
                SelectExistingAliasDialog dialog = credentialTypes != null
                    ? new SelectExistingAliasDialog(ChooseAliasPanel.this, aliasTextBox.getText(), credentialTypes)
                    : new SelectExistingAliasDialog(ChooseAliasPanel.this, aliasTextBox.getText(), aliasType);
                dialog.setLocationRelativeToOwner();
                dialog.setVisible(true);
                if (!dialog.isCanceled()) {
                    aliasTextBox.setText(dialog.getSelectedAliasName());
                }
            }
        });
        addAsRow("Alias", aliasSelection);
    }

    public IBISJTextField getAliasTextBox() {
        return aliasTextBox;
    }

    /**
     * Handed out so that owners can enable or disable the browse button, as AliasSelectionPanel
     * does.
     */
    public BrowsableTextComponent getAliasSelection() {
        return aliasSelection;
    }
}

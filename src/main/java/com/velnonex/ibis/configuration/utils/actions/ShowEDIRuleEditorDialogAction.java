/*
 * Menu or toolbar action that opens the EDI rule editor as a non-modal dialog, but only when the
 * current user may use one of the EDI adapter plugins.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.edi.ui.dialogs.EDIRuleEditorDialog;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.event.ActionEvent;

/**
 * Opens the EDI rule editor dialog.
 */
public class ShowEDIRuleEditorDialogAction extends AbstractToolsetAction {
    /**
     * Owner component for every dialog this action opens.
     */
    private final Component parent;
    
    public ShowEDIRuleEditorDialogAction(final Component parent) {
        super(BasePanel.getLangString("OpenEDIRuleEditor"));
        this.parent = parent;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.velnonex.ibis.configuration.ui.AbstractToolsetAction#perform(java.awt
     * .event.ActionEvent)
     */
    @Override
    public void perform(final ActionEvent e) throws VelnonexException {
        // Without permission the action does nothing; otherwise each call builds a new dialog, so
        // several editors can be open side by side.
        if (EDIRuleEditorDialog.canAdd()) {
            EDIRuleEditorDialog d = new EDIRuleEditorDialog(parent);
            d.openNonModalDialog();
        }
    }
    
}

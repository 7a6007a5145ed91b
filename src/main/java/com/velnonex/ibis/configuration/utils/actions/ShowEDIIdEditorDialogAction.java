/*
 * Opens the EDI ID editor non-modally. It first downloads the EDI message list and shows only a
 * warning when that list is null or empty.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.edi.id.EDIMessages;
import com.velnonex.ibis.plugins.edi.id.dialogs.EDIIDDialog;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

/**
 * {@link AbstractToolsetAction} to edit EDIID configuration.
 */
public class ShowEDIIdEditorDialogAction extends AbstractToolsetAction {

    private final Component parent;

    public ShowEDIIdEditorDialogAction(Component parent) {
        super(BasePanel.getLangString("OpenEDIIdEditor"));

        this.parent = parent;
    }

    @Override
    public boolean canUseAction() {
        // The action is enabled only when EDIIDDialog.canAdd() also allows it.
        return super.canUseAction() && EDIIDDialog.canAdd();
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        // The download runs on the calling thread each time the action fires, so the editor opens
        // only after it returns. Any exception it throws leaves perform before a dialog is
        // created.
        List<String> ediMessagedList = EDIMessages.getInstance().downloadEDIMessageList();
        if (ediMessagedList == null || ediMessagedList.isEmpty()) {
            // After the "NoEDIID" warning, perform returns without opening the editor.
            IBISMessage.getInstance().showWarning(parent, getLangString("NoEDIID"));
            return;
        }
        // The downloaded list is not passed on; the dialog is built from the parent alone.
        EDIIDDialog dialog = new EDIIDDialog(parent);
        dialog.pack();
        dialog.pack();
        dialog.setModal(false);
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
    }
}

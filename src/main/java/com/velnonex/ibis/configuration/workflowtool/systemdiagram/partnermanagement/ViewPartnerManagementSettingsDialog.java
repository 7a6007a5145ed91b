/*
 * Read-only version of the partner management dialog. It builds the full edit dialog through its
 * parent, puts the five panes into view mode, swaps in its own title, and shows no description.
 * Its only button runs the dialog's cancel action but carries the Ok label, mnemonic and a submit
 * icon.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.PartnerManagementSettings;

import java.awt.Component;

import javax.swing.JComponent;

public class ViewPartnerManagementSettingsDialog extends EditPartnerManagementSettingsDialog {

    public ViewPartnerManagementSettingsDialog(Component owner, PartnerManagementSettings partnerManagementSettings) {
        super(owner, partnerManagementSettings);
        // The panes are fields set up by the parent constructor, so the switch to view mode has to
        // come after super.
        partnersTablePane.setViewMode(true);
        partnerReferencedWorkflowsPane.setViewMode(true);
        partnerProtocolDetailsPane.setViewMode(true);
        referencedTWFsToolPane.setViewMode(true);
        partnerFieldsToolPane.setViewMode(true);
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("SystemDiagram.partnermanagement.view.dialog.title");
    }

    @Override
    protected String getDialogDescription() {
        return null;
    }

    @Override
    protected String getCancelButtonLabelKey() {
        return "Ok";
    }

    @Override
    protected String getCancelButtonLabelMnemonicKey() {
        return "Ok_MNEMONIC";
    }

    @Override
    protected String getCancelButtonImageIconName() {
        return "16x16/colored/submit_16.png";
    }

    @Override
    protected JComponent createButtonPane() {
        cancelAction = new AbstractDialog.CancelAction();
        cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel");
        return new DialogButtonsPanel(cancelButton);
    }

    @Override
    public String getComponentName() {
        return "ViewPartnerManagementSettings";
    }
}

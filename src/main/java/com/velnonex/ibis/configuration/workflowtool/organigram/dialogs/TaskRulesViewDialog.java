/*
 * Shows the task rules dialog read-only by reusing the editing dialog and switching off its
 * editing controls. After the inherited constructor builds the tables and the rule management
 * panel, this constructor turns off edit mode. It then hides and disables both table toolbars,
 * allows only row selection, disables the assigned-rules panel and hides the controls for
 * assigning a rule. The cancel button is relabelled as an Ok button and is the only button in the
 * dialog.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;

import java.awt.Component;

import javax.swing.JComponent;

import org.dom4j.Document;

public class TaskRulesViewDialog extends TaskRulesEditDialog {

    public TaskRulesViewDialog(
            Component parent,
            Document organigram,
            RulesConfiguration rulesConfiguration) {
        super(parent, organigram, rulesConfiguration);

        // These changes run after super returns, so they act on components the parent constructor
        // has already created.
        editMode = false;

        ruleTableDecorator.hideToolBar(true);
        ruleTableDecorator.setDecoratedComponentEnabled(false);
        rulesTable.setColumnSelectionAllowed(false);
        rulesTable.setRowSelectionAllowed(true);

        ruleSetsTableDecorator.hideToolBar(true);
        ruleSetsTableDecorator.setDecoratedComponentEnabled(false);
        ruleSetsTable.setColumnSelectionAllowed(false);
        ruleSetsTable.setRowSelectionAllowed(true);

        ComponentUtils.setEnableComponents(rulesManagementPanel.assignedRulesPanel, false);

        rulesManagementPanel.assignableRulesComboBox.setVisible(false);
        rulesManagementPanel.assignRuleButton.setVisible(false);
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("organigram.task.rules.view.dialog.title");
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
        // Only a cancel action is created, so closing the dialog always goes through the cancel
        // path, whatever the label shows.
        cancelAction = new AbstractDialog.CancelAction();
        cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel");
        return new DialogButtonsPanel(cancelButton);
    }

    @Override
    public String getComponentName() {
        return "ViewTaskRules";
    }
}

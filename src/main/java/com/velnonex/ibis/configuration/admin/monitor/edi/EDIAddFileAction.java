/*
 * Opens a rule editor panel, switches on its publish folder and imports rule files through it when
 * the action fires. perform hands off to appendTableRow, which builds a new panel on every call,
 * so no panel state carries over between runs.
 */
package com.velnonex.ibis.configuration.admin.monitor.edi;

import com.velnonex.ibis.configuration.ruleeditor.RuleEditorPanel;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class EDIAddFileAction extends AbstractToolsetAction {
    private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(IconConstants.EDI_ADD_FOLDER, 16, 16);

    public EDIAddFileAction(String name) {
        super(name, ICON);
        // The inherited accelerator is cleared, so no key stroke is bound to this action.
        removeAcceleratorKey();
    }

    public void appendTableRow() {
        RuleEditorPanel ruleEditorPanel = new RuleEditorPanel(1);
        // The static enable call runs before importRuleFiles, so the import starts with the
        // publish folder already switched on.
        RuleEditorPanel.enablePublishRuleFolder();
        ruleEditorPanel.importRuleFiles();
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        appendTableRow();
    }
}

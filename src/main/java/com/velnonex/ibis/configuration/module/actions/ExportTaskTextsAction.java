/*
 * Toolset action that opens ExportTaskLabelsWizard and shows it, passing a list of module names
 * for the wizard to preselect. The no-argument form passes an empty list, while
 * ImportTaskTextsAction builds a list from its protocol dialog when it asks for a re-export.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.exports.labels.module.ExportTaskLabelsWizard;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public class ExportTaskTextsAction extends AbstractToolsetAction {

    /**
     * Held as passed in and given to each wizard this action creates; never null through the
     * no-argument constructor.
     */
    private final List<String> preselectedModuleNames;

    public ExportTaskTextsAction() {
        this(new ArrayList<String>());
    }

    public ExportTaskTextsAction(List<String> preselectModuleNames) {
        super(BasePanel.getLangString("ExportTaskTexts"));
        this.preselectedModuleNames = preselectModuleNames;
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        ExportTaskLabelsWizard wizard = new ExportTaskLabelsWizard(this.preselectedModuleNames);
        wizard.showWizard();
    }

}

/*
 * Provides the general settings wizard page for technical workflows. In edit, copy and view modes
 * it swaps in TWFGeneralSettingsPanel and syncs the protected-area flag between that panel and the
 * WorkflowDialogModel. In new mode it keeps the base panel and always saves the flag as false.
 */
package com.velnonex.ibis.configuration.wizards.diagrams.twf;

import com.velnonex.ibis.configuration.wizards.diagrams.panels.DiagramGeneralSettingsPanel;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.DiagramGeneralWizardPanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;

public class TWFGeneralSettingsWizardPanel extends DiagramGeneralWizardPanel {
	
	/**
	 * @param workflowModel
	 */
	public TWFGeneralSettingsWizardPanel(WorkflowDialogModel workflowModel) {
		super(workflowModel);
	}
	
	@Override
	protected DiagramGeneralSettingsPanel createGeneralSettingsPanel() {
		// This check must match the ones in prepareGeneralSettings and savePanel, because
		// getTWFGeneralSettingsPanel casts the panel to TWFGeneralSettingsPanel.
		if (isEditMode() || isViewMode()) {
			return new TWFGeneralSettingsPanel();
		}
		return super.createGeneralSettingsPanel();
	}
	
	
    @Override
    protected void prepareGeneralSettings() {
        super.prepareGeneralSettings();
        if (isEditMode() || isViewMode()) {
            // Runs after the base settings have loaded and shows the generation group only when
            // the model has protected areas.
            getTWFGeneralSettingsPanel().setProtectedArea(getWorkflowModel().hasProtectedAreas());
        } 
    }

	@Override
	public void savePanel() {
		super.savePanel();
        if (isEditMode() || isViewMode()) {
            getWorkflowModel().setHasProtectedAreas(getTWFGeneralSettingsPanel().isProtectedArea());
        }  else {
            // New workflows are always saved without protected areas.
            getWorkflowModel().setHasProtectedAreas(false);
        }
	}

    /**
     * @return {@link boolean}
     */
    private boolean isEditMode() {
        // Copy mode counts as edit mode, so copies also use the TWF panel and keep the
        // protected-area flag.
        return getWizard().isModeEdit() || getWizard().isModeCopy();
    }

    /**
     * @return {@link boolean}
     */
    private boolean isViewMode() {
        return getWizard().isModeView();
    }
    
    private TWFGeneralSettingsPanel getTWFGeneralSettingsPanel() {
        return (TWFGeneralSettingsPanel) getGeneralSettingsPanel();
    }
}

/*
 * Wizard for viewing system diagrams; it supplies the view-wizard base with the type name and icon
 * used by the edit and new system diagram classes, its own component name, and no panel after
 * general settings.
 */
package com.velnonex.ibis.configuration.wizards.diagrams.system;

import com.velnonex.ibis.configuration.wizards.diagrams.AbstractViewDiagramWizard;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.AbstractDiagramWizardPanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;

/**
 * This class implements a wizard for viewing system diagrams
 *
 */
public class ViewSystemDiagramWizard extends AbstractViewDiagramWizard
{

	public ViewSystemDiagramWizard(WorkflowDialogModel model)
	{
		super(model);
	}

	@Override
	public String getDiagramTypName()
	{
		// Reuses the edit wizard's localized type name.
		return EditSystemDiagramWizard.DIAGRAM_TYPE_WIZARD;
	}

	@Override
	public String getImageIconPath()
	{
		// Same icon as the edit and new system diagram classes.
		return
			"40x40/colored/leaf_system-diagram_active_40.png";
	}

	@Override
	protected AbstractDiagramWizardPanel getNextPanelAfterGeneralSettingsPanel()
	{
	     return null;
	}

    @Override
    public String getComponentName()
    {
        return "ViewSystemDiagram";
    }
}

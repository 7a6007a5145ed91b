/*
 * Wizard for viewing process map diagrams; it supplies the view-wizard base with the type name and
 * icon used by the edit and new process map classes, its own component name, and no panel after
 * general settings.
 */
package com.velnonex.ibis.configuration.wizards.diagrams.processmap;

import com.velnonex.ibis.configuration.wizards.diagrams.AbstractViewDiagramWizard;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.AbstractDiagramWizardPanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;

/**
 * This class implements a wizard for viewing Process map diagrams
 *
 */
public class ViewProcessMapDiagramWizard extends AbstractViewDiagramWizard
{


	public ViewProcessMapDiagramWizard(WorkflowDialogModel model)
	{
		super(model);
	}

	@Override
	public String getDiagramTypName()
	{
		// Reuses the edit wizard's localized type name.
		return EditProcessMapDiagramWizard.DIAGRAM_TYPE_WIZARD;
	}

	@Override
	public String getImageIconPath()
	{
		// Same icon as the edit and new process map classes.
		return
			"40x40/colored/leaf_process-map_active_40.png";
	}

	@Override
	protected AbstractDiagramWizardPanel getNextPanelAfterGeneralSettingsPanel()
	{
		return null;
	}

	@Override
	public String getComponentName()
	{
		return "ViewProcessMap";
	}
}

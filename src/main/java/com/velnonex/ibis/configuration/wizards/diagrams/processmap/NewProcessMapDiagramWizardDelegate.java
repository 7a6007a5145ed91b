/*
 * Delegate for creating process map diagrams; it gives the base class the same type name and icon
 * as the edit wizard, its own component name, and no extra panel after general settings.
 */
package com.velnonex.ibis.configuration.wizards.diagrams.processmap;

import com.velnonex.ibis.configuration.wizards.diagrams.AbstractNewDiagramWizardDelegate;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.AbstractDiagramWizardPanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;

public class NewProcessMapDiagramWizardDelegate extends AbstractNewDiagramWizardDelegate
{

	public NewProcessMapDiagramWizardDelegate(WorkflowDialogModel model)
	{
		super(model);
	}

	@Override
	public String getDiagramTypName()
	{
		// Shares the edit wizard's localized name so all three process map wizards show one type
		// text.
		return EditProcessMapDiagramWizard.DIAGRAM_TYPE_WIZARD;
	}

	@Override
	public String getImageIconPath()
	{
		return "40x40/colored/leaf_process-map_active_40.png";
	}

	@Override
	protected AbstractDiagramWizardPanel getNextPanelAfterGeneralSettingsPanel()
	{
		return null;
	}

	@Override
	public String getComponentName()
	{
		return "NewProcessMap";
	}
}

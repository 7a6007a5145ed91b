/*
 * Edit wizard for process map diagrams: it fills the shared edit-wizard base with a localized type
 * name, an icon path and a component name, and adds no page after the general settings page. The
 * new and view process map classes reuse its type name constant.
 */
package com.velnonex.ibis.configuration.wizards.diagrams.processmap;

import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.diagrams.AbstractEditDiagramWizard;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.AbstractDiagramWizardPanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;

/**
 * This class implements an edit wizard for Process map diagrams
 * 
 *
 */
public class EditProcessMapDiagramWizard extends AbstractEditDiagramWizard
{

	/**
	 * Resolved once at class load; package-private so the new and view process map classes show
	 * the same text.
	 */
	static final String DIAGRAM_TYPE_WIZARD = BasePanel.getLangString("processmap");

	public EditProcessMapDiagramWizard(WorkflowDialogModel model)
	{
		super(model);
	}
	
	public EditProcessMapDiagramWizard(WizardMode mode, WorkflowDialogModel model)
	{
		super(mode, model);
	}

	@Override
	public String getDiagramTypName()
	{
		return DIAGRAM_TYPE_WIZARD;
	}

	@Override
	public String getImageIconPath()
	{
		return "40x40/colored/leaf_process-map_active_40.png";
	}

	@Override
	protected AbstractDiagramWizardPanel getNextPanelAfterGeneralSettingsPanel()
	{
		// No process-map-specific panel is supplied after the general settings panel.
		return null;
	}

	@Override
	public String getComponentName()
	{
		return "EditProcessMap";
	}
}

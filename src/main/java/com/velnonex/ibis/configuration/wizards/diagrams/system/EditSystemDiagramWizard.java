/*
 * Edit wizard for system diagrams: it fills the shared edit-wizard base with a localized type
 * name, an icon path and a component name, and adds no page after the general settings page. The
 * new and view system diagram classes reuse its type name constant.
 */
package com.velnonex.ibis.configuration.wizards.diagrams.system;

import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.diagrams.AbstractEditDiagramWizard;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.AbstractDiagramWizardPanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;

public class EditSystemDiagramWizard extends AbstractEditDiagramWizard
{

	/**
	 * Resolved once at class load; package-private so the new and view system diagram classes show
	 * the same text.
	 */
	static final String DIAGRAM_TYPE_WIZARD = BasePanel.getLangString("systemdiagram");
	
	public EditSystemDiagramWizard(WorkflowDialogModel model)
	{
		super(model);
	}
	
	public EditSystemDiagramWizard(WizardMode mode, WorkflowDialogModel model)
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
		return
			"40x40/colored/leaf_system-diagram_active_40.png";
	}

	@Override
	protected AbstractDiagramWizardPanel getNextPanelAfterGeneralSettingsPanel()
	{
	  	// No system-diagram-specific panel follows the general settings panel.
	  	return null;
	}

    @Override
    public String getComponentName()
    {
        return "EditSystemDiagram";
    }
}

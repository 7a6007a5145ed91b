/*
 * Wizard page that shows a workflow's metadata properties in a MetadataPanel, loads them from the
 * shared WorkflowDialogModel whenever a mode is prepared, and writes them back into the model's
 * metadata on save. initializePanel must run before any prepareElementsForMode method or
 * savePanel, since those use the panel field it creates. View mode also installs a
 * PropertyViewerRegistry as the panel's editor registry.
 */
package com.velnonex.ibis.configuration.wizards.diagrams.panels;

import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.property.viewer.PropertyViewerRegistry;
import com.velnonex.ibis.configuration.workflowtool.dialogs.MetadataPanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;

/**
 * This class implements the wizard panel for modeling metadata
 *
 */
public class DiagramMetadataWizardPanel extends AbstractDiagramWizardPanel
{

	/**
	 * Identifier returned by getPanelID.
	 */
	static final String PANEL_METADATA = "DiagramMetadataWizardPanel";

	/**
	 * Created in initializePanel and null until then.
	 */
	private MetadataPanel metadataSettingsPanel;

	/**
	 * Constructor
	 *
	 * @param workflowModel model of the workflow
	 */
	public DiagramMetadataWizardPanel(final WorkflowDialogModel workflowModel)
	{
		super(workflowModel);
	}

	@Override
	public String getPanelID()
	{
		return PANEL_METADATA;
	}

	@Override
	public String getTitle()
	{
		return getLangString("WorkflowMetadata");
	}

	@Override
	protected void prepareComponents()
	{
		//So nothing needs to be done here
	}

	@Override
	protected void initializePanel()
	{
		this.metadataSettingsPanel = new MetadataPanel("");
		this.addCentered(this.metadataSettingsPanel);
	}

	@Override
	public void prepareElementsForModeEdit()
	{
		this.setMetaDataFromModel();
	}

	@Override
	public void prepareElementsForModeNew()
	{
		this.setMetaDataFromModel();
	}

	@Override
	public void prepareElementsForModeView()
	{
		this.setMetaDataFromModel();
		// Only view mode replaces the editor registry; edit and new modes keep the MetadataPanel's
		// own registry.
		this.metadataSettingsPanel.setEditorRegistry(new PropertyViewerRegistry());
	}

	private void setMetaDataFromModel()
	{
		this.metadataSettingsPanel.setProperties(this.getWorkflowModel() .getMetadata().getPropertyArray());
	}

	@Override
	public void savePanel()
	{
		// The panel's current properties replace those in the model's metadata.
		this.getWorkflowModel().getMetadata().setProperties(this.metadataSettingsPanel.toMapProperty());
	}

	@Override
	public WizardErrors validatePanel()
	{
		// No checks are made here; the result is always null.
		return null;
	}
}

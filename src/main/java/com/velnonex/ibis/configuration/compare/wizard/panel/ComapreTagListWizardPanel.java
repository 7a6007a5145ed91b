/*
 * Wizard step that lets the user pick a tag from the tag list held in the shared CompareInputData.
 * initializePanel builds a grouped TagInputPanel. prepareElementsForModeNew fills it with the
 * input's tag list and preselects the input's selected tag name. savePanel stores the chosen tag
 * in the wizard model under PROPERTY_KEY_TAG_NAME. The finish button is hidden and the next panel
 * is always the compare panel, so this step can only lead forward into the comparison.
 */
package com.velnonex.ibis.configuration.compare.wizard.panel;

import com.velnonex.ibis.configuration.compare.CompareInputData;
import com.velnonex.ibis.configuration.compare.wizard.ComparisonWizard;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.wizards.exports.panels.TagInputPanel;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class ComapreTagListWizardPanel extends DefaultWizardBasePanel {

	/**
	 * Model key under which savePanel stores the chosen tag name for later panels.
	 */
	public static final String PROPERTY_KEY_TAG_NAME = "selected_tag_name";
	private TagInputPanel tagInputPanel;
	private CompareInputData inputData;

	public ComapreTagListWizardPanel(CompareInputData inputData) {
		this.inputData = inputData;
		setTitle(getTitle());
	}

	@Override
	public String getDescription() {
		// Picks the noun forms for the description by compare type; each helper supplies three
		// forms (singular, plural, capitalised plural) in that order to the same format key, and
		// any other type gives an empty description.
		if("diagramsinfo".equals(inputData.getCompareType())) {
			return getLangString(
					"ComapreTagListWizardPanel.Description",
					getWorkflowDescriptionTypes());
		} else if("modulesinfo".equals(inputData.getCompareType())) {
			return getLangString(
					"ComapreTagListWizardPanel.Description",
					getModuleDescriptionTypes());
		} else if("repositoryinfo".equals(inputData.getCompareType())) {
			return getLangString("ComapreTagListWizardPanel.Description",
					getRepositoryDescriptionTypes());
		}
		
		return "";
	}
	
	protected String[] getWorkflowDescriptionTypes() {
		String[] types = new String[3];
		types[0] = getLangString("WorkflowTagListWizardPanel.Type.Workflow");
		types[1] = getLangString("WorkflowTagListWizardPanel.Type.Workflows");
		types[2] = getLangString("WorkflowTagListWizardPanel.Type.WorkflowsUpper");
		return types;
	}
	
	protected String[] getRepositoryDescriptionTypes() {
		String[] types = new String[3];
		types[0] = getLangString("RepositoryTagListWizardPanel.Type.File");
		types[1] = getLangString("RepositoryTagListWizardPanel.Type.Files");
		types[2] = getLangString("RepositoryTagListWizardPanel.Type.FilesUpper");
		
		return types;
	}
	
	private String[] getModuleDescriptionTypes() {
		String[] types = new String[3];
		types[0] = getLangString("ModuleDeploy.Type.Module");
		types[1] = getLangString("ModuleDeploy.Type.Modules");
		types[2] = getLangString("ModuleDeploy.Type.ModulesUpper");
		return types;
	}

	@Override
	protected void initializePanel() {
		JPanel panel = new JPanel(new BorderLayout(5, 5));

		JPanel tagPanel = createTagPanel();
		if (tagPanel != null) {
			panel.add(tagPanel, BorderLayout.CENTER);
		}

		addCentered(panel);
	}

	protected JPanel createTagPanel() {

		String title = getLangString("ModuleExport.dialog.tagsTitle");
		// Servers with revisions enabled get a different group title.
		if (ServerConfiguration.isRevisionEnabled()) {
			title = getLangString("ModuleExport.dialog.tagsTitle.Revision");
		}

		DialogGroupPanel tagPanel = new DialogGroupPanel(title, new BorderLayout(5, 5));

		tagInputPanel = new TagInputPanel();

		tagPanel.add(tagInputPanel, BorderLayout.CENTER);
		return tagPanel;
	}

	@Override
	public String getTitle() {
		return getLangString("AbstractTagListWizardPanel.Title");
	}
	

	@Override
	public void prepareElementsForModeNew() {
		// Skipped until createTagPanel has created the tag input.
		if (tagInputPanel != null) {
			// With revisions enabled, the list is applied only when it is non-null and has tag
			// names; without revisions, it is applied as is, even when null.
			if (ServerConfiguration.isRevisionEnabled()) {		
				if (isSet(getTagList())) {
					tagInputPanel.setTagList(getTagList());
				}		
			} else {
				tagInputPanel.setTagList(getTagList());
			}
			// Preselects "HEAD" or the selected node's tag for workflow and module compares, as
			// set by the owning wizard; for repository compares, it uses whatever name the input
			// already carried.
			tagInputPanel.getSelectTagTable().setSelectedTagName(getInitialSelectedTagName());
		}
	}

	public TagList getTagList() {
		return inputData.getTagList();
	}

	protected String getInitialSelectedTagName() {
		return inputData.getSelectedTagName();
	}
	
	private boolean isSet(TagList tagList) {
		return (tagList != null && tagList.hasTagNames());
	}

	@Override
	protected void setNextPanel() {
		getSequenceManager().setNext(ComparisonWizard.COMPARE_TAG_LIST_WIZARD_PANEL,
				ComparisonWizard.COMPARE_WIZARD_PANEL);

	}

	@Override
	protected void prepareComponents() {
		getNavigator().getFinishButton().setVisible(false);
	}

	@Override
	public WizardErrors validatePanel() {
		// Returns null, so this step never blocks navigation with errors.
		return null;
	}

	@Override
	public void savePanel() {
		if (tagInputPanel != null) {			
			// Stores the tag name as the TagInputPanel reports it, even if nothing was selected.
			getModel().setProperty(PROPERTY_KEY_TAG_NAME, tagInputPanel.getTagName());
		}
	}
}

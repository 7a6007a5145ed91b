/*
 * Builds the comparison wizard's panel sequence from a CompareInputData whose compare type picks
 * the path. For "repositoryinfo", "diagramsinfo" and "modulesinfo", a tag-selection panel comes
 * first, filled with a tag list and default tag derived from the input's tree nodes or repository
 * objects. "report" skips that panel but still passes the input to the compare panel. Any other
 * type gets a compare panel built without input. The compare panel, its results panel and a
 * deployment summary panel follow in that order. The tag-list builders write the tag list and
 * selected tag name back into the shared input, which the tag panel then reads.
 */
package com.velnonex.ibis.configuration.compare.wizard;

import com.velnonex.ibis.configuration.compare.CompareInputData;
import com.velnonex.ibis.configuration.compare.wizard.panel.ComapreTagListWizardPanel;
import com.velnonex.ibis.configuration.compare.wizard.panel.CompareWizardPanel;
import com.velnonex.ibis.configuration.deploy.wizardpanel.DeploymentSummaryWizardPanel;
import com.velnonex.ibis.configuration.module.ModuleTagTreeNode;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.repository.RepositoryPanel;
import com.velnonex.ibis.configuration.repository.tree.DirectoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeUtil;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.tags.ModuleTagsUtil;
import com.velnonex.ibis.configuration.utils.tags.WorkflowTagsUtil;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.wizards.AbstractShowReportWizard;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.ReportDialog;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTagTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.protocol.WizardProtocol;

import java.awt.Dimension;
import java.io.File;
import java.util.List;

public class ComparisonWizard extends AbstractShowReportWizard {

	public static final String COMPARE_WIZARD_PANEL = "CompareWizardPanel";

	public static final String COMPARE_TAG_LIST_WIZARD_PANEL = "CompareTagListWizardPanel";

	public static final int WIDTH = 950;

	public static final int HEIGHT = 720;

	/**
	 * Shared input handed by reference to the panels; the tag-list builders mutate it, so those
	 * panels see the tag list and selected name set here.
	 */
	CompareInputData inputData = new CompareInputData();

	public ComparisonWizard() {
		super(WizardMode.NEW);
		createWizard();
	}

	public ComparisonWizard(CompareInputData compareInputData) {
		super(WizardMode.NEW);
		// Assigned before createWizard runs so the panel choice reads the caller's compare type
		// instead of the default empty input.
		this.inputData = compareInputData;
		createWizard();
	}

	private void createWizard() {
		String compareType = inputData.getCompareType();
		CompareWizardPanel compareWizardPanel = null;
		// The four types that carry caller input; e.g. "modulesinfo" adds the tag panel and then
		// builds the compare panel with the input, while "report" skips the tag panel.
		if("report".equals(compareType) || "repositoryinfo".equals(compareType)
				|| "diagramsinfo".equals(compareType) ||
				"modulesinfo".equals(compareType)) {
			if(!"report".equals(compareType)) {
				// Added ahead of COMPARE_WIZARD_PANEL so it is the first step; its own
				// setNextPanel leads on to the compare panel.
				addPanel(COMPARE_TAG_LIST_WIZARD_PANEL, getTagListWizardPanel());
			}
			compareWizardPanel = new CompareWizardPanel(inputData);
		} else {
			// Reached for any other type, including a null compare type, because the equals calls
			// are made on the literals.
			compareWizardPanel = new CompareWizardPanel();
		}

		addPanel(COMPARE_WIZARD_PANEL, compareWizardPanel);
		// The results panel is registered under its own component name, so navigation can reach it
		// by that key.
		addPanel(compareWizardPanel.getCompareResultsPanel().getComponentName(), compareWizardPanel.getCompareResultsPanel());
		addPanel("DeploySummary", new DeploymentSummaryWizardPanel());
	}
	
	/**
	 * Returns null for any type other than the three tag types; createWizard only calls it for
	 * those three.
	 */
	protected ComapreTagListWizardPanel getTagListWizardPanel() {
		String compareType = inputData.getCompareType();
		if("diagramsinfo".equals(compareType)) {
			return getWorkflowTagListWizardPanel();
		} else if ("modulesinfo".equals(compareType)) {
			return getModuleTagListWizardPanel();
		} else if("repositoryinfo".equals(compareType)) {
			return getRepositoryTagListWizardPanel();
		}
		return null;
	}

	private ComapreTagListWizardPanel getWorkflowTagListWizardPanel() {
		// Unchecked cast that relies on the tree nodes being workflow nodes whenever the type is
		// "diagramsinfo".
		List<WorkflowTreeNode> wfTreeNode = (List<WorkflowTreeNode>) inputData.getTreeNodes();
		// Defaults to "HEAD"; when the util reports a workflow tag as selected, the first node's
		// tag name is used instead, so that node must then be a WorkflowTagTreeNode.
		String selectedTagName = "HEAD";
		if (WorkflowTagsUtil.isWorkflowTagSelected(wfTreeNode)) {
			selectedTagName = ((WorkflowTagTreeNode) wfTreeNode.get(0)).getTagName();
		}
		TagList tagList = WorkflowTagsUtil.getTagList(wfTreeNode);

		inputData.setSelectedTagName(selectedTagName);
		inputData.setTagList(tagList);
		return new ComapreTagListWizardPanel(inputData);
	}

	private ComapreTagListWizardPanel getModuleTagListWizardPanel() {
		List<ModuleTreeNode> moduleTreeNode = (List<ModuleTreeNode>) inputData.getTreeNodes();
		// Same defaulting as the workflow case: "HEAD" unless a module tag is selected, then the
		// tag name of the first node, cast to ModuleTagTreeNode.
		String selectedTagName = "HEAD";
		if (ModuleTagsUtil.isModuleTagSelected(moduleTreeNode)) {
			selectedTagName = ((ModuleTagTreeNode) moduleTreeNode.get(0)).getTagname();
		}
		TagList tagList = ModuleTagsUtil.getTagList(moduleTreeNode);

		inputData.setSelectedTagName(selectedTagName);
		inputData.setTagList(tagList);
		return new ComapreTagListWizardPanel(inputData);
	}
	
	/**
	 * Unlike the other two builders, this one sets no selected tag name, so the tag panel
	 * preselects whatever name the input already holds.
	 */
	private ComapreTagListWizardPanel getRepositoryTagListWizardPanel() {
		List<RepositoryObject> repositoryObjects = inputData.getRepositoryObjects();
		TagList tagList = null;
		// With no repository objects in the input, the first tree node decides the source: a
		// directory node takes the selected objects from the shared repository panel, while any
		// other node builds the list from the node alone. Every branch reads
		// getTreeNodes().get(0), so the node list needs at least one element.
		if(repositoryObjects == null || repositoryObjects.isEmpty()) {
			if(getTreeNodes().get(0) instanceof DirectoryTreeNode) {
				RepositoryPanel repositoryPanel  = BasePanel.getRepositoryPanel();
				tagList  = RepositoryTreeUtil.getTaglistWithAllAttrsFromRepositoryObjects(repositoryPanel.getSelectedRepositoryObjects(), 
						(RepositoryTreeNode)getTreeNodes().get(0));
			}
			else {
				tagList  = RepositoryTreeUtil.getTaglistWithAllAttrsFromRepositoryObjects((RepositoryTreeNode)getTreeNodes().get(0));
			}
		}
		else {
			tagList  = RepositoryTreeUtil.getTaglistWithAllAttrsFromRepositoryObjects(repositoryObjects, (RepositoryTreeNode)getTreeNodes().get(0));
		}
		inputData.setTagList(tagList);
		return new ComapreTagListWizardPanel(inputData);
	}


	public List<?> getTreeNodes() {
		return inputData.getTreeNodes();
	}

	@Override
	public Dimension getWizardSize() {
		return new Dimension(WIDTH, HEIGHT);
	}

	@Override
	protected File getAffectedReportFile() {
		return null;
	}

	/**
	 * Reads the "Result" property from the wizard model and casts its value to WizardProtocol;
	 * returns null when that property is absent.
	 */
	private WizardProtocol getWizardProtocolReport() {
		IBISProperty reportProperty = getModel().get("Result");
		if (reportProperty != null)	{
			return (WizardProtocol) reportProperty
					.getValue();
		}
		return null;
	}

	/**
	 * The report is queued in ReportDialog before the dialog opens, so the dialog includes it.
	 */
	private void showProtocolReport(WizardProtocol report) {
		ReportDialog.addReport(report);
		ReportDialog.openDialog();
	}


}

/*
 * Builds the file-selection page of the workflow export wizard for the tree nodes the user picked
 * on the server. The page adds a settings group of checkboxes whose presence depends on the
 * selection, and `savePanel` writes each created checkbox's state into the wizard model under the
 * public property keys. `ExportWorkflowWizard` reads those keys when it finishes. The same
 * selection list also drives the description, the file chooser title, the default export file name
 * and the tag list offered by the base panel. The checkboxes exist only after `createSouthPanel`
 * has run, so their values reach the model only if that happens before `savePanel`.
 */
package com.velnonex.ibis.configuration.wizards.exports.workflow;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.wizards.exports.ExportWizardBaseFilePanel;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTagTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;

public class ExportWorkflowFilePanel extends ExportWizardBaseFilePanel {

	/**
	 * Model keys shared with `ExportWorkflowWizard.finishWizard`, which reads them back with its
	 * own defaults when a key was never written.
	 */
	public static final String PROPERTY_KEY_LINKED_DIAGRAMS = "property_linked_diagrams";
	public static final String PROPERTY_KEY_WFC_LINKED_DIAGRAMS = "property_wfc_linked_diagrams";
	public static final String PROPERTY_KEY_UNIT_TESTS = "property_unittests";
	public static final String PROPERTY_INCLUDE_INPUT_OUTPUT_MESSAGE = "property_include_input_output_message";
	
	/**
	 * Each checkbox stays null when its option is not offered for the current selection;
	 * `savePanel` then leaves the matching property unset.
	 */
	private IBISJCheckBox fCkbExportLinkedWFs;
	private IBISJCheckBox fCkbExportWFCLinkedWFs;
	private IBISJCheckBox fCkbExportUnitTests;
	private IBISJCheckBox fCkbIncludeInputOutputMessage;
	
	/**
	 * Selection list as handed in by the caller; the wizard keeps a reference to the same list.
	 */
	private final List<WorkflowTreeNode> fServerWorkflowTreeNodes;
	
	public ExportWorkflowFilePanel(String label, List<WorkflowTreeNode> serverWorkflowTreeNodes) {
		super(label);
		
		fServerWorkflowTreeNodes = serverWorkflowTreeNodes;
	}

	/**
	 * Called from `createSouthPanel`, so the settings group sits at the top of the south panel
	 * built by the base class.
	 */
	protected void addExportSettingsPanel(JPanel backgroundPanel) {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("WorkflowExport.dialog.settingsTitle"));
		if (exportLinkedWorkflows()) {
			fCkbExportLinkedWFs = IBISComponentFactory.createCheckBox(
					getLangString("WorkflowExport.dialog.withLinkedWFs"), false).withName("ExportLinkedWFs");
			panel.addAsRow(fCkbExportLinkedWFs);
		}
		
		// Both tests are identical, so the connector-linked and unit-test options always appear
		// together, whenever at least one selected node is technical.
		if (isTechnicalWorkflowSelected()) {
			fCkbExportWFCLinkedWFs = IBISComponentFactory.createCheckBox(
					getLangString("WorkflowExport.dialog.withWFConnectorWFs"), false).withName("ExportWFCLinkedWFs");
			panel.addAsRow(fCkbExportWFCLinkedWFs);
		}
		if (isTechnicalWorkflowSelected()) {
			fCkbExportUnitTests = IBISComponentFactory.createCheckBox(
					getLangString("WorkflowExport.dialog.withUnitTests"), false).withName("ExportUnitTests");
			panel.addAsRow(fCkbExportUnitTests);
		}
		// Always created and checked by default, matching the wizard's default of true for this
		// property.
		fCkbIncludeInputOutputMessage = IBISComponentFactory.createCheckBox(
				getLangString("WorkflowExport.dialog.includeInputOutputMessage"), true).withName("ExportIncludeInputOutputMessage");
		panel.addAsRow(fCkbIncludeInputOutputMessage);
		
		backgroundPanel.add(panel, BorderLayout.NORTH);
	}

	@Override
	public String getDescription() {
		// The revision-enabled text wins over the tag-based texts, whatever the tag state.
		if (ServerConfiguration.isRevisionEnabled()) {
			return getLangString("WorkflowExport.dialog.description.Revision");
		} else if (isSetTagName()) {
			return getLangString("WorkflowExport.dialog.description");
		} else {
			return getLangString("WorkflowExport.dialog.notags_description");
		}
	}
	
	@Override
	protected String getInitialSelectedTagName() {
		// A tag is preselected only when exactly one node is selected and it is a tag node;
		// otherwise the base class chooses.
		if (fServerWorkflowTreeNodes != null && fServerWorkflowTreeNodes.size() == 1) {
			WorkflowTreeNode selectedTreeNode = fServerWorkflowTreeNodes.get(0);
			if (selectedTreeNode instanceof WorkflowTagTreeNode) {
				return ((WorkflowTagTreeNode)selectedTreeNode).getTagName();
			}
		}
		return super.getInitialSelectedTagName();
	}
	
	@Override
	protected JPanel createSouthPanel() {
		JPanel panel = super.createSouthPanel();
		addExportSettingsPanel(panel);
		return panel;
	}
	
	/**
	 * True for any non-empty selection, whatever folder types the nodes have.
	 */
	private boolean exportLinkedWorkflows() {
		// Technical workflows and the other diagrams alike can have linked diagrams.
		return !fServerWorkflowTreeNodes.isEmpty();
	}	
	
	private boolean isTechnicalWorkflowSelected() {
		for (WorkflowTreeNode serverWorkflowTreeNode : fServerWorkflowTreeNodes) {
			if (isTechnicalWorkflow(serverWorkflowTreeNode)) {
				return true;
			}
		}
		return false;
	}

	private boolean isTechnicalWorkflow(WorkflowTreeNode serverWorkflowTreeNode) {
		// A node counts as technical when its folder type string is exactly "technical".
		return serverWorkflowTreeNode.getFolderType().equals("technical");
	}
	
	@Override
	public void savePanel() {
		super.savePanel();
		// Each null check skips an option that was never shown, so the model keeps no value for
		// it.
		if (fCkbExportLinkedWFs != null) {
			getModel().setProperty(PROPERTY_KEY_LINKED_DIAGRAMS, fCkbExportLinkedWFs.isSelected());
		}
		if (fCkbExportWFCLinkedWFs != null) {
			getModel().setProperty(PROPERTY_KEY_WFC_LINKED_DIAGRAMS, fCkbExportWFCLinkedWFs.isSelected());
		}
		if (fCkbExportUnitTests != null) {	
			getModel().setProperty(PROPERTY_KEY_UNIT_TESTS, fCkbExportUnitTests.isSelected());
		}
		if (fCkbIncludeInputOutputMessage != null) {	
			getModel().setProperty(PROPERTY_INCLUDE_INPUT_OUTPUT_MESSAGE, fCkbIncludeInputOutputMessage.isSelected());
		}
	}
	
	@Override
	protected String getFileChooserTitle() {
		// A specific title is used only for a single workflow or single group node; every other
		// selection gets the plural title.
		if (fServerWorkflowTreeNodes.size() == 1) {
			WorkflowTreeNode serverWorkflowTreeNode = fServerWorkflowTreeNodes.get(0);
			if (serverWorkflowTreeNode.isNodeWithWorkflowData()) {
				return getLangString("WorkflowExportTitle");
			} else if (serverWorkflowTreeNode.isWorkflowGroupFolder()) {
				return getLangString("WorkflowGroupExportTitle");
			}
		}
		return getLangString("WorkflowsExportTitle");
	}

	@Override
	protected String getExportFileName() {
		// The default name is the current time in milliseconds, kept for multiple selections. A
		// single workflow named "Orders" gives "Orders.diagram.zip", a single "technical" type
		// folder gives "technical.diagrams.zip", and the ".zip" suffix is always appended.
		String fileName = String.valueOf(System.currentTimeMillis());
		String fileExtension = ".diagrams";
		if (fServerWorkflowTreeNodes.size() == 1) {
			WorkflowTreeNode serverWorkflowTreeNode = fServerWorkflowTreeNodes.get(0);
			if (serverWorkflowTreeNode.isNodeWithWorkflowData()) {
				fileName = serverWorkflowTreeNode.getWorkflow().getName();
				fileExtension = ".diagram";
			} else if (serverWorkflowTreeNode.isWorkflowGroupFolder()) {
				fileName = serverWorkflowTreeNode.toString();
				fileExtension = ".diagramgroup";
			} else if (serverWorkflowTreeNode.isWorkflowTypeFolder()) {
				fileName =  serverWorkflowTreeNode.getFolderType();
			} else if (serverWorkflowTreeNode.isRootUserOrUsergroupFolder()) {
				fileName =  serverWorkflowTreeNode.getOwnerName();
			}
		}
		return fileName + fileExtension + ".zip";
	}

	@Override
	protected List<String> getTagNames() {
		if (fServerWorkflowTreeNodes == null) {
			return new Vector<String>(0);
		}
		// A single tag node limits the choice to that tag; any other selection asks the server tag
		// list for the first node's owner and the whole selection.
		if (isSingleTagNodeSelected()) {
			return getTagNames(fServerWorkflowTreeNodes.get(0));
		}
		TagList tagList = ServerTaglists.getInstance().getWorkflowTaglist(getUserOrUserGroupName(), getWorkflowTreeNodes());
		if (tagList != null) {
			return tagList.getTagNames();
		}
		return new Vector<String>(0);
	}
	
	/**
	 * A tag node yields its own tag. Any other node collects tags from all descendants depth-first
	 * in child order, keeping duplicates. A non-tag leaf yields an empty list.
	 */
	private List<String> getTagNames(WorkflowTreeNode workflowTreeNode) {
		if (workflowTreeNode instanceof WorkflowTagTreeNode) {
			String tagName = ((WorkflowTagTreeNode)workflowTreeNode).getTagName();
			List<String> tagNames = new Vector<String>(1);
			tagNames.add(tagName);
			return tagNames;
		} else {
			List<String> tagNames = new Vector<String>();
			for (int i = 0; i < workflowTreeNode.getChildCount(); i++) {
				WorkflowTreeNode childNode = (WorkflowTreeNode)workflowTreeNode.getChildAt(i);
				tagNames.addAll(getTagNames(childNode));
			}
			return tagNames;
		}
	}

	@Override
	protected String getUserOrUserGroupName() {
		// Requires at least one selected node and uses the owner of the first one for the whole
		// selection.
		return fServerWorkflowTreeNodes.get(0).getOwnerName();
	}
	
	private boolean isSingleTagNodeSelected() {
		if (isSingleTreeNodeSelected()) {
			WorkflowTreeNode selectedTreeNode = fServerWorkflowTreeNodes.get(0);
			return (selectedTreeNode instanceof WorkflowTagTreeNode)
				? true
				: false;
		}
		return false;
	}
	
	private boolean isSingleTreeNodeSelected() {
		if (isTreeNodeSelected()) {
			return fServerWorkflowTreeNodes.size() == 1;
		}
		return false;
	}
	
	private boolean isTreeNodeSelected() {
		return fServerWorkflowTreeNodes != null && !fServerWorkflowTreeNodes.isEmpty();
	}
	
	@Override
	protected String getTagPanelTitleWithRevision() {
		return getLangString("WorkflowExport.dialog.tagsTitle.Revision");
	}
	
	@Override
	protected String getTagPanelTitle() {
		return getLangString("WorkflowExport.dialog.tagsTitle");
	}

	/**
	 * Returns the same list reference, not a copy; `getTagNames` passes it to the server tag
	 * lookup.
	 */
	public List<WorkflowTreeNode> getWorkflowTreeNodes() {
		return fServerWorkflowTreeNodes;
	}
	
}

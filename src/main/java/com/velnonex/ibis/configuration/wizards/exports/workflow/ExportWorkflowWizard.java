/*
 * Runs the workflow export: the constructor registers one `ExportWorkflowFilePanel` built on the
 * same selection list. `finishWizard` reads the tag, file path and option properties that the
 * panel and its base class left in the model. It derives a name, owner and type from the selection
 * and encodes all options into one "@@@"-separated descriptor string. It then has the blocking
 * client download the export into the chosen file. The wizard size depends on the versioning
 * license and on the first selected node's folder type.
 */
package com.velnonex.ibis.configuration.wizards.exports.workflow;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.wizards.exports.ExportWizard;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowGroupTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Dimension;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ExportWorkflowWizard extends ExportWizard {

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(ExportWorkflowWizard.class);
	
	private static final String CHOOSE_WORKFLOW_FILE_PANEL = "ExportWorkflowFilePanel";
	
	/**
	 * All sizes share a width of 500; the height is 400 with versioning, 290 for technical
	 * selections and 180 otherwise.
	 */
	private static final int WIZARD_WIDTH = 500;
	private static final int VERSION_WIZARD_HEIGHT = 400;
	private static final int TWF_WIZARD_HEIGHT = 290;
	private static final int WIZARD_HEIGHT = 180;

	private final List<WorkflowTreeNode> serverWorkflowTreeNodes;
	
	public ExportWorkflowWizard(List<WorkflowTreeNode> serverWorkflowTreeNodes) {
		this.serverWorkflowTreeNodes = serverWorkflowTreeNodes;
		addPanel(CHOOSE_WORKFLOW_FILE_PANEL, new ExportWorkflowFilePanel(getWizardTitle(), serverWorkflowTreeNodes));
	}
	
	@Override
	protected Dimension getWizardSize() {
		// The versioning license is checked first; the technical case looks only at the first
		// selected node.
		if (CurrentUser.hasVersioningLicensed()) {
			return new Dimension(WIZARD_WIDTH, VERSION_WIZARD_HEIGHT);
		} else if (isTechnicalWorkflow(serverWorkflowTreeNodes)) {
			return new Dimension(WIZARD_WIDTH, TWF_WIZARD_HEIGHT);
		} else {
	        return new Dimension(WIZARD_WIDTH, WIZARD_HEIGHT);
		}
	}

	@Override
	protected String getWizardTitle() {
		return BasePanel.getLangString("WorkflowExport.dialog.title");
	}

	@Override
	protected void finishWizard() {
		// Missing properties default to the empty string; an empty tag name later produces the
		// no-tag marker.
		String exportTagName = getModel().getProperty("property_export_tagname", "");
		boolean exportLinkedDiagrams = getModel().getBoolProperty(ExportWorkflowFilePanel.PROPERTY_KEY_LINKED_DIAGRAMS,false);
		boolean exportWorkflowConnectorLinkedDiagrams = getModel().getBoolProperty(ExportWorkflowFilePanel.PROPERTY_KEY_WFC_LINKED_DIAGRAMS,false);
		String exportFile = getModel().getProperty("property_export_file", "");
		File file = new File(exportFile);
		FileOutputStream fos = null;
		
		try {
			String wfName = null;
			String wfUser = null;
			String wfType = null;
			String wfExportType = null;
			if (serverWorkflowTreeNodes.size() == 1) {
				WorkflowTreeNode serverWorkflowTreeNode = serverWorkflowTreeNodes.get(0);
				if (serverWorkflowTreeNode.isNodeWithWorkflowData()) {
					wfName = serverWorkflowTreeNode.getWorkflow().getName();
					wfUser = serverWorkflowTreeNode.getOwnerName();
					wfType = serverWorkflowTreeNode.getWorkflow().getType();
					wfExportType = "workflow_export";
				} else if (serverWorkflowTreeNode.isWorkflowGroupFolder()) {
					wfName = serverWorkflowTreeNode.getFolderName();
					wfUser = serverWorkflowTreeNode.getOwnerName();
					wfType = serverWorkflowTreeNode.getFolderType();
					wfExportType = "workflow_group_export";
				} else if (serverWorkflowTreeNode.isWorkflowTypeFolder()) {
					wfName = serverWorkflowTreeNode.getFolderType();
					wfUser = serverWorkflowTreeNode.getOwnerName();
					wfType = serverWorkflowTreeNode.getFolderType();
					wfExportType = "workflow_type_export";
				} else if (serverWorkflowTreeNode.isRootUserOrUsergroupFolder()) {
					wfName =  serverWorkflowTreeNode.getOwnerName();
					wfUser =  serverWorkflowTreeNode.getOwnerName();
					wfType =  "";
					wfExportType = "workflow_user_export";
				}
			} else {
				// With several nodes, group folders expand to their direct children and other
				// nodes add their own workflow. For example, A owned by u1 of type t1 plus B owned
				// by u2 of type t2 give name "A@@@B", users "u1|u2" and types "t1|t2".
				List<String> workflowNames = new ArrayList<String>();
				List<String> workflowUsers = new ArrayList<String>();
				List<String> workflowTypes = new ArrayList<String>();
				for (WorkflowTreeNode serverWorkflowTreeNode : serverWorkflowTreeNodes) {
					if (serverWorkflowTreeNode.isWorkflowGroupFolder()) {
						WorkflowGroupTreeNode groupNode = (WorkflowGroupTreeNode)serverWorkflowTreeNode;
						for (int i = 0; i < groupNode.getChildCount(); i++) {
							WorkflowTreeNode childNode = (WorkflowTreeNode)groupNode.getChildAt(i);
							workflowNames.add(childNode.getWorkflow().getName());
							workflowUsers.add(childNode.getOwnerName());
							workflowTypes.add(childNode.getWorkflow().getType());
						}
					} else {
						workflowNames.add(serverWorkflowTreeNode.getWorkflow().getName());
						workflowUsers.add(serverWorkflowTreeNode.getOwnerName());
						workflowTypes.add(serverWorkflowTreeNode.getWorkflow().getType());
					}
				}
				wfName = StringUtil.implode("@@@", workflowNames);
				wfUser = StringUtil.implode("|", workflowUsers);
				wfType = StringUtil.implode("|", workflowTypes);
				wfExportType = "workflow_export";
			}
			// Neither option gives `@@@NO_LINKED_EXPORT`, both give `@@@EXPORT_LINK_AND_WFC_WFS`,
			// only linked gives `@@@EXPORT_LINK_WFS`, and only connector-linked gives
			// `@@@EXPORT_WFC_WFS`.
			String linkedWFsAndWFConnectorWFsTypeIdentifier = "@@@NO_LINKED_EXPORT";
			if (exportLinkedDiagrams || exportWorkflowConnectorLinkedDiagrams) {
				if (exportLinkedDiagrams && exportWorkflowConnectorLinkedDiagrams) {
					linkedWFsAndWFConnectorWFsTypeIdentifier = "@@@EXPORT_LINK_AND_WFC_WFS";
				} else {
					linkedWFsAndWFConnectorWFsTypeIdentifier = "@@@EXPORT_WFC_WFS";
					if (exportLinkedDiagrams) {
						linkedWFsAndWFConnectorWFsTypeIdentifier = "@@@EXPORT_LINK_WFS";
					}
				}
			}
			
			String exportTagIdentifier = "@@@NO_EXPORT_TAG";
			// An empty tag or "HEAD" means no tag; tag "release1" gives "@@@EXPORT_TAG_release1".
			if (StringUtil.isSet(exportTagName) && ! exportTagName.equals("HEAD")) {
				exportTagIdentifier = "@@@EXPORT_TAG_" + exportTagName;
			}
			
			// The repository marker is always sent; the unit-test marker is appended only when
			// that property is true.
			String exportRepositoryReferencesIdentified = "@@@EXPORT_REPOSITORY";
			if (getModel().getBoolProperty(ExportWorkflowFilePanel.PROPERTY_KEY_UNIT_TESTS)) {
				exportRepositoryReferencesIdentified += "@@@EXPORT_UNITTESTS_REPOSITORY";
			}
			
			// Defaults to true, so an absent property includes the messages and adds nothing to
			// the descriptor.
			String excludeInputOutputMessage = getModel().getBoolProperty(ExportWorkflowFilePanel.PROPERTY_INCLUDE_INPUT_OUTPUT_MESSAGE, true)
					? "" 
					: "@@@EXCLUDE_INPUT_OUTPUT_MESSAGE";
			
			// The file is opened before the download; failure to open it ends up in the
			// permission-denied error message.
			fos = new FileOutputStream(file);
			// With no options set, one workflow of owner u1 and type t1 gives
			// "workflow_export@@@u1@@@t1@@@NO_LINKED_EXPORT@@@NO_EXPORT_TAG@@@EXPORT_REPOSITORY".
			String fileType = wfExportType 
				+ "@@@" + wfUser
				+ "@@@" + wfType
				+ linkedWFsAndWFConnectorWFsTypeIdentifier
				+ exportTagIdentifier
				+ exportRepositoryReferencesIdentified
				+ excludeInputOutputMessage;
			// The name argument carries the workflow name(s) and the client UID joined by "###";
			// the downloaded data is written into the open file stream.
			IBISClient.getBlockingInstance().downloadFile(CurrentUser.getName(), wfName + "###" + CurrentUser.getClientUID(), fileType, fos);
		} catch(FileNotFoundException fnfe) {
			Tracer.error("Could not export the workflow from the server.", fnfe);
			IBISMessage.getInstance().showErrorByKey("InternalErrorWFExportPermissionDenied");
		} catch(VelnonexException e) {
			Tracer.error("Could not export the workflow from the server.", e);
			IBISMessage.getInstance().showErrorByKey("InternalErrorWFExport", e);
		} finally {
			// Runs on every path, including after either caught error, so the stream is handed to
			// the close helper even when the download failed.
			IBISPluginStreamUtils.close(fos);
		}
	}

	/**
	 * Only the first node's folder type is consulted; a null or empty list counts as
	 * non-technical.
	 */
	private boolean isTechnicalWorkflow(List<WorkflowTreeNode> serverWorkflowTreeNodes) {
		if (serverWorkflowTreeNodes != null && ! serverWorkflowTreeNodes.isEmpty()) {
			return serverWorkflowTreeNodes.get(0).getFolderType().equals("technical");
		}
		return false;
	}

	@Override
	public String getComponentName() {
		return "DiagramExport";
	}
	
}

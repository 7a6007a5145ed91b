/*
 * A folder node for one diagram type under a user or group. Its folder type string, such as "bpd",
 * maps to a localized folder name that also serves as toString, and the untranslated type is what
 * gets persisted. The static isWorkflowTypeName tells whether a translated name equals one of the
 * type folder names or the local-diagrams folder name.
 */
package com.velnonex.ibis.configuration.workflowtool.trees;

import com.velnonex.ibis.configuration.ui.PersistablePathEnabledTreeNode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.StringUtil;

/**
 * This class represents a Workflow Type Node (Organigram,....)
 *
 */
public class WorkflowTypeTreeNode extends WorkflowTreeNode implements PersistablePathEnabledTreeNode {

	/**
	 * Language keys resolved through BasePanel.getLangString. The renderer compares the
	 * translation of DIRNAME_LOCAL_DIAGRAMS with a folder's text to make that folder bold.
	 */
	public static String DIRNAME_LOCAL_DIAGRAMS = "WorkingDirectory";
	public static String DIRNAME_TECHNICAL_WORKFLOWS = "TechnicalDirectory";
	public static String DIRNAME_ORGANIGRAMS = "OrganigramDirectory";
	public static String DIRNAME_SYSTEMDIAGRAMS = "SystemDiagramDirectory";
	public static String DIRNAME_RESOURCEDIAGRAMS = "ConstraintsDiagramDirectory";
	public static String DIRNAME_BPD = "BPDDirectory";
	public static String DIRNAME_PROCESSMAPS = "ProcessMapDirectory";

	public WorkflowTypeTreeNode(String user,
								String userGroup,
								String folderType) {
		// These fields are inherited from WorkflowTreeNode.
		this.myUser = user;
		this.myUserGroup = userGroup;
		this.myFolderType = folderType;
	}

	@Override
	public boolean isWorkflowTypeFolder() {
		return true;
	}

	/**
	 * Checks the given name against the translations of all seven keys. For example, the
	 * translation of BPDDirectory returns true.
	 */
	public static boolean isWorkflowTypeName(String translatedTypeName) {
		String[] invalidGroupNames = new String[] {
				BasePanel.getLangString(DIRNAME_LOCAL_DIAGRAMS),
				BasePanel.getLangString(DIRNAME_TECHNICAL_WORKFLOWS),
				BasePanel.getLangString(DIRNAME_ORGANIGRAMS),
				BasePanel.getLangString(DIRNAME_SYSTEMDIAGRAMS),
				BasePanel.getLangString(DIRNAME_RESOURCEDIAGRAMS),
				BasePanel.getLangString(DIRNAME_BPD),
				BasePanel.getLangString(DIRNAME_PROCESSMAPS)
		};
		return StringUtil.contains(translatedTypeName, invalidGroupNames);
	}

	@Override
	public String getFolderName() {
		// myFolderType must not be null here. An unmapped type such as foo returns "Unknown
		// type:foo", and the local-diagrams key has no mapping in this method.
		if (myFolderType.equals("processmap")) {
			return BasePanel.getLangString(DIRNAME_PROCESSMAPS);
		} else if (myFolderType.equals("bpd")) {
			return BasePanel.getLangString(DIRNAME_BPD);
		} else if (myFolderType.equals("organigram")) {
			return BasePanel.getLangString(DIRNAME_ORGANIGRAMS);
		} else if (myFolderType.equals("systemdiagram")) {
			return BasePanel.getLangString(DIRNAME_SYSTEMDIAGRAMS);
		} else if (myFolderType.equals("constraintsdiagram")) {
			return BasePanel.getLangString(DIRNAME_RESOURCEDIAGRAMS);
		} else if (myFolderType.equals("technical")) {
			return BasePanel.getLangString(DIRNAME_TECHNICAL_WORKFLOWS);
		} else {
			return "Unknown type:" + myFolderType;
		}
	}

	@Override
	public String getPersistablePathValue() {
		// Stores the untranslated type, so the persisted path does not depend on the current
		// language.
		return myFolderType;
	}

	@Override
	public String toString() {
		// The node label is the localized folder name, which is also the text the renderer
		// compares.
		return getFolderName();
	}

}

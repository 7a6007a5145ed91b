/*
 * Event payload for a renamed diagram group: the user, user group, folder type, and old and new
 * group names. All values are set once in the constructor and only read back through getters. The
 * owner is not stored but derived on demand.
 */
package com.velnonex.ibis.configuration.workflowtool;

import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;

public class DiagramGroupRenamedEvent {

	private String user;
	private String userGroup;
	private String folderType;
	private String oldDiagramGroupName;
	private String newDiagramGroupName;

	public DiagramGroupRenamedEvent(String aUser, String aUserGroup, String aFolderType,
			String anOldDiagramGroupName, String aNewDiagramGroupName) {
		user = aUser;
		userGroup = aUserGroup;
		folderType = aFolderType;
		oldDiagramGroupName = anOldDiagramGroupName;
		newDiagramGroupName = aNewDiagramGroupName;
	}

	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @return the userGroup
	 */
	public String getUserGroup() {
		return userGroup;
	}

	/**
	 * @return the diagram group owner
	 */
	public WorkflowAndModuleOwner getOwner() {
		// Each call asks WorkflowAndModuleOwner.getOwner again with the stored user and userGroup,
		// so the result is whatever that lookup gives at call time.
		return WorkflowAndModuleOwner.getOwner(user, userGroup);
	}

	/**
	 *
	 * @return the folder type
	 */
	public String getFolderType() {
		return folderType;
	}

	/**
	 * @return the oldDiagramGroupName
	 */
	public String getOldDiagramGroupName() {
		return oldDiagramGroupName;
	}

	/**
	 * @return the newDiagramGroupName
	 */
	public String getNewDiagramGroupName() {
		return newDiagramGroupName;
	}

}

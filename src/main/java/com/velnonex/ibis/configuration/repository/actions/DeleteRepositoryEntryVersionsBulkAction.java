/*
 * Base for table row actions that trim old versions of the selected repository objects; subclasses
 * supply the objects and their tree node. Both canPerform and perform ask the server for each
 * object's version count and keep only objects with more than two versions. Each kept object is
 * mapped to the active tag name of the selected node. perform passes that map to
 * RepositoryBulkDeleter with no tree.
 */
package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeUtil;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.KeyStroke;

/**
 * Action that bulk deletes old versions of the selected repository objects.
 */
public abstract class DeleteRepositoryEntryVersionsBulkAction extends DeleteRowsAction {
	/**
	 * Message key shown when the version lookup for an object fails.
	 */
	public static final String NO_REPOSITORY_FILES_SELECTED = "Repository.files.selected.nothing";

	public DeleteRepositoryEntryVersionsBulkAction() {
		super(BasePanel.getLangString("Repository.DeleteEntry.Versions.ContextMenu"));
	}

	/**
	 * Ignores the given keystroke instead of applying it.
	 */
	@Override
	protected void setAcceleratorKey(KeyStroke keyStroke) {
	}

	protected abstract List<RepositoryObject> getRepositoryObjects();

	@Override
	public boolean canPerform() {
		if (super.canPerform()) {
			return canDeleteRepositoryObjects();
		}
		return false;
	}

	@Override
	public void perform(final ActionEvent event) throws VelnonexException {
		// There is no emptiness check here. canPerform returned true only when at least one object
		// qualified, but the counts are fetched again and may differ by now.
		Map<RepositoryObject, String> repositoryObjectsToDelete = getEligibleFilesForDeletion();

		RepositoryBulkDeleter bulkDeleter = new RepositoryBulkDeleter();
		bulkDeleter.createDialogAndDeleteRepositoryFilesInBulk(repositoryObjectsToDelete, null);
	}

	private Map<RepositoryObject, String> getEligibleFilesForDeletion() {
		List<RepositoryObject> repositorySelectedObjects = getRepositoryObjects();

		Map<RepositoryObject, String> repositoryObjectsToDelete = new HashMap<>();
		RepositoryClient client = new RepositoryClient(IBISClient.getBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
		for (RepositoryObject repositoryObject : repositorySelectedObjects) {
			try {
				// More than two versions are required: three qualifies, two does not. A failed
				// lookup shows an information message for that object, and the loop continues with
				// the next one.
				if (client.getObjectVersions(repositoryObject.getPath()).size() > 2) {
					repositoryObjectsToDelete.put(repositoryObject, RepositoryTreeUtil.getTaglistWithAllAttrsFromRepositoryObjects(getSelectedRepositoryTreeNode()).getActiveTagName());

				}
			} catch (VelnonexException e) {
				IBISMessage.getInstance().showInformation(getLangString(NO_REPOSITORY_FILES_SELECTED));
			}
		}
		return repositoryObjectsToDelete;
	}

	/**
	 * Enablement runs the full server lookup of getEligibleFilesForDeletion, including its
	 * messages on failure. The rights checks then look only at the qualifying objects, not at the
	 * whole selection.
	 */
	private boolean canDeleteRepositoryObjects() {
		List<RepositoryObject> repositoryObjectsToDelete = new ArrayList<>(getEligibleFilesForDeletion().keySet());
		if (repositoryObjectsToDelete.isEmpty()) {
			return false;
		} else if (containsBpmRule(repositoryObjectsToDelete)) {
			return userHasRightToDeleteBpmRule();
		} else {
			return userHasRightToDeleteRepositoryObject(getSelectedRepositoryTreeNode());
		}
	}

	public abstract RepositoryTreeNode getSelectedRepositoryTreeNode();
}

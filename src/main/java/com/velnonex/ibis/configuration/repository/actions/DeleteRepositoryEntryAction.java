/*
 * Base for table row actions that delete whole repository objects; subclasses supply the selected
 * objects and the tree node they belong to. canPerform enables the action only for a non-empty
 * selection the user may delete, and deleteRows removes each object on the server.
 */
package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

public abstract class DeleteRepositoryEntryAction extends DeleteRowsAction {

	private static final IBISTracer TRACER = IBISTracer.getTracer(DeleteRepositoryEntryAction.class);

	public DeleteRepositoryEntryAction() {
		super(BasePanel.getLangString("Repository.DeleteEntry.ContextMenu"));
	}

	/**
	 * Read separately by canPerform, getDeleteQuestion and deleteRows; deleteRows acts on the list
	 * returned at delete time, not on the row indices it is given.
	 */
	protected abstract List<RepositoryObject> getRepositoryObjects();

	@Override
	public boolean canPerform() {
		if(super.canPerform()) {
			return canDeleteRepositoryObjects();
		}
		return false;
	}

	@Override
	protected String getDeleteQuestion() {
		// Exactly one object gives the singular question; any other count, including zero, gives
		// the plural one.
		if (getRepositoryObjects().size() == 1)
			return BasePanel.getLangString("Repository.DeleteEntries.question.single");
		else
			return BasePanel.getLangString("Repository.DeleteEntries.question.multiple");
	}

	@Override
	protected void deleteRows(final int[] idx) throws VelnonexException {
		RepositoryClient client = new RepositoryClient(IBISClient.getBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
		List<RepositoryObject> repositoryObjectsToDelete = getRepositoryObjects();
		// A failing object is logged and reported, and the loop goes on with the remaining
		// objects, so one error does not stop the others from being deleted.
		for (RepositoryObject repositoryObject : repositoryObjectsToDelete) {
			try {
				client.deleteObject(repositoryObject.getPath());
			} catch (VelnonexException ex) {
				TRACER.error("Could not delete the repository object: " + repositoryObject, ex);
				IBISMessage.getInstance().showError(ex);
			}
		}
	}

	private boolean canDeleteRepositoryObjects() {
		List<RepositoryObject> repositoryObjects = getRepositoryObjects();
		// A null or empty selection disables the action. If any object is a BPM rule, only the
		// inherited rule-deletion right decides; otherwise the right on the selected tree node
		// decides.
		if(repositoryObjects != null && !repositoryObjects.isEmpty()) {
			if(containsBpmRule(repositoryObjects)) {
				return userHasRightToDeleteBpmRule();
			} else {
				return userHasRightToDeleteRepositoryObject(getSelectedRepositoryTreeNode());
			}
		}
		return false;
	}

	public abstract RepositoryTreeNode getSelectedRepositoryTreeNode();

}

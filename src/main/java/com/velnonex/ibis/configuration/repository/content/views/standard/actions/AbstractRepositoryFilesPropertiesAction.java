/*
 * Opens a properties dialog for a set of repository objects and writes back what the user changed.
 * If the user can write, perform marks the objects in use while the dialog is open. After the
 * dialog closes, it copies any changed MIME type, encoding, description and anonymous-read flag
 * from the dialog into each object. It sends only the changed objects to the repository server and
 * reports each one to the filter table, then requests pending events. Subclasses supply the
 * objects, the directory path, the write permission and the table.
 */
package com.velnonex.ibis.configuration.repository.content.views.standard.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.RepositoryUtils;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterTable;
import com.velnonex.ibis.configuration.repository.content.views.standard.dialogs.RepositoryFilesEditDialog;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ActionEvent;
import java.util.List;

public abstract class AbstractRepositoryFilesPropertiesAction extends AbstractToolsetAction {

	public AbstractRepositoryFilesPropertiesAction() {
		super(BasePanel.getLangString("Repository.Properties.dialog.action"));
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		// One blocking client, for the current user and group, serves every update made in this
		// call.
		RepositoryClient client = new RepositoryClient(IBISClient.getBlockingInstance(),
                CurrentUser.getName(),
                CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
		List<RepositoryObject> objs = getRepositoryObjects();
		try{
			// Objects are flagged in use only when the user may write; the finally block clears
			// the same flag on every exit, including cancel and exceptions.
			if (hasWritePermission()){
				RepositoryUtils.setInUse(objs, true);
			}

			// The anonymous subclass gives the dialog this action's directory path, its permission
			// and a fixed component name.
			RepositoryFilesEditDialog dialog = new RepositoryFilesEditDialog(BasePanel.myIBISConfigurationSuite){
				@Override
				public String getRepositoryPath() {
					return getDirectoryRepositoryPath();
				}
				
				@Override
				public boolean hasWritePermissions() {
					return hasWritePermission();
				}
				
				@Override
				public String getComponentName() {
					return "RepositoryFilesEdit";
				}
			};
			dialog.setRepositoryObjects(objs);
			dialog.pack();
			dialog.pack();
			dialog.setLocationRelativeToOwner();
			dialog.setVisible(true);
			// Cancel leaves the objects untouched and sends nothing; the finally block still
			// releases them.
			if (dialog.isCanceled()){
				return;
			}
			
			for (RepositoryObject repObj : objs){
				// shouldUpdateRepositoryObject changes the object in place and reports whether
				// anything changed, so only objects with a real change are sent and passed to the
				// table.
				if (shouldUpdateRepositoryObject(repObj, dialog)){
					client.updateObject(repObj);
					
					getRepositoryFilterTable().repositoryObjectChanged(repObj);
				}
			}
			// Requests pending server events immediately, once all updates have been sent.
			IBISEventWorkerThread.getInstance().getEventsImmediately();
		}
		finally {
			if (hasWritePermission()){
				RepositoryUtils.setInUse(objs, false);
			}
		}
	}
	
	public abstract boolean hasWritePermission();
	
	public abstract List<RepositoryObject> getRepositoryObjects();

	public abstract String getDirectoryRepositoryPath();

	public abstract AbstractRepositoryFilterTable getRepositoryFilterTable();
	
	@Override
	public boolean canPerform() {
		if (!super.canPerform()){
			return false;
		}
		// The action is unavailable when getRepositoryObjects returns an empty list, even if the
		// base checks pass.
		return !getRepositoryObjects().isEmpty();
	}
	
	private boolean shouldUpdateRepositoryObject(RepositoryObject repositoryObject,
			RepositoryFilesEditDialog dialog) {
		// All four checks run one after another without stopping early, so every changed property
		// is copied; the result tells whether at least one was.
		boolean changed = false;
		if (hasMimeTypeChanged(repositoryObject, dialog.getMIMEType())) {
			repositoryObject.setContentType(dialog.getMIMEType());
			changed = true;
		}
		if (hasContentEncodingChanged(repositoryObject, dialog.getEncoding())){
			repositoryObject.setContentEncoding(dialog.getEncoding());
			changed = true;
		}
		if (hasDescriptionChanged(repositoryObject, dialog.getComment())){
			repositoryObject.setDescription(dialog.getComment());
			changed = true;
		}
		if (hasAnonymousReadableChanged(repositoryObject, dialog.isAnonymousReadable())){
			repositoryObject.setAnonymousReadable(dialog.isAnonymousReadable());
			changed = true;
		}
		return changed;
	}

	private boolean hasAnonymousReadableChanged(RepositoryObject repositoryObject, boolean anonymousReadable) {
		return repositoryObject.isAnonymousReadable() != anonymousReadable;
	}

	private boolean hasDescriptionChanged(RepositoryObject repositoryObject, String comment) {
		String oldComment = repositoryObject.getDescription();
		if (StringUtil.isNotSet(oldComment)){
			oldComment = "";
		}
		// A missing old value compares as "", and case is ignored, so null to "" is no change, and
		// "Draft" to "draft" is no change either and is not sent.
		return !oldComment.equalsIgnoreCase(comment);
	}

	private boolean hasContentEncodingChanged(RepositoryObject repositoryObject, String encoding) {
		String oldEncoding = repositoryObject.getContentEncoding();
		// Same rule as for the description: a missing old encoding counts as "", so "utf-8"
		// against "UTF-8" is no change.
		if (StringUtil.isNotSet(oldEncoding)){
			oldEncoding = "";
		}
		return !oldEncoding.equalsIgnoreCase(encoding);
	}

	private boolean hasMimeTypeChanged(RepositoryObject repositoryObject, String mimeType) {
		// A missing old MIME type also counts as "", and a difference in case alone is not treated
		// as a change.
		String oldMimeType = repositoryObject.getContentType();
		if (StringUtil.isNotSet(oldMimeType)){
			oldMimeType = "";
		}
		return !oldMimeType.equalsIgnoreCase(mimeType);
	}

}

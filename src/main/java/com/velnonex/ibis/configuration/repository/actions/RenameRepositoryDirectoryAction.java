/*
 * Offers a context-menu action that renames the one repository directory selected in a tree.
 * canRename decides whether the selected node may be renamed, and perform runs only if the action
 * is enabled and canRename holds. perform then opens a rename dialog whose validation asks the
 * server, through a non-blocking client, whether the parent already has a child with the new name.
 * Once the user confirms, a blocking client renames the directory and pending events are fetched
 * at once. Failures in either step are traced and shown to the user instead of being thrown.
 */
package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTree;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeUtil;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.dialogs.AbstractRenameDialog;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.List;

public class RenameRepositoryDirectoryAction extends AbstractToolsetAction {
	
	private static final IBISTracer TRACER = IBISTracer.getTracer(RenameRepositoryDirectoryAction.class);
	/**
	 * The tree supplies the selection and is the owner component for the rename dialog and for
	 * error messages.
	 */
	private final RepositoryTree repositoryTree;
	
	public RenameRepositoryDirectoryAction(RepositoryTree repositoryTree) {
		super(BasePanel.getLangString("Repository.RenameDirectory.ContextMenu"));
		this.repositoryTree = repositoryTree;
	}

	private RepositoryTree getRepositoryTree() {
		return repositoryTree;
	}
	
	@Override
	public void perform(ActionEvent e) throws VelnonexException {	
		// Calling perform while the action is disabled does nothing.
		if(!isEnabled()) {
			return;
		}
		
		if (canRename()) {  
			
			// get the selected node
			RepositoryTreeNode node = getRepositoryTree().getSelectedNode();
			
			// create the rename dialog
			AbstractRenameDialog dialog = new AbstractRenameDialog(getRepositoryTree(), node.toString()) {
				
				protected String getDialogDescription() {
					return getLangString("Repository.RenameDirectory.dialog.description");				
				}
				
				protected String getDialogTitle() {
					return getLangString("Repository.RenameDirectory.dialog.title");	
				}
				
				// The base checks run first. Returning false rejects the entered name, either for
				// a name clash or for a server error.
				protected boolean validateDialog() {
					if(!super.validateDialog()) return false;
					
					try{
						RepositoryClient client = new RepositoryClient(IBISClient.getNonBlockingInstance(), 
																	   CurrentUser.getName(), 
																	   CurrentUser.getClientUID(), 
																	   CurrentUser.getUsedAdditionalUserGroup());
						// The clash check uses the parent of the node selected at validation time,
						// so renaming a directory under parent P to "x" asks whether P already
						// holds a child called "x".
						RepositoryTreeNode parentRepositoryTreeNode = (RepositoryTreeNode)getRepositoryTree().getSelectedNode().getParent();
						
						// check if a directory with the same name exists already
						if (client.existsChild(parentRepositoryTreeNode.getRepositoryPath(), getNewName())) {
							// showError gets the name field and a message key, and its boolean
							// result becomes the validation result.
							return showError(getNewNameTextField(), "Repository.RenameDirectory.dialog.validation.directoryExistsAlready");
						}
					}catch(VelnonexException ex){
						// A server failure is traced and shown with its stack trace, focus goes
						// back to the name field, and validation fails.
						TRACER.error("validateDialog()",ex);
						IBISMessage.getInstance().showErrorStackTrace(this, ex.getMessage(), ex);
						requestFocus(getNewNameTextField());
						return false;
					}							
					
					// all validations ok
					return true;
				}
				
				@Override
				public String getComponentName() {
					return "RepositoryDirectoryRename";
				}
			};
			
			dialog.pack();
			dialog.pack();
			
			// set correct location
			dialog.setLocationRelativeToOwner();		
			dialog.setVisible(true);
			
			// return if dialog has been canceled
			if (dialog.isCanceled()) {
				// A cancelled dialog leaves the repository untouched.
				return;
			}
			
			// The rename uses the path of the node captured before the dialog opened, together
			// with the name that passed validation.
			try {
				// get values
				String repositoryPath = node.getRepositoryPath();
				String newDirectoryName = dialog.getNewName();
			
				// rename the repository directory
				RepositoryClient client = new RepositoryClient(IBISClient.getBlockingInstance(),
															   CurrentUser.getName(), 
															   CurrentUser.getClientUID(), 
														   	   CurrentUser.getUsedAdditionalUserGroup());
				// The rename goes through the blocking client instance, while validation used the
				// non-blocking one.
				client.renameDirectory(repositoryPath, newDirectoryName);
				// Pending events are requested right after the rename instead of waiting for the
				// worker thread's own schedule.
				IBISEventWorkerThread.getInstance().getEventsImmediately();
			}
			catch (VelnonexException ex) {
				// A failed rename is traced and shown over the tree, and nothing is thrown to the
				// caller.
				TRACER.error("Could not rename the repository directory.", ex);
				IBISMessage.getInstance().showError(getRepositoryTree(), ex);
			}					
		}				
	}
		
	/**
	 * Requires exactly one selected node that is writable, not inside the attic, and not a root,
	 * group, user or global node. A user's own node therefore fails, as does any selection of two
	 * or more nodes.
	 */
	public boolean canRename() {
		if(getRepositoryTree().getSelectedNodeCount() == 1) {
			List<RepositoryTreeNode> selectedNodes = getRepositoryTree().getSelectedNodes();			
			return RepositoryTreeUtil.hasWritableRights(selectedNodes)
					&& !RepositoryTreeUtil.isInsideAtticDirectory(selectedNodes)
					&& !RepositoryTreeUtil.isRootNode(selectedNodes)
					&& !RepositoryTreeUtil.isGroupNode(selectedNodes)
					&& !RepositoryTreeUtil.isUserNode(selectedNodes)
					&& !RepositoryTreeUtil.isGlobalNode(selectedNodes);
		}
		
		return false;
	}
}

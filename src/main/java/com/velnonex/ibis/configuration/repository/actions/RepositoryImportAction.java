/*
 * Imports a zip file that the user picks into the repository, under the single selected tree node.
 * The file is first checked with ImportZipValidation. A valid file is uploaded through a
 * non-blocking client, with progress shown in a multipart upload dialog; an invalid one only
 * produces a warning. Upload errors stored in the thread are rethrown, logged and shown, and the
 * finally block drains events and refreshes the tree after every attempt that got past file
 * selection.
 */
package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTree;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeUtil;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.ZipFileFilter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.io.MultipartUploadDialog;
import com.velnonex.ibis.configuration.utils.io.MultipartUploadThread;
import com.velnonex.ibis.configuration.wizards.imports.workflow.ImportZipValidation;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.io.File;

/**
 * imports previously exported (zipped) elements into the repository
 *
 */
public class RepositoryImportAction extends AbstractToolsetAction {

	/** Tracer. */
    private static final IBISTracer TRACER = IBISTracer.getTracer(RepositoryImportAction.class);

	/**
	 * The tree is the parent for the chooser and dialogs, supplies the target node, and is
	 * refreshed after each import attempt.
	 */
	private final RepositoryTree repositoryTree;

	/**
	 * public Constructor 
	 * @param repositoryTree
	 */
	public RepositoryImportAction(final RepositoryTree repositoryTree) {
		// The context-menu label comes from the language resources.
		super(BasePanel.getLangString("Repository.Import.ContextMenu"));
        this.repositoryTree = repositoryTree;
    }
	

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
        // Only zip files are offered by the chooser.
        final File selectedFile = IBISFileChooser.selectFile(repositoryTree,
                BasePanel.getLangString("Repository.Import.FileChooser.Title"), new ZipFileFilter());

        // A cancelled chooser returns null. Returning before the try means no event fetch and no
        // tree refresh happen.
        if (selectedFile == null) return;

        try {
        	final ImportZipValidation validate = new ImportZipValidation();
        	
        	// The zip is validated locally before any client is created or anything is uploaded.
        	boolean isValidZip = validate.validateRepositoryZip(selectedFile);
        	
        	if(isValidZip) {
	            // This action uses the non-blocking client instance, while the properties and
	            // tagging actions use the blocking one.
	            final RepositoryClient client = new RepositoryClient(
	                    IBISClient.getNonBlockingInstance(),
	                    CurrentUser.getName(),
	                    CurrentUser.getClientUID(),
	                    CurrentUser.getUsedAdditionalUserGroup());
	            
	            // The upload target is the selected node's repository path. canPerform ensures
	            // exactly one node is selected.
	            MultipartUploadThread importThread = client.importElement(
	                    repositoryTree.getSelectedNode().getRepositoryPath(),
	                    selectedFile);
	
	            MultipartUploadDialog dialog = new MultipartUploadDialog(
	                    repositoryTree,
	                    selectedFile.length(),
	                    importThread, 
	                    BasePanel.getLangString("Repository.Import.DialogTitle"),
	                    BasePanel.getLangString("Repository.Import.DialogDescription", selectedFile.getName()));
	            
	            // The dialog size is fixed at 400 by 180.
	            dialog.setSize(400,180);
	            dialog.setLocationRelativeToOwner();
	            dialog.setVisible(true);
	            // Failures inside the import thread are stored there. Rethrowing them sends them
	            // to the catch block, where they are logged and shown.
	            if (importThread.exceptionOccured()) {
	                throw importThread.getException();
	            }
        	} 
        	else{
        		// An invalid zip only produces a localized warning; nothing is uploaded.
        		IBISMessage.getInstance().showWarning(BasePanel.getLangString("WarningRepositoryImport"));
        	}
        }
        catch (Exception ex) {
            TRACER.error("Could not import the file to the repository.", ex);
            IBISMessage.getInstance().showError(repositoryTree, ex);
        } finally {
            // The tree is refreshed on success, on an invalid zip and on failure, so it reflects
            // whatever the server now holds.
            IBISEventWorkerThread.getInstance().getEventsImmediately();
            repositoryTree.refresh();
        }
	}
	
	@Override
	public boolean canPerform() {
		// Exactly one node must be selected; with two or more the action is disabled. That node
		// must be writable, outside the attic directory and not the root.
		if (super.canPerform() && repositoryTree.getSelectedNodeCount() == 1) {
		    final RepositoryTreeNode node = repositoryTree.getSelectedNode();
            return    RepositoryTreeUtil.hasWritableRights(node)
                   && !RepositoryTreeUtil.isInsideAtticDirectory(node)
                   && !RepositoryTreeUtil.isRootNode(node);
		}
		else {
		    return false;
		}
		
	}

}

/*
 * Lets the user view and edit a repository file's metadata and optionally replace its content. It
 * first re-reads the object from the server with a blocking client and marks it in use, then shows
 * an anonymous properties dialog whose callbacks defer to the abstract accessors that subclasses
 * supply. The edited values are copied back onto the object. The object is then sent either as a
 * metadata-only update or as an upload with the new file, and the filter table is told about the
 * change. Once the in-use mark is set, the finally block drains pending events and clears the mark
 * on every exit.
 */
package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.RepositoryUtils;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterTable;
import com.velnonex.ibis.configuration.repository.content.views.standard.dialogs.AbstractRepositoryFilePropertiesDialog;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeUtil;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.io.MultipartUploadDialog;
import com.velnonex.ibis.configuration.utils.io.MultipartUploadThread;
import com.velnonex.ibis.configuration.utils.io.MultipartUploader;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.repository.types.RepositoryRule;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JOptionPane;

/**
 * represents the action which shows and edits the properties
 * of a repository file
 * 
 *
 */
public abstract class RepositoryFilePropertiesAction extends AbstractToolsetAction {

	/** Tracer. */
	private static final IBISTracer Tracer = IBISTracer.getTracer(RepositoryFilePropertiesAction.class);

	/**
	 * constructor
	 */
	public RepositoryFilePropertiesAction() {
		// The action label comes from the language resources, not a fixed string.
		super(BasePanel.getLangString("Repository.Properties.dialog.action"));
	}
	
	@Override
	public boolean canPerform() {
		// Each check can disable the action on its own: the base check, a selected node, a
		// non-empty repository path, and the node not being a read-only system node.
		if (!super.canPerform()) return false;
		
		final RepositoryTreeNode selectedTreeNode = getSelectedRepositoryTreeNode();
		if(selectedTreeNode == null) return false;
		
		if (!StringUtil.isSet(getRepositoryPath())) return false;
		
		if (RepositoryTreeUtil.isReadonlySystemTreeNode(selectedTreeNode)) return false;
		
		return true;
	}
	

	/**
	 * Marks the object as in use, shows the properties dialog, and writes the edited metadata and,
	 * optionally, new content. Once set, the in-use flag is cleared in the finally block on every
	 * exit, including cancel and errors.
	 */
	@Override
	public void perform(final ActionEvent e) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
            Tracer.debug("actionPerformed(e=" + e + ")");
        }
        // The client carries the current user's name, client UID and additional user group, so
        // server-side rights follow the logged-in user.
        RepositoryClient client = new RepositoryClient(IBISClient.getBlockingInstance(),
                CurrentUser.getName(), 
                CurrentUser.getClientUID(),
                CurrentUser.getUsedAdditionalUserGroup());
        
        // The object is loaded again from the server by the path of the subclass's object, so the
        // in-use check and the dialog see the server's current state rather than a cached copy.
        RepositoryObject repositoryObject = null; 
        //check if file is inUse by another user
        //take repositorypath which was selected
        repositoryObject = client.getObject(getRepositoryObject().getPath());
        
        // When the object may not be marked in use, no dialog is shown, and another user's
        // in-use mark stays.
        if (!RepositoryUtils.canSetInUse(repositoryObject)) {
            // This return sits before the try, so the finally block does not run and an existing
            // in-use mark is left untouched.
            return;
        }
        
        // Everything after the in-use mark is inside this try, so any failure is reported to the
        // user here and the method returns normally instead of throwing.
        try {
            RepositoryUtils.setInUse(repositoryObject, true);
            //replace the deleted_user in DB with a readable
            //user which can show as in use by user
            if(repositoryObject.getModificator().equals("deleted_user")) {
            	repositoryObject.setModificator(BasePanel.getLangString("DELETED_USER"));
            }
            
            // The callbacks are evaluated when the dialog asks for them. Write permission comes
            // from the currently selected tree node, and the rule check tests the subclass's
            // object, not the freshly loaded one.
            final AbstractRepositoryFilePropertiesDialog propertiesDialog =  
            	new AbstractRepositoryFilePropertiesDialog(BasePanel.myIBISConfigurationSuite) {
					
					@Override
					public String getRepositoryPath() {
						return RepositoryFilePropertiesAction.this.getRepositoryPath();
					}
					
					@Override
					public boolean hasWritePermissions() {
						return RepositoryFilePropertiesAction.this.getSelectedRepositoryTreeNode().hasWriteableRights();
					}
					
					@Override
					public boolean isRepositoryRule() {
						return RepositoryFilePropertiesAction.this.getRepositoryObject() instanceof RepositoryRule;
					}

					@Override
					public String getComponentName() {
						return "RepositoryFileProperties";
					}
            	
            	};
            	// The dialog is filled from the object reloaded from the server.
            	propertiesDialog.setRepositoryObject(repositoryObject);
            	propertiesDialog.pack();
            propertiesDialog.pack();
            propertiesDialog.setLocationRelativeToOwner();
            propertiesDialog.setVisible(true);
            // Cancelling leaves the object unchanged, and the finally block still clears the
            // in-use mark.
            if (propertiesDialog.isCanceled()) return;
            
            // If the reloaded object shows another user's in-use mark, the user must confirm with
            // Yes; any other answer, including closing the question, aborts without saving.
            if (repositoryObject.isInUse() && !CurrentUser.getName().equals(repositoryObject.getInUseBy())) {
                int res = IBISMessage.getInstance().showQuestion(
                        BasePanel.getLangString("Repository.UpdateFileEntry.AlreadyInUse",
                                new String[] { repositoryObject.getInUseBy() }));
                if (res != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            
            // These dialog values are written onto the object before either update path, so both
            // the metadata-only update and the upload send them.
            repositoryObject.setName(propertiesDialog.getFileName());
            repositoryObject.setContentType(propertiesDialog.getMIMEType());
            repositoryObject.setContentEncoding(propertiesDialog.getEncoding());
            repositoryObject.setDescription(propertiesDialog.getComment());
            repositoryObject.setAnonymousReadable(propertiesDialog.isAnonymousReadable());
            
            // An empty file path means no new content was chosen, so only the metadata is updated.
            if (StringUtil.isNotSet(propertiesDialog.getFilePath())) {
                client.updateObject(repositoryObject);
            } 
            else {
                File selectedFile = new File(propertiesDialog.getFilePath());

                // File.length() is in bytes, so 2097152L is 2 MiB. A 3,000,000-byte file takes
                // this branch and gets a progress dialog; a 1,000,000-byte file takes the else
                // branch and is uploaded without one.
                if(selectedFile.length() >= 2097152L) {
                    final MultipartUploadThread uploadThread = client.updateObject(repositoryObject, selectedFile);
                    final MultipartUploadDialog d = 
                        new MultipartUploadDialog(BasePanel.myIBISConfigurationSuite, selectedFile.length(),
                                uploadThread, BasePanel.getLangString("Repository.AddFileEntry.uploadDialog.title"),
                                BasePanel.getLangString("Repository.AddFileEntry.uploadDialog.description",
                                        new String[] { selectedFile.getName() }));
   
                    // The upload dialog gets a fixed size and is not packed.
                    d.setSize(400, 180);
                    d.setLocationRelativeToOwner();
                    d.setVisible(true);

                    // Upload failures are stored in the thread rather than thrown. Rethrowing them
                    // here routes them to the catch block, so the table is not updated.
                    if (uploadThread.exceptionOccured()) {
                        throw uploadThread.getException();
                    }  
                } else {
                    MultipartUploadThread uploadThread = client.updateObject(repositoryObject, selectedFile);
                    // The smaller upload is started through MultipartUploader with no dialog, and
                    // its stored exception is checked the same way.
                    MultipartUploader.start(uploadThread);
                    
                    if (uploadThread.exceptionOccured()) {
                        throw uploadThread.getException();
                    }    
                }
            }
            
            // update table entry with the changed repository object
            getRepositoryFilterTable().repositoryObjectChanged(repositoryObject);
        } 
        catch (final Throwable ex) {
            // Catching Throwable means even errors are logged and shown in a message box rather
            // than passed to the caller.
            Tracer.error("Could not update the repository file.", ex);
            IBISMessage.getInstance().showError(ex);
        }
        finally {
            // Pending events are fetched before the in-use mark is removed. This runs after
            // success, cancel, a refused overwrite and failures alike.
            IBISEventWorkerThread.getInstance().getEventsImmediately();
            
            // remove inUse flag
            RepositoryUtils.setInUse(repositoryObject, false);
        }

    }
    
	
	/**
	 * 
	 * @return the repository path
	 */
	protected abstract String getRepositoryPath();
	
	/**
	 * Its path is used to reload the object, and its type decides whether the dialog treats the
	 * file as a rule.
	 */
	protected abstract RepositoryObject getRepositoryObject();
	
	/**
	 * Both canPerform and the dialog's write-permission callback read this node.
	 */
	public abstract RepositoryTreeNode getSelectedRepositoryTreeNode();
	
	/**
	 * Receives the updated object only after a successful update.
	 */
	public abstract AbstractRepositoryFilterTable getRepositoryFilterTable();

}

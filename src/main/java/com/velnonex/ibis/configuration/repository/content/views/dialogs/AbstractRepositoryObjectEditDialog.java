/*
 * Base for modal repository-object edit frames that adds a check-in step to dialog validation.
 * validateDialog first runs the subclass's validateEditDialog, then makes sure the parent path
 * exists in the repository through RepositoryClient.createPath, then shows the check-in dialog;
 * the first step that fails stops the sequence. The confirmed check-in comment is kept in
 * fCheckInComment so later calls can read it and reuse it. Cancelling asks for confirmation only
 * when the subclass reports unsaved changes.
 */
package com.velnonex.ibis.configuration.repository.content.views.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.ui.frame.AbstractFrame;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import javax.swing.JOptionPane;
import java.awt.Component;
import java.awt.Dialog;
import java.io.InputStream;

public abstract class AbstractRepositoryObjectEditDialog extends AbstractFrame {
    
    private static final IBISTracer Tracer = IBISTracer.getTracer(AbstractRepositoryObjectEditDialog.class);
    
    /**
     * Starts empty, pre-fills the check-in dialog, and is replaced only when that dialog is
     * confirmed or when setCommitComment is called.
     */
    private String fCheckInComment = "";
    
    public AbstractRepositoryObjectEditDialog(Dialog owner) {
        super(owner, true);
    }
    
    public AbstractRepositoryObjectEditDialog(Component parent) {
        super(parent, true, true, true);
    }
    
    public void disposeDialog() {
        // nothing
    }
    
    @Override
    protected void doCancelAction() {
        toFront();
        
        // When there are unsaved changes, only OK closes the frame; any other answer keeps it open
        // and brings it back to the front.
        if (isDirty()) {
            int result = IBISMessage.getInstance().showQuestion(this, getLangString("Dialog.Question.CloseDialog"));
            if (result != JOptionPane.OK_OPTION) {
                toFront();
                return;
            }
        }
        
        super.doCancelAction();
    }
    
    public String getComment(){
        return fCheckInComment;
    }
    
    public abstract InputStream getDataInputStream();
    
    /**
     * @return the name for the repository object
     */
    public abstract String getRepositoryObjectName();
    
    public abstract String getNewRepositoryObjectParentPath();
    
    /**
     * method to indicate that the dialog has been changed
     */
    protected abstract boolean isDirty();
    
    public boolean showCommitDialog(){
        RepositoryObjectCheckInDialog dial = new RepositoryObjectCheckInDialog(this);
        
        dial.pack();
        dial.pack();
        dial.setLocationRelativeToOwner();
        dial.setComment(fCheckInComment);
        
        dial.setVisible(true);
        
        // On cancel the stored comment is left unchanged, and validateDialog returns false.
        if (dial.isCanceled()) {
            return false;
        }
        
        fCheckInComment = dial.getComment();
        return true;
    }
    
    public void setCommitComment(String comment){
        fCheckInComment = comment;
    }

    /**
     * validates the edit dialog (edit panels, property panel or other input validation)
     * does not validate the comment
     */
    protected abstract boolean validateEditDialog();
    
    @Override
    protected boolean validateDialog() {
        // The order matters: the parent directory is created before the check-in dialog, so it
        // stays in place even if the user then cancels the check-in.
        if (!validateEditDialog()) {
            return false;
        }
        
        if (!validateOrCreateNewRepositoryObjectParentPath()) {
            String newParentPath = getNewRepositoryObjectParentPath();
            IBISMessage.getInstance().showError(this, BasePanel.getLangString("Repository.Error.CouldNotCreateDirectory", new String[]{newParentPath}));
            return false;
        }
        
        return showCommitDialog();
    }
    
    private boolean validateOrCreateNewRepositoryObjectParentPath() {
        String newParentPath = getNewRepositoryObjectParentPath();
        // A null parent path means no directory is needed, so this check passes.
        if (newParentPath == null) {
            return true;
        }
        
        // create the remote repository client
        RepositoryClient client = new RepositoryClient(IBISClient.getInstance(), CurrentUser.getName(), CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
        
        Tracer.debug("validateOrCreateNewRepositoryObjectParentPath() parent directory " + newParentPath);
        try {
            client.createPath(newParentPath);
            return true;
        } catch (VelnonexException e) {
            // The failure is only traced here; validateDialog shows the error message that names
            // the path.
            Tracer.debug("validateOrCreateNewRepositoryObjectParentPath() error creating directory: " + e.getMessage());
        }
        return false;
    }
}

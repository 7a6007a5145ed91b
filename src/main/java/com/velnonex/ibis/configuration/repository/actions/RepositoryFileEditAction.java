/*
 * Edits the repository object behind the selected table row through a dialog supplied by a
 * subclass. editRow fetches the object again by its path after a write-permission check, confirms
 * it can be marked in use, marks it, shows the dialog and, unless the dialog is cancelled, uploads
 * the new content and comment between two overridable hooks. Once the object is marked, the
 * finally block fetches events and clears the in-use mark on every exit, including cancel and
 * failure. Write permission comes from the selected tree node.
 */
package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.configuration.repository.RepositoryUtils;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterTable;
import com.velnonex.ibis.configuration.repository.content.views.I_RepositoryFilterTableRow;
import com.velnonex.ibis.configuration.repository.content.views.dialogs.AbstractRepositoryObjectEditDialog;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeUtil;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.Path;

public abstract class RepositoryFileEditAction<T> extends EditRowAction<T>
{

    public RepositoryFileEditAction()
    {
        super();
    }

    public RepositoryFileEditAction(String actionName)
    {
        super(actionName);
    }

    public void editRow(T rowToEdit)
    {
        // no need to do something with the rowToEdit here
        RepositoryObject repositoryObject = this.prepareRepositoryObjectForEditing(this.getRepositoryObject());
        if (repositoryObject == null)
        {
            return;
        }

        // Checked before the try block, so a refusal does not clear another user's in-use mark.
        if (!RepositoryUtils.canSetInUse(repositoryObject))
        {
            return;
        }

        try
        {
            // mark the object as in use
            RepositoryUtils.setInUse(repositoryObject, true);
            // The row is given the freshly fetched object before the dialog is opened.
            this.getSelectedRowObject().setRepositoryObject(repositoryObject);

            AbstractRepositoryObjectEditDialog dialog = this.getEditDialog();
            if (dialog != null)
            {
                dialog.pack();
                dialog.pack();

                // Positioning of dialog: center of owning window
                dialog.setLocationRelativeToOwner();

                // Prefills the object's current version comment, or an empty string when it has
                // none.
                dialog.setCommitComment(repositoryObject.getVersionComment() != null ? repositoryObject.getVersionComment()
                        : "");

                // show dialog modal
                dialog.saveAndShowFrame();

                if (dialog.isCanceled())
                {
                    // nothing to do here.
                    dialog.disposeDialog();
                    return;
                }
                
                // The before hook runs after the dialog is confirmed but before the content
                // upload; the after hook runs only if the upload returns normally.
                this.doBeforeUpdateRepositoryObject(dialog);
                
                // everything went fine - updating content
                RepositoryUtils.updateRepositoryObject(repositoryObject, dialog.getDataInputStream(), dialog.getComment());
                
                this.doAfterUpdateRepositoryObject(dialog);
                
                dialog.disposeDialog();
            }
            // Runs after an update or when there is no edit dialog. A cancel returns earlier and
            // skips it, although the finally block still runs.
            this.getRepositoryFilterTable().repositoryObjectChanged(repositoryObject);
        } finally
        {
            // Events are fetched first, then the in-use mark is cleared; both happen even if the
            // update throws.
            IBISEventWorkerThread.getInstance().getEventsImmediately();
            RepositoryUtils.setInUse(repositoryObject, false);
        }
    }

    public BaseTable getTable()
    {
        return this.getRepositoryFilterTable();
    }

    public abstract AbstractRepositoryFilterTable getRepositoryFilterTable();

    public boolean canPerform()
    {
        if (super.canPerform())
        {
            // Editing needs a selection outside the attic, write rights on the selected node, and
            // an object to edit.
            return (!this.isInsideAtticDirectory() && this.userCanWrite() && (this.getRepositoryObject() != null));
        }
        return false;
    }

    /**
     * With no selected tree node, the selection counts as not being in the attic.
     */
    protected boolean isInsideAtticDirectory()
    {
        RepositoryTreeNode treeNode = this.getSelectedRepositoryTreeNode();
        if (treeNode == null)
        {
            return false;
        }
        return RepositoryTreeUtil.isInsideAtticDirectory(treeNode);
    }

    
    
    protected void doAfterUpdateRepositoryObject(AbstractRepositoryObjectEditDialog dialog){
      //method can be overwritten
    }

    protected void doBeforeUpdateRepositoryObject(AbstractRepositoryObjectEditDialog dialog){
      //method can be overwritten
    }

    protected abstract AbstractRepositoryObjectEditDialog getEditDialog();

    protected abstract RepositoryObject getRepositoryObject();

    public abstract I_RepositoryFilterTableRow getSelectedRowObject();

    /**
     * Without write rights this shows an error and returns null, so the repository is not read.
     */
    private RepositoryObject prepareRepositoryObjectForEditing(Path repositoryPath)
    {
        if (!this.userCanWrite())
        {
            IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite, getLangString("Repository.EditFileEntry.NoWritePermission"));
            return null;
        }
        return RepositoryUtils.getRepositoryObject(repositoryPath);
    }

    private RepositoryObject prepareRepositoryObjectForEditing(RepositoryObject repObj)
    {
        if (repObj == null)
        {
            return null;
        }

        return prepareRepositoryObjectForEditing(new Path(repObj.getPath()));
    }

    /**
     * With no selected tree node the user counts as unable to write.
     */
    protected boolean userCanWrite()
    {
        if (this.getSelectedRepositoryTreeNode() == null)
        {
            return false;
        }
        return this.getSelectedRepositoryTreeNode().hasWriteableRights();
    }

    public abstract RepositoryTreeNode getSelectedRepositoryTreeNode();
}

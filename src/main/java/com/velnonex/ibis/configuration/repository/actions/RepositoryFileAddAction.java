/*
 * Adds a new repository object through an add dialog supplied by a subclass. perform sizes and
 * centres the dialog, works out the parent path, shows the dialog and, unless it was cancelled,
 * saves a new object from getNewRepositoryObject with the dialog's name, content stream and
 * comment. A successful save calls the afterRepositoryObjectCreated hook with the returned uuid
 * and then fetches pending events immediately.
 */
package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.content.views.dialogs.AbstractRepositoryObjectEditDialog;
import com.velnonex.ibis.configuration.repository.content.views.unittest.dialogs.TestSuiteAddDialog;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ActionEvent;
import java.io.InputStream;

public abstract class RepositoryFileAddAction extends AppendRowsAction
{

    private static final IBISTracer Tracer = IBISTracer.getTracer(RepositoryFileAddAction.class);

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes.
     */
    public static final long FILE_BORDER_SIZE = 2 * 1024 * 1024; // 2MB


    public RepositoryFileAddAction()
    {
        super();
    }

    public RepositoryFileAddAction(String actionName)
    {
        super(actionName);
    }

    public void perform(ActionEvent e) throws VelnonexException
    {
        if (Tracer.isDebugEnabled())
        {
            Tracer.debug("actionPerformed(e=" + e + ")");
        }

        AbstractRepositoryObjectEditDialog dialog = this.getAddDialog();
        if (dialog == null)
        {
            return;
        }
        dialog.pack();
        dialog.pack();

        // Positioning of dialog: center of owning window
        dialog.setLocationRelativeToOwner();

        String parentRepositoryPath = dialog.getNewRepositoryObjectParentPath();
        // The parent path entered in the dialog wins. If it is unset, the default directory node's
        // path is used; canPerform requires that node to exist.
        if (StringUtil.isNotSet(parentRepositoryPath))
        {
            parentRepositoryPath = getDefaultDirectoryNodeForNewObject().getRepositoryPath();
        }
        // A test suite dialog is given the resolved parent path before it is shown.
        if (dialog instanceof TestSuiteAddDialog)
        {
            ((TestSuiteAddDialog) dialog).setPath(parentRepositoryPath);
        }

        // show dialog modal
        dialog.saveAndShowFrame();

        // A cancelled dialog is disposed without creating anything.
        if (dialog.isCanceled())
        {
            // nothing to do here.
            dialog.disposeDialog();
            return;
        }

        // inserting object
        this.createRepositoryObject(dialog.getDataInputStream(), dialog.getRepositoryObjectName(), parentRepositoryPath, dialog.getComment());

        // The dialog is disposed only after createRepositoryObject has used its data stream.
        dialog.disposeDialog();

    }

    @Override
    public boolean canPerform()
    {
        if (super.canPerform())
        {
            // Adding requires a default target directory node that grants write rights.
            return (getDefaultDirectoryNodeForNewObject() != null) && (this.getDefaultDirectoryNodeForNewObject().hasWriteableRights());
        }
        return false;
    }

    protected abstract AbstractRepositoryObjectEditDialog getAddDialog();

    public abstract RepositoryTreeNode getDefaultDirectoryNodeForNewObject();

    /**
     * No-op hook for subclasses; it receives the uuid returned by saveNewRepositoryObject and runs
     * only after a successful save.
     */
    protected void afterRepositoryObjectCreated(String repositoryUuid)
    {
    }

    @Override
    public void appendTableRow()
    {
      //this method is not needed to be overwritten
    }

    /**
     * An VelnonexException is logged, not rethrown. On failure the hook and the event refresh are
     * skipped.
     */
    protected void createRepositoryObject(InputStream inputStream, String repositoryObjectName, String parentRepositoryPath, String checkinComment)
    {
        try
        {
            // A fresh object from the subclass factory; only its name is set here before saving.
            RepositoryObject repObj = getNewRepositoryObject();
            repObj.setName(repositoryObjectName);
            String repositoryObjectUuid = GenericRepositoryAccess.getInstance().saveNewRepositoryObject(repObj, parentRepositoryPath, inputStream, checkinComment);
            this.afterRepositoryObjectCreated(repositoryObjectUuid);
            // Runs only after a successful save, since a VelnonexException jumps to the catch
            // block and skips this line and the hook.
            IBISEventWorkerThread.getInstance().getEventsImmediately();
        } catch (VelnonexException e)
        {
            Tracer.error("actionPerformed()", e);
        }
    }

    protected abstract RepositoryObject getNewRepositoryObject();
}

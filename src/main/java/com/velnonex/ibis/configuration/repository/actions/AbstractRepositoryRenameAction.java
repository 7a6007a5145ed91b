/*
 * Renames the repository object a subclass reports as selected, using a rename dialog the subclass
 * also supplies. After the dialog is confirmed, the new name is set on the object and the object
 * is uploaded to the repository server. A given input stream is sent along with the object behind
 * a progress dialog; with no stream, only the object is sent. If the upload fails, the old name is
 * put back and the error goes to the caller. Only after a successful upload is the object's path
 * rewritten to end in the new name.
 */
package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.dialogs.AbstractRenameDialog;
import com.velnonex.ibis.configuration.utils.io.MultipartUploadDialog;
import com.velnonex.ibis.configuration.utils.io.MultipartUploadThread;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.InputStream;

import javax.swing.KeyStroke;

public abstract class AbstractRepositoryRenameAction extends AbstractToolsetAction {

   private static final IBISTracer Tracer = IBISTracer.getTracer(AbstractRepositoryRenameAction.class);

   /**
    * F2 with no modifier keys; the constructor installs it as this action's accelerator.
    */
   protected final KeyStroke renameKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);

   public AbstractRepositoryRenameAction() {
      super(BasePanel.getLangString("Rename"));
      setAcceleratorKey(renameKeyStroke);
   }

   @Override
   public void perform(final ActionEvent event) throws VelnonexException {
      AbstractRenameDialog dialog = createRenameDialog();
      // A null dialog means the subclass has nothing to rename, so the action ends without a
      // message.
      if (dialog == null) {
         return;
      }

      dialog.pack();
      dialog.pack();
      dialog.setLocationRelativeToOwner();
      dialog.setVisible(true);

      // isCanceled and getNewName are read right after setVisible returns, so the dialog must hold
      // its answer by then.
      if (dialog.isCanceled()) {
         return;
      }

      doRename(dialog.getNewName());
   }

   @Override
   public boolean canPerform() {
      if (super.canPerform()) {
         // Enabled only when the superclass allows it and a selection exists.
         return getCurrentlySelectedRepositoryObject() != null;
      } else {
         return false;
      }
   }

   /**
    * Reads the selection again after the dialog has closed. Any VelnonexException from the rename
    * is logged and shown to the user, so nothing propagates from perform.
    */
   private void doRename(final String newName) {
      try {
         doRename(newName, getCurrentlySelectedRepositoryObject());
      } catch (VelnonexException ex) {
         Tracer.error("doRename()", ex);
         IBISMessage.getInstance().showErrorStackTrace(BasePanel.getLangString("Repository.RenameFileEntry.Error"), ex);
      }
   }

   protected abstract RepositoryObject getCurrentlySelectedRepositoryObject();

   protected void doRename(final String newName, final RepositoryObject repositoryObject) throws VelnonexException {
      doRename(newName, repositoryObject, null);
   }

   protected void doRename(final String newName, final RepositoryObject repositoryObject, final InputStream inputStream) throws VelnonexException {
      // The old name is needed both to roll back a failed upload and to locate the name's end in
      // the path.
      String oldName = repositoryObject.getName();
      updateRepositoryObjectName(newName, repositoryObject);
      try {
         if (inputStream == null) {
            uploadRepositoryObject(repositoryObject);
         } else {
            uploadRepositoryObject(repositoryObject, inputStream);
         }
      } catch (VelnonexException | RuntimeException ex) {
         // Restoring the name keeps the local object matching the server; the path has not been
         // changed yet at this point.
         repositoryObject.setName(oldName);
         throw ex;
      }
      updateRepositoryObjectPath(oldName, newName, repositoryObject);
   }

   private void updateRepositoryObjectPath(final String oldName, final String newName, final RepositoryObject repositoryObject) {
      String oldPath = repositoryObject.getPath();
      // lastIndexOf replaces the final occurrence. For example, path "/a/doc.txt", old "doc.txt"
      // and new "new.txt" give idx 3 and "/a/" + "new.txt" = "/a/new.txt". Anything after that
      // occurrence is dropped.
      final int idx = oldPath.lastIndexOf(oldName);
      final String newPath = oldPath.substring(0, idx) + newName;
      repositoryObject.setPath(newPath);
   }

   public abstract AbstractRenameDialog createRenameDialog();

   private void updateRepositoryObjectName(final String newName, final RepositoryObject repositoryObject) throws VelnonexException {
      repositoryObject.setName(newName);

   }

   private void uploadRepositoryObject(final RepositoryObject repositoryObject) throws VelnonexException {
      // A new client is built on each call from the blocking IBISClient and the current user's
      // name, client id and extra user group.
      RepositoryClient client = new RepositoryClient(IBISClient.getBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID(),
            CurrentUser.getUsedAdditionalUserGroup());
      client.updateObject(repositoryObject);

   }

   /**
    * The upload runs in a thread behind a progress dialog. Its failure is checked only after the
    * dialog returns and is rethrown as VelnonexException.
    */
   private void uploadRepositoryObject(final RepositoryObject repositoryObject, final InputStream inputStream) throws VelnonexException {
      RepositoryClient client = new RepositoryClient(IBISClient.getBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID(),
            CurrentUser.getUsedAdditionalUserGroup());
      MultipartUploadThread thread = client.updateObject(repositoryObject, inputStream);
      // The dialog runs on the upload thread that updateObject returned and is shown at 400 by 180
      // beside its owner.
      MultipartUploadDialog threadDialog = new MultipartUploadDialog(BasePanel.myIBISConfigurationSuite, 1000L, thread, getLangString("Rename"),
            getLangString("Repository.RenameFileEntry.Title") + "...");
      threadDialog.setSize(400, 180);
      threadDialog.setLocationRelativeToOwner();
      threadDialog.setVisible(true);

      if (thread.exceptionOccured()) {
         throw new VelnonexException("Update repository object failed!", thread.getException());
      }
   }

}

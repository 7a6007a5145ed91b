/*
 * Drives bulk deletion of repository file versions. A dialog collects the objects and the deletion
 * rule, the code checks that choice and asks for confirmation, and a
 * DeleteRepositoryVersionsRunnable then runs under a progress dialog. Afterwards the repository
 * tree is refreshed, and a success, failure or partial message is chosen by comparing the
 * runnable's list of undeleted objects with the selection. Each early exit happens before the
 * runnable is created, so none of them deletes anything: cancel, empty selection, no rule, a
 * declined question or a non-numeric value.
 */
package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.configuration.repository.RepositoryPanel;
import com.velnonex.ibis.configuration.repository.content.views.dialogs.DeleteRepositoryVersionsBulkDialog;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialogUtil;
import com.velnonex.ibis.server.repository.types.RepositoryObject;

import java.awt.Component;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

public class RepositoryBulkDeleter
{
   /**
    * baseTree may be null and is used only as the parent of the progress dialog.
    */
   public void createDialogAndDeleteRepositoryFilesInBulk(Map<RepositoryObject, String> repositoryObjectsToDelete,
         AbstractBaseTree<?> baseTree)
   {
      DeleteRepositoryVersionsBulkDialog dialog = new DeleteRepositoryVersionsBulkDialog(
            BasePanel.getRepositoryPanel(), repositoryObjectsToDelete);
      dialog.pack();
      dialog.setLocationRelativeToOwner();
      dialog.setVisible(true);

      if (dialog.isCanceled())
      {
         return;
      }
      // Only the objects still selected in the dialog are processed, and a null or empty selection
      // ends with a warning.
      Map<RepositoryObject, String> repositoryObjects = dialog.getSelectedRepositoryObjects();
      if (repositoryObjects == null || repositoryObjects.isEmpty())
      {
         IBISMessage.getInstance().showWarning(getLangString("Repository.files.selected.nothing"));
         return;
      }

      // An empty map means no deletion rule was chosen.
      Map<String, String> versionDeletionKeyValue = dialog.getVersionDeletionKeyValue();
      if (versionDeletionKeyValue.isEmpty())
      {
         IBISMessage.getInstance().showWarning(getLangString("version.delete.none"));
         return;
      }

      int result = IBISMessage.getInstance()
            .showQuestion(BasePanel.getLangString("version.deletion.question"), JOptionPane.YES_NO_OPTION);

      // Only YES_OPTION goes on to deletion; any other returned value aborts.
      if (result != JOptionPane.YES_OPTION)
      {
         return;
      }
      // The map holds the rule name under "versionDeletionKey" and its argument under
      // "versionDeletionValue".
      String versionDeletionKey = versionDeletionKeyValue.get("versionDeletionKey");
      String versionDeletionValue = versionDeletionKeyValue.get("versionDeletionValue");
      if (versionDeletionKey.equals("keepYoungerThanVersion"))
      {
         try
         {
            // The value is parsed only to check it and is passed on as a string. "3" or "2.5"
            // pass, while "three" shows the decimal-required warning and stops.
            Double.valueOf(versionDeletionValue);
         }
         catch (NumberFormatException e)
         {
            IBISMessage.getInstance()
                  .showWarning(getLangString("Repository.delete.dialog.youngerVersionDelete.DecimalRequired"));
            return;
         }
      }
      Component parent;
      // Without a tree, the repository panel is the parent of the progress dialog.
      if (baseTree != null)
      {
         parent = baseTree;
      }
      else
      {
         parent = BasePanel.getRepositoryPanel();
      }
      DeleteRepositoryVersionsRunnable deleteRepositoryVersionsRunnable = new DeleteRepositoryVersionsRunnable(
            repositoryObjects, versionDeletionKey, versionDeletionValue);
      createProgressDialog(parent, deleteRepositoryVersionsRunnable);

      // The names the runnable could not delete are read once createProgressDialog returns.
      List<String> repositoryObjectsNotDeleted = deleteRepositoryVersionsRunnable.getRepositoryObjectsNotDeleted();
      showSuccessFailureMessage(repositoryObjects, repositoryObjectsNotDeleted);
   }

   /**
    * Refreshes the panel if one exists, then picks the message by count. With 3 objects selected,
    * 0 undeleted gives success, 3 gives failure and 1 gives the partial warning.
    */
   private void showSuccessFailureMessage(Map<RepositoryObject, String> repositoryObjects,
         List<String> repositoryObjectsNotDeleted)
   {
      RepositoryPanel repositoryPanel = BasePanel.getRepositoryPanel();
      if (repositoryPanel != null)
      {
         repositoryPanel.refreshTree();
      }
      if (repositoryObjectsNotDeleted.isEmpty())
      {
         IBISMessage.getInstance().showSuccess(getLangString("Repository.version.deletion.success"));
      }
      else if (repositoryObjectsNotDeleted.size() == repositoryObjects.size())
      {
         IBISMessage.getInstance().showWarning(getLangString("Repository.version.deletion.fail"));
      }
      else
      {
         IBISMessage.getInstance().showWarning(getLangString("partial.version.deletion"));
      }
   }

   private void createProgressDialog(Component parent,
         DeleteRepositoryVersionsRunnable deleteRepositoryVersionsRunnable)
   {
      // The dialog is built under the "DeleteRepositoryVersions" identifier with a localized
      // title, and it is handed the runnable to run.
      ProgressDialogUtil progressDialog = new ProgressDialogUtil("DeleteRepositoryVersions",
            getLangString("Repository.DeleteEntry.Versions.Dialog.Title"));

      progressDialog.createProgressDialog(parent, deleteRepositoryVersionsRunnable);
   }

   private String getLangString(String key)
   {
      return BasePanel.getLangString(key);
   }

}

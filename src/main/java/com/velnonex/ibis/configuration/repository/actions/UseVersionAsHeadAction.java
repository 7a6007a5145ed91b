/*
 * Restores a chosen repository version as the object's new head once the user confirms. perform
 * checks that the action is enabled and that a version is set, then asks a yes or no question. On
 * yes it restores through a repository client, reloads the object by UUID and hands it to
 * afterRestoreRepositoryObject. Failures are logged and shown to the user, not thrown.
 */
package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.RepositoryVersion;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public abstract  class UseVersionAsHeadAction extends AbstractToolsetAction {

    private static final IBISTracer Tracer = IBISTracer.getTracer(UseVersionAsHeadAction.class);

    /**
     * Constructor.
     */
    public UseVersionAsHeadAction() {
      super(BasePanel.getLangString("Repository.RestoreVersion.ContextMenu"));
    }

    /**
     *
     * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#perform(java.awt.event.ActionEvent)
     */
    @Override
    public void perform(final ActionEvent e) throws VelnonexException {
      // The guard avoids building the message string when debug tracing is off.
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("perform(e=" + e + ")");
      }
      if (isEnabled()) {
        if (canUse()) {
          int option = IBISMessage.getInstance().showQuestion(BasePanel.getLangString("Repository.RestoreVersion.Question"));
          // Any answer other than yes, including closing the dialog, ends without contacting the
          // server.
          if (option == JOptionPane.YES_OPTION) {
            RepositoryObject repositoryObject = getRepositoryVersion().getObject();
            try {
              RepositoryClient client =
                  new RepositoryClient(IBISClient.getBlockingInstance(), CurrentUser.getName(),
                      CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
              // The version is read again here, so getRepositoryVersion must keep returning the
              // same version throughout perform; the restore is addressed by the object's path and
              // the version's name.
              client.restoreObject(repositoryObject.getPath(), this.getRepositoryVersion().getName());
              // The object is reloaded by UUID after the restore, so the hook receives the object
              // as the repository now reports it.
              RepositoryObject repObj =
                  GenericRepositoryAccess.getInstance(CurrentUser.getName()).getRepositoryObject(repositoryObject.getUUID());
              this.afterRestoreRepositoryObject(repObj);
            } catch (VelnonexException ex) {
              Tracer.error("Could not restore the repository object version.", ex);
              IBISMessage.getInstance().showError(ex);
            }
            finally {
              // Runs after every confirmed restore attempt, whether it succeeded or not.
              IBISEventWorkerThread.getInstance().getEventsImmediately();
            }
          }
        }
      }

    }
    /**
     * @return true if a repository version is set, else false.
     */
    public boolean canUse() {
      // Only the presence of a version is checked here; enablement is checked separately in
      // perform.
      return this.getRepositoryVersion() != null;
    }
    /**
     * Do what ever you want after the current repository object has been restored.
     *
     * @param repObj
     */
    public void afterRestoreRepositoryObject(final RepositoryObject repObj) {
      // do what ever you want
    }
    /**
     * @return the repository version object which should be restored as new head revision of a repository object.
     */
    protected abstract RepositoryVersion getRepositoryVersion();
}

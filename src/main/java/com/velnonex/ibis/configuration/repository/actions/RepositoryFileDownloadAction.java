/*
 * Opens DownloadRepositoryDataWizard for the selected repository objects, the selected version or
 * the selected tree nodes, all supplied by subclasses. perform opens the wizard only when the
 * action is enabled and canPerform agrees.
 */
package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.configuration.repository.RepositoryVersion;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.exports.repository.DownloadRepositoryDataWizard;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.List;

public abstract class RepositoryFileDownloadAction extends AbstractToolsetAction
{

    protected abstract List<RepositoryObject> getSelectedRepositoryObjects();

    protected abstract List<RepositoryTreeNode> getSelectedRepositoryTreeNodes();

    protected abstract RepositoryVersion getSelectedRepositoryVersion();

    public RepositoryFileDownloadAction()
    {
        super(BasePanel.getLangString("Repository.DownloadFile.ContextMenu"));
    }

    public void perform(ActionEvent e) throws VelnonexException
    {
      if (isEnabled())
      {
        if(canPerform()){
          DownloadRepositoryDataWizard wizard = new DownloadRepositoryDataWizard(getSelectedRepositoryObjects(), getSelectedRepositoryVersion(), getSelectedRepositoryTreeNodes());
  
          wizard.showWizard();
        }
      }
    }

    public boolean canPerform()
    {
        // True when any of the three selections is present, checked in order. The object and node
        // lists must not be null whenever they are reached. For example, no version, no objects
        // and one node still gives true.
        return (this.getSelectedRepositoryVersion() != null ||
                !this.getSelectedRepositoryObjects().isEmpty() ||
                !this.getSelectedRepositoryTreeNodes().isEmpty());
        }
}

/*
 * Exports the selected repository tree nodes through ExportRepositoryDataWizard. Subclasses supply
 * the selected nodes and, optionally, selected repository objects. perform builds the path list
 * from the objects when any are selected, otherwise from the nodes, and proposes a zip file name
 * taken from the selection. canPerform enables the action only for a non-empty selection that lies
 * on a single side of the insideGlobal split, is not in the attic, is not the root, and passes
 * RepositoryUtils.canExport for each node.
 */
package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.configuration.repository.RepositoryUtils;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeUtil;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.wizards.exports.repository.ExportRepositoryDataWizard;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public abstract class RepositoryExportAction extends AbstractToolsetAction
{

  

    public abstract List<RepositoryTreeNode> getSelectedRepositoryTreeNodes();

    public RepositoryExportAction()
    {
        super(BasePanel.getLangString("Repository.Export.ContextMenu"));
    }

    public abstract List<RepositoryObject> getSelectedRepositoryObjects();

    @Override
    public void perform(ActionEvent e)
        throws VelnonexException
    {
        List<RepositoryTreeNode> nodes = getSelectedRepositoryTreeNodes();
        // A null selection does nothing. An empty list still opens the wizard, with no paths.
        if (nodes == null)
        {
            return;
        }

        List<String> repositoryPathList = new ArrayList<String>();

        List<RepositoryObject> repositoryObjectList = getSelectedRepositoryObjects();
        // Selected objects take precedence over nodes when building paths. The object list, even
        // if null or empty, is still handed to the wizard.
        if ((repositoryObjectList != null) && (!(repositoryObjectList.isEmpty())))
        {
            for (RepositoryObject repositoryObject : repositoryObjectList)
            {
                repositoryPathList.add(repositoryObject.getPath());
            }
        } else
        {
            for (RepositoryTreeNode node : nodes)
            {
                repositoryPathList.add(node.getRepositoryPath());
            }
        }
        ExportRepositoryDataWizard wizard = new ExportRepositoryDataWizard(getExportFileName(), repositoryPathList, repositoryObjectList, nodes);

        wizard.showWizard();
    }

    @Override
    public boolean canPerform()
    {
        if (super.canPerform())
        {
            if (getSelectedRepositoryTreeNodes() == null){
              return false;
            }
            else if (!(getSelectedRepositoryTreeNodes().isEmpty())) {
              List<RepositoryTreeNode> selectedNodes = getSelectedRepositoryTreeNodes();
              // A selection mixing global and non-global nodes shows a warning as a side effect of
              // this check, then falls through to false.
              if(!insideOneTree(selectedNodes)){
                 IBISMessage.getInstance().showWarning(getLangString("RepositoryExportPathsSeparate"), getLangString("Warning"));
              }
              else{
                  return (!(RepositoryTreeUtil.isInsideAtticDirectory(selectedNodes)) && (!(RepositoryTreeUtil.isRootNode(selectedNodes))) && canExport(selectedNodes));
                }
          
            }
        }
        return false;
    }

 
  /**
   * Compares each node's insideGlobal flag with the first node's. The list must not be empty,
   * because get(0) is read when there is more than one node.
   */
  private boolean  insideOneTree(List<RepositoryTreeNode> selectedNodes){
    if(selectedNodes.size() == 1){
      return true;
    }
    else{
      boolean insideGlobal = selectedNodes.get(0).insideGlobal();
      for(RepositoryTreeNode repositoryTreeNode : selectedNodes){
        if(repositoryTreeNode.insideGlobal() != insideGlobal){
          return false;
        }
      }
      return true;
    }
    
  }
  
   
   
    /**
     * Returns false for a null or empty list. Otherwise every node must pass
     * RepositoryUtils.canExport; one refusal disables the export.
     */
    private boolean canExport(List<RepositoryTreeNode> selectedNodes)
    {
        if ((selectedNodes != null) && (!(selectedNodes.isEmpty())))
        {
            for (RepositoryTreeNode selectedNode : selectedNodes)
            {
                if (!(RepositoryUtils.canExport(selectedNode)))
                {
                    return false;
                }
            }
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * A single node named "Foo" gives "Foo.repository.zip". Several nodes give the name of the
     * first node's parent structure-level node. With no selection the name is
     * "repository.objects.zip".
     */
    protected String getExportFileName()
    {
        if ((getSelectedRepositoryTreeNodes() != null) && (!(getSelectedRepositoryTreeNodes().isEmpty())))
        {
          if(getSelectedRepositoryTreeNodes().size() == 1){
            return getSelectedRepositoryTreeNodes().get(0).toString() + ".repository.zip";
          }else{
            RepositoryTreeNode parentNode = RepositoryTreeUtil.getParentStructureLevelNode(getSelectedRepositoryTreeNodes().get(0));
            return parentNode.toString() + ".repository.zip";
          }
        }
        return "repository.objects.zip";
    }
}

/*
 * Adds or removes selected module tree nodes as favourites, depending on a flag fixed at
 * construction. canUseAction allows only nodes whose module version is "head". perform takes an
 * explicitly set tree node in preference to the tree selection. Each module whose state matches
 * the flag has its favourite flag flipped, which is then sent to the server with the owner user
 * and group taken from the server tree or the local tree. Afterwards the favourites tree is
 * reloaded, a confirmation is shown and pending events are fetched.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleEditorPanel;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.servercalls.FavouriteModuleServerCall;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AddFavouritesAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public abstract class ServerModuleAddFavouriteAction extends AddFavouritesAction<ModuleTreeNode> {

  private final AbstractBaseTree<ModuleTreeNode> moduleTree;

  /**
   * Favourite state the modules are expected to have: true makes this a "RemoveFavourite" action
   * that clears the flag, false an "AddFavourite" action that sets it.
   */
  private final boolean isFavourite;



  public ServerModuleAddFavouriteAction(final AbstractBaseTree<ModuleTreeNode> moduleTree, final boolean isFavourite) {
    super(BasePanel.getLangString(isFavourite ? "RemoveFavourite" : "AddFavourite"));
    this.moduleTree = moduleTree;
    this.isFavourite = isFavourite;
  }



  @Override
  public AbstractBaseTree<ModuleTreeNode> getBaseTree() {
    return moduleTree;
  }


  @Override
  public boolean canUseAction() {
    if (super.canUseAction()) {
      final List<ModuleTreeNode> nodes = getBaseTree().getSelectedNodes();
      for (final ModuleTreeNode node : nodes) {
        // check working version of Module
        if (!node.getModuleData().getVersion().equals("head")) {
          return false;
        }
      }
      return true;
    }
    return false;
  }



  @Override
  public void perform( final ActionEvent e ) throws VelnonexException {
    List<ModuleTreeNode> selectedNodes = getBaseTree().getSelectedNodes();
    // A tree node set directly on the action, such as the node under a context menu, replaces the
    // whole selection.
    if (getTreenode() != null) {
      final List<ModuleTreeNode> nodeList = new ArrayList<ModuleTreeNode>(1);
      nodeList.add(0, getTreenode());
      selectedNodes = nodeList;
    }
    // Nothing selected: a warning is shown and the method returns before fetching events.
    if (selectedNodes.isEmpty()) {
      IBISMessage.getInstance().showWarning(getBaseTree(), getLangString("NoModuleIsSelected"), getLangString("NoModuleSelected"));
      return;
    }
    else if (selectedNodes.size() == 1) {
      // A true result means the module is now a favourite, so the favourites tree is reloaded
      // here; removals were already reloaded inside addFavSingleModule.
      if (addFavSingleModule(selectedNodes.get(0))) {
        ModuleEditorPanel.reloadFavouriteModuleTreeFromLocalFiles(BasePanel.getWorkflowPanel().getTwfFavouriteModulesTreeForDragAndDrop(), null, true );
        IBISMessage.getInstance().showInformationOrNotAgain(getBaseTree(), null, null, BasePanel.getLangString("AddToFavourite.done"),
            "HideInformationDialog.TestResults.AddToFavourite.Done");
      }
      else {
        IBISMessage.getInstance().showInformationOrNotAgain(getBaseTree(), null, null, BasePanel.getLangString("RemoveFromFavourite.done"),
            "HideInformationDialog.TestResults.RemoveFromFavourite.Done");
      }
    }
    else {
      boolean isAddedModules = false;
      for (final ModuleTreeNode treeNode : selectedNodes) {
        // Only modules whose current state matches the flag are flipped. isAddedModules keeps the
        // result of the last flipped module and stays false if none was flipped, which shows the
        // removal message.
        if (treeNode.getModuleData().isFavourite() == isFavourite) {
          isAddedModules = addFavSingleModule(treeNode);
        }
      }
      if (selectedNodes.size() > 1) {
        if (isAddedModules) {
          ModuleEditorPanel.reloadFavouriteModuleTreeFromLocalFiles(BasePanel.getWorkflowPanel().getTwfFavouriteModulesTreeForDragAndDrop(), null, true );
          IBISMessage.getInstance().showInformationOrNotAgain(getBaseTree(), null, null, BasePanel.getLangString("AddModulesToFavourite.done"),
              "HideInformationDialog.TestResults.AddToFavourite.Done");
        }
        else {
          IBISMessage.getInstance().showInformationOrNotAgain(getBaseTree(), null, null, BasePanel.getLangString("RemoveModulesToFavourite.done"),
              "HideInformationDialog.TestResults.RemoveFromFavourite.Done");
        }
      }
    }
    IBISEventWorkerThread.getInstance().getEventsImmediately();
  }



  /**
   * Flips the favourite flag on the node's own ModuleData and returns the new value; for example,
   * when adding, false becomes true and the result is true.
   */
  private boolean addFavSingleModule(final ModuleTreeNode moduleTreeNode) throws VelnonexException {
    final ModuleData moduleData = moduleTreeNode.getModuleData();
    moduleData.setFavourite(!isFavourite);

    String username = null;
    String usergroup = null;


    // The server tree is searched first and the local tree only when the server tree has no match;
    // with no match in either, null user and group are sent.
    final ModuleTreeNode servernode = BasePanel.getWorkflowPanel().getTwfServerModulesTreeForDragAndDrop( ).findModuleTreeNode(moduleData.getModuleName());
    final ModuleTreeNode localnode = BasePanel.getWorkflowPanel().getLocalModulesTreeForDragAndDrop( ).findModuleTreeNode(moduleData.getModuleName());
    if (servernode != null) {
      username = servernode.getUser();
      usergroup = servernode.getUserGroup();
    }
    else
      if (localnode != null) {
        username = localnode.getUser();
        usergroup = localnode.getUserGroup();
      }

    final FavouriteModuleServerCall call = new FavouriteModuleServerCall(moduleData, username, usergroup);
    // Sent with the blocking client instance.
    call.sendWithBlockingInstance();

    // After a removal the favourites tree is reloaded with this module's data.
    if (!moduleData.isFavourite()) {
      ModuleEditorPanel.reloadFavouriteModuleTreeFromLocalFiles(BasePanel.getWorkflowPanel().getTwfFavouriteModulesTreeForDragAndDrop(), moduleData, false );
    }

    return moduleData.isFavourite();
  }



  /**
   * Subclasses supply the candidate nodes.
   */
  public abstract List<ModuleTreeNode> getModuleTreeNodes();
}

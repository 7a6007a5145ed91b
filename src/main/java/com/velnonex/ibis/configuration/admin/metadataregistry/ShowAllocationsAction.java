/*
 * A toolset action that takes the property selected in a registry table and finds the allocation
 * tree nodes carrying that property's name. It then selects and scrolls to them, or shows an
 * information message when none exist. Subclasses supply the tree and the table through the two
 * abstract getters, which are called again on each use.
 */
package com.velnonex.ibis.configuration.admin.metadataregistry;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Action which shows all {@link AllocationTreeNode}s in the {@link AllocationTree}
 * The {@link AllocationTree} gets searched for the Name of the Property and the found 
 * Nodes get selected.
 */
public abstract class ShowAllocationsAction extends AbstractToolsetAction {


  public ShowAllocationsAction() {
    super(BasePanel.getLangString("PropertyRegistryPanelMenuShowAllocations"));
  }

  @Override
  public void perform(ActionEvent event) throws VelnonexException {
    // canShow guarantees a non-null selected property before getName is called on it.
    if (isEnabled() && canShow()) {
      IBISProperty property = getRegistryTable().getSelectedProperty();
      List<AllocationTreeNode> foundAllocations = getAllocationTree().getAllocationNodes(property.getName());
      // An empty result list shows a message instead of changing the tree selection.
      if (foundAllocations.size() == 0) {
        IBISMessage.getInstance().showInformation(getLangString("PropertyRegistryPanelShowAllocationsNotFound"));
      } else {
        TreeUIUtil.selectAndScrollTo(getAllocationTree(), foundAllocations);
      }
    }
  }

  public abstract AllocationTree getAllocationTree();
  
  public abstract RegistryTable getRegistryTable();
 
  public boolean canShow() {
    // Both checks are needed: rows can be selected while getSelectedProperty still returns null.
    return getRegistryTable().getSelectedRowCount() > 0 &&  getRegistryTable().getSelectedProperty() != null;
  }

}

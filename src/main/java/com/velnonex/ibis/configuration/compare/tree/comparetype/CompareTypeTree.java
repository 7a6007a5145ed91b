/*
 * Checkbox tree that lists seven comparison categories, each with a fixed key and a localised
 * label. getCompareTypes returns the keys of the checked nodes. Nodes come from a static factory
 * shared by all instances, and getCompareTypes reads them from that factory rather than from the
 * tree.
 */
package com.velnonex.ibis.configuration.compare.tree.comparetype;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTree;

import java.util.HashSet;
import java.util.Set;

/**
 * Compare Type Tree
 *
 */

public class CompareTypeTree extends CheckBoxTree{

  public CompareTypeTree() {
    super(false, false, false, false);
    setTreeModel(new CompareTypeTreeModel());
    setCellRenderer(new CompareTypeTreeCellRenderer());
    addMouseListener(new CompareTypeCheckBoxListener(this));
  }

  public void loadTree(){
    // The tree's nodes are removed first, then rebuilt, then the model is reloaded so the view
    // shows the new nodes.
    this.getTreeModel().deleteAllNodes();
    buildTree();
    this.getTreeModel().reload();
  }

  private void buildTree() {
    // Clearing the factory drops the root that the model's constructor registered under
    // "compareTypes", along with any earlier type nodes. After loadTree, only the seven nodes
    // below are counted.
    CompareTypeTreeNodeFactory.reset();
    addCompareTypeSubTree();
  }

  public Set<String> getCompareTypes() {
    // Reads the shared factory, so loading another instance replaces the nodes seen here. The
    // result is empty if nothing is checked.
    CompareTypeTreeNode[] compareTypeTreeNodes = CompareTypeTreeNodeFactory.getCompareTypeTreeNodes();
    Set<String> types = new HashSet<>();
    for (CompareTypeTreeNode compareTypeTreeNode : compareTypeTreeNodes) {
      if (compareTypeTreeNode.isSelected()) {
        types.add(compareTypeTreeNode.getCompareKey());
      }
    }
    return types;
  }

  private void addCompareTypeSubTree() {
    // Keys are what getCompareTypes returns; labels are only displayed.
    appendNode(CompareTypeTreeNodeFactory.getInstance("license", BasePanel.getLangString("Deploy.License")), true);
    appendNode(CompareTypeTreeNodeFactory.getInstance("libraries", BasePanel.getLangString("Deploy.Library")), true);
    appendNode(CompareTypeTreeNodeFactory.getInstance("configurations", BasePanel.getLangString("ServerConfiguration")), true);
    appendNode(CompareTypeTreeNodeFactory.getInstance("keys", BasePanel.getLangString("KeyManager")), true);
    appendNode(CompareTypeTreeNodeFactory.getInstance("edirules", BasePanel.getLangString("Deploy.EDIRules")), true);
    appendNode(CompareTypeTreeNodeFactory.getInstance("schedulers", BasePanel.getLangString("SchedulerManager")), true);
    appendNode(CompareTypeTreeNodeFactory.getInstance("systemconnectioninfo", BasePanel.getLangString("SystemConnections")), true);
  }

  @Override
  public String getComponentName() {
    return "CompareType";
  }


}

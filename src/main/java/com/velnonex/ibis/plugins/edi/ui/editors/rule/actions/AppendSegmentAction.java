/*
 * Supplies an append action labelled "Segment" for the rule editor's tree, built on the generic
 * tree-node append action and typed to XML tree nodes.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.rule.actions;

import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlBaseTreeNode;
import com.velnonex.ibis.utils.VelnonexException;

public abstract class AppendSegmentAction extends AppendTreeNodeAction<XmlBaseTreeNode> {
  
  /**
   * Passes the fixed label "Segment" to the base append action.
   */
  public AppendSegmentAction() {
    super("Segment");
  }

  @Override
  protected XmlBaseTreeNode createNewNode() throws VelnonexException {
    return null;
  }

}

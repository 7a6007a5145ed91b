/*
 * Supplies an append action labelled "Complex element" for the rule editor's tree, built on the
 * generic tree-node append action and typed to XML tree nodes.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.rule.actions;

import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlBaseTreeNode;
import com.velnonex.ibis.utils.VelnonexException;

public abstract class AppendComplexElementAction extends AppendTreeNodeAction<XmlBaseTreeNode> {

  /**
   * Passes the fixed label "Complex element" to the base append action.
   */
  public AppendComplexElementAction() {
    super("Complex element");
  }

  @Override
  protected XmlBaseTreeNode createNewNode() throws VelnonexException {
    return null;
  }

}

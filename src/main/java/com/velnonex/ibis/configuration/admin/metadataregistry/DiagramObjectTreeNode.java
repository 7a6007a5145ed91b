/*
 * Tree node whose user object is a diagram object name string, with a lookup that finds child
 * allocation nodes by their property name.
 */
package com.velnonex.ibis.configuration.admin.metadataregistry;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class DiagramObjectTreeNode extends DefaultMutableTreeNode {

  public DiagramObjectTreeNode(String diagramObjectName) {
    super(diagramObjectName, true);
  }

  public DiagramObjectTreeNode(String diagramObjectName, boolean allowsChildren) {
    super(diagramObjectName, allowsChildren);
  }

  public boolean allocationExists(String propertyName){
    return allocationIndex(propertyName) != -1;
  }

  /**
   * Scans the children in order and returns the index of the first AllocationTreeNode whose name
   * equals propertyName, or -1 if there is none. Other child types are skipped. A null
   * propertyName throws inside the try, the exception is swallowed, and the result is also -1.
   */
  public int allocationIndex(String propertyName){
    int x;
    for(x=0; x<getChildCount(); x++){
      try{
        TreeNode currNode = getChildAt(x);
        if(currNode instanceof AllocationTreeNode &&
                propertyName.equals(((AllocationTreeNode)currNode).getObjectName())){
          return x;
        }
      } catch(Exception ex) {}
    }
    return -1;
  }

  public String getObjectName(){
    return (String)getUserObject();
  }

  @Override
  public String toString() {
    return getObjectName();
  }
}

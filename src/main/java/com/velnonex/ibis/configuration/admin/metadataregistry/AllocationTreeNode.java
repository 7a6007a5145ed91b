/*
 * Leaf node for one allocated property under a diagram object, flagged when the allocation is new.
 */
package com.velnonex.ibis.configuration.admin.metadataregistry;

public class AllocationTreeNode extends DiagramObjectTreeNode {

  private boolean isNew = false;

  public AllocationTreeNode(String objectName, boolean isNew) {
    super(objectName, false);
    this.isNew = isNew;
  }

  public boolean isNew() {
    return isNew;
  }

  public void setNew(boolean aNew) {
    isNew = aNew;
  }
}

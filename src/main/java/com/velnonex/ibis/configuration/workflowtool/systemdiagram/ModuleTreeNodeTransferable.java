/*
 * Wraps one ModuleTreeNode for AWT data transfer, such as drag and drop, by offering a single
 * DataFlavor whose representation class is ModuleTreeNode. A receiver asks for that flavor and
 * gets back the node reference held here.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram;

import com.velnonex.ibis.configuration.module.ModuleTreeNode;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class ModuleTreeNodeTransferable implements Transferable {
  
  protected ModuleTreeNode moduleTreeNode;
  private DataFlavor           moduleTreeNodeFlavor;
  private DataFlavor[]         supportedFlavors;
  
  /**
   * Constructs the transferable which contains a ModuleTreeNode.
   * @param node The ModuleTreeNode instance to transfer.
   */
  public ModuleTreeNodeTransferable(ModuleTreeNode node) {
    moduleTreeNode = node;
    // Each instance builds its own flavor. The description text is only a readable name; the
    // representation class is what identifies the flavor.
    moduleTreeNodeFlavor = new DataFlavor(ModuleTreeNode.class, "Module tree node");
    supportedFlavors = new DataFlavor[] { moduleTreeNodeFlavor };
  }
  
  /* (non-Javadoc)
   * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
   */
  public DataFlavor[] getTransferDataFlavors() {
    return supportedFlavors;
  }

  /* (non-Javadoc)
   * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
   */
  public boolean isDataFlavorSupported(DataFlavor flavor) {
    // Any flavor whose representation class is ModuleTreeNode is accepted, whatever its MIME type
    // or description. A null flavor raises NullPointerException here.
    return flavor.getRepresentationClass().equals(ModuleTreeNode.class);
  }

  /* (non-Javadoc)
   * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
   */
  public Object getTransferData(DataFlavor df) 
     throws UnsupportedFlavorException, IOException {
   
    // DataFlavor.equals compares MIME type and representation class. A match returns the stored
    // field directly, and any other flavor raises UnsupportedFlavorException.
    if (df.equals(moduleTreeNodeFlavor)) {
      return moduleTreeNode;
    }
    else {
      throw new UnsupportedFlavorException(df);
    }
  }


  
}

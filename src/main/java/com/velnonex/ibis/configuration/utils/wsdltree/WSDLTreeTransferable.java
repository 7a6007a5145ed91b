/*
 * Wraps one WSDLElementNode for Swing data transfer. It offers the node as a JVM-local object
 * reference, so a receiver in the same JVM gets the very same instance, and also as plain text
 * built from its toString.
 */
package com.velnonex.ibis.configuration.utils.wsdltree;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class WSDLTreeTransferable implements Transferable {

  /**
   * The local-object-reference MIME type passes a reference instead of a serialized copy; the
   * transfer handler relies on this when it compares path roots by identity.
   */
  private static String wsdlElementNodeType = "application/x-java-jvm-local-objectref;class=" +
      WSDLElementNode.class.getName();

  public static final DataFlavor wsdlElementNodeFlavor = createWSDLElementNodeFlavor();

  private static DataFlavor createWSDLElementNodeFlavor() {
    try {
      return new DataFlavor(wsdlElementNodeType);
    }
    catch (ClassNotFoundException e) {
      e.printStackTrace();
      return null;
    }
  }

  private WSDLElementNode node;

  public WSDLTreeTransferable(WSDLElementNode node) {
    this.node = node;
  }

  /* (non-Javadoc)
   * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
   */
  public Object getTransferData(DataFlavor flavor)
      throws UnsupportedFlavorException, IOException {
    if (flavor.equals(wsdlElementNodeFlavor)) {
      return node;
    }
    if (flavor.equals(DataFlavor.stringFlavor)) {
      return node.toString();
    }
    return null;
  }

  /* (non-Javadoc)
   * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
   */
  public DataFlavor[] getTransferDataFlavors() {
    // The node flavor is listed first, which marks it as the preferred flavor over the text form.
    return new DataFlavor[] {wsdlElementNodeFlavor, DataFlavor.stringFlavor};
  }

  /* (non-Javadoc)
   * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
   */
  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return flavor.equals(wsdlElementNodeFlavor) || flavor.equals(DataFlavor.stringFlavor);
  }

}

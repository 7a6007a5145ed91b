package com.velnonex.ibis.configuration.form;

import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * XulNodeTransferable
 *
 * Wrapper fuer clipboards
 *
 */
class XulNodeTransferable implements  Transferable,ClipboardOwner {

  // Data type human-presentable access string
  public static final String HUMAN_STRING = "XulTreeNode";

  // data flavor to pass a Serialized object
  protected static final DataFlavor serializedDataFlavor = new DataFlavor (DataFlavor.javaJVMLocalObjectMimeType +
                                                                           "; class=com.velnonex.ibis.configuration.form.XulTreeNode",
                                                                           HUMAN_STRING);

  // the data
  XmlProcessingTreeNode _data;

  public XulNodeTransferable (XmlProcessingTreeNode data) {
    _data = data;
  }

  /**
   * Returns the stored node itself, not a copy.
   */
  public Object getTransferData (DataFlavor dataFlavor) throws UnsupportedFlavorException, IOException {
    if (isDataFlavorSupported(dataFlavor)) {
      return _data;
    } else {
      throw new UnsupportedFlavorException(dataFlavor);
    }
  }

  public DataFlavor[] getTransferDataFlavors() {
    // Uses the JVM-local object MIME type, so the node is only handed over within the same JVM.
    return new DataFlavor[] { serializedDataFlavor };
  }

  public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
    // Only the human-presentable name is compared, so any flavor named "XulTreeNode" is accepted
    // whatever its MIME type.
    return dataFlavor.getHumanPresentableName().equals(HUMAN_STRING);
  }

  /**
   * There is nothing to release when another owner takes the clipboard.
   */
  public void lostOwnership (Clipboard clipboard, Transferable contents) {
    // do nothing
  }

  /**
   * getSerializedDataFlavor
   *
   * Access method to get the DataFlavor used to pass a serialized object via a transferable
   *
   * @return    the serialized data flavor
   */
  public static final DataFlavor getSerializedDataFlavor(){
    return serializedDataFlavor;
  }
}

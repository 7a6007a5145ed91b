/*
 * Supports drag-and-drop and clipboard paste in a WSDL tree. The selected WSDLElementNode is
 * wrapped for export, and incoming WSDL element nodes or serialized XSD nodes are checked in
 * canImport and then passed to the tree model's importNode in importData. Both import methods find
 * the target the same way: the drop location's path while dragging, otherwise the tree's current
 * selection. Imports are accepted only while the tree is editable, and move versus copy depends on
 * whether the dragged node and the target share the same root node.
 */
package com.velnonex.ibis.configuration.utils.wsdltree;

import com.velnonex.ibis.configuration.utils.xsdtree.XsdNodeTransferable;
import com.velnonex.ibis.configuration.utils.xsdtree.XsdTreeNode;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

public class WSDLTreeTransferHandler extends TransferHandler {

  private static final long serialVersionUID = 1L;

  private static final IBISTracer Tracer = IBISTracer.getTracer(WSDLTreeTransferHandler.class);

  /* (non-Javadoc)
   * @see javax.swing.TransferHandler#createTransferable(javax.swing.JComponent)
   */
  @Override
  protected Transferable createTransferable(JComponent c) {
    Tracer.debug("createTransferable");
    WSDLTree wsdlTree = (WSDLTree) c;
    Object currentNodeObj = wsdlTree.getLastSelectedPathComponent();

    // Only a WSDLElementNode selection is exported; returning null starts no transfer, for example
    // when nothing is selected.
    if ((currentNodeObj != null) && (currentNodeObj instanceof WSDLElementNode) ) {
      return new WSDLTreeTransferable((WSDLElementNode)currentNodeObj);
    }
    return null;
  }

  /* (non-Javadoc)
   * @see javax.swing.TransferHandler#exportDone(javax.swing.JComponent, java.awt.datatransfer.Transferable, int)
   */
  @Override
  protected void exportDone(JComponent source, Transferable data, int action) {
    super.exportDone(source, data, action);
  }

  /* (non-Javadoc)
   * @see javax.swing.TransferHandler#getSourceActions(javax.swing.JComponent)
   */
  @Override
  public int getSourceActions(JComponent c) {
    // Both actions are offered so that canImport can choose MOVE or COPY per drop.
    return COPY_OR_MOVE;
  }

  /* (non-Javadoc)
   * @see javax.swing.TransferHandler#canImport(javax.swing.TransferHandler.TransferSupport)
   */
  @Override
  public boolean canImport(TransferHandler.TransferSupport support) {
    WSDLTree wsdlTree = (WSDLTree)support.getComponent();
    // A read-only tree refuses every flavor, for drops and for paste alike.
    if (!wsdlTree.isEditable()) {
      return false;
    }
    if (support.isDataFlavorSupported(WSDLTreeTransferable.wsdlElementNodeFlavor) ||
        support.isDataFlavorSupported(XsdNodeTransferable.getSerializedXsdDataFlavor())) {
      TreePath targetTreePath = null;
      //for drag and drop operation
      if (support.isDrop()) {
        JTree.DropLocation targetTreeLocation = (JTree.DropLocation) support.getDropLocation();
        targetTreePath = targetTreeLocation.getPath();
      }
      //for copy/(paste) operation
      else {
        targetTreePath = wsdlTree.getSelectionPath();
        Tracer.debug("canImport (copy Action), checking path " + targetTreePath);
      }
      if (targetTreePath != null) {
        MutableTreeNode targetNode = (MutableTreeNode) targetTreePath.getLastPathComponent();
        if (support.isDataFlavorSupported(WSDLTreeTransferable.wsdlElementNodeFlavor) ) {
          WSDLElementNode draggedNode = null;
          try {
            draggedNode = (WSDLElementNode) support.getTransferable().getTransferData(
                WSDLTreeTransferable.wsdlElementNodeFlavor);
          }
          catch (UnsupportedFlavorException e) {
            //should not happen
            return false;
          }
          catch (IOException e) {
              return false;
          }

          if(support.isDrop()) {
            support.setShowDropLocation(true);
            // The roots are compared by identity, which works because the node flavor carries the
            // live object reference. The same root means the node comes from the definition being
            // edited, so the drop is shown as a move; a node from another tree is shown as a copy.
            if (draggedNode.getPath()[0] == targetTreePath.getPathComponent(0)) {

              support.setDropAction(MOVE);
            }
            else {
              support.setDropAction(COPY);
            }
          }
          // Final acceptance belongs to the dragged node itself, which decides whether it may
          // become a child of the target.
          return draggedNode.isPossibleChildOf(targetNode);
        }
        else if (support.isDataFlavorSupported(XsdNodeTransferable.getSerializedXsdDataFlavor())) {
          if(support.isDrop()) {
            support.setShowDropLocation(true);
            support.setDropAction(COPY);
          }
            // XSD nodes are accepted only onto XsdTreeNode targets, and a drop is always a copy.
            return (targetNode instanceof XsdTreeNode);
        }
      }
    }
    return false;
  }

  @Override
  public boolean importData(TransferHandler.TransferSupport support) {
    WSDLTree wsdlTree = (WSDLTree)support.getComponent();
    // Swing calls canImport before a drop reaches importData, so only a paste has to run the check
    // here.
    if (!support.isDrop() && !canImport(support)) {
      return false;
    }
    // Stays -1 for a paste; for a drop it takes the drop location's child index, which Swing sets
    // to -1 when the drop is onto a node rather than between its children.
    int importAtIndex = -1;
    TreePath targetTreePath = null;
    //the target node, where the data gets dropped
    if (support.isDrop()) {
      JTree.DropLocation targetTreeLocation = (JTree.DropLocation) support.getDropLocation();
      targetTreePath = targetTreeLocation.getPath();
      importAtIndex = targetTreeLocation.getChildIndex();
    }
      //for copy/(paste) action
      else {
        targetTreePath = wsdlTree.getSelectionPath();
      }
    if (targetTreePath != null) {
        MutableTreeNode targetNode = (MutableTreeNode) targetTreePath.getLastPathComponent();
        if (support.isDataFlavorSupported(WSDLTreeTransferable.wsdlElementNodeFlavor)) {
          WSDLElementNode draggedNode = null;
          try {
            draggedNode = (WSDLElementNode) support.getTransferable().getTransferData(
                WSDLTreeTransferable.wsdlElementNodeFlavor);
          }
          catch (UnsupportedFlavorException e) {
            //should not happen
            return false;
          }
          catch (IOException e) {
              return false;
          }
          //dropped node is not part of definition that is currently edited
          if (draggedNode.getPath()[0] != targetTreePath.getPathComponent(0)) {
            return wsdlTree.getWSDLTreeModel().importNode(targetNode, draggedNode, importAtIndex);
          }
          //dropped node is part of the same definition, so it would have to be moved
          else {
            Tracer.debug("moving a node is not supported yet");
          }
        }
        else if (support.isDataFlavorSupported(XsdNodeTransferable.getSerializedXsdDataFlavor())) {
         XsdTreeNode draggedNode = null;
          try {
            draggedNode = (XsdTreeNode) support.getTransferable().getTransferData(
                XsdNodeTransferable.getSerializedXsdDataFlavor());
          }
          catch (UnsupportedFlavorException e) {
            return false;
          }
          catch (IOException e) {
            return false;
          }
          Tracer.debug("dropped node " + draggedNode);
          // Unlike WSDL nodes, XSD nodes are imported without checking which tree they came from.
          return wsdlTree.getWSDLTreeModel().importNode(targetNode, draggedNode, importAtIndex);
        }
        }
    return false;
  }

  /* (non-Javadoc)
   * @see javax.swing.TransferHandler#exportToClipboard(javax.swing.JComponent, java.awt.datatransfer.Clipboard, int)
   */
  @Override
  public void exportToClipboard(JComponent comp, Clipboard clip, int action)
      throws IllegalStateException {
    super.exportToClipboard(comp, clip, action);
    // The superclass put the node on the clipboard, but exportDone here removes nothing, so a cut
    // leaves the node in the tree and is only logged.
    if (action == MOVE) {
      Tracer.debug("exportToClipboard() cut not supported yet");
    }
  }
}

/*
 * Accepts drops of source document tree nodes onto the lookup mapping table and writes the node's
 * XML path into the XPath cell under the drop point. canImport checks the data flavor, the XPath
 * column and an existing row, and selects that cell as feedback. importData repeats the check,
 * reads the node from the transferable and sets the cell value.
 */
package com.velnonex.ibis.plugins.lookup.ui.module.tables;

import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.plugins.complexlookup.ui.module.SourceDocumentTransferable;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * transfer handler for lookup table
 */
public class LookupMappingTableTransferHandler extends TransferHandler {

  private static final IBISTracer Tracer = IBISTracer
      .getTracer(LookupMappingTableTransferHandler.class);

  @Override
  public boolean canImport(TransferSupport support) {
    // Only payloads offered in SourceDocumentTransferable's flavor are considered.
    if (!support.isDataFlavorSupported(SourceDocumentTransferable.getDataFlavour())) {
      return false;
    }

    LookupMappingTable table = (LookupMappingTable) support.getComponent();
    Point location = support.getDropLocation().getDropPoint();

    if (!isCorrectLocation(table, location)) {
      return false;
    }

    // Selecting the target cell shows where the path will land; this happens on every accepted
    // canImport call, including the one inside importData.
    table.setSelectedCell(table.rowAtPoint(location), table.columnAtPoint(location));

    return true;
  }

  private boolean isCorrectLocation(LookupMappingTable table, Point location) {
    // rowAtPoint and columnAtPoint give -1 outside the table, and -1 fails both the column check
    // and the row check.
    int column = table.columnAtPoint(location);
    LookupMappingTableModel model = (LookupMappingTableModel) table.getModel();
    if (!model.isColumnXPath(column)) {
      return false;
    }
    int row = table.rowAtPoint(location);
    return (row >= 0) && (row < table.getRowCount());
  }

  /**
   * Dragging from this table is not supported.
   */
  @Override
  public int getSourceActions(JComponent c) {
    return TransferHandler.NONE;
  }

  @Override
  public boolean importData(TransferSupport support) {
    if (!canImport(support)) {
      // this should not happen, as the transferHandler calls canImport itself...
      return false;
    }
    try {
      LookupMappingTable table = (LookupMappingTable) support.getComponent();
      Transferable transferable = support.getTransferable();
      SourceDocumentTransferable.SourceDocumentTransferableObject transferData =
          (SourceDocumentTransferable.SourceDocumentTransferableObject) transferable
              .getTransferData(SourceDocumentTransferable.getDataFlavour());
      Point dropPoint = support.getDropLocation().getDropPoint();

      dropOnTableColumn(table, transferData.getNode(), dropPoint);

      return true;
    }
    catch (UnsupportedFlavorException e) {
      // Flavor and I/O failures are both logged, and the import is reported as unsuccessful by
      // returning false.
      Tracer.warn("importData()", e);
    }
    catch (IOException e) {
      Tracer.warn("importData()", e);
    }
    return false;
  }

  private void dropOnTableColumn(LookupMappingTable table, XmlProcessingTreeNode treeNode,
      Point dropPoint) {

    // A transfer object without a node leaves the table unchanged, though importData still returns
    // true.
    if (treeNode == null) {
      return;
    }

    String path = treeNode.getXmlNode().getPath();
    // The path is written through the table into column 1, which the model stores as the
    // TaskAction's XPath.
    table.setValueAt(path, table.rowAtPoint(dropPoint), table.columnAtPoint(dropPoint));
  }

}

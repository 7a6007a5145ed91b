/*
 * Accepts drags carrying SourceDocumentTransferable's flavor onto the XPath column of a
 * ComplexLookupMappingTable, and writes the dragged XML node's path into the row under the drop
 * point. canImport checks the flavor and the location and selects the target cell as visual
 * feedback. importData runs canImport again, extracts the node and namespace map, and hands them
 * to dropOnTableColumn. That method makes the path relative to the table's parent XPath when one
 * is set, then stores it through the table's setValueAt. The handler exports nothing.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.tables;

import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.plugins.complexlookup.IBISComplexLookupClient;
import com.velnonex.ibis.plugins.complexlookup.ui.module.SourceDocumentTransferable;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class ComplexLookupMappingTableTransferHandler extends TransferHandler
{
	private static final IBISTracer Tracer = IBISTracer.getTracer(ComplexLookupMappingTableTransferHandler.class);

	@Override
	public boolean canImport(TransferSupport support)
	{

		if (!support.isDataFlavorSupported(SourceDocumentTransferable.getDataFlavour()))
		{
			return false;
		}

		// The cast requires this handler to be installed on a ComplexLookupMappingTable, as that
		// table's constructor does.
		ComplexLookupMappingTable table = (ComplexLookupMappingTable) support.getComponent();

		Point location = support.getDropLocation().getDropPoint();

		if (!isCorrectLocation(table, location))
		{
			return false;
		}

		// set cell selection to provide visual information to user
		table.setSelectedCell(table.rowAtPoint(location), table.columnAtPoint(location));

		return true;

	}

	private boolean isCorrectLocation(ComplexLookupMappingTable table, Point location)
	{
		int column = table.columnAtPoint(location);

		ComplexLookupMappingTableModel model = (ComplexLookupMappingTableModel) table.getModel();

		// dropping of XPath's are only allowed in 'XPath' column
		if (!model.isColumnXPath(column))
		{
			return false;
		}

		int row = table.rowAtPoint(location);

		// rowAtPoint gives -1 below the last row, so a drop must land on an existing row.
		return (row >= 0 && row < table.getRowCount());
	}

	@Override
	public int getSourceActions(JComponent component)
	{
		// NONE keeps the table from acting as a drag source.
		return TransferHandler.NONE;
	}

	@Override
	public boolean importData(TransferSupport support)
	{

		// Rechecks flavor and location at drop time, so a drop outside the XPath column is
		// refused.
		if (!canImport(support))
		{
			return false;
		}

		try
		{
			ComplexLookupMappingTable table = (ComplexLookupMappingTable) support.getComponent();

			Transferable transferable = support.getTransferable();

			SourceDocumentTransferable.SourceDocumentTransferableObject transferData = (SourceDocumentTransferable.SourceDocumentTransferableObject) transferable
					.getTransferData(SourceDocumentTransferable.getDataFlavour());

			XmlProcessingTreeNode xmlNode = transferData.getNode();
			Map<String, String> nameSpaces = transferData.getNameSpaceMap();

			Point dropPoint = support.getDropLocation().getDropPoint();

			// we assume correct location on drop
			dropOnTableColumn(table, xmlNode, nameSpaces, dropPoint);

			return true;
		}
		catch (UnsupportedFlavorException ex)
		{
			// A flavor or I/O failure is logged, and the drop is reported as failed by the false
			// return below.
			Tracer.warn("importData()", ex);
		}
		catch (IOException ioex)
		{
			Tracer.warn("importData()", ioex);
		}

		return false;
	}

	private void dropOnTableColumn(ComplexLookupMappingTable table, XmlProcessingTreeNode treeNode,
			Map<String, String> namespaces, Point dropPoint)
	{

		// we have dropped on XPath column, so find the table row we have
		// dropped on, and set value of column in this row
		if (treeNode == null)
		{
			// With no node nothing is written, although importData still reports success.
			return;
		}

		String path = treeNode.getXmlNode().getPath();

		if (StringUtil.isSet(table.getParentXPath()))
		{
			// Resolved with the dragged document's namespace map; a node outside the parent XPath
			// yields an unset path, and the user is told.
			path = XPathUtil.getXPathRelativeToParentNode(treeNode.getXmlNode(), table.getParentXPath(),
					namespaces);

			if (StringUtil.isNotSet(path))
			{
				String infoMsg = IBISComplexLookupClient
						.getLangString("ComplexLookupMappingTableTransferHandler.Info.PathNotRelativeToParentXPath");
				IBISMessage.getInstance().showInformation(infoMsg);
			}
		}
		
		// Even an unset relative path is written, clearing the cell; JTable.setValueAt converts
		// the view indices to model indices.
		table.setValueAt(path, table.rowAtPoint(dropPoint), table.columnAtPoint(dropPoint));
	}

}

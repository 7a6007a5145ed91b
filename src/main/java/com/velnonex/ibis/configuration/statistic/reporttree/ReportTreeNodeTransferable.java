/*
 * Wraps one report tree node for drag-and-drop or clipboard transfer under a single flavor,
 * identified by its human-presentable name.
 */
package com.velnonex.ibis.configuration.statistic.reporttree;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class ReportTreeNodeTransferable implements Transferable
{

	public static final String REPORT_IDENTIFIER = "ReportTreeNodeIdentifier";
	protected DataFlavor reportTreeNodeFlavor = new DataFlavor(ReportTreeNode.class,REPORT_IDENTIFIER);

	protected DataFlavor[] supportedFlavors = {reportTreeNodeFlavor,};
	protected ReportTreeNode reportTreeNode;

	public ReportTreeNodeTransferable(ReportTreeNode reportTreeNode)
	{
		this.reportTreeNode = reportTreeNode;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		return supportedFlavors;
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor dataFlavor)
	{
		// Only the presentable name is compared, so any flavor named "ReportTreeNodeIdentifier" is
		// accepted whatever its representation class.
		return dataFlavor.getHumanPresentableName().equals(REPORT_IDENTIFIER);
	}

	@Override
	public Object getTransferData(DataFlavor dataFlavor) throws UnsupportedFlavorException, IOException
	{
		if(dataFlavor.getHumanPresentableName().equals(REPORT_IDENTIFIER))
		{
			// Returns the very instance passed to the constructor, not a copy.
			return reportTreeNode;
		}
		else
		{
			throw new UnsupportedFlavorException(dataFlavor);
		}
	}
}

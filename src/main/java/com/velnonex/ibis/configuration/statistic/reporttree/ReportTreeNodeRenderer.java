/*
 * Tree cell renderer that sets icon and font by node class after the base renderer has prepared
 * the label. User nodes get an open or closed folder icon chosen by their type, plus bold text.
 * Folder nodes get a neutral folder icon. Report nodes get an icon chosen by report type, with
 * subreports in smaller text. getTreeNodeIcon holds the report-type mapping as a static method
 * that needs no renderer instance.
 */
package com.velnonex.ibis.configuration.statistic.reporttree;

import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTree;

public class ReportTreeNodeRenderer extends BaseTreeCellRenderer
{
	private static final IBISTracer Tracer = IBISTracer.getTracer(ReportTreeNodeRenderer.class);

	/**
	 * Captures the font at construction. It may be null then, so it is fetched again by the first
	 * render call that finds it null.
	 */
	private Font myFont = this.getFont();

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
			boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		// The base call runs first so that the icon and font set below override what it set.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		ImageServer imageServer = ImageServer.getInstance();
		if (this.myFont == null)
		{
			this.myFont = this.getFont();
		}
		if (value instanceof ReportTreeUserNode)
		{
			ReportTreeUserNode node = ((ReportTreeUserNode) value);
			// getType must be non-null here; a user node whose type matches none of the three
			// constants keeps the base call's icon but still gets bold text.
			if (node.getType().equals(ReportTreeUserNode.TYPE_USER))
			{
				setIcon((expanded) ? imageServer
						.getImageIcon("16x16/colored/leaf_user_folder_open_16.png") : imageServer
						.getImageIcon("16x16/colored/leaf_user_folder_closed_16.png"));
			} else if (node.getType().equals(ReportTreeUserNode.TYPE_GROUP))
			{
				setIcon((expanded) ? imageServer
						.getImageIcon("16x16/colored/leaf_group_folder_open_16.png") : imageServer
						.getImageIcon("16x16/colored/leaf_group_folder_closed_16.png"));
			} else if (node.getType().equals(ReportTreeUserNode.TYPE_SUPER_GROUP))
			{
				setIcon((expanded) ? imageServer
						.getImageIcon("16x16/colored/leaf_supergroup_folder_open_16.png")
						: imageServer
								.getImageIcon("16x16/colored/leaf_supergroup_folder_closed_16.png"));
			}
			setFont(this.myFont.deriveFont(Font.BOLD));
		}
		else if (value instanceof ReportTreeFolderNode)
		{
			setIcon((expanded) ? imageServer
					.getImageIcon("16x16/colored/folder_neutral_open_16.png") : imageServer
					.getImageIcon("16x16/colored/folder_neutral_closed_16.png"));
			setFont(this.myFont.deriveFont(Font.PLAIN));
		}
		else if (value instanceof ReportTreeReportNode)
		{
			ReportTreeReportNode node = (ReportTreeReportNode) value;
			Icon icon = getTreeNodeIcon(node);
			setIcon(icon);
			// display subreports with smaller text
			if (node.getParent() instanceof ReportTreeReportNode)
			{
				// Subreports, whose parent is itself a report node, are drawn at 90 percent size:
				// a 12 point base font gives 10.8 points.
				setFont(this.myFont.deriveFont(Font.PLAIN, this.myFont.getSize2D() * 0.9f));
			} else
			{
				setFont(this.myFont.deriveFont(Font.PLAIN));
			}
		}

		// For values of any other class this method sets neither icon nor font.
		return this;
	}

	public static Icon getTreeNodeIcon(final ReportTreeReportNode node)
	{
		ImageServer imageServer = ImageServer.getInstance();
		// Matching is exact and case-sensitive, and the report type must be non-null; any type not
		// listed, such as "Bar" or "table", falls through to the bar chart icon.
		if (node.getReportType().equals("Table")
				|| node.getReportType().equals("TimeSerieTable"))
		{
			return imageServer.getImageIcon("16x16/colored/leaf_table_16.png");
		} else if (node.getReportType().equals("Line")
				|| node.getReportType().equals("TimeSerie"))
		{
			return imageServer.getImageIcon("16x16/colored/leaf_linechart_16.png");
		} else if (node.getReportType().equals("Pie")
				|| node.getReportType().equals("Pie3D")
				|| node.getReportType().equals("Ring"))
		{
			return imageServer.getImageIcon("16x16/colored/leaf_piechart_16.png");
		} else if (node.getReportType().equals("Areachart")
				|| node.getReportType().equals("StackedAreachart")
				|| node.getReportType().equals("TimeSerieAreachart"))
		{
			return imageServer.getImageIcon("16x16/colored/leaf_areachart_16.png");
		} else if (node.getReportType().equals("Dialchart"))
		{
			return imageServer.getImageIcon("16x16/colored/leaf_dialchart_16.png");
		} else
		{
			return imageServer.getImageIcon("16x16/colored/leaf_barchart_16.png");
		}
	}

}

/*
 * Renders rows of the report comparison tree. After the base renderer prepares the cell, a
 * ReportNode that carries compare results gets a foreground colour from CompareResultUtil. It also
 * gets an icon chosen by the report type stored in those results. Other nodes, and report nodes
 * whose results are null, keep the base rendering.
 */
package com.velnonex.ibis.configuration.compare.tree.report;

import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.compare.CompareResultUtil;
import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.ImageServer;

import java.awt.Component;
import java.util.List;

import javax.swing.JTree;

public class ReportCompareTreeCellRenderer extends BaseTreeCellRenderer {

	public ReportCompareTreeCellRenderer() {
		super();
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
		      boolean expanded, boolean leaf, int row, boolean focus) {
		// Runs first so that the colour and icon set below replace whatever the base renderer
		// chose for this row.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focus);
			
		if(value instanceof ReportNode) {
			List<CompareResult> compareResults = ((ReportNode)value).getResults();
			if(null != compareResults) {
				String reportType = "";
				// The type string comes from the entry at index 5. Its local value is used when
				// non-empty, otherwise its remote value, so a report present only on the remote
				// side still gets an icon. The list must hold at least six entries for this
				// lookup.
				if (!compareResults.get(5).getLocalResult().isEmpty()) {
					reportType = compareResults.get(5).getLocalResult();
				}else {
					reportType = compareResults.get(5).getRemoteResult();
				}
				this.setForeground(CompareResultUtil.setColorCoding(compareResults));
				switch (reportType) {
				case "Pie":
				case "Pie3D":
				case "Ring":
					this.setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_piechart_16.png"));
					break;
				case "TimeSerie":
				case "Line":
					this.setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_linechart_16.png"));
					break;
				case "Areachart":
				case "StackedAreachart":
				case "TimeSerieAreachart":
					this.setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_areachart_16.png"));
					break;
				case "Dialchart":
					this.setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_dialchart_16.png"));
					break;
				case "Table":
				case "TimeSerieTable":
					this.setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_table_16.png"));
					break;
				// Any type not listed above, including an empty string, falls back to the bar
				// chart icon.
				default:
					this.setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_barchart_16.png"));
					break;
				}
			}
		}
		return this;
	}

}

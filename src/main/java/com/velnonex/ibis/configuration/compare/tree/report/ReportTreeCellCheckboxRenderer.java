/*
 * Gives the shared check-box compare renderer the bar chart leaf icon from ImageServer. Everything
 * else, including the result colours, is inherited.
 */
package com.velnonex.ibis.configuration.compare.tree.report;

import com.velnonex.ibis.configuration.compare.tree.CompareCheckBoxTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.ImageServer;

/**
 * Check-box renderer of the report compare tree used for deployment.
 */
public class ReportTreeCellCheckboxRenderer extends CompareCheckBoxTreeCellRenderer {

	public ReportTreeCellCheckboxRenderer() {
		super(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_barchart_16.png"));
	}
}

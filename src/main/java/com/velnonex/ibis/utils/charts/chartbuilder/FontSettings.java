/*
 * Holds the three fonts, for labels, tick labels and the title, that AbstractChartBuilder.setFont
 * applies to the plot, legend and chart title.
 */
package com.velnonex.ibis.utils.charts.chartbuilder;

import java.awt.Font;

public class FontSettings {

	private Font labelFont;
	private Font tickLabelFont;
	private Font titleFont;

	public FontSettings(Font labelFont, Font tickLabelFont, Font titleFont) {
		this.labelFont = labelFont;
		this.tickLabelFont = tickLabelFont;
		this.titleFont = titleFont;
	}

	public Font getLabelFont() {
		return labelFont;
	}

	public Font getTickLabelFont() {
		return tickLabelFont;
	}

	public Font getTitleFont() {
		return titleFont;
	}

}

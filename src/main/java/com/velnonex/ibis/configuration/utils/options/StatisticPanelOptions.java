/*
 * Remembers which chart the statistic panel showed last, as a string property created with only
 * its key and no explicit default.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.StringProperty;

public final class StatisticPanelOptions {

	private StatisticPanelOptions() {
	}
	/**
	 * Last displayed chart
	 */
	public static final StringProperty LastDisplayedChart = new StringProperty("StatisticPanel.LastDisplayedChart");
}

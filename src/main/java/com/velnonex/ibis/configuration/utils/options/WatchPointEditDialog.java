/*
 * Stores the bounds of the watch point edit dialog under one key, defaulting to 800 by 600 with
 * both position arguments set to -1.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BoundsProperty;

public final class WatchPointEditDialog {

	private WatchPointEditDialog() {
	}
	
	/**
	 * WatchPointEditDialog dialog bounds
	 */
	public static final  BoundsProperty Bounds = new BoundsProperty(
			"WatchPointEditDialog.Bounds", -1, -1, 800, 600);
}

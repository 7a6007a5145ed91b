/*
 * Saves the toolset profile dialog layout: a list-to-details divider at 200, and bounds of 800 by
 * 600. The two keys use different prefixes, ToolsetProfiles and ToolsetProfileDialog.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BoundsProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;

public final class ToolsetProfileOptions {

	private ToolsetProfileOptions() {
	}

	/**
	 * Divider Location between List and Details
	 */
	public static final IntegerProperty DividerLocation = new IntegerProperty(
			"ToolsetProfiles.DividerLocation", Integer.valueOf(200));

	/**
	 * Toolset Profile dialog bounds
	 */
	public static final BoundsProperty Bounds = new BoundsProperty(
			"ToolsetProfileDialog.Bounds", -1, -1, 800, 600);
}

/*
 * Holds two saved layout settings for the process roles dialog: its bounds, which default to an
 * 800 by 800 size with both position arguments set to -1, and a divider position that defaults to
 * 350.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BoundsProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;

public class ProcessRolesDialogOptions {
	private ProcessRolesDialogOptions() {}

	/**
	 * Dialog bounds
	 */
	public static final BoundsProperty Bounds = new BoundsProperty("ProcessRolesDialogOptions.Bounds", -1, -1, 800, 800);

	/**
	 * Divider between left and right panel
	 */
	public static final IntegerProperty DividerLocation = new IntegerProperty("ProcessRolesDialogOptions.dividerLocation", Integer.valueOf( 350 ));
}

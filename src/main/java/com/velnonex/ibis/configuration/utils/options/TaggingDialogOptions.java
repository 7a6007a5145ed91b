/*
 * Saves the tagging dialog layout: its bounds, which default to 490 by 310 with both position
 * arguments set to -1, and the tag name divider, which starts at 100.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BoundsProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;

public final class TaggingDialogOptions {

	private TaggingDialogOptions() {
	}

	/**
	 * TaggingDialog dialog bounds
	 */
	public static final BoundsProperty Bounds = new BoundsProperty(
			"TaggingDialog.Bounds", -1, -1, 490, 310);
	
	/**
	 * Tag name divider location
	 */
	public static final IntegerProperty TagNameDivider = new IntegerProperty(
			"TaggingDialog.TagNameDivider", Integer.valueOf(100));
}

/*
 * Stores the bounds of the tag selection dialog under one key, defaulting to 480 by 300 with both
 * position arguments set to -1.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BoundsProperty;

public final class SelectExistingTagDialog {

	private SelectExistingTagDialog() {
	}

	/**
	 * SelectExistingTagDialog dialog bounds
	 */
	public static final BoundsProperty Bounds = new BoundsProperty(
			"SelectExistingTagDialog.Bounds", -1, -1, 480, 300);
}

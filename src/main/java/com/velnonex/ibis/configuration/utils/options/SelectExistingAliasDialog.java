/*
 * Stores the bounds of the alias selection dialog under a single key, defaulting to 480 by 300
 * with both position arguments set to -1.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BoundsProperty;

public final class SelectExistingAliasDialog {

	private SelectExistingAliasDialog() {
	}

	/**
	 * SelectExistingAliasDialog dialog bounds
	 */
	public static final BoundsProperty Bounds = new BoundsProperty(
			"SelectExistingAliasDialog.Bounds", -1, -1, 480, 300);
}

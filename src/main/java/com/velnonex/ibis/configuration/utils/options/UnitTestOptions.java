/*
 * Stores the bounds of the unit test validation result dialog, defaulting to 600 by 500 with both
 * position arguments set to -1.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BoundsProperty;

public final class UnitTestOptions {

	private UnitTestOptions() {
	}

	// Validation result dialog bounds
	public static final BoundsProperty ValidationResultDialogBounds = new BoundsProperty(
			"UnitTest.ValidationResultDialog.Bounds", -1, -1, 600, 500);

}

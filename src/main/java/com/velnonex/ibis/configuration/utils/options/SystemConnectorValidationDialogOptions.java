/*
 * Stores the bounds of the system connector validation dialog, defaulting to 700 by 450. Its key
 * keeps the Options suffix of the class name, unlike most dialog keys.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BoundsProperty;

public final class SystemConnectorValidationDialogOptions {

	private SystemConnectorValidationDialogOptions() {
	}

	/**
	 * SystemConnectorValidationDialog dialog bounds
	 */
	public static final BoundsProperty Bounds = new BoundsProperty(
			"SystemConnectorValidationDialogOptions.Bounds", -1, -1, 700, 450);
}

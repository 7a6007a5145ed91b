package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.MapProperty;

/**
 * Holds the REST caller test dialog's stored settings as a single map-valued option.
 */
public final class RESTCallerTestDialogOptions {

	private RESTCallerTestDialogOptions() {
	}

	/**
	 * Stored settings of the REST caller test dialog
	 */
	public static final MapProperty Properties = new MapProperty("RESTCallerTestDialog.Properties");
}

/*
 * Keeps one saved setting for the server configuration view: the position of the divider between
 * the tree and the editor, which defaults to 240.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.IntegerProperty;

public final class ServerConfigOptions {

	private ServerConfigOptions() {
	}

	/**
	 * Divider Location between Tree and Editor
	 */
	public static final IntegerProperty DividerLocationTreeAndEditor = new IntegerProperty(
			"ServerConfig.divider.TreeAndEditor", Integer.valueOf(240));

}

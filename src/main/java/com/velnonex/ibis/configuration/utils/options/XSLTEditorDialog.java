/*
 * Stores the XSLT editor dialog's window bounds, with a default of position -1, -1 and size 800 by
 * 600.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BoundsProperty;

public final class XSLTEditorDialog {
	
	/**
     * utility class - no instance
	 */
	private XSLTEditorDialog() {
	}
	
	public static final BoundsProperty Bounds = new BoundsProperty(
			"XSLTEditorDialog.Bounds", -1, -1, 800, 600);

}

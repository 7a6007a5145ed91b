/*
 * Stores the XPath assistant dialog's window bounds, with a default of position -1, -1 and size
 * 900 by 830.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BoundsProperty;

public final class XPathAssistentDialog {
	
	/**
     * utility class - no instance
	 */
	private XPathAssistentDialog() {
	}
	
	public static final BoundsProperty Bounds = new BoundsProperty(
			"XPathAssistentDialog.Bounds", -1, -1, 900, 830);

}

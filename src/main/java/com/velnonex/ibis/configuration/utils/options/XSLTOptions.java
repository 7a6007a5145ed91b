/*
 * Holds one setting, the XSLT auto-save flag, stored under the key "XSLTAutoSave" and off by
 * default.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BooleanProperty;

public final class XSLTOptions {
	
	/**
     * utility class - no instance
	 */
	private XSLTOptions() {
	}
	
	public static final BooleanProperty XSLTAutoSave = new BooleanProperty(
			"XSLTAutoSave", false, "XsltConverterPanelSaveOnServer", "ClientConfigurationXSLTAutoSaveDesc");

}

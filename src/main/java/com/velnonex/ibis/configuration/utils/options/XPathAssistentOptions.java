/*
 * Settings for the XPath assistant: a list of user-defined custom functions and an autocomplete
 * flag, each with display and description keys.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;

public final class XPathAssistentOptions {
	
	/**
     * utility class - no instance
	 */
	private XPathAssistentOptions() {
	}
	
	/**
	 * Defaults to an empty array, so there are no custom functions until a user adds some.
	 */
	public static final StringListProperty CustomFunctions = new StringListProperty(
			"XPathAssistent.CustomFunctions", new String[] {}, "ClientConfigurationCustomFunctions", "ClientConfigurationCustomFunctionsDesc"); //$NON-NLS-1$	
	
	/**
	 * Autocomplete is on by default.
	 */
	public static final BooleanProperty XPathAssistentAutoComplete = new BooleanProperty(
			"XPathAssistent.XPathAssistentAutoComplete", true, "ClientConfigurationAutoComplete", "ClientConfigurationAutoCompleteDesc"); //$NON-NLS-1$	

}

/*
 * Removes from a property handler every property whose whole name matches a regular expression.
 */
package com.velnonex.ibis.utils;

import java.util.regex.Pattern;

public class IBISPropertyHandlerUtil {

public static void removePropertiesByNamePatternMatch(IBISPropertyHandler propertyHandler, String propertyNamePattern){
	Pattern pattern = Pattern.compile(propertyNamePattern);
	// getPropertyNames returns a fresh list, so removing entries inside this loop leaves the
	// iteration intact.
	for (String propertyName: propertyHandler.getPropertyNames()) {
		if (pattern.matcher(propertyName).matches()) {
			propertyHandler.removeProperty(propertyName);
		}
	}
}

}

/*
 * Builds the optional @TagName: and @Complete: fragments for get-object-list calls, returning an
 * empty string whenever the value should not be sent.
 */
package com.velnonex.ibis.plugins.configuration.processors.utils;

import org.apache.commons.lang3.StringUtils;

public final class WorkflowModuleUtil {
	
	//A tag name "HEAD" is not treated as a tag
	private static final String TAG_NAME_HEAD = "HEAD";

	public static String getTagNameWithPrefixForGetObjectListCall(String tagName) {
		if (StringUtils.isNotBlank(tagName) && isNotHeadTag(tagName)) {
			// For example tag v2 yields @TagName:v2, while blank, HEAD or head yield an empty
			// string.
			return "@TagName:" + tagName ;
		}
		else {
			return "";
		}
	}

	public static String getCompleteValueWithPrefixForGetObjectListCall(Boolean isComplete) {
		if (isComplete) {
			return "@Complete:" + isComplete;
		}
		else {
			return "";
		}
	}

	public static boolean isNotHeadTag(String tagName) {
		if (StringUtils.isNotBlank(tagName)) {
			return !tagName.equalsIgnoreCase(TAG_NAME_HEAD);
		}
		return false;
	}
	
}

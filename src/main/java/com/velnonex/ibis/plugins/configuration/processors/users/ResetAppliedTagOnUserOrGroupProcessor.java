/*
 * Handles the resetAppliedTag operation. It takes a user name or, failing that, a user group name
 * from the operation content, and it requires a tag name. Both values go to a new
 * IBISConfigurationTaggingImpl, which resets that applied tag.
 */
package com.velnonex.ibis.plugins.configuration.processors.users;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.plugins.configuration.tagging.IBISConfigurationTagging;
import com.velnonex.ibis.plugins.configuration.tagging.IBISConfigurationTaggingImpl;
import com.velnonex.ibis.utils.VelnonexException;

import org.apache.commons.lang3.StringUtils;

public class ResetAppliedTagOnUserOrGroupProcessor extends AbstractISConfigurationProcessor {


	public static final String OPERATION_RESET_APPLIED_TAG = "resetAppliedTag";

	@Override
	protected void doProcess() throws Exception {
		String userName = getResetUserOrGroupName();
		// getTagName throws before the tagging call if TagName is missing or empty; a missing user
		// and group name is not checked here and reaches resetAppliedTag as null.
		String tagName = getTagName();

		IBISConfigurationTagging configurationTagging = new IBISConfigurationTaggingImpl();
		configurationTagging.resetAppliedTag(userName, tagName);
	}

	@Override
	protected String getOperationName() {
		return OPERATION_RESET_APPLIED_TAG;
	}

	String getResetUserOrGroupName() {
		String userName = getResetUserName();

		// UserName takes precedence; UserGroupName is read only when the user name is blank.
		if (StringUtils.isNotBlank(userName)) {
			return userName;
		}
		else {
			String userGroupName = getResetUserGroupName();

			if (StringUtils.isNotBlank(userGroupName)) {
				return userGroupName;
			}

			// neither a user name nor a user group name was given
			return null;
		}
	}

	String getResetUserGroupName() {
		return getTextFromChildElement("UserGroupName");
	}

	String getResetUserName() {
		return getTextFromChildElement("UserName");
	}

	String getTagName() throws VelnonexException {
		String tagName = getTextFromChildElement("TagName");

		if (StringUtils.isNotEmpty(tagName)) {
			return tagName;
		}

		throw new VelnonexException("Parameter [TagName] missing!");
	}

}

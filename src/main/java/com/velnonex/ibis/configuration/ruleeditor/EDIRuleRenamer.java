/*
 * Renames a rule file on the server with a blocking RenameEDIRuleServerCall.
 */
package com.velnonex.ibis.configuration.ruleeditor;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

public class EDIRuleRenamer {

	public void renameRuleFile(String newRuleFileName, String oldRuleFileName)
			throws VelnonexException {
		// Skips the call when the new name is unset or equal to the old one; a null old name with
		// a set new name throws NullPointerException.
		if (StringUtil.isSet(newRuleFileName) && (!oldRuleFileName.equals(newRuleFileName))) {
			RenameEDIRuleServerCall call = new RenameEDIRuleServerCall(newRuleFileName, oldRuleFileName);
			call.sendWithBlockingInstance();
		}
	}

}

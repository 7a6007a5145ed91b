/*
 * Describes a modify request that renames an EDI rule file on the server. The old file name
 * identifies the object, "RenameEDIRule" names the operation and the new name is the target.
 */
package com.velnonex.ibis.configuration.ruleeditor;

import com.velnonex.ibis.configuration.servercalls.ModifyObjectServerCall;

class RenameEDIRuleServerCall extends ModifyObjectServerCall{

	private final String newRuleFileName;
	private final String oldRuleFileName;

	/**
	 * The new name comes first here, the reverse of the order the getters expose them.
	 */
	public RenameEDIRuleServerCall(String newRuleFileName, String oldRuleFileName) {
		this.newRuleFileName = newRuleFileName;
		this.oldRuleFileName = oldRuleFileName;
	}

	@Override
	protected String getObjectName() {
		return oldRuleFileName;
	}

	@Override
	protected String getObjectType() {
		return "RenameEDIRule";
	}

	@Override
	protected String getNewObjectName(){
		return newRuleFileName;
	}

}

/*
 * Immutable pair holding a twfName and a pMModuleId, both fixed at construction and exposed
 * through getters.
 */
package com.velnonex.ibis.utils.keymanager;

public class TWFNameAndPartnerManagementModuleID {
	private final String twfName;
	private final String pMModuleId;

	public TWFNameAndPartnerManagementModuleID(String twfName, String pMModuleId) {
		this.twfName = twfName;
		this.pMModuleId = pMModuleId;
	}

	public String getTwfName() {
	    return twfName;
    }

	public String getPMModuleId() {
	    return pMModuleId;
    }
}

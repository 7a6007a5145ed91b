/*
 * Security plugin contract: report HSM security providers, and configure or clear the HSM or CRL
 * cache chosen by CacheType.
 */
package com.velnonex.ibis.plugins.bsias4;

import com.velnonex.ibis.utils.VelnonexException;

public interface I_IBIS_Security_PluginInterface {

	enum CacheType{
		HSM,
		CRL
	}
	
	public String getHSMSecurityProviders();
	
	public void configureCache(CacheType aType) throws VelnonexException;
	
	public void clearCache(CacheType aType) throws VelnonexException;
}

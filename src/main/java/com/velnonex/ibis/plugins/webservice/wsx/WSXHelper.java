package com.velnonex.ibis.plugins.webservice.wsx;

import com.velnonex.ibis.utils.IBISTracer;

import java.security.KeyStore;
import java.util.Enumeration;

/**
 * Helper class for WSX key store handling
 * 
 */
public class WSXHelper
{
	private static final IBISTracer Tracer = IBISTracer.getTracer(WSXHelper.class.getName() + "(WSX)");
	
	/**
	 * Evaluates the aliases of the key store and returns them
	 * 
	 * @param myKeystore
	 *            the key store, can be null
	 * @return a comma-separated String with the aliases, empty if the key store is null
	 */
	public static String getAliases(KeyStore myKeystore)
	{
		// A null key store gives an empty string rather than an exception.
		if (myKeystore == null) { return ""; }

		String aliasesAsString = "";
		try
		{
			Enumeration aliases = myKeystore.aliases();
			while (aliases.hasMoreElements())
			{
				// A separator follows only when another alias comes after, e.g. "a, b" with no
				// trailing comma.
				aliasesAsString += (String) aliases.nextElement();

				if (aliases.hasMoreElements())
					aliasesAsString += ", ";
			}
		} catch (Exception ex)
		{
			// Errors are only logged, and the aliases collected so far are returned.
			Tracer.error("getAliases", ex);
		}
		return aliasesAsString;
	}

}

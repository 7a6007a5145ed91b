/*
 * Key-manager side of the security token service plugin, reporting through getActiveKeys which key
 * stores and trust stores its configuration uses.
 */
package com.velnonex.ibis.plugins.webservice.wsx.trust;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.I_IBIS_KeymanagerInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class SecurityTokenService
  implements I_IBISPluginInterface, I_IBIS_KeymanagerInterface {
	static IBISTracer Tracer = IBISTracer.getTracer(SecurityTokenService.class);


	public void execute(InputStream[] inputMessages,
			InputStream[] propertyMessages, OutputStream[] outputMessages,
			OutputStream[] propertyOutputMessages) throws VelnonexException {
		 
	
		
		
	}

	/**
	 * Each Key gets a store property name, a password property name (null for trust stores) and a
	 * value read from the handler; a null handler yields an empty vector.
	 */
	public Vector<I_IBIS_KeymanagerInterface.Key> getActiveKeys(IBISPluginPropertyHandler propertyHandler) 
	{
		Vector<I_IBIS_KeymanagerInterface.Key> myKeys = new Vector<I_IBIS_KeymanagerInterface.Key>();
		try
		{
			if (propertyHandler != null) 
			{				
                  //STS Service Keystore & Truststore
				myKeys.add( 
						new Key(
								"ServiceAuth.KeyStore" , 
								"ServiceAuth.KeyStorePassword",
								propertyHandler.getProperty("ServiceName") 
								)
					); 			
				
				// The assertion trust store is listed only when its property is non-empty and X509
				// token handling is activated.
				if (propertyHandler.getProperty("AssertionHandler.X509Token.TrustStore", "").length() > 0 && 
					propertyHandler.getBoolProperty("AssertionHandler.X509Token.Activated", false))
				{
					myKeys.add(
							new Key(
									"AssertionHandler.X509Token.TrustStore",
									null,
									propertyHandler.getProperty("ServiceName")
									)
						);
				}
				//Protected Service Providers 
				long rowIndex = 0;
				// Provider rows are numbered from 1 and scanned until the first missing
				// EndpointURI, so with rows 1, 2 and 4 only 1 and 2 are listed.
				while(true) 
				{		
					rowIndex++;
					if (!propertyHandler.containsProperty("ProtectedServiceProvider_" + rowIndex + ".EndpointURI")) 
					{
						break;
					}		
					myKeys.add(
						new Key(
								"ProtectedServiceProvider_" + rowIndex + ".EndpointCertificate",
								null,
								propertyHandler.getProperty("ProtectedServiceProvider_" + rowIndex + ".EndpointURI")
								)
						);
				}
							
			}
		}
		catch ( Throwable t ) {
			// Any failure is logged, and the keys gathered so far are still returned.
			Tracer.log(t);
		}
		return myKeys;

	}
}

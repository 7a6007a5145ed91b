/*
 * Hostname verifier that the proxy download installs on HTTPS connections, together with the
 * static check that decides whether it is installed at all.
 */
package com.velnonex.ibis.plugins.utils;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class RelaxedHostNameVerifier implements HostnameVerifier {
	
	private static final IBISTracer TRACER = IBISTracer.getTracer(RelaxedHostNameVerifier.class);

	/**
	 * Get if fallback to insecure hostname verification is enabled based on server configuration property
	 * @return If fallback to insecure hostname verification is enabled, true; else false
	 */
	public static boolean isEnabled(){
		try {
			return ServerConfiguration.getBoolProperty(ServerConfiguration.FALLBACK_TO_INSECURE_HOSTNAME_VERIFICATION);
		} catch (IllegalStateException ise) {
			TRACER.debug("Server configuration not available within context - using hard default: fallback to insecure hostname verification enabled. ");
			return true;
		}
	}

	public boolean verify(String host, String session) {
		return true;
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		// The decision is handed to whatever verifier is currently the HttpsURLConnection default,
		// so this class decides nothing on its own.
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}

}

/*
 * Picks the challenge scheme for each request from the userType query parameter and the configured
 * process user server type: either the custom scheme or HTTP Basic. authenticate stores the choice
 * in useCustomAuth before delegating to the parent, and getScheme reads that flag. The flag must
 * therefore be set before the parent asks for the scheme.
 */
package com.velnonex.ibis.server.rest.security;

import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Parameter;
import org.restlet.security.ChallengeAuthenticator;

/**
 * IS-PM Rest authenticator to switch between different authentication types.
 * Eg: we use basic http auth for default case and custom http auth for process user cases.
 *
 */
public class VelnonexRestAuthenticator  extends ChallengeAuthenticator{
	
	/**
	 * Set anew on every authenticate call and read by getScheme. It is a plain instance field, so
	 * every request handled by this authenticator writes the same flag.
	 */
	private boolean useCustomAuth = false;
	
	public VelnonexRestAuthenticator(Context context, ChallengeScheme challengeScheme,
			String realm) {
		super(context, challengeScheme, realm);
	}

    @Override
    protected boolean authenticate(Request request, Response response) {
    	String paramUserAuthType = "userType";
    	String processUser = "processUser";
    	Parameter parameter = request.getResourceRef().getQueryAsForm().getFirst(paramUserAuthType);
		// Only the exact value "processUser" can switch to the custom scheme. A missing, empty or
		// different value resets the flag to HTTP Basic.
		if (parameter != null && StringUtil.isSet(parameter.getValue()) && parameter.getValue().equals(processUser)) {
			validateProcessUser();
		} else {
			useCustomAuth = false;
		}
		
		return super.authenticate(request, response);
    }

	private void validateProcessUser() {
		// Custom auth is enabled only for the BPC and KeyCloak server types. For example,
		// userType=processUser with server type "ProcessUserLDAP" still gets HTTP Basic.
		if("ProcessUserBPC".equals(ServerConfiguration.getProcessUserServerType()) ||
			   "ProcessUserKeyCloak".equals(ServerConfiguration.getProcessUserServerType())){
			useCustomAuth = true;
		} else {
			useCustomAuth = false;
		}
	}
	
	@Override
	public ChallengeScheme getScheme() {
		if (useCustomAuth) {
			return ChallengeScheme.CUSTOM;
		}
		return ChallengeScheme.HTTP_BASIC;
	}

}

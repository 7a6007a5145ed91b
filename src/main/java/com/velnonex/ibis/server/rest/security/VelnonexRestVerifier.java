/*
 * Checks REST login credentials in one of three ways. verify(Request, Response) reads the userType
 * and client query parameters. A process user request is validated entirely by the process user
 * system for that client. Every other request goes through the parent SecretVerifier, which calls
 * verify(String, char[]) with the challenge identifier and secret. The userType reaches that inner
 * call through a thread-local that is set just before delegating and removed afterwards. There the
 * internal portal user is compared with the portal password, and process engine users are logged
 * in through IBISUserEngine.
 */
package com.velnonex.ibis.server.rest.security;

import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.portal.PortalFactory;
import com.velnonex.ibis.processUser.ProcessUserSystemFactory;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Parameter;
import org.restlet.security.SecretVerifier;

/**
 * Verifies the login credentials of a user. Two different logins with velnonex are possible:
 * &quot;Portal-Login&quot; that uses the ProcessEngine and its roles or &quot;Web-Login&quot;
 * that uses the ProcessUser and its roles. When you use the &quot;Web-Login&quot; the parameter 
 * &quot;userType=processUser&quot; must be added to the HTTP-Request
 * (e.g. plugins/whoami/?userType=processUser). The &quot;Portal-Login&quot;
 * needs no parameter.
 */
public class VelnonexRestVerifier extends SecretVerifier {
	
	static final IBISTracer Tracer = IBISTracer.getTracer(VelnonexRestVerifier.class);

	public static final String PROCESS_ENGINE_USER = "processEngineUser";
	public static final String PROCESS_USER = "processUser";
	public static final String PARAM_USER_AUTH_TYPE = "userType";
	
	/**
	 * Fallback type used by verify(String, char[]) when no thread-local value is present, as
	 * happens when it is called outside verify(Request, Response). It is set through setType.
	 */
	String type = null;

	/**
	 * Holds a one-element array with the current request's userType for the thread running
	 * super.verify. The finally block removes it so a pooled thread never carries it into a later
	 * request.
	 */
	private final ThreadLocal<String[]> requestType = new ThreadLocal<String[]>();

	/**
	 * Verifies the credentials of a user. 
	 * 
	 * @param request The request to be verified (The user is here a process user).
	 * @param response The response send to the user.
	 * 
	 * @return The related RESULT_SECONDARY (in this case {@link SecretVerifier#RESULT_VALID} or {@link SecretVerifier#RESULT_INVALID}).
	 */
	@Override
	public int verify(Request request, Response response) {	
		Tracer.info("VelnonexRestVerifier:verify");
		Parameter param = request.getResourceRef().getQueryAsForm().getFirst(PARAM_USER_AUTH_TYPE);
		String type = param != null ? param.getValue() : null;
		param = request.getResourceRef().getQueryAsForm().getFirst("client");
		String client = param != null ? param.getValue() : null;
		if (type != null && type.equals(PROCESS_USER)) {
			try {
				Tracer.info("Checking for a valid Process User.");
				// The client value selects the process user system. Its result is returned
				// directly as the verifier result.
				return ProcessUserSystemFactory.getInstance().newInterface(client).isLoginValid(request);
			} catch (VelnonexException | VelnonexExternalException e) {
				Tracer.debug("Exception occurred. REST-Login was not successful!" + e);
				// Any failure from the process user system counts as a failed login rather than
				// propagating.
				return RESULT_INVALID;
			}
		} else {
			requestType.set(new String[] { type });
			try {
				return super.verify(request, response);
			} finally {
				requestType.remove();
			}
		}
	}
	
	/**
	 * Verifies the credentials of a user. 
	 * 
	 * @param identifier The username (different login options).
	 * @param secret The password or private key of the user.
	 * 
	 * @return The related RESULT_SECONDARY (in this version only {@link SecretVerifier#RESULT_VALID} or {@link SecretVerifier#RESULT_INVALID},
	 *  but {@link SecretVerifier#RESULT_MISSING} or {@link SecretVerifier#RESULT_STALE} are possible).
	 *  
	 *  @see SecretVerifier
	 */
	@Override
	public int verify(String identifier, char[] secret) {				
		Tracer.info("VelnonexRestVerifier REST-Login as: "+identifier);
		
		int loggedIn = RESULT_INVALID;
		String[] current = requestType.get();
		// The thread-local takes precedence, so a type stored by setType applies only when this
		// method is called directly.
		String type = current != null ? current[0] : this.type;
		
		boolean isPrefix = identifier.startsWith("__velnonex_IS_");
		if(isPrefix){
			identifier = identifier.substring("__velnonex_IS_".length());
		}
		
		// The portal user check runs first, so it applies whatever the userType or prefix. An
		// unprefixed identifier with an unknown userType matches no branch and stays
		// RESULT_INVALID.
		if(identifier.equals("velnonexISPortalUser@@@intern")){
			loggedIn = verifyISVelnonexPortalUser(secret);
		}
		else if(type==null || type.equals(VelnonexRestVerifier.PROCESS_ENGINE_USER) || isPrefix){	
			loggedIn = verifyLoginUserFast(identifier, secret);
		}
		if(loggedIn == RESULT_INVALID){
			Tracer.info("REST-Login was not successful!");
		}
		return loggedIn;
	}

	private int verifyISVelnonexPortalUser(char[] secret) {
		int loggedIn;
		// The secret is compared as a String with the configured portal password; any mismatch is
		// invalid.
		if(new String(secret).equals(PortalFactory.getVelnonexISPortalUserPassword())){
			loggedIn = RESULT_VALID;
		}
		else{
			loggedIn = RESULT_INVALID;
		}
		return loggedIn;
	}

	private int verifyLoginUserFast(String identifier, char[] secret) {
		int loggedIn;
		try{
			// Success is signalled only by the absence of an exception. Any VelnonexException from
			// loginUserFast means invalid credentials.
			IBISUserEngine.getInstance().loginUserFast(identifier, new String(secret));
			loggedIn = RESULT_VALID;
		}
		catch(VelnonexException ex){
			Tracer.debug(ex);
			loggedIn = RESULT_INVALID;
		}
		return loggedIn;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
}

/*
 * Decides after authentication whether a request may go on: beforeHandle either returns CONTINUE
 * or sets 403 and returns STOP. A deployment instance checks only for the System Administrator
 * role. Otherwise, POSTs to the partner management path pass with no checks, and process users
 * under BPC or KeyCloak pass outright. All other callers are routed by the userType parameter and
 * an identifier prefix to process engine role checks, the internal portal user, or process user
 * checks through LDAP or the ModelBridge Administrator role. Non-admin engine users may reach only
 * log paths, which need the Monitoring right, or partner management GETs, which need the
 * Configuration right.
 */
package com.velnonex.ibis.server.rest.security;

import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.server.IBISProfileEngine;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.rest.ModelBridge;
import com.velnonex.ibis.utils.AbstractProfileEngine;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.util.Iterator;
import java.util.Set;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.restlet.security.RoleAuthorizer;

/**
 * Detects if the user has the permission to access the service that he has requested.
 * Two different logins with velnonex are possible: &quot;Portal-Login&quot; that uses the ProcessEngine and
 * its roles or &quot;Web-Login&quot; that uses the ProcessUser and its roles. When you use
 * the &quot;Web-Login&quot; the parameter &quot;userType=processUser&quot; must be added to the
 * HTTP-Request (e.g. plugins/whoami/?userType=processUser). The &quot;Portal-Login&quot;
 * needs no parameter. The applicable ProcessEngine or ProcessUser 
 * user roles that can access REST operations are specified in this class.
 */
public class VelnonexRestRoleAuthorizer extends RoleAuthorizer{
	
    static final IBISTracer Tracer = IBISTracer.getTracer(VelnonexRestRoleAuthorizer.class);

	public static final String PROCESS_ENGINE_USER = "processEngineUser";
	public static final String PROCESS_USER = "processUser";
	public static final String PARAM_USER_AUTH_TYPE = "userType";
	/**
	 * Paths are matched with contains, so any request path with "log/" anywhere in it counts as a
	 * log request.
	 */
	public static final String LOGS_PATH ="log/";
	public static final String PART_MANAGE_PATH ="partnermanagement/data";		

	public static final String PROCESS_ENGINE_ADMIN = "System Administrator";
	public static final String PROCESS_USER_ADMIN = "Administrator";	
	
	private ModelBridge modelBridge = new ModelBridge();
	/**
	 * Overwritten on every authorize call from the "client" query parameter, or null when that
	 * parameter is absent.
	 */
	private String client = null;
	
	/**
	 * When true, authorize skips every other check and tests only the deployment admin role.
	 */
	private boolean isDeployment;
	
	/**
	 * this constructor is used for the other REST calls that
	 * are currently used in the REST-API
	 */
	public VelnonexRestRoleAuthorizer()
	{
		
	}
	
	/**
	 * this constructor is used for the Deployment REST calls
	 */
	public VelnonexRestRoleAuthorizer(boolean isDeployment)
	{
		this.isDeployment = isDeployment;
	}
	
	/**
	 * Authorize the request.
	 *
	 * @param request
	 *            The current request.
	 * @param response
	 *            The current response.
	 * @return True if authorized, false if unauthorized.
	 */	
	public boolean authorize(Request request, Response response)
	{
		Tracer.info("VelnonexRestRoleAuthorizer:authorize");
		boolean isAuthorized = false;
		String type = null;
		String identifier=null;
		// Deployment REST API call
		if (isDeployment)
		{	
			return isAuthorisedToDoDeployment(request);
		}
		
		/**
		 * Partner Management Rest API call.
		 * (To allow the HTTP POST request by anonymous user with no authentication.)
		 */
		if (authorizePMRest(request) == true)
			return true;
		
		// Other REST methods call
		Parameter param = request.getResourceRef().getQueryAsForm().getFirst(PARAM_USER_AUTH_TYPE);
		type = getParam(param);

		param = request.getResourceRef().getQueryAsForm().getFirst("client");
		client = getParam(param);
				
		try {
			// Under BPC or KeyCloak, a userType=processUser request is accepted here without any
			// role check. Any other type falls through to the identifier checks.
			if ("ProcessUserBPC".equals(ServerConfiguration.getProcessUserServerType()) ||
					"ProcessUserKeyCloak".equals(ServerConfiguration.getProcessUserServerType())) {
					 if(type != null && type.equals(PROCESS_USER)){
						 return true;
					 }
			}
			// A prefixed identifier is stripped and always takes the process engine path. For
			// example, "__velnonex_IS_user1" is checked as engine user "user1".
			identifier = request.getChallengeResponse().getIdentifier();
			boolean isPrefix = identifier.startsWith("__velnonex_IS_");
			if (isPrefix) {
				identifier = identifier.substring("__velnonex_IS_".length());
			}

			// The engine check comes first, so the internal portal user reaches its branch only
			// when isProcessEngineUser is false, for example with userType=processUser.
			if (isProcessEngineUser(type, isPrefix)) {
				isAuthorized = authorizeProcessEngineUser(request, identifier);
			} else if (identifier.equals("velnonexISPortalUser@@@intern")) {
				isAuthorized = true;
			} else { // ProcessUser login
				isAuthorized = isAuthorizedProcessUser(request, isAuthorized, identifier);
			}	
			return isAuthorized;	
		} catch (VelnonexException e) {
			Tracer.error("Error in REST authorization as process user!", e);
			return false;
		}		
	}
	
	/**
	 * Any POST whose path contains the partner management path is authorized before the identifier
	 * is read, so these requests need no challenge response at this stage.
	 */
	private boolean authorizePMRest(Request request) 
	{
		if (request.getResourceRef().getPath().contains(PART_MANAGE_PATH))
		{
			Method method = request.getMethod();
			if (Method.POST.equals(method))
			    return true;
		}
		
		return false;
	}

	/**
	 * With LDAP, the identifier must be a known IBIS user and then gets the same role checks as a
	 * process engine user. Otherwise log paths are always refused, and every other path requires
	 * the Administrator role in the tenant named by the client parameter, looked up through
	 * ModelBridge. When no branch sets the incoming isAuthorized, it is returned unchanged.
	 */
	private boolean isAuthorizedProcessUser(Request request, boolean isAuthorized, String identifier)
			throws VelnonexException {
		if ("ProcessUserLDAP".equals(ServerConfiguration.getProcessUserServerType())) {
			if (IBISUserEngine.getInstance().isUser(identifier)) {
				isAuthorized = authorizeProcessEngineUser(request,identifier);
			}
		} else {
			if (request.getResourceRef().getPath().contains(LOGS_PATH)) {
				isAuthorized = false;
			}else{
				//Model Bridge class is used to get user role(The user in the bridge should have Admin permissions)
				String tenant = getParam(request.getResourceRef().getQueryAsForm().getFirst("client"));
				ProcessUserContext userContext = new ProcessUserContext(tenant, identifier, null, false);
				if(modelBridge.isUserInRole(userContext.getTenantName(), userContext.getUserName(),PROCESS_USER_ADMIN).isValue()) {
						isAuthorized = true;
				}
			}
		}
		return isAuthorized;
	}
	
	/**
	 * The engine path applies when userType is missing or "processEngineUser", when the identifier
	 * was prefixed, or when the server type is "false". In that last case even
	 * userType=processUser is treated as an engine user.
	 */
	private boolean isProcessEngineUser(String type, boolean isPrefix) {
		return type == null || type.equals(PROCESS_ENGINE_USER) || isPrefix || "false".equals(ServerConfiguration.getProcessUserServerType());
	}
	
	private String getParam(Parameter param)
	{
	   return param != null ? param.getValue() : null;
	}
	
	/**
	 * A lookup failure is only traced and leaves userEntity null. That compares unequal to the
	 * admin role, so the deployment is denied.
	 */
	private boolean isAuthorisedToDoDeployment(Request request)
	{
	    String userName = request.getChallengeResponse().getIdentifier();
	    IBISUserEntity userEntity = null;
		try {
			userEntity = IBISUserEngine.getInstance().getUserWithCheck(userName);
		} catch (VelnonexException e) {
			Tracer.debug(userName + " - do not have access to deploy License info" ,e);
		}
	    return PROCESS_ENGINE_ADMIN.equals(userEntity != null ? userEntity.getRole() : null);
	}
	
    @Override
    protected int authorized(Request request, Response response) {
        return CONTINUE;
    }
	
	@Override
    protected int beforeHandle(Request request, Response response) {
        // authorize alone decides the outcome. A refusal goes to unauthorized, which answers 403
        // rather than 401.
        return authorize(request, response) ? authorized(request,response) : unauthorized(request,response);
    }
    
    @Override
    protected int unauthorized(Request request, Response response)
    {
        // User is not authorized to perform action
    	response.setStatus(Status.CLIENT_ERROR_FORBIDDEN, "Permission denied. User is not authorized to perform the action!");
        return STOP;
    }
    
    /**
     * Create new process user context with the identifier as user name
     * and the requested client as tenant.
     * @return the process user context
     */
	private ProcessUserContext getUserContextFromIdentifier(String identifier) {
		String tenant = client;
		String userName = identifier;
		return new ProcessUserContext(tenant, userName, null, false);
	}
	
	/**
	 * The System Administrator role grants every path. Any other role starts from false and can
	 * gain access only through the log or partner management checks below.
	 */
	private boolean authorizeProcessEngineUser(Request request, String identifier) {
		IBISUserEntity userEntity = IBISUserEngine.getInstance().getUser(identifier);
		String userRole = userEntity.getRole();
		boolean isAuthorized = false;
		if (userRole.equals(PROCESS_ENGINE_ADMIN)) {
			isAuthorized = true;
		} else {
			IBISProfileEngine profileEngine = ServerComponentRegistry.getInstance().getProfileEngine();
			// The user's role must appear among these profile names and also hold the required use
			// right.
			Set<String> ibisUserRoles = profileEngine.getUserProfileNames();
			isAuthorized = isAuthorizedForLog(request, userRole, isAuthorized, profileEngine, ibisUserRoles);

			if (request.getResourceRef().getPath().contains(PART_MANAGE_PATH)) {
				Method method = request.getMethod();
				if (Method.GET.equals(method)) {
					// For a partner management GET, the log result is passed in. It stays the
					// answer unless the Configuration check grants access.
					isAuthorized = isAuthorizedForPM(userRole, isAuthorized, profileEngine, ibisUserRoles);
				}
			}
		}
		return isAuthorized;
	}

	/**
	 * Returns true once userRole matches a profile name that has the "Configuration" use right.
	 * Otherwise the incoming isAuthorized is returned unchanged.
	 */
	private boolean isAuthorizedForPM(String userRole, boolean isAuthorized, IBISProfileEngine profileEngine,
			Set<String> ibisUserRoles) {
		for (String role : ibisUserRoles) {                                                                                                         
			if (role.equals(userRole)) {                                                                                                      
				if (profileEngine.existsUseRight(userRole,"Configuration")) {                                            
					isAuthorized = true;                                                                                                     
					break;                                                                                                                   
				}                                                                                                                            
			}                                                                                                                                 
		} 
		return isAuthorized;
	}

	/**
	 * Works only on paths containing "log/". There it returns true when userRole matches a profile
	 * name with the "Monitoring" use right; in every other case the incoming isAuthorized is
	 * returned.
	 */
	private boolean isAuthorizedForLog(Request request, String userRole, boolean isAuthorized,
			AbstractProfileEngine profileEngine, Iterable<String> ibisUserRoles) {
		if (request.getResourceRef().getPath().contains(LOGS_PATH)) {
			Iterator<String> iterator = ibisUserRoles.iterator();
			while (iterator.hasNext()) {
				String role = iterator.next();
				if (role.equals(userRole)) {
					if (profileEngine.existsUseRight(userRole,"Monitoring")) {
						isAuthorized = true;
						break;
					}
				}
			}
		}
		return isAuthorized;
	}

}

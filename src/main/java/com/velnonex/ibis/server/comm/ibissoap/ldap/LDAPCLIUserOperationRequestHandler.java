/*
 * Answers LDAP command-line requests for three resource types. An update runs a user
 * synchronization through an OnCoordinatorExecutor, a get checks that the configured LDAP settings
 * let a context be opened, and a list returns the names of user groups. None of the three methods
 * reads the request's type or parameters, so the method called alone decides the action.
 */
package com.velnonex.ibis.server.comm.ibissoap.ldap;

import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.cache.distexec.OnCoordinatorExecutor;
import com.velnonex.ibis.server.comm.ibissoap.IbisResourceRequest;
import com.velnonex.ibis.server.comm.ibissoap.IbisSoapRequestHandlerAdapter;
import com.velnonex.ibis.server.user.LDAPHandler;
import com.velnonex.ibis.server.user.LDAPSynchronizer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * To handle requests from LDAP CLI for synchronize and fetch LDAP users in to IBIS
 *
 */
public class LDAPCLIUserOperationRequestHandler extends IbisSoapRequestHandlerAdapter{

	private static final IBISTracer Tracer = IBISTracer.getTracer(LDAPCLIUserOperationRequestHandler.class);
	public final static String UPDATE_SERVER_DETAILS = "update_server_details";
	public final static String UPDATE_USER_DETAILS = "update_user_details";
	public final static String GET_USER_GROUP  = "get_user_group";
	private final static String STRING_COMMA = ",";


	@Override
	public Set<String> getHandledResourceTypes() {
		Set<String> resources = new HashSet<String>();
		resources.add(UPDATE_SERVER_DETAILS);
		resources.add(UPDATE_USER_DETAILS);
		resources.add(GET_USER_GROUP);
		return resources;
	}
	
	@Override
	public void updateResource(IbisResourceRequest request) throws VelnonexException {
		Tracer.debug("Sync of the user details started");
		// The synchronization is wrapped in a CacheCallable for the executor; the callable
		// receives a CacheManager but does not use it.
		OnCoordinatorExecutor onCoordinatorExecutor = new OnCoordinatorExecutor<>(new LDAPSynchronizerCacheCallable());
		onCoordinatorExecutor.execute();
		Tracer.debug("Sync of the user details completed");		
	}
	
	@Override
	public String getResource(IbisResourceRequest request) throws VelnonexException {
		Tracer.debug("Checking of the LDAP details");
		LDAPHandler ldapHandler = new LDAPHandler(ServerConfiguration.getLDAPProperties());
		// Validation works by trying to open the context: a failure surfaces as an exception from
		// initializeLdapContext, the finally block still closes the handler, and only a successful
		// attempt reaches the empty-string return.
		try {
			ldapHandler.initializeLdapContext();
		} finally {
			ldapHandler.close();
		}
		Tracer.debug("LDAP details entered is valid");
		return "";
	}
	
	@Override
	public Vector<String> getResources(IbisResourceRequest request) throws VelnonexException {
		Tracer.debug("Getting list of user groups");
		Collection<IBISUserEntity> userGroupsList = IBISUserEngine.getInstance().getUserGroupsList();
		// The group entities are joined with commas by StringUtil.implode and split again on
		// commas, so a comma inside one group's text breaks it into more than one entry.
		return new Vector<String>(Arrays.asList(StringUtil.implode(STRING_COMMA, userGroupsList).split(STRING_COMMA)));
	}	

	private static class LDAPSynchronizerCacheCallable implements CacheCallable<Void> {
		@Override
		public Void call(CacheManager cm) throws Exception{
			// Both steps run on one synchronizer built from the IBISUserEngine instance: existing
			// users are updated first, then new LDAP users are imported.
			LDAPSynchronizer ldapSynchronizer = new LDAPSynchronizer(IBISUserEngine.getInstance());
			ldapSynchronizer.updateUserDetails();
			ldapSynchronizer.importNewLDAPUsers();
			return null;
		}
	}
}

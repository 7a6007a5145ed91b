/*
 * Builds one ClusterService per caller. Each service gets the backend cache manager and a
 * ServerServiceSession. The session carries the shared controller, user engine and profile engine
 * plus the caller's user, su user, client id and the node configuration.
 */
package com.velnonex.ibis.server.cluster;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISProfileEngine;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.datafacade.cache.CacheDataFacade;

/**
 * factory for creating cluster services
 * 
 */
public class ClusterServiceFactory {
	private final IBISController c;
	private final IBISUserEngine ue;
	private final IBISProfileEngine pe;
	
	/**
	 * creates instance
	 * @param c
	 * @param ue
	 * @param pe
	 */
	public ClusterServiceFactory(IBISController c, IBISUserEngine ue, IBISProfileEngine pe){
		this.c = c;
		this.ue = ue;
		this.pe = pe;
	}
	
	/**
	 * instance creation methods
	 * @param user
	 * @param suUser
	 * @param clientUID 
	 */
	public ClusterService createInstance(String user, String suUser, String clientUID) {
		// Stays null when the registered data facade is not cache based, and ClusterService is
		// then built with a null cache manager.
		CacheManager cm = null;
		if (ServerComponentRegistry.getInstance().getDataFacade() instanceof CacheDataFacade) {
			CacheDataFacade cf = (CacheDataFacade) ServerComponentRegistry.getInstance().getDataFacade();
			cm = cf.getCacheManager();
		}
		return new ClusterService(cm, new ServerServiceSession(c, ue, pe, user, suUser, clientUID, IBISController.getNodeConfiguration()));
	}
}

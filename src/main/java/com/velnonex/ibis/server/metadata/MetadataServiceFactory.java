/*
 * Holds the controller, user engine and profile engine shared by all callers, and builds one
 * MetadataService per request bound to the given user, parent user and client id.
 */
package com.velnonex.ibis.server.metadata;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISProfileEngine;
import com.velnonex.ibis.server.IBISUserEngine;

public class MetadataServiceFactory {

	private final IBISController c;
	private final IBISUserEngine ue;
	private final IBISProfileEngine pe;
	
	public MetadataServiceFactory(
			IBISController c, 
			IBISUserEngine ue,
			IBISProfileEngine pe) {
		this.c = c;
		this.ue = ue;
		this.pe = pe;
	}
	
	public MetadataService createInstance(
			String user,
			String suUser,
			String clientUID) {
		return new MetadataService(c, ue, pe, user, suUser, clientUID);
	}
	
}

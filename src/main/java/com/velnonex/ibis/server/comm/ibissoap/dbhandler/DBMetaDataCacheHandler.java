/*
 * Serves the single resource type DBMetaCaches: a get request clears the database connector's
 * cache and answers with the outcome as the text true or false.
 */
package com.velnonex.ibis.server.comm.ibissoap.dbhandler;

import com.velnonex.ibis.plugins.db.DBConnector;
import com.velnonex.ibis.server.comm.ibissoap.IbisResourceRequest;
import com.velnonex.ibis.server.comm.ibissoap.IbisSoapRequestHandlerAdapter;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Collections;
import java.util.Set;

public class DBMetaDataCacheHandler extends IbisSoapRequestHandlerAdapter {

	public static final String RESOURCE_TYPE = "DBMetaCaches";

	@Override
	public Set<String> getHandledResourceTypes() {
		return Collections.singleton(RESOURCE_TYPE);
	}

	@Override
	public String getResource(IbisResourceRequest request) throws VelnonexException {
		// The request's contents are not read, so every get on this type triggers the clear.
		boolean result = DBConnector.clearCache();
		return Boolean.toString(result);
	}

}

/*
 * Answers get requests for "dbbucketlevel" with the fill level of the database error handling
 * service as a decimal string. For example, a level of 12 is returned as "12". The request's
 * contents are not read.
 */
package com.velnonex.ibis.server.comm.ibissoap.dberrorhandler;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.comm.ibissoap.IbisResourceRequest;
import com.velnonex.ibis.server.comm.ibissoap.IbisSoapRequestHandlerAdapter;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Collections;
import java.util.Set;

/**
 * The DbErrorBucketRequestHandler takes the fill-level of the database error handler and returns it.
 */
public class DbErrorBucketRequestHandler extends IbisSoapRequestHandlerAdapter {

  public static final String RESOURCE_TYPE = "dbbucketlevel";

  @Override
  public Set<String> getHandledResourceTypes() {
    return Collections.singleton(RESOURCE_TYPE);
  }

  @Override
  public String getResource(IbisResourceRequest request) throws VelnonexException {
    // Fetched from the registry on each request, so the value reflects the level at the moment of
    // the call.
    int level = ServerComponentRegistry.getInstance().getDatabaseErrorHandleService().fillLevel();
    return String.valueOf(level);
  }
}

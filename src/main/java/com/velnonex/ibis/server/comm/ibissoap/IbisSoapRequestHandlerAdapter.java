/*
 * Base class for request handlers. Each operation throws UnsupportedOperationException unless a
 * subclass overrides it, so a handler implements only the operations it supports. Subclasses also
 * get the server's data facade and a way to turn the request's user name into a checked user
 * entity.
 */
package com.velnonex.ibis.server.comm.ibissoap;

import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Vector;

public abstract class IbisSoapRequestHandlerAdapter implements IbisSoapRequestHandler {

  @Override
  public Vector<String> getResources(IbisResourceRequest request) throws VelnonexException {
    // This is unchecked, so an unsupported operation reaches the dispatcher's callers as a runtime
    // exception rather than a VelnonexException.
    throw new UnsupportedOperationException();
  }

  @Override
  public void updateResource(IbisResourceRequest request) throws VelnonexException {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getResource(IbisResourceRequest request) throws VelnonexException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void deleteResource(IbisResourceRequest request) throws VelnonexException {
    throw new UnsupportedOperationException();
  }

  /**
   * Looks up the data facade from the registry on every call instead of keeping a reference.
   */
  protected DataFacade getDataFacade() {
    return ServerComponentRegistry.getInstance().getDataFacade();
  }

  /**
   * VelnonexException from getUserWithCheck propagates to the caller. The su parent name is carried
   * over from the request as is.
   */
  protected UserContext createUserContext(IbisResourceRequest request) throws VelnonexException {
	  IBISUserEntity user = IBISUserEngine.getInstance().getUserWithCheck(request.getUser());
    return new UserContext(user, request.getSuParentUserName());
  }
}

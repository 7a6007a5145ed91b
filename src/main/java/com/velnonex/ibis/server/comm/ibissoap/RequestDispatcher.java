package com.velnonex.ibis.server.comm.ibissoap;

import com.velnonex.ibis.utils.VelnonexException;

import java.util.Vector;

/**
 * Dispatches requests to the registered {@link IbisSoapRequestHandler}s.
 */
public class RequestDispatcher {

  /**
   * Maps resource type to handler class. It is only read here.
   */
  private final RequestHandlers handlerMap;

  public RequestDispatcher(RequestHandlers handlerMap) {
    this.handlerMap = handlerMap;
  }

  public String dispatchGet(IbisResourceRequest request) throws VelnonexException {
    IbisSoapRequestHandler handler = createHandlerInstance(request.getResourceType());
    return handler.getResource(request);
  }

  public Vector<String> dispatchGetList(IbisResourceRequest request) throws VelnonexException {
    IbisSoapRequestHandler handler = createHandlerInstance(request.getResourceType());
    return handler.getResources(request);
  }

  public void dispatchModify(IbisResourceRequest request) throws VelnonexException {
	  IbisSoapRequestHandler handler = createHandlerInstance(request.getResourceType());
    handler.updateResource(request);
  }

  public void dispatchDelete(IbisResourceRequest request) throws VelnonexException {
    IbisSoapRequestHandler handler = createHandlerInstance(request.getResourceType());
    handler.deleteResource(request);
  }

  /**
   * Creates a new handler on every call, so handlers keep nothing between requests. A null or
   * unregistered type gives a checked VelnonexException, unlike the runtime exceptions thrown at
   * registration.
   */
  private IbisSoapRequestHandler createHandlerInstance(String resourceType) throws VelnonexException {
    if (handlerMap.containsKey(resourceType)) {
      return handlerMap.createInstance(handlerMap.get(resourceType));
    } else {
      throw new VelnonexException("Cannot dispatch: No handler registered for resource type " + resourceType);
    }
  }
}

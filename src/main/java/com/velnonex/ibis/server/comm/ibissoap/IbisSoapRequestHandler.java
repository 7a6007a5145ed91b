package com.velnonex.ibis.server.comm.ibissoap;

import com.velnonex.ibis.utils.VelnonexException;

import java.util.Set;
import java.util.Vector;

/**
 * Interface that must be implemented by all request handlers.
 */
public interface IbisSoapRequestHandler {

  /**
   * @return Set of resource types this handler can handle. Must not be <code>null</code>
   */
  public Set<String> getHandledResourceTypes();

  /**
   * A new handler is created for every dispatched request, so implementations need a public
   * no-argument constructor and get no state from earlier calls.
   */
  public String getResource(IbisResourceRequest request) throws VelnonexException;

  public Vector<String> getResources(IbisResourceRequest request) throws VelnonexException;

  public void updateResource(IbisResourceRequest request) throws VelnonexException;

  public void deleteResource(IbisResourceRequest request) throws VelnonexException;
}

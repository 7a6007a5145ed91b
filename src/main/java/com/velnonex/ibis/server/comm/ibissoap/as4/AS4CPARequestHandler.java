/*
 * Answers get requests for the "as4cpa" resource type with the AS4 mediator's serialized CPAs and
 * ignores what the request contains. List, update and delete fall back to the adapter's
 * unsupported-operation exception.
 */
package com.velnonex.ibis.server.comm.ibissoap.as4;

import com.velnonex.ibis.plugins.as4.AS4Controller;
import com.velnonex.ibis.server.comm.ibissoap.IbisResourceRequest;
import com.velnonex.ibis.server.comm.ibissoap.IbisSoapRequestHandlerAdapter;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Collections;
import java.util.Set;

public class AS4CPARequestHandler extends IbisSoapRequestHandlerAdapter {

  public static final String RESOURCE_TYPE_CPA = "as4cpa";

  @Override
  public Set<String> getHandledResourceTypes() {
    return Collections.singleton(RESOURCE_TYPE_CPA);
  }

  @Override
  public String getResource(IbisResourceRequest request) throws VelnonexException {
    return AS4Controller.getInstance().getMediator().getSerializedCPAs();
  }

}

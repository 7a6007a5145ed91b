/*
 * Runs AS4 connection tests for list requests: first a test to the AS4 gateway, then a test from
 * the gateway using the CPA ID passed as the request parameters. Both registered resource types
 * lead to the same two tests.
 */
package com.velnonex.ibis.server.comm.ibissoap.as4;

import com.velnonex.ibis.plugins.as4.AS4Controller;
import com.velnonex.ibis.plugins.as4.mediator.AS4Mediator;
import com.velnonex.ibis.server.comm.ibissoap.IbisResourceRequest;
import com.velnonex.ibis.server.comm.ibissoap.IbisSoapRequestHandlerAdapter;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class AS4TestConnectionRequestHandler extends IbisSoapRequestHandlerAdapter {

  public static final String AS4_TESTCONNECTION_WITH_CPA = "as4testconnectionCPA";
  public static final String AS4_TESTCONNECTION_WITH_GATEWAY = "as4testconnectionwithgateway";

  /**
   * Set at the start of getResources and read by both test helpers, so the helpers work only after
   * that assignment.
   */
  AS4Mediator mediator;

  @Override
  public Set<String> getHandledResourceTypes() {
    Set<String> set = new HashSet<>();
    set.add(AS4_TESTCONNECTION_WITH_CPA);
    set.add(AS4_TESTCONNECTION_WITH_GATEWAY);
    return set;
  }

  @Override
  public Vector<String> getResources(IbisResourceRequest request) throws VelnonexException {
    mediator = AS4Controller.getInstance().getMediator();
    // Each failed test adds its exception message, so an empty vector means both tests passed. The
    // second test runs even when the first one fails.
    Vector<String> responseConnectionTest = new Vector<>();
    try {
      testConnectionToAS4Gateway();
    } catch (VelnonexException exception) {
      responseConnectionTest.add(exception.getMessage());
    }
    try {
      // substring(0) yields the same text. If the parameters are null, a NullPointerException is
      // thrown here, which this catch does not handle.
      testConnectionCPA(request.getParameters().substring(0));
    } catch (VelnonexException exception) {
      responseConnectionTest.add(exception.getMessage());
    }
    return responseConnectionTest;
  }

  private void testConnectionToAS4Gateway() throws VelnonexException {
    mediator.testConnectionToAs4Gateway();
  }

  private void testConnectionCPA(String cpaID) throws VelnonexException {
    mediator.testConnectionFromAS4GatewayWithCPA(cpaID);
  }
}

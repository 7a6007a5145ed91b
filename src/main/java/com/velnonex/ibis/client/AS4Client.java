/*
 * Runs AS4 connection tests on the server through the client interface as the configured user,
 * once against the gateway and once for a given CPA id.
 */
package com.velnonex.ibis.client;

import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;
import java.util.Vector;

public class AS4Client {

  private final I_IBISClientInterface client;
  private final String user;

  public AS4Client(final I_IBISClientInterface client, final String user) {
    this.client = client;
    this.user = user;
  }

  public List<String> invokeTestConnectionToAS4Gatway() throws VelnonexException {
    List<String> objectList = client.getObjectList(user, "", "as4testconnectionwithgateway");
    // Any returned entry means the test failed. Only the first entry is used, appended with no
    // separator to the class's string form. Success returns a new empty list.
    if (objectList.size() > 0) {
      throw new VelnonexException(getClass() + objectList.get(0));
    }
    return new Vector<String>();
  }

  public List<String> invokeTestConnectionWithGivenCPA(String cpaID) throws VelnonexException {
    List<String> objectList = client.getObjectList(user, cpaID, "as4testconnectionCPA");
    if (objectList.size() > 0) {
      throw new VelnonexException(getClass() + objectList.get(0));
    }
    return new Vector<String>();
  }

}

/*
 * Carries one SOAP resource request to its handler. The resource type selects the handler, and the
 * user name, su parent name and free-form parameters pass through.
 */
package com.velnonex.ibis.server.comm.ibissoap;

public class IbisResourceRequest {

  String suParentUserName;
  String user;
  String parameters;
  private final String resourceType;

  public IbisResourceRequest(String suParentUserName, String user, String objectType, String objectName) {
    this.suParentUserName = suParentUserName;
    this.user = user;
    this.resourceType = objectType;
    // The object name is stored as the parameters string, which handlers read through
    // getParameters.
    this.parameters = objectName;
  }

  public String getSuParentUserName() {
    return suParentUserName;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getParameters() {
    return parameters;
  }

  public String getResourceType() {
    return resourceType;
  }
}

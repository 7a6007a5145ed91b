/*
 * Returns, as XML, the web application logins known to the workflow engine. handle takes the login
 * map from IBISController's workflow engine and a type from the "type" query parameter.
 * WebAppIndependentListService renders the map into the string that becomes the response body.
 */
package com.velnonex.ibis.server.rest.webapp;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.rest.webapp.service.WebAppIndependentListService;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.ext.wadl.ApplicationInfo;
import org.restlet.ext.wadl.ResourceInfo;
import org.restlet.ext.wadl.WadlDescribable;

public class WebAppIndependentListRestlet extends AbstractVelnonexRestlet implements WadlDescribable {

  private static final IBISTracer Tracer = IBISTracer
      .getTracer(WebAppViewRestlet.class);

  @Override
  public void handle(Request request, Response response) {
    if (Tracer.isDebugEnabled())
      Tracer.debug("WebAppViewRestlet : handle");
    final Map<String, WorkflowModuleData> webAppGUIDs = IBISController.getInstance().getWorkflowEngine()
        .getWebApplicationLogins();
    // A missing parameter defaults to "list": a request to /standalone/webapps uses "list", and
    // ?type=x uses "x".
    String type = request.getResourceRef().getQueryAsForm().getFirstValue("type", "list");
    WebAppIndependentListService webAppIndependentListService = new WebAppIndependentListService();
    String res = webAppIndependentListService.prepareWebAppData(webAppGUIDs, type);
    // The rendered string is sent as the encoded response body with media type text/xml.
    setEncodedResponse(response, new ByteArrayInputStream(res.getBytes()), MediaType.TEXT_XML);
    setEncodedResponse(response, new ByteArrayInputStream(res.getBytes()), MediaType.TEXT_XML);
  }

  @Override
  public ResourceInfo getResourceInfo(ApplicationInfo applicationInfo) {
    ResourceInfo resourceInfo = new ResourceInfo();
    // This identifier names the resource in the WADL description of the webapp application.
    resourceInfo.setIdentifier("WebApplView");
    return resourceInfo;
  } 

}

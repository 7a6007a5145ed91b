/*
 * Serves a stand-alone web-app view by running the login process for the "id" path attribute with
 * the request body as input. The portlet headers and the lang query value are gathered into a map
 * that is used both by setCssScriptParam and by WebAppViewStandAloneService. The service then
 * formats the process output into the response body stream. The identifier the process writes to
 * os2 goes back in a WebAppIdentifier header. Module properties for the user and id are fetched
 * and their WebProperties entry is parsed. A VelnonexException or IOException sets status 400, and
 * the VelnonexException case may add a Process_Id header. A DocumentException is logged and leaves
 * the status unchanged.
 */
package com.velnonex.ibis.server.rest.webapp;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.rest.webapp.service.WebAppViewStandAloneService;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ISFastProperties;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.dom4j.DocumentException;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.restlet.ext.wadl.ApplicationInfo;
import org.restlet.ext.wadl.ResourceInfo;
import org.restlet.ext.wadl.WadlDescribable;

public class WebAppViewStandAloneRestlet extends AbstractVelnonexRestlet
      implements WadlDescribable
{
  private static final IBISTracer Tracer = IBISTracer
        .getTracer(WebAppViewStandAloneRestlet.class);


  @Override
  public void handle(Request request, Response response)
  {
    Tracer.debug("WebAppViewStandAloneRestlet : handle");

    // reads the isJSConnector query parameter sent by the client
    boolean isJsConnector = false;
    Form form = request.getResourceRef().getQueryAsForm();
    Parameter isJSConnector = form.getFirst("isJSConnector");
    // The flag is true only for "yes" in any letter case, so "YES" gives true, while "true", an
    // empty value or a missing parameter leave it false.
    if (isJSConnector != null && StringUtil.isSet(isJSConnector.getValue())) {
      if (isJSConnector.getValue().equalsIgnoreCase("yes")) {
        isJsConnector = true;
      }
    }
    ByteArrayOutputStream os2 = new ByteArrayOutputStream();
    String inputString = request.getEntityAsText();
    try
    {
      String webAppId = (request.getAttributes().get("id")).toString();
      String instanceId = request.getHeaders().getFirstValue("portletid");
      String contextPathUrl = request.getHeaders().getFirstValue("portalurl");
      String actionURL = request.getHeaders().getFirstValue("actionurl");
      // Falls back to "en" when the query has no lang parameter.
      String language = request.getResourceRef().getQueryAsForm().getFirstValue("lang", "en");
      String user = request.getHeaders().getFirstValue("user");

      final WebAppViewStandAloneService webAppViewStandAloneService = new WebAppViewStandAloneService();
      // The same marker string goes in both name positions, the body is sent as bytes in the
      // platform default charset, and os2 receives the web-app identifier.
      byte[] processMessage = webAppViewStandAloneService.getProcessMessage(
            webAppId, "@@@ISStartTaskLoginProcess@@@",
            "@@@ISStartTaskLoginProcess@@@", inputString.getBytes(),
            os2, null);

      String webappIdentifier = os2.toString();
      // Decodes with the platform default charset, matching the getBytes call used for the input.
      String responseString = new String(processMessage);
      // Absent headers make getFirstValue return null, and HashMap stores those nulls as values
      // under the fixed keys.
      final Map<String, String> propertiesMap = new HashMap<>();
      propertiesMap.put("instanceId", instanceId);
      propertiesMap.put("contextPath", contextPathUrl);
      propertiesMap.put("actionURL", actionURL);
      propertiesMap.put("lang", language);
      this.setCssScriptParam(request, response, propertiesMap);

      // The live response header series is passed in, together with the identifier and the raw
      // process output, to build the body stream.
      final InputStream inputStream = webAppViewStandAloneService
            .getFormattedScriptProperties(response.getHeaders(), isJsConnector, webAppId, webappIdentifier,
                  responseString, propertiesMap);


      this.setEncodedResponse(response,inputStream,
              MediaType.TEXT_ALL);

      // The module properties come back as one string, which is parsed first as ISFastProperties
      // and then converted to java.util.Properties.
      String modulePropertiesString = IBISController.getInstance().getObject("", user, webAppId,
    		  "MODULE_PROPERTIES_FOR_SC_LOGIN");
	  final Properties p = new ISFastProperties(new ByteArrayInputStream(
			  modulePropertiesString.getBytes(StandardCharsets.UTF_8))).toProperties();
	  // The WebProperties entry holds properties-file text, so it is loaded as a second, nested
	  // Properties set.
	  Properties webProperties = new Properties();	
		// add web properties
		webProperties.load(new ByteArrayInputStream(p.getProperty("WebProperties").getBytes(StandardCharsets.UTF_8)));
	  
		
		response.getHeaders().add("WebAppIdentifier", webappIdentifier);
    } catch (VelnonexException ie)
    {
       Tracer.error(ie);
       if (ie.getParams().length > 0 && ie.getParams()[0].contains("Process_Id")) {
          response.getHeaders().add("Process_Id", (ie.getParams()[0]).substring("Process_Id".length()));
       }
       response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
    } catch (IOException ex)
    {
      Tracer.error(ex);
      response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
    } catch (DocumentException e)
    {
      Tracer.error(e);
    }
  }

    public ResourceInfo getResourceInfo(ApplicationInfo applicationInfo)
    {
        ResourceInfo resourceInfo = new ResourceInfo();
        resourceInfo.setIdentifier("WebApplView");
        return resourceInfo;
    }
}

/*
 * Serves one web-app view: the request body and the "id" path attribute go to WebAppViewService,
 * which returns the process message bytes and writes the web-app identifier into a separate
 * buffer. The bytes become the XML response body. The identifier goes back in a WebAppIdentifier
 * header, along with includeCss and includeScript values looked up for the "user" header and id.
 * Any VelnonexException, IOException or DocumentException sets status 400. A VelnonexException
 * whose first param carries "Process_Id" also returns that process id in a header. For WADL the
 * resource describes itself as "WebApplView".
 */
package com.velnonex.ibis.server.rest.webapp;

import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.rest.webapp.service.WebAppViewService;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ISFastProperties;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.dom4j.DocumentException;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.wadl.ApplicationInfo;
import org.restlet.ext.wadl.ResourceInfo;
import org.restlet.ext.wadl.WadlDescribable;

public class WebAppViewRestlet extends AbstractVelnonexRestlet
                implements WadlDescribable
{
   private static final IBISTracer Tracer = IBISTracer
                   .getTracer(WebAppViewRestlet.class);
   private final WebAppViewService webAppViewService = new WebAppViewService();


   @Override
   public void handle(Request request, Response response)
   {
      if (Tracer.isDebugEnabled())
      {
         Tracer.debug("WebAppViewRestlet : handle");
      }

      ISFastProperties propertyFormat = new ISFastProperties();
      ByteArrayOutputStream props = new ByteArrayOutputStream();
      propertyFormat.save(props);
      // The service writes the web-app identifier into this buffer, so it is only read after
      // getWebAppProcessMessage returns.
      ByteArrayOutputStream os2 = new ByteArrayOutputStream();
      String inputString = request.getEntityAsText();

      try
      {
         String webAppId = request.getAttributes().get("id").toString();
         String user = request.getHeaders().getFirstValue("user");
         byte[] processMessage = webAppViewService.getWebAppProcessMessage(inputString, os2, webAppId);
         String webAppIdentifier = os2.toString();

         // The session mapping needs the identifier just read from os2, so this step must follow
         // the process call.
         if ("Business Process Center".equals(ServerConfiguration.getPortalServerType()))
            webAppViewService.maintainBPCSessionProcessIdMapping(request, webAppIdentifier);

         setEncodedResponse(response,
                         new ByteArrayInputStream(processMessage),
                         MediaType.TEXT_XML);
         response.getHeaders().add("WebAppIdentifier", webAppIdentifier);
         Properties webProperties = webAppViewService.getWebProperties(user, webAppId);
         response.getHeaders().add("includeCss", webProperties.getProperty("includeCss"));
         response.getHeaders().add("includeScript", webProperties.getProperty("includeScript"));
      } catch (VelnonexException ie)
      {
         Tracer.error(ie);
         // Strips the 10-character "Process_Id" prefix, so a first param of "Process_Id42" yields
         // a Process_Id header of "42".
         if (ie.getParams().length > 0 && ie.getParams()[0].contains("Process_Id")) {
            response.getHeaders().add("Process_Id", (ie.getParams()[0]).substring("Process_Id".length()));
         }
         response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
      } catch (IOException | DocumentException e)
      {
         Tracer.error(e);
         response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
      }

   }

   public ResourceInfo getResourceInfo(ApplicationInfo applicationInfo)
   {
      ResourceInfo resourceInfo = new ResourceInfo();
      resourceInfo.setIdentifier("WebApplView");
      return resourceInfo;
   }
}

/*
 * Submits web application input to the interface handler. handle takes the body text and the
 * "webappidentifier" header, and converts the header's slashes to the platform file separator. It
 * calls IBISInterfaceHandler.processMessage under a fixed user name and returns the resulting
 * bytes as XML. Whatever processMessage wrote to the output stream goes into the WebappIdentifier
 * response header. Failures give 400, plus a Process_Id header when the exception's first
 * parameter carries one.
 */
package com.velnonex.ibis.server.rest.webapp;

import com.velnonex.ibis.server.IBISInterfaceHandler;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.wadl.ApplicationInfo;
import org.restlet.ext.wadl.ResourceInfo;
import org.restlet.ext.wadl.WadlDescribable;

public class WebAppSubmitRestlet extends AbstractVelnonexRestlet implements WadlDescribable {

  private static final IBISTracer Tracer = IBISTracer
      .getTracer(WebAppSubmitRestlet.class);

  @Override
  public void handle(Request request, Response response) {
    Tracer.debug("WebAppSubmitRestlet: handle");

    final String inputString = request.getEntityAsText();
    // The try-with-resources block closes the output stream, and an IOException from closing it is
    // also caught below.
    try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
      String webAppIdentifier = request.getHeaders().getFirstValue("webappidentifier");
      String userName = "velnonexISPortalUser@@@intern";
      String realm = "";

      // For example, "a/b" becomes "a\b" where the file separator is a backslash and stays "a/b"
      // where it is a slash.
      webAppIdentifier = webAppIdentifier.replace("/", File.separator);
      IBISInterfaceHandler interfaceHandler = new IBISInterfaceHandler();
      byte[] processMessage = interfaceHandler.processMessage(userName, "",
          webAppIdentifier, inputString.getBytes(), outputStream, realm);
      setEncodedResponse(response, new ByteArrayInputStream(processMessage), MediaType.TEXT_XML);
      // processMessage fills outputStream as a side channel; its contents, decoded with the
      // platform charset, become this header.
      response.getHeaders().add("WebappIdentifier", outputStream.toString());
    } catch (VelnonexException | IOException e) {
      Tracer.error(e);
      // The Process_Id header is added only when the exception has at least one parameter and the
      // first one contains "Process_Id".
      if (e instanceof VelnonexException && ((VelnonexException) e).getParams().length > 0
          && ((VelnonexException) e).getParams()[0].contains("Process_Id")) {
        // The code drops the first ten characters, the length of "Process_Id": "Process_Id42"
        // yields "42". The cut is made at the start of the string even if the marker appears
        // further in.
        response.getHeaders().add("Process_Id", ((VelnonexException) e).getParams()[0].substring("Process_Id".length()));
      }
      response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
    }

  }

  @Override
  public ResourceInfo getResourceInfo(ApplicationInfo applicationInfo) {
    ResourceInfo resourceInfo = new ResourceInfo();
    resourceInfo.setIdentifier("WebAppSubmit");
    return resourceInfo;
  } 

}

/*
 * Serves jumps into a web-app widget. A POST carries a "webappidentifier" header of the form type,
 * file separator, name, and it continues that task through the task generator as a fixed internal
 * portal user with the body bytes as input. The POST returns the XML result, a new
 * WebAppIdentifier header and status 200. A GET runs the login process for the "id" attribute and
 * returns only the Widget element whose name attribute equals the "widget" attribute. Every
 * exception is logged and handed to showCustomErrorMessage with the status code at that moment.
 * Other methods leave the response untouched.
 */
package com.velnonex.ibis.server.rest.webapp;

import com.velnonex.ibis.server.IBISInterfaceHandler;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.rest.XmlHelper;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;

public class WebappWidgetJumpRestlet extends AbstractVelnonexRestlet
{
   private static final IBISTracer Tracer = IBISTracer
                   .getTracer(WebappWidgetJumpRestlet.class);

   @Override
   public void handle(Request request, Response response)
   {
      Tracer.debug("handle()");
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      try
      {
         Method method = request.getMethod();
         if (Method.POST.equals(method)) {
            // Quoting makes the separator a literal, which matters where it is a backslash, since
            // that would otherwise start a regex escape. On "/" systems, "Form/login" splits into
            // type "Form" and name "login".
            final String pattern = Pattern.quote(File.separator);
            String webappIdentifierData = (request.getHeaders().getFirstValue("webappidentifier"));

            // Any parts after the second are ignored. A header with no separator makes file[1]
            // throw, and a missing header makes split throw; both are caught by the catch below.
            final String[] file = webappIdentifierData.split(pattern);
            final String fileType = file[0];
            final String fileName = file[1];

            setEncodedResponse(response,
                    new ByteArrayInputStream(ServerComponentRegistry.getInstance().getTaskGenerator().executeTaskResponse(
                            "velnonexISPortalUser@@@intern",
                            fileName,
                            fileType,
                            request.getEntity().getStream().readAllBytes(),
                            os,
                            null,
                            true,
                            false,
                            null)),
                    MediaType.TEXT_XML);
            // The task generator writes the follow-up identifier into os during the call, so it is
            // read only afterwards.
            response.getHeaders().add("WebAppIdentifier", os.toString());
            response.setStatus(Status.SUCCESS_OK);
         } else if (Method.GET.equals(method)) {
            String webAppId = String.valueOf(request.getAttributes().get("id"));
            // The login process is given a fresh two-byte array as its input, unlike the
            // stand-alone view, which passes the request body.
            byte[] inputString = new byte[2];
            final ByteArrayOutputStream os2 = new ByteArrayOutputStream();

            byte[] processMessage = new IBISInterfaceHandler().processMessage(webAppId,
                    "@@@ISStartTaskLoginProcess@@@",
                    "@@@ISStartTaskLoginProcess@@@",
                    inputString,
                    os2, "");
            String responseString = new String(processMessage);
            // A missing "widget" attribute becomes the text "null" through String.valueOf, so no
            // element would match it.
            final String widgetName = String.valueOf(request.getAttributes().get("widget"));
            Document formDocument = DocumentHelper.parseText(responseString);
            // the widget name is compared directly instead of being placed in the XPath expression
            Element widgetElement = null;
            // The local-name() test finds Widget elements under any namespace prefix, and the loop
            // keeps the first match in document order.
            for (Object node : formDocument.selectNodes("//*[local-name()='Widget']")) {
               if (node instanceof Element && widgetName.equals(((Element) node).attributeValue("name"))) {
                  widgetElement = (Element) node;
                  break;
               }
            }
            setEncodedResponse(response,
                    new ByteArrayInputStream(XmlHelper.documentToByteArray(widgetElement)),
                    MediaType.TEXT_XML);
         }
      } catch (Exception e)
      {
         Tracer.error(e);
         showCustomErrorMessage(response, e, response.getStatus().getCode());
      }

   }
}

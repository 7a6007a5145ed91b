/*
 * Serves a web application's custom stylesheet or script. handle reads the web app id and resource
 * type from the route attributes and the user from a "user" header. It then asks IBISController
 * for the module properties string and parses it with ISFastProperties. The WebAppCustomLayout
 * value is returned as CSS, or the WebAppCustomScript value as JavaScript. Any other resource
 * type, or a VelnonexException raised along the way, ends in 400 Bad Request.
 */
package com.velnonex.ibis.server.rest.webapp;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ISFastProperties;
import com.velnonex.ibis.utils.ISProperties;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.wadl.ApplicationInfo;
import org.restlet.ext.wadl.ResourceInfo;
import org.restlet.ext.wadl.WadlDescribable;

public class WebAppCustomResourceRestlet extends AbstractVelnonexRestlet implements WadlDescribable {

    private static final IBISTracer Tracer = IBISTracer.getTracer(WebAppCustomResourceRestlet.class);

    private static final String STYLE_SHEET_CUSTOM = "CustomLayout.css";
    private static final String SCRIPT_CUSTOM = "CustomScript.js";

    @Override
    public void handle(Request request, Response response) {
        Tracer.debugf("WebAppCustomResourceRestlet : handle");
        try {
            // "id" and "resourceType" are filled by the /{id}/resources/{resourceType} template in
            // WebAppRestletApplication.
            final String webAppId = request.getAttributes().get("id").toString();
            final String user = request.getHeaders().getFirstValue("user");
            final String type = request.getAttributes().get("resourceType").toString();
            final String modulePropertiesString = IBISController.getInstance().getObject("", user, webAppId, "MODULE_PROPERTIES_FOR_SC_LOGIN");
            // The properties arrive as one string and are turned back into UTF-8 bytes so
            // ISFastProperties can read them as a stream.
            final ISProperties properties = new ISFastProperties(new ByteArrayInputStream(modulePropertiesString.getBytes(StandardCharsets.UTF_8)));

            // The match is exact and case-sensitive: "CustomLayout.css" selects the stylesheet,
            // while "customlayout.css" falls to the final else branch.
            if (STYLE_SHEET_CUSTOM.equals(type)) {
                final String resource = properties.getProperty("WebAppCustomLayout");
                setEncodedResponse(response, new ByteArrayInputStream(resource.getBytes()), MediaType.TEXT_CSS);
            } else if (SCRIPT_CUSTOM.equals(type)) {
                final String resource = properties.getProperty("WebAppCustomScript");
                setEncodedResponse(response, new ByteArrayInputStream(resource.getBytes()), MediaType.TEXT_JAVASCRIPT);
            } else {
                // Throwing here sends an unknown resource type into the same catch block as a
                // failed lookup, so both produce 400.
                throw new VelnonexException("Resource not available!");
            }

        } catch (VelnonexException e) {
            Tracer.error(e);
            // Only VelnonexException is caught here; any other exception type is not turned into
            // 400 by this method.
            response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
        }
    }


    @Override
    public ResourceInfo getResourceInfo(ApplicationInfo applicationInfo) {
        ResourceInfo resourceInfo = new ResourceInfo();
        resourceInfo.setIdentifier("WebAppCustomResource");
        return resourceInfo;
    }

}

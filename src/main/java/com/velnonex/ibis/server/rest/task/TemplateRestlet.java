/*
 * Answers GET with the first child element of the enabled tasklist whose id attribute equals the
 * URL-decoded id path attribute. The tasklists come from the portal default deployment
 * configuration.
 */
package com.velnonex.ibis.server.rest.task;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.TasklistsProperty;

import java.net.URLDecoder;

import org.dom4j.Element;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;

/**
 * Rest Service for get template tasklist from configuration
 *
 */
public class TemplateRestlet extends AbstractTaskRestlet {
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(TemplateRestlet.class);
	
	public TemplateRestlet() {
		super(null);
	}

	@Override
	public void handle(Request request, Response response) {
		Tracer.debug("handle()");
		try{
			//determine method
            Method method =  request.getMethod();
			// Other methods fall through and leave the response untouched.
			if (Method.GET.equals(method)) {
				String templateId = (String) request.getAttributes().get("id");
				// A missing id attribute makes decode throw, and the catch turns that into an
				// error message.
				templateId = URLDecoder.decode(templateId, "UTF-8");
				MapProperty portalServerConfig = ServerConfiguration.getProperty(ServerConfiguration.PortalDeploymentDefault);
    			TasklistsProperty tasklists = (TasklistsProperty) portalServerConfig.get(ServerConfiguration.PortalTasklists);
    			for (Element tasklist : tasklists.getEnabledTasklists()) {
    				String id = tasklist.attributeValue("id");
    				// Every matching tasklist writes the response, so with duplicate ids the last
    				// match wins. With no match, no entity is set.
    				if (id.equals(templateId)) {
    					// Returns only the first child element, not the tasklist element itself.
    					setEncodedResponse(response, XmlUtil.documentToInputStream(tasklist.elements().get(0)), MediaType.TEXT_XML);	    					
					}
				}
			}
		}catch (Throwable t) {
			Tracer.error(t);
			showCustomErrorMessage(response, t, response.getStatus().getCode());
		}
	}
	
	
}

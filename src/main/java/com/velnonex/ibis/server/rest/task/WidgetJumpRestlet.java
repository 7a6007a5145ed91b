/*
 * Handles POST by handing the widget and id path attributes, the jump query value and the raw
 * request body to the registry's task generator. It returns the generator's XML with status 200.
 * Other methods are ignored, and any failure is reported through the custom error message.
 */
package com.velnonex.ibis.server.rest.task;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.utils.IBISTracer;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;

/**
 * Generates and returns the Task JumpPanel for a specific widget and
 * id.
 * 
 *
 */
public class WidgetJumpRestlet extends AbstractTaskRestlet {

	private static final IBISTracer Tracer = IBISTracer.getTracer(WidgetsRestlet.class);

	
	public WidgetJumpRestlet() {
		super(null);
	}
	
	@Override
	public void handle(Request request, Response response) {
		Tracer.debug("handle()");
		try{
			//determine method
            Method method =  request.getMethod();
			if (Method.POST.equals(method)) {
				String widget = (String) request.getAttributes().get("widget");
				String id = (String) request.getAttributes().get("id");
				String jump = request.getResourceRef().getQueryAsForm().getFirstValue("jump");
				
				// The request body stream is passed on unread, so the generator does the parsing.
				setEncodedResponse(response, ServerComponentRegistry.getInstance().getTaskGenerator().executeTaskResponse(id, widget, jump, request.getEntity().getStream()), MediaType.TEXT_XML);
				response.setStatus(Status.SUCCESS_OK);
			}
		}catch (Throwable t) {
			Tracer.error(t);
			showCustomErrorMessage(response, t, response.getStatus().getCode());
		}
	}
	
}

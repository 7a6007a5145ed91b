/*
 * Returns the process instances of a workflow model, looked up either by model name or by process
 * id from the route attributes. Both lookups go through a ModelBridge held by the restlet, encode
 * the resulting ProcessList with JAXB and set 200. A model name takes precedence when both
 * attributes are present. Requests that match neither attribute get 501, and errors of any kind
 * end in handleException.
 */
package com.velnonex.ibis.server.rest.model;

import com.velnonex.ibis.external.process.ProcessList;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.rest.ModelBridge;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.net.URLDecoder;

import javax.xml.datatype.DatatypeConfigurationException;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.data.Status;

/**
 * Handles model instance requests by model name or process id and calls
 * ModelBridge with respect to HTTP Method
 * 
 * 
 */
public class ModelInstancesRestlet extends AbstractVelnonexRestlet {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ModelInstancesRestlet.class);

	/**
	 * One bridge per restlet instance, reused for every request this restlet handles.
	 */
	private ModelBridge modelBridge = new ModelBridge();

	@Override
	public void handle(Request request, Response response) {
		Tracer.debug("handle()");
		try {
			Method method = request.getMethod();
			if (Method.OPTIONS.equals(method)) {
				response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			} else {

				String modelName = (String) request.getAttributes().get("modelName");
				String processId = (String) request.getAttributes().get("processId");
				// Neither route attribute present: the request matches no supported lookup, so 501
				// is returned.
				if(modelName == null && processId == null) {
					response.setStatus(Status.SERVER_ERROR_NOT_IMPLEMENTED);
				} else if(modelName != null) {
					modelName = URLDecoder.decode(modelName, "UTF-8");
					// Only GET performs the lookup; any other method leaves the response status as
					// it already was.
					if (method.equals(Method.GET)) {
						getProcesses(modelName, request, response);
					}
				} else if(processId != null) {
					// A non-numeric id throws NumberFormatException, which is caught by the
					// Throwable handler and passed to handleException.
					long processIdAsLong = Long.parseLong(processId);
					if (method.equals(Method.GET)) {
						getProcesses(processIdAsLong, request, response);
					}
				}
			}
		} catch (Throwable e) {
			Tracer.error(e);
			handleException(e, response);
		}
	}

	private void getProcesses(String modelName, Request request, Response response)
			throws DatatypeConfigurationException, VelnonexException {

		ProcessList processList = modelBridge.getProcessByWorkflowName(getUserContext(request).getUserName(),
				modelName);

		encodeJaxb(response, processList);
		response.setStatus(Status.SUCCESS_OK);
	}

	private void getProcesses(long processId, Request request, Response response)
			throws DatatypeConfigurationException, VelnonexException {

		// The long overload of the bridge method, looking up processes by process id for the
		// calling user.
		ProcessList processList = modelBridge.getProcessByWorkflowName(getUserContext(request).getUserName(),
				processId);

		encodeJaxb(response, processList);
		response.setStatus(Status.SUCCESS_OK);
	}
}

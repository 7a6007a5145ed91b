/*
 * Serves XML Schema files from the classpath package of ModelBridge for GET requests. It answers
 * OPTIONS with 404 and any other method with 501.
 */
package com.velnonex.ibis.server.rest.model;

import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.rest.ModelBridge;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.InputStream;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.representation.InputRepresentation;

public class SchemaRestlet extends AbstractVelnonexRestlet{
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(SchemaRestlet.class);
	
	@Override
	public void handle(Request request, Response response) {
		Tracer.debug("handle()");
	
		try{
			Method method = request.getMethod();
			
			if (Method.OPTIONS.equals(method)) {
				response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			} else if (Method.GET.equals(method)) {
				// The attribute comes from the /schema/{schema} template. On plain /schema it is
				// null, and ExternalInterface.xsd is sent instead.
				String schema = (String) request.getAttributes().get("schema");
				if (schema != null) {
					if (isSchemaResourceName(schema)) {
						// Names that reach this line contain no slash, so the lookup is relative
						// to ModelBridge's package. A missing file gives 404.
						InputStream in = ModelBridge.class.getResourceAsStream(schema);
						if (in != null) {
							response.setEntity(new InputRepresentation(in, MediaType.TEXT_XML));
						} else {
							response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
						}
					} else {
						response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
					}
				} else {
					response.setEntity(new InputRepresentation(ModelBridge.class.getResourceAsStream("ExternalInterface.xsd"), MediaType.TEXT_XML));
				}
			} else {
				response.setStatus(Status.SERVER_ERROR_NOT_IMPLEMENTED);
			}
		} catch (Throwable e) {
			// Any Throwable, Errors included, is logged and then passed to handleException to
			// build the response.
			Tracer.error(e);
			handleException(e, response);
		}

	}

	/**
	 * Accepts a single file name ending in .xsd in any letter case, so "model.XSD" passes.
	 * "../a.xsd", "sub/a.xsd" and "a%2F.xsd" are rejected by the '..', '/' and '%' tests, and an
	 * empty name is rejected too.
	 */
	private static boolean isSchemaResourceName(String name) {
		return !name.isEmpty() && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('%') < 0
				&& !name.contains("..") && name.toLowerCase().endsWith(".xsd");
	}

}

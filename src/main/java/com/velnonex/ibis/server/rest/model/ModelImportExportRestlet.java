/*
 * Serves workflow model import and export over REST through the server's file manager. handle
 * picks the operation from the last path segment: import requires PUT and uploads the request
 * body, while everything else is treated as export and requires GET. Export decodes the modelName
 * path attribute and streams back the downloaded bytes. Failures anywhere end in handleException,
 * except import data errors, which are returned to the caller as a successful response body.
 */
package com.velnonex.ibis.server.rest.model;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.commons.io.IOUtils;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.data.Status;

/**
 * Restlet class for importing and exporting models.
 * 
 * 
 */
public class ModelImportExportRestlet extends AbstractVelnonexRestlet {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ModelInstancesRestlet.class);

	@Override
	public void handle(Request request, Response response) {
		Tracer.debug("handle()");
		try {
			Method method = request.getMethod();
			// OPTIONS is answered with 404 rather than being processed.
			if (Method.OPTIONS.equals(method)) {
				response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			} else {

				// Only an exact last segment of import selects the import branch; any other path,
				// including an empty last segment, falls through to export.
				boolean isImport = "import".equals(request.getResourceRef().getLastSegment());
				if (isImport) {
					if (Method.PUT.equals(method)) {
						doImport(request, response);
					} else {
						response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "Import needs the PUT operation!");
					}
				} else {// we assume export
					if (method.equals(Method.GET)) {
						doExport(request, response);
					} else {
						response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "Export needs the model name!");
					}
				}
			}
		} catch (Throwable e) {
			Tracer.error(e);
			handleException(e, response);
		}
	}

	/**
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws VelnonexException
	 */
	private void doImport(Request request, Response response) throws IOException, VelnonexException {
		// The upload and download are both performed as the authenticated user taken from the
		// request's user context.
		String user = getUserContext(request).getUserName();
		try {
			// The whole request body is read into memory and uploaded under a fixed file name with
			// the workflow_import type; the client's own file name is not used.
			ServerComponentRegistry
					.getInstance()
					.getFileManager()
					.uploadFile(user, null, null, "name.diagram.zip", "workflow_import",
							IOUtils.toByteArray(request.getEntity().getStream()));
		} catch (VelnonexException e) {
			// Only errors with the ImportData key are turned into a normal 200 response carrying
			// the formatted error text, so the caller can show the import problems. Any other
			// error key is rethrown and ends in handleException.
			if ("ImportData".equals(e.getErrorKey())) {
				// send the import error back to the caller
				setEncodedResponse(response, new ByteArrayInputStream(e.getFormattedMessageForLog().getBytes()), null);
				response.setStatus(Status.SUCCESS_OK);
			} else {
				throw e;
			}
		}
	}

	/**
	 * @param request
	 * @param response
	 * @throws UnsupportedEncodingException
	 * @throws VelnonexException
	 */
	private void doExport(Request request, Response response) throws UnsupportedEncodingException, VelnonexException {
		String modelName = (String) request.getAttributes().get("modelName");
		// The path attribute arrives URL-encoded, so a name such as My%20Model becomes My Model
		// before it is used as the file name.
		modelName = URLDecoder.decode(modelName, "UTF-8");
		String user = getUserContext(request).getUserName();
		String fileName = modelName;
		String fileType = "workflow_export";
		// The exported file is returned as one byte array and wrapped in a stream for the response
		// body.
		byte[] result = ServerComponentRegistry.getInstance().getFileManager()
				.downloadFile(null, user, null, null, fileName, fileType);
		setEncodedResponse(response, new ByteArrayInputStream(result), null);
		response.setStatus(Status.SUCCESS_OK);
	}
}

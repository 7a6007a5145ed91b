/*
 * Serves process model report downloads. A request whose file type matches gets a report built for
 * the requesting user and the raw file name, and the report bytes become the response body.
 * Matching is by file type against a one-entry list. handleDownload repeats that check itself, so
 * a request that does not match is rejected with a VelnonexException instead of being answered.
 */
package com.velnonex.ibis.server.data.reports;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.services.AbstractDownloadServiceRequestHandler;
import com.velnonex.ibis.server.services.DispatcherUtils;
import com.velnonex.ibis.server.services.DownloadServiceRequest;
import com.velnonex.ibis.server.services.UploadDownloadServiceResponse;
import com.velnonex.ibis.server.utils.ProcessModelReportGenerator;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayOutputStream;

/**
 * This request handler for the downloads will create a 
 * report about the requested process model.
 */
public class ProcessModelReportDownloadServiceRequestHandler extends AbstractDownloadServiceRequestHandler {
	
	/**
	 * File type of the requests handled by this handler.
	 */
	public static final String DOWNLOAD_PROCESS_MODEL_REPORT = "processmodel_report";

	private static final String[] DOWNLOAD_SERVICES = {DOWNLOAD_PROCESS_MODEL_REPORT};
	
	/**
	 * Declares an Downloadhandler to generate a report,
	 * @param request
	 * @throws VelnonexException
	 */
	public ProcessModelReportDownloadServiceRequestHandler(DownloadServiceRequest request) throws VelnonexException {
		super(request);
	}
	
	@Override
	public boolean canHandleRequest() {
		return DispatcherUtils.canHandleByFileType(getRequest(), DOWNLOAD_SERVICES);
	}
	
	@SuppressWarnings("resource")
	@Override
	public UploadDownloadServiceResponse handleDownload() throws VelnonexException {
		if (canHandleRequest()) {
			String fileName = getRequest().getRawFileName();
			String userName = getRequest().getUserName();
			ProcessModelReportGenerator generator = new ProcessModelReportGenerator();
			ByteArrayOutputStream out = generator.generate(userName, fileName);
			// The generator may return null, and that case falls through to an empty body instead
			// of failing.
			if (out != null) {
				try {
					return new UploadDownloadServiceResponse(out.toByteArray());					
				} finally {
					// The stream is closed in the finally block only after toByteArray has copied
					// its bytes, so the response holds its own array.
					IBISPluginStreamUtils.close(out);
				}
			}
			// Reached only when the generator produced no stream, and the client then gets a
			// zero-length response.
			return new UploadDownloadServiceResponse(new byte[0]);			
		}
		throw new VelnonexException("Unsupported request [" + getRequest() + "]!");
	}

}

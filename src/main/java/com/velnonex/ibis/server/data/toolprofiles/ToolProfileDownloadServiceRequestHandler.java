/*
 * Answers tool profile downloads by returning the stored tool profiles, which ToolProfilesUtil
 * encodes as UTF-8, as the response body. Unlike the report handler, it matches on the request's
 * file name, not on its file type.
 */
package com.velnonex.ibis.server.data.toolprofiles;

import com.velnonex.ibis.server.services.AbstractDownloadServiceRequestHandler;
import com.velnonex.ibis.server.services.DispatcherUtils;
import com.velnonex.ibis.server.services.DownloadServiceRequest;
import com.velnonex.ibis.server.services.UploadDownloadServiceResponse;
import com.velnonex.ibis.utils.VelnonexException;

/**
 * DownloadServiceRequestHandler for tool profiles.
 */
public class ToolProfileDownloadServiceRequestHandler extends AbstractDownloadServiceRequestHandler {
	
	/**
	 * file name of the tool profiles download
	 */
	private static final String DOWNLOAD_TOOL_PROFILE = "tool_profiles_file";
	/**
	 * canHandleByFileName checks the request's file name against this single entry.
	 */
	private static final String[] DOWNLOAD_SERVICES = { DOWNLOAD_TOOL_PROFILE };
	
	/**
	 * Declares an Downloadhandler to download the tool profiles,
	 * @param request
	 * @throws VelnonexException
	 */
	public ToolProfileDownloadServiceRequestHandler(DownloadServiceRequest request) 
			throws VelnonexException {
		super(request);
	}
	
	@Override
	public boolean canHandleRequest() {
		return DispatcherUtils.canHandleByFileName(getRequest(), DOWNLOAD_SERVICES);
	}

	@Override
	public UploadDownloadServiceResponse handleDownload() throws VelnonexException {
		// The match is repeated here, so calling handleDownload with a request this handler does
		// not accept throws instead of returning the profiles.
		if (canHandleRequest()) {			
			byte[] content = ToolProfilesUtil.getToolProfileContent();
			return new UploadDownloadServiceResponse(content);
		}
		throw new VelnonexException("Unsupported request [" + getRequest() + "]!");
	}
}

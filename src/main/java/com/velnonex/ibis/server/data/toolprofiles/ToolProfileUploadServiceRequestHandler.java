/*
 * Accepts uploads whose file name matches the single tool-profile entry and hands the raw bytes to
 * ToolProfilesUtil. ToolProfilesUtil decodes them as UTF-8 and stores them through the
 * configuration data facade. Any other request makes handleUpload throw, so nothing is stored.
 */
package com.velnonex.ibis.server.data.toolprofiles;

import com.velnonex.ibis.server.services.AbstractUploadServiceRequestHandler;
import com.velnonex.ibis.server.services.DispatcherUtils;
import com.velnonex.ibis.server.services.UploadServiceRequest;
import com.velnonex.ibis.utils.VelnonexException;

/**
 * UploadServiceRequestHandler for ToolProfile files.
 */
public class ToolProfileUploadServiceRequestHandler extends AbstractUploadServiceRequestHandler {
	
	/**
	 * file name of the tool profiles upload
	 */
	private static final String UPLOAD_TOOL_PROFILE = "tool_profiles_upload";
	/**
	 * Package-private rather than private, so other classes in this package can read it.
	 */
	static final String[] UPLOAD_SERVICES = { UPLOAD_TOOL_PROFILE };
	
	/**
	 * Declares an UploadhandlerFile to upload the tool profiles,
	 * @param request
	 * @throws VelnonexException
	 */
	public ToolProfileUploadServiceRequestHandler(UploadServiceRequest request)
			throws VelnonexException {
		super(request);
	}
	
	@Override
	public boolean canHandleRequest() {
		return DispatcherUtils.canHandleByFileName(getRequest(), UPLOAD_SERVICES);
	}
	
	@Override
	public void handleUpload(byte[] uploadMessageContent) throws VelnonexException {
		if (canHandleRequest()) {
			// The bytes are passed on as they arrive, and this handler checks neither their size
			// nor their format.
			ToolProfilesUtil.setToolProfile(uploadMessageContent);
			return;
		}
		throw new VelnonexException("Unsupported request [" + getRequest() + "]!");
	}

}

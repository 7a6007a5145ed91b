/*
 * Mirrors the download handler for uploads: it accepts requests whose raw file name starts with
 * the upload prefix, records the profile name while the file name is parsed, and saves the
 * uploaded bytes as that profile's XML configuration.
 */
package com.velnonex.ibis.server.data.applicationprofiles;

import com.velnonex.ibis.server.services.AbstractUploadServiceRequestHandler;
import com.velnonex.ibis.server.services.UploadServiceRequest;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

public class ApplicationProfileUploadServiceRequestHandler extends AbstractUploadServiceRequestHandler {

	private static final String UPLOAD_APPLICATION_PROFILE = "application_profile_upload";

	private static final String[] UPLOAD_SERVICES = new String[] { UPLOAD_APPLICATION_PROFILE };

	private String profileName;

	public ApplicationProfileUploadServiceRequestHandler(UploadServiceRequest request) throws VelnonexException {
		super(request);
	}

	@Override
	protected void parseFileNameContent(String requestContentToParse) {
		String requestID = getRequestID();
		// profileName is set only for the upload request ID; otherwise it is still null when
		// handleUpload runs.
		if (StringUtil.isOneOf(requestID, UPLOAD_APPLICATION_PROFILE)) {
			this.profileName = requestContentToParse;
		}

	}

	@Override
	public boolean canHandleRequest() {
		if (getRequest() != null) {
			return StringUtil.startsWithOneOf(getRequest().getRawFileName(), UPLOAD_SERVICES);
		}
		return false;
	}

	@Override
	public void handleUpload(byte[] uploadMessageContent) throws VelnonexException {
		String fileName = getRequest().getRawFileName();
		if (fileName.startsWith(UPLOAD_APPLICATION_PROFILE)) {
			// The uploaded bytes are decoded as UTF-8 before being stored as the profile's
			// configuration string.
			ApplicationProfilesUtil.setApplicationProfileContent(getApplicationProfileName(),
					StringUtil.createStringUTF8(uploadMessageContent));
		} else {
			throw new VelnonexException("Unsupported request [" + getRequest() + "]!");
		}

	}

	String getApplicationProfileName() {
		return profileName;
	}

}

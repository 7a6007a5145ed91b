/*
 * Accepts profile uploads whose file type matches the profile entry. It loads the uploaded bytes
 * into the profile engine, passing the file type along, and then writes the profiles out.
 */
package com.velnonex.ibis.server.data.users;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.services.AbstractUploadServiceRequestHandler;
import com.velnonex.ibis.server.services.DispatcherUtils;
import com.velnonex.ibis.server.services.UploadServiceRequest;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayInputStream;

/**
 * UploadServiceRequestHandler for Profiles.
 */
public class UserProfileUploadServiceRequestHandler extends AbstractUploadServiceRequestHandler {

	public static final String UPLOAD_PROFILE = "profile";

	static final String[] UPLOAD_SERVICES = { UPLOAD_PROFILE };
	
	/**
	 * Declares an Uploadhandler to process the profiles,
	 * @param request
	 * @throws VelnonexException
	 */
	public UserProfileUploadServiceRequestHandler(UploadServiceRequest request)
			throws VelnonexException {
		super(request);
	}
	
	@Override
	public boolean canHandleRequest() {
		return DispatcherUtils.canHandleByFileType(getRequest(), UPLOAD_SERVICES);
	}
	
	@Override
	public void handleUpload(byte[] uploadMessageContent) throws VelnonexException {
		if (canHandleRequest()) {
			ByteArrayInputStream input = new ByteArrayInputStream(uploadMessageContent);
			// The engine is loaded before writeProfiles is called, so the write covers the
			// uploaded state. If setProfilesFromInputStream throws, writeProfiles is never
			// reached.
			ServerComponentRegistry.getInstance()
				.getProfileEngine().setProfilesFromInputStream(input, true, true, getRequest().getFileType());
			ServerComponentRegistry.getInstance().getProfileEngine().writeProfiles();
			return;
		}
		throw new VelnonexException("Unsupported request [" + getRequest() + "]!");
	}
	
}

/*
 * Serves user profile downloads from two sources. The raw file name profile.xml yields all
 * profiles serialized to XML by the profile engine. Any other name is read as a file from the IBIS
 * configuration directory, and resolveInDirectory keeps that name from pointing outside the
 * directory.
 */
package com.velnonex.ibis.server.data.users;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.services.AbstractDownloadServiceRequestHandler;
import com.velnonex.ibis.server.services.DispatcherUtils;
import com.velnonex.ibis.server.services.DownloadServiceRequest;
import com.velnonex.ibis.server.services.UploadDownloadServiceResponse;
import com.velnonex.ibis.server.services.defaults.DefaultUploadDownloadUtil;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.IOException;

/**
 * DownloadServiceRequestHandler for Profiles.
 */
public class UserProfileDownloadServiceRequestHandler extends AbstractDownloadServiceRequestHandler {

	public static final String DOWNLOAD_PROFILE = "profile";

	static final String[] DOWNLOAD_SERVICES = { DOWNLOAD_PROFILE };
	
	/**
	 * Declares a Downloadhandler to process Profiles,
	 * @param request
	 * @throws VelnonexException
	 */
	public UserProfileDownloadServiceRequestHandler(DownloadServiceRequest request) 
			throws VelnonexException {
		super(request);
	}
	
	@Override
	public boolean canHandleRequest() {
		return DispatcherUtils.canHandleByFileType(getRequest(), DOWNLOAD_SERVICES);
	}

	@Override
	public UploadDownloadServiceResponse handleDownload() throws VelnonexException {
		String fileType = getRequest().getFileType();
		// handleDownload does not call canHandleRequest. It accepts any set file type that starts
		// with profile, for example profile or profileX, and StringUtil.isSet guards against a
		// missing type.
		if (StringUtil.isSet(fileType) && fileType.startsWith(DOWNLOAD_PROFILE)) {
			if ("profile.xml".equals(getRequest().getRawFileName())) {
				byte[] content = ServerComponentRegistry.getInstance()
						.getProfileEngine().getProfilesAsXMLByteArray();
				return new UploadDownloadServiceResponse(content);
			} else {
				File exportDirectory = new File(IBISController.getIBISConfDirectory());
				// The path comes from getFileName, not from the raw file name tested above, and it
				// is resolved against the configuration directory before any bytes are read.
				byte[] content = DefaultUploadDownloadUtil.getFileContent(resolveInDirectory(exportDirectory, getRequest().getFileName()));
				return new UploadDownloadServiceResponse(content);
			}
		}
		throw new VelnonexException("Unsupported request [" + getRequest() + "]!");
	}

	/**
	 * Returns directory/fileName only when its canonical path stays inside the canonical
	 * directory. For example, ../other resolves to a sibling of the directory and is rejected. An
	 * IOException while resolving is reported as the same invalid-name error.
	 */
	private static File resolveInDirectory(File directory, String fileName) throws VelnonexException {
		File file = new File(directory, fileName);
		try {
			if (!file.getCanonicalFile().toPath().startsWith(directory.getCanonicalFile().toPath())) {
				throw new VelnonexException("Invalid file name [" + fileName + "]!");
			}
		} catch (IOException e) {
			throw new VelnonexException("Invalid file name [" + fileName + "]!");
		}
		return file;
	}
	
}

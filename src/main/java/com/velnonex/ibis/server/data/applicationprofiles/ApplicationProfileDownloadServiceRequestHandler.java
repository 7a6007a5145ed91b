/*
 * Serves download requests whose raw file name starts with the application profile download
 * prefix. canHandleRequest checks that prefix, parseFileNameContent records the profile name when
 * the request ID matches, and handleDownload fetches that profile's content through
 * ApplicationProfilesUtil and wraps it in a response.
 */
package com.velnonex.ibis.server.data.applicationprofiles;

import com.velnonex.ibis.server.services.AbstractDownloadServiceRequestHandler;
import com.velnonex.ibis.server.services.DownloadServiceRequest;
import com.velnonex.ibis.server.services.UploadDownloadServiceResponse;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

/**
 * class which is responsible for downloading application profiles. 
 */
public class ApplicationProfileDownloadServiceRequestHandler extends AbstractDownloadServiceRequestHandler {
	
	private static final String DOWNLOAD_APPLICATION_PROFILE = "application_profile_download";

	private static final String[] DOWNLOAD_SERVICES = new String[]{DOWNLOAD_APPLICATION_PROFILE};
	
	private String profileName;
	
	public ApplicationProfileDownloadServiceRequestHandler(DownloadServiceRequest request) throws VelnonexException {
		super(request);
	}

	@Override
	protected void parseFileNameContent(String requestContentToParse) {
		String requestID = getRequestID();
		// The profile name is stored only when the request ID equals the download service ID;
		// otherwise profileName stays null.
		if (StringUtil.isOneOf(requestID,
				DOWNLOAD_APPLICATION_PROFILE)) {
			this.profileName = requestContentToParse;
		}
	}

	@Override
	public boolean canHandleRequest() {
		// Without a request the handler declines instead of throwing.
		if(getRequest() != null){
			return StringUtil.startsWithOneOf(getRequest().getRawFileName(),
					DOWNLOAD_SERVICES);
		}
		return false; 
	}

	@Override
	public UploadDownloadServiceResponse handleDownload() throws VelnonexException {
		String fileName = getRequest().getRawFileName();
		// A file name without the download prefix gets here only if canHandleRequest was skipped,
		// and it is rejected with an exception.
		if(fileName.startsWith(DOWNLOAD_APPLICATION_PROFILE)){
			String content = ApplicationProfilesUtil.getApplicationProfileContent(getApplicationProfileName());
			return new UploadDownloadServiceResponse(content);
		}else{
			throw new VelnonexException("Unsupported request ["+getRequest()+"]!");
		}
		
	}
	
	String getApplicationProfileName(){
		return this.profileName;
	}

}

package com.velnonex.ibis.server.services;

import com.velnonex.ibis.utils.VelnonexException;

/**
 * The factory uses a handler only when it is the single registered one whose canHandleRequest()
 * returns true.
 */
public interface IDownloadServiceRequestHandler {

	/**
	 * checks if the actual implementation can handle the request
	 */
	public boolean canHandleRequest();
	
	/**
	 * returns the content of the requested file
	 * @throws VelnonexException 
	 */
	public UploadDownloadServiceResponse handleDownload() throws VelnonexException;
}

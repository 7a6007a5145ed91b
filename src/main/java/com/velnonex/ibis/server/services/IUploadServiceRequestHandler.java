package com.velnonex.ibis.server.services;

import com.velnonex.ibis.utils.VelnonexException;

/**
 * The factory uses a handler only when it is the single registered one whose canHandleRequest()
 * returns true.
 */
public interface IUploadServiceRequestHandler {
	
	/**
	 * checks if the actual implementation can handle the request
	 */
	public boolean canHandleRequest();
	
	/**
	 * handles a upload request
	 * @param fileContent 
	 * 
	 * @throws VelnonexException 
	 */
	public void handleUpload(byte[] fileContent) throws VelnonexException;
}

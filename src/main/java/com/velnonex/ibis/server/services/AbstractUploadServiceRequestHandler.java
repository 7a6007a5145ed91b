/*
 * Binds the base handler to upload requests; subclasses still supply canHandleRequest and
 * handleUpload.
 */
package com.velnonex.ibis.server.services;

import com.velnonex.ibis.utils.VelnonexException;

public abstract class AbstractUploadServiceRequestHandler extends AbstractBaseServiceRequestHandler<UploadServiceRequest> implements
		IUploadServiceRequestHandler {

	public AbstractUploadServiceRequestHandler(UploadServiceRequest request) throws VelnonexException {
		super(request);
	}

}

/*
 * Binds the base handler to plain download requests; subclasses still supply canHandleRequest and
 * handleDownload.
 */
package com.velnonex.ibis.server.services;

import com.velnonex.ibis.utils.VelnonexException;

public abstract class AbstractDownloadServiceRequestHandler extends
		AbstractBaseServiceRequestHandler<DownloadServiceRequest> implements IDownloadServiceRequestHandler {

	public AbstractDownloadServiceRequestHandler(DownloadServiceRequest request) throws VelnonexException {
		super(request);
	}
}

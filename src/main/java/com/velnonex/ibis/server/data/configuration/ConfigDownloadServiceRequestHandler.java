/*
 * Serves one of three configuration XML documents for download, chosen by the request's file name.
 * The dispatcher asks canHandleRequest whether the file name matches one of DOWNLOAD_SERVICES.
 * handleDownload then gets the shared configuration data facade from the server component registry
 * and uses getContent to pick the getter that matches the name. convertToResponse encodes the
 * returned string as UTF-8 and wraps it in the response.
 */
package com.velnonex.ibis.server.data.configuration;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.services.AbstractDownloadServiceRequestHandler;
import com.velnonex.ibis.server.services.DispatcherUtils;
import com.velnonex.ibis.server.services.DownloadServiceRequest;
import com.velnonex.ibis.server.services.UploadDownloadServiceResponse;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

public class ConfigDownloadServiceRequestHandler extends AbstractDownloadServiceRequestHandler {


	private final IBISTracer Tracer = IBISTracer.getTracer(ConfigDownloadServiceRequestHandler.class);


	public static final String DOWNLOAD_IBIS_DEPLOY = "ibis_deploy_download";


	public static final String DOWNLOAD_SYSTEMDIAGRAM_CONFIG = "systemdiagram_config_download";


	public static final String DOWNLOAD_PARTNERMANAGEMENT_CONFIG = "partnermanagement_config_download";


	/**
	 * Names accepted by canHandleRequest. Each entry also needs a matching branch in getContent,
	 * or a request that passes the check ends in the unsupported-request exception.
	 */
	static final String[] DOWNLOAD_SERVICES = new String[] {DOWNLOAD_IBIS_DEPLOY, DOWNLOAD_SYSTEMDIAGRAM_CONFIG,
	                                                        DOWNLOAD_PARTNERMANAGEMENT_CONFIG};


	public ConfigDownloadServiceRequestHandler (DownloadServiceRequest request) throws VelnonexException {
		super(request);
	}


	@Override
	public boolean canHandleRequest () {
		return DispatcherUtils.canHandleByFileName(getRequest(), DOWNLOAD_SERVICES);
	}


	@Override
	public UploadDownloadServiceResponse handleDownload () throws VelnonexException {
		String fileName = getRequest().getFileName();

		if (Tracer.isDebugEnabled()) Tracer.debug("start getConfigContent() with fileName " + fileName);

		DataFacade facade = ServerComponentRegistry.getInstance().getDataFacade();
		ConfigurationDataFacade dataFacade = facade.getConfigurationDataFacade();
		// The file name also selects the content, e.g. "ibis_deploy_download" yields the string
		// from getIBISDeployXMLString.
		String contentAsString = getContent(fileName, dataFacade);

		return convertToResponse(contentAsString);
	}


	/**
	 * Compares the whole file name exactly. Any other value throws an VelnonexException that names
	 * the request.
	 */
	private String getContent (String contentType, ConfigurationDataFacade dataFacade) throws VelnonexException {
		if (DOWNLOAD_IBIS_DEPLOY.equals(contentType)) {
			return dataFacade.getIBISDeployXMLString();
		}
		else if (DOWNLOAD_SYSTEMDIAGRAM_CONFIG.equals(contentType)) {
			return dataFacade.getSystemDiagramConfigXMLString();
		}
		else if (DOWNLOAD_PARTNERMANAGEMENT_CONFIG.equals(contentType)) {
			return dataFacade.getPartnermanagementConfigXMLString();
		}

		throw new VelnonexException("Unsupported request [" + getRequest() + "]!");
	}


	private UploadDownloadServiceResponse convertToResponse (String contentAsString) {
		// Logs the number of characters, which can differ from the number of bytes sent once
		// multi-byte characters are encoded.
		if (Tracer.isDebugEnabled()) Tracer.debug("getConfigContent(): config length=" + contentAsString.length());

		// UTF-8 here matches the charset the upload handler uses to decode the same documents.
		byte[] content = StringUtil.getBytesUTF8(contentAsString);
		return new UploadDownloadServiceResponse(content);
	}
}

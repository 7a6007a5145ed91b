/*
 * Stores uploaded configuration XML in the shared configuration data facade, the same facade the
 * download handler reads. The dispatcher first calls canHandleRequest, which matches the request's
 * file name against UPLOAD_SERVICES. handleUpload then decodes the raw bytes as UTF-8 and passes
 * the text to the setter picked by that file name. Each setter pairs with the getter the download
 * handler uses for the same document.
 */
package com.velnonex.ibis.server.data.configuration;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.services.AbstractUploadServiceRequestHandler;
import com.velnonex.ibis.server.services.DispatcherUtils;
import com.velnonex.ibis.server.services.UploadServiceRequest;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

public class ConfigUploadServiceRequestHandler extends AbstractUploadServiceRequestHandler {


	private final IBISTracer Tracer = IBISTracer.getTracer(ConfigUploadServiceRequestHandler.class);


	public static final String UPLOAD_IBIS_DEPLOY = "ibis_deploy_upload";


	public static final String UPLOAD_SYSTEMDIAGRAM_CONFIG = "systemdiagram_config_upload";


	public static final String UPLOAD_PARTNERMANAGEMENT_CONFIG = "partnermanagement_config_upload";


	/**
	 * Each entry needs a branch in handleUpload. A name listed here but missing there is accepted
	 * and then leaves the facade unchanged.
	 */
	static final String[] UPLOAD_SERVICES = {UPLOAD_IBIS_DEPLOY, UPLOAD_SYSTEMDIAGRAM_CONFIG,
	                                         UPLOAD_PARTNERMANAGEMENT_CONFIG};


	public ConfigUploadServiceRequestHandler (UploadServiceRequest request) throws VelnonexException {
		super(request);
	}


	@Override
	public boolean canHandleRequest () {
		return DispatcherUtils.canHandleByFileName(getRequest(), UPLOAD_SERVICES);
	}


	@Override
	public void handleUpload (byte[] uploadMessageContent) {
		String fileName = getRequest().getFileName();

		if (Tracer.isDebugEnabled()) Tracer.debug("handleUpload(): file name=" + fileName);

		ConfigurationDataFacade cache = ServerComponentRegistry.getInstance().getDataFacade()
		                                                       .getConfigurationDataFacade();

		// Decoding happens before the name check, so it runs even for a file name that no branch
		// below matches.
		String content = StringUtil.createStringUTF8(uploadMessageContent);
		// Comparisons are exact and case-sensitive. Any other name stores nothing and raises no
		// error.
		if (UPLOAD_IBIS_DEPLOY.equals(fileName)) {
			cache.setIBISDeployXMLString(content);
		}
		else if (UPLOAD_SYSTEMDIAGRAM_CONFIG.equals(fileName)) {
			cache.setSystemDiagramConfigXMLString(content);
		}
		else if (UPLOAD_PARTNERMANAGEMENT_CONFIG.equals(fileName)) {
			cache.setPartnermanagementConfigXMLString(content);
		}
	}
}

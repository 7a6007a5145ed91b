/*
 * Serves downloads that name a connector. canHandleRequest accepts any request with a connector
 * set, but handleDownload only produces output for an IS Connector module in a workflow of the
 * requesting user. In that case it runs the connector directly and returns its bytes, and every
 * other request ends in an unsupported-request exception.
 */
package com.velnonex.ibis.server.data.modules;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.services.AbstractDownloadServiceRequestHandler;
import com.velnonex.ibis.server.services.DownloadServiceRequest;
import com.velnonex.ibis.server.services.UploadDownloadServiceResponse;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

/**
 * {@link ModuleDataDownloadServiceRequestHandler} Handles {@link DownloadServiceRequest}s
 * by executing a connector and returning its output
 * <br><br>
 * Supports:
 * - downloading output of an velnonex IS Connector
 * <br><br>
 *
 */
public class ModuleDataDownloadServiceRequestHandler extends AbstractDownloadServiceRequestHandler {


	/**
	 * constructor
	 * 
	 * @param request
	 * @throws VelnonexException
	 */
	public ModuleDataDownloadServiceRequestHandler(DownloadServiceRequest request) throws VelnonexException {
		super(request);
	}

	@Override
	public boolean canHandleRequest() {
		return StringUtil.isSet(getRequest().getConnector());
	}

	@Override
	public UploadDownloadServiceResponse handleDownload() throws VelnonexException {
		String fileType = getRequest().getFileType();
		String connectorName = getRequest().getConnector();
		String workflowName = getRequest().getWorkflowName();
		String userName = getRequest().getUserName();
		
		// The existence check and the plugin test both use the parsed module name, not the raw
		// connector string.
		if(StringUtil.isSet(workflowName) && StringUtil.isSet(connectorName)) {
			String moduleName = getModuleName(connectorName);
			//workflow and module must exist for this user
			IBISController.checkIfWorkflowAndConnectorExists(userName, workflowName, moduleName, null, true, false);
			
			// Downloads whose file type starts with the queue manager prefix are excluded here and
			// fall through to the exception.
			if(ModuleDataRequestHandlerUtil.isVelnonexISConnector(moduleName) && !isQueueManagerDownloadCall(fileType)) {
				//case: we want a IS-Connector output
				byte[] connectorOutput = ModuleDataRequestHandlerUtil.getVelnonexISConnectorExecuteOutput(moduleName);
				return new UploadDownloadServiceResponse(connectorOutput);
			}
		}
		
		
		throw new VelnonexException("Unsupported request ["+ getRequest()+"]!");
	}
	
	/**
	 * Keeps the text before the first '(': 'Orders(2)' gives 'Orders'. A name with no '(' gives an
	 * empty string.
	 */
	private String getModuleName(String connectorName) {
		if(StringUtil.isSet(connectorName) && connectorName.contains("(")) {
			return connectorName.substring(0, connectorName.indexOf("("));
		}
		else {
			return "";
		}
	}
	
	private boolean isQueueManagerDownloadCall(String fileType) {
		if(StringUtil.isSet(fileType)) {
			return fileType.startsWith("queue_manager@@@");
		}
		else {
			return false;
		}
	}

}

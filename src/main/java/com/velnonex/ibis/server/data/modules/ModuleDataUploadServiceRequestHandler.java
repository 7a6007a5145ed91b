/*
 * Handles uploads that modify queue entries or feed an IS Connector. canHandleRequest accepts a
 * request whose file type names one of the three queue operations, or any request with a connector
 * set. handleUpload first tries the connector path, then dispatches on the file type to the error,
 * waiting or retry queue helpers, and rejects everything else.
 */
package com.velnonex.ibis.server.data.modules;

import com.velnonex.ibis.server.services.AbstractUploadServiceRequestHandler;
import com.velnonex.ibis.server.services.UploadServiceRequest;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

/**
 * 
 * {@link ModuleDataUploadServiceRequestHandler} Handles {@link UploadServiceRequest}s
 * by 
 * - modifying entries of the error, waiting and retry queues
 * - executing a connector and saves a message as its input
 * <br><br>
 * Supports:
 * - velnonex IS Connector: uploads a message to the connector
 * <br><br>
 *
 */
public class ModuleDataUploadServiceRequestHandler extends AbstractUploadServiceRequestHandler {
	
	private static final String UPLOAD_MODIFY_ERROR_QUEUE = "modify_error_queue";
	private static final String UPLOAD_MODIFY_RETRY_QUEUE = "modify_retry_queue";
	private static final String UPLOAD_MODIFY_WAITING_QUEUE = "modify_waiting_queue";
	
	private static final String[] UPLOAD_SERVICES = {UPLOAD_MODIFY_ERROR_QUEUE, UPLOAD_MODIFY_RETRY_QUEUE, UPLOAD_MODIFY_WAITING_QUEUE};

	/**
	 * constructor
	 * 
	 * @param request
	 * 
	 * @throws VelnonexException
	 */
	public ModuleDataUploadServiceRequestHandler(UploadServiceRequest request) throws VelnonexException {
		super(request);
	}

	@Override
	public boolean canHandleRequest() {
		if(getRequest() != null){
			//queue modification requests
			if(StringUtil.isOneOf(getRequest().getFileType(), UPLOAD_SERVICES)){				
				return true;
			}
			else{
				//connector requests
				return StringUtil.isSet(getRequest().getConnector());
			}
		}
		else{
			return false;
		}

	}

	@Override
	public void handleUpload(byte[] uploadMessageContent) throws VelnonexException {
		String workflowName = getRequest().getWorkflowName();
		String connectorName = getRequest().getConnector();
		// The connector path needs a workflow name and tests the connector name itself, unparsed,
		// against the IS Connector plugin; if any condition fails, control goes to the queue
		// dispatch instead.
		if (StringUtil.isSet(connectorName) && StringUtil.isSet(workflowName) && ModuleDataRequestHandlerUtil.isVelnonexISConnector(connectorName)) {
			ModuleDataRequestHandlerUtil.setVelnonexISConnectorExecuteInput(connectorName, uploadMessageContent);
		}else{
			
			String fileType = getRequest().getFileType();
			
			if (StringUtil.isSet(fileType)) {
				
				// Matching here ignores case, and each branch returns, so at most one queue is
				// written.
				if (fileType.equalsIgnoreCase(UPLOAD_MODIFY_ERROR_QUEUE)) {
					ModuleDataRequestHandlerUtil.modifyErrorQueue(getRequest().getFileName(), getRequest().getWorkflowName() , uploadMessageContent);
					return;
					
				}
				else if (fileType.equalsIgnoreCase(UPLOAD_MODIFY_WAITING_QUEUE)) {
					ModuleDataRequestHandlerUtil.modifyWaitingQueue(getRequest().getFileName(), getRequest().getWorkflowName(), uploadMessageContent);
					return;
				}
				else if (fileType.equalsIgnoreCase(UPLOAD_MODIFY_RETRY_QUEUE)) {
					// The retry queue is addressed by file name alone, with no workflow.
					ModuleDataRequestHandlerUtil.modifyRetryQueue(getRequest().getFileName(), uploadMessageContent);
					return;
				}
			}
			
			// Reached for a connector request that failed the IS Connector test, and for an unset
			// or unrecognized file type.
			throw new VelnonexException("Unsupported request ["+ getRequest()+"]!");
		}
	}

}

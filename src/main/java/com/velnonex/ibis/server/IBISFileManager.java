/*
 * Passes file downloads and uploads to handlers that UploadDownloadServiceFactory picks for each
 * request, and starts the scheduler used for multipart transfers. The overloads that take plain
 * strings build a request object and call the overload that takes the request; the shorter ones
 * pass a null parent user name. Before a transfer, a user check runs, and an upload also checks
 * for free disk space through the controller given to the constructor.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.server.services.DownloadServiceRequest;
import com.velnonex.ibis.server.services.IDownloadServiceRequestHandler;
import com.velnonex.ibis.server.services.IUploadServiceRequestHandler;
import com.velnonex.ibis.server.services.UploadDownloadServiceFactory;
import com.velnonex.ibis.server.services.UploadDownloadServiceResponse;
import com.velnonex.ibis.server.services.UploadServiceRequest;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

public class IBISFileManager {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISFileManager.class);

	private final IBISController myController;
	
	public IBISFileManager(IBISController controller) {
		myController = controller;
	}
	
	public void startDownloadScheduler() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("startDownloadScheduler:");
		}

		// Starts the scheduler on the timer owned by the observation engine, so the multipart
		// transfer manager and observation share that one timer.
		ServerComponentRegistry.getInstance().getDataFacade().getMultipartTransferManager().startScheduler(
				ServerComponentRegistry.getInstance().getObservationEngine().getObservationTimer() );
	}

	public byte[] downloadFile(String userName, String workflowName, String connectorName,
			String fileName, String fileType) throws VelnonexException {
		return downloadFile(null, userName, workflowName, connectorName, fileName, fileType);
	}	
		
	
	public byte[] downloadFile(String suParentUserName, String userName, String workflow,
				String connector, String downloadFileName, String fileType) throws VelnonexException {
		// Only this string overload checks the user; calling downloadFile(request) directly skips
		// the check.
		doUserExistsCheck(userName, suParentUserName);
		DownloadServiceRequest request = new DownloadServiceRequest(downloadFileName, fileType);
		request.setSUParentUserName(suParentUserName);
		request.setUserName(userName);
		request.setWorkflow(workflow);
		request.setConnector(connector);
		try {
			UploadDownloadServiceResponse response = downloadFile(request);
			// A null response gives null content rather than an exception.
			byte[] content = response == null ? null : response.getContentAsByteArray();
			if(Tracer.isDebugEnabled()){
				if (content == null) {					
					Tracer.debug("downloadFile(): content=null");
				} else {
					Tracer.debug("downloadFile(): content="+content.length);
				}
			}
			return content;
		} catch (VelnonexException e) {
			Tracer.error("downloadFile()", e);
			throw e;
		} 
	}

	public UploadDownloadServiceResponse downloadFile(DownloadServiceRequest request)
			throws VelnonexException {
		if(Tracer.isDebugEnabled()){
			Tracer.debug("downloadFile(): " + request);
		}
		
		// A null handler means the factory found no match for these parameters, and that is turned
		// into an exception.
		IDownloadServiceRequestHandler requestHandler = UploadDownloadServiceFactory.getDownloadInstance(request);
		if (requestHandler == null) {
			throw new VelnonexException("Invalid parameters for request " + 
					"[" + request + "]!");
		}
		return requestHandler.handleDownload();
	}


	public void uploadFile(String userName, String workflowName, String connectorName, String fileName,
			String fileType, byte[] uploadMessage) throws VelnonexException {

		uploadFile(null, userName, workflowName, connectorName, fileName, fileType, uploadMessage);
	}
	
	public void uploadFile(String suParentUserName, String user, String workflowName, String connectorName,
			String fileName, String fileType, byte[] uploadMessage) throws VelnonexException {
		UploadServiceRequest request = new UploadServiceRequest(fileName, fileType);
		request.setSUParentUserName(suParentUserName);
		request.setUserName(user);
		request.setWorkflow(workflowName);
		request.setConnector(connectorName);
		request.setMessageContent(uploadMessage);
		try {
			uploadFile(request);
		} catch (VelnonexException e) {
			// Errors with the key ImportData are rethrown without being logged as errors; all
			// other keys are logged first.
			if(!e.getErrorKey().equals("ImportData")) { 
				Tracer.error("uploadFile()", e);
			}
			throw e;
		}
	}

	/**
	 * Unlike the download path, this request overload checks the user itself, so every upload goes
	 * through the user check.
	 */
	public void uploadFile(UploadServiceRequest request) throws VelnonexException {
		if(Tracer.isDebugEnabled()){
			Tracer.debug("uploadFile(): " + request);
		}
		
		doUserExistsCheck(request.getUserName(), request.getSUParentUserName());
		// The disk space check runs before a handler is looked up, so a full disk stops the upload
		// before any handler runs.
		myController.checkFreeDiscSpace();		
		IUploadServiceRequestHandler requestHandler = UploadDownloadServiceFactory.getUploadInstance(request);
		if (requestHandler == null) {
			throw new VelnonexException("Invalid parameter found for request [" + request + "]");
		}
		else {
			requestHandler.handleUpload(request.getMessageContent());
		}
	}
	
    
    /**
     * Throws only when both checks fail: userName is not a known user or user group, and
     * portalUserName is not the fixed internal portal user name. So either a registered userName
     * or that portal name is enough to pass.
     */
    private void doUserExistsCheck(String userName, String portalUserName) throws VelnonexException {
        if (isUserNotRegisteredInISServer(userName) && isUserNotRegisterInISPortal(portalUserName)) {
            throw new VelnonexException("UserIsNotRegistered", userName);
        }
    }

    private boolean isUserNotRegisteredInISServer(String userName) {
        return (!IBISUserEngine.getInstance().isUserOrUserGroup(userName));
    }

    private boolean isUserNotRegisterInISPortal(String portalUserName) {
        return (!"velnonexISPortalUser@@@intern".equals(portalUserName));
    }
	
	
}

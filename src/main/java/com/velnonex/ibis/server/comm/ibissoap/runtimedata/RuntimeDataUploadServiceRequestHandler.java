/*
 * Imports a runtime-data archive once a multipart upload has finished, passing the upload's stream
 * and file name to a RuntimeDataService for the uploading user.
 */
package com.velnonex.ibis.server.comm.ibissoap.runtimedata;

import com.velnonex.ibis.api.runtimedata.RuntimeDataService;
import com.velnonex.ibis.server.datafacade.multipart.MultipartTransferManager;
import com.velnonex.ibis.server.runtimedata.RuntimeDataServiceImpl;
import com.velnonex.ibis.server.utils.multipart.MultipartUploadHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Handles the import of the Runtimedata Archive
 * 
 *
 */
public class RuntimeDataUploadServiceRequestHandler implements MultipartUploadHandler {

	@Override
	public void handleFileUpload(String suParentUserName, String user, MultipartTransferManager.MultipartUpload upload, String fileName)
			throws VelnonexException {
			
		// Calls for an unfinished upload return without doing anything; the import runs only on a
		// call that finds the upload finished.
		if(upload.isFinished() == false) {
			return;
		}
		RuntimeDataService service = new RuntimeDataServiceImpl(user);
		
		try {
			InputStream archiveStream = upload.getInputStream();
			service.importArchive(fileName, archiveStream);
		} catch (IOException e) {
			throw new VelnonexException("", e);
		}
	}

}

/*
 * Hook run for a multipart upload, given the parent user, the user, the upload and a type or file
 * name string.
 */
package com.velnonex.ibis.server.utils.multipart;

import com.velnonex.ibis.server.datafacade.multipart.MultipartTransferManager;
import com.velnonex.ibis.utils.VelnonexException;

public interface MultipartUploadHandler
{
   void handleFileUpload(String suParentUserName, String user, MultipartTransferManager.MultipartUpload upload, String type) throws VelnonexException;
}

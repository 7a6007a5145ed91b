/*
 * Contract for chunked transfers kept on the server. Uploads are fetched or started by upload id
 * and then filled part by part through MultipartUpload. Downloads are served one block per
 * downloadPart call through a handler. A scheduler removes stale transfers, and clear drops all of
 * them.
 */
package com.velnonex.ibis.server.datafacade.multipart;

import com.velnonex.ibis.server.utils.multipart.DownloadTimeoutException;
import com.velnonex.ibis.server.utils.multipart.MultipartDownloadHandler;
import com.velnonex.ibis.server.utils.multipart.MultipartUploadID;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

public interface MultipartTransferManager {

    public interface MultipartUpload {

        MultipartUploadID getUploadID();

        long lastModified();


        void uploadPart(byte[] data);

        InputStream getInputStream() throws IOException;

        long length();

        boolean isFinished();
    }

  /**
   * Starts the cleanup scheduler. 
   * @param timer
   */ 
  void startScheduler(Timer timer);
  
  MultipartUpload uploadFile(MultipartUploadID uploadID) throws VelnonexException;


  byte[] downloadPart(com.velnonex.ibis.server.utils.multipart.MultipartDownloadHandler dlHandler)
          throws com.velnonex.ibis.server.utils.multipart.DownloadTimeoutException, VelnonexException;

  /**
   * This methods removes all existing transactions.
   */
  void clear();
}

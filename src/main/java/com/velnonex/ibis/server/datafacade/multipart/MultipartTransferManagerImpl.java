/*
 * Keeps multipart uploads and downloads as binaries in a BinaryStore, all under the
 * multipart-transfer/ prefix with one path segment per transaction. uploadFile creates an empty
 * upload, which is then written to part by part through MultipartUploadImpl. A first downloadPart
 * call without a transaction id stores the content and returns marshalled download info. Later
 * calls with the new id read blocks at given offsets until the data runs out and the binary is
 * removed. A timer task started by startScheduler deletes transfers left untouched for over two
 * hours.
 */
package com.velnonex.ibis.server.datafacade.multipart;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.cluster.CacheDownloadHandler;
import com.velnonex.ibis.server.cluster.ClusterDownloadHandler;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPathFilter;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStore;
import com.velnonex.ibis.server.utils.multipart.DownloadTimeoutException;
import com.velnonex.ibis.server.utils.multipart.MultipartDownload;
import com.velnonex.ibis.server.utils.multipart.MultipartDownloadHandler;
import com.velnonex.ibis.server.utils.multipart.MultipartDownloadRequest;
import com.velnonex.ibis.server.utils.multipart.MultipartUploadID;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.xsltext.Misc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

public class MultipartTransferManagerImpl implements MultipartTransferManager {

  private static final IBISTracer Tracer = IBISTracer.getTracer(MultipartTransferManagerImpl.class);

  /**
   * Uploads and downloads share this prefix; the scheduled cleanup and the id checks in uploadFile
   * and downloadPart all rely on every transfer living directly below it.
   */
  private static final String MULTIPART_TRANSFER_PREFIX = "multipart-transfer/";

  private final BinaryStore binaryStore;


  public MultipartTransferManagerImpl(BinaryStore binaryStore) {
    super();
    this.binaryStore = binaryStore;
  }

  @Override
  public void startScheduler(Timer timer) {
    Tracer.debug("startScheduler:");

    TimerTask timeoutObserver = new TimerTask() {

      @Override
      public void run() {
        try {
          Tracer.debug("Start cleanup");
          // The cutoff is two hours before now: with now at 10,000,000 ms the cutoff is 2,800,000
          // ms, so a binary last modified at 2,799,999 ms is removed and one at 2,800,000 ms is
          // kept.
          long lowerTimeStamp = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2);

          Collection<BinaryPath> binaryPaths = binaryStore.withFlags(BinaryStore.Flag.SKIP_REMOTE_LOOKUP)
                  .getBinaryPaths(new BinaryPathFilter() {
            @Override
            public boolean accept(BinaryPath binaryPath) {
              // Only entries under the transfer prefix are listed, so nothing else in the same
              // store is removed by this task.
              return binaryPath.getStringPath().startsWith(MULTIPART_TRANSFER_PREFIX);
            }
          });
          for(BinaryPath binaryPath : binaryPaths) {
            if(lowerTimeStamp > binaryStore.lastModified(binaryPath)) {
              binaryStore.remove(binaryPath);
            }
          }
        }
        catch(Exception ex) {
          // Errors are logged and swallowed because an exception escaping a TimerTask would cancel
          // the Timer and stop every later cleanup.
          Tracer.error("Error during cleanup multipart binaries", ex);
        }
      }
    };
    // The first run is 10 seconds after scheduling, then every six hours; with the two-hour cutoff
    // a stale transfer can remain for up to about eight hours.
    timer.schedule(timeoutObserver, 10000, TimeUnit.HOURS.toMillis(6));
  }

  @Override
  public MultipartUpload uploadFile(MultipartUploadID uploadID) throws VelnonexException {
    // The id must be a single path segment so the path stays directly under the prefix; for
    // example "abc" is accepted, while "../abc" or "a/b" throws VelnonexException.
    if (!isSingleSegment(uploadID.getTransactionID())) {
      throw new VelnonexException("Invalid upload transaction id");
    }
    BinaryPath binaryPath = BinaryPath.binaryPath(MULTIPART_TRANSFER_PREFIX+uploadID.getTransactionID());

    // A new upload is created as an empty binary by opening and closing an output stream, so it
    // exists in the store before its first part; an existing one is reused, so repeated calls with
    // the same id continue the same upload.
    if (!binaryStore.contains(binaryPath)) {
      Tracer.debug("Upload does not exist, init new one");
      try {
        OutputStream os = binaryStore.getOutputStream(binaryPath);
        os.close();
      } catch (IOException ex) {
        throw new VelnonexException("Creating upload failed", ex);
      }
    }

    // A fresh wrapper is returned on every call, so its finished flag does not carry over between
    // calls.
    return new MultipartUploadImpl(uploadID, binaryStore, binaryPath);
  }


  /**
   * Returned as the end-of-data signal once a download has been read past its end.
   */
  private static final byte[] EMPTY_BYTE_ARRAY = new byte[]{};

  /**
   * Used by both the upload and download paths to keep ids from naming anything outside the
   * transfer prefix.
   */
  private static boolean isSingleSegment(String name) {
    return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
            && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
  }


  @Override
  public byte[] downloadPart(MultipartDownloadHandler dlHandler) throws DownloadTimeoutException, VelnonexException {
    if(Tracer.isDebugEnabled()) {
      Tracer.debug("downloadPart "+dlHandler.getClass().getName()+" Request "+dlHandler.getDownloadRequest());
    }
    MultipartDownloadRequest downloadRequest = dlHandler.getDownloadRequest();

    // A request with a transaction id reads the next block of an existing download; one without
    // starts a new download.
    if(downloadRequest.getTransactionID() != null) {
      String transactionID = downloadRequest.getTransactionID();
      // Invalid ids get the same DownloadTimeoutException as ids whose binary is missing, so the
      // caller sees both as an expired download.
      if(!transactionID.startsWith(MULTIPART_TRANSFER_PREFIX)
              || !isSingleSegment(transactionID.substring(MULTIPART_TRANSFER_PREFIX.length()))) {
        if(Tracer.isDebugEnabled()) {
          Tracer.debug("Invalid transaction id "+transactionID);
        }
        throw new DownloadTimeoutException();
      }
      BinaryPath transactionKey = BinaryPath.binaryPath(transactionID);

      InputStream inputStream = null;
      try {
        try {
          inputStream = binaryStore.getInputStream(transactionKey);
        }
        catch(FileNotFoundException ex) {
          if(Tracer.isDebugEnabled()) {
            Tracer.debug("Registry does not contain transaction id "+transactionKey);
          }
          throw new DownloadTimeoutException();
        }

        // The stream is reopened for every block and positioned by skipping offset bytes, so the
        // server keeps no read position between calls.
        long bytesSkipped = inputStream.skip(downloadRequest.getOffset());

        if(bytesSkipped < downloadRequest.getOffset()) {
          // Request offset which is larger than available data.
          Tracer.debug("Request offset which is larger than available data.");
          // An offset beyond the data ends the download: the binary is deleted and an empty array
          // is returned.
          binaryStore.remove(transactionKey);
          return EMPTY_BYTE_ARRAY;
        }

        byte[] block = new byte[downloadRequest.getLength()];
        // One read fills at most length bytes and may return fewer; a short read is copied into an
        // array of exactly that size, for example length 4096 with 1000 bytes left gives a
        // 1000-byte result.
        int bytesRead = inputStream.read(block);

        if(bytesRead <= 0) {
          // read returns -1 at end of stream, so the request just past the last block both ends
          // the download and deletes its binary.
          binaryStore.remove(transactionKey);
          return EMPTY_BYTE_ARRAY;
        }
        if(bytesRead == block.length) {
          return block;
        }
        else {
          byte[] res = new byte[bytesRead];
          System.arraycopy(block, 0, res, 0, bytesRead);
          return res;
        }
      }
      catch(IOException ex) {
        Tracer.debug(ex);
        throw new VelnonexException("Failed to read data.", ex);
      }
      finally {
        IOUtils.closeQuietly(inputStream);
      }
    }
    else {
      // The new id is the prefix plus a guid, written back into the request before the handler is
      // initialised so later calls can use it.
      BinaryPath transactionKey = BinaryPath.binaryPath(MULTIPART_TRANSFER_PREFIX+Misc.guid());
      downloadRequest.setTransactionID(transactionKey.getStringPath());

      if(Tracer.isDebugEnabled()) {
        Tracer.debug("Creating download transaction: " + transactionKey);
      }

      InputStream inputStream = null;

      try {
        MultipartDownload multipartDownload = new MultipartDownload();
        multipartDownload.setDownloadRequest(downloadRequest);
        dlHandler.init(multipartDownload);

        // Cluster and cache handlers skip this step; for every other handler the content is copied
        // into the store under the new key.
        if(!(dlHandler instanceof ClusterDownloadHandler)
                && !(dlHandler instanceof CacheDownloadHandler)) {
          inputStream = multipartDownload.getInputStream();

          IBISPluginStreamUtils.readStream(inputStream, binaryStore.getOutputStream(transactionKey), true);
        }

        multipartDownload.finish();
        // Returns the marshalled download info as UTF-8 bytes, not file content; the content is
        // fetched by later calls with the transaction id.
        return multipartDownload.createDownloadInfo().marshall().getBytes("UTF-8");
      }
      catch(VelnonexException ex) {
        // Any failure deletes the partly written binary; VelnonexException is rethrown unchanged,
        // and anything else, errors included, is wrapped.
        binaryStore.remove(transactionKey);
        throw ex;
      }
      catch(Throwable t) {
        binaryStore.remove(transactionKey);
        throw new VelnonexException("Failed to read data.", t);
      }
      finally {
        IOUtils.closeQuietly(inputStream);
      }
    }
  }

  @Override
  public void clear() {
    // Delegates to the store's clear with no prefix filter, unlike the scheduled cleanup, which
    // touches only transfer entries.
    binaryStore.clear();
}
}

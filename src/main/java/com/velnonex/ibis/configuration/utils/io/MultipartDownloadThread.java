/*
 * Downloads a server file in chunks on a worker thread. The first downloadFile call sends a
 * marshalled MultipartDownloadRequest and gets back a MultipartDownloadInfo holding the total
 * size, a transaction id and optionally an MD5 hash. Each further call sends that transaction id
 * with the current offset and gets the next chunk. Chunks are written through an MD5 stream into
 * the output file, or into memory when none was set, and an empty chunk ends the transfer and
 * triggers the hash check. Listeners receive SIZE, PART and FINISHED events on this thread, and
 * cancel() stops the work at the next check without an error.
 */
package com.velnonex.ibis.configuration.utils.io;

import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.server.utils.multipart.MultipartDownloadInfo;
import com.velnonex.ibis.server.utils.multipart.MultipartDownloadRequest;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.io.MD5OutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CountingOutputStream;

/**
 * starts a download in multiple chunks.
 * 
 */
public class MultipartDownloadThread extends IBISWorkerThread {

  private static final IBISTracer Tracer = IBISTracer.getTracer(MultipartDownloadThread.class);

  private boolean cancelled;
  private final String fileType;
  private final String fileName;
  private final I_IBISClientInterface client;
  private final String user;
  private File outputFile;
  private byte[] data;
  private final String clientUID;
  private String additionalUserGroup;

  /**
   * Listeners are notified in the order they were added; adding one already present does nothing.
   */
  private final List<MultipartEventListener> listeners = new ArrayList<>(1);

  /**
   * 
   * @param client
   *          client connection to use, does not dispose it
   * @param user
   *          current user
   * @param fileName
   *          filename passed to the downloadFile call
   * @param fileType
   *          download type of the request
   */
  public MultipartDownloadThread(I_IBISClientInterface client, String user, String fileName, String fileType,
      String clientUID, String additionalUserGroup) {
    this.client = client;
    this.user = user;
    this.fileType = fileType;
    this.fileName = fileName;
    this.clientUID = clientUID;
    this.additionalUserGroup = additionalUserGroup;
  }

  public void addListener(MultipartEventListener listener) {
    if (!this.listeners.contains(listener)) {
      this.listeners.add(listener);
    }
  }

  public void removeListener(MultipartEventListener listener) {
    listeners.remove(listener);
  }

  void fireEvent(MultipartTransferEvent transferEvent) {
    for (MultipartEventListener listener : listeners) {
      listener.eventOccured(transferEvent);
    }
  }

  /**
   * Set this before starting the thread; run reads it once the size is known, and with no file the
   * data stays in memory.
   */
  public void setOutputFile(File file) {
    this.outputFile = file;
  }

  @Override
  public void run() {
    if (cancelled) {
      return;
    }

    OutputStream fos = null;
    try {
      MultipartDownloadRequest downloadRequest = new MultipartDownloadRequest();
      downloadRequest.setDownloadType(fileType);
      downloadRequest.setClientUID(clientUID);
      downloadRequest.setAdditionalUsergroup(additionalUserGroup);

      FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
      client.downloadFile(user, fileName, downloadRequest.marshall(), baos);
      if (cancelled) {
        return;
      }
      // The first reply is UTF-8 text that unmarshalls into the size, transaction id and expected
      // hash.
      MultipartDownloadInfo downloadInfo = MultipartDownloadInfo.unmarshall(baos.toString("UTF-8"));
      if (cancelled) {
        return;
      }
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("Response " + downloadInfo);
      }
      fireEvent(new MultipartTransferEvent(MultipartTransferEvent.TYPE.SIZE, downloadInfo.getSize()));
      downloadRequest.setTransactionID(downloadInfo.getTransactionID());

      if (cancelled) {
        return;
      }
      if (outputFile != null) {
        Tracer.debug("Start download file to " + outputFile.getAbsolutePath());
        fos = new FileOutputStream(outputFile);
      } else {
        Tracer.debug("Start download file to memory");
        fos = new FastByteArrayOutputStream();
      }
      long bytesFinished = 0;
      MD5OutputStream md5os = new MD5OutputStream(fos);
      while (true) {
        // A fresh counter per chunk makes its count that chunk's size, while the MD5 stream
        // underneath accumulates over the whole download. For chunks of 4096, 4096, 1000 and 0
        // bytes, the offsets become 4096, 8192 and 9192. PART events carry those totals, and
        // FINISHED carries 9192.
        CountingOutputStream cos = new CountingOutputStream(md5os);
        FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
        client.downloadFile(user, fileName, downloadRequest.marshall(), bos);
        cos.write(bos.toByteArray());
        bytesFinished += cos.getByteCount();
        downloadRequest.setOffset(bytesFinished);

        // A chunk of zero bytes marks the end. The MD5 check runs only when the server supplied a
        // hash, and a mismatch fails the download.
        if (cos.getByteCount() == 0) {// finished
          fireEvent(new MultipartTransferEvent(MultipartTransferEvent.TYPE.FINISHED, bytesFinished));
          if (downloadInfo.getMD5() != null) {
            Tracer.debug("Download finished. Check file integrity...");
            if (cancelled) {
              return;
            }
            String localHash = md5os.getHash();
            if (!downloadInfo.getMD5().equals(localHash)) {
              throw new VelnonexException("MD5 Check failed. Local " + localHash + " expected " + downloadInfo.getMD5());
            }
            Tracer.debug("Check finished.");
          }
          break;
        }
        fireEvent(new MultipartTransferEvent(MultipartTransferEvent.TYPE.PART, bytesFinished));
        if (cancelled) {
          return;
        }
      }
    } catch (Throwable ex) {
      Tracer.debug(ex);
      // Any failure, including a hash mismatch, is stored through setException, wrapped in a
      // RuntimeException, for callers to read after the thread ends.
      setException(new RuntimeException(ex));
    } finally {
      // Closing runs on every exit. For an in-memory target the collected bytes become the result,
      // even when they are partial after a cancel or failure.
      IOUtils.closeQuietly(fos);
      if (fos instanceof FastByteArrayOutputStream) {
        data = ((FastByteArrayOutputStream) fos).toByteArray();
      }
    }
  }

  public String getFileName() {
    return fileName;
  }

  public void cancel() {
    Tracer.debug("Cancel download.");
    cancelled = true;
  }

  /**
   * Each call opens a new stream on the file, which the caller must close; without a file, the
   * bytes collected in memory are wrapped.
   */
  public InputStream getInputStream() throws IOException {
    if (outputFile != null) {
      return new FileInputStream(outputFile);
    } else {
      return new FastByteArrayInputStream(data);
    }
  }

  public byte[] getInputData() throws IOException {
    if (outputFile != null) {
      return IBISUtilsHandler.readStream(new FileInputStream(this.outputFile)).toByteArray();
    } else {
      return data;
    }
  }

}

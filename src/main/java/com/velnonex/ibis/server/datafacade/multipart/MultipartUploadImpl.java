/*
 * Handle for one upload stored as a binary at a fixed path. Each non-empty part is written to that
 * binary through a new output stream. length, lastModified and getInputStream query the store
 * directly, so they reflect what has been written so far. Only the finished flag lives in the
 * object itself.
 */
package com.velnonex.ibis.server.datafacade.multipart;

import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStore;
import com.velnonex.ibis.server.utils.multipart.MultipartUploadID;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class MultipartUploadImpl implements MultipartTransferManager.MultipartUpload {

  private static final IBISTracer Tracer = IBISTracer.getTracer(MultipartUploadImpl.class);

  private final MultipartUploadID uploadID;
  private final BinaryStore binaryStore;
  private final BinaryPath binaryPath;
  /**
   * Set only by a zero-length part and kept in memory, so a new handle for the same upload starts
   * unfinished.
   */
  private boolean finished;

  public MultipartUploadImpl(MultipartUploadID uploadID, BinaryStore binaryStore, BinaryPath binaryPath) {
    super();
    this.uploadID = uploadID;
    this.binaryStore = binaryStore;
    this.binaryPath = binaryPath;
  }

  @Override
  public MultipartUploadID getUploadID() {
    return uploadID;
  }

  @Override
  public long lastModified() {
    return binaryStore.lastModified(binaryPath);
  }


  @Override
  public void uploadPart(byte[] data) {
    if(Tracer.isDebugEnabled()) {
      Tracer.debug("uploadPart "+binaryPath+" length: "+data.length);
    }

    // An empty part is the end marker: it sets finished and writes nothing to the store.
    if(data.length == 0) {
      Tracer.debug("upload data length == 0, finish stream.");
      finished = true;
      return;
    }

    try {
      // Each part opens its own stream with true as the second argument and closes it after
      // writing, so no stream stays open between parts.
      OutputStream outputStream = binaryStore.getOutputStream(binaryPath, true);
      outputStream.write(data);
      outputStream.close();
    }
    catch(IOException ex) {
      // Any IOException from opening, writing or closing surfaces as an unchecked RuntimeException
      // naming the binary path.
      throw new RuntimeException("Error at appending data to upload "+binaryPath);
    }
  }

  @Override
  public InputStream getInputStream() throws IOException {
    if(Tracer.isDebugEnabled()) {
      Tracer.debug("getInputStream "+binaryPath);
    }
    return binaryStore.getInputStream(binaryPath);
  }


  @Override
  public long length() {
    return binaryStore.length(binaryPath);
  }


  @Override
  public boolean isFinished() {
    return finished;
  }

}

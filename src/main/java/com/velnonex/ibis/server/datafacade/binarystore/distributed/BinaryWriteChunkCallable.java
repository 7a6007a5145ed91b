/*
 * Writes one chunk of an upload into the local binary store given by getBinaryStoreForWrite.
 * Callers send the chunks in order and flag only the final one as last. In non-append mode every
 * chunk goes to the target path plus ".tmp". The last chunk then moves that file onto the target,
 * so the real path only appears once all the content has arrived. In append mode each chunk is
 * written straight to the target path and nothing is moved.
 */
package com.velnonex.ibis.server.datafacade.binarystore.distributed;

import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.local.LocalBinaryStore;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

class BinaryWriteChunkCallable extends AbstractBinaryPathCallable<Void> {

  private final static IBISTracer Tracer = IBISTracer.getTracer(BinaryWriteChunkCallable.class);

  private final static String TMP_FILE_ENDING = ".tmp";

  /**
   * Raw content of this chunk only; its length is logged and it is written in a single call.
   */
  private final byte[] bytes;
  private final boolean lastChunk;
  private final boolean append;

  public BinaryWriteChunkCallable(NodeName origin, BinaryStoresForRemoteAccess.StoreID storeID, BinaryPath binaryPath, byte[] bytes, boolean isLastChunk, boolean append) {
    super(origin, storeID, binaryPath);
    this.bytes = bytes;
    this.lastChunk = isLastChunk;
    this.append = append;
  }


  @Override protected String getName() {
    return "BinaryWriteChunkCallable";
  }

  @Override public Void call(CacheManager cm) throws Exception {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("Store chunk from '" + origin + "'; bytes: " + bytes.length + "; isLastChunk: " + lastChunk);
    }
    writeChunk(cm);

    // Void result, so null is the only value to return.
    return null;
  }

  private void writeChunk(CacheManager cm) throws IOException {

    // Non-append writes go to a temporary file that is moved into place after the last chunk
    BinaryPath tmpBinaryPath;
    if (append) {
      tmpBinaryPath = binaryPath;
    } else {
      tmpBinaryPath = BinaryPath.binaryPath(binaryPath.getStringPath() + TMP_FILE_ENDING);
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("writeChunk: " + tmpBinaryPath);
    }

    LocalBinaryStore backBinaryStore = getBinaryStoreForWrite(cm);
    OutputStream outputStream = null;
    try {
      outputStream = backBinaryStore.getOutputStream(tmpBinaryPath, true);
      outputStream.write(bytes);
      // Closing inside the try lets write or close failures propagate to the caller. closeQuietly
      // in finally only handles the path where an exception skipped this line.
      outputStream.close();
    } finally {
      IOUtils.closeQuietly(outputStream);
    }

    // Example: a non-append upload to "a/b" in three chunks writes all three to "a/b.tmp", and
    // only the third moves it to "a/b".
    if (lastChunk == true && append == false) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("writeChunk: moving tmp file");
      }
      // The temp path is rebuilt here, but in this branch it equals tmpBinaryPath.
      backBinaryStore.move(BinaryPath.binaryPath(binaryPath.getStringPath() + TMP_FILE_ENDING), binaryPath);
    }
  }

}

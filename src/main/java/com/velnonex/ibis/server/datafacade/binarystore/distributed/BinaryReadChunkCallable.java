package com.velnonex.ibis.server.datafacade.binarystore.distributed;

import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStore;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStoreWrapperWithReadTracking;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

class BinaryReadChunkCallable extends AbstractBinaryPathCallable<byte[]> {

  private static final IBISTracer Tracer = IBISTracer.getTracer(BinaryReadChunkCallable.class);

  private final long offset;
  private final int length;

  public BinaryReadChunkCallable(NodeName origin, BinaryStoresForRemoteAccess.StoreID storeID, BinaryPath binaryPath,
      long offset, int length) {
    super(origin, storeID, binaryPath);
    this.offset = offset;
    this.length = length;
  }

  @Override
  protected String getName() {
    return "BinaryReadChunkCallable";
  }

  @Override
  public byte[] call(CacheManager cm) throws Exception {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("Read chunk offset=" + offset + ", length=" + length + ", path=" + binaryPath);
    }
    InputStream inputStream = null;
    BinaryStore binaryStore = getBinaryStoreForRead(cm);
    try {
      inputStream = binaryStore.getInputStream(binaryPath);
      // A short skip is taken to mean the offset lies past the end. Example: a 10-byte binary with
      // offset 12 skips 10 and returns an empty array.
      // skipNBytes repeats the stream's own skip, so a file is not read up to the offset.
      long skipped = offset;
      try {
        inputStream.skipNBytes(offset);
      } catch (EOFException e) {
        skipped = 0;
      }
      byte[] result;
      boolean endOfStreamReached;
      if (skipped < offset) {
        result = new byte[0]; // offset lies beyond the end of the stream --> empty array
        endOfStreamReached = true;
      } else {
        byte[] chunk = new byte[length];
        // The chunk is read until full or end of stream; a short read is the last chunk. Example: 10
        // bytes, offset 8, length 4 gives 2 bytes with end reached; length 0 gives an empty array
        // without end reached.
        int numBytesRead = IOUtils.read(inputStream, chunk);
        if (numBytesRead == -1) {
          // end of stream reached, remainder of file has length 0
          result = new byte[0];
          endOfStreamReached = true;
        } else if (numBytesRead == length) {
          // Read the requested number of bytes
          result = chunk;
          endOfStreamReached = false;
        } else {
          byte[] res = new byte[numBytesRead];
          System.arraycopy(chunk, 0, res, 0, numBytesRead);
          result = res;
          endOfStreamReached = true;
        }
      }
      // The counter is adjusted here, before the finally block closes the stream, because the
      // adjustment takes effect on close.
      onReadFinished(inputStream, endOfStreamReached);
      return result;
    } catch (IOException e) {
      onIOException(inputStream, binaryStore);
      throw e;
    } finally {
      IOUtils.closeQuietly(inputStream);
    }
  }

  private void onReadFinished(InputStream inputStream, boolean endOfStreamReached) {
    if (inputStream instanceof BinaryStoreWrapperWithReadTracking.InputStreamWrapperForReadTracking) {
      manipulateReadTrackingCounterAfterReadFinished(
          (BinaryStoreWrapperWithReadTracking.InputStreamWrapperForReadTracking) inputStream,
          endOfStreamReached
      );
    }
  }

  private void manipulateReadTrackingCounterAfterReadFinished(
      BinaryStoreWrapperWithReadTracking.InputStreamWrapperForReadTracking inputStream, boolean endOfStreamReached) {
    // A first chunk that stops short of the end adds -1, and the last chunk of a later call adds
    // 1. A chunk that is both first and last, or a middle chunk, adds nothing.
    if (!endOfStreamReached && offset == 0L) {
      // probably, that's the first chunk with an incomplete read...
      // for taking into account, that this single read is already recorded...
      // ...the increased counter will be decreased here during stream close in the end!
      inputStream.addToValueForDecreasingReadCounterOnClose(-1);
    } else if (offset > 0L && endOfStreamReached) {
      // we finished a read of at least one chunk and this was the last chunk
      // let's decrease our counter now accordingly, because the whole stream, that
      // we were tracing, has been read
      inputStream.addToValueForDecreasingReadCounterOnClose(1);
    }
  }

  /**
   * A failed read counts as finished. If the stream never opened but an earlier chunk was read,
   * the store's counter is decreased directly.
   */
  private void onIOException(InputStream inputStream, BinaryStore binaryStore) {
    if (inputStream instanceof BinaryStoreWrapperWithReadTracking.InputStreamWrapperForReadTracking) {
      manipulateReadTrackingCounterAfterReadFinished(
          (BinaryStoreWrapperWithReadTracking.InputStreamWrapperForReadTracking) inputStream,
          true
      );
    } else if (inputStream == null
        && binaryStore instanceof BinaryStoreWrapperWithReadTracking
        && offset > 0L) {
      // we started a read already, so here we decrement the single connection counter
      ((BinaryStoreWrapperWithReadTracking) binaryStore).getBinaryPathsCurrentlyBeingRead()
          .decreaseCurrentlyBeingReadCounter(binaryPath);
    }
  }

}

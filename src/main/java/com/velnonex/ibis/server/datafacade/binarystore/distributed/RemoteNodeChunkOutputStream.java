package com.velnonex.ibis.server.datafacade.binarystore.distributed;

import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.distexec.DistributedTaskBuilder;
import com.velnonex.ibis.server.cluster.RemoteOperationsLoggingUtil;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.utils.ByteUnit;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.io.ChunkOutputStream;

import java.io.IOException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * An {@link java.io.OutputStream} that transfers all its data in chunks
 * of a certain size over a network connection to a remote owner
 *
 */
public class RemoteNodeChunkOutputStream extends ChunkOutputStream {

	private static final IBISTracer Tracer = IBISTracer.getTracer(RemoteNodeChunkOutputStream.class);

	/**
	 * One megabyte per round trip by default. RemoteNodeChunkInputStream uses the same default.
	 */
	public static final int DEFAULT_CHUNKSIZE = (int)ByteUnit.MEGABYTES.toBytes(1);
    private static final long TIMEOUT_SECONDS = 20;

	private final BinaryStoresForRemoteAccess.StoreID remoteStoreID;
	private final CacheManager cacheManager;
	private final BinaryPath binaryPath;
    private final boolean append;

    /**
     * The provider is asked only once, on the first chunk. Every chunk of this stream goes to that
     * node, even if the provider would later name another.
     */
    private final NodeNameProvider targetNodeNameProvider;

	// is set when getTargetNode() is called for the first time
	private NodeName targetNodeName;

	// was close() called?
	private boolean closeCalled;
	// was the last chunk sent?
	private boolean lastChunkSent;

	/**
	 * storeChunk records failures here instead of throwing them, so close() does not report a
	 * failed chunk. Callers learn of it only through isStoreFailed and getStoreException, which
	 * keeps the latest exception.
	 */
	private boolean storeFailed = false;
	private Exception storeException;

	/**
	 * Configures this output stream. Equivalent to
	 * {@link #RemoteNodeChunkOutputStream(BinaryStoresForRemoteAccess.StoreID, CacheManager, NodeNameProvider, BinaryPath, boolean)}
	 * in conjunction with a {@link NodeNameProviderImpl}
	 *
	 * @param remoteStoreID identifies the binarystore on the remote node that is to be used
	 * @param targetNode remote node where the binary is to be transferred
	 * @param append true if you want to append content to an already existing binary
	 *
	 */
	public RemoteNodeChunkOutputStream(BinaryStoresForRemoteAccess.StoreID remoteStoreID, CacheManager cm, NodeName targetNode, BinaryPath binaryPath, boolean append) {
		this(remoteStoreID, cm, new NodeNameProviderImpl(targetNode), binaryPath, DEFAULT_CHUNKSIZE, append);
	}

	/**
	 * Configures this output stream with a default chunk size of {@link #DEFAULT_CHUNKSIZE}. 
	 *
	 * @param remoteStoreID identifies the binarystore on the remote node that is to be used
	 * @param targetNodeNameProvider provides the name of the node where the binary is to be transferred
     * @param append true if you want to append content to an already existing binary
	 *
	 */
	public RemoteNodeChunkOutputStream(BinaryStoresForRemoteAccess.StoreID remoteStoreID, CacheManager cm, NodeNameProvider targetNodeNameProvider, BinaryPath binaryPath, boolean append) {
		this(remoteStoreID, cm, targetNodeNameProvider, binaryPath, DEFAULT_CHUNKSIZE, append);
	}

	/**
	 * Configures this output stream with custom chunk size.
	 *
	 * @param remoteStoreID identifies the binarystore on the remote node that is to be used
	 * @param targetNodeNameProvider provides the name of the node where the binary is to be transferred
	 * @param chunkSize number of bytes to write to the remote node in one round trip
     * @param append true if you want to append content to an already existing binary
	 */
	protected RemoteNodeChunkOutputStream(BinaryStoresForRemoteAccess.StoreID remoteStoreID, CacheManager cm, NodeNameProvider targetNodeNameProvider, BinaryPath binaryPath, int chunkSize, boolean append) {
		super(chunkSize);
		this.remoteStoreID = remoteStoreID;
		this.cacheManager = cm;
		this.binaryPath = binaryPath;
        this.append = append;

		this.targetNodeNameProvider = targetNodeNameProvider;

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("RemoteNodeChunkOutputStream: remoteStoreID = " + remoteStoreID +
                    ", binaryPath = " + binaryPath + ", append  = " + append);
        }
	}

	@Override
	protected void storeChunk(byte[] bytes) throws IOException {
		final NodeName targetNode = getTargetNode();
        final long startTime = System.currentTimeMillis();

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("storeChunk: size " + bytes.length +
					", targetNode = " + targetNode + ", binaryPath = " + binaryPath);
		}

		try {
            // A chunk is marked last only when it is stored during close(). The remote side treats
            // the binary as complete only after that chunk.
            final boolean isLastChunk = closeCalled;
			final DistributedTaskBuilder<Void> builder =
					cacheManager.getExecutorService().createDistributedTaskBuilder(
							new BinaryWriteChunkCallable(cacheManager.getNodeName(), remoteStoreID,
                                    binaryPath, bytes, isLastChunk, append));

            builder.timeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);

			final Future<Void> result = cacheManager.getExecutorService().execute(targetNode, builder.build());

			// This is set before waiting for the result, so close() never resends a final chunk,
			// even one that failed.
			if (isLastChunk) {
				lastChunkSent = true;
			}

			// Waiting for each chunk before returning means the next chunk is sent only after this
			// one has finished.
			result.get();

            RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer, System.currentTimeMillis() - startTime,
                    "storeChunk: targetNode = ", targetNode, "; size = ", bytes.length,
                    "; binaryPath = ", binaryPath);
		}
		catch (Exception e) {
			// The error is not rethrown, and later chunks are still sent after a failure.
			setStoreFailed(e);
			Tracer.warn("error writing data with binaryPath '" + binaryPath + "' to node '" + targetNode + "'", e);
		}
	}

	private void setStoreFailed(Exception exception) {
		storeException = exception;
		storeFailed = true;
	}

	/**
	 * Flushes the remaining data and makes sure a chunk marked as the last one is sent,
	 * so the remote node knows that the binary is complete.
	 */
	@Override
	public void close() throws IOException {
        final long startTime = System.currentTimeMillis();

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("close: binaryPath = " + binaryPath);
		}

		// This must be set before super.close(), so that any chunk flushed by super.close() is
		// marked as the last one.
		closeCalled = true;
 		//flush out anything left in our buffer
		super.close();
		//if no chunk was sent as the last one yet, send an empty final chunk
		if (!lastChunkSent) {
			storeChunk(new byte[]{});
		}

		if (Tracer.isDebugEnabled()) {
			final long closeTime = System.currentTimeMillis() - startTime;
			Tracer.debug("close: closeTime=" + closeTime + "ms, binaryPath=" + binaryPath);
		}
	}

	public boolean isStoreFailed() {
		return storeFailed;
	}

	public Exception getStoreException() {
		return storeException;
	}

	/**
	 * The name is resolved once and cached. If the provider returns null, it is asked again on the
	 * next call.
	 */
	public NodeName getTargetNode() {
		if (targetNodeName == null) {
			targetNodeName = targetNodeNameProvider.getNodeName();
		}
		return targetNodeName;
	}
}

package com.velnonex.ibis.server.datafacade.binarystore.distributed;

import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.distexec.DistributedTaskBuilder;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.io.ChunkInputStream;

import java.io.IOException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * An InputStream that transfers all its data in chunks
 * of a certain size over a network connection from a remote owner
 *
 */
public class RemoteNodeChunkInputStream extends ChunkInputStream {

	private static final IBISTracer Tracer = IBISTracer.getTracer(RemoteNodeChunkInputStream.class);

    /**
     * Limit for each chunk's round trip, given to the distributed task. A timed-out chunk surfaces
     * as the IOException from readChunk.
     */
    private static final long TIMEOUT_SECONDS = 20;

	private final BinaryStoresForRemoteAccess.StoreID remoteStoreID;
	private final CacheManager cacheManager;
	private final NodeName owner;
	private final BinaryPath binaryPath;
	private final int chunkSize;
    /**
     * Position in the remote binary where the next chunk starts. It is advanced by the bytes
     * actually returned, so a short chunk never skips data. Example: after chunks of 1048576 and
     * 300 bytes, offset is 1048876.
     */
    private long offset = 0;

	/** see {@link RemoteNodeChunkInputStream#RemoteNodeChunkInputStream(BinaryStoresForRemoteAccess.StoreID, CacheManager, NodeName, BinaryPath, int)} */
	public RemoteNodeChunkInputStream(BinaryStoresForRemoteAccess.StoreID remoteStoreID,
									  CacheManager cacheManager,
									  NodeName owner,
									  BinaryPath binaryPath)
	{
		this(remoteStoreID, cacheManager, owner, binaryPath, RemoteNodeChunkOutputStream.DEFAULT_CHUNKSIZE);
	}

	/**
	 * Configures the instance.
	 *
	 * @param remoteStoreID identifies the binarystore on the remote node that is to be used
	 * @param owner the remote node where the binary currently is located
	 * @param binaryPath path of the binary
     * @param chunkSize number of bytes to transfer in one round trip
	 */
	public RemoteNodeChunkInputStream(BinaryStoresForRemoteAccess.StoreID remoteStoreID,
									  CacheManager cacheManager,
									  NodeName owner,
									  BinaryPath binaryPath,
                                      final int chunkSize)
	{
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("RemoteNodeChunkInputStream (" + remoteStoreID + "): " +
                    "owner=" + owner + ", chunkSize=" + chunkSize + ", path=" + binaryPath);
		}

		this.remoteStoreID = remoteStoreID;
		this.cacheManager = cacheManager;
		this.owner = owner;
		this.binaryPath = binaryPath;
        this.chunkSize = chunkSize;
	}


    /**
     * Each call is one blocking round trip that asks owner for up to chunkSize bytes starting at
     * offset.
     */
    @Override
	protected byte[] readChunk() throws IOException {
		final DistributedTaskBuilder<byte[]> builder = cacheManager.getExecutorService()
				.createDistributedTaskBuilder(new BinaryReadChunkCallable(cacheManager.getNodeName(),
                        remoteStoreID, binaryPath, offset, chunkSize));
        builder.timeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);

		final Future<byte[]> result = cacheManager.getExecutorService().execute(owner, builder.build());

		try {
			byte[] res = result.get();
            offset += res.length;
			return res;
		}
		catch (Exception e) {
			// Any failure becomes an IOException, and offset is left unchanged, so a later call
			// requests the same chunk again.
			throw new IOException("Error reading " + binaryPath + " from " + owner + " in " + remoteStoreID, e);
		}
	}
}

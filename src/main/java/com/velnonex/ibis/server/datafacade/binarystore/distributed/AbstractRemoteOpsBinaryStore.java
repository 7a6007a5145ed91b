/*
 * Gives binary store subclasses their remote operations: each helper wraps one kind of callable
 * (locate, exists, remove, length, list and others) and sends it through the cache manager's
 * executor service, either to one named node or to all nodes. The two private runners share one
 * pattern: build the task with a 20 second timeout, block on the future or futures, log failures
 * as warnings instead of throwing, log the duration, and fall back to a caller-given default. For
 * the all-nodes runner that default also means "no result", so the first node whose answer differs
 * from it wins. Every callable carries this node's name as origin and the subclass's store ID.
 */
package com.velnonex.ibis.server.datafacade.binarystore.distributed;

import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.cache.distexec.DistributedTaskBuilder;
import com.velnonex.ibis.server.cluster.RemoteOperationsLoggingUtil;
import com.velnonex.ibis.server.datafacade.binarystore.AbstractBinaryStore;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * {@link AbstractBinaryStore} implementation which provides methods to access
 * the binary stores of other nodes via {@link CacheCallable}s.
 */
public abstract class AbstractRemoteOpsBinaryStore extends AbstractBinaryStore {

    protected static final IBISTracer Tracer = IBISTracer.getTracer(AbstractRemoteOpsBinaryStore.class);

    /**
     * Set on every task builder created in this class, including the fire-and-forget one.
     */
    private static final long TIMEOUT_SECONDS = 20;

    protected final CacheManager cacheManager;

    public AbstractRemoteOpsBinaryStore(CacheManager cacheManager) {
        if (getTracer().isDebugEnabled()) getTracer().debug("AbstractRemoteOpsBinaryStore:");
        this.cacheManager = cacheManager;
    }

    abstract BinaryStoresForRemoteAccess.StoreID getRemoteOpsBinaryStoreID();

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    /**
     * Finds the owner first, then returns a stream bound to that one node. If no node reports an
     * owner, the path string becomes the FileNotFoundException message.
     */
    protected RemoteNodeChunkInputStream getInputStreamFromAnyNode(BinaryPath binaryPath)
            throws FileNotFoundException {
        if (getTracer().isDebugEnabled()) getTracer().debug("getInputStreamFromAnyNode: binaryPath = " + binaryPath);
        final NodeName owner = locateBinaryPathOwner(binaryPath);
        if (owner == null) {
            getTracer().debugf("getInputStreamFromAnyNode: No owner node found for entry %s", binaryPath);
            throw new FileNotFoundException(binaryPath.getStringPath());
        } else {
            return new RemoteNodeChunkInputStream(getRemoteOpsBinaryStoreID(), cacheManager, owner, binaryPath);
        }
    }

    /**
     * Same owner lookup as above, but a missing owner gives an empty Optional instead of an
     * exception.
     */
    protected Optional<InputStream> getInputStreamFromAnyNodeIfEntryExists(BinaryPath binaryPath) {
        if (getTracer().isDebugEnabled()) getTracer().debug("getInputStreamFromAnyNodeIfEntryExists: binaryPath = " + binaryPath);
        final NodeName owner = locateBinaryPathOwner(binaryPath);
        if (owner == null) {
            getTracer().debugf("getInputStreamFromAnyNodeIfEntryExists: No owner node found for entry %s", binaryPath);
            return Optional.empty();
        } else {
            return Optional.of(new RemoteNodeChunkInputStream(getRemoteOpsBinaryStoreID(), cacheManager, owner, binaryPath));
        }
    }

    /**
     * The default is null, so null means no node returned an owner, whether because none holds the
     * path or because every call failed.
     */
    protected NodeName locateBinaryPathOwner(BinaryPath binaryPath) {
        if (getTracer().isDebugEnabled()) getTracer().debug("locateBinaryPathOwner: binaryPath = " + binaryPath);
        return getCallableResultFromAnyNode(
                new BinaryLocateCallable(cacheManager.getNodeName(), getRemoteOpsBinaryStoreID(), binaryPath),
                null
        );
    }

    /**
     * FALSE is both the default and the value that is skipped, so the scan looks for the first
     * true. For example, answers false, null, true in list order give true; all false or all
     * failed gives false.
     */
    protected boolean isContainedOnAnyNode(BinaryPath binaryPath) {
        if (getTracer().isDebugEnabled()) getTracer().debug("isContainedOnAnyNode: binaryPath = " + binaryPath);
        return getCallableResultFromAnyNode(
                new BinaryExistsCallable(cacheManager.getNodeName(), getRemoteOpsBinaryStoreID(), binaryPath),
                Boolean.FALSE
                );
    }

    /**
     * Targets exactly one node. A failed or timed-out call returns FALSE, so false does not tell
     * "not found" apart from "call failed".
     */
    protected boolean removeOnNode(BinaryPath binaryPath, NodeName nodeName) {
        return getCallableResultFromNode(
                new BinaryRemoveCallable(cacheManager.getNodeName(), getRemoteOpsBinaryStoreID(), binaryPath),
                nodeName,
                Boolean.FALSE
        );
    }

    /**
     * The scan stops at the first node in list order that reports true, but the callable has
     * already been submitted for every future in the list. So the return value says only whether
     * some node removed the path.
     */
    protected boolean removeOnAnyNode(BinaryPath binaryPath) {
        return getCallableResultFromAnyNode(
                new BinaryRemoveCallable(cacheManager.getNodeName(), getRemoteOpsBinaryStoreID(), binaryPath),
                Boolean.FALSE
        );
    }

    /**
     * Fire-and-wait: the result is discarded, and null is passed as the default only to satisfy
     * the generic runner.
     */
    protected void removeOnNode(final Iterable<BinaryPath> binaryPaths, final NodeName nodeName) {
        if (getTracer().isDebugEnabled()) getTracer().debug("removeOnNode: binaryPaths = " + binaryPaths + ", nodeName = " + nodeName);
        getCallableResultFromNode(
                new BinaryRemoveMultipleCallable(cacheManager.getNodeName(), getRemoteOpsBinaryStoreID(), binaryPaths),
                nodeName,
                null
        );
    }

    protected void removeDirectoryIfEmptyOnNode(BinaryPath binaryPath, NodeName nodeName) {
        if (getTracer().isDebugEnabled()) getTracer().debug("removeDirectoryIfEmptyOnNode: binaryPath = " + binaryPath + ", nodeName = " + nodeName);
        getCallableResultFromNode(
                new BinaryRemoveDirectoryIfEmptyCallable(cacheManager.getNodeName(), getRemoteOpsBinaryStoreID(), binaryPath),
                nodeName,
                null
        );
    }

    /**
     * Sent to all nodes, but the helper still blocks while scanning the futures. With null as the
     * default, any non-null answer ends the scan.
     */
    protected void removeDirectoryIfEmptyOnAnyNode(BinaryPath binaryPath) {
        if (getTracer().isDebugEnabled()) getTracer().debug("removeOnAnyNode: binaryPath = " + binaryPath);
        getCallableResultFromAnyNode(
                new BinaryRemoveDirectoryIfEmptyCallable(cacheManager.getNodeName(), getRemoteOpsBinaryStoreID(), binaryPath),
                null
        );
    }

    /**
     * -1 is both the fallback and the skipped value. For example, answers -1 then a real timestamp
     * give the timestamp. Because the runner never returns null here, unboxing to long is safe.
     */
    protected long getLastModifiedFromAnyNode(BinaryPath binaryPath) {
        return getCallableResultFromAnyNode(
                new BinaryLastModifiedCallable(cacheManager.getNodeName(), getRemoteOpsBinaryStoreID(), binaryPath),
                -1L
        );
    }

    /**
     * Same rule as lastModified: answers -1, 4096 in list order give 4096, and all failures give
     * -1.
     */
    protected long getLengthFromAnyNode(BinaryPath binaryPath) {
        if (getTracer().isDebugEnabled()) getTracer().debug("getLengthFromAnyNode: binaryPath = " + binaryPath);
        return getCallableResultFromAnyNode(
                new BinaryLengthCallable(cacheManager.getNodeName(), getRemoteOpsBinaryStoreID(), binaryPath),
                -1L
        );
    }

    /**
     * Adds into the caller's set instead of returning a new one. Futures are read in list order,
     * and null collections are skipped. Any exception ends the loop, but paths already added stay
     * in the set. The duration is logged whether or not it failed.
     */
    protected void addBinaryPathsFromAllNodes(final Set<BinaryPath> binaryPaths) {
        final long start = System.currentTimeMillis();
        try {
            final DistributedTaskBuilder<Collection<BinaryPath>> builder =
                    cacheManager.getExecutorService().createDistributedTaskBuilder(
                            new BinaryPathsCallable(cacheManager.getNodeName(), getRemoteOpsBinaryStoreID()));
            builder.timeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            final List<CompletableFuture<Collection<BinaryPath>>> futures =
                    cacheManager.getExecutorService().executeEverywhere(builder.build());
            for (CompletableFuture<Collection<BinaryPath>> future : futures) {
                if (future.get() != null) {
                    binaryPaths.addAll(future.get());
                }
            }
        } catch (Exception e) {
            getTracer().warn("error get paths", e);
        }
        RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer, System.currentTimeMillis() - start, "addBinaryPathsFromAllNodes()");
    }

    /**
     * Any exception, including a timeout or an interrupt, leaves returnValue at the default and is
     * only logged. The duration is logged on every path.
     */
    private <T> T getCallableResultFromNode(CacheCallable<T> callable, NodeName nodeName, T noResultReturnValue) {
        if (getTracer().isDebugEnabled()) getTracer().debug("getCallableResultFromNode: nodeName = " + nodeName + ", callable = " + callable);
        final long start = System.currentTimeMillis();
        T returnValue = noResultReturnValue;
        try {
            final DistributedTaskBuilder<T> builder = cacheManager.getExecutorService().createDistributedTaskBuilder(callable);
            builder.timeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            final CompletableFuture<T> future = cacheManager.getExecutorService().execute(nodeName, builder.build());
            // Blocks this thread until the node answers or the task fails.
            returnValue = future.get();
        } catch (Exception e) {
            getTracer().warn("error getting result from node " + nodeName + " via " + callable, e);
        }
        RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer, System.currentTimeMillis() - start, callable);
        return returnValue;
    }

    /**
     * Runs on all nodes and takes the first non-default result in list order, not completion
     * order. A node whose future fails is logged and skipped, and the scan goes on with the
     * remaining nodes.
     */
    private <T> T getCallableResultFromAnyNode(CacheCallable<T> callable, T noResultReturnValue) {
        if (getTracer().isDebugEnabled()) getTracer().debug("getCallableResultFromAnyNode: callable = " + callable);
        final long start = System.currentTimeMillis();
        T returnValue = noResultReturnValue;
        try {
            final DistributedTaskBuilder<T> builder = cacheManager.getExecutorService().createDistributedTaskBuilder(callable);
            builder.timeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            final List<CompletableFuture<T>> futures = cacheManager.getExecutorService().executeEverywhere(builder.build());
            // An InterruptedException thrown by the helper lands in the catch below, so the caller
            // gets the default.
            returnValue = getFirstAvailableNonNullResult(futures, noResultReturnValue);
        } catch (Exception e) {
            getTracer().warn("error getting result from all nodes via " + callable, e);
        }
        RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer, System.currentTimeMillis() - start, callable, " (invoked on all nodes)");
        return returnValue;
    }

    /**
     * Submits and returns at once without looking at the futures, so errors raised while the tasks
     * run are never seen here. Only errors thrown during submission are logged.
     */
    private void execCallableOnAllNodesAsync(CacheCallable<?> callable) {
        if (getTracer().isDebugEnabled()) getTracer().debug("getCallableResultFromAnyNode: callable = " + callable);
        try {
            final DistributedTaskBuilder<?> builder = cacheManager.getExecutorService().createDistributedTaskBuilder(callable);
            builder.timeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);

            cacheManager.getExecutorService().executeEverywhere(builder.build());
        } catch (Exception e) {
            getTracer().warn("error executing " + callable + " on all nodes", e);
        }
    }

    /**
     * Get the first result of a list of {@link CompletableFuture}s which is neither null nor equal to
     * noResultReturnValue, or return the noResultReturnValue if no such result can be found.
     */
    protected static <T> T getFirstAvailableNonNullResult(List<CompletableFuture<T>> futures, T noResultReturnValue)
            throws ExecutionException, InterruptedException {
        T returnValue = noResultReturnValue;
        for (CompletableFuture<T> future : futures) {
            final T result;
            try {
                result = future.get();
            } catch (ExecutionException e) {
                Tracer.warn("error getting result from one node, trying the remaining nodes", e);
                continue;
            }
            // equals is called on result, not on the default, so a null default is allowed. For
            // example, with FALSE as the default, a FALSE answer is skipped just like null.
            if (result != null && !result.equals(noResultReturnValue)) {
                returnValue = result;
                break;
            }
        }
        return returnValue;
    }

}

/*
 * Serves a multipart download of a single cache entry. init checks the cache and the key's primary
 * owner locally, then runs CacheDownloadCallable on that owner. The callable serializes the value
 * with the externalizer chosen for its runtime class and writes it into the binary store at a path
 * named by the download's transaction ID. init blocks on the remote result and raises
 * VelnonexException when the cache, the owner or the value is missing, or when the remote task
 * fails.
 */
package com.velnonex.ibis.server.cluster;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.cache.distexec.DistributedTaskBuilder;
import com.velnonex.ibis.server.cache.ispn.ISPNCacheManager;
import com.velnonex.ibis.server.cache.ispn.externalizer.ISPNCacheValueExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.ValueExternalizer;
import com.velnonex.ibis.server.cluster.data.GetCacheEntryRequest;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.cache.CacheBinaryStore;
import com.velnonex.ibis.server.utils.multipart.MultipartDownload;
import com.velnonex.ibis.server.utils.multipart.MultipartDownloadHandler;
import com.velnonex.ibis.server.utils.multipart.MultipartDownloadRequest;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.Future;

import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * The {@link CacheDownloadHandler} object provides a mechanism to return data
 * stored in an cache. To locate the cache entry, the
 * {@link GetCacheEntryRequest} is used.
 * 
 *
 */
public class CacheDownloadHandler implements MultipartDownloadHandler {

    private static final IBISTracer Tracer = IBISTracer
            .getTracer(CacheDownloadHandler.class);

    /**
     * Its transaction ID doubles as the binary-store path that the owner writes the entry to.
     */
    private final MultipartDownloadRequest multipartDownloadID;
    private final CacheManager cacheManager;
    private final GetCacheEntryRequest request;

    /**
     * 
     * @param multipartDownloadID
     *            the download request
     * @param request
     *            the cache name and key of the requested entry
     * @param facade
     *            the data facade providing the cache manager
     */
    public CacheDownloadHandler(MultipartDownloadRequest multipartDownloadID,
            GetCacheEntryRequest request, CacheBasedDataFacade facade) {
        Tracer.debug("CacheDownloadHandler");
        this.multipartDownloadID = multipartDownloadID;
        this.cacheManager = facade.getCacheManager();
        this.request = request;
    }

    @Override
    public MultipartDownloadRequest getDownloadRequest() {
        return this.multipartDownloadID;
    }

    @Override
    public void init(MultipartDownload dl) throws VelnonexException {
        Cache cache = this.cacheManager.getCache(request.getCacheName());
        if (cache == null) {
            throw new VelnonexException("Cache not found "
                    + request.getCacheName());
        }
        // A null owner is reported as a missing key, although it comes from ownership lookup
        // rather than from reading the value.
        NodeName owner = cache.getPrimaryOwner(request.getCacheKey());
        if (owner == null) {
            throw new VelnonexException("CacheKey not found "
                    + request.getCacheKey());
        }
        // the entry is written to the binary store on its primary owner
        DistributedTaskBuilder<BinaryPath> builder = this.cacheManager
                .getExecutorService()
                .createDistributedTaskBuilder(
                        new CacheDownloadCallable(this.multipartDownloadID
                                .getTransactionID(), request));
        // The task is sent to the primary owner so that the value is read where it is stored.
        Future<BinaryPath> res = this.cacheManager.getExecutorService().execute(
                owner, builder.build());
        BinaryPath written;
        try {
            // Blocks until the owner has finished writing, so the binary exists when init returns.
            // Any remote failure is wrapped in an VelnonexException.
            written = res.get();
        } catch (Exception ex) {
            Tracer.error(ex);
            throw new VelnonexException("", ex);
        }
        // Null means that either the cache did not exist on the owner or the key had no value
        // there.
        if (written == null) {
            throw new VelnonexException("CacheKey not found "
                    + request.getCacheKey());
        }
    }

    /**
     * Instances are serialized to the owner node, so the transaction ID and request travel with
     * the task.
     */
    protected static class CacheDownloadCallable implements
            CacheCallable<BinaryPath> {

        private static final long serialVersionUID = 1L;

        private final String transactionID;
        private final GetCacheEntryRequest getCacheEntryRequest;

        public CacheDownloadCallable(String transactionID,
                GetCacheEntryRequest getCacheEntryRequest) {
            this.transactionID = transactionID;
            this.getCacheEntryRequest = getCacheEntryRequest;
        }

        @Override
        public BinaryPath call(CacheManager cm) throws Exception {
            Cache cache = cm.getCache(this.getCacheEntryRequest.getCacheName());
            if (cache == null) {
                // A missing cache returns null instead of throwing, and init turns that into a
                // "CacheKey not found" error.
                return null;
            }
            BinaryPath transactionIDPath = BinaryPath.binaryPath(this.transactionID);
            OutputStream os = null;
            try {
                Object value = cache
                        .get(this.getCacheEntryRequest.getCacheKey());
                if (value == null) {
                    return null;
                }
                // The cast assumes an Infinispan-backed manager. A ClassCastException is caught
                // below and rethrown to the caller's Future.
                Map<Integer, AdvancedExternalizer<?>> externalizers = ((ISPNCacheManager) cm)
                        .getISPNCacheManager().getCacheManagerConfiguration()
                        .serialization().advancedExternalizers();

                // Reads the value externalizer from the Infinispan advanced-externalizer map,
                // which is keyed by integer id, and fails with IOException when that entry is
                // absent.
                ISPNCacheValueExternalizer cacheValueExternalizer = (ISPNCacheValueExternalizer) externalizers
                        .get(2343);

                if (cacheValueExternalizer == null) {
                    throw new IOException(
                            "ISPNCacheValueExternalizer not registered");
                }
                ValueExternalizer valueExternalizer = cacheValueExternalizer
                .getValueExternalizer(value.getClass());
                if (valueExternalizer == null) {
                    throw new IOException("Transport not implemented for " + value.getClass().getName());
                }
                // The output is opened only after every check has passed, so a failed lookup
                // writes nothing to the binary store.
                os = new DataOutputStream(CacheBinaryStore
                        .getContextBinaryStore(cm).getOutputStream(
                                transactionIDPath));
                valueExternalizer.writeObject((DataOutputStream) os, value);

                return transactionIDPath;
            } catch (Exception ex) {
                // Errors are logged at debug level only and rethrown unchanged. init receives them
                // through the Future and logs them as errors.
                Tracer.debug(ex);
                throw ex;
            } finally {
                // Runs on success, on the early null returns and on failure alike, so the store
                // stream is released in every case.
                IBISPluginStreamUtils.close(os);
            }
        }

    }
}

/*
 * Stores one uploaded value into a named cache. The upload's file name carries a marshalled put
 * request naming the cache and key. The uploaded bytes are deserialized by the value externalizer
 * chosen for the cache's configured value class, and the result is put under the key.
 * VelnonexExceptions pass through unchanged, and any other Throwable is logged and wrapped with
 * the message "IError".
 */
package com.velnonex.ibis.server.cluster;

import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.ispn.ISPNCacheManager;
import com.velnonex.ibis.server.cache.ispn.externalizer.ISPNCacheValueExternalizer;
import com.velnonex.ibis.server.cache.ispn.externalizer.ValueExternalizer;
import com.velnonex.ibis.server.cluster.data.PutCacheEntryRequest;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.multipart.MultipartTransferManager;
import com.velnonex.ibis.server.utils.multipart.MultipartUploadHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

import org.infinispan.commons.marshall.AdvancedExternalizer;

public class CacheUploadHandler implements MultipartUploadHandler {

    private static final IBISTracer Tracer = IBISTracer
            .getTracer(CacheUploadHandler.class);

    private final CacheManager cacheManager;

    /**
     * 
     * @param dataFacade
     *            the data facade, must be a {@link CacheBasedDataFacade}
     * @throws VelnonexException
     *             if the data facade has no cache
     */
    public CacheUploadHandler(DataFacade dataFacade)
            throws VelnonexException {
        // Only a cache-based facade supplies a cache manager. Any other facade, including null, is
        // rejected at construction.
        if (dataFacade instanceof CacheBasedDataFacade) {
            this.cacheManager = ((CacheBasedDataFacade) dataFacade)
                    .getCacheManager();
        } else {
            throw new VelnonexException("No cache available.");
        }
    }

    @Override
    public void handleFileUpload(String suParentUserName, String user,
            MultipartTransferManager.MultipartUpload upload, String fileName)
            throws VelnonexException {
        Tracer.debug("handleFileUpload");
        try {
            // the file name carries the marshalled put request
            PutCacheEntryRequest req = ClusterAccess.unmarshall(fileName,
                    PutCacheEntryRequest.class);

            // A malformed file name fails in unmarshall with a VelnonexException that is rethrown
            // unchanged.
            Cache cache = this.cacheManager.getCache(req.getCacheName());

            if (cache == null) {
                throw new VelnonexException("Unknown cache " + req.getCacheName());
            }
            // The cast assumes an Infinispan-backed manager. A ClassCastException lands in the
            // Throwable branch and becomes "IError".
            Map<Integer, AdvancedExternalizer<?>> externalizers = ((ISPNCacheManager)this.cacheManager)
                    .getISPNCacheManager().getCacheManagerConfiguration()
                    .serialization().advancedExternalizers();
            ISPNCacheValueExternalizer cacheValueExternalizer = (ISPNCacheValueExternalizer) externalizers
                    .get(2343);
            if (cacheValueExternalizer == null) {
                throw new VelnonexException(
                        "ISPNCacheValueExternalizer not registered");
            }
            @SuppressWarnings("rawtypes")
            Class valueClass = cache.getCacheConfiguration().getValueClass();
            @SuppressWarnings("rawtypes")
            ValueExternalizer valueExternalizer = cacheValueExternalizer.getValueExternalizer(valueClass);
            if (valueExternalizer == null) {
                // Not an VelnonexException, so the outer catch wraps it as "IError".
                throw new IOException("Externalization not implemented for " + valueClass.getName());
            }
            Object value;
            
            try {
                // Reads the whole value from the upload stream. Any read or format error is
                // reported as "Deserialization failed".
                value = valueExternalizer.readObject(new DataInputStream(upload.getInputStream()));
            } catch(Exception ex) {
                Tracer.warn(ex);
                throw new VelnonexException("Deserialization failed", ex);
            }

            // Overwrites any existing value under the key.
            cache.put(req.getCacheKey(), value);
           
        } catch (VelnonexException ex) {
            // Rethrown as is so that the specific messages above are not rewrapped as "IError".
            throw ex;
        } catch (Throwable ex) {
            Tracer.error("handleFileUpload()", ex);
            throw new VelnonexException("IError", ex);
        }
    }
  
}

/*
 * Reads or writes one cache entry through the cluster client, picked by the OperationType element
 * of the request ("get" or "put", case-insensitive). A get downloads the entry on a worker thread,
 * waits for it, parses the bytes as XML and adds that document to the response. A put streams the
 * Data element's text to the entry in the same way. The request element getters throw a distinct
 * error key when their element is empty.
 */
package com.velnonex.ibis.plugins.configuration.processors.diagrams;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.utils.io.MultipartDownloadThread;
import com.velnonex.ibis.configuration.utils.io.MultipartUploadThread;
import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cluster.ClusterClient;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;

public class CacheOperationProcessor extends AbstractISConfigurationProcessor {
  
  public static final String OPERATION_CACHE_OPERATION = "cacheOperation";
  
  @Override
  protected void doProcess() throws Exception {
    // Any other type, or a missing one, ends in an error; getOperationTypeName is called up to
    // twice, so the child element is read twice.
    if (getOperationTypeName().equalsIgnoreCase("get")) {
      getCacheOperationResponse();
    } else if (getOperationTypeName().equalsIgnoreCase("put")) {
      putCacheOperationResponse();
    } else {
      throw new VelnonexException("ISConfig.InvalidOperationType");
    }
  }
  
  
  @Override
  protected String getOperationName() {
    return OPERATION_CACHE_OPERATION;
  }
  
  private void getCacheOperationResponse() throws VelnonexException, IOException {
    // The cluster client is built from the login user plus the current user's client UID and
    // additional group, so cache access runs under that identity.
    ClusterClient cg = new ClusterClient(getIBISClient(),
        getLoginUserName(), CurrentUser.getClientUID(),
        CurrentUser.getUsedAdditionalUserGroup());
    MultipartDownloadThread thread = cg.downloadData(null, getCacheName(),
        CacheKey.cacheKey(getCacheKeyName()));
    
    // Starting and then joining at once makes the download synchronous. Any exception raised while
    // waiting becomes a VelnonexException.
    thread.start();
    try {
      thread.join();
    } catch (Exception ie) {
      throw new VelnonexException("Cache Get Operation error",  ie);
    }
    
    if (thread.exceptionOccured()) {
      // A plain RuntimeException with a cause is treated as a wrapper: only the cause's message is
      // passed on. Subclasses of RuntimeException and all other failures become an IOException.
      if (thread.getException().getCause() != null && thread
          .getException().getClass().equals(RuntimeException.class)) {
        throw new VelnonexException(
            thread.getException().getCause().getMessage());
      } else {
        throw new IOException(thread.getException());
      }
    }
    
    // The downloaded bytes are decoded as UTF-8 and then re-encoded as UTF-8 before they are
    // parsed as XML.
    InputStream outputStream = IOUtils.toInputStream(new String(thread.getInputData(), StandardCharsets.UTF_8),
        StandardCharsets.UTF_8);
      // The parsed document itself becomes the response content, so the entry must hold
      // well-formed XML.
      Document wfDocument = XmlUtil.getDocument(outputStream);
      getResponse().addResponseContent(wfDocument);
  }
  
  private void putCacheOperationResponse() throws VelnonexException, IOException {
    ClusterClient cp = new ClusterClient(getIBISClient(),
        getLoginUserName(), CurrentUser.getClientUID(),
        CurrentUser.getUsedAdditionalUserGroup());
    // The text is encoded with the platform default charset, while get decodes downloads as UTF-8.
    InputStream inputStream = IOUtils.toInputStream(getData(),
        Charset.defaultCharset());
    
    MultipartUploadThread thread = cp.uploadData(null, getCacheName(),
        CacheKey.cacheKey(getCacheKeyName()));
    // The stream has to be attached before start, since the upload thread reads from it once
    // running.
    thread.setInputStream(inputStream);
    
    thread.start();
    try {
      thread.join();
    } catch (Exception ie) {
      throw new VelnonexException("Cache put Operation error", ie);
    }
    
    // Maps errors the same way as the get path, so callers see the same error types for both
    // operations.
    if (thread.exceptionOccured()) {
      if (thread.getException().getCause() != null && thread
          .getException().getClass().equals(RuntimeException.class)) {
        throw new VelnonexException(
            thread.getException().getCause().getMessage());
      } else {
        throw new IOException(thread.getException());
      }
    }
  }
  
  String getOperationTypeName() throws VelnonexException {
    
    String operationType = getTextFromChildElement("OperationType");
    if (StringUtils.isEmpty(operationType)) {
      // An empty or absent OperationType element is rejected here, before any cluster call is
      // made.
      throw new VelnonexException("ISConfig.MissingOperationType");
    }
    return operationType;
  }
  
  String getCacheName() throws VelnonexException {
    String cacheName = getTextFromChildElement("CacheName");
    if (StringUtils.isEmpty(cacheName)) {
      throw new VelnonexException("ISConfig.MissingCacheName");
    }
    return cacheName;
  }
  
  String getCacheKeyName() throws VelnonexException {
    String cacheKeyName = getTextFromChildElement("CacheKeyName");
    if (StringUtils.isEmpty(cacheKeyName)) {
      throw new VelnonexException("ISConfig.MissingCacheKeyName");
    }
    return cacheKeyName;
  }
  
  /**
   * A put with empty Data is rejected, so it can never write an empty cache entry.
   */
  String getData() throws VelnonexException {
    String data = getTextFromChildElement("Data");
    if (StringUtils.isEmpty(data)) {
      throw new VelnonexException("ISConfig.MissingData");
    }
    return data;
  }
}

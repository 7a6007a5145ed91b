/*
 * Abstracts the module's data stream so that callers can read and replace it as a byte stream, a
 * dom4j document or an encoded string. It also offers change and empty checks and a flag for
 * namespace lookup. The nested factory chooses among file-based, cache-entry-based and
 * byte-array-based implementations.
 */
package com.velnonex.ibis.server.utils.assignments;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;

import org.dom4j.Document;

public interface DataStreamWrapper extends Serializable {

  public InputStream getInputStream() throws VelnonexException;

  public void setValueFromInputStream(InputStream inputStream) throws VelnonexException;
  
  public Document getDocumentValue() throws VelnonexException;
  
  public void setDocumentValue(Document document) throws VelnonexException;

  /**
   * Lets callers check for, and drop, a cached parsed document.
   */
  public boolean isDocumentValueCached();

  public void removeCachedDocumentValue();
  
  public void setEmptyValue() throws VelnonexException;

  public String getStringValue(String encoding) throws VelnonexException;
  
  public void setStringValue(String stringValue, String encoding) throws VelnonexException;

  /**
   * Checked by AssignmentHandler.adoptDataStreamDocumentNamespaces to skip copying namespaces a
   * second time.
   */
  public boolean isDocumentNamespacesAlreadyFetched();
  
  public Map<String, String> getDocumentNamespaces();

  public boolean isEmpty();

  public boolean isChanged();
  
  
  public static class DataStreamWrapperFactory {

    public static DataStreamWrapper createFileBasedInstance(String moduleInputFileName) {
      return new DataStreamWrapperImpl.FileBasedDataStreamWrapper(moduleInputFileName);
    }
    
    public static DataStreamWrapper createCacheEntryBasedInstance(String moduleInputFileName, String dataStreamOutputFileName, String wfThreadName, boolean isSynchronousExecMode) {
      return new DataStreamWrapperImpl.CacheEntryBasedDataStreamWrapper(moduleInputFileName, dataStreamOutputFileName, wfThreadName, isSynchronousExecMode);
    }
    
    /**
     * Wraps the given byte stream directly; unlike the other factory methods, it takes content
     * rather than file names.
     */
    public static DataStreamWrapper createInstance(ByteArrayInputStream inputDataStream) {
      return new DataStreamWrapperImpl.ByteArrayBasedDataStreamWrapper(inputDataStream);
    }
    
    public static DataStreamWrapper createEmptyInstance() {
      // Backed by a zero-length array, giving a wrapper with no content.
      return new DataStreamWrapperImpl.ByteArrayBasedDataStreamWrapper(new byte[0]);
    }

  }

}

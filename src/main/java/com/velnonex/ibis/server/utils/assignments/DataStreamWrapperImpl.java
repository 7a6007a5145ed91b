/*
 * Holds one data stream value in up to three forms: a parsed dom4j Document, a decoded String with
 * its encoding, and the raw bytes of a backing source that each subclass supplies through
 * readFromSource, writeToSource and isSourceEmpty. Every setter first drops both cached forms
 * through clearAndSetChanged and then writes the new bytes through writeToSource, so the source
 * always holds the latest value and only the newly set form stays cached. The Document and String
 * getters try the cached forms before rereading the source, and they cache whatever they parse or
 * decode. The nested subclasses back the source with a file, a pair of execution cache entries, or
 * an in-memory byte array.
 */
package com.velnonex.ibis.server.utils.assignments;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.ValidXMLCharsFilterReader;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;

public abstract class DataStreamWrapperImpl implements DataStreamWrapper
{
  private static final long serialVersionUID = 1L;
  private static final IBISTracer Tracer = IBISTracer.getTracer(DataStreamWrapperImpl.class);

  //local data storage
  protected Document documentValue = null;
  /**
   * True only between a getDocumentNamespaces call and the next parse in getDocumentValue.
   */
  private boolean documentNamespacesAlreadyFetched = false;
  /**
   * Prefix-to-URI map copied from the last parse; it stays null until a document is parsed, and
   * clearAndSetChanged does not reset it.
   */
  private Map<String, String> documentNamespaces;
  protected String stringValue = null;
  /**
   * Charset used to turn stringValue back into bytes; it is set together with stringValue and is
   * never left null while stringValue is set.
   */
  protected String stringValueEncoding = null;

  // whether the value has been changed
  protected boolean changed = false;

  @Override
  public final void setValueFromInputStream(final InputStream value) throws VelnonexException
  {
    // Clearing first makes later reads reach the new source content instead of a stale cached
    // Document or String.
    clearAndSetChanged();
    writeToSource(value);
  }

  protected abstract void writeToSource(final InputStream value) throws VelnonexException;

  @Override
  public final InputStream getInputStream() throws VelnonexException
  {
    // A cached Document is not consulted here, because setDocumentValue has already written its
    // serialized bytes to the source.
    if (stringValue != null)
    {
      return getInputStreamFromStringValue();
    }
    else
    {
      return readFromSource();
    }
  }

  protected abstract InputStream readFromSource() throws VelnonexException;

  protected final InputStream getInputStreamFromDocumentValue() throws VelnonexException
  {
    if (documentValue != null)
    {
      return XmlUtil.documentToInputStream(documentValue);
    }
    else
    {
      throw new VelnonexException("value null");
    }
  }

  protected final InputStream getInputStreamFromStringValue() throws VelnonexException
  {
    if (stringValue != null)
    {
      return IOUtils.toInputStream(stringValue, stringValueEncoding);
    }
    else
    {
      throw new VelnonexException("value null");
    }
  }

  @Override
  public boolean isDocumentValueCached()
  {
    return (documentValue != null);
  }

  @Override
  public void removeCachedDocumentValue()
  {
    documentValue = null;
  }

  @Override
  public Document getDocumentValue() throws VelnonexException
  {
    if (documentValue != null)
    {
      return documentValue;
    }
    // The cached string is parsed directly, so the source is not read again.
    if (stringValue != null)
    {
      final NamespaceAware na = new NamespaceAware();
      try
      {
        na.parse(new StringReader(stringValue));
        documentNamespaces = new HashMap<String, String>(na.getNamespacesByPrefix());
        // Resetting the flag tells callers that the namespaces belong to a freshly parsed
        // document.
        documentNamespacesAlreadyFetched = false;
        documentValue = na.getDocument();
        return documentValue;
      }
      catch (final RuntimeException e)
      {
        throw new VelnonexException("VariableMappingErrorParsingInputDataStreamAsXML", e);
      }
    }

    // parse the data stream of the source into a Document
    final InputStream inputStream = getInputStream();
    // Both caches are null at this point, so getInputStream has delegated to readFromSource, and a
    // source that returns null ends in the exception below.
    if (inputStream != null)
    {
      final NamespaceAware na = new NamespaceAware();
      try
      {
        na.parse(inputStream);
        documentNamespaces = new HashMap<String, String>(na.getNamespacesByPrefix());
        documentNamespacesAlreadyFetched = false;
        documentValue = na.getDocument();
        return documentValue;
      }
      catch (final RuntimeException e)
      {
        throw new VelnonexException("VariableMappingErrorParsingInputDataStreamAsXML", e);
      }
      finally
      {
        // The source stream is closed whether parsing succeeds or fails.
        IBISPluginStreamUtils.close(inputStream);
      }
    }
    else
    {
      throw new VelnonexException("no datastream value available");
    }
  }

  @Override
  public void setDocumentValue(final Document value) throws VelnonexException
  {
    if (value == null) {
      // a null document value converts to an empty inputstream
      setEmptyValue();
    }
    else
    {
      // The caches are cleared before the document is stored; clearing afterwards would drop the
      // new value.
      clearAndSetChanged();
      this.documentValue = value;
      // The document is serialized to bytes so that the source holds the same content as the
      // cached Document.
      writeToSource(getInputStreamFromDocumentValue());
    }
  }

  @Override
  public void setEmptyValue() throws VelnonexException
  {
    // convert to an empty input stream
    clearAndSetChanged();
    // From now on isEmpty asks the source, because both caches are null.
    writeToSource(new ByteArrayInputStream(new byte[0]));
  }

  @Override
  public String getStringValue(final String encoding) throws VelnonexException
  {
    // A null encoding means UTF-8, for example getStringValue(null) decodes the source bytes as
    // UTF-8.
    String encodingToUse = encoding != null ? encoding : ("UTF-8");
    if (stringValue != null)
    {
      // we already have the string value
      if (!encodingToUse.equals(stringValueEncoding))
      {
        // requested encoding does not match encoding of already stored value -> only warn
        Tracer.warn("getStringValue: given encoding '" + encodingToUse
            + "' does not match encoding of already stored string, ignoring it");
      }
      // The stored string is returned as it is and is never decoded again in the requested
      // encoding.
      return stringValue;
    }

    if (documentValue != null)
    {
      // generate string value from document
      stringValue = XmlUtil.serialize(documentValue);
      // The charset comes from the XML declaration, so encoding="ISO-8859-1" yields ISO-8859-1;
      // without a declaration it falls back to UTF-8, and the requested encoding is ignored.
      String docEncoding = documentValue.getDocument().getXMLEncoding();
      if (StringUtil.isNotSet(docEncoding))
      {
        docEncoding = "UTF-8";
      }
      stringValueEncoding = docEncoding;
      if (!encodingToUse.equals(stringValueEncoding))
      {
        // requested encoding does not match encoding of already stored value -> only warn
        Tracer.warn("getStringValue: given encoding '" + encodingToUse
            + "' does not match encoding of already stored document, ignoring it");
      }
      return stringValue;
    }

    // read the string value from the data stream of the source
    final InputStream inputStream = getInputStream();
    if (inputStream != null)
    {
      InputStreamReader inputStreamReader = null;
      try
      {
        // read from the input stream using the requested encoding
        inputStreamReader = new InputStreamReader(inputStream, encodingToUse);
        // filter out characters that are not valid in XML
        stringValue = IOUtils.toString(new ValidXMLCharsFilterReader(inputStreamReader));
        // Later calls with a different encoding get this same string back, with only a warning.
        stringValueEncoding = encodingToUse;
        return stringValue;
      }
      catch (final IOException e)
      {
        Tracer.error("getStringValue: error reading from inputstream (using encoding '" + encodingToUse + "'):", e);
        // An unsupported charset name also ends up here, because InputStreamReader raises
        // UnsupportedEncodingException, which is an IOException.
        throw new VelnonexException("VariableMappingInputDataStreamEncodingError", e, encodingToUse);
      }
      finally
      {
        // Closing the reader also closes the underlying source stream.
        IBISPluginStreamUtils.close(inputStreamReader);
      }
    }
    else
    {
      throw new VelnonexException("no datastream value available");
    }
  }

  @Override
  public void setStringValue(final String value, final String encoding) throws VelnonexException
  {
    if (value == null) {
      // a null string value converts to an empty inputstream, the encoding is ignored
      setEmptyValue();
    }
    else
    {
      // The caches are cleared before the string is stored, for the same reason as in
      // setDocumentValue.
      clearAndSetChanged();
      this.stringValue = value;
      this.stringValueEncoding = encoding != null ? encoding : ("UTF-8");
      // The bytes are written in stringValueEncoding, so getStringValue with that same encoding
      // returns the same text.
      writeToSource(getInputStreamFromStringValue());
    }
  }

  /**
   * Only the changed flag is set here, and nothing in this class sets it back to false; the
   * namespace map and its flag are left as they are.
   */
  protected void clearAndSetChanged()
  {
    // reset other memory based data
    this.documentValue = null;
    this.stringValue = null;
    this.stringValueEncoding = null;
    this.changed = true;
  }

  @Override
  public boolean isDocumentNamespacesAlreadyFetched()
  {
    // set by getDocumentNamespaces(), reset whenever a document is parsed
    return documentNamespacesAlreadyFetched;
  }

  @Override
  public Map<String, String> getDocumentNamespaces()
  {
    // The flag is set even when no document has been parsed, and the caller then gets an immutable
    // empty map.
    documentNamespacesAlreadyFetched = true;
    // The map is the instance's own map, not a copy, so changes made by a caller stay visible
    // here.
    return documentNamespaces == null ? Collections.<String, String> emptyMap() : documentNamespaces;
  }

  @Override
  public boolean isEmpty()
  {
    if (documentValue != null)
    {
      // A document that has no root element counts as empty.
      return documentValue.getRootElement() == null;
    }
    if (stringValue != null)
    {
      return stringValue.isEmpty();
    }

    // For other memory representations we ask the source
    return isSourceEmpty();
  }

  protected abstract boolean isSourceEmpty();

  @Override
  public boolean isChanged()
  {
    return changed;
  }

  /**
   * Reads and writes the value in the file at fileName.
   */
  public static class FileBasedDataStreamWrapper extends DataStreamWrapperImpl
  {
    private static final long serialVersionUID = 1L;
    private final String fileName;

    public FileBasedDataStreamWrapper(final String fileName)
    {
      this.fileName = fileName;
    }
    @Override
    public InputStream readFromSource() throws VelnonexException
    {
      InputStream inputStream;
      try
      {
        // Each call opens a new stream, which the caller has to close.
        inputStream = new FileInputStream(fileName);
        return inputStream;
      }
      catch (final IOException e)
      {
        // Any IOException when opening the file is reported as file not found.
        throw new VelnonexException("DataStream file '" + fileName + "' not found", e);
      }
    }

    @Override
    protected void writeToSource(final InputStream value) throws VelnonexException
    {
      OutputStream outputStream = null;
      try
      {
        // overwrite existing file
        outputStream = new FileOutputStream(fileName);
        // The file was already truncated when the stream opened, so a copy that fails leaves it
        // partly written.
        IBISPluginStreamUtils.readStream(value, outputStream);
      }
      catch (final Exception ex)
      {
        throw new VelnonexException("error writing to file '" + fileName + "'", ex);
      }
      finally
      {
        IOUtils.closeQuietly(outputStream);
      }
    }

    @Override
    protected boolean isSourceEmpty()
    {
      File inputFile = new File(fileName);
      // A missing path, a directory or a zero-length file all count as empty.
      return !inputFile.exists() || !inputFile.isFile() || inputFile.length() == 0;
    }

    public String getFileName()
    {
      return fileName;
    }
  }

  /**
   * Reads from cacheKey until the first successful write, and from then on reads from
   * outputCacheKey.
   */
  public static class CacheEntryBasedDataStreamWrapper extends DataStreamWrapperImpl
  {
    private static final long serialVersionUID = 1L;
    private final String cacheKey;
    private final String outputCacheKey;
    /**
     * Set only after a complete write, and it decides which key readFromSource and isSourceEmpty
     * use.
     */
    private boolean outputCacheKeyWritten;
    private final String wfThreadName;
    private final boolean isSynchronousExecMode;

    /**
     * @param cacheKey
     *          a cache key used for reading from.
     * @param outputCacheKey
     *          a cache key used for writing to, possibly the same as cache key.
     * @param wfThreadName
     *          the name of the workflow thread, passed on when writing.
     * @param isSynchronousExecMode
     *          whether the workflow is executed synchronously.
     */
    public CacheEntryBasedDataStreamWrapper(final String cacheKey, final String outputCacheKey, final String wfThreadName,
        final boolean isSynchronousExecMode)
    {
      this.cacheKey = cacheKey;
      this.outputCacheKey = outputCacheKey;
      this.wfThreadName = wfThreadName;
      this.isSynchronousExecMode = isSynchronousExecMode;
    }

    @Override
    public InputStream readFromSource() throws VelnonexException
    {
      InputStream inputStream;
      // With cacheKey "in" and outputCacheKey "out", reads use "in" until a setter has run and use
      // "out" afterwards.
      String cacheKeyToUse = outputCacheKeyWritten ? outputCacheKey : cacheKey;
      try
      {
        // read from the output cache entry once it has been written
        inputStream = IBISCore.getAACExecutionDataFacade().getWFExecutionInputStream(cacheKeyToUse);
        return inputStream;
      }
      catch (final IOException e)
      {
        throw new VelnonexException("DataStream cache entry '" + cacheKeyToUse + "' not found", e);
      }
    }

    @Override
    protected void writeToSource(final InputStream value) throws VelnonexException
    {
      OutputStream outputStream = null;
      try
      {
        // always write to the output cache entry
        outputStream = IBISCore.getAACExecutionDataFacade().getWFExecutionOutputStream(outputCacheKey, wfThreadName,
            isSynchronousExecMode);
        IBISPluginStreamUtils.readStream(value, outputStream);
        // The flag is set only after the copy finishes, so a failed write keeps reads on the
        // previous key.
        outputCacheKeyWritten = true;
      }
      catch (final Exception ex)
      {
        throw new VelnonexException("error writing to cache entry '" + outputCacheKey + "'", ex);
      }
      finally
      {
        IOUtils.closeQuietly(outputStream);
      }
    }

    @Override
    protected boolean isSourceEmpty()
    {
      String cacheKeyToUse = outputCacheKeyWritten ? outputCacheKey : cacheKey;
      long size = 0;
      try
      {
        size = IBISCore.getAACExecutionDataFacade().getWFExecutionStreamSize(cacheKeyToUse);
      }
      catch (IOException e)
      {
        // A failed size lookup is only logged, size stays 0, and the source then counts as empty.
        Tracer.warn("isSourceEmpty", e);
      }
      return size == 0;
    }

    public String getCacheKey()
    {
      return cacheKey;
    }
  }

  /**
   * Keeps the value in memory as a ByteArrayInputStream that is rewound before every read.
   */
  public static class ByteArrayBasedDataStreamWrapper extends DataStreamWrapperImpl
  {
    private static final long serialVersionUID = 1L;
    /**
     * Replaced by a new stream on each write, and null only when the second constructor was given
     * null.
     */
    private ByteArrayInputStream inputDataStream;

    public ByteArrayBasedDataStreamWrapper(final byte[] inputData)
    {
      inputDataStream = new ByteArrayInputStream(inputData);
    }

    public ByteArrayBasedDataStreamWrapper(final ByteArrayInputStream inputDataStream)
    {
      this.inputDataStream = inputDataStream;
    }

    @Override
    public InputStream readFromSource() throws VelnonexException
    {
      if (inputDataStream != null)
      {
        // we must reset as otherwise it cannot be reread (leads to stream with length == 0)
        inputDataStream.reset();
      }
      // A null stream makes getDocumentValue and getStringValue throw "no datastream value
      // available".
      return inputDataStream;
    }

    @Override
    protected void writeToSource(final InputStream value) throws VelnonexException
    {
      ByteArrayOutputStream outputStream = null;
      try
      {
        outputStream = new ByteArrayOutputStream();
        IBISPluginStreamUtils.readStream(value, outputStream);
        // The new stream's mark is at offset 0, so reset() rewinds it to the start of the written
        // bytes.
        inputDataStream = new ByteArrayInputStream(outputStream.toByteArray());
      }
      catch (final Exception ex)
      {
        throw new VelnonexException("error while writing to byte array", ex);
      }
      finally
      {
        IOUtils.closeQuietly(outputStream);
      }
    }

    @Override
    protected boolean isSourceEmpty()
    {
      if (inputDataStream == null)
      {
        return true;
      }
      // Rewinding first keeps an earlier read from making the stream look empty.
      inputDataStream.reset();
      return inputDataStream.available() == 0;
    }
  }
}

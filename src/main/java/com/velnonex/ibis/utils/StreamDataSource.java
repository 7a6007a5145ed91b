/*
 * Exposes a file, a byte array or a fully read input stream as a read-only javax.activation
 * DataSource. The file variant opens a new buffered stream on every getInputStream call. The byte
 * variants wrap the held array instead. The content type is application/octet-stream unless
 * setMimeType replaces it.
 */
package com.velnonex.ibis.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.activation.MimeType;

public class StreamDataSource implements DataSource {
  
  private MimeType mimeType = null;
  
  private byte[] data;
  private File file;
  private String name = "";

  protected StreamDataSource() {
    try {
      mimeType = new MimeType("application/octet-stream");
    }
    catch (Exception ex) {
      // ignored, the default MIME type stays unset
    }
  }
  
  public StreamDataSource(File file) {
    this();
    
    this.file = file;
    name = file.getName();
  }
  
  public StreamDataSource(byte[] data) {
    this();
    this.data = data;
  }

  /**
   * The whole stream is read into memory during construction. A read failure is rethrown
   * unchecked, and the name stays empty.
   */
  public StreamDataSource(InputStream stream) {
    this();
    try {
      data = IBISUtilsHandler.readStream(stream).toByteArray();
    }
    catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }
  
  public void setMimeType(MimeType type) {
    // A null type is ignored, so the previous MIME type is kept.
    if (type == null) {
      return;
    }
    mimeType = type;
  }
  
  @Override
  public InputStream getInputStream() {
    if (file != null) {
      try {
        return new BufferedInputStream(new FileInputStream(file), 32768);
      }
      catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }
    else if (data != null) {
      return new FastByteArrayInputStream(data);
    }
    
    // This is reached only when neither a file nor data was set.
    return null;
  }

  @Override
  public OutputStream getOutputStream() {
    return null;
  }

  @Override
  public String getContentType() {
    return mimeType.toString();
  }

  @Override
  public String getName() {
    return name;
  }

}

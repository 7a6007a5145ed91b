/*
 * Multipart body part that streams an InputStream's content, under a given file name and content
 * type, into the request output. It reports the length as unknown and the transfer encoding as
 * binary.
 */
package com.velnonex.ibis.plugins.rest.caller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.AbstractContentBody;

public class RESTStreamBody extends AbstractContentBody
{
  private final String fileName;
  private final InputStream input;
  
  public RESTStreamBody(InputStream inputStream,  String fileName,
                        ContentType contentType)
  {
    super(contentType);
    this.input = inputStream;
    this.fileName = fileName;
  }
  
  @Override
  public String getFilename()
  {
    return fileName;
  }

  @Override
  public void writeTo(final OutputStream outputStream) throws IOException
  {
    IOUtils.copy(input, outputStream);
    // The stream is read to its end and then closed, so this part can be written only once.
    IOUtils.closeQuietly(input);
  }

  @Override
  public String getTransferEncoding()
  {
    return "binary";
  }

  @Override
  public long getContentLength()
  {
    // The total stream length is not known in advance.
    return -1;
  }
}

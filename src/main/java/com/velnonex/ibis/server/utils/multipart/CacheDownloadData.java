/*
 * Holds a download payload as a stream, its byte length and a key name. The values come either
 * from a FastByteArrayOutputStream or are given directly. None of the fields change after
 * construction.
 */
package com.velnonex.ibis.server.utils.multipart;

import com.velnonex.ibis.utils.FastByteArrayOutputStream;

import java.io.InputStream;

public class CacheDownloadData implements DownloadData
{

   private final InputStream inputStream;
   private final long inputStreamLength;
   private final String keyName;

   public CacheDownloadData(FastByteArrayOutputStream baos)
   {
      // A missing key name becomes the empty string, never null.
      this(baos, "");
   }

   public CacheDownloadData(FastByteArrayOutputStream baos, String keyName)
   {
      // The stream and its length are both taken from the buffer here, so the length is the
      // buffer's size at construction time.
      this(baos.getInputStream(), baos.getSize(), keyName);
   }

   public CacheDownloadData(InputStream inputStream, long inputStreamLength)
   {
      this(inputStream, inputStreamLength, "");
   }

   public CacheDownloadData(InputStream inputStream, long inputStreamLength, String keyName)
   {
      this.inputStream = inputStream;
      this.inputStreamLength = inputStreamLength;
      this.keyName = keyName;
   }

   @Override
   public InputStream getInputStream()
   {
      return inputStream;
   }

   @Override
   public long getInputStreamLength()
   {
      return inputStreamLength;
   }

   @Override
   public String getKeyName()
   {
      return keyName;
   }

   @Override
   public String toString()
   {
      // Reports only whether a stream is present, not its content, e.g. "{CacheDownloadData}:
      // stream=true, length=42, key=".
      StringBuilder builder = new StringBuilder("{CacheDownloadData}: ");

      builder.append("stream=");
      builder.append(getInputStream() != null);
      builder.append(", length=");
      builder.append(getInputStreamLength());
      builder.append(", key=");
      builder.append(getKeyName());

      return builder.toString();
   }
}

/*
 * Copies byte arrays to and from a stream as raw bytes, with no length prefix.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.utils.IBISUtilsHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

public class ByteArrayExternalizer implements ValueExternalizer<byte[]>
{

  @Override
  public Integer getId()
  {
    // ISPNCacheValueExternalizer special-cases 343: it writes and reads byte arrays itself with a
    // length prefix, so it never calls writeObject or readObject here.
    return 343;
  }

  @Override
  public Set<Class<?>> getTypeClasses()
  {
    return Collections.<Class<?>> singleton(byte[].class);
  }

  @Override
  public void writeObject(DataOutputStream outputStream, byte[] object) throws IOException
  {
    outputStream.write(object);
  }

  @Override
  public byte[] readObject(DataInputStream inputStream) throws IOException
  {
    return IBISUtilsHandler.readStream(inputStream).toByteArray();
  }

}

/*
 * Stores an ETag as the UTF-8 bytes of its tag text and rebuilds it with ETag.eTag.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.server.task.ETag;
import com.velnonex.ibis.utils.IBISUtilsHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

public class ETagExternalizer implements ValueExternalizer<ETag>
{

  @Override
  public Integer getId()
  {
    return 369;
  }

  @Override
  public Set<Class<?>> getTypeClasses()
  {
    return Collections.<Class<?>> singleton(ETag.class);
  }

  @Override
  public void writeObject(DataOutputStream outputStream, ETag object) throws IOException
  {
    // Only the text is written, with no length or marker. The reader therefore treats everything
    // it gets from the stream as the tag.
    outputStream.write(object.getETag().getBytes("UTF-8"));
  }

  @Override
  public ETag readObject(DataInputStream inputStream) throws IOException
  {
    // The bytes are decoded with the same UTF-8 charset used for writing, so non-ASCII tags
    // round-trip.
    return ETag.eTag(IBISUtilsHandler.readStream(inputStream).toString("UTF-8"));
  }
}

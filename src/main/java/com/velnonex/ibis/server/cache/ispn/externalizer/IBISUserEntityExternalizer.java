/*
 * Stores IBISUserEntity values. The entity writes itself with writeTo, and reading fills a new
 * empty entity through fromXMLStream, so both methods must share a format.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.utils.IBISUserEntity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

/**
 * Externizes an {@link IBISUserEntity}
 */
@SuppressWarnings("hiding")
public class IBISUserEntityExternalizer implements ValueExternalizer<IBISUserEntity>
{

  @Override
  public Set<Class<?>> getTypeClasses()
  {
    return Collections.<Class<?>> singleton(IBISUserEntity.class);
  }

  @Override
  public Integer getId()
  {
    return 352;
  }

  @Override
  public void writeObject(DataOutputStream output, IBISUserEntity object) throws IOException
  {
    object.writeTo(output);
  }

  @Override
  public IBISUserEntity readObject(DataInputStream input) throws IOException
  {
    // The entity is created empty and then populated from the stream.
    IBISUserEntity userEntity = new IBISUserEntity();
    userEntity.fromXMLStream(input);
    return userEntity;
  }

}

/*
 * Writes an Integer as four bytes with DataOutputStream.writeInt and reads them back with readInt.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

public class IntegerExternalizer implements ValueExternalizer<Integer>
{

  @Override
  public Integer getId()
  {
    return 341;
  }

  @Override
  public Set<Class<?>> getTypeClasses()
  {
    return Collections.<Class<?>> singleton(Integer.class);
  }

  @Override
  public void writeObject(DataOutputStream outputStream, Integer object) throws IOException
  {
    // A null Integer throws NullPointerException when intValue is called.
    outputStream.writeInt(object.intValue());
  }

  @Override
  public Integer readObject(DataInputStream inputStream) throws IOException
  {
    return inputStream.readInt();
  }

}

/*
 * Hands ConnectionData serialization to the class itself. writeTo produces the bytes and the
 * static read parses them.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.server.connectionController.ConnectionData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

public class ConnectionDataExternalizer implements ValueExternalizer<ConnectionData>
{

  @Override
  public Set<Class<?>> getTypeClasses()
  {
    return Collections.<Class<?>> singleton(ConnectionData.class);
  }

  @Override
  public Integer getId()
  {
    return 372;
  }

  @Override
  public void writeObject(DataOutputStream output, ConnectionData object) throws IOException
  {
    // The byte format is defined by ConnectionData. writeTo and read must stay symmetric, or
    // cached entries cannot be read back.
    object.writeTo(output);
  }

  @Override
  public ConnectionData readObject(DataInputStream input) throws IOException
  {
    return ConnectionData.read(input);
  }

}

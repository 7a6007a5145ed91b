/*
 * Stores Infinispan's JGroupsAddress by writing the wrapped JGroups address with JGroups' own Util
 * helpers. Reading rebuilds the address and wraps it again.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.infinispan.remoting.transport.jgroups.JGroupsAddress;
import org.jgroups.util.Util;

/**
 * custom externalizer for JGroupsAddress
 * 
 *
 */
public class JGroupsAddressExternalizer implements ValueExternalizer<JGroupsAddress>
{

  @Override
  public Integer getId()
  {
    return 365;
  }

  @Override
  public Set<Class<?>> getTypeClasses()
  {
    return Collections.<Class<?>> singleton(JGroupsAddress.class);
  }

  @Override
  public void writeObject(DataOutputStream outputStream, JGroupsAddress object) throws IOException
  {
    try
    {
      // Only the inner JGroups address is stored. The Infinispan wrapper is rebuilt around it in
      // readObject.
      Util.writeAddress(object.getJGroupsAddress(), outputStream);
    }
    catch (Exception e)
    {
      // Util.writeAddress and readAddress may throw more than IOException, so any exception is
      // wrapped to fit this method's signature.
      throw new IOException(e);
    }
  }

  @Override
  public JGroupsAddress readObject(DataInputStream inputStream) throws IOException
  {
    try
    {
      return new JGroupsAddress(Util.readAddress(inputStream));
    }
    catch (Exception e)
    {
      // Any parsing exception is wrapped in an IOException with the original as its cause.
      throw new IOException(e);
    }
  }

}

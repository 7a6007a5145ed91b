/*
 * Converts an Infinispan JGroupsTopologyAwareAddress to and from bytes by writing only its wrapped
 * JGroups address with the JGroups Util helpers and rewrapping it on read.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.infinispan.remoting.transport.jgroups.JGroupsTopologyAwareAddress;
import org.jgroups.util.ExtendedUUID;
import org.jgroups.util.Util;

public class JGroupsTopologyAwareAddressExternalizer implements ValueExternalizer<JGroupsTopologyAwareAddress> {

  @Override
  public Integer getId() {
    return 373;
  }

  @Override
  public Set<Class<?>> getTypeClasses() {
    return Collections.<Class<?>>singleton(JGroupsTopologyAwareAddress.class);
  }

  @Override
  public void writeObject(DataOutputStream outputStream, JGroupsTopologyAwareAddress object) throws IOException {
    try {
      // Any exception from the JGroups writer is wrapped in an IOException, the only checked type
      // the interface allows.
      Util.writeAddress(object.getJGroupsAddress(), outputStream);
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  @Override
  public JGroupsTopologyAwareAddress  readObject(DataInputStream inputStream) throws IOException {
    try {
      // The address read back is cast to ExtendedUUID; any other address type fails with
      // ClassCastException, which the catch also turns into an IOException.
      return new JGroupsTopologyAwareAddress((ExtendedUUID)Util.readAddress(inputStream));
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

}

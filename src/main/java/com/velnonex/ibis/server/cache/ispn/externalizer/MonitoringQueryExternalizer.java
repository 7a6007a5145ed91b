/*
 * Hands MonitoringQuery serialization to the query itself on write and to
 * MonitoringQuery.Factory.createFromXMLInputStream on read.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.server.data.MonitoringQuery;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

public class MonitoringQueryExternalizer implements ValueExternalizer<MonitoringQuery> {

  @Override
  public void writeObject(DataOutputStream output, MonitoringQuery object) throws IOException {
    object.writeTo(output);
  }

  @Override
  public MonitoringQuery readObject(DataInputStream input) throws IOException {
    // The factory must accept exactly the bytes MonitoringQuery.writeTo produced, so changing
    // either side changes the stored format for both.
    return MonitoringQuery.Factory.createFromXMLInputStream(input);
  }

  @Override
  public Set<Class<?>> getTypeClasses() {
    return Collections.<Class<?>>singleton(MonitoringQuery.class);
  }

  @Override
  public Integer getId() {
    return 363;
  }
}

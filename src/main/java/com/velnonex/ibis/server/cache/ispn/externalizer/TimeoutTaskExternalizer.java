/*
 * Hands TimeoutTask serialization to the task, using writeTo on write and the constructor that
 * takes a DataInputStream on read.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.server.timeout.TimeoutTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

public class TimeoutTaskExternalizer implements ValueExternalizer<TimeoutTask> {

  @Override
  public Set<Class<?>> getTypeClasses() {
    return Collections.<Class<?>>singleton(TimeoutTask.class);
  }

  @Override
  public Integer getId() {
    return 362;
  }

  @Override
  public void writeObject(DataOutputStream output, TimeoutTask object) throws IOException {
    object.writeTo(output);
  }

  @Override
  public TimeoutTask readObject(DataInputStream input) throws IOException {
    // This constructor must read back exactly what writeTo wrote, so both sides change together
    // when the stored fields change.
    return new TimeoutTask(input);
  }

}

/*
 * Serializes a Tasklist with its own write method and rebuilds it by reading into a fresh
 * instance.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.server.task.Tasklist;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

public class TasklistExternalizer implements ValueExternalizer<Tasklist> {

  @Override
  public Set<Class<?>> getTypeClasses() {
    return Collections.<Class<?>>singleton(Tasklist.class);
  }

  @Override
  public Integer getId() {
    return 366;
  }

  @Override
  public void writeObject(DataOutputStream output, Tasklist object) throws IOException {
    object.write(output);
  }

  @Override
  public Tasklist readObject(DataInputStream input) throws IOException {
    // The empty Tasklist is filled in place by read; read and write must agree on field order,
    // since nothing else here marks the layout.
    Tasklist tasklist = new Tasklist();
    tasklist.read(input);
    return tasklist;
  }

}

/*
 * Serializes a Task with its own write method and rebuilds it by reading into a fresh Task.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.server.task.Task;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

public class TaskExternalizer implements ValueExternalizer<Task> {

  @Override
  public Set<Class<?>> getTypeClasses() {
    return Collections.<Class<?>>singleton(Task.class);
  }

  @Override
  public Integer getId() {
    return 351;
  }

  @Override
  public void writeObject(DataOutputStream output, Task object) throws IOException {
    object.write(output);
  }

  @Override
  public Task readObject(DataInputStream input) throws IOException {
    // A new empty Task is created first and then filled in place by read, which must mirror write.
    Task task = new Task();
    task.read(input);
    return task;
  }

}

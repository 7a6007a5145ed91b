/*
 * Uses Java object serialization for QueueLogRequestData. Writing sends the whole object graph
 * through an ObjectOutputStream, and reading brings it back through a
 * TypeCheckingObjectInputStream given QueueLogRequestData.class.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.configuration.utils.TypeCheckingObjectInputStream;
import com.velnonex.ibis.server.log.QueueLogRequestData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Set;

public class QueueLogRequestDataExternalizer implements ValueExternalizer<QueueLogRequestData> {

  @Override
  public Integer getId() {
    return 371;
  }

  @Override
  public Set<Class<?>> getTypeClasses() {
    return Collections.<Class<?>>singleton(QueueLogRequestData.class);
  }

  @Override
  public void writeObject(DataOutputStream outputStream, QueueLogRequestData object) throws IOException {
    ObjectOutputStream out = new ObjectOutputStream(outputStream);
    out.writeObject(object);
    // Closing flushes the serialized bytes into outputStream and also closes outputStream itself.
    out.close();
  }

  @Override
  public QueueLogRequestData readObject(DataInputStream inputStream) throws IOException {
    Object object = null;
    try (ObjectInputStream in = new TypeCheckingObjectInputStream(inputStream, QueueLogRequestData.class)) {
      // Leaving the try block closes the object stream and, through it, inputStream.
      object = in.readObject();
    } catch (ClassNotFoundException ex) {
      throw new IOException("Class of a serialized object cannot be found.");
    }
    // If the object read is not a QueueLogRequestData, this cast throws ClassCastException.
    return (QueueLogRequestData)object;
  }

}

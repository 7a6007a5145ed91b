/*
 * Contract for a cache value codec: an id, the classes it handles, and matching write and read
 * methods over data streams.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;

public interface ValueExternalizer<T> {
  
  Integer getId();

  Set<Class<?>> getTypeClasses();

  void writeObject(DataOutputStream outputStream, T object) throws IOException;

  T readObject(DataInputStream inputStream) throws IOException;
  
}

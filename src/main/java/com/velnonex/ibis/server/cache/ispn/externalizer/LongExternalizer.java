/*
 * Stores a Long as the fixed eight bytes of DataOutputStream.writeLong and reads it back with
 * readLong.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

public class LongExternalizer implements ValueExternalizer<Long> {
  
  @Override
  public Integer getId() {
    return 344;
  }

  @Override
  public Set<Class<?>> getTypeClasses() {
    
    return Collections.<Class<?>>singleton(Long.class);
  }

  @Override
  public void writeObject(DataOutputStream outputStream, Long object) throws IOException {
    // Unboxing a null Long throws NullPointerException; 1L is written big-endian as seven zero
    // bytes followed by 01.
    outputStream.writeLong(object);
  }

  @Override
  public Long readObject(DataInputStream inputStream) throws IOException {
    return inputStream.readLong();
  }

}

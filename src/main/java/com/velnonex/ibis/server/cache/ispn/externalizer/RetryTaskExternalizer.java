/*
 * Hands RetryTaskCache serialization to the type itself, using writeTo on write and the
 * stream-reading constructor on read.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.server.retry.RetryTaskCache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

public class RetryTaskExternalizer implements ValueExternalizer<RetryTaskCache> {

  @Override
  public Set<Class<?>> getTypeClasses() {
    return Collections.<Class<?>>singleton(RetryTaskCache.class);
  }

  @Override
  public Integer getId() {
    return 367;
  }

  @Override
  public void writeObject(DataOutputStream output, RetryTaskCache object) throws IOException {
    object.writeTo(output);
  }

  @Override
  public RetryTaskCache readObject(DataInputStream input) throws IOException {
    // The constructor must read exactly the fields writeTo wrote, in the same order, so the two
    // must change together.
    return new RetryTaskCache(input);
  }

}

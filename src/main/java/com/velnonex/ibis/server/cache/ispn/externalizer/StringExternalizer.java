/*
 * Stores a String as its raw UTF-8 bytes and reads the whole stream back as UTF-8 text.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.utils.IBISUtilsHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

public class StringExternalizer implements ValueExternalizer<String> {

  @Override
  public Integer getId() {
    return 342;
  }

  @Override
  public Set<Class<?>> getTypeClasses() {
    return Collections.<Class<?>>singleton(String.class);
  }

  @Override
  public void writeObject(DataOutputStream outputStream, String object) throws IOException {
    // No length prefix is written: "héllo" becomes six bytes and an empty string writes none; a
    // null value throws NullPointerException.
    outputStream.write(object.getBytes("UTF-8"));
  }

  @Override
  public String readObject(DataInputStream inputStream) throws IOException {
    return IBISUtilsHandler.readStream(inputStream).toString("UTF-8");
  }

}

/*
 * Stores ProcessingData as the UTF-8 bytes of its persistToString text and rebuilds it by decoding
 * the stream and passing the string to the constructor.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.utils.IBISUtilsHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

public class ProcessingDataExternalizer implements ValueExternalizer<ProcessingData> {
  
  @Override
  public Set<Class<?>> getTypeClasses() {
    return Collections.<Class<?>>singleton(ProcessingData.class);
  }

  @Override
  public Integer getId() {
    return 353;
  }

  @Override
  public void writeObject(DataOutputStream output, ProcessingData pData) throws IOException {
    // No length prefix or terminator is written; the bytes are only the text, so a two-character
    // value such as "é1" takes three bytes.
    output.write(pData.persistToString().getBytes("UTF-8"));
  }

  @Override
  public ProcessingData readObject(DataInputStream input) throws IOException {
    return new ProcessingData(IBISUtilsHandler.readStream(input).toString("UTF-8"));
  }

}

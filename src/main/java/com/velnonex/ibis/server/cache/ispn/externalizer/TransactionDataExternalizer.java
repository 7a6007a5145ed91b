/*
 * Hands TransactionData serialization to the type: writeTo produces the bytes and the
 * DataInputStream constructor rebuilds the object.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.server.data.TransactionData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

public class TransactionDataExternalizer implements ValueExternalizer<TransactionData> {

  @Override
  public Set<Class<?>> getTypeClasses() {
    return Collections.<Class<?>>singleton(TransactionData.class);
  }

  @Override
  public Integer getId() {
    return 346;
  }

  @Override
  public void writeObject(DataOutputStream output, TransactionData object) throws IOException {
    object.writeTo(output);
  }

  @Override
  public TransactionData readObject(DataInputStream input) throws IOException {
    // Any change to the layout written by writeTo must be matched in this constructor, since it is
    // the only reader of those bytes here.
    return new TransactionData(input);
  }

}

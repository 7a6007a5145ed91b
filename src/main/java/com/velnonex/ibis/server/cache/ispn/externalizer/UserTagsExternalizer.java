/*
 * Hands IBISUserTags serialization to the type, using writeTo on write and the static
 * createFromXMLStream on read.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.utils.IBISUserTags;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

public class UserTagsExternalizer implements ValueExternalizer<IBISUserTags> {

  @Override
  public Set<Class<?>> getTypeClasses() {
    return Collections.<Class<?>>singleton(IBISUserTags.class);
  }

  @Override
  public Integer getId() {
    return 354;
  }

  @Override
  public void writeObject(DataOutputStream output, IBISUserTags object) throws IOException {
    object.writeTo(output);
  }

  @Override
  public IBISUserTags readObject(DataInputStream input) throws IOException {
    // createFromXMLStream must accept the bytes writeTo produced, so both methods share the stored
    // format and change together.
    return IBISUserTags.createFromXMLStream(input);
  }

}

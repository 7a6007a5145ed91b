/*
 * Hands StringStringMap serialization to the map's own writeTo and its static read method.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.utils.StringStringMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

public class StringStringMapExternalizer implements ValueExternalizer<StringStringMap> {

  @Override
  public Set<Class<?>> getTypeClasses() {
    return Collections.<Class<?>>singleton(StringStringMap.class);
  }

  @Override
  public Integer getId() {
    return 378;
  }

  @Override
  public void writeObject(DataOutputStream output, StringStringMap object) throws IOException {
    object.writeTo(output);
  }

  @Override
  public StringStringMap readObject(DataInputStream input) throws IOException {
    // StringStringMap.read must consume exactly the layout writeTo produced, so the two methods
    // define the stored format together and must change in step.
    return StringStringMap.read(input);
  }

}

/*
 * Round-trips PasswordManagerData through the object's own writeTo and fromXMLStream methods.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.server.data.PasswordManagerData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

public class PasswordManagerDataExternalizer implements ValueExternalizer<PasswordManagerData> {

  @Override
  public Integer getId() {
    return 379;
  }

  @Override
  public Set<Class<?>> getTypeClasses() {
    return Collections.<Class<?>>singleton(PasswordManagerData.class);
  }

  @Override
  public void writeObject(DataOutputStream outputStream, PasswordManagerData object) throws IOException {
    object.writeTo(outputStream);
  }

  @Override
  public PasswordManagerData readObject(DataInputStream inputStream) throws IOException {
    // Reading starts from an empty instance and fills it in place with fromXMLStream, which must
    // consume the format writeTo produced; the filled instance is returned.
    PasswordManagerData pmData = new PasswordManagerData();
    pmData.fromXMLStream(inputStream);
    return pmData;
  }

}

/*
 * Writes a Profile through its own writeTo and reads it back by parsing the stream into a dom4j
 * document and handing the root element to Profile.Factory.createFromElement.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.server.data.Profile;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.dom4j.Document;

public class ProfileExternalizer implements ValueExternalizer<Profile> {

  @Override
  public Set<Class<?>> getTypeClasses() {
    return Collections.<Class<?>>singleton(Profile.class);
  }

  @Override
  public Integer getId() {
    return 361;
  }

  @Override
  public void writeObject(DataOutputStream output, Profile object) throws IOException {
    object.writeTo(output);
  }

  @Override
  public Profile readObject(DataInputStream input) throws IOException {
    Document profileDoc;
    try {
      profileDoc = XmlUtil.getDocument(input);
    } catch (VelnonexException e) {
      // Only the underlying cause is attached, not the VelnonexException itself; if that cause is
      // null, the IOException carries none.
      throw new IOException("error parsing profile xml", e.getCause());
    }
    // Reached only after a successful parse; exceptions from createFromElement are not caught and
    // pass through unwrapped.
    return Profile.Factory.createFromElement(profileDoc.getRootElement());
  }

}

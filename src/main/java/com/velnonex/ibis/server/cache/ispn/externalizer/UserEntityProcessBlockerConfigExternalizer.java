/*
 * Writes a UserEntityProcessBlockerConfig through its own writeTo and reads it back by taking the
 * XML root element from the stream and passing it to the config's constructor.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.server.scheduler.processblocker.userentityblocker.UserEntityProcessBlockerConfig;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.dom4j.Element;

public class UserEntityProcessBlockerConfigExternalizer implements ValueExternalizer<UserEntityProcessBlockerConfig> {

  @Override
  public Set<Class<?>> getTypeClasses() {
    return Collections.<Class<?>>singleton(UserEntityProcessBlockerConfig.class);
  }

  @Override
  public Integer getId() {
    return 375;
  }

  @Override
  public void writeObject(DataOutputStream output, UserEntityProcessBlockerConfig object) throws IOException {
    object.writeTo(output);
  }

  @Override
  public UserEntityProcessBlockerConfig readObject(DataInputStream input) throws IOException {
    try {
      // The catch covers both the root-element read and the constructor, so a VelnonexException
      // from either becomes an IOException; other exceptions are not wrapped.
      Element rootElement = XmlUtil.getRootElement(input);
      return new UserEntityProcessBlockerConfig(rootElement);
    } catch (VelnonexException e) {
      // The whole VelnonexException is kept as the cause. The message uses the runtime class name,
      // so a subclass reports its own name.
      throw new IOException("Failed to unmarshal " + this.getClass().getSimpleName(), e);
    }
  }

}

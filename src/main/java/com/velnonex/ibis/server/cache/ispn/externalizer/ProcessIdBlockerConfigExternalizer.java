/*
 * Writes a ProcessIdBlockerConfig through its own writeTo and reads it back by taking the XML root
 * element from the stream and passing it to the config's constructor.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.server.scheduler.processblocker.processidblocker.ProcessIdBlockerConfig;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.dom4j.Element;

public class ProcessIdBlockerConfigExternalizer implements ValueExternalizer<ProcessIdBlockerConfig> {

  @Override
  public Set<Class<?>> getTypeClasses() {
    return Collections.<Class<?>>singleton(ProcessIdBlockerConfig.class);
  }

  @Override
  public Integer getId() {
    return 377;
  }

  @Override
  public void writeObject(DataOutputStream output, ProcessIdBlockerConfig object) throws IOException {
    object.writeTo(output);
  }

  @Override
  public ProcessIdBlockerConfig readObject(DataInputStream input) throws IOException {
    try {
      // Both the root-element read and the constructor sit inside the try, so a VelnonexException
      // from either becomes an IOException; other exceptions pass through unchanged.
      Element rootElement = XmlUtil.getRootElement(input);
      return new ProcessIdBlockerConfig(rootElement);
    } catch (VelnonexException e) {
      // The whole VelnonexException is kept as the cause. The message uses the runtime class name,
      // so a subclass reports its own name.
      throw new IOException("Failed to unmarshal " + this.getClass().getSimpleName(), e);
    }
  }

}

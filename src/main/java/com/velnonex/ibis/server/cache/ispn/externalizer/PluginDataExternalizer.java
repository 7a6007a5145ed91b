/*
 * Writes PluginData through its own writeTo and reads it back by parsing the stream into a dom4j
 * document, then building a PluginData from the root element.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.server.data.PluginData;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.dom4j.Document;

public class PluginDataExternalizer implements ValueExternalizer<PluginData> {

  @Override
  public Set<Class<?>> getTypeClasses() {
    return Collections.<Class<?>>singleton(PluginData.class);
  }

  @Override
  public Integer getId() {
    return 357;
  }

  @Override
  public void writeObject(DataOutputStream output, PluginData object) throws IOException {
    object.writeTo(output);
  }

  @Override
  public PluginData readObject(DataInputStream input) throws IOException {
    Document pluginDoc;
    try {
      pluginDoc = XmlUtil.getDocument(input);
    } catch (VelnonexException e) {
      // Only the underlying cause is attached, not the VelnonexException itself; if that cause is
      // null, the IOException carries none.
      throw new IOException("error parsing plugin xml", e.getCause());
    }
    // Exceptions from createFromPluginXMLElement are not caught here, so they pass through
    // unwrapped; a failed parse never reaches this line.
    return PluginData.createFromPluginXMLElement(pluginDoc.getRootElement());
  }

}

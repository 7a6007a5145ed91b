/*
 * Builds dom4j SAXReader instances for a commons-pool object pool. makeObject takes a base reader
 * from XMLProcessorUtil, sets parser features from JVM system properties, optionally installs an
 * entity resolver, and then sets text and DTD-declaration options. The properties are read again
 * on every makeObject call, so a changed property only affects readers created after the change.
 */
package com.velnonex.ibis.utils.xml;

import com.velnonex.ibis.utils.XMLProcessorUtil;

import java.io.StringReader;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SAXReaderPoolFactory extends BasePoolableObjectFactory {

  /**
   * @see org.apache.commons.pool.BasePoolableObjectFactory#makeObject()
   */
  @Override
  public Object makeObject() {
    SAXReader reader = XMLProcessorUtil.getSaxReader();
    disableEntityResolving(reader);

    // When DISABLE_EXTERNAL_ENTITY is unset or "true", every entity the parser asks this resolver
    // for is answered with an empty stream, so its content becomes empty text.
    if (getProperty("DISABLE_EXTERNAL_ENTITY", "true")) {
      reader.setEntityResolver((String publicId, String systemId) -> {
        System.err.println("SAXReaderPoolFactory.entityResolver");
        return new InputSource(new StringReader(""));
      });
    }

    reader.setMergeAdjacentText(true);
    reader.setStripWhitespaceText(false);
    reader.setIncludeExternalDTDDeclarations(false);
    reader.setIncludeInternalDTDDeclarations(false);

    return reader;
  }

  private void disableEntityResolving(SAXReader reader) {
    // The property value is inverted: the default "true" switches the load-external-dtd feature
    // off.
    setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
        !getProperty("DISABLE_EXTERNAL_DTD", "true"), reader);
    // DISABLE_DOCTYPE defaults to "false", so documents containing a DOCTYPE are accepted unless
    // the property is set to "true".
    setFeature("http://apache.org/xml/features/disallow-doctype-decl", getProperty("DISABLE_DOCTYPE", "false"),
        reader);
    setFeature("http://xml.org/sax/features/external-parameter-entities",
        !getProperty("DISABLE_EXTERNAL_ENTITY", "true"), reader);
    setFeature("http://xml.org/sax/features/external-general-entities", !getProperty("DISABLE_EXTERNAL_ENTITY", "true"),
        reader);
  }
  
  private boolean getProperty(String key, String defaultValue) {
    // Boolean.valueOf is true only for "true" in any letter case, so a value such as "yes" or "1"
    // reads as false.
    return Boolean.valueOf(System.getProperty(key, defaultValue));
  }
  
  private void setFeature(String featureKey, boolean featureValue, SAXReader reader) {
    try {
      reader.setFeature(featureKey, featureValue);
    } catch (SAXException e) {
      // unsupported features are deliberately ignored
    }
  }

}

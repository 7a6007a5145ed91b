/*
 * Drops StAX character events whose text is only whitespace, so indentation never reaches the
 * unmarshaller. Every other event passes.
 */
package com.velnonex.ibis.plugins.json.impl;

import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

class XmlStreamFilter implements StreamFilter {

  @Override
  public boolean accept(XMLStreamReader reader) {
    if (reader.getEventType() == XMLStreamConstants.CHARACTERS) {
      return !reader.getText().trim().isEmpty();
    }
    return true;
  }

}

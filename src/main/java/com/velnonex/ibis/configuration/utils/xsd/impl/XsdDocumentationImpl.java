/*
 * Wraps a documentation element of an annotation as a leaf bit of category DOCUMENTATION whose
 * text comes straight from the XML element.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocumentation;

import org.dom4j.Element;

/**
 * 
 * This class represents the documentation, 
 * that is attached to an annotation
 * 
 */
public class XsdDocumentationImpl extends XsdBitImpl implements XsdDocumentation
{
  public XsdDocumentationImpl(XsdBit parent, Element definition, XsdDocument schema)
  {
    super(parent, definition, schema);
  }

  public int getCategory()
  {
    return XsdBit.DOCUMENTATION;
  }

  /**
   * toString gives the trimmed text while getText returns it untrimmed, so the two can differ by
   * surrounding whitespace.
   */
  public String toString()
  {
    return _definition.getTextTrim();
  }

  public String getText()
  {
    return getXmlDefinition().getText();
  }

}

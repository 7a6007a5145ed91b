/*
 * Helpers for editing an XSD model: deciding whether an inner element can be copied out as a
 * top-level element, making that copy, and finding the composition of a complex type or of an
 * element whose type is complex. The check and the copy share the same two conditions: the element
 * is not a reference, and the schema has no top-level element of that name yet. Callers can run
 * the check first to avoid the IllegalArgumentException that the copy throws.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdComposition;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;

import org.dom4j.Element;

public class XsdEditUtil
{
  private static final IBISTracer Tracer = IBISTracer.getTracer(XsdEditUtil.class);

  /**
   * Returns false for a reference element, or when the element's schema already defines a
   * top-level element with the same name; otherwise returns true.
   */
  public static boolean canAddXsdElementCopyAsTopLevelElement(XsdElement xsdElement)
  {
    if(xsdElement.isReference())
    {
      return false;
    }

    XsdDocument xsdDocument = xsdElement.getSchema();
    if(xsdDocument.getDefinedBits().isElement(xsdElement.getName()))
    {
      return false;
    }

    return true;
  }

  public static XsdElementTopLevel addXsdElementCopyAsTopLevelElement(XsdElement xsdElement)
      throws IllegalArgumentException
  {
    if(xsdElement.isReference())
    {
      Tracer.error("addXsdElementCopyAsTopLevelElement() given xsdElement must not be a reference");
      throw new IllegalArgumentException("addXsdElementCopyAsTopLevelElement() given xsdElement must not be a reference");
    }

    XsdDocument xsdDocument = xsdElement.getSchema();
    if(xsdDocument.getDefinedBits().isElement(xsdElement.getName()))
    {
      throw new IllegalArgumentException("addXsdElementCopyAsTopLevelElement() a top level element with name '"
          + xsdElement.getName() + "' already exists");
    }

    // copy the XML element, to use it for the new top level element
    Element elementDeclaration = (Element) xsdElement.getXmlDefinition().clone();
    // XSD does not allow minOccurs and maxOccurs on a top-level element declaration, so they are
    // stripped from the clone; the inner element's own XML is left unchanged.
    XmlUtil.removeAttribute(elementDeclaration, "minOccurs");
    XmlUtil.removeAttribute(elementDeclaration, "maxOccurs");
    XsdElementTopLevel xsdElementTopLevel = XsdHelper.createElementTopLevel(elementDeclaration, xsdDocument);
    // Registering the new element in the defined bits means a later check with the same name
    // returns false.
    xsdDocument.getDefinedBits().addElement(xsdElementTopLevel);
    return xsdElementTopLevel;
  }

  /**
   * @param xsdBitWithXsdComposition is either an XsdElement of type XsdComplexType, or an XsdComplexType itself
   * @return an XsdComposition, or NULL, if no composition was found.
   */
  public static XsdComposition getXsdComposition(XsdBit xsdBitWithXsdComposition)
  {
    // category 5: complex type
    if(xsdBitWithXsdComposition.getCategory() == XsdBit.COMPLEX_TYPE)
    {
      return ((XsdComplexType) xsdBitWithXsdComposition).getComposition();
    }
    // category 1: element
    else if(xsdBitWithXsdComposition.getCategory() == XsdBit.ELEMENT_NODE)
    {
      // An element whose type is not an XsdComplexType falls through to null, as does a bit of any
      // other category.
      XsdType type = ((XsdElement) xsdBitWithXsdComposition).getType();
      if(type instanceof XsdComplexType)
      {
        return ((XsdComplexType) type).getComposition();
      }
    }
    return null;
  }
}

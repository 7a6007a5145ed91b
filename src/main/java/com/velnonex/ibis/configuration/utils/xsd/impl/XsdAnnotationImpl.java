/*
 * Models an xs:annotation whose child objects are its documentation entries. toString joins their
 * text, and prepareInstance writes that text as an XML comment into an instance element.
 * hasDocumentation and hasAppInfo read the definition directly rather than the children.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdAnnotation;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocumentation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

public class XsdAnnotationImpl extends XsdContainerImpl
  implements XsdAnnotation
{
  public XsdAnnotationImpl(XsdBit parent, Element definition, XsdDocument schema)
  {
    super(parent, definition, schema);
  }

  public int getCategory()
  {
    return XsdBit.ANNOTATION;
  }

  public void prepareInstance(XsdBit parentBit, Node parentInstance)
  {
    // Node type 1 is an element. The comment is skipped when the parent bit and its own parent
    // share one XML definition, so that a definition shared by both is commented only once.
    if ((parentInstance.getNodeType() == 1) && ((parentBit == null) || (parentBit.getParent() == null) || (parentBit.getParent().getXmlDefinition() != parentBit.getXmlDefinition())))
    {
      ((Element)parentInstance).addComment(toString());
    }
  }

  public String toString()
  {
    StringBuffer result = new StringBuffer();

    // Each documentation text is followed by a space, e.g. "A" and "B" give "A B ".
    Iterator<XsdBit> i = getChildren().iterator();
    while (i.hasNext())
    {
      XsdBit child = i.next();
      if (child.getCategory() == XsdBit.DOCUMENTATION)
      {
        result.append(child.toString()).append(" ");
      }
    }
    return result.toString();
  }

  public List<XsdDocumentation> getDocumentations()
  {
    List<XsdDocumentation> documentations = new ArrayList<XsdDocumentation>();
    for (XsdBit child : getChildren())
    {
      if (child.getCategory() == XsdBit.DOCUMENTATION) documentations.add((XsdDocumentation)child);
    }
    return documentations;
  }

  public boolean hasDocumentation()
  {
    return this._definition.element("documentation") != null;
  }

  public boolean hasAppInfo()
  {
    return this._definition.element("appinfo") != null;
  }

  protected void prepareChildren()
  {
    initChildren();
    Iterator iterator = this._definition.elementIterator();
    while (iterator.hasNext())
    {
      Element child = (Element)iterator.next();
      String childType = child.getName();
      // Only documentation children become child objects; appinfo and other children are not
      // added.
      if (childType.equals("documentation"))
      {
        addChildObject(XsdHelper.createDocumentation(this, child, getSchema()));
      }
      else
      {
        if (!childType.equals("appinfo"))
          continue;
      }
    }
  }
}

/*
 * Models an attribute group container. prepareChildren resets the children and rebuilds them from
 * the definition: nested attributeGroup children go through addAttributeGroup, attribute children
 * through addAttribute, and annotation children become annotation objects. Other child kinds are
 * skipped. getCategory reports ATTRIBUTE_GROUP_CONTAINER, the same value the reference class uses.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdAttributeGroup;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;

import java.util.Iterator;

import org.dom4j.Element;

public class XsdAttributeGroupImpl extends XsdContainerImpl
  implements XsdAttributeGroup
{
  XsdAttributeGroupImpl(XsdBit parent, Element attributeGroupDefinition, XsdDocument schema)
  {
    super(parent, attributeGroupDefinition, schema);
  }

  public int getCategory()
  {
    return XsdBit.ATTRIBUTE_GROUP_CONTAINER;
  }

  protected void prepareChildren()
  {
    initChildren();
    Iterator iterator = this._definition.elementIterator();
    while (iterator.hasNext())
    {
      Element child = (Element)iterator.next();
      String childType = child.getName();
      if (childType.equals("attributeGroup"))
      {
        addAttributeGroup(child);
      }
      else if (childType.equals("attribute"))
      {
        addAttribute(child);
      }
      else
      {
        if (!childType.equals("annotation"))
          continue;
        addChildObject(XsdHelper.createAnnotation(this, child, getSchema()));
      }
    }
  }
}

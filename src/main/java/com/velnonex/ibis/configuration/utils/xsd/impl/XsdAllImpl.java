/*
 * Models an xs:all composition. prepareChildren resets the children and rebuilds them from the
 * definition: element children go through addElement, annotation children through
 * XsdHelper.createAnnotation, and any other child kind is skipped.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdAll;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;

import java.util.Iterator;

import org.dom4j.Element;

public class XsdAllImpl extends XsdCompositionImpl
  implements XsdAll
{
  XsdAllImpl(XsdBit parent, Element defintion, XsdDocument schema)
  {
    super(parent, defintion, schema);
  }

  public int getCategory()
  {
    return XsdBit.ALL_COMPOSITION;
  }

  protected void prepareChildren()
  {
    initChildren();
    Iterator iterator = this._definition.elementIterator();
    while (iterator.hasNext())
    {
      Element child = (Element)iterator.next();
      String childType = child.getName();
      if (childType.equals("element"))
      {
        addElement(child);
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

/*
 * Reference to a top-level attribute group that registers itself with that group on construction.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdAttributeGroup;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttributeGroupReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttributeGroupTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;

import org.dom4j.Element;

public class XsdAttributeGroupReferenceImpl extends XsdContainerReferenceImpl
  implements XsdAttributeGroupReference
{
  XsdAttributeGroupReferenceImpl(XsdBit parent, Element definition, XsdAttributeGroupTopLevel refAttributeGroup)
  {
    super(parent, definition, refAttributeGroup);
    // Registering lets the top-level group hand itself back through setTopLevel when it is
    // renamed; addReference ignores a reference it already holds.
    refAttributeGroup.addReference(this);
  }

  public XsdAttributeGroup getTopLevelAttributeGroup()
  {
    return (XsdAttributeGroup)getTopLevel();
  }

  public int getCategory()
  {
    return XsdBit.ATTRIBUTE_GROUP_CONTAINER;
  }
}

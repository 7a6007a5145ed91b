/*
 * Represents a use of a named top-level group. Each reference registers itself with its target, so
 * a rename of that group can reach every reference to it.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdGroup;
import com.velnonex.ibis.configuration.utils.xsd.XsdGroupReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdGroupTopLevel;

import org.dom4j.Element;

public class XsdGroupReferenceImpl extends XsdContainerReferenceImpl implements XsdGroupReference
{
   XsdGroupReferenceImpl(XsdBit parent, Element definition, XsdGroupTopLevel refGroup)
   {
      super(parent, definition, refGroup);
      // The registration happens in the constructor, so no reference can exist unregistered;
      // addReference ignores repeats of the same object.
      refGroup.addReference(this);
   }

   /**
    * Narrows the stored top-level bit to XsdGroup; the constructor only accepts an
    * XsdGroupTopLevel.
    */
   public XsdGroup getTopLevelGroup()
   {
      return (XsdGroup) getTopLevel();
   }

   public int getCategory()
   {
      return XsdBit.GROUP_CONTAINER;
   }

}

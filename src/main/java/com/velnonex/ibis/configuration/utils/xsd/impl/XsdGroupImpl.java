/*
 * Models a model-group definition whose child bits are built from its XML when prepareChildren
 * runs. Compositions and annotations become children; any other child elements are skipped.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdGroup;

import java.util.Iterator;

import org.dom4j.Element;

public class XsdGroupImpl extends XsdContainerImpl implements XsdGroup
{
   XsdGroupImpl(XsdBit parent, Element groupDefinition, XsdDocument schema)
   {
      super(parent, groupDefinition, schema);
   }

   public int getCategory()
   {
      return XsdBit.GROUP_CONTAINER;
   }
   
   /**
    * Calls initChildren before the scan, then walks the direct child elements in document order.
    * addComposition returns non-null for elements it recognises as compositions.
    */
   @Override
   protected void prepareChildren()
   {
      initChildren();
      
      Iterator<?> iterator = _definition.elementIterator();
      while (iterator.hasNext())
      {
         Element child = (Element) iterator.next();
         String childType = child.getName();
         // compositions are added directly; only annotations remain to be handled
         if (addComposition(child, childType) == null && childType.equals("annotation"))
         {
            // The annotation is created through the helper with this group as parent, so it
            // belongs to the group's child list.
            addChildObject(XsdHelper.createAnnotation(this, child, getSchema()));
         }
      }

   }

}

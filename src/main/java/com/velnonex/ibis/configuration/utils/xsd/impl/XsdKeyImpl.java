/*
 * Exposes a unique, key or keyref identity constraint. It reads the XML declaration on every call
 * and keeps no state of its own.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdKey;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class XsdKeyImpl extends XsdBitImpl implements XsdKey
{

   XsdKeyImpl(XsdBit parent, Element definition, XsdDocument schema)
   {
      super(parent, definition, schema);
   }

   public int getCategory()
   {
      return XsdBit.KEY;
   }

   /**
    * Uses the first "selector" child only; the result is null when that child is missing or has no
    * xpath attribute.
    */
   public String getSelectorPath()
   {
      Element selector = getXmlDefinition().element("selector");
      if (selector != null)
      {
         return selector.attributeValue("xpath");
      }
      return null;
   }

   /**
    * Gives one entry per "field" child in document order. A field without an xpath adds a null
    * entry, and a declaration without fields gives an empty list.
    */
   public List<String> getFieldPaths()
   {
      List<String> paths = new ArrayList<String>();
      List<Element> selectors = getXmlDefinition().elements("field");
      for (Element selector : selectors)
      {
         paths.add(selector.attributeValue("xpath"));
      }
      return paths;
   }

   /**
    * True only for "unique"; "key" and "keyref" both give false.
    */
   public boolean isOnlyUnique()
   {
      return getXmlDefinition().getName().equals("unique");
   }

   /**
    * Null when the attribute is absent, as it is on unique and key declarations.
    */
   public String getRefer()
   {
      return getXmlDefinition().attributeValue("refer");
   }

}

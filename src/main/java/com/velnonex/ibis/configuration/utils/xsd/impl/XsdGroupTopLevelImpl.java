/*
 * Represents a named group declared at schema level, which has no parent bit. It keeps the list of
 * references that point to it and re-targets each one after a rename.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdGroupReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdGroupTopLevel;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class XsdGroupTopLevelImpl extends XsdGroupImpl implements XsdGroupTopLevel
{
   /**
    * Filled by the reference constructors through addReference, in registration order and without
    * duplicate entries.
    */
   private final List<XsdGroupReference> _refs = new ArrayList<XsdGroupReference>();

   XsdGroupTopLevelImpl(Element elementDeclaration, XsdDocument schema)
   {
      super(null, elementDeclaration, schema);
   }

   /**
    * The name is changed first, so each reference that is handed this group again sees the new
    * name.
    */
   public void setName(String name)
   {
      super.setName(name);
      for (XsdGroupReference ref : getReferences())
      {
         ref.setTopLevel(this);
      }
   }

   /**
    * Returns the internal list itself, so changes made by a caller change the registrations.
    */
   public List<XsdGroupReference> getReferences()
   {
      return _refs;
   }

   public void addReference(XsdGroupReference ref)
   {
      if (!_refs.contains(ref))
      {
         _refs.add(ref);
      }
   }

   /**
    * Does nothing when the reference is not registered.
    */
   public void removeReference(XsdGroupReference ref)
   {
      _refs.remove(ref);
   }

}

/*
 * Top-level attribute group with no parent that keeps track of the references pointing at it.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdAttributeGroupReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttributeGroupTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class XsdAttributeGroupTopLevelImpl extends XsdAttributeGroupImpl
  implements XsdAttributeGroupTopLevel
{
  /**
   * Holds no duplicates, because addReference checks contains first; the list itself is returned
   * by getReferences.
   */
  private final List<XsdAttributeGroupReference> _refs = new ArrayList<XsdAttributeGroupReference>();

  XsdAttributeGroupTopLevelImpl(Element elementDeclaration, XsdDocument schema)
  {
    super(null, elementDeclaration, schema);
  }

  public void setName(String name)
  {
    // After renaming, each registered reference is given this group again through setTopLevel.
    super.setName(name);
    for (XsdAttributeGroupReference ref : getReferences())
      ref.setTopLevel(this);
  }

  public List<XsdAttributeGroupReference> getReferences()
  {
    return this._refs;
  }

  public void addReference(XsdAttributeGroupReference ref)
  {
    if (!this._refs.contains(ref))
      this._refs.add(ref);
  }

  public void removeReference(XsdAttributeGroupReference ref)
  {
    this._refs.remove(ref);
  }
}

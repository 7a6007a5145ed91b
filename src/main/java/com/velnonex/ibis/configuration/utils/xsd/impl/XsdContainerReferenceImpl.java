/*
 * A reference node that owns no children of its own: each container operation is forwarded to the
 * referenced container, so changes made through the reference alter the referenced definition and
 * show through every reference to it. The target can be swapped with setTopLevel, and isReference
 * returning true lets the path checks in XsdContainerImpl treat the referenced top level as an
 * ancestor match.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdContainer;
import com.velnonex.ibis.configuration.utils.xsd.XsdReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdTopLevel;

import java.util.List;

import org.dom4j.Element;

/**
 * 
 * Implementation of a reference.
 * This class needs some special handling, as
 * references may not contain children on its
 * own, but reference the children of the
 * refered element instead.
 * 
 */
public abstract class XsdContainerReferenceImpl extends XsdBitImpl implements XsdContainer, XsdReference
{
  /**
   * Target of all forwarded calls; the constructor takes the schema from it and getTopLevel casts
   * it to XsdTopLevel, so it must be both a container and a top level.
   */
  private XsdContainer _refContainer;

  /**
   * create a new reference
   */
  XsdContainerReferenceImpl(XsdBit parent, Element definition, XsdContainer refContainer)
  {
    super(parent, definition, refContainer.getSchema());
    _refContainer = refContainer;
  }

  public XsdTopLevel getTopLevel()
  {
    return (XsdTopLevel)_refContainer;
  }

  public void setTopLevel(XsdTopLevel refContainer)
  {
    _refContainer = (XsdContainer)refContainer;
  }

  public void addChild(XsdBit child, int index)
  {
    _refContainer.addChild(child, index);
  }

  /**
   * Returns the target's own list, so edits to it land in the referenced container.
   */
  public List<XsdBit> getChildren()
  {
    return _refContainer.getChildren();
  }
  
  public List<XsdBit> reinitChildren()
  {
    return _refContainer.reinitChildren();
  }

  public List<XsdBit> getChildren(String name)
  {
    return _refContainer.getChildren(name);
  }

  public void removeChild(XsdBit child)
  {
    _refContainer.removeChild(child);
  }
  
  public boolean isReference()
  {
    return true;
  }

  public boolean moveChild(XsdBit child, int positionDelta)
  {
    return _refContainer.moveChild(child, positionDelta);
  }

  public void addChild(XsdBit child)
  {
    _refContainer.addChild(child);
  }

  public void getChildrenDeep(List<XsdBit> children, int ... categories)
  {
    _refContainer.getChildrenDeep(children, categories);
  }
  
  

}

/*
 * Models content wrapper nodes that hold a derivation, either a restriction or an extension, plus
 * annotations. prepareChildren turns only restriction, extension and annotation elements into
 * children and skips any other tag. The setters replace an existing derivation of the same kind,
 * removeDerivation lifts the derivation's own children up into this content, and
 * switchDerivationType renames the XML element and rebuilds the children from it.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdContent;
import com.velnonex.ibis.configuration.utils.xsd.XsdDerivation;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdExtension;
import com.velnonex.ibis.configuration.utils.xsd.XsdRestriction;

import java.util.Iterator;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * 
 * This class provides an implementation
 * of a containing content of a derivation 
 * or simple content of a complex type.
 * 
 */
public abstract class XsdContentImpl extends XsdContainerImpl implements XsdContent
{
  XsdContentImpl(XsdBit parent, Element defintion, XsdDocument schema)
  {
    super(parent, defintion, schema);
  }

  protected void prepareChildren()
  {
    initChildren();
    // Iterates only the element children of the raw definition; text and other node types are not
    // seen.
    Iterator iterator = _definition.elementIterator();
    while (iterator.hasNext())
    {
      Element child = (Element) iterator.next();
      String childType = child.getName();
      if (childType.equals("restriction"))
      {
        addChildObject(XsdHelper.createRestriction(this, child, getSchema()));
      } 
      else if (childType.equals("extension"))
      {
        addChildObject(XsdHelper.createExtension(this, child, getSchema()));
      }  
      else if (childType.equals("annotation"))
      {
        addChildObject(XsdHelper.createAnnotation(this, child, getSchema()));
      }
    }
  }

  public XsdRestriction getRestriction()
  {
    // Category 14 is the code XsdContainerImpl documents for restrictions, and the cast relies on
    // that.
    return (XsdRestriction)getChild(14);
  }

  public void setRestriction(XsdRestriction restriction)
  {
    XsdRestriction old = getRestriction();
    if(old != null)
      removeChild(old);
    // addChild both records the bit and moves its XML element into this definition, firing ADDED
    // after any REMOVED from the old one.
    addChild(restriction);
  }

  public XsdExtension getExtension()
  {
    return (XsdExtension)getChild(13);
  }

  public void setExtension(XsdExtension extension)
  {
    XsdExtension old = getExtension();
    if(old != null)
      removeChild(old);
    addChild(extension);
  }

  public XsdDerivation getDerivation()
  {
    // A restriction wins if both kinds are present.
    XsdDerivation derivation = getRestriction();
    if (derivation == null)
    {
      derivation = getExtension();
    }
    
    return derivation;
  }
  
  public XsdDerivation removeDerivation()
  {
    // After removal, children the derivation declares itself, as opposed to those also in its
    // base's child list, are moved up here through addChild, which moves their XML too; getBase
    // may throw XsdException if the base cannot be resolved.
    XsdDerivation derivation = getDerivation();
    if (derivation != null)
    {
      removeChild(derivation);
      // keep children of derivation
      for (XsdBit child : derivation.getChildren())
      {
        if (!derivation.getBase().getChildren().contains(child))
        {
          addChild(child);
        }
      }
    }
    return derivation;
  }
  
  /**
   * changes restriction to extension and vice versa 
   */
  public XsdDerivation switchDerivationType()
  {
    // Only the first matching child is renamed, with a QName using the schema's own prefix bound
    // to the XML Schema namespace; reinitChildren then rebuilds the bits so the renamed element
    // becomes the other derivation kind. With neither element present nothing changes and whatever
    // getDerivation finds is returned.
    Element xmlChild = getXmlDefinition().element("restriction");
    if (xmlChild != null)
    {
      xmlChild.setQName(new QName("extension",
          new Namespace(getSchema().getNamespacePrefix(), "http://www.w3.org/2001/XMLSchema")));
      reinitChildren();
    }
    else
    {
      xmlChild = getXmlDefinition().element("extension");
      if (xmlChild != null)
      {
        xmlChild.setQName(new QName("restriction",
            new Namespace(getSchema().getNamespacePrefix(), "http://www.w3.org/2001/XMLSchema")));
        reinitChildren();
      }
    }
    return getDerivation();
  }
}

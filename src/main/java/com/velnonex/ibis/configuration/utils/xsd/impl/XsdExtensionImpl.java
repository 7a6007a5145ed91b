/*
 * Models an extension derivation, whose children are the base type's children followed by the
 * content declared inside the extension element itself.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdExtension;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Implementation of the XsdExtension interface.
 */
public class XsdExtensionImpl extends XsdDerivationImpl implements XsdExtension
{

  public XsdExtensionImpl( XsdBit parent, Element defintion, XsdDocument schema )
  {
    super( parent, defintion, schema );
  }

  /**
   * Returns the extension category code.
   * @see com.velnonex.ibis.configuration.utils.xsd.XsdBit#getCategory()
   */
  @Override
  public int getCategory()
  {
    return XsdBit.EXTENSION;
  }

  /**
   * @see com.velnonex.ibis.configuration.utils.xsd.impl.XsdBitImpl#prepareChildren()
   */
  @Override
  protected void prepareChildren()
  {
    // The child list is initialised before filling, and base children are added first so the
    // derived content follows them, as in XSD extension.
    initChildren();
    List<XsdBit> children = getChildren();
    for ( Iterator<XsdBit> i = getBase().getChildren().iterator(); i.hasNext(); )
    {
      XsdBit bitChild = i.next();
      // The base's own child objects are added, so the same instances are shared between base and
      // extension.
      children.add( bitChild );
    }
    for ( Iterator i = _definition.elementIterator(); i.hasNext(); )
    {
      Element child = (Element) i.next();
      String childType = child.getName();
      // Each schema child is handled by the first branch that matches; attributeGroup or group
      // without a ref, and any other unmatched element, are skipped.
      if ( childType.equals( "attribute" ) )
      {
        addAttribute( child );
        continue;
      }
      if ( childType.equals( "attributeGroup" )
          && child.attributeValue( "ref" ) != null )
      {
        addAttributeGroup( child );
        continue;
      }
      if ( childType.equals( "group" )
          && child.attributeValue( "ref" ) != null )
      {
        addGroup( child );
        continue;
      }
      // A non-null result means the child was taken as a compositor and added.
      if ( addComposition( child, childType ) != null )
      {
        continue;
      }
      if ( childType.equals( "annotation" ) )
      {
        addChildObject( XsdHelper.createAnnotation( this, child, getSchema() ) );
        continue;
      }
    }
  }
}

/*
 * Represents a global element declaration, which has no parent bit, and tracks the references that
 * point at it. Renaming the element passes it again to each registered reference, whose
 * setTopLevel rewrites its ref attribute to the new qualified name.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class XsdElementTopLevelImpl
    extends XsdElementImpl implements XsdElementTopLevel
{
  XsdElementTopLevelImpl( Element elementDeclaration, XsdDocument schema )
  {
    super( null, elementDeclaration, schema );
  }

  /**
   * Keeps insertion order and holds no duplicates; getReferences hands out this live list itself.
   */
  private List<XsdElementReference> _refs = new ArrayList<XsdElementReference>();

  @Override
  public void setName( String name )
  {
    super.setName( name );
    for ( XsdElementReference ref : getReferences() )
    {
      // Re-sets the top level so each reference recomputes its ref attribute from the name just
      // set.
      ref.setTopLevel( this );
    }
  }

  @Override
  public List<XsdElementReference> getReferences()
  {
    return _refs;
  }

  @Override
  public void addReference( XsdElementReference ref )
  {
    if ( !_refs.contains( ref ) )
    {
      _refs.add( ref );
    }
  }

  @Override
  public void removeReference( XsdElementReference ref )
  {
    _refs.remove( ref );
  }
}

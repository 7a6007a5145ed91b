/*
 * Wraps a single restriction facet element, such as enumeration or pattern. The facet's type code
 * is derived from the element name on first use and cached. During sample-instance preparation,
 * only enumeration facets act: they write their value as the text of the parent instance node.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdFacet;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Implementation of the XsdFacet interface.
 */
public class XsdFacetImpl extends XsdBitImpl implements XsdFacet
{

  /**
   * -1 means not yet computed; it also stays -1 for an unrecognised facet name, which is then
   * looked up again on each call.
   */
  private int _facetType = -1;

  public XsdFacetImpl( XsdBit parent, Element definition, XsdDocument schema )
  {
    super( parent, definition, schema );
  }

  /**
   * Returns the facet category code.
   * @see com.velnonex.ibis.configuration.utils.xsd.XsdBit#getCategory()
   */
  @Override
  public int getCategory()
  {
    return XsdBit.FACET;
  }

  /**
   * @see com.velnonex.ibis.configuration.utils.xsd.XsdBit#prepareInstance(XsdBit, Node)
   */
  @Override
  public void prepareInstance( XsdBit parentBit, Node parentInstance )
  {
    // enumeration facets provide the sample text
    if ( getFacetType() == 4 )
    {
      // setText replaces earlier text, so when several enumeration facets are prepared the last
      // one's value remains.
      parentInstance.setText( getValue() );
    }
  }

  @Override
  public String toString()
  {
    final String documentations = getDocumentation();
    final String result = getValue();
    if ( documentations.length() > 0 )
    {
      // For value "EUR" and documentation "Euro" this yields "EUR  [Euro]"; the extra 4 in the
      // capacity covers the two spaces and both brackets.
      return new StringBuffer( documentations.length() + result.length() + 4 ).append( result )
          .append( "  [" ).append( documentations ).append( "]" ).toString();
    }
    return result;
  }

  @Override
  public String getValue()
  {
    return _definition.attributeValue( "value" );
  }

  @Override
  public void setValue( String value )
  {
    // Replaces any existing value attribute; unlike the occurrence setters, no change event is
    // fired.
    _definition.addAttribute( "value", value );
  }

  @Override
  public int getFacetType()
  {
    if ( _facetType == -1 )
    {
      // The code depends only on the facet element's local name, for example "pattern" yields 3
      // and "enumeration" yields 4, which prepareInstance checks.
      final String name = getXmlDefinition().getName();
      if ( name.equals( "enumeration" ) )
      {
        _facetType = 4;
      }
      else if ( name.equals( "minExclusive" ) )
      {
        _facetType = 9;
      }
      else if ( name.equals( "maxExclusive" ) )
      {
        _facetType = 7;
      }
      else if ( name.equals( "minInclusive" ) )
      {
        _facetType = 8;
      }
      else if ( name.equals( "maxInclusive" ) )
      {
        _facetType = 6;
      }
      else if ( name.equals( "totalDigits" ) )
      {
        _facetType = 10;
      }
      else if ( name.equals( "fractionDigits" ) )
      {
        _facetType = 11;
      }
      else if ( name.equals( "length" ) )
      {
        _facetType = 0;
      }
      else if ( name.equals( "minLength" ) )
      {
        _facetType = 1;
      }
      else if ( name.equals( "maxLength" ) )
      {
        _facetType = 2;
      }
      else if ( name.equals( "whiteSpace" ) )
      {
        _facetType = 5;
      }
      else if ( name.equals( "pattern" ) )
      {
        _facetType = 3;
      }
    }
    return _facetType;
  }
}

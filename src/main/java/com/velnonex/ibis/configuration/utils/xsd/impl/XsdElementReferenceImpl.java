/*
 * Represents an element declared through a ref to a top-level element. Occurrence and compositor
 * data come from this reference's own declaration, through a private XsdElementImpl built over it.
 * Children, child lookup, index and child edits are delegated to the top-level returned by
 * getTopLevel. The constructor registers this reference with the referenced element, and toString
 * goes through a wrapper that shows the referenced declaration with this reference's occurrence.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdNode;
import com.velnonex.ibis.configuration.utils.xsd.XsdTopLevel;

import java.util.List;

import org.dom4j.Element;

/**
 * Implementation of the XsdElementReference interface.
 */
public class XsdElementReferenceImpl extends XsdNodeReferenceImpl implements
    XsdElementReference
{

  /**
   * Wraps the local declaration (the element carrying ref, minOccurs and maxOccurs), so occurrence
   * reads and writes hit this declaration rather than the referenced one.
   */
  private final XsdElement _dataElement;
  /**
   * Stays null when no referenced element was given, in which case toString returns null.
   */
  private final XsdElementTopLevel topLevelWrapperForToString;

  XsdElementReferenceImpl( XsdBit parent, Element definition, XsdElementTopLevel refElement )
  {
    super( parent, definition, refElement );
    if ( refElement != null )
    {
      // Registration is idempotent, because XsdElementTopLevelImpl.addReference ignores a
      // reference it already holds.
      refElement.addReference( this );
    }
    // Setters on this object write attributes to the definition and fire a CHANGED event on the
    // schema.
    _dataElement = new XsdElementImpl( parent, definition, parent.getSchema() );
    topLevelWrapperForToString = refElement != null ? new XsdElementTopLevelWithRefData( refElement ) : null;
  }

  @Override
  public XsdElement getParentElement()
  {
    return this._dataElement.getParentElement();
  }

  /**
   * Returns the referenced top-level element.
   */
  @Override
  public XsdElementTopLevel getTopLevel()
  {
    return (XsdElementTopLevel) super.getTopLevel();
  }

  @Override
  public void setTopLevel( XsdTopLevel topLevel )
  {
    super.setTopLevel( (XsdElementTopLevel) topLevel );
    // Rewrites the ref attribute with a name qualified for this schema, so a rename of the
    // top-level element shows up in this declaration; a non-element top-level fails the cast
    // above.
    String refQName = XsdHelper.getQualifiedNameInSchemaContext( topLevel, getSchema() );
    getXmlDefinition().addAttribute( "ref", refQName );
  }

  @Override
  public int getIndex()
  {
    // The index is the referenced element's index, not this reference's position among its
    // parent's children.
    return getTopLevel().getIndex();
  }

  @Override
  public int getMinOccurs()
  {
    return this._dataElement.getMinOccurs();
  }

  @Override
  public void setMinOccurs( int occurs )
  {
    this._dataElement.setMinOccurs( occurs );
  }

  @Override
  public int getMaxOccurs()
  {
    return this._dataElement.getMaxOccurs();
  }

  @Override
  public void setMaxOccurs( int occurs )
  {
    this._dataElement.setMaxOccurs( occurs );
  }

  @Override
  public void setRecursive( boolean isRecursive )
  {
    this._dataElement.setRecursive( isRecursive );
  }

  @Override
  public boolean isRecursive()
  {
    return this._dataElement.isRecursive();
  }

  @Override
  public String getOccurrence()
  {
    return this._dataElement.getOccurrence();
  }

  @Override
  public int getCompositionCategory()
  {
    return this._dataElement.getCompositionCategory();
  }

  @Override
  public List<XsdNode> getChildNodes()
  {
    return getTopLevel().getChildNodes();
  }

  @Override
  public XsdNode getChildNode( XsdQName qname )
  {
    return getTopLevel().getChildNode( qname );
  }

  @Override
  public int getCategory()
  {
    return XsdBit.ELEMENT_NODE;
  }

  @Override
  public String toString()
  {
    // The wrapper prints the referenced declaration but with this reference's min..max occurrence,
    // followed by " ref ".
    return topLevelWrapperForToString != null ?
        topLevelWrapperForToString.toString() + " ref " : null;
  }

  @Override
  public List<XsdBit> getChildren()
  {
    // Child lists and child edits below act on the shared top-level element, so a change made
    // through one reference is seen by every reference to it.
    return getTopLevel().getChildren();
  }

  @Override
  public List<XsdBit> reinitChildren()
  {
    return getTopLevel().reinitChildren();
  }

  @Override
  public List<XsdBit> getChildren( String category )
  {
    return getTopLevel().getChildren( category );
  }

  @Override
  public void removeChild( XsdBit child )
  {
    getTopLevel().removeChild( child );
  }

  @Override
  public boolean moveChild( XsdBit child, int positionDelta )
  {
    return getTopLevel().moveChild( child, positionDelta );
  }

  @Override
  public void addChild( XsdBit child )
  {
    getTopLevel().addChild( child );
  }

  @Override
  public void addChild( XsdBit child, int index )
  {
    getTopLevel().addChild( child, index );
  }

  /**
   * Built over the referenced declaration's XML and schema, but reports the enclosing reference's
   * occurrence, so the inherited XsdElementImpl.toString shows, for example, "1..n" from the
   * reference instead of the referenced element's defaults.
   */
  private class XsdElementTopLevelWithRefData extends XsdElementTopLevelImpl {

    /**
     * Wraps an existing element in a new instance.
     * @param refElement
     */
    public XsdElementTopLevelWithRefData( XsdElementTopLevel refElement )
    {
      super( refElement.getXmlDefinition(), refElement.getSchema() );

    }

    @Override
    public String getOccurrence()
    {
      return XsdElementReferenceImpl.this.getOccurrence();
    }

    @Override
    public int getMinOccurs()
    {
      return XsdElementReferenceImpl.this.getMinOccurs();
    }

    @Override
    public int getMaxOccurs()
    {
      return XsdElementReferenceImpl.this.getMaxOccurs();
    }
  }
}

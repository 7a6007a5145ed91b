package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdEvent;
import com.velnonex.ibis.configuration.utils.xsd.XsdExtension;
import com.velnonex.ibis.configuration.utils.xsd.XsdNode;
import com.velnonex.ibis.configuration.utils.xsd.XsdRestriction;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * Implementation of the XsdElement interface.
 */
public class XsdElementImpl extends XsdNodeImpl implements XsdElement
{

  /**
   * The first instance element built for this declaration. It is assigned only while null, so a
   * rebuilt element is attached to its parent but this field keeps returning the earlier one until
   * clearInstanceElement() is called.
   */
  private Element _instanceElement;
  private Element _instanceElementParent;
  /**
   * Position among the parent's child nodes, computed on the first getIndex() call; -1 means not
   * yet computed.
   */
  private int _index = -1;

  XsdElementImpl( XsdBit parent, Element elementDeclaration, XsdDocument schema )
  {
    super( parent, elementDeclaration, schema );
  }

  /**
   * @see com.velnonex.ibis.configuration.utils.xsd.XsdBit#prepareInstance(XsdBit, Node)
   */
  @Override
  public void prepareInstance( XsdBit parentBit, Node parentInstance )
  {
    // The parent instance is cast to Element, so any other Node kind throws ClassCastException.
    getInstanceElement( (Element) parentInstance );
  }

  /**
   * convenience method, same as getInstanceElement().
   */
  @Override
  public Node getInstance()
  {
    return getInstanceElement();
  }

  /**
   * Returns the element node in the sample instance tree for this XSD node.
   * A new instance element is created within the specified parent element if
   * no instance element exists yet, or if the parent or the namespace of the
   * existing instance element differs. Only the first created instance element
   * is kept and returned.
   * 
   * @param parent  The parent instance Element node.
   * @return Element the sample instance element node.
   */
  public Element getInstanceElement( Element parent )
  {

    boolean instanceChanged = false;
    // Built from this declaration's own prefix and URI. It is used both to name a qualified
    // instance and to detect a cached instance in a different namespace.
    final Namespace myNS = new Namespace( getQName().getPrefix(), getQName().getURI() );

    if ( this._instanceElement != null )
    {
      // This is an identity comparison, so a different parent Element object counts as a change
      // even if its content is equal.
      if ( parent != _instanceElementParent || !_instanceElement.getNamespace().equals( myNS ) )
      {
        instanceChanged = true;
        XsdHelper.log( "resetting _instanceElement" );
      }
    }
    if ( ( this._instanceElement == null ) || instanceChanged )
    {
      // The parent is dereferenced on both branches below, so it must not be null here.
      Element instance;

      // a) if we do have a parent
      // and: b) if the parent element is NOT in the same target namespace as the current
      // and: c) if the parent element did not declare the namespace for this schema previously in the dom tree
      // --> then we explicitly have to use a local namespace for the element and
      // declare the namespace for the new instance (no re-use)
      if ( ( this.getParentElement() != null ) &&
          ( !  this.getParentElement().getSchema().getTargetNamespaceURI().equals(  this.getSchema().getTargetNamespaceURI() ) ) &&
          ( parent.getNamespaceForURI( getSchema().getTargetNamespaceURI() ) == null ) )
      {
        if ( isFormQualified() )
        {
          // DocumentHelper creates a detached element, which is why it is added to the parent
          // explicitly afterwards.
          instance = DocumentHelper.createElement( new QName( getQName().getLocalName(), myNS ) );
          // Declares the namespace on the parent so the prefix resolves for the new child.
          parent.add( myNS );
        }
        else
        {
          instance = DocumentHelper.createElement( getQName().toString() );
        }
        parent.add( instance );
      }
      // this case applies if the parent element is in the same target namespace
      else
      {
        if ( isFormQualified() )
        {
          instance = parent.addElement( new QName( getQName().getLocalName(), myNS ) );
          // Declares the namespace only if the parent does not already have it in scope, which
          // avoids a second declaration of the same URI.
          if (parent.getNamespaceForURI( myNS.getURI() ) == null) {
              parent.add( myNS );
          }
        }
        else
        {
          instance = parent.addElement( getQName().toString() );
        }
      }

      if ( this._instanceElement == null )
      {
        this._instanceElement = instance;
      }

      // If an ancestor instance has the same qualified name, the type content is not generated.
      // This stops recursive types from expanding forever.
      if ( hasNoRecursiveParent( instance ) )
      {
        getType().prepareInstance( this, instance );
      }
      XsdHelper.setTextFromFixedOrDefaultAttribute( this, instance );

      // add xsi:type attribute for extension types or when xsi:type generation is enabled
      if ( ( getType().getCategory() == XsdBit.EXTENSION )
          || ( getSchema().getMetaData().isXsiTypeGeneration() ) )
      {
        instance.addAttribute( "xsi:type", getType().getName() );
      }
    }
    return this._instanceElement;
  }

  /**
   * Does this element bit has no recursive parent? 
   * If the element bit has a parent with the same qualified name the
   * tree is recursive.
   * 
   * @param elementBit
   * @return Boolean which is TRUE, in case the element has no parent
   * with the same qualified name.
   */
  private boolean hasNoRecursiveParent( Element elementBit )
  {
    // The check compares prefix:local strings, so the same local name under another prefix is not
    // seen as recursion.
    String name = elementBit.getQualifiedName();
    Element parent = elementBit.getParent();
    // Walks up to the topmost ancestor; the loop ends at the first null parent.
    while ( ancestorExists( parent ) )
    {
      String parentName = parent.getQualifiedName();
      if ( name.equals( parentName ) )
      {
        return false;
      }
      parent = parent.getParent();
    }
    return true;
  }

  private boolean ancestorExists( Element el )
  {
    return el != null;
  }

  /**
   * Returns the element node in the sample instance tree for this XSD node.
   * If this element has a parent element, the parent's instance is prepared and
   * the namespace of this element is declared on the existing instance element.
   * Otherwise a new root instance element is created.
   * @see #getInstanceElement(Element)
   * 
   * @return Element the sample instance element node.
   */
  public Element getInstanceElement()
  {

    boolean instanceChanged = false;
    final Namespace myNS = new Namespace( getQName().getPrefix(), getQName().getURI() );

    if ( this._instanceElement != null )
    {
      // There is no parent here to compare, so only the namespace decides whether the instance is
      // rebuilt.
      if ( !_instanceElement.getNamespace().equals( myNS ) )
      {
        instanceChanged = true;
        XsdHelper.log( "resetting _instanceElement because of non-matching namespace" );
      }
    }
    if ( ( this._instanceElement == null ) || instanceChanged )
    {
      if ( this.getParentElement() != null )
      {
        // For a nested element, building the parent's instance is what fills _instanceElement. The
        // field is read only after this call.
        getParentElement().getInstance();

        //we are using undeclared prefixes, so not as pretty as we would like to, but it is a good way to ensure
        //that all namespaces are declared...
        _instanceElement.add( myNS );

        return _instanceElement;
      }
      // A root instance is always qualified and declares its own namespace on itself.
      Element instance = DocumentHelper.createElement( new QName( getQName().getLocalName(), myNS ) );

      // declare local namespaces
      instance.add( myNS );

      if ( this._instanceElement == null )
      {
        this._instanceElement = instance;
      }

      // Declares the xsi prefix on the root, so the xsi:type attributes written here and in nested
      // elements can resolve it.
      if ( getSchema().getMetaData().isXsiTypeGeneration() )
      {
        instance.add( DocumentHelper
            .createNamespace( "xsi", "http://www.w3.org/2001/XMLSchema-instance" ) );
      }
      // Unlike the nested variant there is no recursion check, because a root has no ancestors.
      getType().prepareInstance( this, instance );
      XsdHelper.setTextFromFixedOrDefaultAttribute( this, instance );

      // add xsi:type attribute for extension types or when xsi:type generation is enabled
      if ( ( getType().getCategory() == XsdBit.EXTENSION )
          || ( getSchema().getMetaData().isXsiTypeGeneration() ) )
      {
        instance.addAttribute( "xsi:type", getType().getName() );
      }
    }
    return this._instanceElement;
  }

  /**
   * @see com.velnonex.ibis.configuration.utils.xsd.XsdNode#getIndex()
   */
  @Override
  public int getIndex()
  {
    // The index is computed once. indexOf gives -1 when this node is not among the parent's
    // children, and in that case the lookup runs again on the next call.
    if ( _index == -1 )
    {
      final XsdElement parent = getParentElement();
      if ( parent != null )
      {
        final List<XsdNode> parentChildNodes = parent.getChildNodes();
        _index = parentChildNodes.indexOf( this );
      }
      else
      {
        // Elements without a parent element always report index 0.
        _index = 0;
      }
    }
    return _index;
  }

  @Override
  public List<XsdNode> getChildNodes()
  {
    // A new list is built on every call, so getChildNode() also rebuilds it each time.
    final ArrayList<XsdNode> childNodes = new ArrayList<XsdNode>();
    getType().getChildrenDeep( (List) childNodes, XsdBit.ELEMENT_NODE, XsdBit.ATTRIBUTE_NODE );
    return childNodes;
  }

  @Override
  public XsdNode getChildNode( XsdQName qName )
  {
    // The first child with an equal QName wins; null if none matches.
    for ( XsdNode child : getChildNodes() )
    {
      if ( child.getQName().equals( qName ) )
      {
        return child;
      }
    }
    return null;
  }

  @Override
  public int getMinOccurs()
  {
    // An absent minOccurs defaults to 1. Non-numeric text throws NumberFormatException.
    final String result = _definition.attributeValue( "minOccurs", "1" );
    return Integer.parseInt( result );
  }

  @Override
  public void setMinOccurs( int occurs )
  {
    _definition.addAttribute( "minOccurs", Integer.toString( occurs ) );
    // The event is fired after the attribute is written, so listeners see the new value.
    getSchema().fireEvent( new XsdEvent( this, XsdEvent.ACTION.CHANGED ) );
  }

  @Override
  public int getMaxOccurs()
  {
    final String result = _definition.attributeValue( "maxOccurs", "1" );
    // "unbounded" maps to -1, and setMaxOccurs() maps any negative value back to "unbounded".
    if ( result.equals( "unbounded" ) )
    {
      return -1;
    }
    return Integer.parseInt( result );
  }

  @Override
  public void setMaxOccurs( int occurs )
  {
    String occursString;

    if ( occurs >= 0 )
    {
      occursString = Integer.toString( occurs );
    }
    else
    {
      occursString = "unbounded";
    }

    _definition.addAttribute( "maxOccurs", occursString );
    getSchema().fireEvent( new XsdEvent( this, XsdEvent.ACTION.CHANGED ) );
  }

  @Override
  public String getOccurrence()
  {
    final String min = _definition.attributeValue( "minOccurs", "1" );
    final String max = _definition.attributeValue( "maxOccurs", "1" );
    final StringBuffer result = new StringBuffer( min );
    // Example: minOccurs="0" with maxOccurs="unbounded" gives "0..n"; with neither attribute
    // present it gives "1..1".
    result.append( ".." ).append( ( max.equals( "unbounded" ) ? "n" : max ) );
    return result.toString();
  }

  /**
   * Returns the category of the compositor (all, sequence or choice)
   * where this element was defined. If the element was not
   * declared on one of these levels, -1 will be returned.
   * 
   * @return the id of the composition.
   */
  @Override
  public int getCompositionCategory()
  {
    int result = -1;
    final Element parent = _definition.getParent();
    if ( parent != null )
    {
      // all, sequence and choice map to 10, 11 and 12. Any other parent, such as schema, gives -1.
      final String parentName = _definition.getParent().getName();

      if ( "all".equals( parentName ) )
      {
        result = 10;
      }
      else if ( "choice".equals( parentName ) )
      {
        result = 12;
      }
      else if ( "sequence".equals( parentName ) )
      {
        result = 11;
      }
    }
    return result;
  }

  @Override
  public int getCategory()
  {
    return XsdBit.ELEMENT_NODE;
  }

  @Override
  public boolean isFormQualified()
  {
    // Without a parent bit the element is always qualified. Otherwise the form attribute decides,
    // falling back to the schema's elementFormDefault.
    boolean result = getParent() == null;
    if ( !result )
    {
      String formAttr = getXmlDefinition().attributeValue( "form" );
      if ( formAttr == null )
      {
        result = getSchema().isElementFormDefaultQualified();
      }
      else
      {
        result = formAttr.equals( "qualified" );
      }
    }
    return result;
  }

  @Override
  public String toString()
  {
    StringBuilder s = new StringBuilder();
    String name = getName();
    s.append( ( ( name != null ) ? getQName().toString() : "(unnamed)" ) );
    final XsdType type = getType();
    if ( type != null )
    {
      s.append( "  " ).append( getOccurrence() ).append( " " )
          .append( type.getXmlDefinition().getName().charAt( 0 ) );

      // XXX: there should be a better way to get the name!
      name = type.getName();
      if ( name != null )
      {
        s.append( ":" ).append( name );
      }
      else
      {
        final XsdRestriction restriction = type.getRestriction();
        if ( restriction != null )
        {
          s.append( ":restriction of " ).append( restriction.getBase().getName() );
        }
        else
        {
          final XsdExtension extension;
          // The cast to XsdComplexType depends on category 5 meaning a complex type.
          if ( type.getCategory() == XsdBit.COMPLEX_TYPE )
          {
            extension = ( (XsdComplexType) type ).getExtension();
          }
          else
          {
            extension = null;
          }
          if ( extension != null )
          {
            s.append( ":extension of " ).append( extension.getBase().getName() );
          }
        }
      }
    }
    s.append( " " );
    return s.toString();
  }

 
  /**
   * The next getInstanceElement call builds and caches a fresh instance.
   */
  protected void clearInstanceElement()
  {
    this._instanceElement= null;
  }
}

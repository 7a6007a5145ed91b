package com.velnonex.ibis.configuration.utils.xsdtree;

import com.velnonex.ibis.configuration.utils.xsd.XsdAttribute;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdComposition;
import com.velnonex.ibis.configuration.utils.xsd.XsdContainer;
import com.velnonex.ibis.configuration.utils.xsd.XsdContent;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdFacet;
import com.velnonex.ibis.configuration.utils.xsd.XsdNode;
import com.velnonex.ibis.configuration.utils.xsd.XsdRestriction;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleType;
import com.velnonex.ibis.configuration.utils.xsd.XsdTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdXmlHelper;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * Model of the TreeNodes used for visualization of Xml-Content within trees.
 *
 */
public class XsdTreeModel extends DefaultTreeModel {

  // the schema which is core of these tree
  protected XsdDocument _schema = null;
  // the root bit for which a instance can be created
  // (only the first element child of the root, not a simple type!)
  protected XsdTreeNode _instanceRoot = null;

  protected boolean _allRoots = false;

  protected boolean _onlyOutputNames = false;
  protected XsdSchemaListener _listener;

  /**
   * Constructor,
   * inits the tree model.
   * @param schema
   * @param allRoots
   * @param onlyOutputNames
   */
  public XsdTreeModel( XsdDocument schema, boolean allRoots, boolean onlyOutputNames ) {
    super( null );
    super.setRoot( new XsdTreeNode( schema, allRoots, onlyOutputNames ) );
    this._schema = schema;
    this._allRoots = allRoots;
    this._onlyOutputNames = onlyOutputNames;
    this._listener = new XsdSchemaListener( this );
    this._schema.addEventListener( this._listener );
  }

  /** Constructor */
  public XsdTreeModel( TreeNode root ) {
    // This constructor leaves the schema and listener null, so reinit, addRootElement and
    // addNamespace need the schema constructor.
    super( root );
  }

  /**
   * Inits the whole model new with schema and listeners etc.
   */
  public void reinit() {
    // The listener is disabled while the root is rebuilt, so schema events raised during
    // construction do not act on the tree being replaced.
    this._listener.setEnabled( false );
    XsdTreeNode _root = new XsdTreeNode( this._schema, this._allRoots, this._onlyOutputNames );
    this.setRoot( _root );
    this.nodeStructureChanged( _root );
    this._listener.setEnabled( true );
  }

  /**
   * Adds an element to the model. If the given node is not a composite-node, its type is
   * changed to one having a sequence-composite.
   * @param parent
   * @param xsdChild
   * @return the new treeNode of the added Element.
   */
  public XsdTreeNode addElement( XsdTreeNode parent, XsdElement xsdChild ) {
    XsdType type = null;
    XsdElement parentElement = null;
    XsdComplexType complexType = null;
    // Category 1 bits are elements. An element whose type is of category 4 or 3 gets a new inline
    // complex type with a sequence, replacing its former type. Any other element type is cast to
    // XsdComplexType, so it must be complex.
    if ( parent.getXsdBit().getCategory() == XsdBit.ELEMENT_NODE ) {
      parentElement = (XsdElement) parent.getXsdBit();
      type = parentElement.getType();
      if ( type.getCategory() == XsdBit.SIMPLE_TYPE || type.getCategory() == XsdBit.BUILDIN_TYPE ) {
        Element complexTypeEl = XsdXmlHelper.createInlineComplexType( parentElement.getSchema(), "sequence" );
        complexType = XsdHelper.createComplexType(
            parentElement, complexTypeEl, parentElement.getSchema() );
        parentElement.setType( complexType );
      } else {
        complexType = (XsdComplexType) type;
      }
    } else if ( parent.getXsdBit().getCategory() == XsdBit.COMPLEX_TYPE ) {
      type = (XsdType) parent.getXsdBit();
      complexType = (XsdComplexType) type;
    }

    if ( type != null ) {
      // Listeners are muted while the type is restructured, so the intermediate states (content
      // removed, no composition yet) raise no events. They are enabled again before the child is
      // added, so that insertion is reported.
      type.getSchema().setListenersEnabled( false );
      XsdComposition composition = complexType.getComposition();
      if ( composition == null ) {
        List<XsdBit> attributes = null;
        XsdContent content = complexType.getContent();
        // Category 8 content is simple content. Its extension's attributes are kept, the content
        // is removed, and the attributes are re-added directly to the complex type, because XSD
        // does not allow a sequence next to simple content.
        if ( content.getCategory() == XsdBit.SIMPLE_CONTENT ) {
          // <simpleContent>
          attributes = content.getExtension().getChildren( "attribute" );
          complexType.removeChild( content );
        }

        // A sequence is only created when the parent is an element. For a complex-type parent
        // without a composition, composition stays null.
        if ( parentElement != null ) {
          Element sequenceCompositionElement = XsdXmlHelper.create( parentElement.getSchema(), "sequence" );
          composition = XsdHelper.createSequence( parentElement, sequenceCompositionElement, parentElement.getSchema() );
          complexType.setComposition( composition );
        }

        if ( attributes != null ) {
          for ( XsdBit attribute : attributes )
            complexType.addChild( attribute );
        }
      }
      type.getSchema().setListenersEnabled( true );

      if ( composition != null )
        composition.addChild( xsdChild );
      xsdChild.setParent( composition );

      // reinit branches
      parent.reinitBranch( true );
    }
    // The added element is taken to be the last child after the branch is rebuilt. Null is
    // returned if the parent has no children.
    return parent.getChildCount() > 0 ? (XsdTreeNode) parent.getChildAt( parent.getChildCount() - 1 ) : null;
  }

  /**
   * Adds a top level element.
   * @param xsdChild
   * @return the index of the new treeNode of the added Element.
   */
  public int addRootElement( XsdElementTopLevel xsdChild ) {
    // The element is registered in the schema first, then appended after the root's existing
    // children. For example, with 2 children the new node gets index 2.
    _schema.getDefinedBits().addElement( xsdChild );

    int idx = ( (MutableTreeNode) getRoot() ).getChildCount();
    XsdTreeNode treeNode = new XsdTreeNode( xsdChild, false, true );
    insertNodeInto( treeNode, (MutableTreeNode) getRoot(), idx );

    // if it is the first root, add the appropriate child to the model
    if ( idx == 0 ) {
      nodeStructureChanged( (TreeNode) getRoot() );
    }
    return idx;
  }

  public void addNamespace( String prefix, String uri ) {
    String prefixToUse = StringUtil.isSet( prefix ) ? prefix : "ns";

    Element xmlRoot = _schema.getXmlDefinition().getRootElement();
    String usedPrefix = prefixToUse;
    // as long as prefixes are defined
    int i = 0;
    // Picks the first prefix not yet bound on the schema root. An unset prefix falls back to "ns".
    // For example, if "ns" and "ns0" are taken, "ns1" is used. The URI is declared even if another
    // prefix already maps to it.
    while ( xmlRoot.getNamespaceForPrefix( usedPrefix ) != null ) {
      // change prefix
      usedPrefix = prefixToUse + i;
      i++;
    }
    xmlRoot.addNamespace( usedPrefix, uri );
  }

  /**
   * Adds an attribute to the model. If the type is not a complex type, it is replaced by a complex type
   * with simple content extending the former type.
   * @param parent
   * @param xsdChild
   * @return the first child treeNode of the parent.
   */
  public XsdTreeNode addAttribute( XsdTreeNode parent, XsdAttribute xsdChild ) {
    XsdElement parentElement = null;
    XsdType type = null;
    if ( parent.getXsdBit().getCategory() == XsdBit.ELEMENT_NODE ) {
      parentElement = (XsdElement) parent.getXsdBit();
      type = parentElement.getType();
    } else {
      type = (XsdType) parent.getXsdBit();
    }

    XsdComplexType complexType = null;
    // A type that is not of category 5 is wrapped in an inline complex type with simple content
    // extending it, so attributes can be added while the value type is kept. The base name uses
    // the prefix the schema binds to the type's namespace URI, so that namespace must be declared.
    if ( type.getCategory() != XsdBit.COMPLEX_TYPE ) {
      Element complexTypeEl = XsdXmlHelper.createInlineComplexTypeWithSimpleContent( xsdChild.getSchema() );

      Namespace elementNamespace = parent.getXsdBit().getSchema().getNamespaceForURI( type.getQName().getURI() );
      String baseQName = XsdHelper.getQualifiedName( elementNamespace.getPrefix(), type.getQName().getLocalName() );

      complexTypeEl.element( "simpleContent" ).add(
          XsdXmlHelper.createExtension( xsdChild.getSchema(), baseQName ) );
      complexType = XsdHelper.createComplexType(
          parentElement, complexTypeEl, xsdChild.getSchema() );

      if ( parentElement != null )
        parentElement.setType( complexType );
    } else {
      complexType = (XsdComplexType) type;
    }
    // An existing complex type must have content with a derivation to receive the attribute.
    complexType.getContent().getDerivation().addAttribute( xsdChild );
    xsdChild.setParent( complexType.getContent().getDerivation() );
    return (XsdTreeNode) parent.getChildAt( 0 );
  }

  /**
   * Adds a Facet to the model.
   * @param parent - the parent node or/and bit to which the facet is added
   * @param facet
   * @return the new xsdTreeNode that was created for the facet.
   */
  public XsdTreeNode addFacet( XsdTreeNode parent, XsdFacet facet ) {

    XsdBit bit = parent.getXsdBit();
    XsdType type;
    // For a node the facet goes onto its type; otherwise the bit is taken to be the type itself.
    if ( XsdHelper.isNode( bit ) ) {
      type = ( (XsdNode) bit ).getType();
    } else {
      type = (XsdType) bit;
    }
    XsdRestriction restriction = type.getRestriction();
    // Without a restriction, a new simple type named after the old type is created and set on the
    // bit. The cast needs the bit to be a node in this case.
    if ( restriction == null ) {
      XsdSimpleType simpleType = XsdHelper.createSimpleType(
          bit, XsdXmlHelper.createSimpleType( bit.getSchema(), null, type.getName() ), bit.getSchema() );
      ( (XsdNode) bit ).setType( simpleType );
      restriction = simpleType.getRestriction();
    }

    restriction.addChild( facet );
    return (XsdTreeNode) parent.getChildAt( parent.getChildCount() - 1 );
  }

  /**
   * Adds a bit to the model. Only elements and attributes are added.
   * @param parent
   * @param bit
   * @return the new treeNode of the added Element.
   */
  public XsdTreeNode addBit( XsdTreeNode parent, XsdBit bit ) {
    // Only categories 1 and 2 are added. Every other bit returns null and leaves the schema
    // unchanged.
    if ( bit.getCategory() == XsdBit.ELEMENT_NODE )
      return addElement( parent, (XsdElement) bit );
    if ( bit.getCategory() == XsdBit.ATTRIBUTE_NODE )
      return addAttribute( parent, (XsdAttribute) bit );
    if ( bit.getCategory() == XsdBit.COMPLEX_TYPE || bit.getCategory() == XsdBit.SIMPLE_TYPE ) {
    }
    return null;
  }

  /**
   * Executes the move of the xsdBit behind the given treeNode.
   * @param treeNode
   * @param positionChange 1 = one down, -1 = one up
   * @return true if the bit was moved within its parent
   */
  public boolean moveTreeNode( XsdTreeNode treeNode, int positionChange ) {
    XsdTreeNode previous = treeNode.getPrevious();

    // A move up is refused when the node above is of category 0, so nothing moves above such a
    // node.
    if ( positionChange < 0 && previous != null && previous.getXsdBit().getCategory() == XsdBit.ANNOTATION ) {
      return false;
    }
    XsdBit bit = treeNode.getXsdBit();
    // Bits with a parent are nested. Bits without one are top level and move in the schema's
    // defined bits; that branch still returns false.
    if ( bit.getParent() != null ) {
      XsdTreeNode parentTreeNode = (XsdTreeNode) treeNode.getParent();
      XsdContainer parentFromTreeNode = (XsdContainer) parentTreeNode.getXsdBit();
      XsdContainer parent = (XsdContainer) bit.getParent();

      // if it is a facet
      if ( bit.getCategory() == XsdBit.FACET ) {
        // Facets move only within their own parent, and the result of that move is returned.
        return ( parent.moveChild( bit, positionChange ) );
      }

      // Other bits walk up their XSD parents. The bit is moved inside the nearest composition that
      // accepts the move; if that fails, the enclosing container becomes the bit and is moved in
      // its own composition instead. The walk stops at the bit shown by the parent tree node or at
      // the top.
      do {
        if ( parent instanceof XsdComposition ) {
          if ( parent.moveChild( bit, positionChange ) )
            return true;
        }
        bit = parent;
        parent = (XsdContainer) bit.getParent();
      } while ( parent != parentFromTreeNode && parent != null );
      return false;
    } else {
      if ( positionChange == -1 )
        bit.getSchema().getDefinedBits().moveUp( (XsdTopLevel) bit );
      else
        bit.getSchema().getDefinedBits().moveDown( (XsdTopLevel) bit );
    }
    return false;
  }

  /**
   * Moves an element (with all (sub-)children).
   * @param treeNode
   * @param newParent
   */
  public XsdTreeNode moveTreeNode( XsdTreeNode treeNode, XsdTreeNode newParent ) {

    // A move removes the bit from its old XSD parent and re-adds it through addBit. Only
    // categories 1 and 2 are re-added; any other bit is removed and null is returned.
    remove( treeNode );
    XsdTreeNode bit = addBit( newParent, treeNode.getXsdBit() );

    nodeStructureChanged( newParent );
    return bit;
  }

  /**
   * Copies an element (with all (sub-)children).
   * @param treeNode
   * @param newParent
   */
  public XsdTreeNode copyTreeNode( XsdTreeNode treeNode, XsdTreeNode newParent ) {

    // The copy is created against the new parent's bit; for categories other than 1 and 2 nothing
    // is added and null is returned.
    XsdTreeNode copiedNode = addBit( newParent, XsdHelper.createCopy( newParent.getXsdBit(), treeNode.getXsdBit() ) );

    nodeStructureChanged( newParent );
    return copiedNode;
  }

  /**
   * Removes an element (with all (sub-)children).
   * @param node
   */
  public void remove( XsdTreeNode node ) {
    XsdBit parent = node.getXsdBit().getParent();
    if ( parent instanceof XsdContainer ) {
      ( (XsdContainer) parent ).removeChild( node.getXsdBit() );
    } else if ( parent == null ) {
      // A bit without a parent is top level and is removed from the schema. A parent that is not a
      // container is left as it is.
      node.getXsdBit().getSchema().removeTopLevelBit( node.getXsdBit() );
    }
  }

  /**
   * Changes the Composition within node.
   * @param node
   * @param targetComposition
   */
  public void changeComposition( XsdTreeNode node, int targetComposition ) {
    XsdComplexType complexType = null;
    // Only a complex type of category 5, either an element's type or the bit itself, is changed.
    // For other nodes nothing happens and no event is fired.
    if ( node.getXsdBit().getCategory() == XsdBit.ELEMENT_NODE ) {
      XsdType type = ( (XsdElement) node.getXsdBit() ).getType();
      if ( type.getCategory() == XsdBit.COMPLEX_TYPE ) {
        complexType = (XsdComplexType) type;
      }
    } else if ( node.getXsdBit().getCategory() == XsdBit.COMPLEX_TYPE ) {
      complexType = (XsdComplexType) node.getXsdBit();
    }

    if ( complexType != null ) {
      complexType.changeComposition( targetComposition );
      nodeStructureChanged( node );
    }
  }

  /**
   * Converts an element to a top level element ref.
   * @param node
   */
  public void changeToTopLevelElement( XsdTreeNode node ) {
    XsdNode xsdNode = (XsdNode) node.getXsdBit();
    xsdNode.getSchema().convertToTopLevelRef( xsdNode );
    nodeStructureChanged( node );
  }

  /**
   * Converts an type to a top level type.
   * @param node
   * @param newName
   */
  public void changeToTopLevelType( XsdTreeNode node, String newName ) {
    XsdType type = ( (XsdNode) node.getXsdBit() ).getType();
    type.getSchema().convertToTopLevelType( type, newName );
    nodeStructureChanged( node );
  }

  public XsdDocument getSchema() {
    return this._schema;
  }

  /**
   * Returns the rootelement, which can be used to create instances.
   * @return
   */
  public XsdTreeNode getRootForInstance() {
    // Found lazily and cached. Only toggleRootForInstance replaces the cached value, so later
    // changes to the root's children do not update it.
    if ( this._instanceRoot == null ) {
      XsdTreeNode root = (XsdTreeNode) getRoot();

      if ( this._instanceRoot == null && root.getChildCount() > 0 ) {
        // find root for instancing, which is the first first-level child, containing an element. no simple type!
        for ( int i = 0; i < root.getChildCount(); i++ ) {
          XsdTreeNode node = (XsdTreeNode) root.getChildAt( i );
          if ( node.getXsdBit() != null && node.getXsdBit().getCategory() == XsdBit.ELEMENT_NODE ) {
            this._instanceRoot = node;
            break;
          }
        }
      }
    }
    return this._instanceRoot;
  }

  @Override
  public void valueForPathChanged( TreePath path, Object newValue ) {
    if ( path == null )
      return;

    XsdTreeNode treeNode = (XsdTreeNode) path.getLastPathComponent();
    XsdBit node = treeNode.getXsdBit();
    // Facets (category 15) take the edited text as their value; every other bit takes it as its
    // name. newValue must not be null.
    if ( node.getCategory() == XsdBit.FACET )
      ( (XsdFacet) node ).setValue( newValue.toString() );
    else
      node.setName( newValue.toString() );
    nodeChanged( treeNode );
  }

  /**
   * Adds or removes the other roots from the instance root.
   * @param rootForInstance
   */
  public void toggleRootForInstance( XsdTreeNode rootForInstance ) {
    XsdTreeNode root = (XsdTreeNode) getRoot();
    if ( rootForInstance == this._instanceRoot ) {
      this._instanceRoot = null;

      // reinit other roots
      setRoot( new XsdTreeNode( this._schema, this._allRoots, false ) );
    } else {
      // remove the other roots from treenode
      for ( int i = root.getChildCount() - 1; i >= 0; i-- ) {
        MutableTreeNode child = (MutableTreeNode) root.getChildAt( i );
        if ( child != rootForInstance )
          remove( (XsdTreeNode) child );
      }
    }
    this._instanceRoot = rootForInstance;
  }

  /**
   * searches for a xpath-based query in this xsd-tree
   * @param path - the xpath query
   * @return - a List with all found treepaths matching this path expression
   */
  @SuppressWarnings ( "unchecked" )
  public List<TreePath> searchXPath( String path ) {
    List<TreePath> found = new ArrayList<TreePath>();
    if ( root != null && path != null ) {
      XsdElement rootElement = (XsdElement) ( (XsdTreeNode) root ).getXsdBit();
      Document instance = rootElement.getInstance().getDocument();
      instance.selectNodes( path );
    }
    return found;
  }

  /**
   * searches for a specific text (case insensitive) in this XsdTree
   * @param text - the text to search for
   * @return - a List of all found treePaths containing the search text
   */
  public List<TreePath> searchTextCaseInsensitive( String text ) {
    List<TreePath> found = new ArrayList<TreePath>();
    if ( root != null && text != null ) {
      XsdTreeModel.recursiveTextSearch( (XsdTreeNode) root, text, found );
    }
    return found;
  }

  /**
   * recursively searches a string fragment within the xsdTreeModel.
   * If this string fragment is found within the string representation of a treeNode, its treePath is added to the
   * given treePath List.
   * @param node - the node to check for the search parameter
   * @param text - the parameter text
   * @param found - the List to collect all found instances
   */
  public static void recursiveTextSearch( XsdTreeNode node, String text, List<TreePath> found ) {
    String nodeAsString = node.toString();
    // Case-insensitive substring match. An empty text matches every node, and children of a
    // matching node are still searched.
    if ( nodeAsString != null && nodeAsString.toLowerCase().indexOf( text.toLowerCase() ) >= 0 ) {
      found.add( new TreePath( node.getPath() ) );
    }
    // check children nodes if any.
    Iterator<?> it = node.getChildList().iterator();
    while ( it.hasNext() ) {
      XsdTreeModel.recursiveTextSearch( (XsdTreeNode) it.next(), text, found );
    }
  }

  /**
   * returns the TreeNode for the given XsdBit.
   * @param bit - the bit to find a treeNode for
   * @return - the TreeNode that has the given Bit as its value.
   */
  public XsdTreeNode getTreeNode( XsdBit bit ) {
    return getTreeNode( (XsdTreeNode) getRoot(), bit );
  }

  /**
   * returns the TreeNode (depth-first with fixed starting point) for the given XsdBit.
   * @param bit - the bit to find a treeNode for
   * @param from - the treeNode from which to start looking
   * @return - the TreeNode that has the given Bit as its value.
   */
  @SuppressWarnings ( "unchecked" )
  public XsdTreeNode getTreeNode( XsdTreeNode from, XsdBit bit ) {
    // also handle Facets
    if ( bit != null && ( XsdHelper.isNode( bit ) || bit.getCategory() == XsdBit.DOCUMENTATION
        || bit.getCategory() == XsdBit.FACET ) ) {
      // The search starts at the children of from, so from itself is never matched. Bits other
      // than nodes and categories 16 and 15 return null.
      List<XsdTreeNode> childs = (List<XsdTreeNode>) from.getChildList();
      return getTreeNodeDeep( childs, bit );
    }
    return null;
  }

  /**
   * implements a depth first search for the given bit
   * @param childs - the child-treeNodes to search in, if the search might not be successful in this level
   * @param bit - the bit to find a treeNode for
   * @return - the TreeNode that has the given Bit as its value.
   */
  @SuppressWarnings ( "unchecked" )
  protected XsdTreeNode getTreeNodeDeep( List<XsdTreeNode> childs, XsdBit bit ) {
    XsdTreeNode result = null;
    for ( XsdTreeNode treeNode : childs ) {
      XsdBit childBit = treeNode.getXsdBit();
      // if we found the right node, we return
      if ( childBit == bit ) {
        return treeNode;
      } else if ( childBit != null && XsdHelper.isNode( childBit ) && ( (XsdNode) childBit ).getType() == bit ) {
        return treeNode;
      } else {
        // especially for toplevel types, it makes no sense to search within them
        if ( !( bit instanceof XsdTopLevel ) ) {
          // else, we check its sub children
          List<XsdTreeNode> subChilds = (List<XsdTreeNode>) treeNode.getChildList();
          result = getTreeNodeDeep( subChilds, bit );
          // if we have a result, we return it, try again otherwise
          if ( result != null ) {
            return result;
          }
        }
      }
    }
    // if this probe did not yield in a result, null is returned
    return null;
  }

  /**
   * method to get all TreeNodes for a specific bit - this method has sense
   * to distinguish all elements where a specific type is used for.
   * @param bit - the XsdBit to search an associated TreeNode for
   * @return - a Set of XsdTreeNodes where the given XsdBit is referenced from.
   */
  @SuppressWarnings ( "unchecked" )
  public Set<XsdTreeNode> getTreeNodes( XsdBit bit ) {
    Set<XsdTreeNode> foundTreeNodes = new HashSet<XsdTreeNode>();
    // for start, we only can look for types or nodes as parameters
    if ( bit != null && ( XsdHelper.isType( bit ) || XsdHelper.isNode( bit ) || bit.getCategory() == XsdBit.DOCUMENTATION
        || bit.getCategory() == XsdBit.FACET ) ) {
      List<XsdTreeNode> childs = ( (List<XsdTreeNode>) ( (XsdTreeNode) getRoot() ).getChildList() );
      getTreeNodesDeep( foundTreeNodes, childs, bit );
    } else {
      return null;
    }
    return foundTreeNodes;
  }

  /**
   * Implementation of a depth-first search for XsdTreeNodes. All identified treeNodes are added in
   * the given Set<XsdTreeNode> foundTreeNodes
   * @param foundTreeNodes - the set collecting the found treeNodes
   * @param childs - the List of children to search in
   * @param bit - the XsdBit to search for
   */
  @SuppressWarnings ( "unchecked" )
  private void getTreeNodesDeep( Set<XsdTreeNode> foundTreeNodes, List<XsdTreeNode> childs, XsdBit bit ) {
    for ( XsdTreeNode treeNode : childs ) {
      XsdBit childBit = treeNode.getXsdBit();
      // if we found the right node, we add it to our set
      if ( childBit == bit ) {
        foundTreeNodes.add( treeNode );
      } else {
        // if it extends or references our type we also found a node
        if ( childBit != null && XsdHelper.isNode( childBit ) && ( (XsdNode) childBit ).getType() == bit ) {
          foundTreeNodes.add( treeNode );
        } else {
          // else, we check its sub children
          List<XsdTreeNode> subChilds = treeNode.getChildList();
          getTreeNodesDeep( foundTreeNodes, subChilds, bit );
        }
      }
    }
  }

}

/*
 * Builds a lazily expanded tree over a schema model: each node wraps one XsdBit and fills its
 * child list on first request by walking the bit's type with wanderer, which turns attributes,
 * elements, enumeration facets and documented annotations into child nodes. Every child is made
 * through createTreeNode, which checks the ancestors for the same referenced complex type and, on
 * a match, marks the child recursive and not deep so expansion stops there; it also flags children
 * as external. A root built from an XsdDocument takes the schema's roots and, when asked, the
 * roots of each included schema, always flagged external. The remaining fields are display flags
 * read and written by the surrounding tree table.
 */
package com.velnonex.ibis.configuration.utils.xsdtree;

import com.velnonex.ibis.configuration.utils.xmltree.AbstractXmlProcessingTreeNode;
import com.velnonex.ibis.configuration.utils.xsd.XsdAnnotation;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdContainer;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.XsdNode;
import com.velnonex.ibis.configuration.utils.xsd.XsdReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Element;
import org.dom4j.Node;

public class XsdTreeNode extends AbstractXmlProcessingTreeNode
{
    private static final long serialVersionUID = 1L;

    /**
     * Shared by all instances; isLeaf uses it to log failures while building children.
     */
    static IBISTracer Tracer = IBISTracer.getTracer( XsdTreeNode.class );

    /**
     * Shown by toString only when the node has no bit, as for a schema root.
     */
    protected String _name = "root";
    protected XsdBit _xsdBit;
    /**
     * When true, toString prints only the bit's name instead of the bit's full text.
     */
    protected boolean _onlyNameOutput = false;
    /**
     * When false, wanderer adds nothing, so the node stays a leaf. An element child is also
     * skipped when this node's parent is not deep.
     */
    protected boolean _deep = true;
    /**
     * Set from isTreeNodeRecursive by createTreeNode; a recursive node is always created with
     * _deep false.
     */
    protected boolean _isRecursive = false;
    protected static String __errorMessage;
    protected static boolean __isError = false;
    /**
     * Becomes true once wanderer has added at least one enumeration facet as a child.
     */
    protected boolean _facetChilds = false;

    protected boolean _isDistinct = false;
    protected boolean _isProcessed = false;
    protected boolean _isMarked = false;
    protected boolean _attributesAsRows = false;
    protected boolean _valuesAsRows = false;
    protected boolean _isBreakpoint = false;

    protected int _age = 0;
    /**
     * True for nodes from an included schema or from another target namespace than their parent;
     * children of an external node inherit it in createTreeNode.
     */
    protected boolean _external;

    protected boolean _isTextNodeCreated;
    protected boolean _isParentTextNodeCreated;
    protected boolean _isInitialTextNode;

    @Override
    public void reinitBranchStopDuplicate( boolean forceNewList_ ){ };

    protected XsdTreeNode()
    {
    }

    /**
     * Leaves children null, which getChildList takes as not yet built.
     */
    public XsdTreeNode( XsdBit xsdBit_, boolean onlyNameOutput_,
                        boolean deep_ )
    {
        _xsdBit = xsdBit_;
        _onlyNameOutput = onlyNameOutput_;
        _deep = deep_;
    }

    public XsdTreeNode( XsdBit xsdBit_, boolean onlyNameOutput_,
                        boolean deep_, boolean isRecursive_ )
    {
        this( xsdBit_, onlyNameOutput_, deep_ );
        _isRecursive = isRecursive_;
    }

    public String getName()
    {
        return _name;
    }

    /** Creates a root node holding the roots of the given schema */
    public XsdTreeNode( XsdDocument xsdSchema_, boolean allRootNodes, boolean onlyNameOutput_ )
    {
        // The list is created here, so getChildList never walks anything for this bitless root and
        // returns exactly the roots added below.
        _onlyNameOutput = onlyNameOutput_;
        children = new Vector();

        if( allRootNodes )
        {
            List roots = xsdSchema_.getAllRoots();
            // _external is still false at this point, so the schema's own roots are added as
            // internal.
            addBits( roots, true, this.isExternal() );
            // Each map value is a list of included documents; every one of their roots is added
            // with external set to true.
            Iterator includedSchemas =
                xsdSchema_.getMetaData().getSchemas().values().iterator();

            XsdDocument xsdDoc;
            List xsdDocList;
            Iterator xsdDocListIterator;

            while( includedSchemas.hasNext() )
            {
                xsdDocList = ( List )includedSchemas.next();
                xsdDocListIterator = xsdDocList.iterator();

                while( xsdDocListIterator.hasNext() )
                {
                    xsdDoc = ( XsdDocument )xsdDocListIterator.next();
                    addBits( xsdDoc.getAllRoots(), true, true );
                }
            }
        }
        else
        {
            List roots = xsdSchema_.getRoots();
            addBits( roots, true, this.isExternal() );
        }
    }

    /**
     * Requires this node to have a bit. Prefixes the qualified names of the ancestors until one
     * without a bit (the root) is reached, so element b under element a under the root gives
     * "/a/b".
     */
    public String getXsdPath()
    {
        String path = this._xsdBit.getQName().toString();
        XsdTreeNode parent = ( XsdTreeNode )this.getParent();

        while( parent != null && parent.getXsdBit() != null )
        {
            path = parent.getXsdBit().getQName().toString() + "/" + path;
            parent = (XsdTreeNode) parent.getParent();
        }

        path = "/" + path;

        return path;
    }

    public boolean isFacetChilds()
    {
        return _facetChilds;
    }

    /**
     * setExternal here overrides whatever createTreeNode chose. Calling getChildList builds each
     * child's own children right away, one level below the child.
     */
    protected void addBits( Collection bits, boolean deep, boolean external_ )
    {
        Iterator i = bits.iterator();
        XsdTreeNode child;
        XsdBit bit;

        while( i.hasNext() )
        {
            bit = (XsdBit) i.next();
            child = createTreeNode( bit, this._onlyNameOutput, deep );
            child.setExternal( external_ );
            children.add( child );
            child.setParent( this );
            child.getChildList();
        }
    }

    /**
     * Same as addBits for one bit; note the parameter order external, deep, which is the reverse
     * of addBits.
     */
    protected void addBit( XsdBit bit, boolean external_, boolean deep )
    {
        XsdTreeNode child;
        child = createTreeNode( bit, this._onlyNameOutput, deep );
        child.setExternal( external_ );
        children.add( child );
        child.setParent( this );
        child.getChildList();
    }

    /**
     * Compares bits by identity, not equals, and returns -1 when no child wraps b. May build the
     * child list as a side effect.
     */
    public int getIndexOf( XsdBit b )
    {
        int i = 0;

        for( Iterator it = getChildList().iterator(); it.hasNext(); )
        {
            if( ( (XsdTreeNode)it.next() ).getXsdBit() == b )
                return i;

            i++;
        }

        return -1;
    }

    /**
     * Returns null for the first child; requires a parent.
     */
    public XsdTreeNode getPrevious()
    {
        int idx = getParent().getIndex( this );
        if( idx > 0 ) return (XsdTreeNode) getParent().getChildAt( idx - 1 );
        return null;
    }

    public boolean isOnlyNamesOutput()
    {
        return _onlyNameOutput;
    }

    public void setXsdBit( XsdBit bit )
    {
        _xsdBit = bit;
    }

    public XsdBit getXsdBit()
    {
        return _xsdBit;
    }

    public boolean isLeaf()
    {
        boolean isLeaf = true;

        // Building the children can throw XsdException; the node is then logged and treated as a
        // leaf.
        try
        {
            isLeaf = getChildList().size() == 0;
        }
        catch( XsdException e )
        {
            Tracer.warn( "isLeaf() ", e );
        }

        return isLeaf;
    }

    /**
     * Builds the list once; a null list means not built yet, and reinit sets it back to null. A
     * node bit is expanded through its type, a type bit through itself, and any other bit (facet,
     * annotation) gets an empty list.
     */
    public List getChildList()
    {
        if( children == null )
        {
            // Assigned before walking so that the getChildList calls inside wanderer return this
            // same list instead of starting the build again.
            children = new Vector();

            if( _xsdBit != null )
            {
                if( XsdHelper.isNode( _xsdBit ) )
                {
                    XsdNode xsdElement = (XsdNode) _xsdBit;
                    XsdContainer container = xsdElement.getType();

                    if( container != null )
                    {
                        wanderer( container );
                    }
                }
                else if( XsdHelper.isType( _xsdBit ) )
                {
                    XsdType xsdType = ( XsdType)_xsdBit;
                    wanderer( xsdType );
                }
            }
        }

        return children;
    }

    /**
     * Adds a node for the bit's annotation only when it has documentation, so an element's
     * documentation node comes directly before the element's own node.
     */
    protected void handleAnnotation( XsdBit bit )
    {
        XsdAnnotation annotation = bit.getAnnotation();

        if( annotation != null && annotation.hasDocumentation() )
        {
            XsdTreeNode child = createTreeNode( annotation, this._onlyNameOutput, this._deep );
            children.add( child );
            child.setParent( this );
        }
    }

    /**
     * Walks the children of the container and adds tree nodes for
     * attributes, elements, enumeration facets and documented annotations.
     */
    @SuppressWarnings("null")
    protected void wanderer( XsdContainer container )
    {
        // This is where expansion is cut off: a recursive container or a node that is not deep
        // yields no children.
        if( container.isRecursive() || !isDeep() )
            return;

        // Schema listeners are switched off for the walk and switched back on after the loop.
        container.getSchema().setListenersEnabled( false );

        Iterator i = container.getChildren().iterator();
        XsdBit bit;
        XsdTreeNode child;

        while( i.hasNext() )
        {
            bit = (XsdBit)i.next();

            XsdHelper.log( "wanderer container: " + bit.getXmlDefinition().getName() +
                           " : " +
                           bit.getName() + " : " + bit.getCategoryName() );

            // container whose enumeration facets become child nodes
            if( bit.getCategory() == XsdBit.RESTRICTION )
            {
                handleAnnotation( bit );

                Iterator j = ( (XsdContainer)bit ).getChildren().iterator();
                XsdBit enumItem;

                while( j.hasNext() )
                {
                    enumItem = (XsdBit)j.next();

                    // facet category
                    if( enumItem.getCategory() == XsdBit.FACET &&
                        enumItem.getXmlDefinition().getName().equals( "enumeration" ) )
                    {
                        this._facetChilds = true;
                        XsdTreeNode childEnum =
                            createTreeNode( enumItem, this._onlyNameOutput, this._deep );
                        this.getChildList().add( childEnum );
                        childEnum.setParent( this );
                    }
                }
            }

            // attribute: placed in front of the other children
            if( bit.getCategory() == XsdBit.ATTRIBUTE_NODE )
            {
                handleAnnotation( bit );

                child = createTreeNode( bit, this._onlyNameOutput, this._deep );
                // Inserted at index 0, so attributes end up ahead of elements, in reverse order of
                // appearance, while their annotation nodes are appended at the end.
                this.getChildList().add( 0, child );
                child.setParent( this );
            }
            // element
            else if( bit.getCategory() == XsdBit.ELEMENT_NODE )
            {
                handleAnnotation( bit );

                // An element is dropped when the parent tree node is not deep, so a non-deep
                // node's children stay without elements.
                if( getParent() != null && getParent() instanceof XsdTreeNode &&
                    ! ( (XsdTreeNode) this.getParent() ).isDeep() )
                {
                    continue;
                }

                // The child is deep only if this node is deep and the bit is not itself recursive;
                // createTreeNode can still clear it after the ancestor check.
                child = createTreeNode( bit, this._onlyNameOutput,
                                        ( this._deep && ! bit.isRecursive() ) );
                this.getChildList().add( child );
                child.setParent( this );
            }
            else if( bit instanceof XsdContainer )
            {
                this.wanderer( (XsdContainer)bit );
            }
            // annotation
            else if( bit.getCategory() == XsdBit.ANNOTATION )
            {
                XsdAnnotation annotation = (XsdAnnotation)bit;

                if( annotation.hasDocumentation() )
                {
                    child = createTreeNode( annotation, this._onlyNameOutput, this._deep );
                    this.getChildList().add( child );
                    child.setParent( this );
                }
            }
        } // End while

        container.getSchema().setListenersEnabled( true );
    }

    /**
     * Checks only node bits with a complex type whose first child is a reference. Climbs from this
     * node through its XsdTreeNode ancestors and returns true at the first ancestor whose top
     * level, referenced top level, or first child's referenced top level equals the one the new
     * bit references; for example an element referencing type T under an ancestor element also
     * referencing T gives true.
     */
    public boolean isTreeNodeRecursive( XsdBit treeNodeBit )
    {
        boolean isNode = treeNodeBit instanceof XsdNode;
        boolean checkRecursion = false;
        XsdTreeNode parent = this;
        XsdType treeNodeType = null;
        List<XsdBit> treeNodeChildren = null;
        XsdBit treeNodeRefBit = null;
        XsdBit parentBit = null;

        if( isNode )
        {
            treeNodeType = ( (XsdNode)treeNodeBit ).getType();
            if( treeNodeType != null )
            {
                // The first child of the node bit itself is taken as its type reference.
                treeNodeChildren = ( (XsdContainer) treeNodeBit ).getChildren();
                treeNodeRefBit = treeNodeChildren.isEmpty() ? null : treeNodeChildren.get( 0 );
                checkRecursion =
                        ( treeNodeRefBit != null ) && treeNodeRefBit.isReference() &&
                        treeNodeType.isComplexType();
            }
        }

        if( checkRecursion )
        {
            XsdReference nodeRef = ( XsdReference ) treeNodeRefBit;
            XsdTopLevel treeNodeTopLevel = nodeRef.getTopLevel();

            // walk up the ancestors looking for the same referenced top level type
            while( parent != null )
            {
                parentBit = parent.getXsdBit();

                if( parentBit != null )
                {
                    if( parentBit instanceof XsdComplexTypeTopLevel )
                    {
                        if( parentBit.equals( treeNodeTopLevel ) )
                        {
                            return true;
                        }
                    }
                    else
                    if( parentBit.isReference() &&
                        ( parentBit.getCategory() == XsdBit.COMPLEX_TYPE ) )
                    {
                        XsdReference refParentBit = ( XsdReference ) parentBit;
                        XsdTopLevel parentTopLevel = refParentBit.getTopLevel();
                        if( parentTopLevel.equals( treeNodeTopLevel ) )
                        {
                            return true;
                        }
                    }
                    else
                    {
                        XsdNode parentNodeBit = ( XsdNode ) parentBit;
                        treeNodeType = parentNodeBit.getType();
                        List<XsdBit> parentNodeChildren =
                                ( ( XsdContainer) parentNodeBit ).getChildren();
                        XsdBit parentNodeRefBit = parentNodeChildren.get( 0 );
                        if( parentNodeRefBit.isReference() && treeNodeType.isComplexType() )
                        {
                            XsdReference refParentNodeRefBit =
                              ( XsdReference ) parentNodeRefBit;
                              XsdTopLevel parentTopLevel =
                                refParentNodeRefBit.getTopLevel();
                            if( parentTopLevel.equals( treeNodeTopLevel ) )
                            {
                                return true;
                            }
                        }
                    }
                }
                // Climbing stops at the first parent that is not an XsdTreeNode.
                if( parent.getParent() instanceof XsdTreeNode )
                {
                    parent = ( XsdTreeNode ) parent.getParent();
                }
                else
                {
                    parent = null;
                }
            }
        }

        return false;
    }

    /**
     * Drops the children and rebuilds them at once, so the new list reflects the current model.
     */
    public void reinit()
    {
        removeAllChildren();
        children = null;
        getChildList();
    }

    /**
     * An external parent passes its flag on; otherwise the child is external when its schema's
     * target namespace URI differs from this node's, for example parent in namespace A and child
     * defined in B. A root without a bit leaves the flag false.
     */
    protected XsdTreeNode createTreeNode( XsdBit bit, boolean onlyNameOutput, boolean deep )
    {
        boolean isRecursive = this.isTreeNodeRecursive( bit );
        boolean checkDeep = deep && !isRecursive;
        XsdTreeNode bn = new XsdTreeNode( bit, onlyNameOutput, checkDeep, isRecursive );
        if( this.isExternal() )
        {
            bn.setExternal( this.isExternal() );
        }
        else if( _xsdBit != null && !( this._xsdBit.getSchema().getTargetNamespaceURI().equals(
                               bit.getSchema().getTargetNamespaceURI() ) ) )
        {
            bn.setExternal( true );
        }
        return bn;
    }

    public boolean isDeep()
    {
        return _deep;
    }

    public String toString()
    {
        if( _xsdBit != null )
        {
            return _onlyNameOutput ?
                   _xsdBit.getName() :
                   _xsdBit.toString();
        }
        else return _name;
    }

    public int getAge()
    {
        return _age;
    }

    /**
     * Both arguments are ignored; the text is that of toString.
     */
    public String getTextForNode( boolean expanded, List errorFromTableModel )
    {
        return toString();
    }

    /**
     * Errors are not tracked here: getError always gives null, isError false, and setError keeps
     * nothing.
     */
    public String getError()
    {
        return null;
    }

    @Override
    public void setError( String errorMessage_ ){ };

    public boolean isError()
    {
        return false;
    }

    public int getXmlChildCount()
    {
        return getChildList().size();
    }

    /**
     * Gives null for a root node, which has no bit.
     */
    public Node getXmlNode()
    {
        return _xsdBit != null ? _xsdBit.getXmlDefinition() : null;
    }

    public boolean isAttributesAsRows()
    {
        return _attributesAsRows;
    }

    public boolean isBreakpoint()
    {
        return _isBreakpoint;
    }

    public boolean isDistinct()
    {
        return _isDistinct;
    }

    public boolean isMarked()
    {
        return _isMarked;
    }

    public boolean isProcessed()
    {
        return _isProcessed;
    }

    public boolean isValuesAsRows()
    {
        return _valuesAsRows;
    }

    /**
     * For a node bit the type is used; the container re-reads its own children before this node's
     * children are rebuilt by reinit.
     */
    public void reinitBranch( boolean expand )
    {
        XsdBit bit = getXsdBit();

        if( bit instanceof XsdNode )
        {
            bit = ( ( XsdNode )bit ).getType();
        }

        if( bit instanceof XsdContainer )
        {
            ( ( XsdContainer )bit ).reinitChildren();
        }

        this.reinit();
    }

    public void setAge( int age )
    {
        _age = age;
    }

    public void setAttributesAsRows( boolean asRows )
    {
        _attributesAsRows = asRows;
    }

    public void setBreakpoint( boolean isBreakpoint )
    {
        _isBreakpoint = isBreakpoint;
    }

    public void setDistinct( boolean isDistinct )
    {
        _isDistinct = isDistinct;
    }

    public void setMarked( boolean isMarked )
    {
        _isMarked = isMarked;
    }

    public void setProcessed( boolean isProcessed )
    {
        _isProcessed = isProcessed;
    }

    public void setValuesAsRows( boolean asRows )
    {
        _valuesAsRows = asRows;
    }

    /**
     * Only an element is accepted, and it is written through to the wrapped bit, so the node must
     * have a bit; any other node type raises IllegalArgumentException.
     */
    public void setXmlNode( Node xmlNode )
    {
        if( xmlNode.getNodeType() == Node.ELEMENT_NODE )
        {
            _xsdBit.setXmlDefinition( ( Element )xmlNode );
        }
        else
        {
            throw new IllegalArgumentException( "supplied node must be an element" );
        }
    }

    public void setExternal( boolean external_ )
    {
        this._external = external_;
    }

    public boolean isExternal()
    {
        return _external;
    }

    public void setTextNodeCreated( boolean value )
    {
        _isTextNodeCreated = value;
    }

    public boolean isTextNodeCreated()
    {
        return _isTextNodeCreated;
    }

    public void setIsParentTextNodeCreated( boolean value )
    {
        _isParentTextNodeCreated = value;
    }

    public boolean isParentTextNodeCreated()
    {
        return _isParentTextNodeCreated;
    }

    public void setIsInitialTextNode( boolean value )
    {
        _isInitialTextNode = value;
    }

    public boolean isInitialTextNode()
    {
        return _isInitialTextNode;
    }
}

/*
 * Builds an index of identifiable objects from one XML tree and then removes those objects from
 * that tree, as a task that can run on an executor. `call` compiles the object XPath and the
 * relative ID XPath from an `IdentifiableObjectDescr`, along with its namespaces. It then hands
 * each matched node to `addObject`, which keys it by its trimmed ID text. The constructor only
 * stores its inputs; `call` sets the ID XPath that `addObject` depends on. `call` modifies the
 * `objectsDoc` it was given.
 */
package com.velnonex.ibis.plugins.xmldiff.parallel;

import com.velnonex.ibis.plugins.xmldiff.IBISXmlUnitlDiffer;
import com.velnonex.ibis.plugins.xmldiff.utils.IdentifiableObject;
import com.velnonex.ibis.plugins.xmldiff.utils.IdentifiableObjectDescr;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import javax.xml.xpath.XPathExpressionException;

import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.dom4j.XPath;

public class IBISObjectResolver implements Callable<HashMap<String, IdentifiableObject>>
{
    /**
     * Logs under the differ's class, so this task's messages appear with that differ's output.
     */
    static final IBISTracer Tracer = IBISTracer.getTracer( IBISXmlUnitlDiffer.class );

    /**
     * Captured when the object is constructed, not when call starts, so the logged duration also
     * includes any time spent waiting before call runs.
     */
    private final long start = System.currentTimeMillis();

    private final Node objectsDoc;
    /**
     * Keyed by trimmed ID text, and the first node seen for an ID wins.
     */
    private final HashMap<String, IdentifiableObject> objects = new HashMap<String, IdentifiableObject>();
    private final IdentifiableObjectDescr objectDescr;

    /**
     * Holds every matched node, including nodes with no ID and nodes whose ID was a duplicate, so
     * all of them are removed together.
     */
    private final List<Node> objectsDetach = new ArrayList<Node>();

    /**
     * Stays null until call compiles it, so addObject can only be used from within call.
     */
    private XPath objectIDXpath;

    public IBISObjectResolver( Node objectsDoc, IdentifiableObjectDescr objectDescr )
                    throws VelnonexException
    {
        this.objectsDoc = objectsDoc;
        this.objectDescr = objectDescr;
    }

    /**
     * Evaluates the ID path relative to the object node. A node with no ID match is skipped. If "
     * 7" and "7" both appear, both trim to "7" and only the first is kept.
     */
    private void addObject( Node identifiableObject )
                    throws XPathExpressionException
    {
        Node objectIDNode = objectIDXpath.selectSingleNode( identifiableObject );

        if ( objectIDNode != null && !objects.containsKey( objectIDNode.getText().trim() ) ) {
            objects.put( objectIDNode.getText().trim(), new IdentifiableObject( objectIDNode.getText().trim(), identifiableObject.getUniquePath(), identifiableObject ) );
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public HashMap<String, IdentifiableObject> call()
                    throws VelnonexException
    {
        try {
            XPath objectXpath = DocumentHelper.createXPath( objectDescr.objectPath );
            if ( objectDescr.namespaces != null ) {
                objectXpath.setNamespaceURIs( objectDescr.namespaces );
            }
            objectIDXpath = DocumentHelper.createXPath( objectDescr.relativeObjectIdPath );
            if ( objectDescr.namespaces != null ) {
                objectIDXpath.setNamespaceURIs( objectDescr.namespaces );
            }

            for ( Node object : objectXpath.selectNodes( objectsDoc ) ) {
                addObject( object );

                objectsDetach.add( object );
            }

            // Nodes are detached only if at least one ID was found. If every match lacked an ID,
            // the tree is returned unchanged together with an empty map.
            if ( !objects.isEmpty() ) {
                // removing processed objects
                for ( Node object : objectsDetach ) {
                    object.detach();
                }

                if ( Tracer.isDebugEnabled() )
                    Tracer.debug( "return " + objects.size() + " objects in " + ( System.currentTimeMillis() - start ) + " ms." );
            }
            return objects;
        }
        catch ( XPathExpressionException ex ) {
            Tracer.error( ex );
            // Wraps a malformed object path or ID path in a VelnonexException, after logging it.
            throw new VelnonexException( "Error in xpath expression.", ex );
        }

    }
}

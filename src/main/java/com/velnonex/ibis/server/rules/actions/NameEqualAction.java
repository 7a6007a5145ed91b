/*
 * Checks that the first node selected by the 'node' XPath has the same name as the base element
 * itself. It runs only for VALIDATE calls, evaluates the path relative to the base element and
 * records the node it compared. XPath errors are stored in the result rather than thrown.
 */
package com.velnonex.ibis.server.rules.actions;

import com.velnonex.ibis.server.rules.RuleAction;
import com.velnonex.ibis.server.rules.RuleActionResult;

import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.XPathException;

/**
 * Check the names of the giving base element and a found node
 */
public class NameEqualAction extends AbstractRuleAction {

    public static String NAME = "NameEqual";

    public RuleActionResult execute( RuleAction.Type... pTypes ) {
        if( !isTypeIncluded( Type.VALIDATE, pTypes ) ) {
            //wrong call
            return null;
        }
        RuleActionResult result = new RuleActionResult( NAME );
        String pathString = actionElement.attributeValue("node");
        try {
            if( pathString == null ) {
                throw new RuntimeException( "The attribute 'node' is needed in 'NameEqual' action!" );
            }
            result.setPath( pathString );
            if( pathString == null ) {
                throw new RuntimeException( "One of the attributes 'true' or 'equalName' is needed in check action!" );
            }
            XPath path = baseElement.createXPath( pathString );
            // When nothing matches, success is never set and no node is recorded.
            Node node = path.selectSingleNode( baseElement );
            if( node != null ) {
                // Only names are compared, so for a base element named 'item', a path
                // 'child::item' succeeds whatever that child contains, and an attribute selected
                // as '@item' matches as well.
                result.setSuccess( node.getName().equals( baseElement.getName() ) );
                result.addUsedNode( node );
            }

        } catch(XPathException e) {
            result.setError( e.getLocalizedMessage() );
        }
        return result;
    }
}

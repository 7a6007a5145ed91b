/*
 * Checks that the 'node' XPath, evaluated against the base element, selects at least one node, and
 * records the first match when it does. It runs only for VALIDATE calls. A missing 'node'
 * attribute throws, while an XPath error is stored in the result.
 */
package com.velnonex.ibis.server.rules.actions;

import com.velnonex.ibis.server.rules.RuleAction;
import com.velnonex.ibis.server.rules.RuleActionResult;

import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.XPathException;

public class ExistAction extends AbstractRuleAction {

    public static String NAME = "Exist";

    public RuleActionResult execute( RuleAction.Type... pTypes ) {
        if( !isTypeIncluded( Type.VALIDATE, pTypes ) ) {
            //wrong call
            return null;
        }
        RuleActionResult result = new RuleActionResult( NAME );
        String pathString = actionElement.attributeValue( "node" );
        try {
            if( pathString == null ) {
                throw new RuntimeException( "The attribute 'node' is needed in 'Exist' action!" );
            }
            result.setPath( pathString );
            XPath path = baseElement.createXPath( pathString );
            // Only the first match matters, and success is set only when some node is found.
            Node node = path.selectSingleNode( baseElement );
            if( node != null ) {
                result.setSuccess( true );
                result.addUsedNode( node );
            }
        } catch(XPathException e) {
            result.setError( e.getLocalizedMessage() );
        }
        return result;
    }
}

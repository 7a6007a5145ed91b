/*
 * Checks that the 'node' XPath, evaluated against the base element, selects nothing. It runs only
 * for VALIDATE calls and stores XPath errors in the result.
 */
package com.velnonex.ibis.server.rules.actions;

import com.velnonex.ibis.server.rules.RuleAction;
import com.velnonex.ibis.server.rules.RuleActionResult;

import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.XPathException;

public class NotExistAction extends AbstractRuleAction {

    public static String NAME = "NotExist";

    public RuleActionResult execute( RuleAction.Type... pTypes ) {
        if( !isTypeIncluded( Type.VALIDATE, pTypes ) ) {
            //wrong call
            return null;
        }
        RuleActionResult result = new RuleActionResult( NAME );
        String pathString = actionElement.attributeValue( "node" );
        try {
            if( pathString == null ) {
                throw new RuntimeException( "The attribute 'node' is needed in 'NotExist' action!" );
            }
            result.setPath( pathString );
            XPath path = baseElement.createXPath( pathString );
            // Success is set only when no node matches, and no used node is recorded because there
            // is none to point to.
            Node node = path.selectSingleNode( baseElement );
            if( node == null ) {
                result.setSuccess( true );
            }
        } catch( XPathException e) {
            result.setError( e.getLocalizedMessage() );
        }
        return result;
    }

}

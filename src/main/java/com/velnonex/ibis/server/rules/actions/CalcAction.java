/*
 * Applies arithmetic to the text of every node that the 'node' XPath selects relative to the base
 * element, using the 'value' and 'operation' attributes and an optional 'format' pattern. It runs
 * only for CHANGE calls. It reads its attributes, then loops over the matches, rewriting each node
 * in place and recording it in the result. An XPath error is stored in the result instead of being
 * thrown.
 */
package com.velnonex.ibis.server.rules.actions;

import com.velnonex.ibis.server.rules.RuleAction;
import com.velnonex.ibis.server.rules.RuleActionResult;

import java.util.List;

import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.XPathException;

/**
 * Set the value of the giving node in relation
 * to the "value" attribute in the action node
 */
public class CalcAction extends AbstractRuleAction {

    public static String NAME = "Calc";

    /**
     * Returns null when CHANGE is not among pTypes, so calls of other types get no result object.
     */
    public RuleActionResult execute( RuleAction.Type... pTypes ) {
        if( !isTypeIncluded( Type.CHANGE, pTypes ) ) {
            //wrong call
            return null;
        }
        RuleActionResult result = new RuleActionResult( NAME );
        String pathString = actionElement.attributeValue( "node" );
        if( pathString == null ) {
            throw new RuntimeException( "the attribute 'node' is needed in set action!" );
        }
        String value = actionElement.attributeValue( "value" );
        if( value == null ) {
            throw new RuntimeException( "the attribute 'value' is needed in set action!" );
        }
        String operation = actionElement.attributeValue( "operation" );
        if( value == null ) {
            throw new RuntimeException( "the attribute 'operation' is needed in set action!" );
        }
        try {
            result.setPath( pathString );
            XPath path = baseElement.createXPath( pathString );
            List<Node> nodes = path.selectNodes( baseElement );
            if( nodes.size() > 0 ) {
                //it set the success true, if it once found the node
                result.setSuccess( true );
            }
            //all found nodes the rule applies to
            for( Node node : nodes ) {
                result.addUsedNode( node );
                String oldValue = node.getText();
                // Both the node text and the value must parse as doubles; a non-numeric text
                // throws NumberFormatException, which the XPathException catch below does not
                // handle.
                double nodeValueDouble = Double.parseDouble( oldValue );
                double valueDouble = Double.parseDouble( value );
                // An operation other than the four symbols leaves the number as parsed, so a node
                // with text '5' is rewritten as '5.0'.
                if( operation.equals( "*" ) ) {
                    nodeValueDouble = nodeValueDouble * valueDouble;
                } else if( operation.equals( "/" ) ) {
                    nodeValueDouble = nodeValueDouble / valueDouble;
                } else if( operation.equals( "-" ) ) {
                    nodeValueDouble = nodeValueDouble - valueDouble;
                } else if( operation.equals( "+" ) ) {
                    nodeValueDouble = nodeValueDouble + valueDouble;
                }
                String format = actionElement.attributeValue( "format" );
                String newValue;
                if( format != null ) {
                    // With format '%.2f', text '3' times value '1.5' gives 4.5, written as '4.50'
                    // in the default locale's notation; without a format, concatenation gives
                    // '4.5'.
                    newValue = String.format( format, nodeValueDouble );
                } else {
                    newValue = "" + nodeValueDouble;
                }
                node.setText( newValue );
                // This is overwritten for each node, so the message describes only the last one,
                // and it shows the raw double rather than the formatted text.
                result.setMessage( "Value was calculated from '" + oldValue + "' to '" + nodeValueDouble + "'!" );
            }
        } catch(XPathException e) {
            result.setError( e.getLocalizedMessage() );
        }
        return result;
    }
}

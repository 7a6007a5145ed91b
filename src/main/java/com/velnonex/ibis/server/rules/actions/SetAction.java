/*
 * Writes the 'value' attribute of the action element into the node that the 'node' XPath selects,
 * and creates that node when the path finds nothing. execute runs only for CHANGE calls and
 * evaluates the path relative to the base element. When the path finds nothing it falls back to
 * createByPath, which walks the path from the document root, adding missing child elements or a
 * final attribute. The result records the path, success, and the old and new text.
 */
package com.velnonex.ibis.server.rules.actions;

import com.velnonex.ibis.server.rules.RuleAction;
import com.velnonex.ibis.server.rules.RuleActionResult;

import java.util.StringTokenizer;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.XPathException;

/**
 * Set the value of the giving node
 * to the "value" attribute in the action node
 */
public class SetAction extends AbstractRuleAction {

    public static String NAME = "Set";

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
        try {
            result.setPath( pathString );
            XPath path = baseElement.createXPath( pathString );
            // Only the first match is changed, even when the path selects several nodes.
            Node node = path.selectSingleNode( baseElement );
            String oldValue;
            // 'not exist' only stands in as the old value shown in the message.
            if( node == null ) {
                oldValue = "not exist";
                node = createByPath( pathString, value );
            } else {
                oldValue = node.getText();
            }
            result.setSuccess( true );
            node.setText( value );
            result.setMessage( "Value was setted from '" + oldValue + "' to '" + value + "'!" );
        } catch(XPathException e) {
            result.setError( e.getLocalizedMessage() );
        }
        return result;
    }

    public Node createByPath( String path, String value ) {
        Node result = null;
        Element element = baseElement.getDocument().getRootElement();
        StringTokenizer tokenizer = new StringTokenizer( path, "/" );
        //check for first tag matches root node name
        String token = tokenizer.nextToken();
        if( !token.equals( element.getName() ) ) {
            throw new RuntimeException( "Root element name need to be equal first pathe element to create the path." );
        }
        while( tokenizer.hasMoreTokens() ) {
            token = tokenizer.nextToken();
            // An '@name' step adds or replaces an attribute on the current element and becomes the
            // result; a bare '@' is skipped. For 'order/item/@id' under root 'order', 'item' is
            // found or added, then attribute 'id' is set to the value and returned.
            if( token.startsWith( "@" ) ) {
                //this is at the end
                if( token.length() > 1) {
                    token = token.substring( 1 );
                    element.addAttribute( token, value );
                    result = element.attribute( token );
                }
            } else {
                Element neo = element.element( token );
                if( neo == null ) {
                    element = element.addElement( token );
                } else {
                    element = neo;
                }
                // The value is written only into the final element step; intermediate elements
                // that are created stay empty.
                if( !tokenizer.hasMoreTokens() ) {
                    //last element
                    element.setText( value );
                    //use the last element as result
                    result = element;
                }
            }
        }
        return result;
    }

}

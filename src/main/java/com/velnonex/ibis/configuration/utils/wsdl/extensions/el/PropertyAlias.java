/*
 * Models a property alias: it links a Property to where its value sits, given by message type and
 * part, by schema type or by element, with an optional Query. PropertyAliasSerializer reads and
 * writes it.
 */
package com.velnonex.ibis.configuration.utils.wsdl.extensions.el;

import java.io.Serializable;

import javax.wsdl.extensions.ExtensibilityElement;
import javax.xml.namespace.QName;

public interface PropertyAlias extends ExtensibilityElement, Serializable {

    public void setProperty( Property property );

    public Property getProperty();

    public void setMessageType( QName messageType );

    public QName getMessageType();

    public void setPart( String part );

    public String getPart();

    public void setType( QName type );

    public QName getType();
    
    public void setElement( QName element );
    
    public QName getElement();
    
    public void setQuery( Query query );
    
    public Query getQuery();
    
}

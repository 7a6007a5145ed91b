/*
 * Models a role extension element that pairs a name with a WSDL PortType; it is Serializable and
 * declares only accessors.
 */
package com.velnonex.ibis.configuration.utils.wsdl.extensions.el;

import java.io.Serializable;

import javax.wsdl.PortType;
import javax.wsdl.extensions.ExtensibilityElement;

public interface Role extends ExtensibilityElement, Serializable {

    public void setName( String name );
    
    public String getName();

    public void setPortType( PortType portType );
    
    public PortType getPortType();

}

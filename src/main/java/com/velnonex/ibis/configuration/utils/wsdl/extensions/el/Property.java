package com.velnonex.ibis.configuration.utils.wsdl.extensions.el;

import java.io.Serializable;

import javax.wsdl.extensions.ExtensibilityElement;
import javax.xml.namespace.QName;

/**
 * Extension element for a property, named by a QName. Type and element are each set independently
 * and may be null; the undefined flag is set separately through setUndefined.
 */
public interface Property extends ExtensibilityElement, Serializable
{
    /**
     * Sets the QName for the Property instance.
     */
    public void setQName(QName qName);

    /**
     * Gets the QName for the Property instance.
     */
    public QName getQName();
    
    /**
     * Sets this property to be undefined.
     * @param undef
     */
    public void setUndefined(boolean undef);
    
    /**
     * whether this property is undefined.
     * @return
     */
    public boolean isUndefined();
    
    /**
     * sets the type of this property.
     * The type can also be set to be undefined using {@link #setUndefined(boolean)}.
     * @param type
     */
    public void setType(QName type);
    
    /**
     * returns the type of this property. Can be <code>null</code>.
     * @return
     */
    public QName getType();
    
    /**
     * sets the element of this property.
     * The element can also be set to be undefined using {@link #setUndefined(boolean)}.
     * @param element
     */
    public void setElement(QName element);
    
    /**
     * returns the element of this property. Can be <code>null</code>.
     * @return
     */
    public QName getElement();
}

/*
 * A small serializable WSDL Part that keeps only a name, a type QName and an element QName. Its
 * documentation and extension methods store nothing and return null. The static helpers rebuild
 * any Part map or list as PartImpl copies carrying just those three values, for example so that
 * parts can be used as keys in message-part maps. No equals or hashCode is defined, so two
 * instances are equal only when they are the same object.
 */
package com.velnonex.ibis.utils.workflow.variable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.Part;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

public class PartImpl implements Part, Serializable{

	private static final long serialVersionUID = 1L;
	private String name;

    private QName typeName;

    private QName elementName;

    public PartImpl(String name, QName typeName, QName elementName) {
        super();
        this.name = name;
        this.typeName = typeName;
        this.elementName = elementName;
    }

    /**
     * Keys the result by each part's name rather than by the input keys. Parts that share a name
     * collapse to the last one seen, and HashMap keeps no order.
     */
    public static Map<String, Part> getStrippedPartsMap(Map<String, Part> parts) {
    	Map<String, Part> newParts = new HashMap<String, Part>();
    	for (Part part : parts.values()) {
    		newParts.put(part.getName(), new PartImpl(part.getName(), part.getTypeName(), part.getElementName()));
    	}
    	return newParts;    	
    }
    
    /**
     * Keeps the input order and returns a new list, one copy per element.
     */
    public static List<Part> getStrippedPartsList(List<Part> parts) {
    	List<Part> newParts = new  ArrayList<Part>();
    	for (Part part : parts) {
    		newParts.add(new PartImpl(part.getName(), part.getTypeName(), part.getElementName()));
    	}
    	return newParts;    	
    }
    
    public QName getElementName() {
        return elementName;
    }

    public String getName() {
        return name;
    }

    public QName getTypeName() {
        return typeName;
    }

    public void setElementName(QName elementName) {
        this.elementName = elementName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTypeName(QName typeName) {
        this.typeName = typeName;
    }

    @Override
	public String toString() {
        // For example, name p1 with type {urn:x}string prints "[Part name=p1;
        // type:{urn:x}string]"; null type or element parts are left out.
        return "[Part name=" + name + (typeName != null ? "; type:"+ typeName : "") + (elementName != null ? "; element:"+elementName : "") + "]";
    }

    /**
     * Documentation and extension data are not stored; callers get null back.
     */
    public Element getDocumentationElement() {
	return null;
    }

    public void setDocumentationElement(Element documentationElement) {

    }

    public Object getExtensionAttribute(QName name) {
	return null;
    }

    public Map getExtensionAttributes() {
	return null;
    }

    public List getNativeAttributeNames() {
	return null;
    }

    public void setExtensionAttribute(QName name, Object value) {

    }

    public void addExtensibilityElement(ExtensibilityElement extensibilityElement) {

    }

    public List getExtensibilityElements() {
	return null;
    }

    public ExtensibilityElement removeExtensibilityElement(ExtensibilityElement extensibilityElement) {
	return null;
    }

}

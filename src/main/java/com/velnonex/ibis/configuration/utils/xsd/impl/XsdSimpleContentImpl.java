/*
 * Represents XSD simpleContent, reports itself as not complex content, and routes each added
 * attribute into an extension child. When no extension exists yet, one is created on demand with
 * the enclosing element's type name as its base, so the attribute extends that element's current
 * simple or built-in type.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdAttribute;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdExtension;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleContent;

import org.dom4j.Element;

public class XsdSimpleContentImpl extends XsdContentImpl implements XsdSimpleContent {

	public XsdSimpleContentImpl(XsdBit parent, Element defintion, XsdDocument schema) {
		super(parent, defintion, schema);
	}
	
	public int getCategory() {
		return XsdBit.SIMPLE_CONTENT;
	}


	//------------------------------------------------------
	
	public boolean isComplexContent() {
		return false;
	}
	//------------------------------------------------------
	
	public void addAttribute(XsdAttribute attribute) {
		
		XsdExtension extension = getExtension();
		if (extension == null) {			
			// XsdHelper.getParent(this, 1) must return an XsdElement that has a type, or the cast
			// or the getType call fails.
			String elementTypeNameAsBase = 										//set the name of simpleType or builtinType, as base of extension		
                ((XsdElement)XsdHelper.getParent(this, 1))
                    .getType().getName();
			extension = XsdHelper.createExtension(this, XsdXmlHelper.createExtension(this.getSchema(), elementTypeNameAsBase), getSchema());
			// The new extension is attached as a child before it receives the attribute.
			addChild(extension);
		}		
		extension.addChild(attribute);		
	}
	//------------------------------------------------------		

}

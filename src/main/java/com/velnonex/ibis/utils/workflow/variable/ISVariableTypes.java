/*
 * Loads the types.xsd schema resource from this class's package once, through a holder-class
 * singleton. It keeps both the dom4j document and the parsed XsdDocument, plus several predefined
 * complex and simple types looked up by local name. Load errors are only logged, so any of these
 * fields may stay null and their getters then return null.
 */
package com.velnonex.ibis.utils.workflow.variable;

import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.InputStream;

import org.dom4j.Document;

public class ISVariableTypes {
	static final IBISTracer Tracer = IBISTracer.getTracer(ISVariableTypes.class); 
	/**
	 * Constant returned by getIdentifier; it is not used to locate the loaded resource.
	 */
	private static final String IDENTIFIER = "VariableTypes.xsd";	

	private Document schemaDocument;
	private XsdDocument schema;
	
	private XsdType anyElementType;
	private XsdType anyPropertyType;
	private XsdType passwordType;
	private XsdType maskedStringType;
	private XsdType encryptedPasswordStringType;
	
	/**
	 * Private, so it runs only through SingletonHolder.
	 */
	private ISVariableTypes() 
	{
		try
		{
			Tracer.debug("loading 'types.xsd' schema...");
			// A relative name, resolved against this class's package.
			InputStream schemaInputStream = getClass().getResourceAsStream("types.xsd");
			schemaDocument = XmlUtil.getDocument(schemaInputStream);
			schema = XsdHelper.createDocument(schemaDocument);			
			
			//get the standard ibis types for easy access 
			anyElementType = (XsdType)schema.getDefinedBits().getComplexTypes().get(XsdConstants.QNAME_IS_ANYELEMENT.getLocalPart());
			// Lookups use the local part only, so the namespace of each constant does not affect
			// the match.
			anyPropertyType = (XsdType)schema.getDefinedBits().getComplexTypes().get(XsdConstants.QNAME_IS_ANYPROPERTY.getLocalPart());
			passwordType = (XsdType)schema.getDefinedBits().getSimpleTypes().get(XsdConstants.QNAME_IS_PASSWORD.getLocalPart());
			maskedStringType = (XsdType)schema.getDefinedBits().getSimpleTypes().get(XsdConstants.QNAME_IS_MASKEDSTRING.getLocalPart());
			encryptedPasswordStringType = (XsdType)schema.getDefinedBits().getSimpleTypes().get(XsdConstants.QNAME_IS_ENCRYPTED_PASSWORD_STRING.getLocalPart());			
		}
		catch(Exception ex)
		{
			Tracer.error("Error loading 'types.xsd': " + ex);
		}
	}
	
	public static ISVariableTypes getInstance()
	{
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * The JVM initialises this holder once, on the first getInstance call, so the schema is loaded
	 * lazily and only once.
	 */
	private static class SingletonHolder
	{
		private static final ISVariableTypes INSTANCE = new ISVariableTypes();
	}
	
	public String getIdentifier()
	{
		return IDENTIFIER;
	}
	
	public XsdDocument getSchema() {
		return schema;
	}
	
	public Document getSchemaDocument() {
		return schemaDocument;
	}
	
	public XsdType getAnyElementType() {
		return anyElementType;
	}

	public XsdType getAnyPropertyType() {
		return anyPropertyType;
	}


	public XsdType getPasswordType() {
		return passwordType;
	}

}

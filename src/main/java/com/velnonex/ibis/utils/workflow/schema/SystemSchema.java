/*
 * Loads a bundled XSD resource through a class's resource lookup, parses it into an XsdDocument
 * and wraps it as a single-document schema. Failures are logged and give a null result instead of
 * an exception.
 */
package com.velnonex.ibis.utils.workflow.schema;

import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.InputStream;

import org.dom4j.Document;

public class SystemSchema extends SchemaWrapperImpl {

	private static final long serialVersionUID = 1L;
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(SystemSchema.class);
	
	public SystemSchema(XsdDocument xsdDocument) {
		super(xsdDocument);
	}
	
	/**
	 * Per Class.getResourceAsStream, the name is resolved relative to SystemSchema's package
	 * unless it starts with a slash.
	 */
	public static SystemSchema createFromResource(String name) {
		return createFromResource(name, SystemSchema.class);
	}
	
    public static SystemSchema createFromResource(String name, Class<?> classUsedForLoading) {
    	// This stays null if any step below throws, for example an XSD that cannot be parsed, so
    	// callers must check the result for null.
    	SystemSchema systemSchema = null;
        try
        {
            Tracer.debug("loading schema from '" + name + "'...");
            InputStream schemaInputStream = classUsedForLoading.getResourceAsStream(name);
            Document schemaDocument = XmlUtil.getDocument(schemaInputStream);
            XsdDocument schema = XsdHelper.createDocument(schemaDocument);
            systemSchema = new SystemSchema(schema);
        }
        catch (Exception e)
        {
            Tracer.error("Error loading '" + name + "': " + e);
        }
        return systemSchema;
    }

}

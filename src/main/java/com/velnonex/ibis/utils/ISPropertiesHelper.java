/*
 * Static helpers around ISProperties: serializing objects and string lists to XML and back with
 * XStream and dom4j, and building a typed IBISProperty for a stored value. Property files are
 * read, created and written through IBISPropertyHandler. writeProperties(ISProperties) writes to
 * the path kept by the properties object, so setFileName must come first. Failures from parsing or
 * writing are rethrown as RuntimeException.
 */
package com.velnonex.ibis.utils;

import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.Dom4JDriver;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * convenience operations on ISProperties.
 */
public class ISPropertiesHelper {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ISPropertiesHelper.class);
	
    /**
     * returns the given object as xml string
     * 
     * @param object
     * @return object as xml string.
     */
    public static String getAsXml(Object object) {
        // A new XStream instance is built per call, and the output is XStream's own XML form of
        // the object graph.
        XStream xstream = new XStream(new Dom4JDriver());
        return xstream.toXML(object);
    }
    
    /**
     * Low level access to the metadata property by providing all attributes of this
     * 
     * @param properties from which to retrieve property
     * @param propertyName for which we should retrieve metadata property
     * @return metadata property found or null
     */
    public static IBISProperty getIBISProperty(ISProperties properties, String propertyName) {
    	
    	// An absent name gives null before any conversion is attempted.
    	if (!properties.containsProperty(propertyName)) return null;
    	
    	// An IBISPropertyHandler already keeps typed properties and is asked directly; other
    	// implementations get a Property element rebuilt from name, type and value.
    	if (properties instanceof IBISPropertyHandler) {
      	return ((IBISPropertyHandler) properties).get(propertyName);
    	}

    	Element propertyElement = DocumentHelper.createElement("Property");
    	propertyElement.addAttribute("name", propertyName);
    	String type = properties.getType(propertyName);
    	// Untyped values are treated as "String".
    	if (type == null) type = "String";
    	propertyElement.addAttribute("type", type);
    	// getProperty returns the deciphered value, so the element carries plain text even for
    	// encrypted entries.
    	propertyElement.setText(properties.getProperty(propertyName));
    	
    	return PropertyHelper.fromElement(propertyElement);
    }
    
    /**
     * returns a list of strings as xml string
     * 
     * @param list of strings
     * @return xml string of list of strings.
     */
    public static String getAsXml(List<String> list) {
        StringBuffer buffer = new StringBuffer("<?xml version='1.0' encoding='UTF-8'?><list>");
        for (String s : list) {
            // escape markup characters so the content stays text
            String text = s;
            if (text != null) {
                // The ampersand is replaced first so the entities added by the later replacements
                // are not escaped again; a null entry is appended by StringBuffer as the text
                // "null".
                text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            }
            buffer.append("<string>").append(text).append("</string>");
        }
        buffer.append("</list>");
        return buffer.toString();
    }

    /**
     * returns the given xml as object
     * 
     * @param xml
     * @return object as object.
     */
    public static Object getAsObject(String xml) {
        XStream xstream = new XStream(new Dom4JDriver());
        // XStream's default security is enabled and only types matching the com.velnonex wildcard
        // are allowed, so XML naming other classes is rejected.
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypesByWildcard(new String[] { "com.velnonex.**" });
        return xstream.fromXML(xml);
    }
    
    
    /**
     * returns the list of string from xml created with {@link #getAsXml(List)}
     * @param xml
     * @return list of strings
     */
    public static List<String> getAsListOfStrings(String xml) {
        List<Element> elements;
        List<String> list = new ArrayList<String>();
        try {
            // The string is encoded as UTF-8 to match the declaration getAsXml(List) writes, and
            // the text of each child of the root becomes one entry, in document order.
            elements = XmlUtil.getDocument(xml.getBytes(ISFastProperties.ENCODING)).getRootElement().elements();
            for (Element e : elements) {
                list.add(e.getText());
            }
            return list;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

     /**
     * delivers an {@link ISProperties} for the given fileName or null if the file does not exist
     * @param fileName
     * @return IBISPropertyHandler built from the given file or null if that file does not exist
     */
    public static ISProperties readProperties(String fileName) {
        Tracer.debug("readProperties " + fileName);
        // Returning null instead of an empty handler lets callers tell a missing file from an
        // empty one.
        if (!new File(fileName).exists())
            return null;
        return new IBISPropertyHandler(fileName);
    }

    /**
     * delivers an {@link IBISPropertyHandler} for the given fileName
     * if the file does not exist it creates it and writes the newly created
     * property handler to that file
     * @param fileName
     * @return IBISPropertyHandler
     */
    public static ISProperties readOrCreateProperties(String fileName) {
        ISProperties p;
        Tracer.debug("readOrCreateProperties " + fileName);
        // A missing file is created at once by saving the empty handler, so the path exists after
        // this call.
        if (!new File(fileName).exists()) {
            // create properties file
            p = new IBISPropertyHandler();
            p.setFileName(fileName);
            writeProperties(p);
        } else
            p = new IBISPropertyHandler(fileName);
        return p;
    }

    /**
     * writes properties to property file
     * @param properties
     */
    public static void writeProperties(ISProperties properties) { 
        writeProperties(properties, properties.getFileName());
    }

    /**
     * writes properties to property file
     * @param properties
     * @param fileName
     */
    public static void writeProperties(ISProperties properties, String fileName) {
        try {
            Tracer.debug("writeProperties " + fileName);
            // Any failure while opening or saving the file is rethrown as RuntimeException.
            FileOutputStream outputStream = new FileOutputStream(fileName);
            properties.save(outputStream);
            outputStream.close();
            outputStream = null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * evaluates the type of a property value; internal documents are unzipped
     * @param type type of property
     * @param value value of property
     * @return depending on type
     */
    public static String getDecodedProperty(String type, String value) {

        if ("InternalDocument".equals(type)) {
            try {
                // For InternalDocument the value's bytes, in the platform charset, go through
                // Encoder.decode and are gunzipped, and that stream is handed to Encoder.encode to
                // form the result. Every other type returns the value unchanged.
                return new String(Encoder.encode(new GZIPInputStream(new ByteArrayInputStream(Encoder.decode(value
                    .getBytes())))));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return value;
    }

}

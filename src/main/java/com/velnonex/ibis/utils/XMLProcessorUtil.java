/*
 * Static factories for JAXP and dom4j XML processing objects. Every call builds a new factory, so
 * settings apply only to the instance returned. Only the DOM factory gets extra settings: external
 * general and parameter entities and XInclude are turned off. The SAX parser is created without
 * namespace awareness, and the other factories keep the defaults of the platform lookup.
 */
package com.velnonex.ibis.utils;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.validation.SchemaFactory;

import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * This utility class provides method to get default implementations for all relevant interfaces for XML
 * processing.
 *
 */
public class XMLProcessorUtil {
    /**
     * No instances; all members are static.
     */
    private XMLProcessorUtil() {
    }

    /**
     * get the default document builder.
     * @param nameSpaceAware determines if the returned document builder is aware of name spaces.
     * @return the DocumentBuilder instance as described above.
     * @throws ParserConfigurationException
     */
    public static DocumentBuilder getDocumentBuilder(final boolean nameSpaceAware) throws ParserConfigurationException {
        // The builder inherits the entity and XInclude settings made in getDocumentBuilderFactory.
        final DocumentBuilderFactory dbf = getDocumentBuilderFactory();

        dbf.setNamespaceAware(nameSpaceAware);

        return dbf.newDocumentBuilder();
    }

    /**
     * gets the DocumentBuilderFactory
     * @return the DocumentBuilderFactory
     */
    public static DocumentBuilderFactory getDocumentBuilderFactory() {
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        try {
            // If the JAXP implementation does not support one of these features, the checked
            // exception is wrapped in IllegalStateException, so every call then fails at run time
            // instead of returning an unconfigured factory.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (final ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        // Turns off processing of XInclude elements for documents parsed by builders from this
        // factory.
        dbf.setXIncludeAware(false);

        return dbf;
    }

    /**
     * gets a transformer
     * @return
     * @throws TransformerConfigurationException
     */
    public static Transformer getTransformer() throws TransformerConfigurationException {
        final TransformerFactory transformerFactory = getTransformerFactory();

        return transformerFactory.newTransformer();
    }

    /**
     * get a transformer factory
     * @return
     */
    public static TransformerFactory getTransformerFactory() {
        // No features are set on this factory, unlike the DOM factory.
        return TransformerFactory.newInstance();
    }

    /**
     * gets a SaxReader
     * @return
     */
    public static SAXReader getSaxReader() {
        // A default dom4j reader; none of the entity settings used for DOM are applied here.
        return new SAXReader();
    }

    /**
     * get xml input factory
     * @return
     */
    public static XMLInputFactory getXmlInputFactory() {
        return XMLInputFactory.newInstance();
    }

    /**
     * get the SAXParser
     * @return the instance of the default SAXParser
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    public static SAXParser getSaxParser() throws ParserConfigurationException, SAXException {
        // The private factory helper is only ever called with false, so parsers from here do not
        // report namespace prefixes and URIs separately.
        final SAXParserFactory saxParserFactory = getSaxParserFactory(false);
        return saxParserFactory.newSAXParser();
    }

    private static SAXParserFactory getSaxParserFactory(final boolean nameSpaceAware) {
        final SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();

        saxParserFactory.setNamespaceAware(nameSpaceAware);

        return saxParserFactory;
    }

    /**
     * get the Schema factory to be used for schema operations
     * @return the 'http://www.w3.org/2001/XMLSchema'-based schema factory
     */
    public static SchemaFactory getSchemaFactory() {
        // The string is the W3C XML Schema namespace, selecting the XSD schema language.
        return SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
    }
}

package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdAnnotation;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttribute;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttributeGroup;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttributeGroupReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttributeGroupTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttributeReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttributeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdBuildinTypeReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdBuildinTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexContent;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexTypeReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdComposition;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.configuration.utils.xsd.XsdContainer;
import com.velnonex.ibis.configuration.utils.xsd.XsdContent;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocumentation;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.XsdExtension;
import com.velnonex.ibis.configuration.utils.xsd.XsdFacet;
import com.velnonex.ibis.configuration.utils.xsd.XsdGroup;
import com.velnonex.ibis.configuration.utils.xsd.XsdGroupReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdGroupTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdKey;
import com.velnonex.ibis.configuration.utils.xsd.XsdLocator;
import com.velnonex.ibis.configuration.utils.xsd.XsdNode;
import com.velnonex.ibis.configuration.utils.xsd.XsdReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdRestriction;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleType;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleTypeReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.utils.xsd.XsdTypeReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdTypeTopLevel;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.Validator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.Visitor;
import org.dom4j.VisitorSupport;
import org.dom4j.XPath;
import org.w3c.dom.ls.LSInput;
import org.xml.sax.SAXException;

/**
 * A "class" with static helper-methods
 */
public class XsdHelper {
    public static final IBISTracer Tracer = IBISTracer.getTracer(XsdHelper.class);
    public static boolean DO_TRACE = true;

    /**
     * The three URIs here must match the branches of createInternalDocument and
     * getInternalSchemaInput. Those methods handle exactly these namespaces.
     */
    public static final Set<String> INTERNAL_SCHEMAS = new HashSet<String>();
    static {
        INTERNAL_SCHEMAS.add("http://schemas.xmlsoap.org/soap/encoding/");
        INTERNAL_SCHEMAS.add("http://www.w3.org/2001/XMLSchema");
        INTERNAL_SCHEMAS.add("http://www.w3.org/XML/1998/namespace");
    }

    public static final String XMLSCHEMA_DTD_URL = "http://www.w3.org/2001/XMLSchema.dtd";
    public static final String XMLSCHEMA_DATATYPES_DTD_URL = "http://www.w3.org/2001/datatypes.dtd";

    private static Schema __schemaSchema;
    /**
     * Keyed by local type name. The TreeMap keeps the keys sorted, so getBuildInTypes iterates in
     * name order.
     */
    private static TreeMap<String, XsdBuildinTypeTopLevel> __buildInTypes = new TreeMap<String, XsdBuildinTypeTopLevel>();
    private static XsdDocument __buildInDocument;
    static {
        // Loads the predefined schema types once, when the class is loaded. If the resource is
        // missing, the XsdException thrown here fails class initialization, and the class cannot
        // be used afterwards.
        try {
            final Document buildin = XmlUtil.getDocument(XsdBuildinTypeImpl.class.getResourceAsStream("XsdBuildinTypes.xml"));
            __buildInDocument = XsdHelper.createDocument(buildin);
            Element root = buildin.getRootElement();
            Iterator it = root.elements("simpleType").iterator();
            while (it.hasNext()) {
                Element element = (Element) it.next();
                // Only direct simpleType children of the root are registered as built-in types.
                XsdBuildinTypeTopLevel type = XsdHelper.createBuildinTypeTopLevel(element);
                __buildInTypes.put(type.getName(), type);
            }
        } catch (VelnonexException e) {
            throw new XsdException("XsdBuildinTypes.xml with the definitions of the prededined schema types could not be found");
        }
        
    }
    
    /**
     * write a debug Statement to the logger
     * 
     * @param message
     */
    public static void log(String message) {
        if (DO_TRACE) {
            Tracer.debug(message);
        }
    }
    
    /**
     * write a debug Statement to the logger
     * 
     * @param me
     * @param method
     * @param message
     */
    public static void log(XsdBit me, String method, String message) {
        // Formatting happens only when tracing is on and debug is enabled, so disabled logging
        // costs nothing.
        if (DO_TRACE && Tracer.isDebugEnabled()) {
            if (me != null) {
                // Fixed-width columns: "%-18.18s" pads or cuts to 18 characters, left aligned, and
                // "%18.18s" does the same right aligned. Example: a category name of 25 characters
                // is cut to its first 18, so the log lines stay aligned.
                Tracer.debug(String.format("%-18.18s", me.getCategoryName()) +
                    (String.format("%18.18s", " [" + me.hashCode() + "] : ")) + String.format("%-17.17s", me.getName()) +
                    " : " + (String.format("%-17.17s", method)) + "  : " + message);
            } else {
                Tracer.debug("[given XsdBit is null] : " + method + " : " + message);
            }
        }
    }
    
    /**
     * write a debug Statement to the logger
     * 
     * @param me
     * @param method
     * @param message
     */
    public static void debug(XsdBit me, String method, String message) {
        if (DO_TRACE && Tracer.isDebugEnabled()) {
            if (me != null) {
                Tracer.debug(String.format("%-18.18s", me.getCategoryName()) +
                    (String.format("%18.18s", " [" + me.hashCode() + "] : ")) + String.format("%-17.17s", me.getName()) +
                    " : " + (String.format("%-17.17s", method)) + "  : " + message);
            } else {
                Tracer.debug("[given XsdBit is null] : " + method + " : " + message);
            }
        }
    }
    
    /**
     * Gets the {@link Schema} that can be used to validate XML documents against the W3C XML Schema definition schema. 
     * 
     * @return
     */
    public synchronized static Schema getSchemaSchema() {
        // Compiled lazily under the class lock. If compilation fails, the field stays null, this
        // call returns null, and the next call tries again.
        if (__schemaSchema == null) {
            // Read from its location, so that the DTD its DOCTYPE names (XMLSchema.dtd, beside it) is found.
            Source[] source = { new StreamSource(XsdHelper.class.getResource("SchemaSchema.xml").toString()) };
            try {
                __schemaSchema = Validator.compileW3CXMLSchema(source, new DefaultXsdLocator()).getSchema();
            } catch (SAXException e) {
                Tracer.error("error loading SchemaSchema.xml", e);
            }
        }
        return __schemaSchema;
    }
    
    
    /**
     * Gets a Schema Document containing the modeled W3C namspace. This can be used for example for deciding if a given
     * base type definition is valid if someone wants to create a new type. 
     * 
     * @return
     */
    public static XsdDocument getSchemaSchemaDocument() {
        // Parses the resource again on every call and returns a new model. Returns null if the
        // resource cannot be read.
        Document doc;
        try {
            doc = XmlUtil.getDocument(XsdHelper.class.getResourceAsStream("SchemaSchema.xml"));
            return XsdHelper.createDocument(doc);
        } catch (VelnonexException e) {
            return null;
        }
    }
    
    /**
     * Creates a {@link XsdDocument} for internal schemas used by the ibis. Currently support for reading 
     * schemas for http://schemas.xmlsoap.org/soap/encoding/, http://www.w3.org/2001/XMLSchema and
     * http://www.w3.org/XML/1998/namespace are included in this class.
     * 
     * @param namespaceURI
     * @return the internal instance ov a given namespace. If the given namespace is unknown this method returns <code>null</code>. 
     */
    public static XsdDocument createInternalDocument(String namespaceURI) {
        Document doc = null;
        // An unknown namespace gives null. A known namespace whose bundled resource cannot be read
        // throws XsdException instead.
        if ("http://schemas.xmlsoap.org/soap/encoding/".equals(namespaceURI)) {
            try {
                // Looked up relative to WSDLDefinition's package, not this class's.
                doc = XmlUtil.getDocument(WSDLDefinition.class.getResourceAsStream("soapEncoding.xsd"));
            } catch (VelnonexException e) {
                throw new XsdException("soapEncoding.xsd could not be found");
            }
        } else if ("http://www.w3.org/2001/XMLSchema".equals(namespaceURI)) {
            try {
                doc = XmlUtil.getDocument(XsdHelper.class.getResourceAsStream("SchemaSchema.xml"));
            } catch (VelnonexException e) {
                throw new XsdException("SchemaSchema.xml could not be found");
            }
        } else if ("http://www.w3.org/XML/1998/namespace".equals(namespaceURI)) {
            try {
                doc = XmlUtil.getDocument(WSDLDefinition.class.getResourceAsStream("xml.xsd"));
            } catch (VelnonexException e) {
                throw new XsdException("xml.xsd could not be found");
            }
        }
        
        XsdDocument xsdDocument = null;
        if (doc != null) {
            xsdDocument = XsdHelper.createDocument(doc);
        }
        
        return xsdDocument;
    }
    
    /**
     * Creates a {@link LSInput} for an internal schema
     * (see {@link XsdHelper#INTERNAL_SCHEMAS}).
     * 
     * @param namespaceURI
     * @return the internal instance of a given namespace. If the given namespace is unknown this method returns <code>null</code>. 
     */
    public static LSInput getInternalSchemaInput(String namespaceURI) {
        URL resourceURL;
        if ("http://schemas.xmlsoap.org/soap/encoding/".equals(namespaceURI)) {
            resourceURL = WSDLDefinition.class.getResource("soapEncoding.xsd");
        } else if ("http://www.w3.org/2001/XMLSchema".equals(namespaceURI)) {
            resourceURL = XsdHelper.class.getResource("SchemaSchema.xml");
        } else if ("http://www.w3.org/XML/1998/namespace".equals(namespaceURI)) {
            resourceURL = WSDLDefinition.class.getResource("xml.xsd");
        } else {
            return null;
        }
        
        // If the resource cannot be opened, the result is null, the same as for an unknown
        // namespace. The caller owns the opened stream through the LSInput.
        InputStream resourceInputStream = getURLInputStreamOrNull(resourceURL);
        return resourceInputStream != null ? createLsInputWithByteStream(resourceInputStream, resourceURL) : null;
    }

    /**
     * Checks given URI against {@link XsdHelper#INTERNAL_SCHEMAS}
     * 
     * @param namespaceURI
     * @return true if it is one of our internal namespaces, false otherwise
     */
    public static boolean isInternalSchemaURI(String namespaceURI) {
        return INTERNAL_SCHEMAS.contains(namespaceURI);
    }

    /**
     * Returns true if the given url is a dtd url from XMLSchema.
     * 
     * @param url
     * @return
     */
    public static boolean isXMLSchemaDTDLocation(String url) {
        // An exact string match. Any other spelling of these URLs is not recognised.
        return XMLSCHEMA_DTD_URL.equals(url) || XMLSCHEMA_DATATYPES_DTD_URL.equals(url);
    }

    /**
     * Returns an {@link LSInput} containing the requested DTD if it is known to IBIS,
     * or {@code null}, if it is not.
     * 
     * @param url
     * @return
     */
    public static LSInput getXMLSchemaDTDInput(String url) {
        URL resourceURL;
        if (XMLSCHEMA_DTD_URL.equals(url)) {
            resourceURL = XsdHelper.class.getResource("XMLSchema.dtd");
        } else if (XMLSCHEMA_DATATYPES_DTD_URL.equals(url)) {
            resourceURL = XsdHelper.class.getResource("datatypes.dtd");
        } else {
            return null;
        }
        
        InputStream resourceInputStream = getURLInputStreamOrNull(resourceURL);
        return resourceInputStream != null ? createLsInputWithByteStream(resourceInputStream, resourceURL) : null;
    }

    /**
     * Opens a stream for given URL and returns the opened InputStream,
     * or {@code null} if access fails.
     * 
     * @param resourceURL
     * @return
     */
    private static InputStream getURLInputStreamOrNull(URL resourceURL) {
        try {
            return resourceURL.openStream();
        } catch (IOException e) {
            Tracer.debug("getURLInputStreamOrNull; URL:" + resourceURL, e);
            return null;
        }
    }

    private static LSInput createLsInputWithByteStream(InputStream schemaInputStream, URL systemId) {
        LSInput lsInput = new LSInputImpl();
        lsInput.setByteStream(schemaInputStream);
        // The system id is set to the resource URL, so relative references inside the schema
        // resolve against the bundled location.
        lsInput.setEncoding("UTF-8");
        lsInput.setSystemId(systemId.toString());
        
        return lsInput;
    }
        
    /**
     * 
     * @param inputStream
     * @return true if xsd file
     */
    public static boolean isSchema(final InputStream inputStream) {
        // A stream with no readable root element is not a schema.
        final QName rootElementQName = XmlUtil.getRootElementQName(inputStream);
        if (rootElementQName == null) {
            return false;
        }
        
        // True only when the root element is schema in the XMLSchema namespace. Any prefix is
        // accepted.
        return "http://www.w3.org/2001/XMLSchema".equals(rootElementQName.getNamespaceURI())
            && "schema".equals(rootElementQName.getLocalPart());
    }
    
    /**
     * Persists the <i>xsd</i> (incl. all embedded bits) as a physical file on the hard drive. 
     * 
     * @param xsdDocument
     * @param file (must be name of the root)
     * @throws XsdException
     */
    public static void write(XsdDocument xsdDocument, File file) throws XsdException {
        File fileToUse = file; 
        // Given a directory, the schema is written there as noname.xsd.
        if (fileToUse.isDirectory()) {
            fileToUse = new File(file.getAbsolutePath() + File.separator + "noname.xsd");
        }
        final String directory = fileToUse.getParent();
        final Map<Element, XsdDocument> imports = xsdDocument.getImportedSchemas();
        for (Map.Entry<Element, XsdDocument> entry : imports.entrySet()) {
            XsdDocument importedSchema = entry.getValue(); 
            Element importElement = entry.getKey();
            String schemaLocation = importElement.attributeValue("schemaLocation");
            // Only imports whose schemaLocation is a plain file name are written. They go next to
            // the main file, so that relative location resolves. Nested imports and includes of
            // the imported schemas are not written.
            if (StringUtil.isSet(schemaLocation) && StringUtil.isPlainFileName(schemaLocation)) {
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(directory + File.separator + schemaLocation);
                    XmlUtil.documentToOutputStream(importedSchema.getSchemaXmlDefinition(), fileOutputStream);
                } catch (FileNotFoundException e) {
                    Tracer.error(e);
                    throw new XsdException(e);
                } 
            }
        }
        
        try {
            XmlUtil.documentToOutputStream(xsdDocument.getXmlDefinition(), new FileOutputStream(fileToUse));
        } catch (FileNotFoundException e) {
            Tracer.error(e);
            throw new XsdException(e);
        }
    }
    
    /**
     * Creates a document from the schema at the given location
     * 
     * @return a document for the schema at the given location
     */
    public static XsdDocument createDocument(URL schemaLocation) throws URISyntaxException {
        final URI schemaLocationURI = UrlUtil.createURIFromURLString(schemaLocation.toString());
        return XsdFactory.getInstance().createDocument(schemaLocationURI, null);
    }
    
    /**
     * Creates a document from the schema at the given location
     * 
     * @return a document for the schema at the given location
     */
    public static XsdDocument createDocument(URI schemaLocation) {
        return XsdFactory.getInstance().createDocument(schemaLocation, null);
    }
    
    /**
     * Creates a document from the schema at the given location
     * 
     * @return a document for the schema at the given location
     */
    public static XsdDocument createDocument(URI schemaLocation, XsdLocator xsdLocator) {
        return XsdFactory.getInstance().createDocument(schemaLocation, xsdLocator);
    }
    
    /**
     * Creates a new <i>empty</i> document
     * 
     * @return a new <i>empty</i> document
     */
    public static XsdDocument createDocument() {
        return XsdFactory.getInstance().createDocument();
    }
    
    /**
     * Creates an instance of {@link XsdDocument} based on given schema.
     * 
     * @param schema
     * @return an instance of {@link XsdDocument} based on given schema
     */
    public static XsdDocument createDocument(final Document schema) {
        return XsdFactory.getInstance().createDocument(schema, null, null);
    }
    
    /**
     * Creates an instance of {@link XsdDocument} based on given schema.
     * 
     * @param schema
     * @param uri the identifier (and location) of the schema
     * @return an instance of {@link XsdDocument} based on given schema
     */
    public static XsdDocument createDocument(final Document schema, final URI uri) {
        return XsdFactory.getInstance().createDocument(schema, uri, null);
    }
    
    /**
     * Creates an instance of {@link XsdDocument} based on given schema.
     * 
     * @param schema
     * @param uri the identifier (and location) of the schema. (Can be used to resolve inclusions, etc...)
     * @param xsdLocator used to resolve restrictions and include dependencies
     * @return an instance of {@link XsdDocument} based on given schema
     */
    public static XsdDocument createDocument(final Document schema, final URI uri, final XsdLocator xsdLocator) {
        return XsdFactory.getInstance().createDocument(schema, uri, xsdLocator);
    }
    
    /**
     * Creates an instance of {@link XsdAnnotation} based on given schema element.
     * 
     * @param parent
     * @param annotationDeclaration
     * @return an instance of {@link XsdAnnotation} based on given schema element
     */
    public static XsdAnnotation createAnnotation(final XsdBit parent, 
                                                                   final Element annotationDeclaration, 
                                                                   final XsdDocument schema) {
        return XsdFactory.getInstance().createAnnotation(parent, annotationDeclaration, schema);
    }
    
    /**
     * Creates an instance of {@link XsdElement} based on given schema element.
     * 
     * @param elementDeclaration
     * @param schema
     * @return an instance of {@link XsdElement} based on given schema element
     */
    public static XsdElement createElement(final XsdBit parent, final Element elementDeclaration, final XsdDocument schema) {
        return XsdFactory.getInstance().createElement(parent, elementDeclaration, schema);
    }
    
    /**
     * Creates an instance of {@link XsdElementTopLevel} based on given schema element.
     * 
     * @param elementDeclaration
     * @param schema
     * @return an instance of {@link XsdElementTopLevel} based on given schema element
     */
    public static XsdElementTopLevel createElementTopLevel(final Element elementDeclaration, 
                                                                                     final XsdDocument schema) {
        return XsdFactory.getInstance().createElementTopLevel(elementDeclaration, schema);
    }
    
    /**
     * Creates an instance of {@link XsdElementReference} based on given schema element.
     * 
     * @param elementDeclaration
     * @param elementToRef
     * @param parent
     * @return an instance of {@link XsdElementReference} based on given schema element
     */
    public static XsdElementReference createElementReference(final XsdBit parent,
                                                                                       final Element elementDeclaration, 
                                                                                       final XsdElementTopLevel elementToRef) {
        return XsdFactory.getInstance().createElementReference(parent, elementDeclaration, elementToRef);
    }
    
    /**
     * Creates an instance of {@link XsdElementReference} based on given schema element.
     * 
     * @param elementToRef
     * @param parent
     * @return an instance of {@link XsdElementReference} based on given schema element
     */
    public static XsdElementReference createElementReference(final XsdBit parent,
                                                                                       final XsdElementTopLevel elementToRef) {
        // Builds a local element declaration in the parent's schema. It has the name of the
        // referenced element and the target namespace of the referenced element's schema.
        Element elementDeclaration = XsdXmlHelper.createLocalElement(parent.getSchema(), elementToRef.getName(), 
            elementToRef.getSchema().getTargetNamespaceURI());
        return XsdFactory.getInstance().createElementReference(parent, elementDeclaration, elementToRef);
    }
    
    /**
     * Creates an instance of {@link XsdAttribute} based on given schema element.
     * 
     * @param parent
     * @param attributeDeclaration
     * @return an instance of {@link XsdAttribute} based on given schema element
     */
    public static XsdAttribute createAttribute(final XsdBit parent, 
                                                                 final Element attributeDeclaration, 
                                                                 final XsdDocument schema) {
        return XsdFactory.getInstance().createAttribute(parent, attributeDeclaration, schema);
    }
    
    /**
     * Creates an instance of {@link XsdAttributeTopLevel} based on given schema element.
     * 
     * @param attributeDeclaration
     * @return an instance of {@link XsdAttributeTopLevel} based on given schema element
     */
    public static XsdAttributeTopLevel createAttributeTopLevel(final Element attributeDeclaration, final XsdDocument schema) {
        return XsdFactory.getInstance().createAttributeTopLevel(attributeDeclaration, schema);
    }
    
    /**
     * Creates an instance of {@link XsdAttributeReference} based on given schema element.
     * 
     * @param parent
     * @param attributeDeclaration
     * @param attributeToCopy
     * @return an instance of {@link XsdAttributeReference} based on given schema element
     */
    public static XsdAttributeReference createAttributeReference(final XsdBit parent,
                                                                                             final Element attributeDeclaration, 
                                                                                             final XsdAttributeTopLevel attributeToCopy) {
        return XsdFactory.getInstance().createAttributeReference(parent, attributeDeclaration, attributeToCopy);
    }
    
    /**
     * Creates a {@link XsdBuildinTypeTopLevel}.
     * 
     * <pre>
     * &lt;xs:simpleType name="string" id="string">
     *    &lt;xs:restriction base="xs:anySimpleType">
     *        &lt;xs:whiteSpace value="preserve" id="string.whiteSpace" fixed="true"/>
     *        ...
     *    &lt;/xs:restriction>
     * &lt;/xs:simpleType>
     * </pre>
     *  
     * @param type <pre>&lt;xs:simpleType name="A">...&lt;/xs:simpleType></pre> 
     * @return {@link XsdBuildinTypeTopLevel}
     */
    public static XsdBuildinTypeTopLevel createBuildinTypeTopLevel(final Element type) {
        return XsdFactory.getInstance().createBuildinTypeTopLevel(type);
    }
    
    /**
     * Creates a {@link XsdBuildinTypeReference}.
     * 
     *
     * @param parent
     * @param typeToCopy
     * @return an instance of {@link XsdBuildinTypeReference}
     */
    public static XsdBuildinTypeReference createBuildinTypeReference(final XsdBit parent, final XsdBuildinTypeTopLevel typeToCopy) {
        return XsdFactory.getInstance().createBuildinTypeReference(parent, typeToCopy);
    }
    
    /**
     * Creates a {@link XsdTypeReference}.
     * 
     *
     * @param parent
     * @param typeToCopy
     * @return an instance of {@link XsdTypeReference} matching the kind of given top level type
     */
    public static XsdTypeReference createTypeReference(final XsdBit parent, final XsdTypeTopLevel typeToCopy) {
        XsdTypeReference type;
        if (typeToCopy instanceof XsdSimpleTypeTopLevel) {
            type = XsdHelper.createSimpleTypeReference(parent, (XsdSimpleTypeTopLevel)typeToCopy);
        } else if (typeToCopy instanceof XsdComplexTypeTopLevel) {
            type = XsdHelper.createComplexTypeReference(parent, (XsdComplexTypeTopLevel)typeToCopy);
        } else {
            // Any other top-level type must be an XsdBuildinTypeTopLevel. Anything else makes this
            // cast throw ClassCastException.
            type = XsdHelper.createBuildinTypeReference(parent, (XsdBuildinTypeTopLevel)typeToCopy);
        }
        return type;
    }
    
    /**
     * Creates an instance of {@link XsdSimpleType} based on given schema element.
     * 
     * <pre>
     * &lt;xs:simpleType id="FG.S1">
     *	&lt;xs:union memberTypes="intID">
     *	&lt;/xs:union>
     * &lt;/xs:simpleType>
     * </pre>
     * 
     * @param type <pre>&lt;xs:simpleType id="...">...&lt;/xs:simpleType></pre> 
     * @param parent
     * @return an instance of {@link XsdSimpleType}
     */
    public static XsdSimpleType createSimpleType(final XsdBit parent, final Element type, final XsdDocument schema) {
        return XsdFactory.getInstance().createSimpleType(parent, type, schema);
    }
    
    /**
     * Creates an instance of {@link XsdSimpleTypeTopLevel} based on given schema element.
     * 
     * <pre>
     * &lt;xs:simpleType id="FG.S1">
     *	&lt;xs:union memberTypes="intID">
     *	&lt;/xs:union>
     * &lt;/xs:simpleType>
     * </pre>
     * 
     * @param type <pre>&lt;xs:simpleType name="FG.S1" id="...">...&lt;/xs:simpleType></pre> 
     * @return an instance of {@link XsdSimpleTypeTopLevel} 
     */
    public static XsdSimpleTypeTopLevel createSimpleTypeTopLevel(final Element type, final XsdDocument schema) {
        return XsdFactory.getInstance().createSimpleTypeTopLevel(type, schema);
    }
    
    /**
     * Creates a {@link XsdSimpleTypeReference}.
     * 
     *
     * @param parent
     * @param typeToCopy
     * @return an instance of {@link XsdSimpleTypeReference}
     */
    public static XsdSimpleTypeReference createSimpleTypeReference(final XsdBit parent, 
                                                                                             final XsdSimpleTypeTopLevel typeToCopy) {
        return XsdFactory.getInstance().createSimpleTypeReference(parent, typeToCopy);
    }
    
    /**
     * Creates an instance of {@link XsdComplexType} based on given schema element.
     * 
     * <pre>
     * &lt;xs:complexType id="FGPlL.C1">
     *	&lt;xs:complexContent>
     *		&lt;xs:extension base="FGPlL.C">
     *			&lt;xs:choice>
     *				&lt;xs:element name="p">
     *				...
     *		&lt;/xs:extension>
     * &lt;/xs:complexContent>
     * </pre>
     * @param parent
     * @param type <pre>&lt;xs:complexType id="...">...&lt;/xs:complexType></pre> 
     * @return an instance of {@link XsdComplexType}
     */
    public static XsdComplexType createComplexType(final XsdBit parent, final Element type, final XsdDocument schema) {
        return XsdFactory.getInstance().createComplexType(parent, type, schema);
    }
    
    /**
     * Creates an instance of {@link XsdComplexTypeTopLevel} based on given schema element.
     * 
     * <pre>
     * &lt;xs:complexType name="mixDEDType" id="mixDEDType">
     *	&lt;xs:complexContent>
     *		&lt;xs:extension base="FGPlL.C">
     *			&lt;xs:choice>
     *				&lt;xs:element name="p">
     *				...
     *		&lt;/xs:extension>
     * &lt;/xs:complexContent>
     * </pre>
     * 
     * @param type <pre>&lt;xs:complexType name="mixDEDType" id="...">...&lt;/xs:complexType></pre>
     * @return an instance of {@link XsdComplexTypeTopLevel} 
     */
    public static XsdComplexTypeTopLevel createComplexTypeTopLevel(final Element type, final XsdDocument schema) {
        return XsdFactory.getInstance().createComplexTypeTopLevel(type, schema);
    }
    
    /**
     * Creates a {@link XsdComplexTypeReference}.
     * 
     *
     * @param parent
     * @param typeToCopy
     * @return an instance of {@link XsdComplexTypeReference}
     */
    public static XsdComplexTypeReference createComplexTypeReference(final XsdBit parent, 
                                                                                               final XsdComplexTypeTopLevel typeToCopy) {
        return XsdFactory.getInstance().createComplexTypeReference(parent, typeToCopy);
    }
    
    /**
     * Creates an instance of {@link XsdGroup} based on given schema element.
     * 
     * @param parent
     * @param definition
     * @return an instance of {@link XsdGroup} based on given schema element
     */
    public static XsdGroup createGroup(final XsdBit parent, final Element definition, final XsdDocument schema) {
        return XsdFactory.getInstance().createGroup(parent, definition, schema);
    }
    
    /**
     * Creates an instance of {@link XsdGroupTopLevel} based on given schema element.
     * 
     * @param type <pre>&lt;xs:group name="mixDEDType" id="...">...&lt;/xs:group></pre>
     * @return an instance of {@link XsdGroupTopLevel} 
     */
    public static XsdGroupTopLevel createGroupTopLevel(final Element type, final XsdDocument schema) {
        return XsdFactory.getInstance().createGroupTopLevel(type, schema);
    }
    
    /**
     * Creates an instance of {@link XsdGroupReference} based on given schema element.
     * 
     * @param parent
     * @param definition
     * @param groupToCopy
     * @return an instance of {@link XsdGroupReference} based on given schema element
     */
    public static XsdGroupReference createGroupReference(final XsdBit parent, 
                                                                                   final Element definition, 
                                                                                   final XsdGroupTopLevel groupToCopy) {
        return XsdFactory.getInstance().createGroupReference(parent, definition, groupToCopy);
    }
    
    /**
     * Creates an instance of {@link XsdAttributeGroup} based on given schema element.
     * 
     * @param parent
     * @param type
     * @return an instance of {@link XsdAttributeGroup} based on given schema element
     */
    public static XsdAttributeGroup createAttributeGroup(final XsdBit parent, final Element type, final XsdDocument schema) {
        return XsdFactory.getInstance().createAttributeGroup(parent, type, schema);
    }
    
    /**
     * Creates an instance of {@link XsdAttributeGroupTopLevel} based on given schema element.
     * 
     * @param type <pre>&lt;xs:attributeGroup name="mixDEDType" id="...">...&lt;/xs:attributeGroup></pre>
     * @return an instance of {@link XsdAttributeGroupTopLevel} 
     */
    public static XsdAttributeGroupTopLevel createAttributeGroupTopLevel(final Element type, final XsdDocument schema) {
        return XsdFactory.getInstance().createAttributeGroupTopLevel(type, schema);
    }
    
    /**
     * Creates an instance of {@link XsdAttributeGroupReference} based on given schema element.
     * 
     * @param parent
     * @param definition
     * @param attributeGroupToCopy
     * @return an instance of {@link XsdAttributeGroupReference} based on given schema element
     */
    public static XsdAttributeGroupReference createAttributeGroupReference(final XsdBit parent, 
                                                                                                 final Element definition, 
                                                                                                 final XsdAttributeGroupTopLevel attributeGroupToCopy) {
        return XsdFactory.getInstance().createAttributeGroupReference(parent, definition, attributeGroupToCopy);
    }
    
    /**
     * Creates an instance of {@link XsdContent} based on given schema element.
     * 
     * @param parent
     * @param content
     * @return an instance of {@link XsdContent} based on the given schema element
     */
    public static XsdContent createSimpleContent(final XsdBit parent, final Element content, final XsdDocument schema) {
        return XsdFactory.getInstance().createSimpleContent(parent, content, schema);
    }
    
    /**
     * Creates an instance of {@link XsdComplexContent} based on given schema element.
     * 
     * @param parent
     * @param content 
     * @return an instance of {@link XsdComplexContent} based on given schema element
     */
    public static XsdComplexContent createComplexContent(final XsdBit parent, final Element content, final XsdDocument schema) {
        return XsdFactory.getInstance().createComplexContent(parent, content, schema);
    }
    
    /**
     * Creates an choice with given parent.
     * 
     * @param parent for this choice
     * @param content
     * @return an instance of {@link XsdComposition} representing an <code>xs:choice</code> based on given schema
     */
    public static XsdComposition createChoice(final XsdBit parent, final Element content, final XsdDocument schema) {
        return XsdFactory.getInstance().createChoice(parent, content, schema);
    }
    
    /**
     * Creates an all with given parent.
     * 
     * @param parent for this all
     * @param content
     * @return an instance of {@link XsdComposition} representing an <code>xs:all</code> based on given schema
     */
    public static XsdComposition createAll(final XsdBit parent, final Element content, final XsdDocument schema) {
        return XsdFactory.getInstance().createAll(parent, content, schema);
    }
    
    /**
     * Creates an sequence with given parent.
     * 
     * @param parent for this sequence
     * @param content
     * @return an instance of {@link XsdComposition} representing an <code>xs:sequence</code> based on given schema
     */
    public static XsdComposition createSequence(final XsdBit parent, final Element content, final XsdDocument schema) {
        return XsdFactory.getInstance().createSequence(parent, content, schema);
    }
    
    /**
     * Creates an restriction with given parent.
     * 
     * @param parent just created
     * @param content
     * @param schema
     * @return an instance of {@link XsdRestriction} representing a <code>xs:restriction</code> based on given schema
     */
    public static XsdRestriction createRestriction(final XsdBit parent, final Element content, final XsdDocument schema) {
        return XsdFactory.getInstance().createRestriction(parent, content, schema);
    }
    
    /**
     * Creates an extension with given parent.
     * 
     * @param parent just created
     * @param content
     * @param schema
     * @return an instance of {@link XsdExtension} representing a <code>xs:extension</code> based on given schema
     */
    public static XsdExtension createExtension(final XsdBit parent, final Element content, final XsdDocument schema) {
        return XsdFactory.getInstance().createExtension(parent, content, schema);
    }
    
    /**
     * Creates an unkown type with given parent.
     * 
     * @param parent just created
     * @param content
     * @param schema
     * @return an instance of {@link XsdType} for an unknown type based on given schema
     */
    public static XsdType createUnknownType(final XsdBit parent, final Element content, final XsdDocument schema) {
        return XsdFactory.getInstance().createUnknownType(parent, content, schema);
    }
 
    
    /**
     * Creates a {@link XsdFacet} with given parent.
     * 
     * @param parent just created
     * @param content
     * @param schema
     * @return an instance of {@link XsdFacet} representing several facets for different parts of a XML Schema 
     */
    public static XsdFacet createFacet(final XsdBit parent, final Element content, final XsdDocument schema) {
        return XsdFactory.getInstance().createFacet(parent, content, schema); 
    }
    
    /**
     * Creates a {@link XsdDocumentation} with given parent.
     * 
     * @param parent
     * @param documentation
     * @param schema
     * @return an instance of {@link XsdDocumentation} based on the given schema element
     */
    public static XsdDocumentation createDocumentation(final XsdBit parent, final Element documentation, final XsdDocument schema) {
        return XsdFactory.getInstance().createDocumentation(parent, documentation, schema);
    }
    
    /**
     * Creates a {@link XsdKey} with given parent.
     * 
     * @param parent
     * @param key 
     * @param schema
     * @return an instance of {@link XsdKey} based on the given schema element
     */
    public static XsdKey createKey(final XsdBit parent, final Element key, final XsdDocument schema) {
        return XsdFactory.getInstance().createKey(parent, key, schema);
    }
    
    /**
     * Creates a copy of a given {@link XsdBit} by creating a copy of the embedded {@code definition} and the call the 
     * suitable creator-method for given bit-type regarding <code>Category</code>.
     * 
     * @param parent
     * @param bitToCopy
     * @return a copy of a given {@link XsdBit}
     */
    public static XsdBit createCopy(XsdBit parent, final XsdBit bitToCopy) {
        // Works on a copy of the definition, so the new bit never shares its XML with bitToCopy.
        Element xmlDefinition = bitToCopy.getXmlDefinition().createCopy();
        XsdBit result = null;
        // Category codes used throughout this class: 0 annotation, 1 element, 2 attribute, 3
        // unknown type, 4 simple type, 5 complex type.
        switch (bitToCopy.getCategory()) {
        // Takes a second copy of the definition instead of xmlDefinition. The result is the same:
        // a fresh copy.
        case XsdBit.ANNOTATION: // annotation
            result = XsdHelper.createAnnotation(parent, bitToCopy.getXmlDefinition().createCopy(), parent.getSchema());
            break;
        case XsdBit.ATTRIBUTE_NODE: // attribute
            if (bitToCopy instanceof XsdTopLevel) {
                result = XsdHelper.createAttributeTopLevel(xmlDefinition, parent.getSchema());
            } else if (bitToCopy instanceof XsdReference) {
                result = XsdHelper.createAttributeReference(parent, xmlDefinition, 
                    ((XsdAttributeReference)bitToCopy).getTopLevel());
            } else {
                result = XsdHelper.createAttribute(parent, xmlDefinition, parent.getSchema());
            }
            break;
        case XsdBit.ELEMENT_NODE: // element
            if (bitToCopy instanceof XsdTopLevel) {
                result = XsdHelper.createElementTopLevel(xmlDefinition, parent.getSchema());
            } else if (bitToCopy instanceof XsdReference) {
                result = XsdHelper.createElementReference(parent, xmlDefinition,
                    ((XsdElementReference)bitToCopy).getTopLevel());
            } else {
                result = XsdHelper.createElement(parent, xmlDefinition, parent.getSchema());
            }
            break;
        case XsdBit.SIMPLE_TYPE: // simple type
            if (bitToCopy instanceof XsdTopLevel) {
                result = XsdHelper.createSimpleTypeTopLevel(xmlDefinition, parent.getSchema());
            } else if (bitToCopy instanceof XsdReference) {
                // A simple type reference is rebuilt from its top-level type alone. The copied
                // definition is not used in this branch.
                result = XsdHelper.createSimpleTypeReference(parent, 
                    ((XsdSimpleTypeReference)bitToCopy).getTopLevel());
            } else {
                result = XsdHelper.createSimpleType(parent, xmlDefinition, parent.getSchema());
            }
            break;
        case XsdBit.COMPLEX_TYPE: // complex type
            if (bitToCopy instanceof XsdTopLevel) {
                result = XsdHelper.createComplexTypeTopLevel(xmlDefinition, parent.getSchema());
            } else if (bitToCopy instanceof XsdReference) {
                // Like the simple type case, only the referenced top-level type carries over.
                result = XsdHelper.createComplexTypeReference(parent,
                    ((XsdComplexTypeReference)bitToCopy).getTopLevel());
            } else {
                result = XsdHelper.createComplexType(parent, xmlDefinition, parent.getSchema());
            }
            break;
        // For these categories the method returns null, so callers must handle a null copy.
        default: // documentation, facet, key and so on, just modeled, not covered
            break;
        }
        return result;
    }

    /**
     * 
     * @return a internal model definioning the local schema definition like <code>xs:simpleType</code>, 
     * <code>xs:string</code> and so on
     */
    public static XsdDocument getBuildInSchema() {
        return __buildInDocument;
    }
    
    /**
     * @return a map with all <code>simpleTypes</code> that are defined in W3C namescheme
     */
    public static Map<String, XsdBuildinTypeTopLevel> getBuildInTypes() {
        return __buildInTypes;
    }
    
    public static XsdBuildinTypeTopLevel getBuildInType(final String localName) {
        return __buildInTypes.get(localName);
    }
    
    public static boolean isBuildInType(final String localName) {
        return __buildInTypes.containsKey(localName);
    }

    /**
     * Returns true if the given name is a buildin type AND the targetNamespace
     * corresponds to the buildin-types namespace.
     * 
     * @param type
     * @return
     */
    public static boolean isBuiltInType(final QName type) {
        // Both the XMLSchema namespace and a registered local name are required. isBuildInType
        // checks only the local name.
        return "http://www.w3.org/2001/XMLSchema".equals(type.getNamespaceURI()) && getBuildInTypes().containsKey(type.getLocalPart());

    }

    /**
     * Returns true if the given name is a buildin simpleType AND the targetNamespace
     * corresponds to the buildin-types namespace.
     * 
     * @param type
     * @return
     */
    public static boolean isBuiltInSimpleType(final QName type) {
        // anyType is registered as built-in but is not a simple type, so it is left out.
        return isBuiltInType(type) && !XsdConstants.QNAME_XSD_ANYTYPE.equals(type);
    }

    /**
     * Checks if <code>bit</code> is a {@link XsdType} based on given astType-category.
     * 
     * @param bit
     * @return true of given bit is a type, false otherwise
     */
    public static boolean isType(XsdBit bit) {
        if (bit == null) {
            return false;
        }
        
        int c = bit.getCategory();
        
        // complex, simple or unknown type
        return (c == 5 || c == 4 || c == 3);
    }
    
    /**
     * Checks if <code>bit</code> is a {@link XsdNode} based on given astType-category.
     * 
     * @param bit
     * @return true of given bit is a node, false otherwise
     */
    public static boolean isNode(XsdBit bit) {
        return (isElement(bit) || isAttribute(bit));
    }
    
    /**
     * Checks if <code>bit</code> is a {@link XsdElement} based on given astType-category.
     * 
     * @param bit
     * @return true of given bit is an element, false otherwise
     */
    public static boolean isElement(XsdBit bit) {
        if (bit == null) {
            return false;
        }
        
        int c = bit.getCategory();
        
        return (c == 1);
    }
    
    /**
     * Checks if <code>bit</code> is a {@link XsdAttribute} based on given astType-category.
     * 
     * @param bit
     * @return true of given bit is an attribute, false otherwise
     */
    public static boolean isAttribute(XsdBit bit) {
        if (bit == null) {
            return false;
        }
        
        int c = bit.getCategory();
        
        return (c == 2);
    }
    
    /**
     * Obsolete, see #getLocalName
     * @param qName <code>qName</code> as String
     * @return the <i>localName</i> part of a given <code>qName</code> if no namespace declared return the <code>qName</code> itself.
     */
    @Deprecated
    public static String getLocaleName(String qName) {
        return getLocalName(qName);
    }
    
    /**
     *
     * @param qName <code>qName</code> as String
     * @return the <i>localName</i> part of a given <code>qName</code> if no namespace declared return the <code>qName</code> itself.
     */
    public static String getLocalName(String qName) {
        // Splits at the first colon. Example: "xs:string" gives "string", and "a:b:c" gives "b:c".
        // A null argument throws NullPointerException.
        int namespaceSeparatorIndex = qName.indexOf(":");
        if (namespaceSeparatorIndex >= 0) {
            return qName.substring(namespaceSeparatorIndex + 1);
        } 
        return qName;
    }
    
    /**
     * @param qName <code>qName</code> as String
     * @return the <i>prefix</i> or an empty {@link String} if no prefix is given 
     */
    public static String getPrefix(String qName) {
        int namespaceSeparatorIndex = qName.indexOf(":");
        if (namespaceSeparatorIndex >= 0) {
            return qName.substring(0, namespaceSeparatorIndex);
        } 
        // No colon means no prefix: the result is "", never null.
        return "";
        
    }
    
    /**
     * @param prefix
     * @param localName
     * @return 
     */
    public static String getQualifiedName(String prefix, String localName) {
        // A null or empty prefix gives the bare local name.
        if ((prefix != null) && prefix.length() > 0) {
            return prefix + ":" + localName;
        } else {
            return localName;
        }
    }
    
    /**
     * Qualifies the name of {@link XsdBit} with the prefix that {@link XsdDocument} uses for the
     * target namespace of the schema the {@link XsdBit} belongs to.
     *  
     * @param xsdBit {@link XsdBit} to find a qualified name for.
     * @param xsdDocument {@link XsdDocument} in whose context the name is qualified.
     * @return a qualified name representing <code>xsBit</code> in namespace of <code>xsdDocument</code> or <code>null</code> 
     * if no qualified name can be found
     */
    public static String getQualifiedNameInSchemaContext(XsdBit xsdBit, XsdDocument xsdDocument) {
        if (xsdBit.getName() == null) {
            return null;
        }
        String qName = null;
        
        // A schema without a target namespace uses unqualified names.
        if (StringUtil.isNotSet(xsdBit.getSchema().getTargetNamespaceURI())) {
            qName = xsdBit.getName();
        } else { // schema has a namespace
            Namespace namespaceForURI = xsdDocument.getNamespaceForURI(xsdBit.getSchema().getTargetNamespaceURI());
            // Null when xsdDocument declares no prefix for the bit's namespace. A default
            // declaration (prefix "") gives the unprefixed name.
            if (namespaceForURI != null) {
                qName = XsdHelper.getQualifiedName(namespaceForURI.getPrefix(), xsdBit.getName());
            }
        }
        return qName;
    }
        
    /**
     * @param element
     * @param attributeName
     * @return Value of <code>attributeName</code> in <code>element</code>, an empty {@link String}
     * if <code>element</code> is {@code null}, or {@code null} if <code>attributeName</code> doesn't exist in <code>element</code> 
     */
    public static String getAttribute(Element element, String attributeName) {
        // A null element gives "", while a missing attribute gives null, so callers can tell the
        // two apart.
        if (element == null) {
            return "";
        } 
        
        return element.attributeValue(attributeName);
    }
    
    
    /**
     * Checks if <code>namespace</code> is a Schema-namespace.
     *  
     * @param namespace
     * @return true if the given namespace is defined by W3C
     */
    public static boolean isSchemaNamespace(Namespace namespace) {
        return (namespace != null && "http://www.w3.org/2001/XMLSchema".equals(namespace.getURI()));
    }
    
    /**
     * Checks if <code>namespace</code> is a Schema-namespace.
     *  
     * @param namespaceURI
     * @return true if the given namespace is defined by W3C
     */
    public static boolean isSchemaNamespace(String namespaceURI) {
        return (namespaceURI != null && "http://www.w3.org/2001/XMLSchema".equals(namespaceURI));
    }
    
    /**
     * Returns a parent of BitCategory <code>category</code> or null.
     * 
     * @param category
     * @return a parent of BitCategory <code>category</code> or null.
     */
    public static XsdBit getParent(XsdBit base, int ... category) {
        // The search starts at the parent, so base itself is never returned. With no categories
        // given, the result is always null.
        XsdBit bit = base.getParent();
        while (bit != null) {
            for (int idx : category) {
                if (bit.getCategory() == idx) {
                    return bit;
                }
            }
            bit = bit.getParent();
        }
        return null;
    }

    public static String getElementPath(XsdNode node) {
        return node.getInstance().getPath();
    }
    /**
     * Resolves a xpath like path given in <code>path</code> in <code>document</code> and returns the {@link XsdNode}
     * if it couldbe found or <code>null</code>.
     * 
     * e.g.: bo:QualifiedAddress/bo:street
     * 
     * @param document in which <code>path</code> will be resolved
     * @param path to comp√∂ex element as needed in xpath
     * 
     * @return element at the given <code>path</code> or null if no element at <code>path</code> could be found
     */
    public static XsdNode getNodeByPath(XsdDocument document, String path) {
        return getNodeByPath(document.getRoots(), path);
    }
    
    public static XsdNode getNodeByPath(XsdElement element, String path) {
        return getNodeByPath(element.getChildNodes(), path);
    }
    
    /**
     * 
     * @param list
     * @param path
     * @return
     */
    public static XsdNode getNodeByPath(List list, String path) {
        // Depth-first search that follows the path tokens through nested child lists. Token i is
        // matched against the nodes of the current list. On a match that is not the last token,
        // the search goes down into that element's children. When a child list runs out, it comes
        // back up to the parent list.
        XsdNode result = null;
        // Each token is compared with the whole string form of the node's QName. A token of "*"
        // matches any node at that depth.
        String[] tokens = StringUtil.splitXPath(path);
        // Index of the token being matched. It goes up by one when the search goes down a level
        // and down by one when it comes back up, so it always equals the current depth.
        int i = 0;
        // Each entry is {parent list, index in that list}, so the search can resume right after
        // the parent once a child list is done.
        Stack<Object[]> lists = new Stack<Object[]>();
        for (int j = 0 ; j < list.size(); j++) {
            XsdNode node = (XsdNode) list.get(j);
            
            if (tokens[i].equals("*") || node.getQName().toString().equals(tokens[i])) {
                // Holds the most recent node that matched a token. When the last token matches,
                // the loop breaks with this node as the answer.
                result = node;
                i++;
                if (i >= tokens.length) {
                    break;
                } else {
                    // Only elements (category 1) can have child nodes to go into. An attribute
                    // that matches a token before the last one cannot lead further.
                    if (node.getCategory() == XsdBit.ELEMENT_NODE) { // element
                        List childs = ((XsdElement) node).getChildNodes();
                        if (!childs.isEmpty()) {
                            lists.push(new Object[]{list, j});
                            list = childs;
                            // Set to -1 because the loop's j++ runs next, so the scan of the child
                            // list starts at index 0.
                            j = -1;
                        } else {
                            // The element matched but has no children, so the token is not used
                            // up. The next siblings are tested against the same token.
                            i--;
                        }
                    } else {
                        // An attribute cannot take the rest of the path, so the token is given
                        // back for its siblings.
                        i--;
                    }
                    // The matched node was the last in its list. Go back to the parent list at the
                    // parent's index and step the token back one level.
                    if (!lists.isEmpty() && (j + 1) >= list.size()) {
                        Object[] o = lists.pop();
                        list = (List) o[0];
                        j = ((Integer) o[1]).intValue();
                        i--;
                    }
                }
            } else {
                // No match here. If this was the last node of a child list, climb back up,
                // possibly several levels, giving back one token per level.
                while (!lists.isEmpty() && (j + 1) == list.size()) {
                    Object[] o = lists.pop();
                    list = (List) o[0];
                    j = ((Integer) o[1]).intValue();
                    i--;
                }
            }
        }
        
        return result;
    }
    
    /**
     * 
     * @param bit
     * @param onlyNodes
     * @return
     */
    public static XsdBit[] getPath(XsdBit bit, boolean onlyNodes) {
        Stack<XsdBit> stack = new Stack<XsdBit>();
        if (bit != null) {
            do {
                // element or attribute
                if (!onlyNodes || (bit.getCategory() == XsdBit.ELEMENT_NODE) || (bit.getCategory() == XsdBit.ATTRIBUTE_NODE)) {
                    stack.push(bit);
                }
                bit = bit.getParent();
            } while (bit != null);
        }
        // The stack turns the leaf-to-root walk into a root-first array. Example: attribute a on
        // element e under root element r gives [r, e, a]. A null bit gives an empty array.
        XsdBit[] nodes = new XsdBit[stack.size()];
        for (int i = 0; !stack.isEmpty(); i++) {
            nodes[i] = stack.pop();
        }
        return nodes;
    }

    public static void setTextFromFixedOrDefaultAttribute(XsdBit xsdBit, org.dom4j.Node instance) {
        Element definition = xsdBit.getXmlDefinition();
        // fixed wins over default. With neither attribute present, the instance text is left as it
        // is.
        String value = definition.attributeValue("fixed");
        if (value == null) {
            value = definition.attributeValue("default");
        }
        if (value != null) {
            instance.setText(value);
        }
    }
    
    /**
     * trace Method,
     * creates a xml like String containing all nodes below given root-node.
     * 
     * @param root
     * @return simple tree view from given xml data
     */
    public static String traceStructure(XsdElement root) {
        Document traceDocument = DocumentHelper.createDocument();
        Element traceRoot = DocumentHelper.createElement(traceNode(root));
        traceDocument.setRootElement(traceRoot);
        traceAddChilds(traceRoot, root);
        return XmlUtil.serializePretty(traceDocument);
    }
    
    /**
     * trace Method,
     * collects the nodes over all levels
     * @param traceDocument
     * @param toTrace
     */
    private static void traceAddChilds(Element traceDocument, XsdElement toTrace) {
        
        List<XsdNode> childs = toTrace.getChildNodes();
        
        for (XsdNode node : childs) {
            Element traceChild = traceDocument.addElement(traceNode(node));
            if (node.getCategory() == XsdBit.ELEMENT_NODE) { // element
                traceAddChilds(traceChild, (XsdElement) node);
            }
        }
        
    }
    
    /**
     * trace Method,
     * create a String from given node category and local name
     * @param node
     * @return String name of given {@link XsdNode} node
     */
    private static String traceNode(XsdNode node) {
        // Attributes get an "@" in front, and the hash code is appended so that nodes with the
        // same name stay apart. Example: "@id.12345".
        return 
            ((node.getCategory() == XsdBit.ATTRIBUTE_NODE) ? "@" : "")
            + node.getName() + "."
            + node.hashCode();
    }
    
    
    /**
     * Converts a given {@link XsdQName} in a {@link QName}.
     * 
     * @param qName
     * @return converted {@link XsdQName} in a {@link QName}.
     */
    public static QName convertQName(final XsdQName qName) {
        return qName.getQName();
    }
    
    /**
     * Creates a dom4j Element instance out of given <code>xsdBit</code>.
     * <code>xsdBit</code> is either a {@link XsdElement} or a complex {@link XsdType}.
     * 
     * Note: If <code>xsdBit</code> is a {@link XsdElement} the clone of its 
     * instance is returned, i.e. any data set (text or attributes) is included. 
     *  
     * @param xsdBit
     * @return {@link Element} instance of given <code>xsdBit</code> or null if
     *         it is neither an element nor a complex type.
     */
    public static Element createInstance(XsdBit xsdBit) {
        Element element = null;
        Tracer.debug("createInstance for xsdBit " + xsdBit + "; category: " + xsdBit.getCategory());
        // A complex type has no instance of its own, so a temporary top-level element named after
        // the type is built and given that type.
        if (xsdBit.getCategory() == XsdBit.COMPLEX_TYPE) { // complex type
            XsdType complexType = (XsdType) xsdBit;
            XsdElement xsdElement = XsdHelper.createElementTopLevel(
                XsdXmlHelper.createElement(complexType.getSchema(), complexType.getName()), complexType.getSchema());
            xsdElement.setType(complexType);
            // The clone is returned, not the model's own instance.
            element = (Element) (xsdElement.getInstance().clone());
        } else if (xsdBit.getCategory() == XsdBit.ELEMENT_NODE) { // element
            element = (Element) (((XsdElement) xsdBit).getInstance().clone());
        }
        if (Tracer.isDebugEnabled()) Tracer.debug("createInstance returned: " + (element != null ? element.asXML() : null));
        return element;
    }

    /**
     * Get base type (xsd predefined type, IS primitive type or otherType)
     *  if {@code typeToCheck} is a element with simple type.
     *  Else returns simple's element base type.
     *  If {@code xsdBit} ist simpleType of another simpleType, 
     *  the composite chain is run through to low level type is found.
     *  
     * @param xsdBit bit or elemnt with simple type
     * @return base type of {@code xsdBit}
     */
    public static QName getSimpleTypeBaseType(XsdBit xsdBit) {
        // Anything that is not a simple type gives null.
        if (xsdBit.getCategory() != XsdBit.SIMPLE_TYPE) { // simple type
            return null;
        }
        if (xsdBit instanceof XsdSimpleTypeImpl) {
            XsdSimpleTypeImpl xsdSimpleType = (XsdSimpleTypeImpl)xsdBit;
            // Password, masked and encrypted string types give null, so they are never reduced to
            // their base type.
            if (isISSimpleType(convertQName(xsdSimpleType.getQName()))) {
                return null;
            }
            XsdRestriction xsdRestriction = xsdSimpleType.getRestriction();
            if (xsdRestriction == null || xsdRestriction.getBase() == null) {
                // A simple type with no restriction base, such as a union or a list, falls back to
                // xs:string.
                Tracer.debug("getSimpleTypeBaseType() returning xsd:string as base type for xsdBit " + xsdBit);
                return XsdConstants.QNAME_XSD_STRING;
            }
            XsdType xsdBase = xsdRestriction.getBase();
            if (!"http://www.w3.org/2001/XMLSchema".equals(xsdBase.getQName().getURI())) {
                // Walks up a chain of derived types until a base in the XMLSchema namespace is
                // found. Example: A restricts B and B restricts xs:int, which gives xs:int.
                return getSimpleTypeBaseType(xsdBase);
            }
            Tracer.debug("getSimpleTypeBaseType() returning " + convertQName(xsdBase.getQName())
                + " as base type for xsdBit " + xsdBit);
            return convertQName(xsdBase.getQName());
        }
        return null;
    }
    
    public static boolean isISSimpleType(QName xsdQName) {
        return (isISPasswordOrMaskedStringType(xsdQName) ||
            XsdConstants.QNAME_IS_ENCRYPTED_PASSWORD_STRING.equals(xsdQName));
    }
    
    public static boolean isISPasswordOrMaskedStringType(QName xsdQName) {
        return (XsdConstants.QNAME_IS_PASSWORD.equals(xsdQName) ||
            XsdConstants.QNAME_IS_MASKEDSTRING.equals(xsdQName));
    }

    /**
     * From given XsdBit of type complexTpe or element of a xsd Document,
     * create sample Document according to that element/type.<br/>
     * Resulting element must thereby be base on values from {@code xsdBit}
     * and its namespace must be the same as {@code xsdBit}'s.
     * For the latter, use given {@code suggestedNsPrefixes} map as 
     * suggestion for the new schemas' default namespaces (namespace prefixes mapping to URIs).
     * That is, if the map contains a key-value pair "xsi="http://www.w3.org/2001/XMLSchema-instance",
     * the xsi prefix is used and declared for this elements document root element.
     * However, passed map must be consistent with {@code xsdBit.getSchema().getTargetNamespaceURI()}
     * 
     * @param xsdBit complex type or element from whom to create sample doc
     * @param suggestedNsPrefixes map with suggestions for namespace prefix definitions.
     *        Maps namespace prefixes to namespace URIs.
     *        Can be {@code null}
     * @return sample Document. Is {@code null} if field {@code xsdBit} is no {@code XsdComplexType} or {@code XsdElement}
     */
    public static Document createSampleDocForType(XsdBit xsdBit, Map<String, String> suggestedNsPrefixes) {
        Document doc = null;
        if (xsdBit instanceof XsdComplexType) {
            XsdComplexType complexType = (XsdComplexType)xsdBit;
            // A new empty schema holds the wrapper element, so the type's own schema is not
            // changed.
            XsdDocument emptySchema = XsdHelper.createDocument();
            if (suggestedNsPrefixes != null) {
                emptySchema.setInstanceNamespacesDefaults(suggestedNsPrefixes);
            }
            XsdElement element = XsdHelper.createElementTopLevel(
                    XsdXmlHelper.createElement(emptySchema, complexType.getName()), emptySchema);
            element.setType(complexType);
            try {
                doc = DocumentHelper.createDocument((Element) (element.getInstance().clone()));
            } catch (Exception e) {
                // Failure to build the instance is logged at debug and leaves doc null, so the
                // method returns null.
                Tracer.debug("createSampleDocForType() exception caught:", e);
            }
            if (doc != null) {
                Namespace xsiNamespace = new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
                doc.getRootElement().add(xsiNamespace);
                String qualifiedTypeName;
                if (StringUtil.isSet(complexType.getQName().getURI())) {
                    String prefix = complexType.getQName().getPrefix();
                    if (StringUtil.isNotSet(prefix)) {
                        prefix = "typens";
                        qualifiedTypeName = prefix + ":" + complexType.getQName().getLocalName();
                    } else {
                        qualifiedTypeName = complexType.getQName().toString();
                    }
                    
                    doc.getRootElement().addAttribute("xmlns:" + prefix,
                        complexType.getQName().getURI());
                } else {
                    qualifiedTypeName = complexType.getQName().getLocalName();
                }
                doc.getRootElement().addAttribute(new org.dom4j.QName("type", xsiNamespace),  
                    qualifiedTypeName);
            }
        } else if (xsdBit instanceof XsdElement) {
            Tracer.debug("createSampleDocForType(): xsdBit is XsdElement");
            XsdElement element = (XsdElement)xsdBit;
            if (suggestedNsPrefixes != null) {
                Tracer.debug("createSampleDocForType(): suggestedNsPrefixes: " + suggestedNsPrefixes);
                // Changes the instance defaults of the element's own schema, which the caller
                // keeps using after this method.
                element.getSchema().setInstanceNamespacesDefaults(suggestedNsPrefixes);
            }
            try {
                doc = DocumentHelper.createDocument((Element) (element.getInstance().clone()));
            } catch (Exception e) {
                Tracer.debug("createSampleDocForType() exception caught:", e);
            }
        }
        if (doc != null) {
            try {
                // reparse document as a workaround - instances do not serialize Namespace attributes set, but the creating document
                doc = XmlUtil.parseTextAsDocument(doc.asXML());
            } catch (Exception e) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("createSampleDocForType(): error parsing created XML:\n" + doc.asXML());
                }
                // If the reparse fails, the document built before the reparse is returned.
                Tracer.warn("createSampleDocForType()", e);
            }
        }
        return doc;
    }
    
    /**
     * @param xsdDocument
     * @param includeExternalTypes if {@code true}, take also external simple/complex types
     *        from imports and inlcudes into account
     * @return map with all xsd types visible (i.e. included and imported) from XsdDocument {@code xsdDocument}
     */
    public static Map<QName, XsdType> getTypesMap(XsdDocument xsdDocument, boolean includeExternalTypes) {
        return getTypesMap(xsdDocument, includeExternalTypes, null);
    }

    /**
     * fills given map {@code xsdTypesToAddTo} with XsdTypes in given {@code xsdDocument} and return map.
     * @param xsdDocument
     * @param includeExternalTypes if {@code true}, take also external simple/complex types
     *        from imports and inlcudes into account
     * @param xsdTypesToAddTo map with xsd types
     * @return map with all xsd type visible (i.e. included and imported) from XsdDocument {@code xsdDocument}
     */
    public static Map<QName, XsdType> getTypesMap(XsdDocument xsdDocument, boolean includeExternalTypes, Map<QName, XsdType> xsdTypesToAddTo) {
        return getTypesMap(xsdDocument, includeExternalTypes, xsdTypesToAddTo, null);
    }
    
    private static Map<QName, XsdType> getTypesMap(XsdDocument xsdDocument, boolean includeExternalTypes,
            Map<QName, XsdType> xsdTypesToAddTo, Stack<XsdDocument> callStack)  {
        // The stack holds every schema entered so far in this walk. addExternalXsdTypes checks it
        // so that schemas which include or import each other do not recurse forever.
        Stack<XsdDocument> callStackToUse = callStack != null ? callStack : new Stack<XsdDocument>();
        callStackToUse.push(xsdDocument);
        // When a map is passed in, it is filled and returned, so callers can gather types from
        // several documents into one map.
        Map<QName, XsdType> xsdTypes = xsdTypesToAddTo != null ? xsdTypesToAddTo : new HashMap<QName, XsdType>();
        String schemaTargetNamespaceURI = xsdDocument.getTargetNamespaceURI();
        String prefix = "";
        // The prefix comes from the declarations of this document. It goes only into the QName's
        // prefix field, which javax.xml.namespace.QName ignores in equals, so keys match across
        // documents that use different prefixes.
        Namespace namespaceForURI = xsdDocument.getNamespaceForURI(schemaTargetNamespaceURI);
        if (namespaceForURI != null) {
            prefix = namespaceForURI.getPrefix();
        }
        
        Map<String, XsdComplexTypeTopLevel> complexTypes = xsdDocument.getDefinedBits().getComplexTypes();
        for (String typeName : complexTypes.keySet()) {
            QName typeQName = new QName(schemaTargetNamespaceURI, typeName, prefix);
            // A type found later under the same namespace and name replaces the earlier entry.
            xsdTypes.put(typeQName, complexTypes.get(typeName));
        }
        Map<String, XsdSimpleTypeTopLevel> simpleTypes = xsdDocument.getDefinedBits().getSimpleTypes();
        for (String typeName : simpleTypes.keySet()) {
            QName typeQName = new QName(schemaTargetNamespaceURI, typeName, prefix);
            xsdTypes.put(typeQName, simpleTypes.get(typeName));
        }
        if (includeExternalTypes) {
            addExternalXsdTypes(xsdDocument, xsdTypes, callStackToUse);
        }
        
        
        return xsdTypes;
    }
    
    private static void addExternalXsdTypes(XsdDocument xsdDocument, Map<QName, XsdType> xsdTypesToAddTo, Stack<XsdDocument> callStack)  {
        

        Map<Element, XsdDocument> includedSchemas = xsdDocument.getIncludedSchemas();
        if (includedSchemas != null) {
            for (XsdDocument includedSchema : includedSchemas.values()) {
                if (!callStack.contains(includedSchema)) {
                    getTypesMap(includedSchema, true, xsdTypesToAddTo, callStack);
                }
            }
        }
        Map<Element, XsdDocument> importedSchemas = xsdDocument.getImportedSchemas();
        if (importedSchemas != null) {
            for (XsdDocument importedSchema : importedSchemas.values()) {
                if (!callStack.contains(importedSchema)) {
                    getTypesMap(importedSchema, true, xsdTypesToAddTo, callStack);
                }
            }
        }
        // SOAP encoding types are added only when this schema declares that namespace and they are
        // not in the map yet. The base64 type is the marker for that. This check keeps the
        // internal document from being parsed again for every schema in the walk.
        if (xsdDocument.getNamespaceForURI(("http://schemas.xmlsoap.org/soap/encoding/")) != null
            && (xsdTypesToAddTo == null || !xsdTypesToAddTo.containsKey(XsdConstants.QNAME_SOAP_ENCODING_BASE64))) {
            Tracer.debug("addExternalXsdTypes() adding SOAP Encoding schema types");
            // Parses the bundled soapEncoding.xsd again on each call. The types that result are
            // merged into the same map.
            getTypesMap(XsdHelper.createInternalDocument("http://schemas.xmlsoap.org/soap/encoding/"), true, xsdTypesToAddTo, callStack);
        }
    }
    
    /**
     * @param xsdDocument
     * @param includeExternalElements if {@code true}, take also external elements from
     *          imports and inlcudes into account
     * @return a document with <root> as root element containing an instance of all
     *         top level elements in {@code xsdDocument}
     */
    public static Document getDocumentWithElementInstances(XsdDocument xsdDocument, boolean includeExternalElements) {
        Element rootElement = DocumentHelper.createElement("root");
        // Several top-level elements need one common root, so they are wrapped in <root>. Their
        // order follows the map iteration and is not fixed.
        for (XsdElement xsdElement : getElementsMap(xsdDocument, includeExternalElements).values()) {
            rootElement.add((Element) xsdElement.getInstance().clone());
        }
        return DocumentHelper.createDocument(rootElement);
    }
    
    /**
     * @param xsdDocument
     * @param includeExternalElements if {@code true}, take also external elements from
     *          imports and inlcudes into account
     * @return map with all xsd element visible (i.e. included and imported) from XsdDocument {@code xsdDocument}
     */
    public static Map<QName, XsdElement> getElementsMap(XsdDocument xsdDocument, boolean includeExternalElements) {
        return getElementsMap(xsdDocument, includeExternalElements, null);
    }

    /**
     * fills given map {@code xsdElementsToAddTo} with XsdElements in given {@code xsdDocument} and return map.
     * @param xsdDocument
     * @param includeExternalElements if {@code true}, take also external elements from
     *          imports and inlcudes into account
     * @return map with all xsd element visible (i.e. included and imported) from XsdDocument {@code xsdDocument}
     */
    public static Map<QName, XsdElement> getElementsMap(XsdDocument xsdDocument, boolean includeExternalElements, Map<QName, XsdElement> xsdElementsToAddTo)  {
        return getElementsMap(xsdDocument, includeExternalElements, xsdElementsToAddTo, null);
    }
    
    private static Map<QName, XsdElement> getElementsMap(XsdDocument xsdDocument, boolean includeExternalElements, Map<QName, XsdElement> xsdElementsToAddTo, Stack<XsdDocument> callStack)  {
        // Same cycle guard as getTypesMap, but this document is popped on exit. A schema reached
        // by two different paths is therefore walked again, while a true cycle is still stopped.
        Stack<XsdDocument> callStackToUse = callStack != null ? callStack : new Stack<XsdDocument>();
        callStackToUse.push(xsdDocument);
        Map<QName, XsdElement> xsdElements = xsdElementsToAddTo != null ? xsdElementsToAddTo : new HashMap<QName, XsdElement>();
        String schemaTargetNamespaceURI = xsdDocument.getTargetNamespaceURI();
        String prefix = "";
        Namespace namespaceForURI = xsdDocument.getNamespaceForURI(schemaTargetNamespaceURI);
        if (namespaceForURI != null) {
            prefix = namespaceForURI.getPrefix();
        }
        
        Map<String, XsdElementTopLevel> elements = xsdDocument.getDefinedBits().getElements();
        for (String elementName : elements.keySet()) {
            QName elementQName = new QName(schemaTargetNamespaceURI, elementName, prefix);
            xsdElements.put(elementQName, elements.get(elementName));
        }
        
        if (includeExternalElements) {
            addExternalXsdElements(xsdDocument, xsdElements, callStackToUse);
        }
        callStackToUse.pop();
        return xsdElements;
    }
    
    private static void addExternalXsdElements(XsdDocument xsdDocument,
            Map<QName, XsdElement> xsdElementsToAddTo, Stack<XsdDocument> callStack) {
        Map<Element, XsdDocument> includedSchemas = xsdDocument.getIncludedSchemas();
        if (includedSchemas != null) {
            for (XsdDocument includedSchema : includedSchemas.values()) {
                if (!callStack.contains(includedSchema)) {
                    getElementsMap(includedSchema, true, xsdElementsToAddTo, callStack);
                }
            }
        }
        Map<Element, XsdDocument> importedSchemas = xsdDocument.getImportedSchemas();
        if (importedSchemas != null) {
            for (XsdDocument importedSchema : importedSchemas.values()) {
                if (!callStack.contains(importedSchema)) {
                    getElementsMap(importedSchema, true, xsdElementsToAddTo, callStack);
                }
            }
        }
        // Same rule as for types, with the SOAP encoding array element as the marker that the
        // encoding schema was already added.
        if (xsdDocument.getNamespaceForURI(("http://schemas.xmlsoap.org/soap/encoding/")) != null
            && (xsdElementsToAddTo == null || !xsdElementsToAddTo.containsKey(XsdConstants.QNAME_SOAP_ENCODING_ARRAY))) {
            Tracer.debug("addExternalXsdElements() adding SOAP Encoding schema elements");
            getElementsMap(XsdHelper.createInternalDocument("http://schemas.xmlsoap.org/soap/encoding/"), true,
                xsdElementsToAddTo, callStack);
        }
    }

    public static boolean schemaIsEmpty(XsdDocument schema) {
        return schema.getDefinedBits().getElements().size() == 0 &&
            schema.getDefinedBits().getComplexTypes().size() == 0 &&
            schema.getDefinedBits().getSimpleTypes().size() == 0 &&
            schema.getDefinedBits().getAttributes().size() == 0 &&
            schema.getDefinedBits().getAttributeGroups().size() == 0 &&
            schema.getImportedSchemas().size() == 0 &&
            schema.getIncludedSchemas().size() == 0;
    }
    
    public static XsdDocument resolveWrappedSchema(XsdDocument xsdDocument) {
        XsdDocument resolvedXsdDocument = xsdDocument;
        // A wrapper schema is replaced by its first imported schema. If loading the imports fails,
        // the result is null.
        if (isWrapperSchema(resolvedXsdDocument)) {
            try {
                resolvedXsdDocument = getFirstImportSchema(resolvedXsdDocument);
            } catch (XsdException e) {
                Tracer.warn("resolveWrappedSchema(): error handling schema imports", e);
                resolvedXsdDocument = null;
            }
        }
        return resolvedXsdDocument;
    }
    
    public static URI getSchemaURIFromSelfOrWrappedImport(XsdDocument xsdDocument) {
        URI uri;
        if (isWrapperSchema(xsdDocument)) {
            List<Element> importElements = xsdDocument.getSchemaXmlDefinition().getRootElement().elements("import");
            // Only the first import is used. isWrapperSchema guarantees there is exactly one.
            final String schemaLocation = importElements.get(0).attributeValue("schemaLocation");
            final String namespaceURI = importElements.get(0).attributeValue("namespace");
            // Needs an XsdDocumentImpl. Any other XsdDocument makes this cast throw
            // ClassCastException.
            uri = ((XsdDocumentImpl)xsdDocument).getLocation(schemaLocation, namespaceURI);
        } else {
            uri = xsdDocument.getURI();
        }
        return uri;
    }

    public static boolean isWrapperSchema(XsdDocument xsdDocument) {
        if (xsdDocument == null) {
            return false;
        }
        String targetNamespaceURI = xsdDocument.getSchemaXmlDefinition().getRootElement().attributeValue("targetNamespace");
        if (targetNamespaceURI == null) {
            // A wrapper has no targetNamespace and exactly one child element: an import with a
            // namespace. Any other child, an annotation too, means it is not a wrapper.
            List<Element> firstLevelElements = xsdDocument.getSchemaXmlDefinition().getRootElement().elements();
            if (firstLevelElements.size() == 1 && firstLevelElements.get(0).getName().equals("import")
                // the single import element must declare a namespace
                && firstLevelElements.get(0).attributeValue("namespace") != null) {
                return true;
            }
        }
        return false;
    }
    
    public static XsdDocument getFirstImportSchema(XsdDocument xsdDocument) {
        if (xsdDocument == null) {
            return null;
        }
        Map<Element, XsdDocument> importedSchemas = xsdDocument.getImportedSchemas();
        if (importedSchemas.size() == 0) {
            return null;
        }
        // Returns whichever import the map yields first. Null if there are no imports.
        return importedSchemas.values().iterator().next();
    }
    
    public static String getNamespaceURI(XsdDocument xsdDocument) {
        if (xsdDocument == null) {
            return "";
        }
        // A targetNamespace that is present is returned as is, even when empty. Without one, a
        // wrapper gives its import's namespace, and any other schema gives "".
        String targetNamespaceURI = xsdDocument.getSchemaXmlDefinition().getRootElement().attributeValue("targetNamespace");
        if (targetNamespaceURI == null) {
            List<Element> firstLevelElements = xsdDocument.getSchemaXmlDefinition().getRootElement().elements();
            if (firstLevelElements.size() == 1 && firstLevelElements.get(0).getName().equals("import")
                // the single import element must declare a namespace
                && firstLevelElements.get(0).attributeValue("namespace") != null) {
                targetNamespaceURI = firstLevelElements.get(0).attributeValue("namespace");
            } else {
                targetNamespaceURI = "";
            }
        }
        return targetNamespaceURI;
    }

    /**
     * Check if schema definition contains an import or include element which import location is equal 
     * to {@code importLocation}.
     * 
     * @return true if schema contains import or include element with import location
     */
    public static boolean containsImportLocation(XsdDocument xsdDocument, String importLocation) {
        if (xsdDocument == null || xsdDocument.getSchemaXmlDefinition() == null) {
            return false;
        }
        List<Element> firstLevelElements = xsdDocument.getSchemaXmlDefinition().getRootElement().elements();
        for (Element element : firstLevelElements) {
            if ((element.getName().equals("import") || element.getName().equals("include"))
                && element.attributeValue("schemaLocation") != null
                && element.attributeValue("schemaLocation").equals(importLocation)) {
                
                return true;
            }
        }
        return false;
    }
    
    /**
     * Check if schema definition contains an import element with namespace {@code namespace}.
     * 
     * @return true if schema contains import or element with namespace {@code namespace}
     */
    public static boolean containsImportWithNamespace(XsdDocument xsdDocument, String namespace) {
        if (xsdDocument == null || xsdDocument.getSchemaXmlDefinition() == null) {
            return false;
        }
        List<Element> firstLevelElements = xsdDocument.getSchemaXmlDefinition().getRootElement().elements();
        for (Element element : firstLevelElements) {
            if (element.getName().equals("import")
                && (element.attributeValue("namespace") != null
                && element.attributeValue("namespace").equals(namespace))) {
                
                return true;
            }
        }
        return false;
    }

    /**
     * Change document import locations from {@code oldImportLocation} to {@code newImportLocation}
     * in this document import and include elements. Loaded additional schemas are unloaded first.
     * 
     * @return true if document import location has changed
     */
    public static boolean changeImportLocations(XsdDocument xsdDocument, String oldImportLocation,
            String newImportLocation) {
        boolean changed = false;

        if (xsdDocument == null || xsdDocument.getSchemaXmlDefinition() == null) {
            return changed;
        }
        // Loaded imports and includes are unloaded first, so no loaded schema is left tied to the
        // old location.
        xsdDocument.unloadAdditionalSchemas();

        List<Element> firstLevelElements = xsdDocument.getSchemaXmlDefinition().getRootElement()
            .elements();
        for (Element element : firstLevelElements) {
            // Only top-level import and include elements are checked, and every match is changed.
            if ((element.getName().equals("import") || element.getName().equals("include"))
                && isLocationEqual(element.attributeValue("schemaLocation"), oldImportLocation)) {

                element.addAttribute("schemaLocation", newImportLocation);
                changed = true;
            }
        }
            
        return changed;
    }
    
    /**
     * Check if first location is equal to second by cleaning unsignificant
     * differences in location pattern like additional "/" and "//".
     */
    private static boolean isLocationEqual(String location1, String location2) {
        // A null on either side is never equal, not even null against null.
        if (location1 == null || location2 == null) {
            return false;
        }
       
        if (location1.equals(location2)) {
            return true;
        }

        // clean location from additional slashes in "://" string
        location1 = location1.replace(":///", ":/");
        location2 = location2.replace(":///", ":/");

        return location1.equals(location2);
    }
    
    /**
     * Remove default namespace definition from scheme document and 
     * rename elements with found category (i.e. element, attribute) 
     * which names does not contain NS prefix.
     * Note: base64binary will be renamed to "xs:..." too.
     * 
     * @param schemaDocument schema to remove defalut namespace from
     */
    public static void removeDefaultNamespace(Document schemaDocument) {
        // Does nothing if the root declares no default namespace. Default declarations on inner
        // elements are not looked at.
        Namespace defaultNamespace = schemaDocument.getRootElement().getNamespaceForPrefix("");
        if (defaultNamespace != null) {
            
            Namespace newNamespace = null;
            List<Namespace> allNSWithDefaultNSUri = schemaDocument.getRootElement()
                .getNamespacesForURI(defaultNamespace.getURI());
            // Reuses a prefix that is already declared for the same URI, so no new declaration is
            // needed.
            for (Namespace nsWithDefaultNSUri : allNSWithDefaultNSUri) {
                if (StringUtil.isSet(nsWithDefaultNSUri.getPrefix())) {
                    newNamespace = nsWithDefaultNSUri;
                    break;
                }
            }
            if (newNamespace == null) {
                // prefix for XSD namespace should be standard "xs",
                // for others "ns" is used
                String desiredPrefix = defaultNamespace.getURI().equals("http://www.w3.org/2001/XMLSchema") ? "xs" : "ns";
                String addedPrefix = XmlUtil.addNamespacePrefixSafe(schemaDocument.getRootElement(),
                    desiredPrefix, defaultNamespace.getURI());
                newNamespace = schemaDocument.getRootElement().getNamespaceForPrefix(addedPrefix);
            }

            // replace default namespace on all elements with new namespace
            boolean forceNewNSUriOnElementsWithNewNSPrefix = false;
            // Moves every element that uses the default namespace to the new prefixed Namespace.
            // This must happen before the default declaration is removed at the end.
            XmlUtil.changeElementQNames(schemaDocument.getRootElement(), defaultNamespace,
                newNamespace, forceNewNSUriOnElementsWithNewNSPrefix);
            
            // find all attributes which values contains type or refs without NS prefix
            final String newNamespacePrefix = newNamespace.getPrefix();
            Visitor visitor = new VisitorSupport() {
                @Override
                public void visit(Element element) {
                    Namespace elementNS = element.getNamespace();
                    // Only schema-language elements are checked, and only their type, ref and base
                    // attributes. A value without a colon gets the new prefix. Example: with
                    // default namespace tns mapped to "ns", type="Order" becomes type="ns:Order".
                    if (elementNS.getURI().equals("http://www.w3.org/2001/XMLSchema")) {
                        Attribute typeAttribute = element.attribute("type");
                        // This prefixing does not look at which namespace the value was meant for.
                        // A default namespace of XMLSchema also turns type="string" into
                        // "xs:string", as the method description says.
                        if (typeAttribute != null && !typeAttribute.getValue().contains(":")) {
                            typeAttribute.setValue(newNamespacePrefix + ":"
                                    + typeAttribute.getValue());
                        }
                        Attribute refAttribute = element.attribute("ref");
                        if (refAttribute != null && !refAttribute.getValue().contains(":")) {
                            refAttribute.setValue(newNamespacePrefix + ":"
                                + refAttribute.getValue());
                        }
                        Attribute baseAttribute = element.attribute("base");
                        if (baseAttribute != null && !baseAttribute.getValue().contains(":")) {
                            baseAttribute.setValue(newNamespacePrefix + ":"
                                + baseAttribute.getValue());
                        }
                    }
                }
            };
            schemaDocument.accept(visitor);
            
            // remove default namespace
            schemaDocument.getRootElement().remove(defaultNamespace);
        }
    }
    
    /**
     * Update namespaces of document root element as well as element namespaces.
     * Elements with namespace prefixes which are not given in {@code newNamespaces}
     * are annotated with extra namespaces declarations at the document root node.
     * 
     * @param document XML Document for which document root and element namespaces should be modified
     * @param newNamespaces map mapping namespace prefixes to namespace URIs for document root namespace definitions
     * @param keepUsedNamespaces 
     */
    public static void changeDocumentRootNamespaces(Document document, Map<String, String> newNamespaces,
            boolean keepUsedNamespaces) {
        // A null map leaves the document untouched. Otherwise the map is changed in place:
        // prefixes still in use get added to it. It must therefore be mutable.
        if(newNamespaces == null) {
            return;
        }
        
        final List<Namespace> oldNamespacesList = document.getRootElement().declaredNamespaces();
        final Map<String, String> oldNamespaces = new HashMap<String, String>();
        for (Namespace namespace : oldNamespacesList) {
            oldNamespaces.put(namespace.getPrefix(), namespace.getURI());
        }
        
        // Maps an old prefix to the new Namespace for every URI that stays but gets a different
        // prefix. Example: old xmlns:a="u" and new xmlns:b="u" give "a" -> b:u.
        final Map<String, Namespace> nsWithChangedPrefixMap = getNamespacesWithChangedPrefix(oldNamespacesList, newNamespaces);
        
        Visitor visitor = new VisitorSupport() {

            @Override
            public void visit(Element element) {
                Namespace elementNS = element.getNamespace();
                // The element's prefix was renamed, so its QName is rebuilt with the new
                // Namespace. The URI stays the same.
                if (nsWithChangedPrefixMap.containsKey(elementNS.getPrefix())) {
                    element.setQName(// rewrite element QName with new namespace
                        new org.dom4j.QName(element.getName(), nsWithChangedPrefixMap.get(elementNS.getPrefix())));
                    
                } else if (elementNS.getPrefix().length() > 0
                    && !newNamespaces.containsKey(elementNS.getPrefix())
                    && oldNamespaces.containsKey(elementNS.getPrefix())) {
                    
                    // This prefix is used, dropped from the new set, and was declared on the old
                    // root. It survives only when keepUsedNamespaces is set. Otherwise the element
                    // may end up with an undeclared prefix.
                    if (keepUsedNamespaces) {
                        newNamespaces.put(elementNS.getPrefix(), elementNS.getURI());
                    }
                }
                

                // attributes
                List<Attribute> attributesList = element.attributes();
                for (int i = 0; i < attributesList.size(); i++) {
                    Attribute attribute = attributesList.get(i);
                    visitAttribute(attribute, i, element, attributesList);
                }
            }
            
            private void visitAttribute(Attribute attribute, int index, Element element, List<Attribute> attributesList) {
                Attribute attributeToChange = attribute;
                Namespace attributeNS = attributeToChange.getNamespace();
                if (nsWithChangedPrefixMap.containsKey(attributeNS.getPrefix())) {
                    // A prefixed attribute can move to the new prefix when that prefix is not
                    // empty. It can also move when it already shares the element's namespace. In
                    // any other case, moving it to the default namespace would leave it in no
                    // namespace, because unprefixed attributes have none.
                    if (nsWithChangedPrefixMap.get(attributeNS.getPrefix()).getPrefix().length() > 0
                            || attributeNS.getURI().equals(element.getNamespace().getURI())) {
                        org.dom4j.QName attrQName = new org.dom4j.QName(attributeToChange.getName(), nsWithChangedPrefixMap
                                .get(attributeNS.getPrefix()));
                        // A new attribute is created and put into the same list slot, so the
                        // attribute keeps its position among the element's attributes.
                        attributeToChange = DocumentHelper.createAttribute(null, attrQName, attributeToChange.getValue());
                        attributeToChange.setParent(element);
                        attributesList.set(index, attributeToChange);

                    } else { // restore default NS removal for attributes (explicitly seet default NS Uri)
                        // Keeps the old prefix declared on the root, so the unchanged attribute
                        // still resolves.
                        newNamespaces.put(attributeNS.getPrefix(), oldNamespaces.get(attributeNS
                            .getPrefix()));
                    }
                    
                } else if (attributeNS.getPrefix().length() > 0
                    && !newNamespaces.containsKey(attributeNS.getPrefix())
                    && oldNamespaces.containsKey(attributeNS.getPrefix())) {
                    
                    if (keepUsedNamespaces) {
                        newNamespaces.put(attributeNS.getPrefix(), attributeNS.getURI());
                    }
                }
                // attribute itself
                String attributeValue = attributeToChange.getText().trim();
                if (isPrefixedQNameWithOptionalBrackets(attributeValue, false)) {
                    String foundPrefix = getPrefix(attributeValue);
                    String foundLocalPart = XsdHelper.getLocalName(attributeValue);
                    if (nsWithChangedPrefixMap.containsKey(foundPrefix)) {
                        // With an empty new prefix, the value would turn into ":Foo". The old
                        // prefix is kept declared instead.
                        if (nsWithChangedPrefixMap.get(foundPrefix).getPrefix().length() > 0) {
                            attributeToChange.setText(nsWithChangedPrefixMap.get(foundPrefix).getPrefix()
                                + ":" + foundLocalPart);

                        } else { // restore default NS removal for attribute values (explicitly seet default NS Uri)
                            newNamespaces.put(foundPrefix, oldNamespaces.get(foundPrefix));
                        }
                        
                    } else if (!newNamespaces.containsKey(foundPrefix) && oldNamespaces.containsKey(foundPrefix)) {
                        if (keepUsedNamespaces) {
                            newNamespaces.put(foundPrefix, oldNamespaces.get(foundPrefix));
                            
                        } else {
                            // Without keepUsedNamespaces the declaration is placed on this element
                            // itself. The value still resolves after the root declarations are
                            // replaced.
                            element.add(new Namespace(foundPrefix, oldNamespaces.get(foundPrefix)));
                        }
                    }
                }
                
            }
        };
        document.accept(visitor);
        // The visit must finish first, because it adds to newNamespaces. Only then are the root
        // declarations swapped for the final set. Entries with a null URI are skipped.
        document.getRootElement().declaredNamespaces().clear();
        for (String prefix : newNamespaces.keySet()) {
            if (newNamespaces.get(prefix) != null) {
                Namespace namespace = new Namespace(prefix, newNamespaces.get(prefix));
                document.getRootElement().add(namespace);
            }
        }
    }

    /**
     * Checks if {@code testString} has a prefix and the local part of
     * resulting QName is an NCName.
     * If {@code usePrefixes} is set, then testStringToCheck can also contain prefixes in brackets.
     * testStringToCheck is a prefixed QName (with optional brackets) iff:
     * localName is NCName && prefix is NCName && 
     * ( (usedPrefixes && for each found prefix in brackets, local part and prefix are NCNames) ||
     * (!usedPrefixes && no brackets exist) )
     * 
     * @param testString
     * @return true iff testString is prefixed QName, as defined above.
     */
    protected static boolean isPrefixedQNameWithOptionalBrackets(final String testString, final boolean usePrefixes) {
        // Null or empty input is not a QName.
        if (StringUtil.isNotSet(testString)) {
            return false;
        }

        int namespaceSeparatorIndex = testString.indexOf(":");
        // A leading colon (index 0) or no colon at all means there is no prefix, so the answer is
        // false.
        if (namespaceSeparatorIndex <= 0) {
            return false;
        }
        String prefix = testString.substring(0, namespaceSeparatorIndex);
        
        
        String localPart = testString.substring(namespaceSeparatorIndex + 1);
        // A trailing "[]" is removed before checking. Example: "soapenc:string[]" passes with
        // prefix soapenc and local part string.
        localPart = getLocalPart(localPart);
        
        // List form, allowed only with usePrefixes. Example: "a:x b:y" splits into "x" and "b:y".
        // Each later token that contains a colon needs an NCName prefix and an NCName local part.
        // Later tokens without a colon are skipped. The first token is not checked again in this
        // branch.
        if (usePrefixes && StringUtil.isSet(prefix) && localPart.contains(":") && localPart.contains(" ")) {
            String[] namespaceArray = localPart.split(" ");
            for (int i = 1; i < namespaceArray.length; i++) {
                String namespace = namespaceArray[i];
                
                int separatorInd = namespace.indexOf(":");
                if (separatorInd > -1) {
                    String prefixValue = namespace.substring(0, separatorInd);
                    String localPartValue = namespace.substring(separatorInd + 1);
                    localPartValue = getLocalPart(localPartValue);
                    if (!XmlUtil.isNCName(prefixValue) || !XmlUtil.isNCName(localPartValue)) {
                        return false;
                    }
                }
            }
            return true;
        }
        return XmlUtil.isNCName(prefix) && XmlUtil.isNCName(localPart);
    }

    private static String getLocalPart(String localPart) {
        if (localPart.endsWith("[]")) {
            localPart = localPart.substring(0, localPart.length() - 2);
        }
        return localPart;
    }
 
    
    // new namespaces might be the same as old ones except for the prefix. Determines which old namespace 
    // URIs got a different prefix and maps the old prefix to the new namespace
    @SuppressWarnings("unchecked")
    private static Map<String, Namespace> getNamespacesWithChangedPrefix(List<Namespace> oldNamespacesList,
            Map<String, String> newNamespaces) {
        Map<String, Namespace> changedPrefixesMap = new HashMap<String, Namespace>();
        Map<String, String> oldUriToPrefixMap = new HashMap<String, String>(oldNamespacesList.size());
        Map<String, String> newUriToPrefixMap = new HashMap<String, String>(newNamespaces.size());
        String oldDefaultNamespaceURI = "";
        // Both sides are turned around into URI -> prefix maps. A default namespace is listed
        // under "" only when no other prefix already maps its URI.
        for (Namespace oldNamespace : oldNamespacesList) {
            if (oldNamespace.getPrefix().length() > 0) {
                oldUriToPrefixMap.put(oldNamespace.getURI(), oldNamespace.getPrefix());
            } else {
                oldDefaultNamespaceURI = oldNamespace.getURI();
            }
        }
        if (oldDefaultNamespaceURI.length() > 0 && !oldUriToPrefixMap.containsKey(oldDefaultNamespaceURI)) {
            oldUriToPrefixMap.put(oldDefaultNamespaceURI, "");
        }
        String newDefaultNamespaceURI = "";
        for (String prefix : newNamespaces.keySet()) {
            if (prefix.length() > 0) {
                newUriToPrefixMap.put(newNamespaces.get(prefix), prefix);
            } else {
                newDefaultNamespaceURI = newNamespaces.get(prefix);
            }
        }
        if (newDefaultNamespaceURI.length() > 0 && !newUriToPrefixMap.containsKey(newDefaultNamespaceURI)) {
            newUriToPrefixMap.put(newDefaultNamespaceURI, "");
        }
        for (String uri : oldUriToPrefixMap.keySet()) {
            // Only URIs present on both sides with different prefixes are recorded. URIs dropped
            // entirely or newly added do not appear in the result.
            if (newUriToPrefixMap.containsKey(uri) 
                && !oldUriToPrefixMap.get(uri).equals(newUriToPrefixMap.get(uri))) {
                
                Namespace newNamespace = new Namespace(newUriToPrefixMap.get(uri), uri);
                changedPrefixesMap.put(oldUriToPrefixMap.get(uri), newNamespace);
            }
        }
        return changedPrefixesMap;
    }
    
    /**
     * Remove namespace prefix declaration if this prefix is not used in document.
     * Prefix is consider to be used only if document and its child-element is using this prefix.
     * Note: Declaration of default namespace is never removed.
     * 
     * @param document document of which namespace declarations should be removed
     * @return list with namespaces which were removed
     */
    @SuppressWarnings("unchecked")
    public static List<Namespace> removeUnusedDocumentRootNamespaces(Document document) {
        Set<String> neededPrefixes = XsdHelper.getUsedPrefixes(document);
        List<Namespace> removedNamespaces = null;
        for (Iterator<Namespace> iterator = document.getRootElement().declaredNamespaces().iterator(); iterator
                .hasNext();) {
            Namespace namespace = iterator.next();
            // The default namespace (empty prefix) is never removed. A prefix counts as used if
            // any element or attribute below the root uses it, or if a QName-like attribute value
            // refers to it.
            if (StringUtil.isSet(namespace.getPrefix()) && !neededPrefixes.contains(namespace.getPrefix())) {
                iterator.remove();
                if (removedNamespaces == null) {
                    removedNamespaces = new ArrayList<Namespace>();
                }
                removedNamespaces.add(namespace);
            }
        }
        if (removedNamespaces == null) {
            // Returns an immutable empty list when nothing was removed, so callers must not add to
            // the result.
            return Collections.emptyList();
        }
        return removedNamespaces;
    }
    
    /**
     * Returns set with namespace prefixes used in {@code document} and its child elements.
     * Default xmlns prefix ("") is not added to set.
     * The prefix is countered...<br/>
     * <ul>
     * <li>...for elements iff {@link Element#getNamespacePrefix()} returns a non-empty string.</li>
     * <li>...for attributes iff {@link Attribute#getNamespacePrefix()} is a non-empty string or
     * iff {@link Attribute#getValue()} is a prefixed QName with optional brackets.</li>
     * </li>
     */
    public static Set<String> getUsedPrefixes(final Document document) {
        return getUsedPrefixes(document.getRootElement());
    }
    
    /**
     * Returns set with namespace prefixes used in {@code element} and its child elements and attributes.
     * Default xmlns prefix ("") is not added to set.
     * The prefix is countered...<br/>
     * <ul>
     * <li>...for elements iff {@link Element#getNamespacePrefix()} returns a non-empty string.</li>
     * <li>...for attributes iff {@link Attribute#getNamespacePrefix()} is a non-empty string or
     * iff {@link Attribute#getValue()} is a prefixed QName with optional brackets.</li>
     * </li>
     */
    @SuppressWarnings("unchecked")
    public static Set<String> getUsedPrefixes(Element element) {
        final Set<String> usedPrefixes = new HashSet<String>();

        Visitor visitor = new VisitorSupport() {

            @Override
            public void visit(Element visitedElement) {
                if (StringUtil.isSet(visitedElement.getNamespacePrefix())) {
                    usedPrefixes.add(visitedElement.getNamespacePrefix());
                }
            }

            @Override
            public void visit(Attribute visitedAttrib) {
                if (StringUtil.isSet(visitedAttrib.getNamespacePrefix())) {
                    usedPrefixes.add(visitedAttrib.getNamespacePrefix());
                }
                
                String value = visitedAttrib.getValue();
                // Attribute values that look like prefixed QNames, including space-separated
                // lists, count as using their prefixes. A value such as "urn:abc" is therefore
                // counted as using prefix "urn".
                if (isPrefixedQNameWithOptionalBrackets(value, true)) {
                    String[] namespaceArray = value.split(" ");
                    Arrays.stream(namespaceArray).forEach(namespace -> usedPrefixes.add(getPrefix(namespace)));
                }
            }
        };
        element.accept(visitor);

        return usedPrefixes;
    }

    /**
     * @param schema
     * @return all inlineComplexType we know our schema model
     */
    public static Collection<XsdComplexType> getAllInlineComplexTypes(XsdDocument schema) {
        ArrayList<XsdComplexType> result = new ArrayList<XsdComplexType>();
        ArrayList<XsdComplexType> complexTypes = new ArrayList<XsdComplexType>();
        Map<String, XsdElementTopLevel> elements = schema.getDefinedBits().getElements();
        for (XsdElement element : elements.values()) {
            XsdType type = element.getType();
            // Picks up anonymous complex types of top-level elements. Named types reached through
            // a reference are covered by the top-level complex types added next.
            if (type.getCategory() == XsdBit.COMPLEX_TYPE && !(type instanceof XsdReference)) { // complex type
                complexTypes.add((XsdComplexType)type);
            }
        }
        complexTypes.addAll(schema.getDefinedBits().getComplexTypes().values());
        XsdHelper.addInternAddAllInline(result, complexTypes);
        Tracer.log("aaa: ----------> " + result.size());
        return result; 
    }

    private static void addInternAddAllInline(Collection<XsdComplexType> result, Collection<? extends XsdBit> children) {
        for (XsdBit bit : children) {
            Tracer.log("aaa: " + bit.getName() + " (" + bit.getClass().getSimpleName() + ")");
            // Only complex types marked implicit are collected. Containers are searched further
            // down whether they were collected or not.
            if (bit.getCategory() == XsdBit.COMPLEX_TYPE && ((XsdComplexType)bit).isImplicit()) { // complex type
                Tracer.log("aaa: ********** added **********");
                result.add((XsdComplexType)bit);
            }
            if (bit instanceof XsdContainer) {
                XsdHelper.addInternAddAllInline(result, ((XsdContainer) bit).getChildren());
            }
        }
    }

    /**
     * Finds missing import namespaces in schema.
     * A missing is considered one, if it is needed, i.e. used in
     * element defintions ("ref" attribute and "type" attribute using namespace
     * prefix).
     * Weithout import element namespace problems occurs becouse
     * reference cant be resolvet.
     * 
     * @param schemaDoc schema xml document to be checked
     * @param implicitlyResolvableNamespaceURIs set of allowed node namespaces which missing imports 
     *        (if used in schema definition) should be returned
     * @return set of namespace URIs which are used in the schema definition, are neither its target
     *         namespace nor imported yet
     */
    public static Set<String> getURIsForMissingImportElementsWithNoLocation(
            org.dom4j.Document schemaDoc, Set<String> implicitlyResolvableNamespaceURIs) {
        Set<String> foundURIs = new HashSet<String>();

        Set<String> usedTypeAndRefNSUris = null;
        String schemaDocTNS = schemaDoc.getRootElement().attributeValue("targetNamespace");
        // Candidates are skipped when empty, equal to the schema's own target namespace, or
        // already imported. Usage is collected once, and only when some candidate is left.
        for (String namespaceURIToCheck : implicitlyResolvableNamespaceURIs) {
            if (StringUtil.isSet(namespaceURIToCheck) && !namespaceURIToCheck.equals(schemaDocTNS)
                    && XsdHelper.getImportWithNamespaceURI(schemaDoc, namespaceURIToCheck) == null) {
                if (usedTypeAndRefNSUris == null) {
                    usedTypeAndRefNSUris = XsdHelper.getUsedTypeAndRefNSUris(schemaDoc);
                }
                if (usedTypeAndRefNSUris.contains(namespaceURIToCheck)) {
                    foundURIs.add(namespaceURIToCheck);
                }
            }
        }
        return foundURIs;
    }

    /**
     * Finds missing import namespaces in schema and add theme to document.
     * For description see {@code getURIsForMissingImportElementsWithNoLocation}.
     * 
     * @param schemaDoc schema xml document to be updated
     * @param implicitlyResolvableNamespaceURIs set of allowed node namespaces for which missing imports 
     *        should be added to schema definition
     * @return true if any missing imports have been added
     */
    public static boolean addMissingImportElementsWithNoLocation(Document schemaDoc,
            Set<String> implicitlyResolvableNamespaceURIs) {
        boolean added = false;
        
        Set<String> uris = getURIsForMissingImportElementsWithNoLocation(schemaDoc,
            implicitlyResolvableNamespaceURIs);
        if (!uris.isEmpty()) {
            org.dom4j.Namespace xsdNamespace = DocumentHelper.createNamespace("xs", "http://www.w3.org/2001/XMLSchema");
            for (String uri : uris) {
                Tracer.debug("addMissingImportElementsWithNoLocation() adding import with namespace " + uri);
                Element importElement = DocumentHelper.createElement(new org.dom4j.QName("import", xsdNamespace));
                importElement.addAttribute("namespace", uri);
                // Each import is put first among the root's children, because the schema language
                // requires imports ahead of the other declarations. With several URIs, the last
                // one added ends up first.
                schemaDoc.getRootElement().elements().add(0, importElement);
            }
            added = true;
        }
        
        return added;
    }

    /**
     * Adds schema document to another one
     * 
     * @param mainSchema schema document in which {@code schemaToAdd}
     *        should be merged
     * @param schemaToAdd schema document for merging to {@code mainSchema}
     */
    public static void mergeSchemas(XsdDocument mainSchema, XsdDocument schemaToAdd) {
        mergeSchemas(mainSchema, schemaToAdd, null);
    }
    
    /**
     * Adds schema document to another one
     * 
     * @param mainSchema schema document in which {@code schemaToAdd}
     *        should be merged
     * @param schemaToAdd schema document for merging to {@code mainSchema}
     * @param topLevelBitsToAdd set of top level bits from {@code schemaToAdd} according to which
     *        information should be merged from {@code schemaToAdd} to {@code mainSchema}.
     */
    public static void mergeSchemas(XsdDocument mainSchema, XsdDocument schemaToAdd,
            Set<XsdTopLevel> topLevelBitsToAdd) {

        // A null set means "everything in schemaToAdd". An empty set means nothing and returns at
        // once.
        Set<XsdBit> allTopLevelBitsToAdd;
        if (topLevelBitsToAdd != null) {
            if (topLevelBitsToAdd.isEmpty()) {
                return; // nothing to be added
            }
            // find all topLevel bits which have to be included and include them in set "allTopLevelBitsToAdd"
            allTopLevelBitsToAdd = new HashSet<XsdBit>(topLevelBitsToAdd);
            try {
                // Adds the top-level bits that the chosen ones depend on in the same target
                // namespace, so the merged definitions can still be resolved in mainSchema.
                allTopLevelBitsToAdd.addAll(getDependentTopLevelBits(schemaToAdd, topLevelBitsToAdd));
                
            } catch (Exception e) { // seems not to be full resolvable
                // If the dependencies cannot be worked out, all top-level bits are merged. That
                // gives a larger result, but all dependencies are included.
                allTopLevelBitsToAdd.clear();
                // add all topLevelBits of schemaToAdd
                allTopLevelBitsToAdd.addAll(schemaToAdd.getDefinedBits().getOrderedTopLevelElements());
            }
            
        } else { // no top level bits set, add all top level bits
            allTopLevelBitsToAdd = new HashSet<XsdBit>(schemaToAdd.getDefinedBits().getOrderedTopLevelElements());
        }
        // add all imported schemas 
        for (Map.Entry<Element, XsdDocument> entry : schemaToAdd.getImportedSchemas().entrySet()) {
            String schemaLocation = entry.getKey().attributeValue("schemaLocation");
            String namespaceURI = entry.getKey().attributeValue("namespace");
            mainSchema.addImport(entry.getValue(), namespaceURI, schemaLocation);
        }
        // add all included schemas 
        for (Map.Entry<Element, XsdDocument> entry : schemaToAdd.getIncludedSchemas().entrySet()) {
            String schemaLocation = entry.getKey().attributeValue("schemaLocation");
            mainSchema.addInclude(entry.getValue(), schemaLocation);
        }
        
        Element mainSchemaRoot = mainSchema.getSchemaXmlDefinition().getRootElement();
        
        Map<String, Namespace> nsWithChangedPrefixMap = new HashMap<String, Namespace>();
        // add missing namespaces to schemaToAddDefiniton
        for (Namespace neededNS : schemaToAdd.getSchemaXmlDefinition().getRootElement().declaredNamespaces()) {
            Namespace existingNS = mainSchemaRoot.getNamespaceForPrefix(neededNS.getPrefix());
            // A prefix unknown to mainSchema is added with its URI as it stands.
            if (existingNS == null) { // namespace not exist with same prefix, just add
                mainSchemaRoot.add(neededNS);
               
            } else {
                // The same prefix is bound to another URI in mainSchema. The needed URI gets a
                // free prefix, and the copied definitions are rewritten to use that prefix through
                // nsWithChangedPrefixMap.
                if (!existingNS.getURI().equals(neededNS.getURI())) {
                    // prefix used for different uri, so add new namespace with prefix
                    // which is not used now
                    String newPrefix = XmlUtil.addNamespacePrefixSafe(mainSchemaRoot,
                        neededNS.getPrefix(), neededNS.getURI());
                    nsWithChangedPrefixMap.put(neededNS.getPrefix(), mainSchemaRoot
                        .getNamespaceForPrefix(newPrefix));
                }
            }
        }

        for (XsdBit xsdBitToAdd : allTopLevelBitsToAdd) {
            // Bits from other target namespaces are left out. They stay reachable through the
            // imports merged above.
            if (!xsdBitToAdd.getQName().getURI().equals(mainSchema.getTargetNamespaceURI())) {
                // add only bit with TNS == main schema TNS
                continue;
            }
            // Rewrites a copy, so the definitions in schemaToAdd keep their original prefixes.
            org.dom4j.Element xmlDefinition = xsdBitToAdd.getXmlDefinition().createCopy();
            replacePrefixes(xmlDefinition, nsWithChangedPrefixMap);
            if (xsdBitToAdd instanceof XsdComplexTypeTopLevel) {
                // Simple and complex types share one name space in a schema, so a type with a
                // clashing name is skipped with a warning. An existing definition is never
                // replaced.
                if (mainSchema.getDefinedBits().isSimpleType(xsdBitToAdd.getName())) {
                    Tracer.warn("mergeSchemas() can't add complex type '" + xsdBitToAdd.getName()
                        + "'; a simple type with the same name already exists!");
                    
                } else if (mainSchema.getDefinedBits().isComplexType(xsdBitToAdd.getName())) {
                    Tracer.debug("mergeSchemas() complex type '" + xsdBitToAdd.getName()
                        + "' already exists, will not be replaced");
                    
                } else {
                    mainSchema.getDefinedBits().addComplexType(
                        XsdHelper.createComplexTypeTopLevel(xmlDefinition, mainSchema));
                }
            } else if (xsdBitToAdd instanceof XsdSimpleTypeTopLevel) {
                if (mainSchema.getDefinedBits().isComplexType(xsdBitToAdd.getName())) {
                    Tracer.warn("mergeSchemas() can't add simple type '" + xsdBitToAdd.getName()
                        + "'; a complex type with the same name already exists!");

                } else if (mainSchema.getDefinedBits().isSimpleType(xsdBitToAdd.getName())) {
                    Tracer.debug("mergeSchemas() simple type '" + xsdBitToAdd.getName()
                        + "' already exists, will not be replaced");

                } else {
                    mainSchema.getDefinedBits().addSimpleType(
                        XsdHelper.createSimpleTypeTopLevel(xmlDefinition, mainSchema));
                }
            } else if (xsdBitToAdd instanceof XsdElementTopLevel) {
                if (mainSchema.getDefinedBits().isElement(xsdBitToAdd.getName())) {
                    Tracer.debug("mergeSchemas() element '" + xsdBitToAdd.getName()
                        + "' already exists, will not be replaced");

                } else {
                    mainSchema.getDefinedBits().addElement(
                       XsdHelper.createElementTopLevel(xmlDefinition, mainSchema));
                }
            } else if (xsdBitToAdd instanceof XsdAttributeTopLevel) {
                if (mainSchema.getDefinedBits().isAttribute(xsdBitToAdd.getName())) {
                    Tracer.debug("mergeSchemas() attribute '" + xsdBitToAdd.getName()
                        + "' already exists, will not be replaced");

                } else {
                    mainSchema.getDefinedBits().addAttribute(
                        XsdHelper.createAttributeTopLevel(xmlDefinition, mainSchema));
                }
            } else {
                Tracer.warn("mergeSchemas() unrecognized XsdBit: " + xsdBitToAdd);
            }
        }
    }
    
    /**
     * Replaces namespace prefixes in element tree.
     * 
     * @param elementToReplaceIn element in which namespace prefixes should be replaced
     * @param nsWithChangedPrefixMap map mapping old namespace name space name with new namespace
     *        which it should be replaced with
     */
    private static void replacePrefixes(Element elementToReplaceIn,
            final Map<String, Namespace> nsWithChangedPrefixMap) {
        // With no renamed prefixes there is nothing to rewrite.
        if (nsWithChangedPrefixMap.isEmpty()) {
            return;
        }
        Visitor visitor = new VisitorSupport() {

            @Override
            public void visit(Element element) {
                Namespace elementNS = element.getNamespace();
                if (nsWithChangedPrefixMap.containsKey(elementNS.getPrefix())) {
                    element.setQName(// rewrite element QName with new namespace
                        new org.dom4j.QName(element.getName(), nsWithChangedPrefixMap.get(elementNS.getPrefix())));
                }

                // attributes
                List<Attribute> attributesList = element.attributes();
                for (int i = 0; i < attributesList.size(); i++) {
                    Attribute attribute = attributesList.get(i);
                    visitAttribute(attribute, i, element, attributesList);
                }
            }
            
            private void visitAttribute(Attribute attribute, int index, Element element, List<Attribute> attributesList) {
                Attribute attributeToChange = attribute;
                Namespace attributeNS = attributeToChange.getNamespace();
                if (nsWithChangedPrefixMap.containsKey(attributeNS.getPrefix())) {
                    // Same rule as in changeDocumentRootNamespaces: an attribute moves only to a
                    // non-empty prefix, or when it shares the element's namespace.
                    if (nsWithChangedPrefixMap.get(attributeNS.getPrefix()).getPrefix().length() > 0
                            || attributeNS.getURI().equals(element.getNamespace().getURI())) {
                        org.dom4j.QName attrQName = new org.dom4j.QName(attributeToChange.getName(), nsWithChangedPrefixMap
                                .get(attributeNS.getPrefix()));
                        attributeToChange = DocumentHelper.createAttribute(null, attrQName, attributeToChange.getValue());
                        attributeToChange.setParent(element);
                        attributesList.set(index, attributeToChange);

                    }
                }
                // attribute itself
                String attributeValue = attributeToChange.getText().trim();
                if (isPrefixedQNameWithOptionalBrackets(attributeValue, false)) {
                    String foundPrefix = getPrefix(attributeValue);
                    String foundLocalPart = XsdHelper.getLocalName(attributeValue);
                    // A QName in an attribute value is rewritten only to a non-empty prefix, so a
                    // value never turns into ":name".
                    if (nsWithChangedPrefixMap.containsKey(foundPrefix) && nsWithChangedPrefixMap.get(foundPrefix).getPrefix().length() > 0) {
                        attributeToChange.setText(nsWithChangedPrefixMap.get(foundPrefix).getPrefix()
                            + ":" + foundLocalPart);
                    }
                    
                }
            }
        };
        elementToReplaceIn.accept(visitor);
    }

    /**
     * Finds all top level elements from {@code elementsOrTypes} which are necessary
     * to be included from {@code schema} in order to ensurre dependency resolution. Namespace of
     * included elements is always same as namespace of {@code schema}, to ensure, that 
     * merging will not override already existing definitions.
     * 
     * @param schema
     * @param elementsOrTypes
     * @return set of top level bits from {@code schema} which are necessary to be included in order
     *         to dependencies resolution. For each bit in set, holds that bit uri of targetNamespace
     *         is same as uri of namespace of {@code schema}
     */
    public static Set<XsdTopLevel> getDependentTopLevelBits(XsdDocument schema, Set<XsdTopLevel> elementsOrTypes) {
        Set<XsdTopLevel> result = new HashSet<XsdTopLevel>();
        String tnsURI = schema.getTargetNamespaceURI();
        for (XsdTopLevel xsdBit : elementsOrTypes) {
            // Only bits in the schema's own target namespace are seeds. Bits from other namespaces
            // add nothing.
            if (tnsURI.equals(xsdBit.getQName().getURI())) {
                addDependentTopLevelBitsToList(schema, xsdBit, result);
            }
        }
        return result;
    }

    /**
     * Adds to {@code result} each top level bit referenced from {@code xsdBit} whose
     * targetnamespace uri is the same as the uri of the namespace of document {@code schema}.
     * This is necessary in order to merge schemas, if we want only to merge necessary parts from
     * {@code schemaToAdd} to {@code mainSchema}.
     * 
     * @param schema {@link XsdDocument} to which xsdBit to belongs
     * @param xsdBit examined bit
     * @param result list to which dependent bits should be added 
     */
    public static void addDependentTopLevelBitsToList(XsdDocument schema, XsdBit xsdBit, Set<XsdTopLevel> result) {
        // A reference adds its top-level target when that target is in the schema's target
        // namespace, and then follows the target's own dependencies. A target in another namespace
        // stops the walk on that branch.
        if (xsdBit instanceof XsdReference) {
            XsdTopLevel topLevelBit = ((XsdReference)xsdBit).getTopLevel();
            // stop if TopLevelBit bears to different namespace
            if (topLevelBit != null && schema.getTargetNamespaceURI().equals(topLevelBit.getQName().getURI())) {
                result.add(topLevelBit);
                addDependentTopLevelBitsToList(schema, topLevelBit, result);
            }
        } else {
            // Elements and attributes lead on to their type. Containers lead on to each child.
            // Together these reach every nested reference.
            if (xsdBit instanceof XsdNodeImpl) {
                XsdType xsdType = ((XsdNodeImpl)xsdBit).getType();
                addDependentTopLevelBitsToList(schema, xsdType, result);
            }
            if (xsdBit instanceof XsdContainer) {
                XsdContainer xsdContainer = (XsdContainer) xsdBit;
                for (XsdBit child : xsdContainer.getChildren()) {
                    addDependentTopLevelBitsToList(schema, child, result);
                }
            }
        }
        
    }
    
    /**
     * 
     * @param schemaDoc
     * @return true if schemaDoc uses namespaces from {@code implicitlyResolvableNamespaceURIs}
     *         which are neither its target namespace nor imported
     */
    public static boolean isMissingImportElementsWithNoLocation(Document schemaDoc,
            Set<String> implicitlyResolvableNamespaceURIs) {
        return !getURIsForMissingImportElementsWithNoLocation(schemaDoc, implicitlyResolvableNamespaceURIs).isEmpty();
    }
    
    /**
     * Return a set of namespace URIs which are used by 
     * element "type" and "ref" attributes in element declaration and their namespace
     * has prefix.
     * Example:
     * xmlns:ns1="http://test"
     * element declaration: <code>&lt;xs:element type="ns1:complexType-name"</code>.
     * Returned value: "http://test".
     * 
     * @param schemaDoc xsd document to be checked
     * @return set of namespace URIs which are used by
     *         element "type" and "ref" attributes in element declaration.
     */
    public static Set<String> getUsedTypeAndRefNSUris(Document schemaDoc) {
        Set<String> usedTypeAndRefNSUris = new HashSet<String>();
        // The "xs" prefix in the XPath is bound by getXsdNodeList to the XMLSchema URI, so this
        // works whatever prefix the document itself uses. Only the type and ref attributes of
        // xs:element are checked.
        for (Node refNode : XsdHelper.getXsdNodeList(schemaDoc, "//xs:element/@type | //xs:element/@ref")) {
            String prefix = XsdHelper.getPrefix(refNode.getText());
            // seach on document level
            Namespace refNamespace = schemaDoc.getRootElement().getNamespaceForPrefix(prefix);
            if (refNamespace == null) {
                // seach on elemnt level
                refNamespace = refNode.getParent().getNamespaceForPrefix(prefix);
            }
            if (refNamespace != null && StringUtil.isSet(refNamespace.getURI())) { // prefix with namespace uri found
                usedTypeAndRefNSUris.add(refNamespace.getURI());
            }
        }
        return usedTypeAndRefNSUris;
    }
    
    /**
     * @param schemaDoc node on which xPath should be applied
     * @param path XPath, namespace for xml shema "xs" is assumed
     * @return node list on with {@code Node.selectNodes()}
     */
    @SuppressWarnings("unchecked")
    private static List<Node> getXsdNodeList(Node schemaDoc,String path) {
        XPath xPath = schemaDoc.createXPath(path);
        // The prefix "xs" in path always means the XMLSchema namespace, whatever the document
        // declares.
        Map<String, String> nsMap = Collections.singletonMap("xs", "http://www.w3.org/2001/XMLSchema");
        xPath.setNamespaceURIs(nsMap);

        return xPath.selectNodes(schemaDoc);
    }
      
    /**
     * @param schemaDoc schema document
     * @param schemaTargetNamespaceURI
     * @return import element from {@code schemaDoc} with namespace {@code schemaTargetNamespaceURI}.
     *         <code>null</code> if not exists.
     */
    @SuppressWarnings("unchecked")
    public static Element getImportWithNamespaceURI(Document schemaDoc, String schemaTargetNamespaceURI) {
        // Only direct children of the root are searched.
        List<Element> importElements = schemaDoc.getRootElement().elements("import");
        for (Element importElement : importElements) {
            String importNS = importElement.attributeValue("namespace");
            // Matches the namespace attribute exactly. An import without a namespace attribute
            // never matches.
            if (importNS != null && importNS.equals(schemaTargetNamespaceURI)) {
                return importElement;
            }
        }
        return null;
    }

    /**
     * Return all schema documents imported (using <code>xs:import</code>) or included (using <code>xs:includes</code>)
     * by {@code xsdDocuments} schema definitions.
     * 
     * @param xsdDocuments schema definitions, for which imported and included schema definitions ere searched
     * 
     * @return document nodes with imported and included schema definitions of all documents
     *         in {@code xsdDocuments} with keys holding the import and include elements of corressponding
     *         schema definition. The map can also contain some further schemas imported or included
     *         by schemas (imported or included by {@code xsdDocuments} definitions).
     */
    public static Map<Element, XsdDocument> getAllImportedAndIncludedSchemas(
            Collection<XsdDocument> xsdDocuments) {
        Map<Element, XsdDocument> importedAndIncludedSchemas = new HashMap<Element, XsdDocument>();
        Stack<XsdDocument> callStack = new Stack<XsdDocument>();
        for (XsdDocument xsdDocument : xsdDocuments) {
            addAllImportedAndIncludedSchemasToSet(xsdDocument, importedAndIncludedSchemas, callStack);
        }

        return importedAndIncludedSchemas;
    }

    /**
     * See {@link #getAllImportedAndIncludedSchemas} for description.
     * 
     * @param xsdDocument schema for which imported and included schema definitions should be returned
     * @param importedAndIncludedSchemas map in which all imported and included schema defintions
     *        (singel schemas and schemas of the embedded) should be stored
     * @param callStack prevents run into cycle if there are schema documents which are mutually included 
     *        or imported
     *        
     * @see #getAllImportedAndIncludedSchemas
     */
    private static void addAllImportedAndIncludedSchemasToSet(XsdDocument xsdDocument,
            Map<Element, XsdDocument> importedAndIncludedSchemas, Stack<XsdDocument> callStack) {
        // The stack is never popped here. Across all input documents, each schema is expanded at
        // most once, which also stops cycles.
        callStack.push(xsdDocument);
        
        for (Map.Entry<Element, XsdDocument> importEntry : xsdDocument.getImportedSchemas().entrySet()) {
            // Keys are the import or include elements. A schema pulled in from two places appears
            // under both elements. The entry is stored even when its subtree was already walked.
            importedAndIncludedSchemas.put(importEntry.getKey(), importEntry.getValue());
            if (!callStack.contains(importEntry.getValue())) {
                addAllImportedAndIncludedSchemasToSet(importEntry.getValue(), importedAndIncludedSchemas, callStack);
            }
        }
        for (Map.Entry<Element, XsdDocument> includeEntry : xsdDocument.getIncludedSchemas().entrySet()) {
            importedAndIncludedSchemas.put(includeEntry.getKey(), includeEntry.getValue());
            if (!callStack.contains(includeEntry.getValue())) {
                addAllImportedAndIncludedSchemasToSet(includeEntry.getValue(), importedAndIncludedSchemas, callStack);
            }
        }
    }
}

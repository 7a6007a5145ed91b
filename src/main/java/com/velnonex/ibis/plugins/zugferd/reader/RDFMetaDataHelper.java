package com.velnonex.ibis.plugins.zugferd.reader;

import com.velnonex.ibis.utils.XMLProcessorUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.jempbox.xmp.XMPMetadata;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.rdf.model.StmtIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class provides methods for extracting ZUGFeRD properties from RDF meta data.
 *
 */
public class RDFMetaDataHelper {
    private final Logger logger = LoggerFactory.getLogger(RDFMetaDataHelper.class);

    // predicates
    public static final Property PDFA_NAMESPACE_PROPERTY = ResourceFactory.createProperty("http://www.aiim.org/pdfa/ns/schema#", "namespaceURI");
    public static final Property PDFA_SCHEMA_PROPERTY = ResourceFactory.createProperty("http://www.aiim.org/pdfa/ns/schema#", "schema");
    public static final Property PDFA_NAME_PROPERTY = ResourceFactory.createProperty("http://www.aiim.org/pdfa/ns/property#", "name");
    public static final Property PDFA_PROPERTY_PROPERTY = ResourceFactory.createProperty("http://www.aiim.org/pdfa/ns/schema#", "property");



    private Model metadataModel;

    /**
     * @param metaDataInputStream
     * @param zugferdNamespace
     * @param zugferdVersion
     * @return a map of all zugferd version properties
     */
    public Map<String, String> extractZUGFeRDProperties(InputStream metaDataInputStream, String zugferdNamespace,
            String zugferdVersion) {
        // Each call replaces the model, so later lookups on this instance read only the most
        // recently parsed stream.
        initiateModel(metaDataInputStream);
        String ns = zugferdNamespace;
        logger.info("Zugferd namespace: {} Zugferd version: {} ", ns, zugferdVersion);
        List<String> attributeList;
        // Only the subject of the first schema statement whose properties include ConformanceLevel
        // is used; among several such schemas, which one wins depends on the model's iteration order.
        Resource res = findZugferdSchemaResource();
        if (res == null) {
            // no schema found: use the given namespace with the standard zugferd attributes
            if (logger.isDebugEnabled()) {
                logger.debug("ZUGFeRD Plug-in: No ZUGFeRD schema and namespace found, using given namespace or default one: {}",
                        ns);
            }
            // These four names match the attributes that propertyMapToMetaData writes.
            attributeList = new ArrayList<>();
            attributeList.add("ConformanceLevel");
            attributeList.add("DocumentFileName");
            attributeList.add("DocumentType");
            attributeList.add("Version");
        } else {
            // a schema: extract namespace and properties
            ns = findZugferdNamespace(res);
            if (logger.isDebugEnabled()) {
                logger.debug("ZUGFeRD Plug-in: Found ZUGFeRD namespace: {}", ns);
            }
            Resource zugferdResource = findSchemaPropertySequence(res);
            attributeList = getZugferdAttributeList(zugferdResource);
        }
        // Attributes with no matching statement are left out, so the map can have fewer entries
        // than the list.
        return getZugferdAttributeValueMap(attributeList, ns);
    }

    /**
     * Alternative method for extractZUGFeRDProperties that uses null values for Namespace and Version.
     * @param metaDataInputStream
     * @return a map of all zugferd version properties
     */
    public Map<String, String> extractZUGFeRDProperties(InputStream metaDataInputStream) {
        // A null namespace is only replaced when the metadata declares a schema; the version is
        // only logged.
        return extractZUGFeRDProperties(metaDataInputStream, null, null);
    }

    /**
     * Extract ZUGFeRD meta data from the provided XMPMetadata. The metadata is returned as a map of zugferd
     * properties.
     * @param xmpMetadata
     * @param zugferdNamespace Either null, then the default namespace from the XMP metadata is used, or a valid namespace.
     * @param zugferdVersion
     * @return zugferdProperties
     * @throws TransformerException
     */
    public Map<String, String> extractZUGFeRDProperties(XMPMetadata xmpMetadata, String zugferdNamespace,
            String zugferdVersion) throws TransformerException {
        Document myDoc = xmpMetadata.getXMPDocument();
        // Matching is on the qualified name, so the element must use the rdf prefix; only the
        // first such element is read.
        Node docc = myDoc.getElementsByTagName("rdf:RDF").item(0);
        return extractZUGFeRDProperties(nodeToInputStream(docc), zugferdNamespace, zugferdVersion);
    }

    /**
     * Convert the given node into an InputStream.
     * @param doc
     * @return input stream for node
     * @throws TransformerException
     */
    public static InputStream nodeToInputStream(Node doc) throws TransformerException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Transformer form = XMLProcessorUtil.getTransformer();
        form.transform(new DOMSource(doc), new StreamResult(baos));
        // The whole serialized node is held in memory before it is returned as a stream.
        return new ByteArrayInputStream(baos.toByteArray());
    }

    private void initiateModel(InputStream metaDataDocument) {
        this.metadataModel = ModelFactory.createDefaultModel();
        // The base URI resolves relative rdf:about references; Jena reads the stream as RDF/XML by
        // default.
        this.metadataModel.read(metaDataDocument, "urn:example:zugferd");
    }

    /**
     * Creates meta data in RDF format for the given map of properties.
     * @param propertyMap
     * @return the RDF tree
     * @throws ParserConfigurationException
     */
    public Document propertyMapToMetaData(Map<String, String> propertyMap) throws ParserConfigurationException {
        // Must be non-null, because DOM rejects a prefixed attribute name that has no namespace
        // URI.
        String ns = propertyMap.get("zugferdNamespace");

        DocumentBuilderFactory factory = createNamespaceAwareFactory();
        Document doc = factory.newDocumentBuilder().newDocument();

        // The root is the rdf:Description element itself, with no enclosing rdf:RDF.
        Element descriptionElement = doc.createElementNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "rdf:Description");
        doc.appendChild(descriptionElement);
        descriptionElement.setAttributeNS(ns, "zf:ConformanceLevel",
                propertyMap.get("ConformanceLevel"));
        descriptionElement.setAttributeNS(ns, "zf:DocumentFileName",
                propertyMap.get("DocumentFileName"));
        descriptionElement.setAttributeNS(ns, "zf:DocumentType",
                propertyMap.get("DocumentType"));
        descriptionElement.setAttributeNS(ns, "zf:Version",
                propertyMap.get("Version"));

        return doc;
    }

    private DocumentBuilderFactory createNamespaceAwareFactory() {
        DocumentBuilderFactory factory = XMLProcessorUtil.getDocumentBuilderFactory();
        // Set explicitly because the document built here uses namespaced element and attribute
        // names.
        factory.setNamespaceAware(true);
        return factory;
    }

    private Map<String, String> getZugferdAttributeValueMap(List<String> attributeList, String zugferdNamespace) {
        Map<String, String> valueMap = new HashMap<>();
        for (String attr : attributeList) {
            // A null subject and a null object act as wildcards; only the first statement found
            // per attribute is kept.
            StmtIterator it = metadataModel.listStatements(null, ResourceFactory.createProperty(zugferdNamespace, attr), (RDFNode) null);
            if (it.hasNext()) {
                Statement stm = it.next();
                // For a literal, toString can carry a datatype or language suffix, not only the
                // lexical form.
                valueMap.put(attr, stm.getObject().toString());
            }
        }
        return valueMap;
    }

    private String findZugferdNamespace(Resource zugferdSchemaResource) {
        // When several namespaceURI statements exist, getProperty returns any one of them.
        Statement stm = zugferdSchemaResource.getProperty(PDFA_NAMESPACE_PROPERTY);
        if (stm == null) {
            return null;
        }
        return stm.getObject().toString();
    }

    private List<String> getZugferdAttributeList(Resource attributeSequence) {
        // Every property of the sequence node is listed, in model order, which is not necessarily
        // the sequence index order.
        StmtIterator iter = attributeSequence.listProperties();
        List<String> attributeList = new ArrayList<>();
        while (iter.hasNext()) {
            Statement stm = iter.nextStatement();
            String attrName = getAttributeName(stm.getObject());
            if (attrName == null) {
                // skip non description elements
                continue;
            }
            attributeList.add(attrName);
        }
        return attributeList;
    }

    private String getAttributeName(RDFNode object) {
        // The object must be a resource node; with a literal object, asResource throws.
        Resource res = object.asResource();
        Statement stm = res.getProperty(PDFA_NAME_PROPERTY);
        if (stm == null) {
            return null;
        }
        return stm.getObject().toString();
    }

    private Resource findSchemaPropertySequence(Resource res) {
        // Requires a property statement on the schema; without one, getProperty yields null and
        // this line throws NullPointerException.
        return (Resource) res.getProperty(PDFA_PROPERTY_PROPERTY).getObject();
    }

    private Resource findZugferdSchemaResource() {
        StmtIterator iter = metadataModel.listStatements(null, PDFA_SCHEMA_PROPERTY, (RDFNode) null);
        // Returns null when no schema declares ZUGFeRD properties, which selects the fallback attribute list.
        while (iter.hasNext()) {
            Resource subject = iter.nextStatement().getSubject();
            Statement seq = subject.getProperty(PDFA_PROPERTY_PROPERTY);
            if (seq != null && seq.getObject().isResource()
                    && getZugferdAttributeList(seq.getResource()).contains("ConformanceLevel")) {
                return subject;
            }
        }
        return null;
    }

}

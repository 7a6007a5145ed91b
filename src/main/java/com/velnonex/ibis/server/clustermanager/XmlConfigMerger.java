/*
 * Converts the legacy cluster manager XML file into the new-format file in the same directory.
 * migrateConfigFile parses the legacy file with external entities and external DTD loading
 * switched off, creates an empty document with a properties root, and passes both to
 * prepareXmlContent. That method walks every ClusterConfigProperty in declaration order and
 * appends a comment and an element for each. transferDocumentToXml then writes the document to
 * disk. Parser, I/O and transformer errors are wrapped in the exception type that startCluster
 * catches, keeping only the original message.
 */
package com.velnonex.ibis.server.clustermanager;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlConfigMerger {

    private final Logger logger = LoggerFactory.getLogger(XmlConfigMerger.class);

    private static final String PROPERTY_TAG = "properties";

    public void migrateConfigFile(Path clusterManagerDirectory, String clusterManagerConfig) throws VelnonexException {
        try {
            Path clusterManagerConfigFilePath = clusterManagerDirectory.resolve(clusterManagerConfig);

            // Create DocumentBuilderFactory and DocumentBuilder
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

            // Parse existing clustermanagerconf file to retrieve existing properties and comments
            Document clusterManagerConfigDoc = dBuilder.parse(clusterManagerConfigFilePath.toFile());
            // normalize merges adjacent text nodes but keeps whitespace-only text, which matters
            // for the comment lookup below.
            clusterManagerConfigDoc.getDocumentElement().normalize();
            // Create new document to hold merged configuration
            Document virtimoClusterConfigDoc = dBuilder.newDocument();
            Element rootElement = virtimoClusterConfigDoc.createElement(PROPERTY_TAG);
            virtimoClusterConfigDoc.appendChild(rootElement);

            prepareXmlContent(clusterManagerDirectory, clusterManagerConfigDoc, virtimoClusterConfigDoc, rootElement);
        } catch (SAXException | IOException | ParserConfigurationException | TransformerException e) {
            logger.error("Exception while migrating the configuration file");
            throw new VelnonexException(e.getMessage());
        }
    }

    private void prepareXmlContent(Path clusterManagerDirectory, Document clusterManagerConfigDoc,
                                   Document virtimoClusterConfigDoc,  Element rootElement) throws TransformerException {

        for (ClusterConfigProperty configParam : ClusterConfigProperty.values()) {
            // getElementsByTagName searches the whole legacy document, so the first matching
            // element at any depth is used and later duplicates are ignored. Legacy elements that
            // match no constant are not carried over.
            NodeList nodeList = clusterManagerConfigDoc.getElementsByTagName(configParam.getTagName());
            Node node = nodeList.getLength() > 0 ? nodeList.item(0) : null;
            // getTextContent joins the text of all descendants; an element that is present but has
            // no text gives empty text rather than the default.
            String value = node != null ? node.getTextContent() : configParam.getDefaultValue();

            String commentText = getCommentForNode(node, configParam.getDescription());

            Comment comment = virtimoClusterConfigDoc.createComment(commentText);
            rootElement.appendChild(comment);

            Element element = virtimoClusterConfigDoc.createElement(configParam.getTagName());
            element.appendChild(virtimoClusterConfigDoc.createTextNode(value));
            rootElement.appendChild(element);

            // Writes the whole document built so far; after the last constant the file holds every
            // property in declaration order.
            transferDocumentToXml(clusterManagerDirectory, virtimoClusterConfigDoc);
        }
    }

    private static void transferDocumentToXml(Path clusterManagerDirectory, Document virtimoClusterConfigDoc) throws TransformerException {
        // Write merged document as XML to the new configuration file
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();

        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        DOMSource source = new DOMSource(virtimoClusterConfigDoc);
        // The output name matches the file name ClusterManager checks first, so a later start
        // finds the migrated file directly.
        StreamResult result = new StreamResult(new File(clusterManagerDirectory+"/virtimo_cluster_config.xml"));
        transformer.transform(source, result);
    }

    private String getCommentForNode(Node node, String defaultcomment) {

        // Only the immediately preceding sibling counts. A comment written directly before the
        // element, with nothing between them, keeps its text. If a line break separates them, the
        // whitespace text node is the sibling, so the constant's description is used instead.
        if (node != null && node.getPreviousSibling() != null && node.getPreviousSibling().getNodeType() == Node.COMMENT_NODE) {
            return node.getPreviousSibling().getTextContent();
        }
        return defaultcomment;
    }

}

/*
 * Converts property-alias extension elements between a WSDL DOM and printed XML. unmarshall reads
 * the attributes into an alias created by the registry. It resolves propertyName against Property
 * objects already on the Definition, and adds a new one there when none matches, so aliases and
 * PropertySerializer share the same Property instance. marshall writes the alias back. The EL
 * version, taken from the element type's namespace, decides the tag names and whether the query
 * goes in a select attribute (1.0), a query attribute (1.1) or a nested query element.
 */
package com.velnonex.ibis.configuration.utils.wsdl.extensions.el;

import com.ibm.wsdl.util.xml.DOMUtils;
import com.ibm.wsdl.util.xml.QNameUtils;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.impl.PropertyImpl;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.impl.QueryImpl;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionDeserializer;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.ExtensionSerializer;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

public class PropertyAliasSerializer implements ExtensionSerializer, ExtensionDeserializer, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Prints the start tag with its attributes, an optional query child, and then the end tag.
     * Nothing is printed when the extension is null.
     */
    public void marshall(
            Class parentType,
            QName elementType,
            ExtensibilityElement extension,
            PrintWriter pw,
            Definition def,
            ExtensionRegistry extReg)
            throws WSDLException {

        PropertyAlias propertyAlias = (PropertyAlias) extension;
        // The version comes from elementType's namespace rather than from the alias. It supplies
        // the qualified tag names and selects one of three query forms below.
        ELConstants.Version elVersionConstants = ELConstants.getVersionFromNamespaceURI(elementType.getNamespaceURI());
        if (propertyAlias != null) {
            String tagName = getQualifiedValue(elVersionConstants.Q_ELEM_PROPERTYALIAS, def);
            pw.print("  <" + tagName);

            // propertyName is always written; it is an empty string when no Property is linked.
            String propertyName = propertyAlias.getProperty() != null ?
                    getQualifiedValue(propertyAlias.getProperty().getQName(), def) : "";
            DOMUtils.printAttribute("propertyName", propertyName, pw);

            if (propertyAlias.getMessageType() != null) {
                String messageType = getQualifiedValue(propertyAlias.getMessageType(), def);
                DOMUtils.printAttribute("messageType", messageType, pw);
            }

            if (propertyAlias.getPart() != null) {
                DOMUtils.printAttribute("part", propertyAlias.getPart(), pw);
            }

            if (propertyAlias.getType() != null) {
                String type = getQualifiedValue(propertyAlias.getType(), def);
                DOMUtils.printAttribute("type", type, pw);
            }
            
            if (propertyAlias.getElement() != null) {
                String element = getQualifiedValue(propertyAlias.getElement(), def);
                DOMUtils.printAttribute("element", element, pw);
            }

            if (propertyAlias.getQuery() != null) {
                // Versions other than 1.0 and 1.1 get no attribute here; their query is written as
                // a child element by the block after the start tag.
                if (elVersionConstants == ELConstants.Version.EL4WS_10) { // version 1.0
                    DOMUtils.printAttribute("select", propertyAlias.getQuery().getQueryContent(), pw);
                } else if (elVersionConstants == ELConstants.Version.EL4WS_11) { // version 1.1
                    DOMUtils.printAttribute("query", propertyAlias.getQuery().getQueryContent(), pw);
                }
            }

            // The start tag is always closed with ">" and followed by an explicit end tag, even
            // when no query child follows.
            pw.println(">");

            // This condition is the complement of the attribute branch above, so a non-null query
            // is emitted exactly once, either as an attribute or as a child.
            if (propertyAlias.getQuery() != null && elVersionConstants != ELConstants.Version.EL4WS_10
                    && elVersionConstants != ELConstants.Version.EL4WS_11) { // later versions use a query child element
                String queryTagName = getQualifiedValue(elVersionConstants.Q_ELEM_QUERY, def);
                pw.print("    <" + queryTagName);
                DOMUtils.printAttribute("queryLanguage", propertyAlias.getQuery().getQueryLanguage(), pw);
                Map<String, String> queryNamespaces = propertyAlias.getQuery().getQueryNamespaces();
                // Only prefixes accepted by StringUtil.isSet are declared; an unset prefix would
                // produce a bare "xmlns:" attribute name.
                for (String prefix: queryNamespaces.keySet()) {
                    if (StringUtil.isSet(prefix)) {
                        DOMUtils.printAttribute("xmlns:" + prefix, queryNamespaces.get(prefix), pw);
                    }
                }
                pw.println(">");
                // The query text goes through DOMUtils.cleanString before being printed as
                // character content.
                pw.println("      " + DOMUtils.cleanString(
                        propertyAlias.getQuery().getQueryContent()));
                pw.println("    </" + queryTagName + ">");
            }
            pw.println("  </" + tagName + ">");
        }
    }



    /**
     * Turns the QName into prefix:localPart text using the namespace prefixes declared on def.
     */
    private static String getQualifiedValue(
            QName qName,
            Definition def) throws WSDLException {

        return DOMUtils.getQualifiedValue(qName.getNamespaceURI(),
                qName.getLocalPart(), def);
    }

    public ExtensibilityElement unmarshall(
            Class parentType,
            QName elementType,
            Element el,
            Definition def,
            ExtensionRegistry extReg)
            throws WSDLException {

        // Registers the element's namespace on the definition when no prefix maps to it yet, so
        // getQualifiedValue can find a prefix for these tags when the definition is written out
        // again.
        if (!def.getNamespaces().containsValue(el.getNamespaceURI())) {
            DefinitionUtil.addNamespace(def, el.getNamespaceURI(), el.getPrefix());
        }
        ELConstants.Version elVersionConstants = ELConstants.getVersionFromNamespaceURI(elementType.getNamespaceURI());

        // The registry picks the concrete alias class registered for this parent and element type.
        PropertyAlias propertyAlias = (PropertyAlias)
                extReg.createExtension(
                        parentType, elementType);

        // check for existing Property and reuse it
        QName propertyName = DOMUtils.getQualifiedAttributeValue(el, "propertyName", "", false, def);
        // Linear scan of the definition's extensibility elements; the first Property with an equal
        // QName is reused. QName.equals ignores prefixes. Without a match, a PropertyImpl is
        // created and added to the definition, so a later property declaration read by
        // PropertySerializer finds and fills this same object.
        if (propertyName != null) {
            Property property = null;
            List extensibilityElements = def.getExtensibilityElements();
            for (Object extEl: extensibilityElements) {
                if (extEl instanceof Property) {
                    Property existingProperty = (Property) extEl;
                    if (propertyName.equals(existingProperty.getQName())) {
                        property = existingProperty;
                        break;
                    }
                }
            }
            if (property == null) {
                property = new PropertyImpl();
                property.setQName(propertyName);
                // The new Property was not read from an element, so its element type is taken from
                // the version's constants.
                property.setElementType(elVersionConstants.Q_ELEM_PROPERTY);
                def.addExtensibilityElement(property);
            }
            propertyAlias.setProperty(property);
        }

        // Absent attributes leave the alias field null, and marshall then omits that attribute.
        QName messageType = DOMUtils.getQualifiedAttributeValue(el, "messageType", "", false, def);
        if (messageType != null) {
            propertyAlias.setMessageType(messageType);
        }

        String part = DOMUtils.getAttribute(el, "part");
        if (part != null) {
            propertyAlias.setPart(part);
        }

        QName type = DOMUtils.getQualifiedAttributeValue(el, "type", "", false, def);
        if (type != null) {
            propertyAlias.setType(type);
        }

        QName element = DOMUtils.getQualifiedAttributeValue(el, "element", "", false, def);
        if (element != null) {
            propertyAlias.setElement(element);
        }

        // look for the query/select attribute OR an inner query element
        String queryLanguage = null;
        // If both are present, "query" takes precedence over "select".
        String queryString = DOMUtils.getAttribute(el, "query");
        if (queryString == null) {
            queryString = DOMUtils.getAttribute(el, "select"); // version 1.0
        }
        // Only the first child element is inspected. If it is a query element in the version's
        // NAMESPACE_VAR_PROP namespace, its queryLanguage and trimmed text override any query or
        // select attribute value.
        Element queryElement = DOMUtils.getFirstChildElement(el);
        if (queryElement != null && (QNameUtils.matches(new QName(elVersionConstants.NAMESPACE_VAR_PROP, "query"), queryElement))) {
            queryLanguage = DOMUtils.getAttribute(queryElement, "queryLanguage");
            queryString = queryElement.getTextContent().trim();
        }

        // With neither an attribute nor a matching child element, the alias is left without a
        // query.
        if (queryString != null) {
            Query query = new QueryImpl();
            if (queryLanguage != null) {
                query.setQueryLanguage(queryLanguage);
            }
            if (queryString != null) {
                query.setQueryContent(queryString);
            }
            query.setElementType(elVersionConstants.Q_ELEM_QUERY);
            Map<String, String> queryNamespaces;
            // The namespace map comes from the first child element whenever el has one, even when
            // that child was not a query element; otherwise it comes from el itself.
            if (queryElement != null) {
                queryNamespaces = XmlW3CUtil.getNamespaces(queryElement);
            } else {
                queryNamespaces = XmlW3CUtil.getNamespaces(el);
            }
            query.setQueryNamespaces(queryNamespaces);
            propertyAlias.setQuery(query);
        }

        return propertyAlias;
    }
}

/*
 * Reads and writes property declaration elements. unmarshall builds the property's name in the
 * definition's target namespace and reuses a Property already on the definition, such as one added
 * by PropertyAliasSerializer for an alias's propertyName. It then marks the property defined and
 * fills in its type and element. marshall writes a self-closing element and skips null or
 * undefined properties, so placeholders that no declaration ever filled are not printed.
 */
package com.velnonex.ibis.configuration.utils.wsdl.extensions.el;

import com.ibm.wsdl.util.xml.DOMUtils;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;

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

public class PropertySerializer implements ExtensionSerializer, ExtensionDeserializer, Serializable {

    private static final long serialVersionUID = 1L;

    public void marshall(
            Class parentType,
            QName elementType,
            ExtensibilityElement extension,
            PrintWriter pw,
            Definition def,
            ExtensionRegistry extReg)
            throws WSDLException {

        Property property = (Property) extension;
        ELConstants.Version elVersionConstants = ELConstants.getVersionFromNamespaceURI(elementType.getNamespaceURI());
        // Undefined properties are skipped. unmarshall clears that flag, so only properties
        // actually declared in the source are written.
        if (property != null && !property.isUndefined()) {
            String tagName = getQualifiedValue(elVersionConstants.Q_ELEM_PROPERTY, def);
            pw.print("  <" + tagName);
            // Only the local part is written. On reading, the name is put back into the
            // definition's target namespace.
            DOMUtils.printAttribute("name", property.getQName().getLocalPart(), pw);
            if (property.getType() != null) {
                String typeName = getQualifiedValue(property.getType(), def);
                DOMUtils.printAttribute("type", typeName, pw);
            }
            if (property.getElement() != null) {
                String elementName = getQualifiedValue(property.getElement(), def);
                DOMUtils.printAttribute("element", elementName, pw);
            }
            pw.println("/>");
        }
    }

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

        // Maps a prefix to the element's namespace when none exists yet, so that marshall can
        // later qualify the tag name.
        if (!def.getNamespaces().containsValue(el.getNamespaceURI())) {
            DefinitionUtil.addNamespace(def, el.getNamespaceURI(), el.getPrefix());
        }
        ELConstants.Version elVersionConstants = ELConstants.getVersionFromNamespaceURI(elementType.getNamespaceURI());
        Property property = null;

        // check for existing Property with propertyName and reuse it
        String name = DOMUtils.getAttribute(el, "name");
        if (name != null) {
            // The lookup key uses the target namespace with no prefix. Because QName.equals
            // compares only the namespace and local part, it still matches prefixed QNames stored
            // on existing properties.
            QName propertyName = new QName(def.getTargetNamespace(), name);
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
        }

        // Only when no existing property matches is a fresh instance created through the registry,
        // typed for this parent and element.
        if (property == null) {
            // no existing property found, create a new one from the registry
            property = (Property) extReg.createExtension(parentType, elementType);
        }
        // Marks the property as defined, including a reused placeholder, so that marshall prints
        // it.
        property.setUndefined(false);

        // Replaces the element type a placeholder received from the version constants with the
        // type of the element actually read.
        property.setElementType(elementType);
        if (name != null) {
            // The rebuilt QName carries a prefix when one is bound, but it still equals the lookup
            // key under QName.equals.
            property.setQName(buildQNameWithTargetNamespaceURI(name, def));
        }

        QName type = DOMUtils.getQualifiedAttributeValue(el, "type", "", false, def);
        if (type != null) {
            property.setType(type);
        }

        QName element = DOMUtils.getQualifiedAttributeValue(el, "element", "", false, def);
        if (element != null) {
            // For EL 1.0 and 1.1, an element attribute makes unmarshall fail with a WSDLException
            // instead of storing it.
            if (elVersionConstants == ELConstants.Version.EL4WS_10 || elVersionConstants == ELConstants.Version.EL4WS_11) {
                // properties of version 1.0 and 1.1 have no 'element' attribute
                throw new WSDLException(WSDLException.OTHER_ERROR,
                        "property has no 'element' attribute in this EL version");
            }
            property.setElement(element);
        }
        return property;
    }

    /**
     * Creates a QName out of a name and the namespace of the definition (a prefix is attached if the target 
     * namespace is mapped to one by the definition)
     */
    private static QName buildQNameWithTargetNamespaceURI(String name, Definition def) {
        // Example: namespaces {"tns" -> "urn:a"}, target "urn:a", name "p" gives QName("urn:a",
        // "p", "tns").
        String prefix = findPrefixForNamespaceURI(def.getTargetNamespace(), def.getNamespaces());
        if (prefix == null) {
            // no prefix is bound to the target namespace
            return new QName(def.getTargetNamespace(), name);
        }
        return new QName(def.getTargetNamespace(), name, prefix);
    }

    /**
     * Find prefix for given namespaceURI
     * @param namespaceURI - for which to find prefix, can be null
     * @param namespaces map of all namespaces from the definition
     * @return prefix or null, if none is found
     */
    private static String findPrefixForNamespaceURI(String namespaceURI, Map<String, String> namespaces) {
        // With a null map or a null URI, the result is null and the caller builds a QName without
        // a prefix.
        if (namespaces == null || namespaceURI == null) {
            return null;
        }
        // Returns the first matching prefix in the map's iteration order; when several prefixes
        // are bound to the same URI, that order decides which one is returned.
        for (String prefixInMap: namespaces.keySet()) {
            if (namespaceURI.equals(namespaces.get(prefixInMap))) {
                return prefixInMap;
            }
        }
        return null;
    }
}

/*
 * Holds a named correlation set as an ordered list of qualified property names. It is written as a
 * CorrelationSet element with a name attribute and a space-separated properties attribute. Before
 * writing, the property prefixes are normalized and each prefix/URI pair is declared on the
 * element, so the qualified names in the properties attribute can be resolved. The property list
 * is created lazily by addProperty and getProperties, and it is replaced whenever namespaces are
 * computed.
 */
package com.velnonex.ibis.utils.workflow.correlation;

import com.velnonex.ibis.utils.XmlUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Document;

/**
 * Represents a correlation set.
 *
 */
public class CorrelationSet implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String CORRELATIONSET_ELEMENT = "CorrelationSet";
	public static final String NAME_ATTRIBUTE = "name";
	public static final String PROPERTIES_ATTRIBUTE = "properties";
	private String name;
	/**
	 * May be null until addProperty or getProperties creates it. getProperties hands out this list
	 * itself, so changes made through it alter the set.
	 */
	private List<QName> properties;

	public CorrelationSet(String name, List<QName> properties) {
		this.name = name;
		this.properties = properties;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addProperty(QName property) {
		if (properties == null) {
			properties = new ArrayList<QName>();
		}
		properties.add(property);
	}

	public void removeProperty(QName property) {
		if (properties != null) {
			properties.remove(property);
		}
	}

	public List<QName> getProperties() {
		if (properties == null) {
			properties = new ArrayList<QName>();
		}
		return properties;
	}

	public void setProperties(List<QName> properties) {
		this.properties = properties;
	}

	public CorrelationSet copy() {
		return new CorrelationSet(name, new ArrayList<QName>(properties));
	}

	/**
	 * Reassigns properties to the normalized list, so serializing can replace the list a caller
	 * got earlier from getProperties. The map is keyed by prefix, so properties sharing a prefix
	 * produce one entry, and the last URI put wins.
	 */
	public Map<String, String> getNamespaces() {
		Map<String, String> namespaces = new HashMap<String, String>();
		if (properties == null) {
			return namespaces;
		}
		properties = XmlUtil.normalizeQNamePrefixes(properties, null);
		for (QName propertyName : properties) {
			namespaces.put(propertyName.getPrefix(), propertyName.getNamespaceURI());
		}
		return namespaces;
	}

	public Element asDom4JElement() {
		Element correlationSetElement = DocumentHelper.createElement(CORRELATIONSET_ELEMENT);
		Map<String, String> namespaces = getNamespaces();
		for (String prefix : namespaces.keySet()) {
			String uri = namespaces.get(prefix);
			if (uri != null && !"".equals(prefix) && !"".equals(uri)) {
				correlationSetElement.addNamespace(prefix, uri);
			}
		}
		correlationSetElement.addAttribute(NAME_ATTRIBUTE, name);

		// getNamespaces has already run above, so the names in this attribute use the normalized
		// prefixes just declared on the element.
		correlationSetElement.addAttribute(PROPERTIES_ATTRIBUTE, getPropertiesString());
		return correlationSetElement;
	}

	public org.w3c.dom.Element asW3cDomElement(Document document) {
		org.w3c.dom.Element correlationSetElement = document.createElement(CORRELATIONSET_ELEMENT);
		Map<String, String> namespaces = getNamespaces();
		for (String prefix : namespaces.keySet()) {
			String uri = namespaces.get(prefix);
			if (uri != null && !"".equals(prefix) && !"".equals(uri)) {
				correlationSetElement.setAttribute("xmlns:" + prefix, uri);
			}
		}
		correlationSetElement.setAttribute(NAME_ATTRIBUTE, name);
		correlationSetElement.setAttribute(PROPERTIES_ATTRIBUTE, getPropertiesString());
		return correlationSetElement;
	}

	/**
	 * Joins the formatted names with single spaces and no trailing separator. For example, two
	 * properties give their two strings separated by one space, and a null list gives an empty
	 * attribute.
	 */
	private String getPropertiesString() {
		if (properties == null) {
			return "";
		} else {
			StringBuilder propertiesStringBuilder = new StringBuilder();
			Iterator<QName> propertiesIterator = properties.iterator();
			QName propertyName;
			while (propertiesIterator.hasNext()) {
				propertyName = propertiesIterator.next();
				propertiesStringBuilder.append(XmlUtil.getQNameString(propertyName));
				if (propertiesIterator.hasNext()) {
					propertiesStringBuilder.append(" ");
				}
			}
			return propertiesStringBuilder.toString();
		}
	}

	@Override
	public String toString() {
		return "[" + CORRELATIONSET_ELEMENT + " " + name + "]";
	}
}

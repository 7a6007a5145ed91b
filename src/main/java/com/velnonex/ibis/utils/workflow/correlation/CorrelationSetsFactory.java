package com.velnonex.ibis.utils.workflow.correlation;

import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.w3c.dom.NodeList;

/**
 * Factory to instantiate correlation sets from a DOM model.
 *
 */
public class CorrelationSetsFactory {

	/**
	 * Instantiate the correlation sets from an XML dom4j element.
	 *
	 * @param correlationSetsElement XML element containing the correlation sets as child
	 * 			<code>CorrelationSet</code> elements
	 * @return dom-version of the correlation sets
	 */
	public static CorrelationSets newInstance(Element correlationSetsElement) {
		CorrelationSets correlationSets = new CorrelationSets();
		// A null element yields an empty collection, never null.
		if (correlationSetsElement != null) {
			// Only direct CorrelationSet children are read. The W3C overload also picks up deeper
			// descendants.
			List<Element> correlationSetElements = correlationSetsElement.elements(CorrelationSet.CORRELATIONSET_ELEMENT);
			for (Element correlationSetElement : correlationSetElements) {
				Map<String, String> namespaces = new HashMap<String, String>();
				// Only namespaces declared on this element itself are collected. Prefixes declared
				// on ancestors are missing from the map passed to getProperties.
				List<Namespace> declaredNamespaces = correlationSetElement.declaredNamespaces();
				for (Namespace declaredNamespace : declaredNamespaces) {
					namespaces.put(declaredNamespace.getPrefix(), declaredNamespace.getURI());
				}
				String correlationSetName = correlationSetElement.attributeValue(CorrelationSet.NAME_ATTRIBUTE);
				String propertiesString = correlationSetElement.attributeValue(CorrelationSet.PROPERTIES_ATTRIBUTE, "");
				correlationSets.addCorrelationSet(new CorrelationSet(correlationSetName, getProperties(propertiesString, namespaces)));
			}
		}
		return correlationSets;
	}

	/**
	 * Instantiate the correlation sets from an XML w3c-dom element.
	 *
	 * @param correlationSetsElement XML element containing the correlation sets as child
	 * 			<code>CorrelationSet</code> elements
	 * @return dom-version of the correlation sets
	 */
	public static CorrelationSets newInstance(org.w3c.dom.Element correlationSetsElement) {
		CorrelationSets correlationSets = new CorrelationSets();
		if (correlationSetsElement != null) {
			// getElementsByTagName matches descendants at any depth in document order, not just
			// children.
			NodeList correlationSetNodeList = correlationSetsElement.getElementsByTagName(CorrelationSet.CORRELATIONSET_ELEMENT);
			org.w3c.dom.Element correlationSetElement;
			for (int cnt = 0; cnt < correlationSetNodeList.getLength(); cnt++) {
				correlationSetElement = (org.w3c.dom.Element) correlationSetNodeList.item(cnt);
				Map<String, String> namespaces = XmlW3CUtil.getDeclaredNamespaces(correlationSetElement);
				String correlationSetName = correlationSetElement.getAttribute(CorrelationSet.NAME_ATTRIBUTE);
				// An absent attribute is "" in the W3C DOM, which yields an empty property list.
				String propertiesString = correlationSetElement.getAttribute(CorrelationSet.PROPERTIES_ATTRIBUTE);
				correlationSets.addCorrelationSet(new CorrelationSet(correlationSetName, getProperties(propertiesString, namespaces)));
			}
		}
		return correlationSets;
	}

	/**
	 * Extracts a List<QName> from a space separated propertiesString,
	 * skipping empty names and names ending with a colon.
	 */
	private static List<QName> getProperties(String propertiesString, Map<String, String> namespaces) {
		List<QName> properties = new ArrayList<QName>();
		// Splitting on single spaces leaves empty tokens where spaces repeat. "a:x  b: c:y" gives
		// "a:x", "", "b:" and "c:y", and only "a:x" and "c:y" are kept.
		String[] properties2 = propertiesString.split(" ");
		for (int i = 0; i < properties2.length; i++) {
			String qualifiedPropertyName = properties2[i];
			if (qualifiedPropertyName.length() > 0 && !qualifiedPropertyName.endsWith(":")) {
				// The prefix is resolved against the namespaces declared on the CorrelationSet
				// element.
				properties.add(XmlUtil.getQName(qualifiedPropertyName, namespaces));
			}
		}
		return properties;
	}
}

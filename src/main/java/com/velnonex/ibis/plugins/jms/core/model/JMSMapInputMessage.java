package com.velnonex.ibis.plugins.jms.core.model;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * JMS message of type 'Map' as required by the plugin (Input)
 */
public class JMSMapInputMessage extends AbstractJMSMessage {

	private final List<JMSMapMessageKeyValuePair> keyValuePairs;


	/**
	 * Constructor of this JMSMessage.
	 * @param document the document to be parsed
	 * @throws VelnonexException in case of an error
	 */
	public JMSMapInputMessage(final Document document) throws VelnonexException {

		this.keyValuePairs = new ArrayList<JMSMapMessageKeyValuePair>();
		this.parse(document);
	}


	/**
	 * Rejects a null document, a root other than "jms", a missing "map" child and a map with no
	 * "entry" children, so a parsed message always holds at least one pair.
	 */
	private void parse(final Document document) throws VelnonexException {

		if (document == null) {
			throw new VelnonexException("Invalid input document!");
		}

		// Get and check root element
		final Element rootElement = document.getRootElement();
		if ((rootElement == null) || (! rootElement.getName().equals(JMS_ELEMENT_NAME))) {
			throw new VelnonexException("Invalid root element!");
		}

		// Get map element
		final Element mapElement = rootElement.element(MAP_ELEMENT_NAME);
		if (mapElement == null) {
			throw new VelnonexException("No element 'map' found as child of root element!");
		}

		// Get entry elements
		final List<Element> entryElements = mapElement.elements(ENTRY_ELEMENT_NAME);
		if ((entryElements == null) || (entryElements.isEmpty())) {
			throw new VelnonexException("No element 'entry' found as child of map element!");
		}

		// Get all entries with key and value
		for (Element entryElement : entryElements) {

			// Defaulting to "" lets one check reject both a missing and an empty key attribute.
			final String key = entryElement.attributeValue(ATTRIBUTE_NAME_KEY, "");
			if (StringUtil.isNotSet(key)) {
				throw new VelnonexException("Found entry element with missing or empty key!");
			}

			String value = entryElement.getText();
			// Only the exact text "true" marks a null value; "TRUE" or any other text keeps the
			// element text.
			final String attributeValue = entryElement.attributeValue(ATTRIBUTE_NAME_NULL, "false");
			if (attributeValue.equals("true")) {
				// Attribute 'null' exists and is 'true'. Null entry!
				value = null;
			}

			// Keys and values are unescaped here because the output side escapes them when
			// writing.
			final JMSMapMessageKeyValuePair keyValuePair = new JMSMapMessageKeyValuePair(StringEscapeUtils.unescapeXml(key), StringEscapeUtils.unescapeXml(value));
			this.keyValuePairs.add(keyValuePair);
		}
	}


	/**
	 * Returns the internal list itself, so caller changes alter this message.
	 */
	public List<JMSMapMessageKeyValuePair> getKeyValuePairs() {
		return this.keyValuePairs;
	}

}

package com.velnonex.ibis.plugins.jms.core.model;

import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * JMS message of type 'Map' as required by the plugin (Output)
 */
public class JMSMapOutputMessage extends AbstractJMSMessage {

	private final List<JMSMapMessageKeyValuePair> pairs;

	
	/**
	 * Constructor of this JMSMessage
	 */
	public JMSMapOutputMessage() {
		this.pairs = new ArrayList<JMSMapMessageKeyValuePair>();
	}
	
	
	/**
	 * Adds a key value pair to this jms message
	 * @param keyValuePair the key value pair to add
	 */
	public void addPair(final JMSMapMessageKeyValuePair keyValuePair) {
		this.pairs.add(keyValuePair);		
	}
	
	
	/**
	 * Transfers this jms message to an XML document
	 * @return the XML document representing this jms message
	 */
	public Document toDocument() {
		final Element rootElement = DocumentHelper.createElement(JMS_ELEMENT_NAME);
		final Element mapElement = rootElement.addElement(MAP_ELEMENT_NAME);
		
		// With no pairs the map gets no entries, and JMSMapInputMessage refuses such a document.
		for (final JMSMapMessageKeyValuePair pair : this.pairs) {
			final Element entryElement = mapElement.addElement(ENTRY_ELEMENT_NAME);
			
			final String keyString = pair.getKey();
			entryElement.addAttribute(ATTRIBUTE_NAME_KEY, StringUtil.escapeXml(keyString));
			final Object value = pair.getValue();
			// A null value is written as null="true" with no text, the form the input side reads
			// back as null.
			if (value == null) {
				entryElement.addAttribute(ATTRIBUTE_NAME_NULL, "true");
			}else {
				// Non-string values are written as toString() text, so their type is not kept in
				// the XML.
				final String valueString = value.toString();
				entryElement.setText(StringUtil.escapeXml(valueString));
			}
		}
		
		return DocumentHelper.createDocument(rootElement);
	}	
}

/*
 * Acts as a SAX handler that restores one table from its backup XML. Each column element
 * contributes a name from its text and an SQL type code from its "type" attribute. The "C" values
 * inside each "r" row are then collected, and when the row ends they are passed to
 * AS4RestoreDatabaseHandler.insertRow together with the definitions. Element names are matched
 * case-insensitively, and values are paired with columns by position.
 */
package com.velnonex.ibis.server.backup.as4;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AS4DatabaseXMLHandler extends DefaultHandler {

	private final String ELEMENT_COLUMN_DEFINITION = "column";
	private final String ATTRIBUTE_TYPE = "type";
	private final String ELEMENT_ROW = "r";
	private final String ELEMENT_COLUMN = "C";
	/**
	 * Insertion order is kept so that the n-th definition lines up with the n-th value in
	 * columnsContent. Definitions persist across rows, so they must appear before the rows.
	 */
	Map<String, Integer> columnDefinitions = new LinkedHashMap<>();
	List<String> columnsContent = new ArrayList<>();
	private String currentElement;
	private Integer currentType;
	/**
	 * Holds the text of the current column definition or value. It is replaced after each such end
	 * tag because SAX may deliver the text in several chunks.
	 */
	StringBuilder builder = new StringBuilder();
	private final AS4RestoreDatabaseHandler as4DatabaseHandler;
	private final String tableName;

	public AS4DatabaseXMLHandler(final AS4RestoreDatabaseHandler as4DatabaseHandler, String tableName) {
		this.as4DatabaseHandler = as4DatabaseHandler;
		this.tableName = tableName;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (qName.equalsIgnoreCase(ELEMENT_COLUMN_DEFINITION)) {
			currentElement = ELEMENT_COLUMN_DEFINITION;
			// A missing "type" attribute makes parseInt throw NumberFormatException, which aborts
			// the parse.
			currentType = Integer.parseInt(attributes.getValue(ATTRIBUTE_TYPE));
		} else if (qName.equalsIgnoreCase(ELEMENT_COLUMN)) {
			currentElement = ELEMENT_COLUMN;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		if (qName.equalsIgnoreCase(ELEMENT_COLUMN_DEFINITION)) {
			final String columName = builder.toString();
			columnDefinitions.put(columName, currentType);
			builder = new StringBuilder();
		} else if (qName.equalsIgnoreCase(ELEMENT_ROW)) {
			as4DatabaseHandler.insertRow(columnDefinitions, columnsContent, tableName);
			// The values are cleared after each row so the next row starts empty, while the
			// definitions stay in place.
			columnsContent.clear();
		} else if (qName.equalsIgnoreCase(ELEMENT_COLUMN)) {
			final String columnValue = builder.toString();
			columnsContent.add(columnValue);
			builder = new StringBuilder();
		}
		
		// This reset after every end tag keeps whitespace between elements out of the builder.
		currentElement = "";
		currentType = null;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		final String content = new String(ch, start, length);
		if (ELEMENT_COLUMN_DEFINITION.equalsIgnoreCase(currentElement)) {
			this.builder.append(content);
		} else if (ELEMENT_COLUMN.equals(currentElement)) {
			this.builder.append(content);
		}
	}

}

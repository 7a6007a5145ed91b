/*
 * Builds a sample XML document that shows the layout of result-set output. The constructor creates
 * the main element, and one of three build methods appends row and column elements to it; they
 * return this so calls can be chained, and each call adds further rows. generate then hangs the
 * main element under a ResultSets root and wraps it in a document. Element text and attribute
 * values are fixed descriptive strings, not data.
 */
package com.velnonex.ibis.plugins.db.ui.module;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Utility class to generate an output XML Document.<br>
 *
 */
class DBOutputFormatGenerator
{
	/**
	 * Filled by the build methods and attached to a parent only in generate.
	 */
	private final Element mainElement;
	
	/**
	 * These are used as attribute values and element text, so the spaces in them do not affect XML
	 * naming.
	 */
	private static final String ROW_NUMBER = "row number";
	private static final String COLUMN_NUMBER = "column number";
	private static final String COLUMN_NAME = "column name";
	private static final String COLUMN_VALUE = "column value";
	
	public DBOutputFormatGenerator(String elementName)
	{
		this.mainElement = DocumentHelper.createElement(elementName);
	}
	
	/**
	 * Adds two separate row elements, each holding one column element. The first column's text is
	 * "column name"; the second's is "column value" and it may carry the null marker. With
	 * isRowNumberSelected, every row and column gets an attribute named rowNumberName.
	 */
	public DBOutputFormatGenerator buildCompressed(String rowName, String rowNumberName,
													String columnName, boolean isRowNumberSelected,
													boolean isMarkNullSelected)
	{
		Element firstColumnElement = generateRowColumnElement(rowName, rowNumberName, columnName, isRowNumberSelected);
		firstColumnElement.setText(COLUMN_NAME);
		
		Element secondColumnElement = generateRowColumnElement(rowName, rowNumberName, columnName, isRowNumberSelected);
		secondColumnElement.setText(COLUMN_VALUE);
		addNullableAttribute(isMarkNullSelected, secondColumnElement);
		
		return this;
	}
	
	/**
	 * Adds a single row and column whose text is "column value".
	 */
	public DBOutputFormatGenerator buildNameAsTag(String rowName, String rowNumberName,
												String columnName, boolean isRowNumberSelected,
												boolean isMarkNullSelected)
	{
		Element columnElement = generateRowColumnElement(rowName, rowNumberName, columnName, isRowNumberSelected);
		columnElement.setText(COLUMN_VALUE);
		addNullableAttribute(isMarkNullSelected, columnElement);
		
		return this;
	}
	
	/**
	 * Adds one row holding one column, and the column holds two child elements named by the name
	 * and value arguments. The row and column attributes are both named rowNumberName, with the
	 * values "row number" and "column number" respectively.
	 */
	public DBOutputFormatGenerator buildUncompressed(String rowName, String rowNumberName,
													String columnName, boolean isRowNumberSelected,
													boolean isMarkNullSelected, String name, String value)
	{
		Element rowElement = createElementWithAttribute(mainElement, rowName, isRowNumberSelected, rowNumberName, ROW_NUMBER);
		Element columnElement = createElementWithAttribute(rowElement, columnName, isRowNumberSelected, rowNumberName, COLUMN_NUMBER);
		
		addNullableAttribute(isMarkNullSelected, columnElement);
		
		columnElement.addElement(name).setText(COLUMN_NAME);
		columnElement.addElement(value).setText(COLUMN_VALUE);
		
		return this;
	}
	
	public Document generate()
	{
		// A new ResultSets root is created on each call and the same mainElement is attached to
		// it.
		Element parent = DocumentHelper.createElement("ResultSets");
		parent.add(mainElement);
		return DocumentHelper.createDocument(parent);
	}
	
	/**
	 * Shared by the compressed and name-as-tag layouts: it creates a row under mainElement and a
	 * column under that row, and returns the column.
	 */
	private Element generateRowColumnElement(String rowName, String rowNumberName,
												String columnName, boolean isRowNumberSelected)
	{
		Element rowElement = createElementWithAttribute(mainElement, rowName, isRowNumberSelected, rowNumberName, ROW_NUMBER);
		return createElementWithAttribute(rowElement, columnName, isRowNumberSelected, rowNumberName, COLUMN_NUMBER);
	}
	
	private Element createElementWithAttribute(Element parent, String elementName,
												boolean shouldAddAttribute, String attributeName, String attributeValue)
	{
		Element element = parent.addElement(elementName);
		
		if (shouldAddAttribute)
		{
			element.addAttribute(attributeName, attributeValue);
		}
		
		return element;
	}
	
	private void addNullableAttribute(boolean isMarkNullSelected, Element element)
	{
		if(isMarkNullSelected)
		{
			// The value "true|false" shows both values the attribute can take.
			element.addAttribute("null", "true|false");
		}
	}
}

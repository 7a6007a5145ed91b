/*
 * One lookup pair mapping an input value to an output value, read from and written to a Row
 * element with "in" and "out" attributes. Both values start as empty strings.
 */
package com.velnonex.ibis.plugins.lookup.core.module.model.datasources;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DataSourceTableRow {

	private static final String ATTRIBUTE_NAME_IN = "in";
	private static final String ATTRIBUTE_NAME_OUT = "out";
	public static final String ELEMENT_NAME_ROW = "Row";

	private String fInValue = "";
	private String fOutValue = "";

	public DataSourceTableRow() {
		// nothing to do
	}

	public DataSourceTableRow(String in, String out) {
		setInValue(in);
		setOutValue(out);
	}

	public DataSourceTableRow(final Element rowElement) {
		parse(rowElement);
	}

	/**
	 * A null element leaves both values empty, and a missing attribute also reads as an empty
	 * string.
	 */
	private void parse(final Element rowElement) {
		if (rowElement == null) {
			return;
		}
		setInValue(rowElement.attributeValue(ATTRIBUTE_NAME_IN, ""));
		setOutValue(rowElement.attributeValue(ATTRIBUTE_NAME_OUT, ""));
	}

	public String getInValue() {
		return fInValue;
	}

	public String getOutValue() {
		return fOutValue;
	}

	public void setInValue(final String inValue) {
		fInValue = inValue;
	}

	public void setOutValue(final String outValue) {
		fOutValue = outValue;
	}

	public Element asXML() {
		// Creates a new element with no parent on each call, so the caller can attach it anywhere,
		// as XMLDataSource.asXML does.
		Element rowElement = DocumentHelper.createElement(ELEMENT_NAME_ROW);
		rowElement.addAttribute(ATTRIBUTE_NAME_IN, getInValue());
		rowElement.addAttribute(ATTRIBUTE_NAME_OUT, getOutValue());
		return rowElement;
	}

}

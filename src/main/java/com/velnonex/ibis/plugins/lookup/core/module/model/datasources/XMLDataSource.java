/*
 * Lookup source whose rows live in an XML document with a Table root, which holds description and
 * default attributes and Row children. The constructor parses such a document, and asXML rebuilds
 * the same shape. The source name is not written into the element; it comes only from the
 * constructor.
 */
package com.velnonex.ibis.plugins.lookup.core.module.model.datasources;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XMLDataSource extends AbstractDataSource {

	private static final String ELEMENT_NAME_TABLE = "Table";
	private static final String ATTRIBUTE_NAME_DESCRIPTION = "description";
	private static final String ATTRIBUTE_NAME_DEFAULT = "default";

	public XMLDataSource() {
		super("");
	}

	public XMLDataSource(String name, Document doc) {
		super(name);
		parse(doc);
	}

	@Override
	public Element asXML() {
		Element dsElement = DocumentHelper.createElement(ELEMENT_NAME_TABLE);
		dsElement.addAttribute(ATTRIBUTE_NAME_DESCRIPTION, getDescription());
		dsElement.addAttribute(ATTRIBUTE_NAME_DEFAULT, getDefaultValue());
		List<DataSourceTableRow> rows = getRowList();
		for (DataSourceTableRow row : rows) {
			dsElement.add(row.asXML());
		}
		return dsElement;
	}

	@SuppressWarnings("unchecked")
	private void parse(final Document doc) {
		if (doc == null) {
			return;
		}
		Element root = doc.getRootElement();
		// A document whose root is not named Table is ignored, leaving the description, default
		// value and rows in their initial empty state.
		if (root == null || !root.getName().equals(ELEMENT_NAME_TABLE)) {
			return;
		}
		setDescription(root.attributeValue(ATTRIBUTE_NAME_DESCRIPTION, ""));
		setDefaultValue(root.attributeValue(ATTRIBUTE_NAME_DEFAULT, ""));
		// Only direct Row children of the root are read, in document order, and each becomes one
		// appended row.
		List<Element> rowList = root.elements(DataSourceTableRow.ELEMENT_NAME_ROW);
		setRows(rowList);
	}

	private void setRows(final List<Element> rowElementList) {
		if (rowElementList == null || rowElementList.isEmpty()) {
			return;
		}
		for (Element rowElement : rowElementList) {
			DataSourceTableRow row = new DataSourceTableRow(rowElement);
			addRow(row);
		}
	}

	@Override
	public String getType() {
		return "XML";
	}

}

package com.velnonex.ibis.plugins.complexlookup.core.utils;

import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.plugins.complexlookup.ui.module.tables.DataSourceTableRow;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public final class TableDataUtil {
	
	private static final String ELEMENT_NAME_ROOT = "Table";
	private static final String ELEMENT_NAME_ROW = "Row";
	private static final String ELEMENT_NAME_VALUE = "Value";
	private static final String ATTRIBUTE_NAME_COLUMNNAME = "column";
	private static final String ATTRIBUTE_NAME_DESCRIPTION = "description";
	
	private TableDataUtil() {
		super();
		//Util class
	}
	
	/**
	 * Return the {@link Document} from the given {@link File} or null
	 * if it was not a valid lookup table file.
	 * Throws an {@link VelnonexException} if anything went wrong during the loading.
	 * 
	 * @param importFile
	 * @return
	 * @throws VelnonexException
	 */
	public static Document getDocumentFromImportFile(File importFile) throws VelnonexException {
		final Document doc = XmlUtil.getDocumentThrowing(importFile);
		// Only the root name "Table" is checked. Rows and values are not validated here, and a
		// wrong root yields null rather than an exception.
		if (!isValidTableData(doc)) {
			return null;
		}
		return doc;
	}

	/**
	 * Returns a list of all table rows in the given document. A table row is represented 
	 * by a {@link DataSourceTableRow}. If no table rows exist it returns an empty list. Never null.
	 * 
	 * @param importDocument
	 * @return
	 */
	public static ArrayList<DataSourceTableRow> getTableDataFromDocument(Document importDocument) {
		// importDocument must not be null. Only direct Row children of the root are read, and any
		// other element is ignored.
		Element root = importDocument.getRootElement();
		@SuppressWarnings("unchecked") final List<Element> rowElements = root.elements(ELEMENT_NAME_ROW); 
		final ArrayList<DataSourceTableRow> rows = new ArrayList<DataSourceTableRow>(rowElements.size());
		for(Element rowElement : rowElements) {
			@SuppressWarnings("unchecked")
			final List<Element> valueElements = rowElement.elements(ELEMENT_NAME_VALUE);
			final DataSourceTableRow row = new DataSourceTableRow();
			for(Element valueElement : valueElements) {
				// A Value with no column attribute is stored under the column name "". Two Values
				// with the same column in one row are passed to setValue in document order.
				row.setValue(valueElement.attributeValue(ATTRIBUTE_NAME_COLUMNNAME, ""), valueElement.getText());
			}
			rows.add(row);
		}
		return rows;
	}
	
	/**
	 * Returns the description of the table data or the given default value.
	 * 
	 * @param importDocument
	 * @param defaultValue
	 * @return
	 */
	public static String getDescriptionFromDocument(Document importDocument, String defaultValue) {
		// Both a null document and a missing description attribute give defaultValue.
		if(importDocument != null) {
			Element root = importDocument.getRootElement();
			return root.attributeValue(ATTRIBUTE_NAME_DESCRIPTION, defaultValue);
		}
		return defaultValue; 
	}
	
	/**
	 * This method exports the given lookup tables data rows to the given file.
	 * 
	 * @param exportFile
	 * @param rows
	 * @param columnNameList
	 * @param description
	 */
	public static void exportTableData(File exportFile, List<DataSourceTableRow> rows, List<String> columnNameList, String description) {
		
		final Document doc = createExportDocument(rows, columnNameList);
		doc.getRootElement().addAttribute(ATTRIBUTE_NAME_DESCRIPTION, description);
		FileUtil.writeToFileBuffered(exportFile, XmlUtil.serializeCompactUTF8(doc));
	}
	
	private static Document createExportDocument(List<DataSourceTableRow> rows, List<String> columnNameList) {
		final Element root = DocumentHelper.createElement(ELEMENT_NAME_ROOT);
		// Each row gets one Value per entry of columnNameList, in list order, so every exported
		// row has the same columns. Row values under other column names are not written.
		// getTableDataFromDocument reads back the same Table/Row/Value/column layout.
		for(DataSourceTableRow row : rows) {
			final Element rowElement = root.addElement(ELEMENT_NAME_ROW);
			for(String columnName : columnNameList) {
				final Element valueElement = rowElement.addElement(ELEMENT_NAME_VALUE);
				valueElement.addAttribute(ATTRIBUTE_NAME_COLUMNNAME, columnName);
				valueElement.setText(row.getValue(columnName));
			}
		}
		return DocumentHelper.createDocument(root);
	}

	public static boolean isValidTableDataFile(File fileToCheck) {
		// A null document counts as invalid, so this returns false instead of throwing.
		return isValidTableData(XmlUtil.getDocument(fileToCheck));
	}
	
	private static boolean isValidTableData(Document doc) {
		if(doc != null) {
			Element root = doc.getRootElement();
			if(root != null) {
				return root.getName().equals(ELEMENT_NAME_ROOT);
			}
		}
		return false;
	}

}

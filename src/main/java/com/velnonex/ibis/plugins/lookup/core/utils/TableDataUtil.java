package com.velnonex.ibis.plugins.lookup.core.utils;

import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.plugins.lookup.ui.module.tables.DataSourceTableRow;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Reads and writes lookup table data as XML. The root is "Table" and carries "description" and
 * "default" attributes. Each "Row" holds either "Value" children keyed by a "column" attribute or,
 * in the older format, "in" and "out" attributes on the row itself.
 */
public final class TableDataUtil {
    
    private static final String ELEMENT_NAME_ROOT = "Table";
    private static final String ELEMENT_NAME_ROW = "Row";
    private static final String ELEMENT_NAME_VALUE = "Value";
    private static final String ATTRIBUTE_NAME_DESCRIPTION = "description";
    private static final String ATTRIBUTE_NAME_DEFAULT = "default";
    private static final String ATTRIBUTE_NAME_COLUMNNAME = "column";
    private static final String ATTRIBUTE_NAME_COLUMNNAME_IN = "in";
    private static final String ATTRIBUTE_NAME_COLUMNNAME_OUT = "out";
    
    private TableDataUtil() {
	
    }
    
    /**
     * Returns the document defined by the importFile.
     * 
     * @param importFile
     * 		The file to be parsed. May be <code>null</code>.
     * @return The parsed document or <code>null</code> if no document could
     * 	be created or the file does not contain valid table data.
     * @throws VelnonexException If an error occurred, while parsing the importFile.
     */
    public static Document getDocumentFromImportFile(File importFile)
	    throws VelnonexException {
	if (importFile == null) {
	    return null;
	} else {
	    // Parse errors are thrown as VelnonexException. A well-formed document whose root is not
	    // "Table" gives null instead.
	    Document doc = XmlUtil.getDocumentThrowing(importFile);
	    if (!isValidTableData(doc)) {
		return null;
	    } else {
		return doc;
	    }
	}
    }
    
    /**
     * Returns the rows defined by the importDocument in an ArrayList.
     * 
     * @param importDocument
     * 		The document to be parsed. May be <code>null</code> to allow direct
     * 		usage of the return value of {@link #getDocumentFromImportFile(File)}.
     * @return The ArrayList with the values defined by the importDocument.
     * 		The ArrayList is never <code>null</code>.
     */
    public static ArrayList<DataSourceTableRow> getTableDataFromDocument(
	    Document importDocument) {
	// A null or non-Table document gives an empty list, never null, so the result of
	// getDocumentFromImportFile can be passed straight in.
	if ((importDocument != null) && isValidTableData(importDocument)) {
	    Element root = importDocument.getRootElement();
	    List<Element> rowElements = root.elements(ELEMENT_NAME_ROW);
	    ArrayList<DataSourceTableRow> rows =
		    new ArrayList<DataSourceTableRow>(rowElements.size());
	    for (Element rowElement : rowElements) {
		DataSourceTableRow newRow = new DataSourceTableRow();
		List<Element> valueElements = rowElement
			.elements(ELEMENT_NAME_VALUE);
		// A row without Value children is read in the older format, and a missing in or out
		// attribute becomes an empty string. A row that has Value children ignores its in and out
		// attributes.
		if (valueElements.isEmpty()) {
		    // Try to use "old" format.
		    newRow.setInValue(rowElement.attributeValue(
			    ATTRIBUTE_NAME_COLUMNNAME_IN, ""));
		    newRow.setOutValue(rowElement.attributeValue(
			    ATTRIBUTE_NAME_COLUMNNAME_OUT, ""));
		} else {
		    for (Element valueElement : valueElements) {
			// A Value without a column attribute is stored under the empty column name "".
			newRow.setValue(valueElement.attributeValue(
				ATTRIBUTE_NAME_COLUMNNAME, ""),
				valueElement.getText());
		    }
		}
		rows.add(newRow);
	    }
	    return rows;
	} else {
	    return new ArrayList<DataSourceTableRow>(0);
	}
    }
    
    /**
     * Returns the defaultValue defined by the importDocument.
     * 
     * @param importDocument
     * 		The document to be parsed.
     *      May be <code>null</code>.
     * @param defaultValue
     * 		The value to return, if the default value can not be resolved from
     * 		the importDocument.
     *      If this one is <code>null</code> the return value can be <code>null</code>.
     * @return The defaultValue defined in the importDocument or the defaultValue
     * 		given as parameter, if the default Value can not be resolved from
     * 		the importDocument.
     */
    public static String getDefaultValueFromDocument(Document importDocument,
	    String defaultValue) {
	if (importDocument != null) {
	    Element root = importDocument.getRootElement();
	    // Unlike getTableDataFromDocument, this does not check the root name. The parameter is
	    // returned only when the attribute is absent.
	    return root.attributeValue(ATTRIBUTE_NAME_DEFAULT, defaultValue);
	} else {
	    return defaultValue;
	}
    }
    
    /***
     * Returns the description defined by the importDocument.
     * 
     * @param importDocument
     * 		The document to be parsed.
     * 		May be <code>null</code>.
     * @param defaultValue
     * 		The value to return, if the description can not be resolved from
     * 		the importDocument.
     * 		If this one is <code>null</code> the return value can be <code>null</code>.
     * @return The description defined in the importDocument or the defaultValue
     * 		given as parameter, if the description can not be resolved from
     * 		the importDocument.
     */
    public static String getDescriptionFromDocument(Document importDocument,
	    String defaultValue) {
	if (importDocument != null) {
	    Element root = importDocument.getRootElement();
	    return root.attributeValue(ATTRIBUTE_NAME_DESCRIPTION, defaultValue);
	} else {
	    return defaultValue;
	}
    }
    
    /**
     * Creates an xml-file defining the given tableData.
     * 
     * @param exportFile
     * 		The file to write the data into.
     * @param rows
     * 		The List with the {@link DataSourceTableRow} to be written into the file.
     * 		Must not be <code>null</code>.
     * @param defaultValue
     * 		The default value as a String to be written into the file.
     * @param description
     * 		The description to be written into the file.
     */
    public static void exportTableData(File exportFile,
	    List<DataSourceTableRow> rows, String defaultValue,
	    String description) {
	// Export always writes the Value format and never in/out attributes, so re-importing a file
	// takes the Value branch.
	Document doc = createExportDocument(rows);
	Element root = doc.getRootElement();
	root.addAttribute(ATTRIBUTE_NAME_DESCRIPTION, description);
	root.addAttribute(ATTRIBUTE_NAME_DEFAULT, defaultValue);
	FileUtil.writeToFileBuffered(exportFile, XmlUtil
		.serializeCompactUTF8(doc));
    }
    
    private static Document createExportDocument(List<DataSourceTableRow> rows) {
	Element root = DocumentHelper.createElement(ELEMENT_NAME_ROOT);
	for (DataSourceTableRow row : rows) {
	    Element rowElement = root.addElement(ELEMENT_NAME_ROW);
	    // Value elements are written in the iteration order of row.entrySet().
	    Set<Map.Entry<String, String>> entries = row.entrySet();
	    for (Map.Entry<String, String> entry : entries) {
		Element valueElement = rowElement.addElement(
			ELEMENT_NAME_VALUE);
		valueElement.addAttribute(ATTRIBUTE_NAME_COLUMNNAME, entry
			.getKey());
		valueElement.setText(entry.getValue());
	    }
	}
	return DocumentHelper.createDocument(root);
    }
    
    /**
     * Returns whether the given fileToCheck contains valid
     * table data or not.
     * 
     * @param fileToCheck The file to check for valid table
     * 		data.
     * @return <code>true</code> if the file parameter contains
     * 		document table data.
     * 		<code>false</code> otherwise.
     */
    public static boolean isValidTableDataFile(File fileToCheck) {
	// Only the root element name is checked; rows and values are not inspected.
	return isValidTableData(XmlUtil.getDocument(fileToCheck));
    }
    
    private static boolean isValidTableData(Document doc) {
	if (doc != null) {
	    Element root = doc.getRootElement();
	    if (root != null) {
		// An empty "Table" element with no rows also counts as valid.
		return root.getName().equals(ELEMENT_NAME_ROOT);
	    }
	}
	return false;
    }
    
    /**
     * Creates a {@link DataSourceTableRow} out of the {@link
     * com.velnonex.ibis.plugins.lookup.core.module.model.datasources.DataSourceTableRow
     * DataSourceTableRow} given as parameter.
     * 
     * @param row The row in the "old" format.
     * @return The new row with the same values.
     */
    public static DataSourceTableRow createDataSourceTableRow(
	    com.velnonex.ibis.plugins.lookup.core.module.model.datasources.DataSourceTableRow row) {
	DataSourceTableRow newRow = new DataSourceTableRow();
	newRow.setInValue(row.getInValue());
	newRow.setOutValue(row.getOutValue());
	return newRow;
    }
    
    /**
     * Creates a {@link com.velnonex.ibis.plugins.lookup.core.module.model.datasources.DataSourceTableRow
     * DataSourceTableRow} out of the {@link DataSourceTableRow} given as parameter.
     * 
     * @param row The row in the "new" format.
     * @return The old row with the same values.
     */
    public static com.velnonex.ibis.plugins.lookup.core.module.model.datasources.DataSourceTableRow
	    createDatasourceTableRow(DataSourceTableRow row) {
	com.velnonex.ibis.plugins.lookup.core.module.model.datasources.
		DataSourceTableRow newRow = new
		com.velnonex.ibis.plugins.lookup.core.module.model.datasources.
			DataSourceTableRow();
	// Only the in and out values are copied. Any other columns of the newer row are dropped.
	newRow.setInValue(row.getInValue());
	newRow.setOutValue(row.getOutValue());
	return newRow;
    }
}

/*
 * Reads and writes the process logger settings through an IBISPropertyHandler, keeping table-wide
 * values under fixed keys and per-row values under numbered keys such as "column.3.name" or
 * "column.3.xpath". Rows are numbered from 1 and counted by probing column names until the first
 * empty one, so getRowData, removeRows and ProcessLoggerTableModel.save all rely on the names
 * being contiguous and non-empty. setDBConnectionProperties copies a fixed set of connection and
 * pool settings from another server module into this handler, and removeDBConnectionProperties
 * deletes that same set.
 */
package com.velnonex.ibis.plugins.processdatalogger;

import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ProcessLoggerModel {
	private static final String PROPERTY_KEY_DATASOURCE = "DBSourceName";
	private static final String PROPERTY_KEY_TABLE = "DBTableName";
	private static final String PROPERTY_KEY_COLUMN = "column";
	private static final String PROPERTY_KEY_XML_SOURCE_FILE = "XmlSourceFile";
	private static final String PROPERTY_KEY_NAMESPACE_MAP = "namespacesMap";
	private static final String PROPERTY_KEY_XPATH_REFERENCE_NODE = "ReferenceNodeXPath";

	/**
	 * Every getter and setter goes straight to this handler, so nothing is cached here and changes
	 * are visible to other users of the same handler at once.
	 */
	private IBISPropertyHandler fHandler = null;

	public ProcessLoggerModel(IBISPropertyHandler handler) {
	  fHandler = handler;
  }

	public String getColumnName(int columnIndex) {
		return fHandler.getProperty(getPropertyKeyColumnName(columnIndex), "");
	}

	public String getDatasourceName() {
		// Falls back to a default datasource name when none is stored, unlike the other getters,
		// which fall back to an empty string.
		return fHandler.getProperty(PROPERTY_KEY_DATASOURCE, "IS Log Database");
	}

	/**
	 * The same key set drives both copying and removal, so a key added here is copied from the
	 * source module and also cleared by removeDBConnectionProperties.
	 */
	private Set<String> getDBProperties() {
		Set<String> propNameSet = new HashSet<String>();

		propNameSet.add("connectionPooling");
		propNameSet.add("dbURL");
		propNameSet.add("driverClass");
		propNameSet.add("user");
		propNameSet.add("Password");
		propNameSet.add("encoding");

		propNameSet.add("pool.maxActive");
		propNameSet.add("pool.maxIdle");
		propNameSet.add("pool.maxWait");
		propNameSet.add("pool.minEvictableIdleTimeMillis");
		propNameSet.add("pool.minIdle");
		propNameSet.add("pool.maxAge");
		propNameSet.add("pool.testOnBorrow");
		propNameSet.add("pool.testOnReturn");
		propNameSet.add("pool.testWhileIdle");
		propNameSet.add("pool.testOnConnect");
		propNameSet.add("pool.timeBetweenEvictionRunsMillis");
		propNameSet.add("pool.validationQuery");
		propNameSet.add("pool.validationInterval");
		propNameSet.add("pool.validationQueryTimeout");
		propNameSet.add("pool.jmxEnabled");

		return propNameSet;
	}

	public Boolean getDoIgnoreRow(int columnIndex) {
		return fHandler.getBoolProperty(getPropertyIgnore(columnIndex), false);
	}

	public Map<String, String> getNamespaceMap() {
		// Absent key gives an empty mutable map rather than null, so callers can iterate or add
		// without a check; the stored value is cast and assumed to be a MapProperty.
		if (fHandler.containsProperty(PROPERTY_KEY_NAMESPACE_MAP)) {
			MapProperty nsMapProp = (MapProperty) fHandler.get(PROPERTY_KEY_NAMESPACE_MAP);

			return nsMapProp.toMap();
		}

		return new HashMap<String, String>(0);
	}

	/**
	 * Per-row key suffixes: "d" data stream flag, "i" ignore flag, "name" table column, "sp"
	 * variable stream flag, "xpath" value; the index is 1-based, matching getRows.
	 */
	private String getPropertyDataStream(int columnIndex) {
		return PROPERTY_KEY_COLUMN + "." + columnIndex + ".d";
	}

	private String getPropertyIgnore(int columnIndex) {
		return PROPERTY_KEY_COLUMN + "." + columnIndex + ".i";
	}

	private String getPropertyKeyColumnName(int columnIndex) {
		return PROPERTY_KEY_COLUMN + "." + columnIndex + ".name";
	}

	private String getPropertyVariableStream(int columnIndex) {
		return PROPERTY_KEY_COLUMN + "." + columnIndex + ".sp";
	}

	private String getPropertyXPath(int columnIndex) {
		return PROPERTY_KEY_COLUMN + "." + columnIndex + ".xpath";
	}

	public List<ProcessLoggerTableRow> getRowData() {
	  List<ProcessLoggerTableRow> rowData = new Vector<ProcessLoggerTableRow>();

	  // getRows() is re-evaluated on each pass, which is harmless here because the loop only reads
	  // properties.
	  for (int i = 1; i <= getRows(); i++) {
	    ProcessLoggerTableRow row = new ProcessLoggerTableRow();

	    row.setDataStreamUsed(getUseDataStream(i));
	    row.setVariableStreamUsed(getUseVariableStream(i));
	    row.setValue(getXPath(i));
	    row.setTableColumn(getColumnName(i));

	    row.setTableColumnIgnored(getDoIgnoreRow(i));

	    rowData.add(row);
	  }

	  return rowData;
  }

	/**
	 * @return the number of rows in the table model
	 */
	public int getRows() {
		boolean rowExists = true;
		int rowCount = 0;

		// Probes column.1.name, column.2.name, ... and stops at the first empty one, then steps
		// back one; e.g. names set for 1 and 2 but not 3 gives 3 then 2, and a gap at row 2 stops
		// the count at 1 even if row 3 exists.
		do {
			rowCount++;

			String prop = getPropertyKeyColumnName(rowCount);
			String valueOfProperty = fHandler.getProperty(prop, "");

			if (valueOfProperty.equals("")) {
				rowCount--;
				rowExists = false;
			}
		} while(rowExists);

		return rowCount;
	}

	public String getTableName() {
		return fHandler.getProperty(PROPERTY_KEY_TABLE, "");
	}

	public Boolean getUseDataStream(int columnIndex) {
		return fHandler.getBoolProperty(getPropertyDataStream(columnIndex), false);
	}

	public Boolean getUseVariableStream(int columnIndex) {
	  return fHandler.getBoolProperty(getPropertyVariableStream(columnIndex), false);
  }

	public String getXPath(int columnIndex) {
		return fHandler.getProperty(getPropertyXPath(columnIndex), "");
	}

	public String getXPathReferenceNode() {
		return fHandler.getProperty(PROPERTY_KEY_XPATH_REFERENCE_NODE, "");
	}

	public String getXmlSourceFile() {
		return fHandler.getProperty(PROPERTY_KEY_XML_SOURCE_FILE, "");
	}

	public void removeDBConnectionProperties() {
		for (String element : getDBProperties()) {
			fHandler.removeProperty(element);
		}
	}


	public void removeNamespaceMap() {
		fHandler.removeProperty(PROPERTY_KEY_NAMESPACE_MAP);
	}

	public void removeRows() {
		// The count must be taken before the loop, because removing column.1.name would make a
		// fresh getRows() return 0 and end the loop after the first row.
		int rows = getRows();

		for (int i = 1; i <= rows; i++) {
			fHandler.removeProperty(getPropertyDataStream(i));
			fHandler.removeProperty(getPropertyVariableStream(i));

			fHandler.removeProperty(getPropertyXPath(i));
			fHandler.removeProperty(getPropertyKeyColumnName(i));

			fHandler.removeProperty(getPropertyIgnore(i));
		}
	}

	public void removeXmlSourceFile() {
		fHandler.removeProperty(PROPERTY_KEY_XML_SOURCE_FILE);
	}

	public void setColumnName(String columnName, int columnIndex) {
		fHandler.setProperty(getPropertyKeyColumnName(columnIndex), columnName);
	}

	public void setDatasourceName(String datasource) {
		 fHandler.setProperty(PROPERTY_KEY_DATASOURCE, datasource);
	}

  public void setDBConnectionProperties(String database) {
	  // Looks up the named module in the editor's server module tree; if no node matches, nothing
	  // is copied.
	  ModuleTreeNode moduleTreeNode = BasePanel.getModuleEditorPanel().getServerModuleTree()
			  .findModuleTreeNode(database);

	  if (moduleTreeNode != null) {
		  ModulePropertyHandler moduleProperties = ServerModules.getInstance().getModulePropertyHandler(moduleTreeNode);

		  for (String element : getDBProperties()) {
	      String propV = moduleProperties.getProperty(element ) ;

	      // Keys with no value in the source module are skipped, so any value already stored here
	      // for such a key is kept rather than cleared.
	      if (propV != null) {
	    	  // The password is stored as a PasswordProperty instead of a plain string property.
	    	  if (element.equals("Password")) {
	    		  fHandler.setProperty(new PasswordProperty(element, propV));
	    	  } else {
	    		  fHandler.setProperty(element, propV);
	    	  }
	      }
      }
	  }
  }

	public void setDoIgnoreRow(boolean doIgnore, int columnIndex) {
		fHandler.setProperty(getPropertyIgnore(columnIndex), doIgnore);
	}

	public void setNamespaceMap(Map<String, String> namespaceMap) {
		fHandler.setProperty(MapProperty.valueOf(PROPERTY_KEY_NAMESPACE_MAP, namespaceMap));
	}

	public void setTableName(String tableName) {
		fHandler.setProperty(PROPERTY_KEY_TABLE, tableName);
	}

	public void setUseDataStream(boolean useDataStream, int columnIndex) {
		fHandler.setProperty(getPropertyDataStream(columnIndex), useDataStream);
	}

	public void setUseVariableStream(boolean useVariableStream, int columnIndex) {
		fHandler.setProperty(getPropertyVariableStream(columnIndex), useVariableStream);
	}

	public void setXmlSourceFile(String xmlSourceFile) {
		fHandler.setProperty(PROPERTY_KEY_XML_SOURCE_FILE, xmlSourceFile);
	}

	public void setXPath(String xpath, int columnIndex) {
		fHandler.setProperty(getPropertyXPath(columnIndex), xpath);
	}

	public void setXPathReferenceNode(String referenceNode) {
		fHandler.setProperty(PROPERTY_KEY_XPATH_REFERENCE_NODE, referenceNode);
	}
}

/*
 * Backs a Swing table in which each row maps a workflow module property to a value source and an
 * optional target variable. setData loads rows from a module's Properties and a map of
 * I_WorkflowSystemPropertyMapping objects. The table then reads and edits the PropertiesTableRow
 * objects through getValueAt, setValueAt and isCellEditable, and getPropertyMap turns the rows
 * back into mappings keyed by module property name. moduleProperties, systemPropMap and propFilter
 * are set by setData and read by later calls, so setData must run before getPropertyMap,
 * resetModuleProperty or reset.
 */
package com.velnonex.ibis.configuration.workflowtool.properties;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_WorkflowSystemPropertyMapping;
import com.velnonex.ibis.utils.workflow.WorkflowSystemPropertyMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.table.AbstractTableModel;

public class PropertiesTableModel extends AbstractTableModel {

	private static IBISTracer Tracer = IBISTracer.getTracer(PropertiesTableModel.class);

	/**
	 * Prefix of the generated key for rows that assign a variable but have no module property
	 * name; setMapppingValues recognises the prefix and shows such rows with an empty name.
	 */
	public static final String WSP_DEFAULT_NAME = "DefaultHiddenWSPName";

	/**
	 * Column indices used by getValueAt, setValueAt and isCellEditable. columnNames and
	 * COL_CLASSES each hold seven entries, so the table displays columns 0 to 6, and
	 * COL_WSP_PROPERTY is reached only by calling getValueAt or setValueAt directly.
	 */
	public static final int COL_D = 0;
	public static final int COL_V = 1;
	public static final int COL_VALUE = 2;
	public static final int COL_MODULEPROPERTYNAME = 3;
	public static final int COL_ASSIGN_VARIABLE = 4;
	public static final int COL_VARIABLENAME = 5;
	public static final int COL_R = 6;
	public static final int COL_WSP_PROPERTY = 7;
	
	protected String[] columnNames = { "D", "V",
			BasePanel.getLangString("PropertyMapping.TitleValue"),
			BasePanel.getLangString("PropertyMapping.TitleModule"), ">",
			BasePanel.getLangString("PropertyMapping.TitleSystem"), "R" };
	
	/**
	 * Order must match the COL_ constants; the Boolean columns are the flag columns D, V, > and R.
	 */
	private static final Class[] COL_CLASSES = {Boolean.class, Boolean.class, String.class, String.class, Boolean.class, String.class, Boolean.class};


	protected ArrayList<PropertiesTableRow> rows = new ArrayList<PropertiesTableRow>();
	private Properties moduleProperties = null;
	private Map systemPropMap = null;
	/**
	 * Module property names kept out of the table and out of getPropertyMap; setData replaces this
	 * list.
	 */
	private List<String> propFilter = new ArrayList<String>();
	/**
	 * Names from getDefaultVariable; a row whose value is one of these can't have its remove flag
	 * edited or saved.
	 */
	private Set<String> defaultVariables = null;

	/**
	 * Starts with five blank rows, and PropertiesTableRow defaults make each of them a WSP row.
	 */
	public PropertiesTableModel() {
		this.defaultVariables = getDefaultVariable();

		insertRow(0, 5);
	}

	public PropertiesTableModel(int rowsNr) {
		this.defaultVariables = getDefaultVariable();

		insertRow(0, rowsNr);
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public int getRowCount() {
		return rows.size();
	}

	public PropertiesTableRow getRow(int rowNumber) {
		return rows.get(rowNumber);
	}

	public String getColumnName(int col) {
		return columnNames[col];
	}

	public Class getColumnClass(int c) {
		return COL_CLASSES[c];
	}

	/**
	 * Returns "" for any column outside the eight constants.
	 */
	public Object getValueAt(int row, int col) {

		PropertiesTableRow rowData = rows.get(row);

		switch (col) {
		case COL_D:
			return rowData.isReadFromDataStream();
		case COL_V:
			return rowData.isReadFromVariable();
		case COL_VALUE:
			return rowData.getValue();
		case COL_MODULEPROPERTYNAME:
			return rowData.getModulePropertyName();
		case COL_ASSIGN_VARIABLE:
			return rowData.isAssignToVariable();
		case COL_VARIABLENAME:
			return rowData.getVariableName();
		case COL_R:
			return rowData.isRemove();
		case COL_WSP_PROPERTY:
			return rowData.isWspProperty();
		}

		return "";
	}

	/**
	 * Casts value by column, so flag columns need a Boolean and text columns a String, otherwise a
	 * ClassCastException is thrown; each call fires a single-cell update.
	 */
	public void setValueAt(Object value, int row, int col) {

		PropertiesTableRow rowData = rows.get(row);

		if (col == COL_D) {
			rowData.setReadFromDataStream(((Boolean) value).booleanValue());
		}

		if (col == COL_V) {
			rowData.setReadFromVariable(((Boolean) value).booleanValue());
		}

		if (col == COL_VALUE) {
			rowData.setValue((String) value);
		}

		if (col == COL_MODULEPROPERTYNAME) {
			rowData.setModulePropertyName((String) value);
		}

		if (col == COL_ASSIGN_VARIABLE) {
			rowData.setAssignToVariable(((Boolean) value).booleanValue());
		}

		if (col == COL_VARIABLENAME) {
			rowData.setVariableName((String) value);
		}

		if (col == COL_R) {
			rowData.setRemove(((Boolean) value).booleanValue());
		}

		if (col == COL_WSP_PROPERTY) {
			rowData.setWspProperty(((Boolean) value).booleanValue());
		}
		
		fireTableCellUpdated(row, col);
	}

	public boolean isCellEditable(int row, int col) {

		PropertiesTableRow rowData = rows.get(row);
		
		// The remove flag is editable only for rows that read from a variable which is not a
		// default one; with value ISProcessId it stays locked.
		if(col==COL_R){
			boolean isDefaultValue = this.defaultVariables
					.contains(rowData.getValue());
			return rowData.isReadFromVariable() && !isDefaultValue;
		}

		String propName = rowData.getModulePropertyName();

		// Input rows can edit only their source flags and value; output rows only the assign flag
		// and, once that is set, the variable name.
		if ("ISModuleInput".equals(propName)) {
			return col == COL_D || col == COL_V || col == COL_VALUE;
		} else if ("ISModuleOutput".equals(propName)) {

			if (col == COL_ASSIGN_VARIABLE)
				return true;

			if (col == COL_VARIABLENAME)
				return rowData.isAssignToVariable();

			return false;
		}

		// WSP rows can edit every column except the variable name, which still depends on the
		// assign flag below.
		if (rowData.isWspProperty() && col != COL_VARIABLENAME)
			return true;

		if (col == COL_VARIABLENAME)
			return rowData.isAssignToVariable();

		// A plain module row can edit its value only while it reads from the data stream or a
		// variable, and its property name is never editable.
		if (col == COL_VALUE)
			return rowData.isReadFromDataStream()
					|| rowData.isReadFromVariable();
		
		return col != COL_MODULEPROPERTYNAME;
	}
	
	/**
	 * Builds mappings from the rows that pass canSaveValue and the filters. The type is P when a
	 * row reads from a variable, D when it reads from the data stream, M otherwise, and P or D
	 * rows with an empty value are dropped. Example: module property Timeout, value 30, no source
	 * flags, assign flag set and variable T gives key Timeout with a mapping of type M, value 30,
	 * variable T.
	 */
	public Map<String, I_WorkflowSystemPropertyMapping> getPropertyMap() {
		Map<String, I_WorkflowSystemPropertyMapping> map = new HashMap<String, I_WorkflowSystemPropertyMapping>();

		for (int i = 0; i < rows.size(); i++) {

			PropertiesTableRow rowData = rows.get(i);
			
			if (!canSaveValue(rowData))
				continue;
			
			String type = null;
			String value = rowData.getValue();
			
				
			// Remove is saved only for variable-sourced rows whose value is not a default
			// variable.
			boolean isRemoveVariable = rowData.isRemove()
				&& rowData.isReadFromVariable()
				&& !defaultVariables.contains(value);
			String modulePropertyName = rowData.getModulePropertyName();
			
			
			if (propFilter.contains(modulePropertyName))
				continue;

			String propWSPName = rowData.getVariableName();
			
			// From here on, a blank variable name counts as no variable.
			if (StringUtil.isNotSet(propWSPName))
				propWSPName = null;

			// Input and output rows with neither a value nor a variable add no mapping.
			if (propWSPName == null && "".equals(value)
					&& modulePropertyName
							.equals("ISModuleInput"))
				continue;

			if (propWSPName == null && "".equals(value)
					&& modulePropertyName
							.equals("ISModuleOutput"))
				continue;

			if (StringUtil.isNotSet(modulePropertyName) == true) 
			{
				// A nameless row is kept only when it is a WSP row with a variable. The key
				// combines the time and the row index, so two such rows in one pass get different
				// keys, for example DefaultHiddenWSPName_<millis>_3 for row 3.
				if (rowData.isWspProperty() == false || propWSPName == null)
					continue;

				// generate a unique hidden key for mappings without a module property
				modulePropertyName = WSP_DEFAULT_NAME +"_"+ System.currentTimeMillis() + "_" + i;
			}

			if (rowData.isReadFromVariable()) {
				type = "P";

				if (StringUtil.isNotSet(value))
					continue;
				
			} else if (rowData.isReadFromDataStream()) {
				type = "D";

				if (StringUtil.isNotSet(value)) {
					continue;
				}
			} else {
				type = "M";
			}

			// If building a mapping fails, the error is logged and the row is skipped.
			try {
				I_WorkflowSystemPropertyMapping mapping = new WorkflowSystemPropertyMapping(type, value, propWSPName);
				mapping.setRemoveVariable(isRemoveVariable);
				map.put(modulePropertyName, mapping);

			} catch (Exception e) {
				Tracer.error("Can't save system wf property mapping", e);
			}

		}

		return map;
	}

	/**
	 * Rejects a non-WSP row whose name is a module property when it neither reads from a source
	 * nor assigns a variable. It reads moduleProperties, so setData must have run first.
	 */
	private boolean canSaveValue(PropertiesTableRow rowData) 
	{
		if(rowData.isWspProperty() == true)
			return true;
		
		if(moduleProperties.containsKey(rowData.getModulePropertyName()) 
				&& rowData.isReadFromVariable() == false && rowData.isReadFromDataStream() == false
					&& rowData.isAssignToVariable() == false )
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Restores a row's value from the module properties, or else from systemPropMap, unless the
	 * row reads from a source; a row index past the end is ignored.
	 */
	public void resetModuleProperty(int row) {

		if (row > getRowCount() - 1)
			return;

		if (this.moduleProperties != null) {
			PropertiesTableRow rowData = rows.get(row);

			if (rowData.isReadFromDataStream() || rowData.isReadFromVariable())
				return;

			String propName = rowData.getModulePropertyName();
			if (propName != null) {

				if (moduleProperties.containsKey(propName)) {
					String value = moduleProperties.getProperty(propName);
					setValueAt(value, row, COL_VALUE);
				} else if (systemPropMap.containsKey(propName)) {
					I_WorkflowSystemPropertyMapping mapping = (I_WorkflowSystemPropertyMapping) systemPropMap
							.get(propName);
					setValueAt(mapping.getValue(), row, COL_VALUE);
				}
			}
		} else {
			Tracer.error("Module properties are not set to the table model");
		}
	}
	
	/**
	 * Adds an empty WSP row for a system property only when systemPropMap has no entry for it, so
	 * the mapping loop in setData doesn't add the same name twice.
	 */
	private void insertDefaultRowForSystemProperty(Map systemPropMap, String systemPropertyName) 
	{
		if(systemPropMap.keySet().contains(systemPropertyName) == false)
		{
			PropertiesTableRow rowData = new PropertiesTableRow();
			rowData.setModulePropertyName(systemPropertyName);
			rowData.setWspProperty(true);
			insertData(rowData);
		}
	}

	/**
	 * Rebuilds all rows in this order: module properties sorted by name, then default
	 * ISModuleInput and ISModuleOutput rows, then mappings whose names are not module properties.
	 * A null moduleProperties becomes empty, but systemPropMap must not be null.
	 */
	public void setData(Properties moduleProperties, Map systemPropMap) {
		
		if(moduleProperties == null)
			moduleProperties = new Properties();

		this.moduleProperties = moduleProperties;
		this.systemPropMap = systemPropMap;

		String inProp = moduleProperties.getProperty(
				"InputConnector", "false");
		String outProp = moduleProperties.getProperty(
				"OutputConnector", "false");

		boolean isInput = false;
		// Scheduling fields are filtered only for a pure input connector, meaning InputConnector
		// is true and OutputConnector is false or absent.
		if (inProp.equalsIgnoreCase("true")
				&& outProp.equalsIgnoreCase("false")) {
			isInput = true;
		}

		propFilter = PropertiesTableModel.createPropertyFilter(isInput);

		rows.clear();
		// The TreeSet sorts the keys, so module rows appear in alphabetical order.
		Iterator itMP = new TreeSet(moduleProperties.keySet()).iterator();
		
		while (itMP.hasNext()) {
			String name = (String) itMP.next();

			if (propFilter.contains(name) || name.equals("is_system_namespacesMap")) {
				continue;
			}

			String value = moduleProperties.getProperty(name);

			PropertiesTableRow rowData = new PropertiesTableRow();
			rowData.setValue(value);
			rowData.setModulePropertyName(name);
			rowData.setWspProperty(false);

			I_WorkflowSystemPropertyMapping mapping = (I_WorkflowSystemPropertyMapping) systemPropMap
					.get(name);
			// A saved mapping overrides the module value and flags, while the row stays non-WSP.
			if (mapping != null) {
				setMapppingValues(rowData,mapping, name);
			}

			insertData(rowData);
		}
		
		this.insertDefaultRowForSystemProperty(systemPropMap, "ISModuleInput");
		this.insertDefaultRowForSystemProperty(systemPropMap, "ISModuleOutput");
		
		// Rows added here follow systemPropMap's own iteration order.
		for (Iterator it = systemPropMap.keySet().iterator(); it.hasNext();) {
			String name = (String) it.next();

			if (propFilter.contains(name) || moduleProperties.containsKey(name)) {
				continue;
			}
			I_WorkflowSystemPropertyMapping mapping = (I_WorkflowSystemPropertyMapping) systemPropMap
					.get(name);

			PropertiesTableRow rowData = new PropertiesTableRow();

			setMapppingValues(rowData, mapping, name);
			rowData.setWspProperty(true);
			
			insertData(rowData);
		}
	}

	/**
	 * Merges the given rows into the table: a row that findRow matches overwrites the existing
	 * row, and any other row is appended.
	 */
	public void setData(ArrayList<PropertiesTableRow> rowDatas) 
	{
		if(rowDatas != null)
		{
			for(PropertiesTableRow rowData : rowDatas)
			{
				int rowIdx = findRow(rowData);
				
				if(rowIdx == -1)
				{
					// add row
					insertData(rowData);
					continue;
				}
				
				updateData(rowIdx, rowData);
			}
		}
	}

	/**
	 * Matches by module property name when the existing row has one, otherwise by variable name,
	 * and the first match wins; existing rows with both names blank never match.
	 */
	private int findRow(PropertiesTableRow thisRowData) {
		
		for(int rowIdx = 0; rowIdx < rows.size(); rowIdx++)
		{
			PropertiesTableRow rowData = rows.get(rowIdx);
			
			if(StringUtil.isSet(rowData.getModulePropertyName()))
			{
				if(rowData.getModulePropertyName().equals(thisRowData.getModulePropertyName()))
					return rowIdx;
			}
			else if(StringUtil.isSet(rowData.getVariableName()))
			{
				if(rowData.getVariableName().equals(thisRowData.getVariableName()))
					return rowIdx;
			}
		}
		
		return -1;
	}

	private void updateData(int rowIdx, PropertiesTableRow thisRowData) 
	{
		
		PropertiesTableRow rowData = rows.get(rowIdx);
		// Copies the field values into the existing row object, so any references to that object
		// stay valid.
		rowData.setFrom(thisRowData);
		
		this.fireTableRowsUpdated(rowIdx, rowIdx);
	}

	public void insertData(PropertiesTableRow rowData) {
		rows.add(rowData);
		fireTableDataChanged();
	}

	/**
	 * Inserts numberNewRows blank rows starting at index row and shifts later rows down.
	 */
	public void insertRow(int row, int numberNewRows) {
		for (int cnt = row; cnt < numberNewRows + row; cnt++) {
			rows.add(cnt, new PropertiesTableRow());
		}
		fireTableRowsInserted(0, row + numberNewRows);
	}

	public void deleteRows(int[] _rows) {

		// Removes from the last index backward so the remaining indices still point at the
		// intended rows; this relies on _rows being sorted in ascending order.
		for (int i = _rows.length - 1; i >= 0; i--) {
			rows.remove(_rows[i]);
		}
		fireTableDataChanged();
	}

	/**
	 * Clears every existing row object, then setData rebuilds the list from the stored properties
	 * and mappings, so reset needs an earlier setData call.
	 */
	public void reset() {

		for (int row = 0; row < this.getRowCount(); row++) {
			PropertiesTableRow rowData = rows.get(row);
			rowData.clear();
		}

		setData(moduleProperties, systemPropMap);
		fireTableDataChanged();
	}

	/**
	 * Copies a mapping into a row. Type P sets the variable source, D sets the data-stream source,
	 * and any other type sets neither. A generated hidden key shows as an empty name, and a set
	 * system property name turns on assignment to that variable.
	 */
	private static void setMapppingValues(PropertiesTableRow tableRow,
			I_WorkflowSystemPropertyMapping mapping, String name) {
		String type = mapping.getType();
		String value = mapping.getValue();
		
		Tracer.debug("type: " + type + " value: " + value + " name: " + name);
		
		if (type.equals("P")) {
			tableRow.setReadFromDataStream(false);
			tableRow.setReadFromVariable(true);
		} else if (type.equals("D")) {
			tableRow.setReadFromDataStream(true);
			tableRow.setReadFromVariable(false);
		} else {
			tableRow.setReadFromDataStream(false);
			tableRow.setReadFromVariable(false);
		}
		tableRow.setValue(value);

		if(name.startsWith(WSP_DEFAULT_NAME))
			tableRow.setModulePropertyName(""); // hide internal name
		else
			tableRow.setModulePropertyName(name);

		if (mapping.isSystemPropertySet()) {
			tableRow.setAssignToVariable(true);
			tableRow.setVariableName(mapping.getSystemPropertyName());
		} else {
			tableRow.setAssignToVariable(false);
			tableRow.setVariableName("");
		}
		
		if (mapping.isRemoveVariable()) {
			tableRow.setRemove(true);
        } else {
        	tableRow.setRemove(false);
        }
		

	}

	/**
	 * SCHEDULER and the module metadata keys are always filtered; the scheduling fields from WEEK
	 * to END_DATE are filtered only for an input connector.
	 */
	public static List<String> createPropertyFilter(boolean isInputConnector) {
		List<String> filter = new ArrayList<String>();

		filter.add("SCHEDULER");

		if (isInputConnector) {
			filter.add("WEEK");
			filter.add("MONTH");
			filter.add("DAY");
			filter.add("START_TIME");
			filter.add("SUB_JOB");
			filter.add("ALL");
			filter.add("END_TIME_POINT");
			filter.add("MINUTE");
			filter.add("SECOND");
			filter.add("START_DATE");
			filter.add("END_DATE");
		}

		filter.add("module_name");
		filter.add("module_plugin_group");
		filter.add("module_plugin_name");
		filter.add("module_input_message_type");
		filter.add("module_output_message_type");
		filter.add("module_comment");
		filter.add("InputConnector");
		filter.add("OutputConnector");
		filter.add("IsActive");
		filter.add("ListenerConnector");
		filter.add("RetryNumber");
		filter.add("RetryInterval");
		filter.add("TimeoutInterval");
		filter.add("data.ruleFile");
		filter.add("data.ruleFile.name");
		filter.add("is_system_namespacesMap");
		filter.add("namespacesMap");
		return filter;
	}
	
	/**
	 * Built-in variable names whose rows can't be marked for removal.
	 */
	private static Set<String> getDefaultVariable()
	{
		Set<String> defaultProperties = new HashSet<String>();
		defaultProperties.add("ISProcessId");
		defaultProperties.add("ISGlobalProcessId");
		defaultProperties.add("ISWorkflowName");
		defaultProperties.add("ISModuleName");
		defaultProperties.add("ISModuleId");
		defaultProperties.add("ISCurrentTime");
		defaultProperties.add("ISUserName");
		defaultProperties.add("ISErrorString");
		defaultProperties.add("ISErrorModuleName");
		defaultProperties.add("ISErrorModuleId");
		
		return defaultProperties;
	}
}

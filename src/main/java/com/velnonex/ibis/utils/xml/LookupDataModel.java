/*
 * Holds the lookup configuration as an in-memory dom4j document and keeps it in step with an
 * IBISPropertyHandler. load takes the document from the "LookupSettings" property, or builds an
 * empty Lookup skeleton with Tasks and MappingTables, and the editing methods then change tasks,
 * mapping tables, selected columns and DB connection parameters directly in that document.
 * updateProperties writes the document back as "LookupSettings". It also copies each DB table's
 * URL, driver, user and password into index-prefixed properties, plus an alias map from index to
 * table name. DB parameter reads prefer those indexed properties over the document, so the alias
 * index links the two stores.
 */
package com.velnonex.ibis.utils.xml;

import com.velnonex.ibis.configuration.utils.xpath.XPathSelectorPane;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;

public class LookupDataModel
{
	static IBISTracer Tracer = IBISTracer.getTracer(LookupDataModel.class);
	
	/**
	 * Name of the comment attribute, which is kept on the Table element itself rather than as a
	 * child element.
	 */
	public static final String PARAM_COMMENT = "comment";
	
	/**
	 * DB parameters are stored as child elements of a DB Table with these names, and as properties
	 * named "<index>.<name>"; updateProperties writes only the URL, driver, user and password ones
	 * to properties.
	 */
	public static final String DB_PARAM_URL = "dbURL";
	public static final String DB_PARAM_DRIVER = "driverClass";
	public static final String DB_PARAM_USER = "user";
	public static final String DB_PARAM_PASSWD = "Password";
	public static final String DB_PARAM_TRIM = "trimOutputValue";
	public static final String DB_PARAM_ENCODING = "encoding";
	public static final String DB_PARAM_POOL = "connectionPooling";
	public static final String DB_PARAM_POOL_SETTINGS = "connectionPoolingSettings";
	public static final String DB_PARAM_PRESETS = "presets";
	public static final String DB_PARAM_TABLE = "SelectedDBTable";
	
	/**
	 * Name of the MapProperty whose keys are index strings ("0", "1", ...) and whose values are DB
	 * table names; it ties the "<index>.<param>" properties to a table.
	 */
	private static final String DB_CONNECTION_ALIAS = "db.connection.alias";
	
	/** marks a DB table's password that is saved ciphered */
	private static final String ATTR_ENCRYPTED = "encrypted";
	
	/**
	 * Values of a Table element's type attribute; a name is looked up together with its type, so a
	 * DB table and an XML table may share a name.
	 */
	public static final String TYPE_DB = "DB";
	public static final String TYPE_XML = "XML";
	
	/**
	 * Root Lookup with Tasks and MappingTables children, plus an optional SourcePath; most methods
	 * assume this layout exists.
	 */
	private Document model = null;
	private IBISPropertyHandler propertyHandler = null;
	/**
	 * State held for callers; of these three, only currentTask is written inside this class, by
	 * setTask.
	 */
	private XPathSelectorPane sourceDocumentPane = null;
	private String currentMappingTable = null;
	private String currentTask = null;
	
	/**
	 * Leaves propertyHandler null, so load must run before any method that reads or writes
	 * properties.
	 */
	public LookupDataModel()
    {
		initData();
    }
	
	public LookupDataModel(IBISPropertyHandler pHandler) throws VelnonexException
    {
	    load(pHandler);
    }
	
	/**
	 * Replaces the current document; an IBISProperty of another type is read as a compressed
	 * string and inflated by XmlUtil.
	 */
	public void load(IBISPropertyHandler pHandler) throws VelnonexException
	{
		if ( pHandler == null )
		{
			throw new VelnonexException("Can not init lookup configuration panel! Configuration properties not found!");
		}
		
		propertyHandler = pHandler;
		
		IBISProperty property = propertyHandler.get("LookupSettings");
		
		if ( property != null )
		{
			if (property instanceof XMLDocumentProperty)
			{
				model = ((XMLDocumentProperty) property).documentValue(); 
			}
			else
			{
				model = XmlUtil.decompressXML(property.getStringValue());
			}
		}
		else
		{
			initData();
		}
	}
	
	public XPathSelectorPane getSourceDocumentPane()
	{
		return sourceDocumentPane;
	}

	public void setSourceDocumentPane(XPathSelectorPane source)
	{
		sourceDocumentPane = source;
	}

	public String getCurrentMappingTableName()
	{
		return currentMappingTable;
	}
	
	public void setCurrentMappingTableName(String name)
	{
		currentMappingTable = name;
	}
	
	public String getCurrentTask()
	{
		return currentTask;
	}
	
	public void setCurrentTask(String name)
	{
		currentTask = name;
	}
	
	/**
	 * Swaps the named task with its previous sibling; a missing task or the first task is left as
	 * is. For [A, B, C], moving C gives [A, C, B].
	 */
	public void moveTaskUp(String taskName)
	{
		Element tasksElement = (Element)model.selectSingleNode("/Lookup/Tasks");
		
		if ( tasksElement == null )
		{
			return;
		}
		
		List<Element> list = tasksElement.elements();
		
		Element taskElement = (Element)tasksElement.selectSingleNode("Task[@name='" + taskName + "']");
		
		if ( taskElement != null && list.indexOf(taskElement) > 0 )
		{
			int pos = list.indexOf(taskElement);
			
			if ( pos > 0 )
			{
				tasksElement.remove(taskElement);
				// The list was taken before the removal, so pos - 1 is counted in the old order
				// and the task lands just before its former predecessor.
				list.add(pos - 1, taskElement);
			}
		}
	}
	
	/**
	 * Swaps the named task with its next sibling; the last task or a missing one is left alone.
	 */
	public void moveTaskDown(String taskName)
	{
		Element tasksElement = (Element)model.selectSingleNode("/Lookup/Tasks");
		
		if ( tasksElement == null )
		{
			return;
		}
		
		List<Element> list = tasksElement.elements();
		
		Element task = (Element)tasksElement.selectSingleNode("Task[@name='" + taskName + "']");
		
		if ( task != null && list.indexOf(task) != list.size() - 1 )
		{
			int pos = list.indexOf(task);
			
			if ( pos > -1 && pos != list.size() - 1 )
			{
				tasksElement.remove(task);
				// Because the list still holds the task, pos + 2 points past the former next
				// sibling: for [A, B, C], moving A inserts it before C, giving [B, A, C].
				list.add(pos + 2, task);
			}
		}
	}
	
	/**
	 * Returns the name attribute of every child of Tasks in document order; a child without one
	 * adds null.
	 */
	public Vector<String> getTaskList()
	{
		Vector<String> tasks = new Vector<String>();
		
		List<?> list = model.selectNodes("/Lookup/Tasks/*");
		
		Iterator<?> it = list.iterator();
		while (it.hasNext())
		{
			Element task = (Element)it.next();
			
			String tName = task.attributeValue("name");
			
			tasks.add(tName);
		}
		
		return tasks;
	}
	
	/**
	 * Builds a new handler with one property per child element of the DB table, keyed by the bare
	 * element name; an unknown table yields an empty handler.
	 */
	public IBISPropertyHandler getDBConnection(String mappingTableName)
	{
		IBISPropertyHandler pHandler = new IBISPropertyHandler();
		
		Element configElement = getDBConnectionConfig(mappingTableName);
		
		if ( configElement == null )
		{
			return pHandler;
		}
		
		// Gives -1 when the alias map has no entry for the table, so the "-1.<name>" keys checked
		// below normally do not match.
		int idx = getDBConnectionAliasIdx(mappingTableName);
		
		List<Element> configChildElements = configElement.elements();
		
		for (Element configChild : configChildElements)
        {
			String name = configChild.getName();
            // Columns holds the selected column list, not a connection parameter.
            if ( !StringUtil.isSet(name) || name.equals("Columns") )
            {
            	continue;
            }
            String propertyValue = getDBParamText(configChild);
           
            String key = idx + "." + name;
            
            // An indexed property written by updateProperties wins over the document text.
            if ( propertyHandler.containsProperty(key) )
            {
            	propertyValue = propertyHandler.getProperty(key);
            }
            
            pHandler.setProperty(name, propertyValue);
        }
		
		return pHandler;
	}
	
	/**
	 * @return index of the given mappingTable, if table not found, return -1
	 */
	private int getDBConnectionAliasIdx(String mappingTableName)
	{
		// Scans the alias map and returns the numeric key of the first entry whose value equals
		// the table name.
		if ( propertyHandler.containsProperty(DB_CONNECTION_ALIAS) )
		{
		
			Map<String, String> aliasMap = ((MapProperty)propertyHandler.get(DB_CONNECTION_ALIAS)).toMap();
			
			Set<Map.Entry<String, String>> entries = aliasMap.entrySet();
			
			for (Map.Entry<String, String> entry : entries)
            {
				if ( entry.getValue().equals(mappingTableName) )
	            {
					// Keys are written as plain integers by updateProperties, so parsing them back
					// gives the index.
					return Integer.valueOf(entry.getKey());
	            }
            }
		}
		
		return -1;
	}
	
	public Element getDBConnectionConfig(String mappingTableName)
	{
		// Returns the Table element matching both the name and the DB type, or null.
		return (Element) model.selectSingleNode("/Lookup/MappingTables/Table[@name='" + mappingTableName + "' and @type='" + TYPE_DB + "']");
	}
	
	public String getDBConnectionParam(String mappingTableName, String paramName)
	{
		String value = null;
		
		Element mt = (Element) model.selectSingleNode("/Lookup/MappingTables/Table[@name='" + mappingTableName + "' and @type='" + TYPE_DB + "']");
		
		if ( mt != null )
		{
			// Names with the "pool." prefix live as Property entries under
			// connectionPoolingSettings, not as child elements.
			if ( !paramName.startsWith("pool.") )
			{
				Element param =  mt.element(paramName);
				
				if ( param != null )
				{
					String key;
					
					int idx = getDBConnectionAliasIdx(mappingTableName);
		            
		            key = idx + "." + paramName;
		            
		            // As in getDBConnection, the indexed property shadows the document; after
		            // setDBConnectionParam, updateProperties brings the two back into line.
		            if ( propertyHandler.containsProperty(key) )
		            {
		            	value = propertyHandler.getProperty(key);
		            }
		            else
		            {
		            	value = getDBParamText(param);
		            }
				}
			}
			else
			{
				value = getDBPoolParam(mt, paramName);
			}
		}
		
		return value;
	}
	
	/**
	 * Creates the DB table on first use, then routes the value by name: comment goes to an
	 * attribute, "pool." names go to the pool settings, and any other name goes to a child element
	 * created if absent.
	 */
	public void setDBConnectionParam(String mappingTableName, String paramName, String paramValue)
	{
		Element mt = (Element) model.selectSingleNode("/Lookup/MappingTables/Table[@name='" + mappingTableName + "' and @type='" + TYPE_DB + "']");
		
		if ( mt == null )
		{
			mt = createDBMappingTable(mappingTableName);
		}
		
		if ( paramName.equals(PARAM_COMMENT) )
		{
			mt.addAttribute(PARAM_COMMENT, paramValue);
		}
		else if ( !paramName.startsWith("pool.") )
		{
			Element param = mt.element(paramName);
			
			if ( param == null )
			{
				// The element name is taken straight from paramName, so it must be a valid XML
				// name.
				param = DocumentHelper.createElement(paramName);
				
				mt.add(param);
			}
			
			// A password is saved ciphered and marked, as DB tables save it.
			if ( paramName.equals(DB_PARAM_PASSWD) )
			{
				param.addAttribute(ATTR_ENCRYPTED, Boolean.TRUE.toString());
				param.setText(PropertyHelper.cipherPassword(paramValue));
			}
			else
			{
				param.setText(paramValue);
			}
			
			// Turning pooling off with the exact text "false" drops all stored pool settings, so
			// re-enabling starts from none.
			if ( paramName.equals(DB_PARAM_POOL) && paramValue.equals("false") )
			{
				//remove pool configuration
				
				Element cpp =  mt.element(DB_PARAM_POOL_SETTINGS);
				
				if ( cpp != null )
				{
					mt.remove(cpp);
				}
			}
		}
		else
		{
			setDBPoolParam(mt, paramName, paramValue);
		}
	}
	
	/**
	 * The text of a DB table's parameter; a password saved ciphered is deciphered, one saved in
	 * plain text is read as it is.
	 */
	private static String getDBParamText(Element param)
	{
		// A missing attribute parses as false, so a value without the flag is returned unchanged.
		if ( Boolean.parseBoolean(param.attributeValue(ATTR_ENCRYPTED)) )
		{
			return PropertyHelper.decipherPassword(param.getText());
		}
		return param.getText();
	}
	
	/**
	 * Returns the text of the Property with the given full name, prefix included, or null if the
	 * table, the settings element or the entry is missing.
	 */
	private String getDBPoolParam(Element mappingTable, String paramName)
	{
		String value = null;
		
		if ( mappingTable != null )
		{
			Element cpp =  mappingTable.element(DB_PARAM_POOL_SETTINGS);
			
			if ( cpp != null )
			{
				Element property = (Element) cpp.selectSingleNode("./Property[@name='" + paramName + "']");
				
				if ( property != null )
				{
					value = property.getText();
				}
			}
		}
		
		return value;
	}
	
	/**
	 * Creates connectionPoolingSettings on demand and updates or appends a single Property, so
	 * each name appears at most once.
	 */
	private void setDBPoolParam(Element mappingTable, String paramName, String paramValue)
	{
		if ( mappingTable != null )
		{
			Element cpp =  mappingTable.element(DB_PARAM_POOL_SETTINGS);
			
			if ( cpp == null )
			{
				cpp =  DocumentHelper.createElement(DB_PARAM_POOL_SETTINGS);
				
				mappingTable.add(cpp);
			}
			
			Element property = (Element) cpp.selectSingleNode("./Property[@name='" + paramName + "']");
			
			if ( property != null )
			{
				property.setText(paramValue);
			}
			else
			{
				property = DocumentHelper.createElement("Property");
				property.addAttribute("name", paramName);
				property.setText(paramValue);
				cpp.add(property);
			}
		}
	}
	
	/**
	 * Replaces the table's Columns list with one Name element per entry; nothing happens if no
	 * table matches the name and type.
	 */
	public void setSelectedColumns(String mappingTableName, String tableType, List<String> columnNames)
	{
		Element mt = (Element) model.selectSingleNode("/Lookup/MappingTables/Table[@name='" + mappingTableName + "' and @type='" + tableType + "']");
		
		if ( mt != null )
		{
			Element columns = mt.element("Columns");
			
			if ( columns != null )
			{
				mt.remove(columns);
			}
			
			columns = DocumentHelper.createElement("Columns");
			
			for ( int i=0; i<columnNames.size(); i++ )
			{
				Element name = DocumentHelper.createElement("Name");
				Object cn = columnNames.get(i);
				
				// Besides plain strings, an entry may be an ArrayList whose first item is the
				// column name and second a remark stored as the Remark attribute; entries of other
				// types are skipped.
				if(cn instanceof java.util.ArrayList<?>){
					name.setText(((java.util.ArrayList<String>)cn).get(0));
					name.addAttribute("Remark", ((java.util.ArrayList<String>)cn).get(1));
					columns.add(name);
				}
				else if (cn instanceof String){
					name.setText((String) cn);
					columns.add(name);
				}
			}
			
			// The new Columns element is appended after any other children of the table.
			mt.add(columns);
		}
	}
	
	/**
	 * Returns the live Name elements under Columns in a new list, so editing an element changes
	 * the document; an unknown table or no Columns gives an empty list.
	 */
	public List<Element> getSelectedColumns(String mappingTableName, String tableType)
	{
		List<Element> list = new ArrayList<Element>();
		
		String Xpath = "/Lookup/MappingTables/Table[@name='" + mappingTableName + "' and @type='" + tableType + "']";
		
		Element mt = (Element) model.selectSingleNode(Xpath);
		
		if ( mt != null )
		{
			Element columns = mt.element("Columns");
			
			if ( columns != null )
			{				
				List<Element> names =  columns.elements();
				
				for (int i=0; i<names.size(); i++)
                {
					list.add(names.get(i));
                }	
			}
		}
		
		return list;
	}
	
	/**
	 * Same lookup and result as getSelectedColumns.
	 */
	public List<Element> getSelectedXMLColumns(String mappingTableName, String tableType)
	{
		List<Element> list = new ArrayList<Element>();
		
		Element mt = (Element) model.selectSingleNode("/Lookup/MappingTables/Table[@name='" + mappingTableName + "' and @type='" + tableType + "']");
		
		if ( mt != null )
		{
			Element columns = mt.element("Columns");
			
			if ( columns != null )
			{				
				List<Element> names =  columns.elements();
				
				for (int i=0; i<names.size(); i++)
                {
					list.add(names.get(i));
                }	
			}
		}
		
		return list;
	}
	
	/**
	 * Returns the existing XML table, updating its comment when one is given, or creates and
	 * appends a new one; a null comment leaves any stored comment untouched.
	 */
	public Element addXMLMappingTable(String mappingTableName, String comment)
	{
		Element mt = (Element) model.selectSingleNode("/Lookup/MappingTables/Table[@name='" + mappingTableName + "' and @type='" + TYPE_XML + "']");
		
		if ( mt != null )
		{
			if ( comment != null )
			{
				mt.addAttribute(PARAM_COMMENT, comment);
			}
			
			return mt;
		}
		
		// Relies on MappingTables existing, as built by initData or the loaded document.
		Element lmt = (Element) model.selectSingleNode("/Lookup/MappingTables");
		
		Element table = DocumentHelper.createElement("Table");
		
		table.addAttribute("name", mappingTableName);
		table.addAttribute("type", TYPE_XML);
		
		if ( comment != null )
		{
			table.addAttribute(PARAM_COMMENT, comment);
		}
		
		lmt.add(table);
		
		return table;
	}
	
	/**
	 * Used only after a lookup found no DB table; it starts with an empty comment attribute.
	 */
	private Element createDBMappingTable(String mappingTableName)
	{
		Element mt = (Element) model.selectSingleNode("/Lookup/MappingTables");
		
		Element table = DocumentHelper.createElement("Table");
		
		table.addAttribute("name", mappingTableName);
		table.addAttribute("type", TYPE_DB);
		table.addAttribute(PARAM_COMMENT, "");
		
		mt.add(table);
		
		return table;
	}
	
	public Element getTask(String taskName)
	{
		return (Element) model.selectSingleNode("/Lookup/Tasks/Task[@name='" + taskName + "']");
	}
	
	public String deleteTask(String taskName)
	{
		Element task = getTask(taskName);
		String task2Select = null;
		
		if ( task != null )
		{
			Element parent = task.getParent();
			
			List<Element> taskList = parent.elements();
			int index = taskList.indexOf(task);
			
			// Removing through the element list also removes the task from the document; the name
			// returned is the one now at the same index, or the new last task. For [A, B, C],
			// deleting B gives C, deleting C gives B, and deleting the only task gives null.
			taskList.remove(index);
			
			//try to select next task based on index 
			if ( taskList.size() > index )
			{
				Element taskEl = taskList.get(index);
				task2Select = taskEl.attributeValue("name");
			}
			else if ( taskList.size() == index && taskList.size() != 0 )
			{
				Element taskEl = taskList.get(index-1);
				task2Select = taskEl.attributeValue("name");
			}
			else if ( taskList.size() < index && taskList.size() != 0 )
			{
				Element taskEl = taskList.get(taskList.size()-1);
				task2Select = taskEl.attributeValue("name");
			}
		}
		
		return task2Select;
	}
	
	/**
	 * The lookup ignores type, so when a DB and an XML table share a name, only the first in
	 * document order is removed.
	 */
	public void deleteTable(String tableName)
	{
		Element table = getMappingTable(tableName);
		
		if ( table != null )
		{
			table.getParent().remove(table);
		}
	}
	
	/**
	 * Creates the task if needed, rebuilds its Model columns from the given tables, and prunes its
	 * Config actions to match; the task then becomes the current one.
	 */
	public void setTask(String taskName, List<String> tables)
	{
		Element task = getTask(taskName);
		
		if ( task == null )
		{
			// New tasks start active, case-insensitive and with AND logic.
			task = DocumentHelper.createElement("Task");
			task.addAttribute("name", taskName);
			task.addAttribute("active", "true");
			task.addAttribute("case", "false");
			task.addAttribute("logic", "AND");
			
			Element tasks = (Element) model.selectSingleNode("/Lookup/Tasks");
			
			tasks.add(task);
		}

		//Create model data part
		Element modelElement = task.element("Model");
		
		if ( modelElement != null )
		{
			//clear old data in model
			modelElement.elements().clear();
		}
		else
		{
			modelElement = DocumentHelper.createElement("Model");
			
			task.add(modelElement);
		}
		
		// Column order is always "#", Xpath, Action, one column per table in list order, then
		// Default; getTaskTablesList reads back only the table ones.
		Element tmp = DocumentHelper.createElement("Column");
		tmp.addAttribute("name", "#");
		modelElement.add(tmp);
		
		//add column for SourceDoc path
		tmp = DocumentHelper.createElement("Column");
		tmp.addAttribute("name", "Xpath");
		modelElement.add(tmp);
		
		//add column for Action
		tmp = DocumentHelper.createElement("Column");
		tmp.addAttribute("name", "Action");
		modelElement.add(tmp);
		
		//add columns for table
		for ( int i=0; i<tables.size(); i++ )
		{
			// Only these columns carry type="table", which lets them be told apart from the fixed
			// ones.
			String tblName = tables.get(i);
			
			tmp = DocumentHelper.createElement("Column");
			tmp.addAttribute("name", tblName);
			tmp.addAttribute("type", "table");
			
			modelElement.add(tmp);
		}
		
		//add column for Default
		tmp = DocumentHelper.createElement("Column");
		tmp.addAttribute("name", "Default");
		modelElement.add(tmp);
		
		Element config = task.element("Config");
		
		/*
		 * Cleanup config data: rebuild each action so that it only keeps
		 * the XPath, the entries of the given tables and the default value
		 */
		if ( config == null )
		{
			config = DocumentHelper.createElement("Config");
			
			task.add(config);
		}
		else
		{
			// Each action is rebuilt from its XPath, its Default and the Table entries of tables
			// still listed. For tables [T1, T3], an action holding T1, T2 and T3 keeps T1 at pos 1
			// and T3 at pos 2.
			List<Element> actions = config.elements();
			
			for ( int i=0; i<actions.size(); i++ )
			{
				Element action = actions.get(i);
				
				String xpath = "";
				String defaultText = null;
				
				if ( action.element("XPath") != null )
					xpath = action.element("XPath").getTextTrim();
				
				if ( action.element("Default") != null )
					defaultText = action.element("Default").getTextTrim();
				
				// Maps table name to {col, fixed}; if an action names the same table twice, the
				// later entry wins.
				HashMap<String, String[]> map = new HashMap<String, String[]>();
				
				List<Element> tableCols = action.elements("Table");
				
				for ( int j=0; j<tableCols.size(); j++ )
				{
					Element tableEl = tableCols.get(j);
					
					String name = tableEl.attributeValue("name", "");
					String[] cols = new String[2];
					cols[0] = tableEl.attributeValue("col", "");
					cols[1] = tableEl.attributeValue("fixed", "");
					
					map.put(name, cols);
				}
				
				//clear all entries
				action.elements().clear();
				
				//rebuild
				Element xpathEl = DocumentHelper.createElement("XPath");
				xpathEl.addText(xpath);
				action.add(xpathEl);
				
				// Positions are renumbered from 1 in the order of the tables argument; a listed
				// table that had no entry gets none.
				int counter = 1;
				
				for ( int j=0; j<tables.size(); j++ )
				{
					String tblName = tables.get(j);
					
					if ( map.containsKey(tblName) )
					{
						Element table = DocumentHelper.createElement("Table");
						table.addAttribute("pos", "" + counter);
						table.addAttribute("name", tblName);
						table.addAttribute("col", map.get(tblName)[0]);
						table.addAttribute("fixed", map.get(tblName)[1]);
						action.add(table);
						
						counter++;
					}
				}
				
				// A blank or missing default is dropped instead of being written as an empty
				// element.
				if ( defaultText != null && !defaultText.trim().equals("") )
				{
					Element defaultEl = DocumentHelper.createElement("Default");
					defaultEl.addText(defaultText);
					action.add(defaultEl);
				}
			}
		}
		
		setCurrentTask(taskName);
	}
	
	/**
	 * Matches on name alone, returning the first table of either type.
	 */
	public Element getMappingTable(String mappingTableName)
	{
		return (Element) model.selectSingleNode("/Lookup/MappingTables/Table[@name='" + mappingTableName + "']");
	}
	
	/**
	 * Returns the table names in model column order, or an empty list for an unknown task.
	 */
	public Vector<String> getTaskTablesList(String taskName)
	{
		Vector<String> tblList = new Vector<String>();
		
		Element taskEl = getTask(taskName);
		
		if ( taskEl != null )
		{
			List<?> list = taskEl.selectNodes("./Model/Column[@type='table']");
			
			for ( int i=0; i<list.size(); i++ )
			{
				Element column = (Element) list.get(i);
				
				String name = column.attributeValue("name");
				
				tblList.add(name);
			}
		}
		
		return tblList;
	}
	
	/**
	 * Pretty-prints the document in its own encoding (UTF-8 if none is declared) and parses the
	 * text back, so the stored property holds a separate document rather than this model.
	 */
	public void updateProperties()
	{
		String data = "";
		
		OutputFormat outputFormat = OutputFormat.createPrettyPrint();
		String encoding = model.getXMLEncoding() == null ? "UTF-8" : model.getXMLEncoding();
		outputFormat.setEncoding(encoding);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		
		try
		{
			XmlUtil.documentToOutputStream(model, outputStream, outputFormat);
			
			data = outputStream.toString(encoding);
		}
		catch (Exception e)
		{
		}
		
		XMLDocumentProperty property = null;
		
		if ( data != null )
		{
			property = new XMLDocumentProperty("LookupSettings", XmlUtil.parseTextAsDocument(data));
		}
		else
		{
			property = new XMLDocumentProperty("LookupSettings", model);
		}
		
		propertyHandler.setProperty(property);
		
		// Stores whether any task has a non-blank parentXPath.
		if ( isParentXpathUsed() )
		{
			propertyHandler.setProperty("parentXPathUsed", true);
		}
		else
		{
			propertyHandler.setProperty("parentXPathUsed", false);
		}
		
		//remove all db related parameters
		propertyHandler.removeProperty(DB_CONNECTION_ALIAS);
		
		// Removes indexed DB properties from index 0 upward until no URL is found at an index.
		// Because the alias map is gone too, the reads below come from the document, not from the
		// old properties.
		int counter = 0;
		String propName;
		
		while ( true )
		{
			propName = counter + "." + DB_PARAM_URL;
			
			if ( propertyHandler.getProperty(propName) == null ) break;
			
			propertyHandler.removeProperty(propName);
			
			propName = counter + "." + DB_PARAM_DRIVER;
			propertyHandler.removeProperty(propName);
			
			propName = counter + "." + DB_PARAM_USER;
			propertyHandler.removeProperty(propName);
			
			propName = counter + "." + DB_PARAM_PASSWD;
			propertyHandler.removeProperty(propName);
			
			counter++;
		}
		
		// Indexes follow the document order of DB tables, so deleting or adding a table can
		// renumber the others.
		List<String> names = getMappingTableNames(TYPE_DB);
		
		MapProperty mp = new MapProperty(DB_CONNECTION_ALIAS);
		
		for ( int i=0; i<names.size(); i++ )
		{
			String tbName = names.get(i);
			
			//set alias (index)
			mp.setProperty(PropertyHelper.createProperty("" + i, tbName));
			
			// Each read goes through getDBConnectionParam, which deciphers the password element.
			String url = getDBConnectionParam(tbName, DB_PARAM_URL);
			propertyHandler.setProperty(i + "." + DB_PARAM_URL, url);
			
			String driver = getDBConnectionParam(tbName, DB_PARAM_DRIVER);
			propertyHandler.setProperty(i + "." + DB_PARAM_DRIVER, driver);
			
			String user = getDBConnectionParam(tbName, DB_PARAM_USER);
			propertyHandler.setProperty(i + "." + DB_PARAM_USER, user);
			
			String passwd = getDBConnectionParam(tbName, DB_PARAM_PASSWD);
			// The password is stored as a PasswordProperty, not as a plain string property.
			propertyHandler.setProperty(new PasswordProperty(i + "." + DB_PARAM_PASSWD, passwd));
		}
		
		// With no DB table, no alias property is written, and getDBConnectionAliasIdx then returns
		// -1.
		if ( names.size() > 0 )
		{
			//write alias properties only if db mapping exists
			propertyHandler.setProperty(mp);
		}
		
	}
	
	/**
	 * Persists through the handler only after the document and the DB properties have been
	 * rewritten.
	 */
	public void updatePropertiesAndSave() {
		updateProperties();
		propertyHandler.save();
	}
	
	public IBISPropertyHandler getProperties()
	{
		return propertyHandler;
	}
	
	/**
	 * True as soon as one Task has a parentXPath attribute that is not blank after trimming; false
	 * for a null model.
	 */
	public boolean isParentXpathUsed()
	{
		boolean isUsed = false;
		
		if ( model != null )
		{
			List<?> tasks = model.selectNodes("/Lookup/Tasks/Task");
			
			for ( int i=0; i<tasks.size(); i++ )
			{
				Element task = (Element) tasks.get(i);
				
				if ( !task.attributeValue("parentXPath", "").trim().equals("") )
				{
					isUsed = true;
					
					break;
				}
			}
		}
		
		return isUsed;
	}
	
	/**
	 * Lists tasks with a blank or missing parentXPath as quoted names, e.g. "'A', 'B'"; the
	 * trailing ", " is cut off, and null is returned when there are none.
	 */
	public String getUnsetParentXpathTasks()
	{
		if ( model != null )
		{
			StringBuilder ts = new StringBuilder();
			
			List<?> tasks = model.selectNodes("/Lookup/Tasks/Task");
			
			for ( int i=0; i<tasks.size(); i++ )
			{
				Element task = (Element) tasks.get(i);
				
				if ( task.attributeValue("parentXPath", "").trim().equals("") )
				{
					ts.append("'" + task.attributeValue("name") + "', ");
				}
			}
			
			if ( ts.length() > 0 )
				return ts.toString().substring(0, ts.length()-2);
		}
		
		return null;
	}
	
	/**
	 * Builds the empty skeleton that setTask, addXMLMappingTable and createDBMappingTable expect
	 * to find.
	 */
	private void initData()
	{
		model = DocumentHelper.createDocument(DocumentHelper.createElement("Lookup"));
		
		model.getRootElement().add(DocumentHelper.createElement("Tasks"));
		model.getRootElement().add(DocumentHelper.createElement("MappingTables"));
	}
	
	public List<String> getMappingTableNames()
	{
		return getMappingTableNames(null);
	}
	
	/**
	 * A null type returns every table name; otherwise only names whose type attribute equals it
	 * exactly, in document order.
	 */
	public List<String> getMappingTableNames(String type)
	{
		List<String> list = new ArrayList<String>();
		
		List<?> tables = model.selectNodes("/Lookup/MappingTables/*");
		
		for ( int i=0; i<tables.size(); i++ )
		{
			Element table = (Element) tables.get(i);
			
			String _type = table.attributeValue("type");
			
			if ( type != null )
			{
				if ( _type.equals(type) )
				{
					list.add(table.attributeValue("name"));
				}
			}
			else
			{
				list.add(table.attributeValue("name"));
			}
			
		}
		
		return list;
	}
	
	/**
	 * Logs the whole document as one XML string at debug level.
	 */
	public void print()
	{
		Tracer.debug("dm: " + model.getRootElement().asXML());
	}
	
	/**
	 * Returns the trimmed SourcePath text, or null when the element is absent.
	 */
	public String getSourcePath()
	{
		String path = null;
		
		Element pathEl = (Element) model.selectSingleNode("/Lookup/SourcePath");
		
		if ( pathEl != null )
		{
			path = pathEl.getTextTrim();
		}
		
		return path;
	}
	
	/**
	 * Creates SourcePath as the last child of the root on first use and then overwrites its text.
	 */
	public void setSourcePath(String path)
	{
		Element pathEl = (Element) model.selectSingleNode("/Lookup/SourcePath");
		
		if ( pathEl != null )
		{
			pathEl.setText(path);
		}
		else
		{
			pathEl = DocumentHelper.createElement("SourcePath");
			
			model.getRootElement().add(pathEl);
			
			pathEl.setText(path);
		}
	}
}

/*
 * Replaces the text of selected nodes in an XML input message with values from lookup tables, then
 * writes the changed document to the first output stream. execute buffers optional system
 * properties, then makeVersionCheck reads the property message and rewrites an older LookupConfig
 * layout into flat task properties. parseProperties turns those properties into instance state:
 * numbered tasks, compressed table contents, XPath namespaces, failFast and the handler itself.
 * convert runs the tasks in numeric order. A task either uses a compressed XML table carried in
 * the properties, or builds SQL select queries that DBConnector runs, whose result an XSLT turns
 * into the same Table/Row form before changeNodeValues applies it.
 */
package com.velnonex.ibis.plugins.lookup;

import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.db.DBConnector;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.plugins.xslt.IBISXMLXMLConverter;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.xml.LookupDeploymentUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * convert and the database helpers read the fields that parseProperties fills, so they must run
 * after it within the same execute call.
 */
public class IBISLookupConverter implements I_IBIS_SC_PluginInterface {

	/**
	 * key for databases table name property
	 */
	public static final String PROPERTY_KEY_DB_SQL_TABLE = "SQL_Table";

	/**
	 * key for databases column in property
	 */
	public static final String PROPERTY_KEY_DB_SQL_COLUMN_IN = "SQL_ColIn";

	/**
	 * key for databases column out property
	 */
	public static final String PROPERTY_KEY_DB_SQL_COLUMN_OUT = "SQL_ColOut";
	
	
	/** Logger for this class */
	private final static IBISTracer Tracer =
	  IBISTracer.getTracer(IBISLookupConverter.class);
	
    /**
     * Ends with a separator, so plain file names can be appended directly; XML tables named in old
     * configurations are loaded from here, and testConnection writes into its tmp subdirectory.
     */
    private static final String TABLE_PATH;
    private static final String DBCONFIG_PATH;

    static {
		  TABLE_PATH = IBISController.getIBISRootDirectory()
			+ File.separator
			+ "conf"
			+ File.separator
			+ "tables"
			+ File.separator;
		  // TABLE_PATH already ends with a separator and another is appended, so the path holds
		  // two in a row before DB_Config; DB config files named in old configurations are loaded
		  // from here.
		  DBCONFIG_PATH = TABLE_PATH+File.separator+"DB_Config"+File.separator;
    }
	
	/**
	 * parseProperties stores one slot, "xmlTasks", mapping task keys such as "task3" to Properties
	 * with xpath, config-name, active, case-sensitive and invert. convert throws when neither
	 * "xmlTasks" nor "dbTasks" is present.
	 */
	public final HashMap<String, HashMap<String, Properties>> configProperties = new HashMap<String, HashMap<String, Properties>>();
	/**
	 * Maps a config name such as "XML: codes.xml" or "DB: orders.xml" to its compressed content.
	 * Entries are only ever added, so names from earlier calls on the same instance stay in the
	 * map.
	 */
	public final HashMap<String, String> configData = new HashMap<String, String>();
	
	/**
	 * flag is true if missing nodes or values should raise an exception
	 */
	private boolean failFast = false;

	private  boolean _convertEmpty2NULL = false;
	
	/**
	 * namespaces used for source xpath
	 */
	private Map<String, String> xpathNamespaces = null;

	/**
	 * Set only when makeVersionCheck converted an old LookupConfig document; otherwise it stays
	 * null.
	 */
	private IBISPropertyHandler newPropertiesHandler = null;
	
  /**
   * An internal representation of the system properties as byte-Array.
   *
   * Can be null, if no system properties were set yet.
   */
  protected byte[] systemProperties = null;

  /**
   * Built from systemProperties on the first getSystemProperty call and kept afterwards;
   * setSystemProperties does not reset it.
   */
  private IBISPropertyHandler systemPropertyHandler = null;

  /**
   * The handler from the last parseProperties call; both createSQLSelectQuery variants read
   * per-table overrides from it under keys like "<db_table_key>.SQL_Table".
   */
  private IBISPropertyHandler _pHandler = null;
	
  /**
   * Executes the converter by transforming a specific node in the 
   * source XML tree with map content.
   * 
   * @see com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface#execute(java.io.InputStream[], java.io.InputStream[], java.io.OutputStream[], java.io.OutputStream[])
   */
  public void execute(InputStream[] inputMessages,
			InputStream[] propertyMessages, OutputStream[] outputMessages,
			OutputStream[] propertyOutputMessages) throws VelnonexException {

		if (Tracer.isDebugEnabled()) {
      Tracer.debug("IBISLookupTableConverter.execute");
		}

		// Each of the three arrays must exist and have a non-null first element; only the first
		// element of each is used below.
		if ((inputMessages == null) || (inputMessages.length == 0) || (inputMessages[0] == null)) {
		  throw new VelnonexException("MissingInputMessage");
		}
		if ((propertyMessages == null) || (propertyMessages.length == 0) || (propertyMessages[0] == null)) {
		  throw new VelnonexException("MissingPropertyMessage");
		}

		if ((outputMessages == null) || (outputMessages.length == 0) || (outputMessages[0] == null)) {
		  throw new VelnonexException("MissingOutputMessage");
		}

		// currently we support only one input message
		if (inputMessages.length != 1) {
		  throw new VelnonexException("OnlyOneInputMessageSupported");
		}

		try {
		  
		  // A second property stream carries system properties; they are buffered into bytes so
		  // getSystemProperties can hand out fresh streams over them.
		  if (propertyMessages.length>1) {
		    setSystemProperties(propertyMessages[1]);
		  }
		  
			// Any parse exception and a null document both end as InputIsNOTXMLMessage, so callers
			// see one error for non-XML input.
			Document source = null;
			try {
			  source = XmlUtil.getDocument(inputMessages[0]);
			} catch (Exception e) {
			  throw new VelnonexException("InputIsNOTXMLMessage", e);
			}
			if (source == null) {
			  throw new VelnonexException("InputIsNOTXMLMessage");
			}

//			parse properties
			IBISPropertyHandler pHandler = makeVersionCheck(propertyMessages[0]);
			// Must come before convert, which reads configProperties, configData, the namespaces
			// and failFast set here.
			parseProperties(pHandler);


			// convert edits the source document in place and returns that same instance.
			Document target = convert(source);

			XmlUtil.documentToOutputStream(target, outputMessages[0]);
		} catch (VelnonexException iex) {
      Tracer.error("execute()", iex);
		  throw iex;
		} catch (Exception ex) { 
      Tracer.error("Lookup Converter error:" + ex.getMessage());
		  throw new VelnonexException("InternalPluginError", ex,
		      "Lookup Converter");
		}	catch (Throwable ex) {
		  if (ex instanceof java.lang.OutOfMemoryError) {
		    throw new VelnonexException("OutOfMemoryError");
		  } else if (ex.getMessage() != null) {
	      throw new VelnonexException("IErrorIncludingMessage", ex.getMessage());
		  } else {
		    throw new VelnonexException("IErrorIncludingMessage", ex.toString());
		  }
		}
	}

	  public void setConvertEmpty2NULL(boolean convert) {
	    _convertEmpty2NULL = convert;
	  }
	  
	  public boolean isConvertEmpty2NULL() {
	    return _convertEmpty2NULL;
	  }

	  
	  /**
	   * Each call wraps the same byte array in a new stream, so several readers can start from the
	   * beginning; null when nothing was set.
	   */
	  protected InputStream getSystemProperties() {
	    if (systemProperties != null)
	      return new ByteArrayInputStream(systemProperties);
	    else
	      return null;
	  }
	  

  /**
   * Returns null both when no system properties were set and when the name is absent.
   */
  public String getSystemProperty(String name) {
    if (systemProperties != null) {
      if (systemPropertyHandler == null)
        systemPropertyHandler = new IBISPropertyHandler(getSystemProperties());
      if (systemPropertyHandler.containsProperty(name)) {
        return systemPropertyHandler.getProperty(name);
      }
      return null;
    }
    return null;
  }



  /**
   * Reads the complete content of the given input stream and stores it
   * into the attribute <code>systemProperties</code>.
   * 
   * @param _systemProperties
   *          The input stream to be read.
   */
  protected void setSystemProperties(InputStream _systemProperties) {
    // On a read error the failure is only logged at debug level and the bytes read so far are
    // still stored; a null stream clears the stored properties.
    if (_systemProperties != null) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      try {
        IBISPluginStreamUtils.readStream(_systemProperties, bos);
      } catch (IOException e) {
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("can not read system properties", e);
        }
      }
      systemProperties = bos.toByteArray();
    } else {
      systemProperties = null;
    }
  }
  

		/**
		 * Replaces specific node values you specified in the properties with the according map values.
		 */
		protected Document convert(Document source) throws VelnonexException {

			int counter=0;
			Document tableDoc = null;
			HashMap<String, String> tableMap = null;
			// Lives for one convert call only. The key joins table name and both flags, because
			// each combination yields a different map, e.g. "XML: codes.xml|false|true" for a
			// case-insensitive inverted use of codes.xml.
			HashMap<String, HashMap<String, String>> tablesCache = new HashMap<String, HashMap<String, String>>();
			
			// A call without prior parseProperties has neither slot and fails here.
			if (configProperties.get("xmlTasks") == null && 
				configProperties.get("dbTasks") == null) {
				throw new VelnonexException("LookupConverterMissingConfig");
			}
			if (source == null) {
				throw new VelnonexException("LookupConverterMissingSource");
			}

			// slot one - XML Tasks
			HashMap<String, Properties> xmlTasks = configProperties.get("xmlTasks");
			if (xmlTasks.size() > 0) {
				if (Tracer.isDebugEnabled()) Tracer.debug("Found " + xmlTasks.size() + " active config tasks");
			} else {
				if (Tracer.isDebugEnabled()) Tracer.debug("Found no active config tasks for translation");
			}
			
			// order and run tasks for every file
			/** tasks are ordered with task number **/
			TreeSet<String> sortedXMLTasks = new TreeSet<String>(new TaskComparator());
			Set<String> keys = xmlTasks.keySet();
			sortedXMLTasks.addAll(keys);
			
			// XMLTasks
			for (Iterator<String> it = sortedXMLTasks.iterator(); it.hasNext(); ) {
			  counter=0;
				String taskName = it.next();
				Properties taskProp = xmlTasks.get(taskName);

		    String table_file = taskProp.getProperty("config-name");
				String _XPath = taskProp.getProperty("xpath");
				// new Boolean(String) is true only for "true" in any letter case; null or any
				// other text gives false.
				boolean caseSensitive = new Boolean(taskProp.getProperty("case-sensitive")).booleanValue();
				boolean invert = new Boolean(taskProp.getProperty("invert")).booleanValue();
				if (Tracer.isDebugEnabled()) Tracer.debug( "Executing task (" + taskName
							+ ")\n.... table file [ " + table_file
							+ " ]\n.... Xpath [ " + _XPath
							+ " ]\n.... case sensitive [ " + caseSensitive
							+ " ]\n.... invert [ " + invert + " ]");
		    
		    // Config names beginning with "DB" go to convertFromDB, which queries the database for
		    // this one task; nothing below applies to them.
		    if (table_file.startsWith("DB")) {
		    	convertFromDB (taskName,taskProp,source);
		    	continue;
		    }
		    // An XML table name missing from configData aborts the whole conversion, including the
		    // tasks after this one.
		    if (!configData.containsKey(table_file)) {
		    	throw new VelnonexException("LookupConverterMissingXMLConfig");
		    }
		    // On a cache hit the table document is still decompressed, because its default
		    // attribute is read further down.
		    String cacheKey = table_file + "|" + caseSensitive + "|" + invert;
		    if (tablesCache.containsKey(cacheKey)) {
		    	tableMap = tablesCache.get(cacheKey);
		    	tableDoc = XmlUtil.decompressXML(configData.get(table_file));
		    } else {
		    	tableDoc = XmlUtil.decompressXML(configData.get(table_file));
		    	// A table that cannot be decompressed skips only this task, with a debug message.
		    	if (tableDoc==null) {
		    		if (Tracer.isDebugEnabled()) Tracer.debug("Can not decompress XML table! " + configData.get(table_file));
		    		continue;
		    	}
			    tableMap = createHashMap(tableDoc, caseSensitive, invert);
		    	tablesCache.put(cacheKey, tableMap);	
		    }

		    if (tableMap != null) {
		      //select source nodes by xpath
		      XPath xpath = null;
		      List<Node> select = null;
		      try {
		        // Any failure while building or evaluating the XPath, including errors, is caught
		        // and skips only this task.
		        xpath = DocumentHelper.createXPath(_XPath);
		        
						Map<String,String> nsMap = getXpathNamespaces();
						// Removes the empty prefix from the shared namespace map itself, not from
						// a copy.
						nsMap.remove("");
						xpath.setNamespaceURIs(nsMap);

						select = xpath.selectNodes(source);
		      } catch (Throwable t) {
		        if (Tracer.isDebugEnabled()) Tracer.debug("xpath is invalid: " + _XPath);
		        continue;
		      }

		      // With failFast an XPath that selects nothing aborts the conversion with the XPath
		      // in the message; otherwise the task is skipped.
		      if (select == null || select.isEmpty()) {
		        if (failFast) {
		          String notFoundValue = "\n " + _XPath;
		          throw new VelnonexException("LookupNodesNotFound", notFoundValue);
		        }
		        if (Tracer.isDebugEnabled()) Tracer.debug(".... task (" + taskName +  ") canceled - no nodes selected in source document.");
		        continue;
		      }

		      //Get default value for map (if exists)
		      Attribute attr = (Attribute) tableDoc.selectSingleNode("/Table/@default");
		      String _defValue = "";
		      if (attr != null) {
		        _defValue = attr.getValue();
		      }

		      // change values in the source XML refering it with nodes of the map
		      counter = changeNodeValues(select, tableMap, _defValue, caseSensitive);
		      if (Tracer.isDebugEnabled()) Tracer.debug(".... replaced " + counter + " node values");
		    } else {
		      if (Tracer.isDebugEnabled()) Tracer.debug(".... task (" + taskName +  ") canceled - table is empty or has invalid format.");
		      // break ends the loop, so every remaining task is skipped as well, not just this
		      // one.
		      break;
		    }

			}
			
			// The returned document is the modified input instance.
			return source;
		}
		
		
	  protected void setXpathNamespaces(Map<String, String> map) {
	    xpathNamespaces = map;
	  }

	  /**
	   * Returns the stored map itself, so removals by callers change the field's content.
	   */
	  protected Map<String, String> getXpathNamespaces() {
	    return xpathNamespaces;
	  }
	  
////DB tables, create (SQL) queries
	  protected void convertFromDB(String name,Properties taskProp, Document source) throws VelnonexException {

	    // Each map holds at most this one task, split by its invert flag so the matching query
	    // direction is used.
	    HashMap<String, Properties> one_tb_tasks = new HashMap<String, Properties>(1);
		  HashMap<String, Properties> one_tb_tasks_invert = new HashMap<String, Properties>(1);
	    String table_file = taskProp.getProperty("config-name");
      if (taskProp.getProperty("config-name").equals(table_file)) {
    		// parseProperties always stores invert, with default "false", so this value is present
    		// for tasks built there; the comparison ignores letter case.
    		if (taskProp.getProperty("invert").toLowerCase().equals("true")) {
    			one_tb_tasks_invert.put(name, taskProp);
    		} else {
    			one_tb_tasks.put(name, taskProp);
    		}
      }
      
      // make db queries and execute
      if (one_tb_tasks.size() > 0) {
        makeSQLselectAndConvert(source,table_file,one_tb_tasks, false);
      } else {
    	  if (Tracer.isDebugEnabled()) Tracer.debug("DB config: " + table_file
    			  + " .... no tasks (!invert) found");
	    }
      if (one_tb_tasks_invert.size() > 0) {
        makeSQLselectAndConvert(source,table_file,one_tb_tasks_invert, true);
      } else {
    	  if (Tracer.isDebugEnabled()) Tracer.debug("DB config: " + table_file
    			  + " .... no tasks (invert) found");
	    }
	  }
		
	  /**
	   * For each node the text is trimmed (unless it is whitespace only), lowercased when not case
	   * sensitive, and looked up. A hit replaces the text; a miss throws with failFast, else takes
	   * the default when set, else is left alone. Returns how many nodes changed. Example: map
	   * {"de"->"Germany"}, case-insensitive, text " DE " becomes "de" and is replaced by
	   * "Germany", count 1.
	   */
	  protected int changeNodeValues(
	      List<Node> sourceNodes,
	      HashMap<String, String> tableMap,
	      String _defValue,
	      boolean caseSencitive) throws VelnonexException {
	    
	    int counter = 0;	    
	    Iterator<Node> it = sourceNodes.iterator();
      String value = null;
      String newValue = null;
      while (it.hasNext()) {
        Node node = it.next();
        value = node.getText();
        // Nodes whose getText is null are skipped and not counted.
        if (value == null) {
          if (Tracer.isDebugEnabled()) Tracer.debug(".... values change canceled - element has subelements");
          continue;
        }

        // Whitespace-only text is kept as it is, so a table key made of blanks can still match;
        // any other text loses leading and trailing blanks.
        if (!value.matches("\\s+")) {
          value = value.trim();
        }
        // createHashMap lowercases keys for case-insensitive tables, so lowercasing the value here
        // makes the two sides comparable.
        if (!caseSencitive) {
          value = value.toLowerCase();
        }
        newValue = tableMap.get(value);
  
        if (newValue != null) {
          node.setText(newValue);
          ++counter;
        } else {
          if (Tracer.isDebugEnabled()) Tracer.debug(".... can't find value " + node.getText().trim() + " for translation");
          if (failFast) {
            // The message names the node by unique path and shows its original, untrimmed text.
            String notFoundValue = "\n  " + node.getUniquePath() + "=" + node.getText();
            throw new VelnonexException("LookupValueNotFound", notFoundValue);
          }
          // A default replaces the value and also counts as a change.
          if (StringUtil.isSet(_defValue)) {
            if (Tracer.isDebugEnabled()) Tracer.debug(".... using default value: " + _defValue);
            node.setText(_defValue);
            ++counter;
          }
        }
      }
      return counter;
	  }
	  
	  /**
	   * Decompresses the DB config for table_file and collects the nodes of all given tasks. It
	   * then builds a batched select query, runs it through DBConnector and converts the rows into
	   * a Table document. That document becomes a map, which is applied to the nodes. When the
	   * config is absent or empty nothing happens except the final log line, which reports 0.
	   */
	  protected void makeSQLselectAndConvert(Document source, String table_file, HashMap<String, Properties> tasks, boolean invert) throws VelnonexException {
	    String real_table = table_file;
	    HashMap<String, String> tableMap = null;
	    int counter = 0;	    
	    if (Tracer.isDebugEnabled()) Tracer.debug("table file: |" +real_table + "|");
	    String config = configData.get(real_table);
	    if (config != null && !config.equals("")) {
	      Document docDB = XmlUtil.decompressXML(config);
          if (docDB == null) {
        	  if (Tracer.isDebugEnabled()) Tracer.debug("Cannot decompress config document ! : " + config);
        	  return;
          }
	    	if (Tracer.isDebugEnabled()) Tracer.debug("DB config doc1: \n\n" + docDB.asXML());
	      IBISPropertyHandler pHandler = new IBISPropertyHandler(docDB);
	      // createSQLSelectQuery uses this key to look up per-table column and table overrides in
	      // _pHandler.
	      pHandler.setProperty("db_table_key", table_file);
	      List<Node> sourceNodes = createSourceNodeList(source,tasks);
	      // Without any selected node, failFast throws with every task XPath listed, one per line;
	      // otherwise only a debug line is written.
	      if (sourceNodes.size() > 0) {
	        Document query = createSQLSelectQuery(pHandler, sourceNodes, invert);
	        // The query is null when none of the nodes has non-empty text.
	        if (query == null) {
	          if (Tracer.isDebugEnabled()) {
	            Tracer.debug("makeSQLselectAndConvert() db query: null ");
	          }
	          return;
	        } else {
	          if (Tracer.isDebugEnabled()) {
	            Tracer.debug("makeSQLselectAndConvert() db query: " + query.asXML());
	          }
	        }
	        Document tableDoc = getTableDataFromDB(pHandler, query);
	          if (Tracer.isDebugEnabled() && tableDoc != null) {
	            Tracer.debug("makeSQLselectAndConvert() converted table: " +  tableDoc.asXML());
	          }
	 
	        if (tableDoc != null) {
	          // invert is always false here because createSQLSelectQuery already swapped the
	          // columns: the first result column, which becomes "in", is the one the node values
	          // were matched against.
	          tableMap = createHashMap(tableDoc, false, false);
	          if (tableMap != null) {
	            if (tableMap.isEmpty()) {
	              if (Tracer.isDebugEnabled()) {
	                Tracer.debug("DB config: " + real_table + " .... no values found database");
	              }
	            }

	            // The default for DB lookups comes from the DB config's defaultValue property, not
	            // from the Table default, which the XSLT leaves empty.
	            String _defValue = pHandler.getProperty("defaultValue","");
	            // Matching is case-insensitive, while the SQL conditions used the raw node text,
	            // so rows returned for "DE" also match a node holding "de".
	            counter = changeNodeValues(sourceNodes,tableMap, _defValue, false);             
	          } else {
	            if (Tracer.isDebugEnabled()) {
	              Tracer.debug("DB config: " + real_table + " .... no values selected from database");
	            }
	          }
	        } else {
	          if (Tracer.isDebugEnabled()) {
	            Tracer.debug("DB config: " + real_table + " .... can not select values from database");
	          }
	        }
	      } else {
	        if (failFast) {
	          StringBuilder notFoundValue = new StringBuilder();
	          Set<Entry<String,Properties>> entries = tasks.entrySet();
	          for (Map.Entry<String,Properties> entry : entries) {
	            notFoundValue.append("\n  ");
	            notFoundValue.append(entry.getValue().getProperty("xpath"));
	          }
	          throw new VelnonexException("LookupNodesNotFound", notFoundValue.toString());
	        } else {
	          if (Tracer.isDebugEnabled()) {
	            Tracer.debug("DB config: " + real_table + " .... no values selected for translation");
	          }
	        }
	      }
	    }
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("DB config: " + real_table + " .... replaced " + counter + " node values");
      }
      
	  }

	  /**
	   * Concatenates the nodes selected by each task XPath; a node picked by two XPaths appears
	   * twice, and an invalid XPath is skipped with a debug message.
	   */
	  protected List<Node> createSourceNodeList(Document source, HashMap<String, Properties> tasks) {
	    List<Node> nodeList = new ArrayList<Node>();
	    Map<String,String> ns = this.getXpathNamespaces();
	    Set<Entry<String,Properties>> entries = tasks.entrySet();
	    for (Map.Entry<String,Properties> entry : entries) {
	      String value = entry.getValue().getProperty("xpath");
	      try {
  	      XPath xpath = DocumentHelper.createXPath(value);
	        // Removes the empty prefix from the shared namespace map in place, as convert does.
	        ns.remove("");
	        xpath.setNamespaceURIs(ns);
	        List<Node> nodes = xpath.selectNodes(source);  	      
	        if (nodes.size()>0) {
	          nodeList.addAll(nodes);
	        }
	      } catch (Throwable t) {
	        if (Tracer.isDebugEnabled()) Tracer.debug("xpath is invalid: " + value);
	      }
	    }
	    
	    return nodeList;
	  }

	  // use for table creation - xml/db
	  protected HashMap<String, String> createHashMap(Document table, boolean caseSenc, boolean invert) {
	    // The absolute path needs a root element named Table; any other root gives an empty map.
	    // Each row maps in to out, or out to in when inverted, and its key is lowercased unless
	    // case sensitive. A later row with the same key overwrites an earlier one. Example: row
	    // in="A" out="X", inverted and case-insensitive, gives "x"->"A". A row lacking the key
	    // attribute makes toLowerCase throw when case-insensitive.
	    List<? extends Node> list = table.getRootElement().selectNodes("/Table/*");
	    HashMap<String, String> map = new HashMap<String, String>(list.size());
	    String _in, _out;
	    Element row;
	    for (Iterator<? extends Node> iter = list.iterator(); iter.hasNext();) {
	      Node noderow = iter.next();
	      row = (Element) noderow;
	      _in = row.attributeValue("in");
	      _out = row.attributeValue("out");
	      if (!invert) {
	        map.put((caseSenc ? _in : _in.toLowerCase()), _out);
	      } else {
	        map.put((caseSenc ? _out : _out.toLowerCase()), _in);
	      }
	    }
	    return map;
	  }

//////////plugin interface implementation
	  /**
	   * not implemented
	   */
	  public String getSystemConnectionIdentifier(String moduleId,
	      String moduleName, IBISPluginPropertyHandler propertyHandler)
	      throws VelnonexException {
	    throw new VelnonexException ("FunctionNotYetImplemented","getSystemConnectionIdentifier");
	  }

	  /**
	   * Tests the database connection, or writes a test data selection or the
	   * database metadata to a temporary file, depending on the properties.
	   */
	  public void testConnection(IBISPluginPropertyHandler propertyHandler)
	      throws VelnonexException {
	    // Three modes in order: a non-empty testDataSelect runs a static select and writes the
	    // Table result to tmp/temp_db_result.xml; else a non-empty readMetadata writes DBConnector
	    // output to tmp/temp_db_metadata.xml; else the connection test is left to DBConnector.
	    String testSelection = propertyHandler.getProperty("testDataSelect", "");
	    String readMetadata = propertyHandler.getProperty("readMetadata", "");
	    if (!testSelection.equals("")) {
	      // The static query selects the in and out columns with no conditions, after the same
	      // override lookup in _pHandler.
	      Document query = createSQLSelectQuery(propertyHandler);
	      Document mappingTable = getTableDataFromDB(propertyHandler, query);
	      String exportDir = TABLE_PATH+File.separator+"tmp";
	      if (!new File(exportDir).exists()) {
	          new File(exportDir).mkdirs();
	      }
	      File file = new File(exportDir+File.separator+"temp_db_result.xml");
	      IBISFileHandler.writeXMLToFile(mappingTable, file.getAbsolutePath(), false);  	
	    } else {
	      if (!readMetadata.equals("")) {
	        // These flags go into the caller's handler, so they remain set on it after the call.
	        propertyHandler.setProperty("WRITE_DATA_TYPE", "true");
	        propertyHandler.setProperty("WRITE_TYPE_NAME", "true");
	        propertyHandler.setProperty("WRITE_COLUMN_SIZE", "true");
	        propertyHandler.setProperty("WRITE_DECIMAL_DIGITS", "true");
	        propertyHandler.setProperty("WRITE_NULLABLE", "true");
	        propertyHandler.setProperty("WRITE_REMARKS", "true");	        
      		DBConnector dbConnector = new DBConnector();
      		ByteArrayOutputStream out = new ByteArrayOutputStream();
      		ByteArrayInputStream in = null;
      		try {
						in = new ByteArrayInputStream("dummy".getBytes(ServerConfiguration.getServerEncoding()));
					} catch (UnsupportedEncodingException ex) {
            Tracer.warn("testConnection()", ex);
					}
      		InputStream propStream = propertyHandler.getInputStream();
      		InputStream[] inArray = new InputStream[1];
      		inArray[0] = in;
      		InputStream[] propArray = new InputStream[2];
      		propArray[0] = propStream;
      		// The buffered system properties are passed as the second property stream; this is
      		// null when execute has not stored any.
      		propArray[1] = getSystemProperties(); 
      		OutputStream[] outArray = new OutputStream[1];
      		outArray[0] = out;
      		dbConnector.execute(inArray, propArray, outArray, null);
	        String exportDir = TABLE_PATH+File.separator+"tmp";
	        if (!new File(exportDir).exists()) {
	          new File(exportDir).mkdirs();
	      }
	        File file = new File(exportDir+File.separator+"temp_db_metadata.xml");
	        try {
            IBISFileHandler.writeBytesToFile(file.getAbsolutePath(), out.toByteArray());
	          if (Tracer.isDebugEnabled()) Tracer.debug("lookup write metadata: " + file.getAbsolutePath());
        } catch (IOException e) {
          // A failed write is logged, not thrown, so the test itself still completes.
          Tracer.error("Can not write db metadata to file!", e);
        }
	      } else {
	        DBConnector dbConnector = new DBConnector();
	        dbConnector.testConnection(propertyHandler);
	      }
	    }

	  }
	  
	  
	  /**
	   * Adds the defaults from getDefaultDBProperties to the given handler, serializes the query
	   * as the input message, runs DBConnector and converts its raw output bytes into a Table
	   * document. The handler passed in is changed by this call.
	   */
	  protected Document getTableDataFromDB(IBISPropertyHandler propertyHandler, Document query) throws VelnonexException {
	    ByteArrayInputStream resultSetStream = null;		
	    Document mappingTable = null;
		Properties defaultProps = getDefaultDBProperties().toProperties();
		propertyHandler.setProperties(defaultProps);
		if (Tracer.isDebugEnabled()) {
		  Tracer.debug("getTableDataFromDB() db prop: " + propertyHandler.toProperties());
		}
		InputStream in = XmlUtil.documentToInputStream(query);
		DBConnector dbConnector = new DBConnector();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream propStream = propertyHandler.getInputStream();
		InputStream[] inArray = new InputStream[1];
		inArray[0] = in;
		InputStream[] propArray = new InputStream[1];
		propArray[0] = propStream;
		OutputStream[] outArray = new OutputStream[1];
		outArray[0] = out;
		dbConnector.execute(inArray, propArray, outArray, null);
    // The decoded string is only used for the debug log; conversion below works on the raw bytes.
    String rs = "";
    try {
      rs = out.toString(ServerConfiguration.getServerEncoding());
    } catch (UnsupportedEncodingException ex) {
      Tracer.warn("getTableDataFromDB()", ex);
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("result set: " + rs);
    }
    resultSetStream = new ByteArrayInputStream(out.toByteArray());
		mappingTable = convertResultSetToTable(resultSetStream);
		return mappingTable;
	  }
	  
	  /**
	   * The stylesheet turns every Row element below the root into Row in= first child text, out=
	   * second child text, under a Table with empty default. Example: a Row whose first two
	   * children hold DE and Germany becomes Row in="DE" out="Germany". Further children are
	   * ignored.
	   */
	  protected Document convertResultSetToTable(InputStream sourceStream) throws VelnonexException {
	    String xsl = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
	      + "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">"
	      + "<xsl:output method=\"xml\" encoding=\"UTF-8\"/>"
	      + "<xsl:template match=\"/\">"
	      + "<Table description=\"\" default=\"\">"
	      + "<xsl:for-each select=\"//*/Row\">"
	      + "<Row in=\"{./*[1]}\" out=\"{./*[2]}\"/>"
	      + "</xsl:for-each>"
	      + "</Table>"
	      + "</xsl:template>"
	      + "</xsl:stylesheet>";
       if (Tracer.isDebugEnabled()) Tracer.debug("xslt: " + xsl);
		
	    IBISXMLXMLConverter xsltConverter = new IBISXMLXMLConverter();
	    InputStream[] inArray = new InputStream[1];
	    inArray[0] = sourceStream;
	    OutputStream[] outArray = new OutputStream[1];
	    outArray[0] = new ByteArrayOutputStream();
	    IBISPropertyHandler propertyHandler = new IBISPropertyHandler();
	    propertyHandler.setProperty("xslt.stylesheet", xsl);
	    InputStream[] propArray = new InputStream[1];
	    propArray[0] = propertyHandler.getInputStream();	        
	    xsltConverter.execute(inArray, propArray, outArray, null);
	    Document doc = null;
	    try {
	      ByteArrayInputStream inStreamDoc = new ByteArrayInputStream(((ByteArrayOutputStream) outArray[0]).toByteArray());
	      doc = XmlUtil.getDocument(inStreamDoc);
	    } catch (Exception e) {
	      // A parse failure is logged and null is returned, which makeSQLselectAndConvert treats
	      // as no data.
	      Tracer.error("convertResultSetToTable() can not parse document: ", e);
	    }
	    return doc;
	  }
	  
	  protected IBISPropertyHandler getDefaultDBProperties() {
	    IBISPropertyHandler handler = new IBISPropertyHandler();
	    handler.setProperty("TimeoutInterval", "600");
	    handler.setProperty("OutputConnector", "true");
	    handler.setProperty("ListenerConnector", "false");
	    handler.setProperty("useStaticQuery", "false");
	    handler.setProperty("autoTypeRecognition", "true");
	    handler.setProperty("cacheAutoTypeRecognition", "true");
	    handler.setProperty("COLUMN", "Column");
	    handler.setProperty("COLUMN_VALUE", "Value");
	    handler.setProperty("ID", "id");
	    // The stylesheet in convertResultSetToTable matches elements named Row, the same name set
	    // here.
	    handler.setProperty("ROW", "Row");
	    handler.setProperty("COLUMN_NAME", "Name");
	    handler.setProperty("RESULT_SET", "ResultSet");
	    handler.setProperty("metadata", "false");
	    handler.setProperty("WRITE_ID", "false");
	    handler.setProperty("autoCommit", "false");
	    handler.setProperty("outputClass", "com.velnonex.ibis.utils.query.ResultSetToXmlAsTags");
	    return handler;
	  }
	
//// DB query
  protected Document createEmptySelectQuery(String _tableName) {
    // Builds queries/query[type=select]/tables/table holding tableNames/tableName and an empty
    // fields element. The append methods find their target by fixed paths, so they only ever reach
    // the first query of a document.
    org.dom4j.Element root = DocumentHelper.createElement("queries");
    org.dom4j.Element _query = DocumentHelper.createElement("query");
    _query.addAttribute("type", "select");
    org.dom4j.Element tables = DocumentHelper.createElement("tables");
    org.dom4j.Element table = DocumentHelper.createElement("table");
    org.dom4j.Element tableNames = DocumentHelper.createElement("tableNames");
    org.dom4j.Element tableName = DocumentHelper.createElement("tableName");
    tableName.addText(_tableName);
    tableNames.add(tableName);
    org.dom4j.Element fields = DocumentHelper.createElement("fields");
    table.add(tableNames);
    table.add(fields);
    tables.add(table);
    _query.add(tables);
    root.add(_query);
    return DocumentHelper.createDocument(root);
  }

  /**
   * Requires a document from createEmptySelectQuery; without a fields element the cast and add
   * fail.
   */
  protected void queryAppendField(Document query, String fieldName) {
    Node fields = query.selectSingleNode("/queries/query/tables/table/fields");
    org.dom4j.Element field = DocumentHelper.createElement("field");
    org.dom4j.Element _fieldName = DocumentHelper.createElement("fieldName");
    _fieldName.addText(fieldName);
    field.add(_fieldName);
    ((org.dom4j.Element) fields).add(field); 
  }
  
  /**
   * Shorthand with no rightValue type.
   */
  protected void queryAppendCondition(Document query,
                                      String condType,
                                      String left,
                                      String operation,
                                      String right) {
    queryAppendCondition(query, condType, left, operation, right, null);
  }
  
  /**
   * Adds one condition under the table's conditions element, creating that element on first use.
   * Example: right "" with no type gives rightValue type="force" with text "''"; left "0" with
   * right "1" and no type marks leftValue as force.
   */
  protected void queryAppendCondition(Document query,
                                      String condType,
                                      String left,
                                      String operation,
                                      String right,
                                      String type) {
    Node table = query.selectSingleNode("/queries/query/tables/table");
    org.dom4j.Element conditions = ((org.dom4j.Element) table).element("conditions");
    if (conditions == null) {
      conditions = DocumentHelper.createElement("conditions");
      ((org.dom4j.Element) table).add(conditions);
    }
    org.dom4j.Element condition = DocumentHelper.createElement("condition");
    condition.addAttribute ("type", condType);
    org.dom4j.Element _left = DocumentHelper.createElement("leftValue");
    _left.addText(left);
    org.dom4j.Element _operation = DocumentHelper.createElement("operation");
    _operation.addText(operation);
    boolean valueForce = false;
    org.dom4j.Element _right = DocumentHelper.createElement("rightValue");
    // Only "force" and "subselect" are copied onto rightValue; any other type text is ignored.
    if (type != null
        && (type.equals("force")
           || type.equals("subselect"))) {
      _right.addAttribute ("type", type);
      valueForce = true;
    }
    if (right.equals("")
        && !valueForce) {      
      _right.addAttribute ("type", "force");
    }


    if (left.equals("0")
        && right.equals("1")
        && !valueForce) {
      _left.addAttribute ("type", "force");
    }

    // An empty right side is written as two single quotes, after the force check above has seen it
    // as empty.
    if (right.equals("")) {    
      right = "''";
    }      
    _right.addText(right);
    condition.add(_left);
    condition.add(_operation);
    condition.add(_right);
    conditions.add(condition);
  }
	  
////static query
	  protected Document createSQLSelectQuery(IBISPropertyHandler pHandler) throws VelnonexException {
		  
		    // Column and table names start from pHandler and are replaced by non-empty
		    // "<db_table_key>.SQL_*" values from _pHandler.
		    String _in = pHandler.getProperty(PROPERTY_KEY_DB_SQL_COLUMN_IN,"");
		    String _out = pHandler.getProperty(PROPERTY_KEY_DB_SQL_COLUMN_OUT,"");
		    String _table = pHandler.getProperty(PROPERTY_KEY_DB_SQL_TABLE,"");
		    String _table_key = pHandler.getProperty("db_table_key","");
		    // _pHandler is null until parseProperties has run on this instance, for example when
		    // testConnection is called first; then only pHandler values count.
		    if (_pHandler != null) {
		    	String in = _pHandler.getProperty(_table_key+"."+PROPERTY_KEY_DB_SQL_COLUMN_IN,"");
		    	if (!in.equals("")) {
		    		_in = in;
		    	}
		    	String out = _pHandler.getProperty(_table_key+"."+PROPERTY_KEY_DB_SQL_COLUMN_OUT,"");
		    	if (!out.equals("")) {
		    		_out = out;
		    	}
		    	String table = _pHandler.getProperty(_table_key+"."+PROPERTY_KEY_DB_SQL_TABLE,"");
		    	if (!table.equals("")) {
		    		_table = table;
		    	}
		    }

		    // All three values are checked after overrides; an empty one aborts with its own
		    // message key.
		    if (_table.equals("")) {
		    	throw new VelnonexException("LookupConverterMissingTable");
		    }

		    if (_in.equals("")) {
		    	throw new VelnonexException("LookupConverterMissingColumnIn");
		    }	    
		    if (_out.equals("")) {
		    	throw new VelnonexException("LookupConverterMissingColumnOut");
		    }
		    
		    Document query = createEmptySelectQuery(_table);
		    queryAppendField(query, _in);
		    queryAppendField(query, _out);
		    return query;
	  }
	  
	  /**
	   * Builds a queries document with one select per batch of at most 50 distinct node values,
	   * each value becoming an OR condition "in = value". Example: 120 distinct values give
	   * queries of 50, 50 and 20 conditions. Returns null when no node has non-empty text.
	   */
	  protected Document createSQLSelectQuery(IBISPropertyHandler pHandler, List<Node> sourceNodes, boolean invert) throws VelnonexException {
		  // The set removes duplicate values; text is used raw, neither trimmed nor lowercased,
		  // unlike the matching in changeNodeValues.
		  HashSet<String> valuesSet = new HashSet<String>();
		  int MAX_CONDITION_ENTRIES = 50;
		  int counter=0;
		  
	    for (Iterator<Node> iter = sourceNodes.iterator();iter.hasNext();) {
	    	Node node = iter.next();
	    	String value = node.getText();
	    	if (value != null && !value.equals("")) {
	    		valuesSet.add(value);
	    	}
	    }

	    String _in = pHandler.getProperty(PROPERTY_KEY_DB_SQL_COLUMN_IN,"");
	    String _out = pHandler.getProperty(PROPERTY_KEY_DB_SQL_COLUMN_OUT,"");
	    String _table = pHandler.getProperty(PROPERTY_KEY_DB_SQL_TABLE,"");
	    String _table_key = pHandler.getProperty("db_table_key","");
	    if (_pHandler != null) {
	    	String in = _pHandler.getProperty(_table_key+"."+PROPERTY_KEY_DB_SQL_COLUMN_IN,"");
	    	if (!in.equals("")) {
	    		_in = in;
	    	}
	    	String out = _pHandler.getProperty(_table_key+"."+PROPERTY_KEY_DB_SQL_COLUMN_OUT,"");
	    	if (!out.equals("")) {
	    		_out = out;
	    	}
	    	String table = _pHandler.getProperty(_table_key+"."+PROPERTY_KEY_DB_SQL_TABLE,"");
	    	if (!table.equals("")) {
	    		_table = table;
	    	}
	    }

	    if (_table.equals("")) {
	    	throw new VelnonexException("LookupConverterMissingTable");
	    }

	    if (_in.equals("")) {
	    	throw new VelnonexException("LookupConverterMissingColumnIn");
	    }	    
	    if (_out.equals("")) {
	    	throw new VelnonexException("LookupConverterMissingColumnOut");
	    }
	    
	    // Inverting swaps the columns, so the query matches node values against the out column and
	    // returns it as the first field, i.e. rows map out to in.
	    if (invert) {
	    	String tmp = _out;
	    	_out = _in;
	    	_in = tmp;
	    }
	    
		Element elmQuery = null;
		Document query = DocumentHelper.createDocument(DocumentHelper.createElement("queries"));
	    Document partQuery = createEmptySelectQuery(_table);
	    queryAppendField(partQuery, _in);
	    queryAppendField(partQuery, _out);
	    if (!valuesSet.isEmpty()) {
	    	for (Iterator<String> iter = valuesSet.iterator(); iter.hasNext();)
	    		{
	    		String value = iter.next();
	    		queryAppendCondition(partQuery, "OR", _in, "=", (value));
	    		counter++;	
	    		// A full batch's query element is detached from its partial document, moved into
	    		// the combined one, and a fresh partial query is started.
	    		if (counter==MAX_CONDITION_ENTRIES)
	    			{
	    			counter=0;
	    			elmQuery = partQuery.getRootElement().element("query");
		            if (elmQuery!=null)
		            {
		            	elmQuery.detach();
		            	query.getRootElement().add(elmQuery);
		            	partQuery = createEmptySelectQuery(_table);
		        	    queryAppendField(partQuery, _in);
		        	    queryAppendField(partQuery, _out);
		            }
	    			}
	    		}
	    	// Adds the unfinished last batch. With exactly 100 values the counter is 0 here, so
	    	// the fresh empty query is dropped and only two queries remain.
	    	if(counter!=0)
	    	{
	    		elmQuery = partQuery.getRootElement().element("query");
	            if (elmQuery!=null)
	            {
	            	elmQuery.detach();
	            	query.getRootElement().add(elmQuery);
	            }
	    	}	    	
	    } else {
	      if (Tracer.isDebugEnabled()) {
	        Tracer.debug("createSQLSelectQuery() value set is empty - setting query to null");
	      }
	    	query = null;
	    }
	    return query;
	  }
	  
	  
////parse properties	
	
	protected void parseProperties(IBISPropertyHandler pHandler)  {
//		check if db file and make conversion for db type
      LookupDeploymentUtil.updateDBConnectionProperties(pHandler);
	    // Only a handler with a file name is saved back, after the LookupDeploymentUtil call
	    // above.
	    if (pHandler.getFileName() != null) {
	      pHandler.save();
	    }
		// Scans task.1.xpath, task.2.xpath and onward, stopping at the first missing or empty
		// xpath; with task.1 and task.3 only task 1 is read. A task whose active value is missing
		// or "false" in any case is skipped but still advances the number; any other value counts
		// as active.
		HashMap<String, Properties> xmlTasks = new HashMap<String, Properties>();
		String value = null;
		int counter = 1;
		String pName = "task."
			+ counter
			+ ".xpath";
		while (!(value = pHandler.getProperty(pName,"")).equals("")) {
			Properties taskProp = new Properties();
			taskProp.put("xpath", value);
			pName = "task."
				+ counter
				+ ".config-name";
			value = pHandler.getProperty(pName,"");
			taskProp.put("config-name", value);
			pName = "task."
				+ counter +
				".active";
			value = pHandler.getProperty(pName, "false");
			if (value.toLowerCase().equals("false")) {
				counter ++;
				pName = "task."
					+ String.valueOf(counter)
					+ ".xpath";
				continue;	
			}
			taskProp.put("active", value);
			pName = "task."
				+ counter +
				".case-sensitive";
			value = pHandler.getProperty(pName, "false");
			taskProp.put("case-sensitive", value);
	
			pName = "task."
				+ counter +
				".invert";
			value = pHandler.getProperty(pName,"false");
			taskProp.put("invert", value);

			// The key "task" plus number is the form TaskComparator orders numerically.
			xmlTasks.put("task" + counter,taskProp);
			counter ++;
			pName = "task."
				+ String.valueOf(counter)
				+ ".xpath";
		}
		String nameList = pHandler.getProperty("lookup.config.name.list", "");
		if (!nameList.equals("")) {
			// StringTokenizer treats each character of "@@@" as a delimiter, so any run of @
			// separates names and names cannot contain @.
			StringTokenizer st = new StringTokenizer(nameList, "@@@");
			while (st.hasMoreTokens()) {
				String name = st.nextToken();
				String config = pHandler.getProperty(name);
				if (config != null) {
					configData.put(name, config);
				}
			}
		}
		// Replaces any task map from an earlier call.
		configProperties.put("xmlTasks", xmlTasks);
		
		// Only a MapProperty is used; anything else leaves an empty namespace map.
		IBISProperty mProp = pHandler.get("namespacesMap");
		if (mProp != null && mProp instanceof MapProperty) {
		  Map<String,String> _sourceNamespaces = ((MapProperty)mProp).toMap();
		  setXpathNamespaces(_sourceNamespaces);
		} else {
		  setXpathNamespaces(new HashMap<String, String>());
		}
		
		failFast = pHandler.getBoolProperty("failFast", false);		
		// Kept for the per-table overrides read by the query builders.
		_pHandler = pHandler;
	}
	
	
	/**
	 * Orders keys of the form "task<number>" by number. Keys with equal numbers compare as 0 even
	 * when spelled differently, so "task01" and "task1" collapse into one TreeSet entry. If either
	 * suffix is not a number, or either key lacks the "task" prefix, plain string order is used.
	 */
	private static class TaskComparator implements Comparator<String>, Serializable {
			  
		public TaskComparator() {
		}

		public int compare(String key1, String key2) {
			if(key1.startsWith("task") && key2.startsWith("task")) {
				if(key1.equals(key2)) return 0;
					String nr1 = key1.substring(4);
					String nr2 = key2.substring(4);
				
					try {
						int _nr1 = Integer.parseInt(nr1);
						int _nr2 = Integer.parseInt(nr2);
						if (_nr1 < _nr2) {
							return -1;
						}
						if (_nr1==_nr2) {
							return 0;
						}
						if (_nr1 > _nr2) {
							return 1;
						}

					} catch (Exception e) {
						if (Tracer.isDebugEnabled()) {
						  Tracer.debug("Task Comparator error: ", e);
						}
						return key1.compareTo(key2);
					}							 
			}		 	 
			return key1.compareTo(key2);						
		} 
	}

	/**
	 * Parses the property message into a handler. When that handler is empty and the root is
	 * LookupConfig, each child element is rewritten into task.N.* properties on the same handler.
	 * Referenced table files are loaded, compressed and stored under their config name, together
	 * with an "@@@"-joined name list. The converted handler is also kept for
	 * getUpdatedConfiguration.
	 */
	protected IBISPropertyHandler makeVersionCheck(InputStream is) {
	  Document doc = null;
		// Compressed contents stored in place of an XML or DB table file that cannot be loaded.
		String emptyXML = "UEsDBBQACAAIAIRclTAAAAAAAAAAAAAAAAAIAAAAWE1MOiBhYWGzsa/IzVEoSy0qzszPs1Uy1DNQUkjNS85PycxLt1UKDXHTtVCyt+OyCUlMyklVSEktTi7KLCgBq1UCctMSS3NKgEx9OwBQSwcIQWDz3UUAAABJAAAAUEsBAhQAFAAIAAgAhFyVMEFg891FAAAASQAAAAgAAAAAAAAAAAAAAAAAAAAAAFhNTDogYWFhUEsFBgAAAAABAAEANgAAAHsAAAAAAA==";
		String emptyDB = "UEsDBBQACAAIAIRclTAAAAAAAAAAAAAAAAAHAAAAREI6IGJiYrVTyQrCMBC9+xXSu63eRGILVoRKcWv1KmkTpRITyeLy9yYVWnKwotRDhnnJy5tkFhDcz6R7xVwUjI6dgdt3upjmDBX0OHa26aw3dAK/A6JJlISMUpxLxm2+D1acXTCXj7gQska1t4Bn7CfreB8yElHgWfsVaweJ0tB7hz8pL5VsXRpl203crHpCWT5ixqCM6vMfoiiB+V+yksKM4NaVV1CIG+Oo/WzjA1RElvz2xXmh2zYk+vHN2kJR1xTVNUV159os9ZqW13+IK00NFlZjfPujyn0NmGcNo/8EUEsHCMM7cszaAAAAwwMAAFBLAQIUABQACAAIAIRclTDDO3LM2gAAAMMDAAAHAAAAAAAAAAAAAAAAAAAAAABEQjogYmJiUEsFBgAAAAABAAEANQAAAA8BAAAAAA==";
	  try {
	    // On a parse error doc stays null and the conversion below is skipped.
	    doc = XmlUtil.getDocument(is);
	  } catch (VelnonexException e) {
	    Tracer.error("Can not parse document: ", e);
	  }
		IBISPropertyHandler pHandler = new IBISPropertyHandler(doc);

		if (pHandler.size()<1 && doc != null && doc.getRootElement().getName().equals("LookupConfig")) {
		  if (Tracer.isDebugEnabled()) {
		    Tracer.debug("makeVersionCheck() - updating configuration file!");
		  }
			List<Element> tasks = doc.getRootElement().elements();
			if (tasks.size() > 0) {
				String configFileList = "";
				int counter = 0;
		      Iterator<Element> iter = tasks.iterator();
		      while( iter.hasNext() ){
		        Element task =  iter.next();
		        // The id sets the task number; a missing or non-numeric id uses the previous
		        // number plus one, e.g. ids "3" then "x" give tasks 3 and 4.
		        String taskNr = task.attributeValue("id");
		        try {
		          counter = Integer.parseInt(taskNr);
		        } catch (Exception e) {
		          counter++;
		        }
		        Element xpath = task.element("XPath");
		        // A task without XPath is skipped, but its number is already used, so the next
		        // task without a numeric id continues after it.
		        if (xpath == null) {
		          continue;
		        }
				pHandler.setProperty("task." + counter + ".xpath", xpath.getText());
		        Element active = task.element("Active");
		        if (active != null) {
		          pHandler.setProperty("task." + counter + ".active", active.getText());
		        }
		        Element caseS = task.element("CaseSencitive");
		        if (caseS != null) {
		          pHandler.setProperty("task." + counter + ".case-sensitive", caseS.getText());
		        }
		        Element invert = task.element("Invert");
		        if (invert != null) {
		          pHandler.setProperty("task." + counter + ".invert", invert.getText());
		        }
		        Element config = task.element("Table");
		        if (config != null) {
		          String configFile = config.getText();
		          if (configFile.startsWith("XML:")) {
		            // Keeps the text after the first space, so "XML: codes.xml" gives "codes.xml";
		            // text with the prefix but no space makes indexOf return -1 and substring
		            // throw.
		            configFile = configFile.substring(configFile.indexOf(" ")).trim();
		            // A file that cannot be loaded gives null here, and the placeholder content is
		            // stored instead.
		            Document docXML = XmlUtil.getDocument(TABLE_PATH+configFile);
					      if (docXML != null) {
		              pHandler.setProperty("XML: "+ configFile, XmlUtil.compressDocument(docXML, configFile));
					      } else {
		              pHandler.setProperty("XML: "+ configFile, emptyXML);
					        if (Tracer.isDebugEnabled())
		                Tracer.debug("Task config table "+TABLE_PATH+configFile+ " (XML) not found !");
					      }		            
		            pHandler.setProperty("task." + counter +".config-name", "XML: "+configFile);
		            // The substring check skips names already listed, but also a name that occurs
		            // inside a longer one already in the list, e.g. "XML: a" after "XML: ab".
		            if (configFileList.indexOf("XML: " +configFile)==-1) {
		              if (configFileList.equals("")) {
		                configFileList=configFileList+"XML: " +configFile;
		              } else {
		                configFileList=configFileList+"@@@XML: " +configFile;
		              }
		            }
		          } else if (configFile.startsWith("DB:")) {
		            configFile = configFile.substring(configFile.indexOf(" ")).trim();
		            Document docDB = XmlUtil.getDocument(DBCONFIG_PATH+configFile);
					      if (docDB != null) {
		              pHandler.setProperty("DB: "+ configFile, XmlUtil.compressDocument(docDB, configFile));
					      } else {
	                pHandler.setProperty("DB: "+ configFile, emptyDB);
					        if (Tracer.isDebugEnabled())
		                Tracer.debug("Task config table "+DBCONFIG_PATH+configFile+ " (DB) not found !");
					      }		            
		            pHandler.setProperty("task." + counter +".config-name", "DB: "+configFile);
		            if (configFileList.indexOf("DB: " +configFile)==-1) {
		              if (configFileList.equals("")) {
		                configFileList = configFileList + "DB: " +configFile;
		              } else {
		                configFileList = configFileList + "@@@DB: " +configFile;
		              }
		            }
		          }
		        }
		        else {
		          // A task without Table keeps its xpath and flags but gets no config-name.
		          if (Tracer.isDebugEnabled())
		            Tracer.debug("Task config table is not set!");
		          continue;
		        }
		      }
			  // The list is written even when empty, and the converted handler is remembered for
			  // getUpdatedConfiguration.
			  pHandler.setProperty("lookup.config.name.list",configFileList);
	          if (Tracer.isDebugEnabled()) {
	            Tracer.debug("Updated Config file: " + pHandler.toString());			    
	          }
	          newPropertiesHandler = pHandler;
			} else {
		        if (Tracer.isDebugEnabled()) {
		          Tracer.debug("No tasks found in old config file!");
		          Tracer.debug("Config file: " + doc.asXML());
		        }
	        }
	    }
		return pHandler;
	}

	/**
	 * Returns null unless some makeVersionCheck call on this instance converted an old
	 * LookupConfig; once set, the value stays for later calls.
	 */
	public IBISPropertyHandler getUpdatedConfiguration() {
		return newPropertiesHandler;
	}
}

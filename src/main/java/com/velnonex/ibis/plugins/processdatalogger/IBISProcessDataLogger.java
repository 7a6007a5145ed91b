/*
 * Reads one XML input message, builds a map of column name to value for each node matched by a
 * configured reference XPath (or a single map when none is configured or nothing matches), and
 * inserts each non-empty map as one row into a configured table. Rows go either through the IS log
 * DAO or into an insert-query document that is handed to a DBConnector with connection settings
 * copied from the module configuration. Column values come from workspace properties, from XPath
 * 2.0 expressions evaluated against the current reference node or the whole document, or from
 * static configuration text. After any inserts, the input bytes are written unchanged to the first
 * output stream, which is then flushed and closed.
 */
package com.velnonex.ibis.plugins.processdatalogger;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.db.DBConnector;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.log.IBISLogsDAO;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathVariableResolver;

import net.sf.saxon.trans.XPathException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.tree.DefaultElement;

/**
 * The "Process Data Logger" plugin allows to log arbitrary process specific
 * information into a database table, either in the IS log database or in an
 * external database.
 * Data represented as per the configuration of the Process Data Logger module
 * will be inserted as one row per reference node (or one row if no reference
 * node is configured) in the configured database table.
 *
 */
public class IBISProcessDataLogger implements I_IBISPluginInterface {

   /** logger instance */
   private final static IBISTracer Tracer = IBISTracer.getTracer(IBISProcessDataLogger.class);
   
   /**
    * Configuration key for the reference XPath; a blank value, an invalid expression or an
    * expression that matches nothing each lead to a single row built against the whole document.
    */
   public final static String PROPERTY_KEY_REFERENCE_XPATH_NODE = "ReferenceNodeXPath";
   /**
    * Configuration key for a map property of prefix to namespace URI; when the key is absent, the
    * prefixes declared in the input document are used instead.
    */
   private final static String PROPERTY_KEY_NAMESPACEMAP = "namespacesMap";
     
	/**
	 * Requires config properties in propertyMessages[0], workspace properties in
	 * propertyMessages[1], exactly one input stream and at least one output stream; the input
	 * bytes are echoed to outputMessages[0].
	 */
	public void execute(InputStream[] inputMessages,
			InputStream[] propertyMessages,
			OutputStream[] outputMessages,
			OutputStream[] propertyOutputMessages) throws VelnonexException {

	   if (Tracer.isInfoEnabled()) Tracer.info("execute()");
	   
		if (inputMessages == null || inputMessages.length == 0 || inputMessages[0] == null) { 
	      throw new VelnonexException("MissingInputMessage");
	   }
		if (propertyMessages == null || propertyMessages.length == 0 || propertyMessages[0] == null) { 
	      throw new VelnonexException("MissingPropertyMessage");
	   }
		// Indexes the second entry directly, so the property array must hold at least two entries;
		// a one-element array fails here with an index exception rather than this error key.
		if (propertyMessages[1] == null) { 
	      throw new VelnonexException("MissingPropertyMessage");
	   }
		if (outputMessages == null || outputMessages.length == 0 || outputMessages[0] == null) { 
	      throw new VelnonexException("MissingOutputMessage");
	   }
		// Checked only after the null checks above, so this rejects any array with more than one
		// input stream.
		if (inputMessages.length != 1) { 
	      throw new VelnonexException("OnlyOneInputMessageSupported");
	   }

		//get configuration properties
	   IBISPropertyHandler configPropertyHandler = new IBISPropertyHandler(propertyMessages[0]);
	   // Workspace properties supply the values of columns flagged ".sp" and are forwarded as the
	   // second property stream to the external DB connector.
	   IBISPropertyHandler wspPropertyHandler = new IBISPropertyHandler(propertyMessages[1]);
      
	   //get XML
	   ByteArrayOutputStream boas;
      try {
         // The whole input is buffered so the same bytes can be parsed for column values and later
         // copied to the output.
         boas = IBISUtilsHandler.readStream(inputMessages[0]);
      }
      catch (Exception ex) {
         Tracer.debug(ex);
         throw new VelnonexException("MissingInputMessage", ex);
      }	   
      
      // collect the column values and insert them into the configured table
      HashMap[] allMaps = getColumnValueMap(boas, configPropertyHandler, wspPropertyHandler);
      if(allMaps.length > 0){
      	List<List<String[]>> columnMappings = new ArrayList<List<String[]>>();
      	for (HashMap map : allMaps) {
         	// A map is empty when no "column.1.name" is configured or every column is flagged
         	// ignored; such a map produces no row.
         	if(!map.isEmpty()){
         		String[] columnNames = new String[map.size()];
               String[] columnValues = new String[map.size()];
               int counter = 0;
               // Names and values are filled in one pass over the same key iteration, so index i
               // in both arrays refers to the same column; a value may be null when a workspace
               // property is missing.
               for(Iterator it = map.keySet().iterator(); it.hasNext();){
               	String colName = (String)it.next();
                  columnNames[counter] = colName;
                  columnValues[counter] = (String)map.get(colName);
                  counter++;
               }
               List<String[]> columnMappingEntry = new ArrayList<String[]>(2);
               columnMappingEntry.add(columnNames);
               columnMappingEntry.add(columnValues);
               columnMappings.add(columnMappingEntry);
            }
				
			}
      	String tableName = configPropertyHandler.getProperty("DBTableName");
      	// Any value other than the default "IS Log Database" routes the rows to the external
      	// database configured in the module properties.
      	String source = configPropertyHandler.getProperty("DBSourceName", "IS Log Database");
      	long start = System.currentTimeMillis();
      	if (source.equals("IS Log Database")) {
      		IBISLogsDAO logger = IBISController.getInstance().getLoggerInstance().logsDAO;
      		for (int j = 0; j < columnMappings.size(); j++) {
      			List<String[]> columnMappingEntry = columnMappings.get(j);
      			// One insert call per row; if a later row fails, the rows inserted before it are
      			// not undone here.
      			logger.insertAllTablesWithThrow(columnMappingEntry.get(0), columnMappingEntry.get(1), tableName);
      		}
      		if (Tracer.isDebugEnabled()) Tracer.debug("time to insert (system DB): " + (System.currentTimeMillis() - start));
      	}
      	else {
      		// The workspace properties are passed through so the DBConnector receives them as its
      		// second property stream.
      		InputStream systemProperties = wspPropertyHandler.getInputStream();
      		insertToExternalDatabase(columnMappings, tableName, configPropertyHandler, systemProperties);
      		if (Tracer.isDebugEnabled()) Tracer.debug("Time to insert (external DB): " + (System.currentTimeMillis() - start));
      	}
      }  	   
      
	try{
		// The output is always the unmodified input, whether or not any row was inserted.
		outputMessages[0].write(boas.toByteArray());
	}
	catch(Exception e){
		Tracer.error("execute(): could not write the content to the output stream.",e);
		throw new VelnonexException("CouldNotWriteXMLContentToOutputStream",e);
	}
	finally{
		//finally close the output stream
	    try{ outputMessages[0].flush(); } catch(Exception _ex){Tracer.error(_ex);}
	    // Flush and close run in finally, so the output stream is closed even when the write
	    // fails; errors here are only logged.
	    try{ outputMessages[0].close(); } catch(Exception _ex){Tracer.error(_ex);}
	}

	}
	
	
	
	private void insertToExternalDatabase(List columnMappings, String tableName, IBISPropertyHandler pHandler, InputStream systemProperties) throws VelnonexException {
		// building the XML
		Document queries = DocumentHelper.createDocument(DocumentHelper.createElement("queries"));
		for (int j = 0; j < columnMappings.size(); j++) {
			List columnMappingEntry = (List)columnMappings.get(j);
			String columnNames[] = (String[])columnMappingEntry.get(0);
			String columnValues[] = (String[])columnMappingEntry.get(1);
			Element query = DocumentHelper.createElement("query");
			query.addAttribute("type", "insert");
			queries.getRootElement().add(query);
			//define mapping
			Element tables = DocumentHelper.createElement("tables");
			query.add(tables);
			Element table = DocumentHelper.createElement("table");
			tables.add(table);
			Element tableNames = DocumentHelper.createElement("tableNames");
			table.add(tableNames);
			Element _tableName = DocumentHelper.createElement("tableName");
			_tableName.addText(tableName);
			tableNames.add(_tableName);
			Element fields = DocumentHelper.createElement("fields");
			table.add(fields);
			Tracer.debug("column names: " + Arrays.asList(columnNames));
			Tracer.debug("column values: " + Arrays.asList(columnValues));
			for (int i = 0; i < columnNames.length; i++) {
				Element field = DocumentHelper.createElement("field");
				Element fieldName = DocumentHelper.createElement("fieldName");
				fieldName.setText(columnNames[i]);
				Element fieldValue = DocumentHelper.createElement("fieldValue");
				fieldValue.setText(columnValues[i]);
				field.add(fieldName);
				field.add(fieldValue);
				fields.add(field);
			}
		}
		InputStream in = XmlUtil.documentToInputStream(queries);
		DBConnector dbConnector = new DBConnector();
		// Connection settings come from getDBConfigProperties, which combines fixed executor
		// settings with the user's database settings.
		InputStream propStream = getDBConfigProperties( pHandler).getInputStream();
		InputStream[] inArray = new InputStream[1];
		inArray[0] = in;
		InputStream[] propArray = new InputStream[2];
		propArray[0] = propStream;
		OutputStream[] outArray = new OutputStream[1];
		outArray[0] = new FastByteArrayOutputStream();
		propArray[1] = systemProperties;
		OutputStream[] propertyOutputStreams = new OutputStream[2];
		propertyOutputStreams[0] = new FastByteArrayOutputStream();
		propertyOutputStreams[1] = new FastByteArrayOutputStream();
		// Runs the whole query document synchronously; the in-memory output and property-output
		// buffers are not read afterwards, so only an exception signals failure.
		dbConnector.execute(inArray, propArray, outArray, propertyOutputStreams);
	}

	
	/**
	 * Parses the input once, then for each row walks "column.N.name" for N = 1, 2, … and reads the
	 * flags ".i" (ignore), ".sp" (workspace property), ".d" (XPath on the data stream) and
	 * ".xpath" (the expression, property name or static text). ".sp" takes precedence over ".d",
	 * and a column with neither flag stores the ".xpath" text itself.
	 */
	private HashMap[] getColumnValueMap(final ByteArrayOutputStream boas, final IBISPropertyHandler configPropertyHandler, final IBISPropertyHandler wsPropertyHandler) throws VelnonexException {
		String value = null;
		String col_name = null;
		String columnValue = null;
		boolean dataStream = false;
		boolean systemProp = false;
		Document source = null;
		boolean sourceParsed = false;
		String referenceXPath = configPropertyHandler.getProperty(IBISProcessDataLogger.PROPERTY_KEY_REFERENCE_XPATH_NODE, "");
		IBISProperty namespaceProperty = configPropertyHandler.get(PROPERTY_KEY_NAMESPACEMAP);
		Map namespaces = new HashMap();
		if(namespaceProperty != null && namespaceProperty instanceof MapProperty){
			namespaces = ((MapProperty)namespaceProperty).toMap();
		}
		
		if (!sourceParsed) {
			// The parsed document is shared by every row and every column evaluation.
			NamespaceAware nsa = new NamespaceAware(new ByteArrayInputStream(boas
					.toByteArray()));
			source = nsa.getDocument();
			// Namespaces declared in the input are used only when no "namespacesMap" property
			// exists at all; a non-map property leaves the empty map.
			if (namespaceProperty == null) {
				namespaces = nsa.getNamespacesByPrefix();
			}
			sourceParsed = true;
		}
		
		List nodes = new ArrayList();
		// Blank reference XPath means no nodes and therefore one map built against the whole
		// document.
		if(!"".equals(referenceXPath.trim())){
			nodes = getNodeList(referenceXPath, source, namespaces);
		}
		Tracer.debug("nodes sizes: " + nodes.size());
		HashMap[] maps = null;
		if(nodes.size()>0){
			maps = new HashMap[nodes.size()];
		}
		else{
			maps = new HashMap[1];
		}
		// Example: a reference XPath matching three nodes gives three maps, and in map k relative
		// column XPaths are evaluated against node k.
		for(int k = 0; k < maps.length; k++){
			HashMap<String, String> map = new HashMap<String, String>();
			Node node = null;
			if(nodes.size()>0){
				node = (Node)nodes.get(k);
			}
			int counter = 1;
			String pName = "column." + counter + ".name";
			// The loop stops at the first missing or empty name, so with columns 1 and 3
			// configured only column 1 is read.
			while(!(value = configPropertyHandler.getProperty(pName, "")).equals("")){
				col_name = value;
				pName = "column." + counter + ".i";
				boolean ignoreColumn = configPropertyHandler.getBoolProperty(pName,false);

				pName = "column." + counter + ".d";
				dataStream = configPropertyHandler.getBoolProperty(pName, false);

				pName = "column." + counter + ".sp";
				systemProp = configPropertyHandler.getBoolProperty(pName, false);

				pName = "column." + counter + ".xpath";
				value = configPropertyHandler.getProperty(pName,"");
				
				String dbDriverClass = configPropertyHandler.getProperty("driverClass");
				// The driver class is read from the module configuration; when it contains
				// "oracle" and the ".xpath" value is empty, the value becomes a single space,
				// which a static column then stores instead of "".
				if (StringUtil.isSet(dbDriverClass) && dbDriverClass.contains("oracle") &&StringUtil.isNotSet(value)) {
					value = " ";
				}
				if (!ignoreColumn) {
               if (systemProp) {
                  // The ".xpath" value is used as the workspace property name, and whatever the
                  // handler returns, null included, is stored.
                  columnValue = wsPropertyHandler.getProperty(value);
                  if(Tracer.isDebugEnabled()) {
                     if (columnValue != null) {
                        Tracer.debug("getColumnValueMap() column ("+ col_name + ") set value (type=wsp,name="+ value + ",value=" + columnValue + ")");
                     } else {
                        Tracer.debug("getColumnValueMap() column ("+ col_name + ") set value (type=wsp,name="+ value + ",value=null)");
                     }
                  }
                  map.put(col_name, columnValue);
               } else if (dataStream) {

                  // Data-stream columns need a parsed document; without one the whole call fails
                  // instead of storing a null value.
                  if (source == null) {
                     if(Tracer.isDebugEnabled()) {
                        Tracer.debug("getColumnValueMap() column ("+ col_name+ ") set value (type=datastream,xpath="+value + ",value=null)");
                     }
                     throw new VelnonexException("DocumentParseException");
                  }
                  try {
                     // Relative expressions are evaluated against the current reference node,
                     // while expressions starting with "/", and every expression when no reference
                     // node exists, use the whole document; for example "@id" reads the node's
                     // attribute while "/order/id" reads from the root.
                     if(node!=null && !value.startsWith("/")){
                        columnValue = evaluate( node, namespaces,value);
                     }
                     else{
                        columnValue = evaluate(source, namespaces,
                              value);
                     }
                  } catch (Throwable t) {
                     // Every error, including those already raised by evaluate, is re-wrapped
                     // under this key.
                     throw new VelnonexException("ProcessDataLoggerInvalidXpath", t);
                  }
                  if (Tracer.isDebugEnabled()) {
                     Tracer.debug("getColumnValueMap() column ("
                           + col_name
                           + ") set value (type=datastream,xpath="
                           + value
                           + ",value="
                           + columnValue
                           + ")");
                  }
                  map.put(col_name, columnValue);
               } else {
                  if (Tracer.isDebugEnabled()) Tracer.debug("getColumnValueMap() column (" + col_name+ ") set value (type=static,value="+ value+ ")");
                  map.put(col_name, value);
               }
				}
				// The counter advances for ignored columns too, so numbering continues across
				// them.
				counter++;
				pName = "column." + counter + ".name";
			}
			maps[k] = map;
		}
		
		return maps;
	}
	
	/**
    * Retrieves input properties for the Database-Connection
    */
   protected IBISPropertyHandler getDBConfigProperties(final IBISPropertyHandler moduleProperties) {
      // Fresh handler: fixed settings for the query executor first, then the user's connection
      // settings, each copied only when present in the module properties.
      IBISPropertyHandler handler = new IBISPropertyHandler();
      
      //set internal properties for the DBQueryExecuter
      handler.setProperty("TimeoutInterval", "600");
      handler.setProperty("OutputConnector", "true");
      handler.setProperty("ListenerConnector", "false");
      handler.setProperty("useStaticQuery", Boolean.FALSE.booleanValue());
      handler.setProperty("autoTypeRecognition", Boolean.TRUE.booleanValue());
      handler.setProperty("cacheAutoTypeRecognition", Boolean.TRUE.booleanValue());
      
      //a DBQueryExecuter provides much more properties for creating the xml output in different ways,
      //but not for us at all, just set these DBQueryExecuter properties to dummy values
      handler.setProperty("COLUMN", "C");
      handler.setProperty("COLUMN_VALUE", "V");
      handler.setProperty("ID", "id");
      handler.setProperty("ROW", "Row");
      handler.setProperty("COLUMN_NAME", "N");
      handler.setProperty("RESULT_SET", "ResultSet");
      handler.setProperty("metadata",Boolean.FALSE.booleanValue());
      handler.setProperty("WRITE_ID","false");
      handler.setProperty("autoCommit", Boolean.TRUE.booleanValue());
      handler.setProperty("outputClass", "com.velnonex.ibis.utils.query.ResultSetToXml" );
      
      //copy the database connection settings into the properties for the DBQueryExecuter from the module properties (given by parameter moduleProperties)
      
      // User configured source database properties (URL, User, PW)
      String _url = moduleProperties.getProperty("dbURL");
      if (_url != null) {
         handler.setProperty("dbURL", _url);
      }
      String _driver = moduleProperties.getProperty("driverClass");
      if (_driver != null) {
         handler.setProperty("driverClass", _driver);
      }
      String _user = moduleProperties.getProperty("user");
      if (_user != null) {
         handler.setProperty("user", _user);
      }
      String _passwd = moduleProperties.getProperty("Password");
      if (_passwd != null) {
         handler.setProperty("Password", _passwd);
      }
      String _encoding = moduleProperties.getProperty("encoding");
      // Encoding is copied only when non-empty, unlike the other connection settings, which are
      // copied when merely non-null.
      if (_encoding != null && !_encoding.equals("")) {
         handler.setProperty("encoding", _encoding);
      }   
      
      /*
       * Pooling
       */
      {
         
         String param = moduleProperties.getProperty("connectionPooling");
         if (param != null) {
            // Boolean.valueOf returns the shared Boolean.TRUE instance for "true" in any case, so
            // this identity test works; otherwise neither the pooling flag nor any "pool." setting
            // is forwarded.
            if (Boolean.valueOf(param) == Boolean.TRUE) {
               handler.setProperty("connectionPooling", param);
               param = moduleProperties.getProperty("pool.maxActive");
               if(param != null) handler.setProperty("pool.maxActive", param);
               param = moduleProperties.getProperty("pool.maxIdle");
               if(param != null) handler.setProperty("pool.maxIdle", param);
               param = moduleProperties.getProperty("pool.maxWait");
               if(param != null) handler.setProperty("pool.maxWait", param);
               param = moduleProperties.getProperty("pool.minEvictableIdleTimeMillis");
               if(param != null) handler.setProperty("pool.minEvictableIdleTimeMillis", param);
               param = moduleProperties.getProperty("pool.minIdle");
               if(param != null) handler.setProperty("pool.minIdle", param);
               param = moduleProperties.getProperty("pool.maxAge");
               if(param != null) handler.setProperty("pool.maxAge", param);
               param = moduleProperties.getProperty("pool.testOnBorrow");
               if(param != null) handler.setProperty("pool.testOnBorrow", param);
               param = moduleProperties.getProperty("pool.testOnReturn");
               if(param != null) handler.setProperty("pool.testOnReturn", param);
               param = moduleProperties.getProperty("pool.testWhileIdle");
               if(param != null) handler.setProperty("pool.testWhileIdle", param);
               param = moduleProperties.getProperty("pool.testOnConnect");
               if(param != null) handler.setProperty("pool.testOnConnect", param);
               param = moduleProperties.getProperty("pool.timeBetweenEvictionRunsMillis");
               if(param != null) handler.setProperty("pool.timeBetweenEvictionRunsMillis", param);
               param = moduleProperties.getProperty("pool.validationQuery");
               if(param != null) handler.setProperty("pool.validationQuery", param);
               param = moduleProperties.getProperty("pool.validationInterval");
               if(param != null) handler.setProperty("pool.validationInterval", param);
               param = moduleProperties.getProperty("pool.validationQueryTimeout");
               if(param != null) handler.setProperty("pool.validationQueryTimeout", param);
               param = moduleProperties.getProperty("pool.jmxEnabled");
               if(param != null) handler.setProperty("pool.jmxEnabled", param);
            }
         }
      }
      
      if(Tracer.isDebugEnabled()) {
         // the password is left out of the log on purpose
         Tracer.debug("getDBConfigProperties(): dbURL=" + _url + ", driverClass=" + _driver + ", user=" + _user);
      }
      return handler;
   }
   
	/**
	 * Compiles a dom4j XPath with the given prefixes and selects matching nodes; any failure is
	 * logged at debug level and yields an empty list, so an invalid reference XPath silently falls
	 * back to one document-level row.
	 */
	private List getNodeList(String _XPath, Object source, Map namespaces){
		List nodes = null;
		XPath xpath = null;
		try {
			xpath = DocumentHelper.createXPath(_XPath);
			// This removes the default-namespace entry from the caller's map itself, so the same
			// map later passed to evaluate no longer contains it either.
			namespaces.remove("");
			xpath.setNamespaceURIs(namespaces);
			nodes = xpath.selectNodes(source);
		} catch (Throwable t) {
			Tracer.debug("xpath is invalid: " + _XPath);
			nodes = new ArrayList();
		}
		return nodes;
	}
	  
	// evaluates the XPath 2.0 expression and returns the value of the first result node
	private String evaluate(Node node, Map<String, String> namespaces,
			String xPathExpression) throws VelnonexException {

		// No variable resolver is supplied, so the expression cannot refer to variables.
		XPathVariableResolver resolver = null;

		// The expression is compiled on every call, that is once per column per row.
		XPathExpression xpathExpression2 = XPathUtil.getXPath20(namespaces,
				xPathExpression, resolver);
		try {
			// Only the first result item is used. An element yields its data, any other dom4j
			// node (attribute, text) its string value, and an atomic value toString(). An empty or
			// non-list result gives "".
			Object evaledXPath = xpathExpression2.evaluate(node, XPathConstants.NODESET);
			if(evaledXPath != null && evaledXPath instanceof List && ((List)evaledXPath).size()>0){
				// DefaultElement is checked before the general Node case because a DefaultElement
				// is itself a Node and would otherwise reach that branch.
				if(((List)evaledXPath).get(0) instanceof DefaultElement){
					evaledXPath = ((DefaultElement)((List)evaledXPath).get(0)).getData();
					return evaledXPath.toString();
				}
				else if(((List)evaledXPath).get(0) instanceof Node){
					return ((Node)((List)evaledXPath).get(0)).getStringValue();
				}
				else{
					evaledXPath = ((List)evaledXPath).get(0);
					return evaledXPath.toString();
				}
			}
			else{
				return "";
			}
		} catch (XPathExpressionException e) {
			// This unwraps an VelnonexException raised inside the XPath function chain, so the
			// reported error carries the inner error key instead of the generic XPath text.
			if (e.getCause() instanceof XPathException
					&& e.getCause().getCause() instanceof VelnonexException) {
				VelnonexException nestedVelnonexException = (VelnonexException) e
						.getCause().getCause();
				// Only this error key is unwrapped one level further to report the innermost
				// exception's own error key.
				if (nestedVelnonexException.getErrorKey().equals(
						"ErrorFromMiscThrowVelnonexException")) {
					if (nestedVelnonexException.getNestedException() instanceof VelnonexException) {
						VelnonexException exceptionFromMiscThrowVelnonexEx = (VelnonexException) nestedVelnonexException
								.getNestedException();
						throw new VelnonexException("ErrorEvaluatingXPath",
								exceptionFromMiscThrowVelnonexEx,
								xPathExpression,
								exceptionFromMiscThrowVelnonexEx.getErrorKey());
					}
				}
			}
			// Any other XPath failure is reported with the expression and the text extracted from
			// the exception.
			throw new VelnonexException("ErrorEvaluatingXPath", xPathExpression,
					XPathUtil.extractXPathExceptionText(e));
		} catch (Exception e) {
			// Other exceptions raised during evaluation get the same error key and text extraction
			// as XPath failures.
			throw new VelnonexException("ErrorEvaluatingXPath", xPathExpression,
					XPathUtil.extractXPathExceptionText(e));
		}
	}
	
	
}

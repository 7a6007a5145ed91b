/*
 * Applies configured lookup tasks to one XML message and returns the same document with values
 * written into it. execute checks the streams, parses the input and the property message, sets the
 * XPath namespace map and then hands the data model to either this class's convert or a separate
 * converter class, chosen by whether the parentXPathUsed property is present. For each active
 * task, convert builds MatchNodeSet candidates with createSourceNodeList and fills the DB tables
 * through prepareDBTables, which sends batched queries built by createSQLSelectQuery to a
 * DBConnector. It then calls proccessNodeLookup on each table in turn, and
 * proccessNodeLookupDefault runs when no table matches and the task is not failFast. The
 * lookupDataModel and the xmlTables cache are instance state shared by all these steps, so
 * setLookupDataModel must be called before convert.
 */
package com.velnonex.ibis.plugins.complexlookup;

import com.velnonex.ibis.plugins.db.DBConnector;
import com.velnonex.ibis.plugins.lookup.IBISLookupConverter;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.xml.LookupDataModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * Namespace map, system properties and the convertEmpty2NULL flag are held by inherited accessors
 * that this class only calls; query skeleton building (createEmptySelectQuery, queryAppendField
 * and the six-argument queryAppendCondition) is also inherited.
 */
public class IBISComplexLookupConverter extends IBISLookupConverter
{
    private static final IBISTracer Tracer = IBISTracer.getTracer (IBISComplexLookupConverter.class);
    public static final String TABLE = "./Table"; //$NON-NLS-1$
    public static final String FALSE = "false"; //$NON-NLS-1$
    /**
     * Value of the type attribute put on query elements built here, such as the 0 = 1 seed term
     * and the right-hand side of conditions with empty values.
     */
    public static final String FORCE = "force"; //$NON-NLS-1$
    public static final String MAPPING_TABLE = "Mapping Table '"; //$NON-NLS-1$
    public static final String CONDITIONS = "conditions"; //$NON-NLS-1$
    
    /**
     * Configuration for the current run. execute sets it before calling convert, and convert and
     * every helper below read it without a null check.
     */
    private LookupDataModel lookupDataModel = null;
    
    /**
     * Cache keyed by mapping-table name that holds both kinds of table. XML tables are built
     * lazily by getMappingValueTable and stay for the life of the instance. DB tables are dropped
     * and rebuilt for each task in prepareDBTables.
     */
    private HashMap <String, LookupValueMapTable> xmlTables = new HashMap<String, LookupValueMapTable>();
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public void execute (InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages, OutputStream[] propertyOutputMessages) throws VelnonexException
    {
        if (Tracer.isDebugEnabled ())
        {
            Tracer.debug ("IBISComplexLookupTableConverter.execute"); //$NON-NLS-1$
        }
        
        // Only element 0 of each array is required. The input array must have exactly one entry
        // (checked below), while the property array may carry a second stream with system
        // properties.
        if (inputMessages == null || inputMessages.length == 0 || inputMessages[0] == null)
        {
            throw new VelnonexException ("MissingInputMessage"); //$NON-NLS-1$
        }

        if (propertyMessages == null || propertyMessages.length == 0 || propertyMessages[0] == null)
        {
            throw new VelnonexException ("MissingPropertyMessage"); //$NON-NLS-1$
        }

        if (outputMessages == null || outputMessages.length == 0 || outputMessages[0] == null)
        {
            throw new VelnonexException ("MissingOutputMessage"); //$NON-NLS-1$
        }
                
        if (inputMessages.length != 1)
        {
            throw new VelnonexException ("OnlyOneInputMessageSupported"); //$NON-NLS-1$
        }
        
        try
        {
        	// The optional second property stream is stored through the inherited setter.
        	// LookupConfig.parse reads it later, and getTableDataFromDB forwards it to the
        	// DBConnector.
        	if (propertyMessages.length > 1)
        	{
        		setSystemProperties(propertyMessages[1]);
        	}
        
        	//add inputMessages[0] to source 
        	Document source = null;
        	// A parse exception and a null result are both reported under the same
        	// InputIsNOTXMLMessage key.
        	try
        	{
        		source =  XmlUtil.getDocument (inputMessages[0]);
        	}
        	catch (Exception e){
        		throw new VelnonexException ("InputIsNOTXMLMessage", e);
        	}
        	
        	if (source == null)
        	{
        		throw new VelnonexException ("InputIsNOTXMLMessage");
        	}
        	
        	IBISPropertyHandler pHandler = new IBISPropertyHandler (propertyMessages[0]);
            LookupDataModel ldm = new LookupDataModel (pHandler);
            
            Document target = null;
            
            // When namespacesMap is missing or is not a MapProperty, an empty map is set instead.
            // The XPath helpers call remove on that map, so they always get a real map and never
            // one kept from elsewhere.
            IBISProperty mProp = pHandler.get("namespacesMap");
            if (mProp!= null && mProp instanceof MapProperty)
            {
                Map<String,String> sourceNamespaces = ((MapProperty) mProp).toMap ();
                setXpathNamespaces(sourceNamespaces);
            }
            else
            { 
                setXpathNamespaces (new HashMap <String, String> ());
            }
            
            // Only the presence of parentXPathUsed matters, not its value. When it is absent, the
            // other converter class gets the same data model and does the conversion.
            boolean isNewConfig = pHandler.containsProperty ("parentXPathUsed");
            
            if (isNewConfig)
            {
            	if (Tracer.isDebugEnabled ())
            	{
            		Tracer.debug ("Run new lookup code");
            	}
                setLookupDataModel (ldm);
                target = convert (source); //complex lookup execution
            }
            else
            {
            	if (Tracer.isDebugEnabled ())
            	{
            		Tracer.debug ("Run deprecated lookup code");
            	}
                IBISComplexLookupDeprecated deprecated = new IBISComplexLookupDeprecated ();
                deprecated.setLookupDataModel (ldm);
                target = deprecated.convert (source);  
            }
        	
            // Both branches return a document that is serialized as the single output; the new
            // path returns the parsed input itself after changing it in place.
            XmlUtil.documentToOutputStream (target, outputMessages[0]);
        }
        catch (VelnonexException iex)
        {
        	Tracer.error ("Lookup Converter error", iex); //$NON-NLS-1$
        	// Exceptions already of the plugin type are logged and rethrown unchanged, so their
        	// message keys reach the caller as they are.
        	throw iex;
        }
        catch(Exception ex)
        {
        	Tracer.error ("Lookup Converter error", ex); //$NON-NLS-1$
        	// An exception whose message contains the text "String cannot" is reported with the
        	// localized XpathChangesRequired description. All other exceptions become the generic
        	// InternalPluginError.
        	if (ex.getMessage() != null && ex.getMessage().contains("String cannot"))
        	{
        		throw new VelnonexException(IBISComplexLookupClient.getLangString("XpathChangesRequired.Description"));
        	}
        	throw new VelnonexException ("InternalPluginError", ex, "Lookup Converter"); //$NON-NLS-1$
        }
        catch(Throwable ex)
        {
        	// This branch handles Errors and other non-Exception throwables. An OutOfMemoryError
        	// gets its own key, and the rest carry their message, or toString when the message is
        	// null.
        	if (ex instanceof OutOfMemoryError)
        	{
        		throw new VelnonexException ("OutOfMemoryError"); //$NON-NLS-1$
        	}
            if (ex.getMessage () != null)
            {
                throw new VelnonexException ("IErrorIncludingMessage", ex.getMessage ()); //$NON-NLS-1$
            }
            throw new VelnonexException ("IErrorIncludingMessage", ex.toString ()); //$NON-NLS-1$
        }
    }
    
    /**
     * Must be called before convert, which reads the model through getLookupDataModel on every
     * task.
     */
    protected void setLookupDataModel (LookupDataModel ldm)
    {
    	lookupDataModel = ldm;
    }
    
    protected LookupDataModel getLookupDataModel ()
    {
    	return lookupDataModel;
    }
    
    /**
     * Runs the tasks in task-list order against the source and changes it in place. Each task's
     * flags come from attributes that default to false, and each task either finishes, is skipped
     * with a debug message, or ends the whole call with an exception when failFast applies.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected Document convert(Document source) throws VelnonexException
    {    	
    	// An empty task list is rejected before the null-source check, so a call with neither
    	// config nor source reports the missing config.
    	Vector<String> taskList = getLookupDataModel ().getTaskList ();
    	//check for configured tasks
    	if (taskList.isEmpty ())
    	{
    		throw new VelnonexException ("LookupConverterMissingConfig");
    	}
    	
    	if (source == null)
    	{
    		throw new VelnonexException ("LookupConverterMissingSource");
    	}
    	
    	if (Tracer.isDebugEnabled ())
    	{
    		Tracer.debug ("Found " + taskList.size () + " complex lookup tasks");
    	}
    	
    	for (String taskName : taskList)
    	{
    		Element task = getLookupDataModel ().getTask (taskName);
    		if (task != null)
            {
    		   // Boolean.parseBoolean is true only for the text "true" in any letter case, so a
    		   // missing or misspelled attribute turns that flag off, and an inactive task is
    		   // skipped.
    		   boolean active = Boolean.parseBoolean (task.attributeValue ("active", "false"));
    		   boolean failFast = Boolean.parseBoolean (task.attributeValue ("failFast", "false"));
    		   boolean ignoreNodeNotFound = Boolean.parseBoolean (task.attributeValue ("ignoreNodeNotFound", "false"));
    		   // The case attribute decides matching. When it is false, search values are
    		   // lower-cased in proccessNodeLookup and table cells are lower-cased in
    		   // getMatchValues.
    		   boolean caseSensitive = Boolean.parseBoolean (task.attributeValue ("case", "false"));

    		   if (active)
    		   {
    			   // Set per task before any query is built, because queryAppendCondition reads it
    			   // when it turns empty key values into conditions. The value stays on the
    			   // instance after the task ends.
    			   setConvertEmpty2NULL (Boolean.parseBoolean(task.attributeValue ("convertEmpty2NULL", "false")));

    			   if (Tracer.isDebugEnabled ())
    			   {
    				   Tracer.debug ("Processing Complex lookup task '" + taskName + "' ");
    			   }
    			   
    			   //no lookup tables
    			   List <? extends Node> tablesList = task.selectNodes ("./Model/Column[@type='table']");
    			   // Columns of type table name the lookup tables in order of preference. The
    			   // first table that yields a match for a node wins, and the rest are not tried
    			   // for that node.
    			   if (tablesList.isEmpty ())
    			   {
    				   if (Tracer.isDebugEnabled ())
    				   {
    					   Tracer.debug ("No lookup tables! Complex lookup task '" + taskName + "' - proccesing aborted!");
    				   }
    				   continue;
    			   }
    			   
    			   if (Tracer.isDebugEnabled ())
    			   {
    				   Tracer.debug ("Tables count in task: " + tablesList.size ());
    			   }

    			   //read lookup config
    			   LookupConfig lookupConfig = new LookupConfig ();
    			   // LookupConfig supplies the parent XPath, the search and locator XPaths, the
    			   // key-to-column mapping for each table, the fixed column values and the replace
    			   // and create actions.
    			   lookupConfig.parse (task, systemProperties);

    			   // A parent XPath that is blank after trimming ends the call when failFast is
    			   // set. Otherwise only this task is skipped.
    			   if (lookupConfig.getParentXPath () == null ||
    					   lookupConfig.getParentXPath ().trim ().equals (""))
    			   {
    				   if (failFast)
    				   {
    					   throw new VelnonexException ("LookupNoParentXpath", taskName);	
    				   }
                       else
                       {
                            if (Tracer.isDebugEnabled ())
    				        {
                                Tracer.debug ("Parent node xpath not set - skip processing");
                            }
                            continue;
                       }
    			   }
    			   
    			   // Without search XPaths, createSourceNodeList would reject every parent anyway,
    			   // so the task is skipped here with a clearer debug message.
    			   if (lookupConfig.getMapXpathExpCount () == 0)
    			   {
    				   if (Tracer.isDebugEnabled ())
    				   {
    					   Tracer.debug ("No 'Search' parameter! Complex lookup task '" + taskName + "' - proccesing aborted!");
    				   }
    				   continue;
    			   }
    			   
    				//create source nodeList
    			   List <MatchNodeSet> sourceNodes = createSourceNodeList (source, lookupConfig);

    			   if (Tracer.isDebugEnabled ())
    			   {
    				   Tracer.debug ("Found source node list size: " + sourceNodes.size ());
    			   }

    			   // No parent passed the search and locator checks. This is an error only when
    			   // failFast is set and ignoreNodeNotFound is not, and the message lists each
    			   // search XPath on its own indented line.
    			   if (sourceNodes.isEmpty ())
    			   {
    				   if (failFast && !ignoreNodeNotFound)
    				   {
    					   StringBuilder notFoundValue = new StringBuilder ();
    					   Set <String> xpSet = lookupConfig.getMapXpathExp ();
    					   for (String string : xpSet)
    					   {
    						   notFoundValue.append ("\n  ");
    						   notFoundValue.append (string);
    					   }

    					   throw new VelnonexException ("LookupNodesNotFound",  notFoundValue.toString ());
    				   }
    				   continue;
    			   }
        		   
        		   // DB tables must be loaded before the node loop, because proccessNodeLookup
        		   // reads only the cached xmlTables. The raw cast is needed because the selected
        		   // Column nodes are typed as Node but used as Elements.
        		   prepareDBTables (sourceNodes, (List) tablesList, lookupConfig);

        		   
        		   //process lookup actions 
        		   for (MatchNodeSet srcNode : sourceNodes)
        		   {
        			   // searchParam is overwritten for each table tried. If nothing matches, the
        			   // error message therefore shows the search values for the last table in the
        			   // list.
        			   boolean found = false;
        			   String searchParam = "";
        			   for (Iterator<?> iterator = tablesList.iterator(); iterator.hasNext();)
        			   {
    						Element tn = (Element)iterator.next();
    						String tableName = tn.attributeValue("name");
    						found = proccessNodeLookup (srcNode, lookupConfig, tableName, caseSensitive);
    						searchParam = formatSearchParam (srcNode, lookupConfig, tableName); 
    						if (found)
    						{
    							break;
    						}
    					}
        			   // When failFast is set, the message lists each stored search XPath with its
        			   // value, re-read from the parent now, or "=null" when it no longer
        			   // resolves. Otherwise the defaults from the actions are applied to this
        			   // node.
        			   if (!found)
        			   {
        				   if (failFast)
        				   {
                               String notFoundValue = "";
				   			   HashMap <String, Node> map = srcNode.getAll ();
				   			   for (String xpath : map.keySet ())
				   			   {
				   				   String value  = srcNode.getValue (xpath);
				   				   if (notFoundValue.length () > 0){ notFoundValue = notFoundValue + "\n  ";};
				   				   if (value != null)
				   				   {
				   					   notFoundValue = notFoundValue + xpath + "=" + value; 
				   				   }
				   				   else
				   				   {
				   					   notFoundValue = notFoundValue + xpath + "=null";
				   				   }
				   			   }
				   			   throw new VelnonexException("LookupValueNotFoundWithParam", notFoundValue, searchParam);
        				   }
        				   else
        				   {
                            proccessNodeLookupDefault (srcNode, lookupConfig);
        				   }
        			   }
        		   }
    		   }
    		   else
    		   {
    			   if (Tracer.isDebugEnabled ())
    			   {
    				   Tracer.debug ("Complex lookup task '" + taskName + "' is not activated!");
    			   }
    			   continue;
    		   }
            }
    		else
    		{
    			if (Tracer.isDebugEnabled ())
    			{
    				Tracer.debug ("Can not find complex lookup task '" + taskName + "' in module configuration!");
    			}
    			continue;
    		}
    	 }
    	// The same Document object that came in is returned, now carrying all replacements and
    	// created nodes.
    	return source;
    }
    
    /**
     * Builds the text of the error message from the same key-to-column mapping that
     * proccessNodeLookup uses. For example, key ./Id mapped to column ID with value 7, plus fixed
     * column CC set to DE, gives "{ID=7 (xpath), CC=DE (fixed)}" in key-set order. Values are
     * shown raw, without trimming or lower-casing.
     */
    private String formatSearchParam (MatchNodeSet srcNode, LookupConfig config, String tableName)
    {
    	String searchStrParam = "{";
    	//write search param to err msg
    	LookupValueMapTable mapTable = getMappingValueTable (tableName);
    	if (mapTable != null)
    	{
    		Set <String> xpathKeys = config.getTablesKeys ();
    		for (String xpath : xpathKeys)
    		{
    			
    			String[] colParam = config.getTableCol (xpath, tableName);
    			if (colParam != null)
    			{
    				String col = colParam[0];
    				String fixed = colParam[1];
    				String searchKey = fixed != null ? fixed : srcNode.getValue (xpath);
    				String valExp = fixed != null ? " (fixed)" : " (xpath)";
    				// A length above 1 means an entry already follows the opening brace, so a
    				// separator is needed first.
    				if (searchStrParam.length () > 1)
    				{
    					searchStrParam = searchStrParam + ", ";
    				}
    				searchStrParam = searchStrParam + col + "=" + searchKey + valExp;
    			}
    		}
    	}
    	searchStrParam = searchStrParam + "}";
		return searchStrParam;
    }
    
    /**
     * Turns each node selected by the parent XPath into a MatchNodeSet. A node is kept only if
     * every search XPath selects at least one node under it and every locator XPath also does, and
     * each kept set gets the fixed column values. For example, with parent //Order and search
     * ./Id, an Order that has no Id is dropped.
     */
    @SuppressWarnings("unchecked")
	protected List<MatchNodeSet> createSourceNodeList(Document source, LookupConfig sXPath) 
    {
    	 List<MatchNodeSet> nodeList = new ArrayList<MatchNodeSet> ();
    	 String parentXpath = sXPath.getParentXPath ();
    	 
    	 if (Tracer.isDebugEnabled ())
    	 {
    		 Tracer.debug ("parent: " + parentXpath );
    	 }
    	 // A null parent XPath gives an empty list. convert already stops earlier on a blank one,
    	 // so this guards other callers.
    	 if (parentXpath == null)
    	 {
    		 return nodeList; 
    	 }
    	 //select all parent nodes 
    	 List <Node> parentNodes = getNodeList (parentXpath, source); 
    	 
    	 // XPath failures inside getNodeList return an empty list, so an invalid parent XPath
    	 // yields no candidates instead of an exception.
    	 for (int k = 0; k < parentNodes.size (); k++)
    	 {
    		 Node pn = parentNodes.get (k);
    		 MatchNodeSet mnSet = new MatchNodeSet (pn, getXpathNamespaces ());
    		 boolean found = true;
    		 Set <String> mapXpath = sXPath.getMapXpathExp ();
    		 if (!mapXpath.isEmpty ())
    		 {
    			 for (String xpath : mapXpath)
    			 {
    				 List<Node> list = getNodeList(xpath, pn);
    				 // The stored node is used only for the keys of the not-found message. Lookup
    				 // values are read again through getValue, which evaluates the XPath from the
    				 // parent.
    				 if (list.size () == 1)
    				 {
    					 Node node = list.get (0);
    					 mnSet.add (xpath, node);
    				 }
    				 else
    					 if (list.size () > 1) //cannot select one unique node
    					 {
    						 // With several hits, the first node in document order is stored.
    						 // getValue's selectSingleNode also takes the first, so the two agree.
    						 Node node = list.get (0);
    						 mnSet.add (xpath, node);
    						 if (Tracer.isDebugEnabled ())
    						 {
    							 Tracer.debug ("exist several (" + list.size () + ") nodes from parent! " + 
    									 "pr:" + pn.getUniquePath () + " select xp: " + xpath);
    						 }
    					 }
    					 else
    					 {
    						 found = false;
    						 break;
    					 }
    			 }
    			 if (found) //check locator XPath for Next parent
    			 {
    				 // Locator XPaths act only as filters. Their nodes are not stored, and an
    				 // empty locator set passes every parent.
    				 Set <String> locatorXpath = sXPath.getLocatorXpathExp ();
    				 for (String xpath : locatorXpath)
    				 {
    					 List<Node> list = getNodeList (xpath, pn);
    					 if (list.isEmpty ())
    					 {
    						 found = false;
    						 break;
    					 }
    				 }
    			 }
    		 }
    		 else
    		 {
    			 // With no search XPaths no parent qualifies, which matches the early skip in
    			 // convert.
    			 found = false;
    		 }
    		 if (found)
    		 {
    			 mnSet.addAllFixedColumns (sXPath.getFixedColumnsValues ());
    			 nodeList.add (mnSet);
    		 }
    	 }
    	 if (Tracer.isDebugEnabled ())
    	 {
    		 Tracer.debug ("found node list size: " + nodeList.size ());
    	 }
    	 return nodeList;
    }
    
	/**
	 * Looks up one node set in one table and applies the actions if a row matches. It returns
	 * false and changes nothing when the table is not available, when any key XPath has no column
	 * for this table, or when no row matches. A fixed value takes the place of the XPath value,
	 * and keys whose value is null are left out, so the row is matched on the remaining columns
	 * only.
	 */
	protected boolean proccessNodeLookup (MatchNodeSet srcNode, LookupConfig config, String tableName, boolean caseSensitive)
	{	  
		boolean found = false;
		//search match in database table 
		LookupValueMapTable mapTable = getMappingValueTable (tableName);
		// getMappingValueTable returns null for a DB table whose query was never built, so such a
		// table never matches.
		if (mapTable != null)
		{
			//search for match in database
			HashMap <String, String> searchParam = new HashMap <String, String> ();
			Set <String> xpathKeys = config.getTablesKeys ();
			for (String xpath : xpathKeys)
			{
				String[] colParam = config.getTableCol (xpath, tableName);
				if (colParam != null)
				{
					String col = colParam[0];
					String fixed =  colParam[1];
					String searchKey = fixed != null ? fixed : srcNode.getValue (xpath);
					// DB rows were queried with trimmed keys and their cells are trimmed, so the
					// search value is trimmed the same way for DB tables.
					if (searchKey != null && getLookupDataModel ().getMappingTable (tableName).attributeValue ("type", "").equals ("DB"))
					{
						searchKey = searchKey.trim ();
					}
					if (searchKey != null)
					{
						// Lower-casing here pairs with getMatchValues lower-casing the cell when
						// caseSensitive is false. For example, a source value "AbC" is searched as
						// "abc" and matches a cell "ABC".
						searchParam.put (col, (caseSensitive ? searchKey : searchKey.toLowerCase () ));
					}
				}
				else
				{
					if (Tracer.isDebugEnabled ())
					{
       					Tracer.debug ("can not find column for "+ "(table="+ "'" + tableName + "')");
					}
					// Returning at once makes convert move on to the next table in its list for
					// this node.
					return found;
				}
			}
			if (Tracer.isDebugEnabled ())
			{
				Tracer.debug ("search param: " + searchParam);
			}
			// The result is the whole first matching row as a map from column name to cell value,
			// or null. An empty search map also gives null.
			HashMap <String, String> match = mapTable.getMatchValues (searchParam, caseSensitive);
			if (match == null)
			{
				if (Tracer.isDebugEnabled ())
				{
					Tracer.debug ("search" +  " match null");
				}
			}
			if (match != null )
			{
				//process replace Action
				List <LookupAction> replaceList = config.getReplaceActions ();
				// Replace actions only overwrite nodes that already exist. Each action names its
				// own column per table, and a missing column or value leaves the targets as they
				// are. Elements get new text, attributes a new value, and other node types are
				// ignored.
				for (LookupAction replace : replaceList)
				{
					String xpath = replace.getXpath ();
					String column = replace.getColumnName (tableName);
					if (column != null)
					{
						String replaceValue = match.get (column);
						if (replaceValue != null)
						{	
							if (Tracer.isDebugEnabled ())
							{
								Tracer.debug ("Replace value: " + replaceValue);
							}
							// Target XPaths are relative to the candidate's parent node, not to
							// the document root.
							List<Node> targetNodes =  getNodeList (xpath , srcNode.getParent ());
							for (Object target : targetNodes)
							{
								if (target instanceof Element)
								 ((Element)target).setText (replaceValue);
								else
								 if (target instanceof Attribute)
								 {
								    ((Attribute)target).setValue (replaceValue);
								 }
							}
						}
					}
				}
				//process create Action
				List <LookupAction> createList = config.getCreateActions ();
				// Create actions behave like replace when the target already exists. Otherwise
				// they build the missing element or attribute under the parent node.
				for (LookupAction create : createList)
				{
					String xpath = create.getXpath ();
					String column = create.getColumnName (tableName);
					if (column != null)
					{
						String createValue = match.get (column);
						if (createValue != null)
						{	
							if (Tracer.isDebugEnabled ())
							{
								Tracer.debug ("Create value: " +  createValue + "  xpath: " + xpath);
							}
							Node parentNode = srcNode.getParent ();
							List<Node> targetNodes =  getNodeList (xpath , parentNode);
							if (!targetNodes.isEmpty ()) //target node already exist
							{
								if (Tracer.isDebugEnabled ())
								{
									Tracer.debug ("nodes exit do not create - replace nodes: " + targetNodes);
								}
								for (Object target : targetNodes)
								{
									if (target instanceof Element)
									 ((Element)target).setText (createValue);
									else
									{
										 if (target instanceof Attribute)
										 {
										    ((Attribute)target).setValue (createValue);
										 }
									}
								}
							}
							else
						   {
							   // Worked case: for "Header/Info/@code", pos is the last slash and
							   // the next character is "@", so attName becomes "code" and xpath
							   // becomes "Header/Info". The attribute then goes on the existing
							   // Info elements, or on a path built by makeElement. The (pos + 2)
							   // check requires at least one character after "@".
							   int pos = xpath.lastIndexOf ("/");
							   if (pos > -1 && (pos + 2) < xpath.length () && 
									   xpath.substring (pos + 1, pos + 2).equals ("@"))
							   {//we creating attribute in the last node in xpath
								   String attName = xpath.substring (pos + 2);
								   xpath = xpath.substring (0, pos);
								   targetNodes =  getNodeList (xpath , parentNode);
								   if (!targetNodes.isEmpty ())
								   {
									   for (Object target : targetNodes)
									   {
										   if (target instanceof Element)
										   {
											   ((Element)target).addAttribute (attName, createValue);
										   }
									   }
								   }
								   else
								   {
									   // makeElement builds the slash-separated element path under
									   // the parent. A failing cast or path build is swallowed, so
									   // that action simply writes nothing.
									   try
									   {
										   Element created =  DocumentHelper.makeElement ((Element)parentNode, xpath);
										   if (created != null)
										   {
											   created.addAttribute (attName, createValue);
										   }										   
									   }
									   catch(Exception ex)
									   {
										   //ignore
									   }
								   }
							   }
							   else
							   if (xpath.startsWith ("@"))
							   {
								   // A bare "@name" XPath puts the attribute directly on the
								   // parent, which must be an Element here.
								   String attName = xpath.substring (1);
								   ((Element)parentNode).addAttribute (attName, createValue);  
							   }
							   else
							   {
								   try
								   {
									   // For a plain element path, makeElement creates the
									   // elements in the path that are not there yet, and the
									   // deepest one receives the text.
									   Element created =  DocumentHelper.makeElement ((Element)parentNode, xpath);
									   if (created != null)
									   {
										   created.setText (createValue);
										   
									   }
								   }
								   catch(Exception ex)
								   {
									   //ignore
								   }
							   }
						   }
						}
					}
				}
				// found is true whenever a row matched, even if no action wrote anything, so later
				// tables are not tried for this node.
				found = true;
			}
			else
			{
				found = false;
			}
		} 
		
		return found;	
    }
	
	/*
	 *proccess Default - wenn kein match gefunden wird oder match ist defect
	 */
	protected boolean proccessNodeLookupDefault (MatchNodeSet srcNode, LookupConfig config)
	{
		// Applies each action's default value and skips actions without one, following the same
		// replace and create rules as proccessNodeLookup but without a table row. The returned
		// flag is never set to true, and convert does not read it.
		boolean found = false;	
		//process replace Default
	    List <LookupAction> replaceList = config.getReplaceActions ();
		for (LookupAction replace : replaceList)
		{
			 String xpath = replace.getXpath ();
			 String deFault = replace.getDefault ();
			 if (deFault == null)
			 {
				 continue;
			 }

			 // Replace defaults touch only existing target nodes. Nothing is created for a replace
			 // action.
			 List<Node> targetNodes =  getNodeList (xpath , srcNode.getParent ());
			 for (Object target : targetNodes)
			 {
				 if (target instanceof Element)
					 ((Element)target).setText (deFault);
				 else
					 if (target instanceof Attribute)
					 {
						 ((Attribute)target).setValue (deFault);
					 }
			 }
		}
		//process create Action
		List <LookupAction> createList = config.getCreateActions ();
		for (LookupAction create : createList)
		{
			String xpath = create.getXpath ();
			String deFault = create.getDefault ();
			if (deFault == null)
			{
				continue;
			}
			
			String createValue = deFault;
			Node parentNode = srcNode.getParent ();
			List <Node> targetNodes = getNodeList (xpath , parentNode);
			if (!targetNodes.isEmpty ()) //target node already exist
			{
				if (Tracer.isDebugEnabled ())
				{
					Tracer.debug ("nodes exit do not create - replace nodes: " + targetNodes);
				}
				for (Object target : targetNodes)
				{
					if (target instanceof Element)
					 ((Element)target).setText (createValue);
					else
					{
						 if (target instanceof Attribute)
						 {
						    ((Attribute)target).setValue (createValue);
						 }
					}
				}
			}
			else
		   {
			   // Same attribute-path handling as the match path: "a/b/@x" adds attribute x to the
			   // a/b elements and builds a/b first if none exist.
			   int pos = xpath.lastIndexOf ("/");
			   if (pos > -1 && (pos + 2) < xpath.length () && 
					   xpath.substring (pos + 1, pos + 2).equals ("@"))
			   {//we creating attribute in the last node in xpath
				   String attName = xpath.substring (pos + 2);
				   xpath = xpath.substring (0, pos);
				   targetNodes =  getNodeList (xpath , parentNode);
				   if (!targetNodes.isEmpty ())
				   {
					   for (Object target : targetNodes)
					   {
						   if (target instanceof Element)
						   {
							   ((Element)target).addAttribute (attName, createValue);
						   }
					   }
				   }
				   else
				   {
					   try
					   {
						   Element created =  DocumentHelper.makeElement ((Element)parentNode, xpath);
						   if (created != null)
						   {
							   created.addAttribute (attName, createValue);
						   }										   
					   }
					   catch(Exception ex)
					   {
						   //ignore
					   }
				   }
			   }
			   else
			   if (xpath.startsWith ("@"))
			   {
				   String attName = xpath.substring (1);
				   ((Element)parentNode).addAttribute (attName, createValue);  
			   }
			   else
			   {
				   try
				   {
					   Element created =  DocumentHelper.makeElement ((Element)parentNode, xpath);
					   if (created != null)
					   {
						   created.setText (createValue);
					   }
				   }
				   catch(Exception ex)
				   {
					   //ignore
				   }
			   }
		   }
		}
		
		return found;
	}
    
	/**
	 * For each DB-type table in the task, this drops the cached result and gathers the key XPaths
	 * that have a column in that table. If there are any, it queries the database once for all
	 * candidate key combinations and caches the rows under the table name. XML tables are left for
	 * getMappingValueTable to load lazily.
	 */
	protected void prepareDBTables (List<MatchNodeSet> sourceNodes, List <Element> tablesList, LookupConfig lookupConfig) throws VelnonexException
	{
		for (Iterator<?> iterator = tablesList.iterator(); iterator.hasNext();)
		{
			 Element tn = (Element)iterator.next();
			 String tableName = tn.attributeValue ("name");
		 
		     Element tableEl = getLookupDataModel ().getMappingTable (tableName);
		     if (!tableEl.attributeValue ("type", "").equals ("DB"))
		     {
		    	 continue;
		     }
		    
		     // Removing first means rows from an earlier task or call are never reused. If no
		     // query can be built, the table stays absent and cannot match.
		     xmlTables.remove (tableName);
		     HashMap <String, String []> searchCols = new HashMap <String, String[]>();
		     Set <String> xpathSet = lookupConfig.getTablesKeys ();
		     for (String xpath : xpathSet)
		     {
		    	 String[] searchCol = lookupConfig.getTableCol (xpath, tableName);
		    	 if (searchCol != null)
		    	 {
		    		 searchCols.put (xpath, searchCol);
		    	 }
		     }
		     // With no mapped key columns, no query is sent, and proccessNodeLookup would also
		     // stop on this table because getTableCol returns null for some key.
		     if (searchCols.size () > 0)
		     {
	        	 Document query = createSQLSelectQuery (sourceNodes, tableName, searchCols);
	        	 if (query != null)
	        	 {
	        		 Document resultSet = getTableDataFromDB (tableName, query);
	        		 LookupValueMapTable mapTable = new LookupValueMapTable (resultSet); 
	        		 xmlTables.put (tableName, mapTable);
	        	 }
	        	 else
	        	 {
	        		 if (Tracer.isDebugEnabled ())
	        		 {
	        			 Tracer.debug ("db query is empty (null)");
	        		 }
	        	 }
		     }
		}
	}
    
    /**
     * Builds a queries document with one or more query elements, each selecting the table's chosen
     * columns for an OR list of AND groups, one group per distinct key combination. Values are
     * trimmed, and a node is used only if every mapped column yields a value. For example, 120
     * distinct combinations give queries with 50, 50 and 20 groups. It returns null when there are
     * no combinations or when the table is not of type DB.
     */
    @SuppressWarnings("unchecked")
    protected Document createSQLSelectQuery (List <MatchNodeSet> sourceNodes, String tableName, HashMap <String, String []> searchCol)
    {
    	HashSet<HashMap<String, String>> valuesSet = new HashSet<HashMap<String, String>> ();
    	String value = "";
        String _table = "";
        // Caps the groups in a single query. Each full batch becomes its own query element within
        // the one request document.
        final int MAX_CONDITION_ENTRIES = 50;
        	
    	for (Iterator <?> itSN = sourceNodes.iterator(); itSN.hasNext();)
    	{
    		 // validPaar turns false when any mapped column yields a null value or a column name
    		 // that StringUtil.isSet rejects, and that node then adds no group.
    		 boolean validPaar = true;
    	     HashMap<String, String> searchParam = new HashMap<String, String>();
    	     
    		 MatchNodeSet node = (MatchNodeSet) itSN.next();
    		 Set <Map.Entry<String,String[]>> entries  = searchCol.entrySet ();
			 for (Iterator<?> itEntries = entries.iterator(); itEntries.hasNext ();)
			 {
				 Map.Entry<String,String[]> entry = (Map.Entry<String,String[]>) itEntries.next ();
				 String xpath = entry.getKey ();
				 String[] colPaar =  entry.getValue ();
				 String col = colPaar[0];
				 String fixedValue = colPaar[1];
				 Tracer.debug("cq col: " + col);
				 Tracer.debug("cq fixed: " + fixedValue);
				 Tracer.debug("cq xpath: " + xpath);
				 Tracer.debug("cq value: " + node.getValue (xpath));
				 value = fixedValue != null ? fixedValue : node.getValue (xpath);
				 if (value != null && StringUtil.isSet (col))
				 {
					 searchParam.put (col, value.trim ());
				 }
				 else
				 {
					 validPaar = false; 
					 break;
				 }
			 }
    		 if (validPaar)
    		 {
    		     // The HashSet compares maps by content, so two nodes with the same key values
    		     // produce one group.
    		     valuesSet.add (searchParam);
    		 }
    	 }
    	 //create query
    	 if (valuesSet.isEmpty ())
    	 {
    		 // No usable combination means no query, and prepareDBTables then leaves the table
    		 // uncached.
    		 return null;
    	 }
    	 Element tableEl = getLookupDataModel ().getMappingTable (tableName);
    	 if (!tableEl.attributeValue ("type", "").equals ("DB"))
    	 {
    		 if (Tracer.isDebugEnabled ())
    		 {
    			 Tracer.debug (MAPPING_TABLE + tableName + "' is not DB");
    		 }
    		 return null;
    	 }
    	 // The physical table name comes from the SelectedDBTable connection parameter, and the
    	 // selected output columns from the DB column list of the mapping table.
    	 _table = getLookupDataModel ().getDBConnectionParam (tableName, "SelectedDBTable");
    	 List <Element> columns = getLookupDataModel ().getSelectedColumns (tableName, "DB");

    	 int counter = 0;
    	 Document query = DocumentHelper.createDocument (DocumentHelper.createElement ("queries"));
    	 Document partQuery = this.createEmptySelectQuery (_table);

    	 for (Iterator <Element> itColumns = columns.iterator(); itColumns.hasNext();)
    	 {
    		 Element namesEl  = itColumns.next ();
    		 String name = namesEl.getText ();
    		 this.queryAppendField (partQuery, name);
    	 }
    	 
    	 // An always-false 0 = 1 term starts the OR chain, so the key groups appended after it
    	 // decide on their own which rows come back.
    	 if (valuesSet.iterator().hasNext())
         {
     		HashMap<String, String> val = valuesSet.iterator().next();
    	    if (val != null && val.keySet ().iterator ().hasNext ())
            {
            	this.queryAppendCondition (partQuery, "OR", "0", "=", "1", FORCE);
            }
         }
    	 
    	 for (Iterator <HashMap<String, String>> iterator = valuesSet.iterator(); iterator.hasNext();)
    	 {
    		 HashMap<String, String> values = iterator.next ();
    		 this.queryAppendCondition (partQuery, "OR", "=", values);
    		 
    		 counter++;
    		 
    		 // When a batch is full, its query element is detached, because a dom4j element can
    		 // belong to only one parent. It is moved into the request, and a fresh part query is
    		 // built with the same fields and seed term.
    		 if (counter == MAX_CONDITION_ENTRIES)
    		 {
    			 counter = 0;
    			 //add query to final request
    			 Element elmQuery = partQuery.getRootElement ().element ("query");
    			 if (elmQuery != null)
    			 {
        			 elmQuery.detach ();
    				 query.getRootElement ().add (elmQuery);
    				 partQuery = this.createEmptySelectQuery (_table);	
    	    		 for (int i = 0 ; i < columns.size (); i++)
    	    		 {
    	    			 Element namesEl  = columns.get (i);
    	    			 String name = namesEl.getText ();
    	    			 this.queryAppendField (partQuery, name);
    	    		 }
    	    		 if (valuesSet.iterator().hasNext())
    	             {
    	         		HashMap<String, String> val = valuesSet.iterator().next();
    	        	    if (val != null && val.keySet ().iterator ().hasNext ())
    	                {
    	                	this.queryAppendCondition (partQuery, "OR", "0", "=", "1", FORCE);
    	                }
    	             }
    			 }
    		 }
    	 }
    	 // This adds the last partial batch. When the count is an exact multiple of 50, for
    	 // example 100 combinations, the batches were already moved and the fresh empty part query
    	 // is dropped.
    	 if (counter != 0)
    	 {
   			 Element elmQuery = partQuery.getRootElement ().element ("query");
			 if (elmQuery != null)
			 {
				 elmQuery.detach ();
				 query.getRootElement ().add (elmQuery);
			 }
    	 }
    	 return query;
    }

	
	/**
	 * Appends one conditions group of the given type with one AND condition per map entry:
	 * leftValue is the column, operation the operator, rightValue the value. All groups sit in a
	 * single conditions container under the first table element, created on first use. An empty
	 * map adds no group.
	 */
	@SuppressWarnings("unchecked")
	protected void queryAppendCondition (Document query, String condType, String operation, HashMap<String, String> values)
	{
	  Node table = query.selectSingleNode ("/queries/query/tables/table");
	  Element conditions = ((Element)table).element (CONDITIONS);

	  if (conditions == null)
	  {
	    conditions  = DocumentHelper.createElement (CONDITIONS);
	    ((Element)table).add (conditions);
	  }

	  // The group element has the same name as the container, so groups appear as conditions
	  // elements nested inside conditions.
	  Element condition = DocumentHelper.createElement (CONDITIONS);

	  condition.addAttribute ("type", condType);
	  Set <Map.Entry<String,String>> entries  = values.entrySet ();
	  for (Iterator<?> iterator = entries.iterator(); iterator.hasNext ();)
	  {
		  Map.Entry<String,String> entry = (Map.Entry<String,String>) iterator.next ();
		  Element _condition = DocumentHelper.createElement ("condition");
		  _condition.addAttribute ("type", "AND");
		  String left = entry.getKey ();
		  String right = entry.getValue ();
		  Element _left =  DocumentHelper.createElement ("leftValue");
		  _left.addText (left);
		  Element _operation =  DocumentHelper.createElement ("operation");
		  _operation.addText (operation);
		  Element _right =  DocumentHelper.createElement ("rightValue");
		  // An empty value gets a forced right side. With convertEmpty2NULL it becomes col IS
		  // NULL, with left side and operator forced too. Otherwise the right side is the
		  // two-quote literal.
		  if (right.equals (""))
		  {
			  _right.addAttribute ("type", FORCE);
		      if (isConvertEmpty2NULL ()) 
		      {
		    	  right = "NULL";
		    	  _operation.setText ("IS");
		    	  _operation.addAttribute ("type", FORCE);
		    	  _left.addAttribute ("type", FORCE);
		      }
		      else
		      {
		    	  right = "''";
		      }
		  }
		  _right.addText (right);
		  _condition.add (_left);
		  _condition.add (_operation);
		  _condition.add (_right);
		  condition.add (_condition);
	  }
	  
	  if (!condition.elements ().isEmpty ())
	  {
	    conditions.add (condition);
	  }
	}

	/**
	 * Evaluates an XPath against a Document or Node using the namespace map, after removing the
	 * empty-prefix entry from the map returned by getXpathNamespaces. Any failure is logged at
	 * debug level and gives an empty list, so callers cannot tell an invalid XPath from one with
	 * no matches.
	 */
	@SuppressWarnings("unchecked")
	private List<Node> getNodeList (String _XPath, Object source) 
    {
         List<Node> nodes = null;
         XPath xpath = null;
         try
         {
        	xpath = DocumentHelper.createXPath (_XPath);
 			Map <String, String> nsMap = getXpathNamespaces ();
 			nsMap.remove ("");
 			xpath.setNamespaceURIs (nsMap);
 			nodes = xpath.selectNodes (source);
         }
         catch (java.lang.Throwable t)
         {
        	 if (Tracer.isDebugEnabled ())
        	 {	 
        		 Tracer.debug ("xpath is invalid: " + _XPath);
        	 }
        	 nodes = new ArrayList<Node> (0);
        }
         
         return nodes;
    }
	
	
	/**
	 * Sends the query document through a new DBConnector, with the table's connection properties
	 * and, if present, the system properties as a second stream. The output is collected in memory
	 * and parsed into a document, which is null for non-DB tables. Exceptions from the connector
	 * propagate to convert.
	 */
	protected Document getTableDataFromDB (String tableName, Document query) throws VelnonexException
	{
        ByteArrayInputStream resultSetStream = null;
   	 	Document result = null;
   	 
		Element tableEl = getLookupDataModel ().getMappingTable (tableName);
	    if (!tableEl.attributeValue ("type", "").equals ("DB"))
	    {
	      if (Tracer.isDebugEnabled ())
	      {
	        Tracer.debug (MAPPING_TABLE + tableName + "' is not DB");
	      }
	      return null;
	    }

        IBISPropertyHandler propertyHandler = getDBPropertyHandler (tableName);
	   		
        if (Tracer.isDebugEnabled ())
        {
        	Tracer.debug ("getTableDataFromDB() db prop: " + propertyHandler);
        }

        InputStream in = XmlUtil.documentToInputStream (query); 

		DBConnector dbConnector = new DBConnector ();	    	
		
		ByteArrayOutputStream out = new ByteArrayOutputStream ();

		InputStream propStream = propertyHandler.getInputStream ();
		
		InputStream[] inArray = new InputStream[1];
		inArray[0] = in;
		
		InputStream[] propArray = null;
		
		if (getSystemProperties () != null)
		{
			propArray = new InputStream[2];
			propArray[0] = propStream;
			propArray[1] = getSystemProperties ();
		}
		else
		{
			propArray = new InputStream[1];
			propArray[0] = propStream;
		}
		
		OutputStream[] outArray = new OutputStream[1];
		outArray[0] = out;
		
		// The connector is given two property output buffers, and their contents are not read
		// afterwards.
		OutputStream[] propertyOutputStreams = new OutputStream[2];
		propertyOutputStreams[0] = new FastByteArrayOutputStream ();
		propertyOutputStreams[1] = new FastByteArrayOutputStream ();
		
		//run SQL query
		dbConnector.execute (inArray, propArray, outArray,
				propertyOutputStreams);
		
        // The parsed output must use the element names set in getDefaultDBProperties for
        // LookupValueMapTable.parseResultSet to read it.
        resultSetStream = new ByteArrayInputStream ( out.toByteArray ());
        result = XmlUtil.getDocument (resultSetStream);
	    
	    return result;
	}
    
	
	/**
	 * Starts from the defaults and overrides them with each connection parameter set for this
	 * table, so unset parameters keep their default or stay absent. trimOutputValue is always set,
	 * either parsed or false. An empty encoding is ignored. Pool settings are copied only when
	 * connectionPooling parses as true, each under its own pool.* key.
	 */
	private IBISPropertyHandler getDBPropertyHandler (String tableName)
	{
		IBISPropertyHandler propertyHandler = getDefaultDBProperties ();
		
		String _url = getLookupDataModel ().getDBConnectionParam (tableName, "dbURL");
		if (_url != null)
		{
			propertyHandler.setProperty ("dbURL", _url);
		}
		
		String _driver = getLookupDataModel ().getDBConnectionParam (tableName, "driverClass");
		if (_driver != null)
		{
			propertyHandler.setProperty ("driverClass", _driver);
		}

		String _user = getLookupDataModel ().getDBConnectionParam (tableName, "user");
		if (_user != null)
		{
			propertyHandler.setProperty ("user", _user);
		}

		String _passwd = getLookupDataModel ().getDBConnectionParam (tableName, "Password");
		if (_passwd != null)
		{
			propertyHandler.setProperty ("Password", _passwd);
		}
		
		String _trim = getLookupDataModel ().getDBConnectionParam (tableName, "trimOutputValue");
		if (_trim != null)
		{
			propertyHandler.setProperty ("trimOutputValue", Boolean.parseBoolean (_trim));
		}
		else
		{
			propertyHandler.setProperty ("trimOutputValue", false);
		}
		
		String _encoding = getLookupDataModel ().getDBConnectionParam (tableName, "encoding");
		if (_encoding != null)
		{
			if (!_encoding.equals (""))
			{
			   propertyHandler.setProperty ("encoding", _encoding);
			}
		}
		
		//connection pooling
		String param = getLookupDataModel ().getDBConnectionParam (tableName, "connectionPooling");
		// Any value other than true in any letter case leaves pooling unset, so none of the pool.*
		// parameters below are passed on.
		if (param != null)
		{
			if (Boolean.parseBoolean(param)== true)
			{
				propertyHandler.setProperty ("connectionPooling", param);
				
				String maxActive = "pool.maxActive";
                String maxIdle = "pool.maxIdle";
                String maxWait = "pool.maxWait";
                String  minEvictableIdleTimeMilli = "pool.minEvictableIdleTimeMillis";

                String minIdle = "pool.minIdle";
                String maxAge = "pool.maxAge";
                String testOnBorrow = "pool.testOnBorrow";
                String testOnReturn = "pool.testOnReturn";
                String testWhileIdle = "pool.testWhileIdle";
                String testOnConnect = "pool.testOnConnect";
                String timeBetweenEvictionRunsMillis = "pool.timeBetweenEvictionRunsMillis";
                String validationQuery = "pool.validationQuery";
                String validationInterval = "pool.validationInterval";
                String validationQueryTimeout = "pool.validationQueryTimeout";
                String jmxEnabled = "pool.jmxEnabled";
                
                param = getLookupDataModel ().getDBConnectionParam (tableName, maxActive);
                if (param != null)
                {
                    propertyHandler.setProperty (maxActive, param);
                }
                
                param = getLookupDataModel ().getDBConnectionParam (tableName, maxIdle);
                if (param != null)
                {
                    propertyHandler.setProperty (maxIdle, param);
                }
                
                param = getLookupDataModel ().getDBConnectionParam (tableName, maxWait);
                if (param != null)
                {
                    propertyHandler.setProperty (maxWait, param);
                }

                param = getLookupDataModel ().getDBConnectionParam (tableName, minEvictableIdleTimeMilli);
                if (param != null)
                {
                    propertyHandler.setProperty (minEvictableIdleTimeMilli, param);
                }
                
                param = getLookupDataModel ().getDBConnectionParam (tableName, minIdle);
                if (param != null)
                {
                    propertyHandler.setProperty (minIdle, param);
                }

                param = getLookupDataModel ().getDBConnectionParam (tableName, maxAge);
                if (param != null)
                {
                    propertyHandler.setProperty (maxAge, param);
                }
                
                param = getLookupDataModel ().getDBConnectionParam (tableName, testOnBorrow);
                if (param != null)
                {
                    propertyHandler.setProperty (testOnBorrow, param);
                }
                
                param = getLookupDataModel ().getDBConnectionParam (tableName, testOnReturn);
                if (param != null)
                {
                    propertyHandler.setProperty (testOnReturn, param);
                }
                
                param = getLookupDataModel ().getDBConnectionParam (tableName, testWhileIdle);
                if (param != null)
                {
                    propertyHandler.setProperty (testWhileIdle, param);
                }
                
                param = getLookupDataModel ().getDBConnectionParam (tableName, testOnConnect);
                if (param != null)
                {
                    propertyHandler.setProperty (testOnConnect, param);
                }
                
                param = getLookupDataModel ().getDBConnectionParam (tableName, timeBetweenEvictionRunsMillis);
                if (param != null)
                {
                    propertyHandler.setProperty (timeBetweenEvictionRunsMillis, param);
                }
                
                param = getLookupDataModel ().getDBConnectionParam (tableName, validationQuery);
                if (param != null)
                {
                    propertyHandler.setProperty (validationQuery, param);
                }
                
                param = getLookupDataModel ().getDBConnectionParam (tableName, validationInterval);
                if (param != null)
                {
                    propertyHandler.setProperty (validationInterval, param);
                }
                
                param = getLookupDataModel ().getDBConnectionParam (tableName, validationQueryTimeout);
                if (param != null)
                {
                    propertyHandler.setProperty (validationQueryTimeout, param);
                }
                
                param = getLookupDataModel ().getDBConnectionParam (tableName, jmxEnabled);
                if (param != null)
                {
                    propertyHandler.setProperty (jmxEnabled, param);
                }
			}
		}
		return propertyHandler;
	}
	/**
	 * 
	 * @return default properties, that are used to configure the DBConnector 
	 */
    @Override
	protected IBISPropertyHandler getDefaultDBProperties ()
	{
		// The element names set here (ResultSet root, Row, C, N for the column name, V for the
		// value) are the ones parseResultSet reads. Changing N, V or ResultSet would leave DB
		// tables empty.
		IBISPropertyHandler handler = new IBISPropertyHandler ();
		handler.setProperty ("TimeoutInterval", "600");
		handler.setProperty ("OutputConnector", "true");
		handler.setProperty ("ListenerConnector", "false");
		handler.setProperty ("useStaticQuery", "false");
		handler.setProperty ("autoTypeRecognition", "true");
		handler.setProperty ("cacheAutoTypeRecognition", "true");
		handler.setProperty ("COLUMN", "C");
		handler.setProperty ("COLUMN_VALUE", "V");
		handler.setProperty ("ID", "id");
		handler.setProperty ("ROW", "Row");
		handler.setProperty ("COLUMN_NAME", "N");
		handler.setProperty ("RESULT_SET", "ResultSet");
		handler.setProperty ("metadata", "false");
		handler.setProperty ("WRITE_ID", "false");
		handler.setProperty ("autoCommit", "false");
		handler.setProperty ("outputClass", "com.velnonex.ibis.utils.query.ResultSetToXml");

		return handler;
	}
    
    /**
     * Returns the cached table. On a miss it builds and caches only XML-type tables, so a DB table
     * missing from the cache gives null. Because the cache lives on the instance, a built XML
     * table is reused by later tasks and later convert calls, even after setLookupDataModel.
     */
    protected LookupValueMapTable getMappingValueTable (String tableName)
    {
    	LookupValueMapTable table = xmlTables.get (tableName);
    	if (table == null)
    	{ 
    		Element tableEl = getLookupDataModel ().getMappingTable (tableName);
    		if (tableEl.attributeValue ("type", "").equals ("XML"))
    		{    			
    			LookupValueMapTable mapTable = new LookupValueMapTable (tableEl, "XML");
    			xmlTables.put (tableName, mapTable);
    			table = mapTable;
    		}
    		else
    		{
    			if (Tracer.isDebugEnabled ())
    			{
    				Tracer.debug (MAPPING_TABLE + tableName + "' is not XML");
    			}
    		}
    	}
    	return table;
    }
    
    /*
     * Internal class to represent Database or XML table
     */
	public static class LookupValueMapTable
    {
		/**
		 * Column names in table order. Cell j of every row in values belongs to columnKeys j, and
		 * getMatchValues relies on this position pairing.
		 */
		private List<String> columnKeys = new ArrayList<String>();//column names
		private List<ArrayList<String>> values = new ArrayList<ArrayList<String>>();//table values
		                   
		/**
		 * Any type other than XML leaves both lists empty, so the table matches nothing.
		 */
		public LookupValueMapTable (Element table, String type)
		{
			if (type.equals ("XML"))
			{
				parseXMLTable (table);
			}
		}
		
		/**
		 * A null result document also gives an empty table.
		 */
		public LookupValueMapTable (Document resultSet)
		{
			parseResultSet (resultSet);
		}
		
		/**
		 * Reads a ResultSet root, whose children are rows, or a ResultSets root, whose result
		 * sets' rows are joined into one list. Rows and cells are read by position whatever their
		 * element names. Column names come only from the first row's N children, and cells are
		 * trimmed, with a missing N or V giving "". For example, one row with N ID and V " 7 "
		 * gives columns [ID] and rows [[7]].
		 */
		@SuppressWarnings("unchecked")
		private void parseResultSet(Document resultSet)
		{
			columnKeys.clear ();
			values.clear ();
			if (resultSet != null)
			{
				// Any other root name leaves the table empty.
				if (resultSet.getRootElement ().getName ().equals ("ResultSet"))
				{
					int i = 0; //row index, column names are read from the first row
					for (Iterator <?> iterator1 = resultSet.getRootElement ().elements ().iterator(); iterator1.hasNext();)
					{
						Element row  = (Element) iterator1.next ();
						List <Element> colList = row.elements ();
						ArrayList<String> tRow = new ArrayList <String>(colList.size ());
						for (Iterator <?> iterator2 = colList.iterator(); iterator2.hasNext ();)
						{
							Element col = (Element) iterator2.next ();
							if (i == 0)
							{
								Element nameEl = col.element ("N");
								if (nameEl != null && nameEl.getText () != null)
								{
							    	columnKeys.add (nameEl.getText ());
								}
								else
								{
									columnKeys.add ("");
								}
							}
							Element valueEl = col.element ("V");
							if (valueEl != null && valueEl.getText () != null)
							{
								tRow.add (valueEl.getTextTrim ());
							}
							else
							{
								tRow.add ("");
							}
						}
						values.add (tRow);
						i++;
					}
				}
				else
				if (resultSet.getRootElement ().getName ().equals ("ResultSets"))
				{
					// The flag makes sure column names are taken once, from the very first row
					// across all result sets.
					boolean columnNames = false;
			        for (Iterator <?> iterator0 = resultSet.getRootElement ().elements ().iterator(); iterator0.hasNext ();)
				    {
						Element rs  = (Element) iterator0.next ();
						for (Iterator <?> iterator1 = rs.elements ().iterator(); iterator1.hasNext();)
						{
							Element row  = (Element) iterator1.next ();
							List <Element> colList = row.elements ();
							ArrayList<String> tRow = new ArrayList <String>(colList.size ());
							if (!columnNames)
							{
							  for (Iterator <?> iterator2 = colList.iterator(); iterator2.hasNext ();)
							  {
								Element col = (Element) iterator2.next ();
							
								Element nameEl = col.element ("N");
								if (nameEl != null && nameEl.getText () != null)
								{
							    	columnKeys.add (nameEl.getText ());
								}
								else
								{
									columnKeys.add ("");
								}
							 }
							 columnNames = true;
						  }
						  for (Iterator <?> iterator2 = colList.iterator(); iterator2.hasNext ();)
						  {
								Element col = (Element) iterator2.next ();
								Element valueEl = col.element ("V");
								if (valueEl != null && valueEl.getText () != null)
								{
									tRow.add (valueEl.getTextTrim ());
								}
								else
								{
									tRow.add ("");
								}
						  }
						  values.add (tRow);
						}
				    }
				}
			}
			if (Tracer.isDebugEnabled ())
			{
				Tracer.debug ("DB table values size: " + values.size () );
			}
		}
		
		/**
		 * Column names come from the Columns children in order. Rows come from Data through
		 * parseData, placed by name, and a column absent from a row gets "". XML cells are not
		 * trimmed, unlike DB cells. Without Data, the table has columns but no rows.
		 */
		@SuppressWarnings("unchecked")
		private void parseXMLTable (Element table)
		{
			columnKeys.clear ();
			values.clear ();
			if (table != null)
			{
				Element model = table.element ("Columns");
				List<Element> columns = model.elements (); 
				String[] columnNames = new String[columns.size ()]; 
				for (int i = 0; i < columns.size (); i++)
				{
					Element col = columns.get (i);
					String name = col.getText ();
					columnNames[i] = name;
					columnKeys.add (name);
				}
				
				Element data = table.element ("Data");
				if (data != null)
				{
					List<HashMap<String,String>> rows = parseData (data.elements ());
					for (Iterator<HashMap<String,String>> iterator = rows.iterator(); iterator.hasNext();)
					{
						HashMap<String,String> rowMap = iterator.next ();
						//create table row
						ArrayList <String> row = new ArrayList <String>(columnNames.length);
						for (int i = 0; i < columnNames.length; i++)
						{
							String columnName = columnNames[i];
							if (rowMap.containsKey (columnName))
							{
								row.add (rowMap.get (columnName));
							}
							else
							{
								row.add ("");
							}
						}
						if (columnKeys.size () == row.size ())
						{
							values.add (row);
						}
						else
						{
							if (Tracer.isDebugEnabled ())
							{
								Tracer.debug ("Lookup table '" + table.attributeValue ("name") + "' data value row does not match column names size.");
							}
						}
					}
				}
				else
				{
					if (Tracer.isDebugEnabled ())
					{
						Tracer.debug ("Invalid XML table value configuration! Element Data - not found");
					}
				}
			}
		}
		
		/**
		 * Each Data child with at least one Col becomes a map from name to text, and children
		 * without Col are skipped. Col names not listed under Columns are later dropped, and with
		 * duplicate names the last one wins.
		 */
		private List <HashMap<String,String>> parseData (List<Element> dataElements)
		{
			List <HashMap<String,String>> list = new ArrayList <HashMap<String,String>> ();
			if (dataElements != null)
			{
				for (Iterator<Element> iterator = dataElements.iterator(); iterator.hasNext();)
				{
					Element rowEl = iterator.next ();
					List <Element> cols = rowEl.elements ("Col");
					if (!cols.isEmpty ())
					{
						HashMap<String,String> map = new HashMap <String, String> (cols.size ());
						for (Iterator<Element> iterator2 = cols.iterator(); iterator2.hasNext();)
						{
							Element col =  iterator2.next ();
							String name = col.attributeValue ("name");
							String value = col.getText ();
							if (value != null)
							{
							  map.put (name, value);
							}
							else
							{
								map.put (name, "");
							}
						}
						list.add (map);
					}
				}
			}
			return list;
		}
		
		/**
		 * Scans rows in order and returns the first row whose every search column exists and
		 * equals the search value, mapped as column name to cell. When caseSensitive is false only
		 * the cell is lower-cased, so the caller must pass lower-cased values. For example,
		 * columns [ID, NAME], rows [[7, Seven], [8, Eight]] and params {ID=8} give {ID=8,
		 * NAME=Eight}.
		 */
		@SuppressWarnings("unchecked")
		public HashMap<String,String> getMatchValues (HashMap<String,String> searchParams, boolean caseSensitive)
		{
			HashMap<String,String> matchValues = null;
			if (searchParams.size () == 0)
			{
				return null;
			}
			
			for (Iterator<ArrayList<String>> iterator = values.iterator(); iterator.hasNext();)
			{
				ArrayList<String> row = (ArrayList)iterator.next ();
				
				Set <Map.Entry<String,String>> entries  = searchParams.entrySet ();
				int keyPos = -1;
				boolean match = false;
				for (Iterator<?> iterator2 = entries.iterator(); iterator2.hasNext ();)
				{
					Map.Entry<String,String> entry = (Map.Entry<String,String>) iterator2.next ();
					String key = entry.getKey ();
					String value = entry.getValue ();
					// A search column missing from the table fails every row. indexOf uses the
					// first column with that name.
					keyPos = columnKeys.indexOf (key);
					if (keyPos >= 0)
					{
						if (caseSensitive ? 
								row.get (keyPos).equals (value) : 
									row.get (keyPos).toLowerCase ().equals (value))	
						{	
							match = true;
						}
						else
						{	
							match = false;
							break;
						}
					}
					else
					{
						match = false;
						break;
					}
				}
				// Later rows with the same keys are never considered, so the first match in the
				// table wins.
				if (match)
				{	
					//column name , column value
					matchValues =  new HashMap<String,String>();
					for (int j = 0; j < columnKeys.size(); j ++)
					{
						String key = columnKeys.get (j);
						String value = row.get (j);
						matchValues.put (key, value);
					}
					break;
				}
			}
			return matchValues;
		}
    }
	
    /*
     * Internal class to save hit from source
     */
	public static class MatchNodeSet
    {
		/**
		 * The candidate parent node against which every value and action XPath is evaluated.
		 */
		private Node parent = null; //parent node  
		/**
		 * Search XPath mapped to the first node it selected, kept for the not-found error message.
		 */
		private HashMap <String, Node> map = new HashMap <String, Node>(); //key - xpath 

		/**
		 * Search XPath, then table name, then the fixed column pair, copied from the config's
		 * fixed values by addAllFixedColumns.
		 */
		private HashMap <String, HashMap <String, String[]>> columns = new HashMap <String, HashMap <String, String[]>>();
		/**
		 * Stored as given. getValue removes the empty-prefix entry on each call, which also
		 * affects any other holder of the same map object.
		 */
		private  Map<String, String> namespaces = null;
		
		public MatchNodeSet (Node parent, Map<String, String> nameSpaces)
		{
			this.parent = parent;
			namespaces = nameSpaces;
		}
		
		public Node getParent ()
		{
			return parent;
		}
		
		public void add (String xpath, Node node)
		{
			map.put (xpath, node);
		}
		
		public String[] getFixedColumnValue (String xpath, String table)
		{
			String[] col = null;
			HashMap <String, String[]> tables  = columns.get (xpath);
			if (tables != null)
			{
				col = tables.get (table);
			}
			return col;
		}
		
		public void addAllFixedColumns (Map <? extends String, ? extends HashMap <String,String[]>> xpathValues)
		{
			columns.putAll (xpathValues);
		}
		
		/**
		 * Evaluates the XPath from the parent on every call and returns the first hit's text, or
		 * null when nothing matches or the XPath fails. Earlier replacements on the same document
		 * are therefore visible.
		 */
		public String getValue (String _XPath)
		{
			Node node = null;
			XPath xpath = null;
			try
			{
			  xpath = DocumentHelper.createXPath (_XPath);
			  namespaces.remove("");
			  xpath.setNamespaceURIs (namespaces);
			  node = xpath.selectSingleNode (getParent ());
			}
			catch (java.lang.Throwable t)
			{
			 if (Tracer.isDebugEnabled ())
			 {	 
				 Tracer.debug ("xpath is invalid: " + _XPath);
			 }
			}
			if (node != null)
			{
				return node.getText ();
			}
			else
			{
				return null;
			}
		}
		
		/**
		 * Returns the live internal map, not a copy.
		 */
		public HashMap <String, Node> getAll ()
		{
			return map;
		}
		 
		@Override
		public String toString ()
		{
			String str = "{Node:  Parent: " + parent.getUniquePath () + "\n";
			str = str + "node map: " + map + "\n";
			str = str + "fixed colums: " + columns + "}"; 
			return str;
		}
    }
}

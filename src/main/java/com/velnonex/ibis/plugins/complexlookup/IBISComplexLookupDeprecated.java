package com.velnonex.ibis.plugins.complexlookup;

import com.velnonex.ibis.plugins.db.DBConnector;
import com.velnonex.ibis.plugins.lookup.IBISLookupConverter;
import com.velnonex.ibis.plugins.processdatalogger.DBUtils;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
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
import java.util.Stack;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * Lookup converter. For each active task it finds locations in the input XML and looks their
 * values up in XML or DB mapping tables. It then writes columns of the matching row, or the
 * configured defaults, into replaced or created nodes.
 */
public class IBISComplexLookupDeprecated extends IBISLookupConverter
{
	static final IBISTracer Tracer = 
				IBISTracer.getTracer(IBISComplexLookupDeprecated.class);
	
	private LookupDataModel _lookupDataModel = null;
	// tables which store values for mapping
	private final HashMap XMLTables = new HashMap();
	
	/**
	 * Expects exactly one XML input message. Property message 0 holds the lookup configuration,
	 * and an optional property message 1 holds system properties. The converted document is
	 * written to output 0.
	 */
	@Override
	public void execute(InputStream[] inputMessages,
					InputStream[] propertyMessages, 
					OutputStream[] outputMessages,
					OutputStream[] propertyOutputMessages) 
	throws VelnonexException
	{
		Tracer.log("IBISComplexLookupTableConverter.execute");
        /*
         * Argument check
         */
        if (inputMessages.length != 1)
        {
            throw new VelnonexException("OnlyOneInputMessageSupported");
        }

        if (propertyMessages == null || propertyMessages.length == 0
                        || propertyMessages[0] == null)
        {
            throw new VelnonexException("MissingPropertyMessage");
        }

        if (inputMessages == null || inputMessages.length == 0
                        || inputMessages[0] == null)
        {
            throw new VelnonexException("MissingInputMessage");
        }

        if (outputMessages == null || outputMessages.length == 0
                        || outputMessages[0] == null)
        {
            throw new VelnonexException("MissingOutputMessage");
        }
//      End of Argument check

        try
        {
			// set system properties
			if (propertyMessages.length > 1)
			{
				// Must be set before convert so DB lookups can pass the system properties on to
				// DBConnector.
				setSystemProperties(propertyMessages[1]);
			} // if
 
            // get input document
            Document source = null;
            try
            {
                source = XmlUtil.getDocument(inputMessages[0]);

            }
            catch (Exception e)
            {
                throw new VelnonexException("InputIsNOTXMLMessage", e);
            }

            if ( source == null)
            {
                throw new VelnonexException("InputIsNOTXMLMessage");
            }
           
            // init LookupXMLDataModel
            IBISPropertyHandler pHandler = null;
            pHandler = new IBISPropertyHandler(propertyMessages[0]);
            LookupDataModel ldm = new LookupDataModel(pHandler);
            // convert and all helpers read the configuration through this model.
            setLookupDataModel(ldm);
           
            // call convert
            Document target = convert(source);
           
			XmlUtil.documentToOutputStream(target, outputMessages[0]);
        }
        catch (VelnonexException iex)
        {
            Tracer.log(iex);
            // VelnonexExceptions pass through unchanged; everything else is wrapped, so callers only
            // ever see VelnonexException.
            throw iex;
        }
        catch (Exception ex)
        {
            Tracer.log("Lookup Converter error:" + ex.getMessage());
            throw new VelnonexException("InternalPluginError",
                            ex, "Lookup Converter");
        }
        catch (Throwable ex)
        {
            // OutOfMemoryError is mapped to its own code without a message.
            if (ex instanceof java.lang.OutOfMemoryError)
            {
                throw new VelnonexException("OutOfMemoryError");
            }
            if (ex.getMessage() != null)
            {
                throw new VelnonexException("IErrorIncludingMessage",
                                ex.getMessage());
            }
            throw new VelnonexException("IErrorIncludingMessage",
                            ex.toString());
        }
    }
	
	protected void setLookupDataModel(LookupDataModel ldm)
	{
		_lookupDataModel = ldm;
	}
	
	protected LookupDataModel getLookupDataModel()
	{
		return _lookupDataModel;
	}
	
	/**
	 * Applies every active task, in task list order, to the source in place and returns that same
	 * document, so later tasks see earlier changes. For each source location the tables are tried
	 * in the order of the task's Model columns. The first table with a matching row applies its
	 * Replace and Create actions; if none matches, the defaults are applied.
	 */
	@Override
	protected Document convert(Document source)
	    throws VelnonexException
	{
		Vector taskList = getLookupDataModel().getTaskList();
		if (taskList.size() == 0)
		{
		    throw new VelnonexException("LookupConverterMissingConfig");    		    
		}
		
		if (source == null)
		{
		    throw new VelnonexException("LookupConverterMissingSource");    		    		    
		}
		
		Tracer.debug("Found " + taskList.size() + " complex lookup tasks");
		
		for(int i = 0; i < taskList.size(); i++)
		{
		    String taskName = (String)taskList.get(i);
	
		    Element task = getLookupDataModel().getTask(taskName);
		    if(task != null)
		    {
				// Parsing a String to Boolean yields true only for "true" in any case. A missing
				// attribute therefore means inactive and not fail-fast.
				boolean active = new Boolean(task.attributeValue("active", "false"));
				// exception for missing nodes, default false
				boolean failFast = new Boolean(task.attributeValue("failFast", "false"));
				
				if(active)
				{
					Tracer.debug("Processing Complex lookup task '" + taskName + "' ");
			
					// get tables
					List tablesList = task.selectNodes("./Model/Column[@type='table']");
					
					if(tablesList.size() == 0)
					{
					    Tracer.debug("No lookup tables! Complex lookup task '"
		                        + taskName + "' - proccesing aborted!");
					   continue; 
					}
					else
					{
					    Tracer.debug("Tables count in task: " + tablesList.size());
					}
			
					/*
					 * This parts stores all needed info,
					 * about which XPaths to lookup, which tables are needed for
					 * setting and creating and wehere to search for the values.
					 */
					LookupConfig lookupConfig = new LookupConfig(task);
					// Without map xpaths nothing is read from the source, so the task is skipped
					// even if fixed columns exist.
					if(lookupConfig.getMapXpathExpCount() == 0)
					{
					    Tracer.debug("No 'Search' parameter! Complex lookup task '"
		                        + taskName + "' - processing aborted!");
	                    continue;   					    
					}

					// init XPath set array
					List sourceNodes = createSourceNodeList(source, lookupConfig);
					Tracer.debug("Found source node list size: " + sourceNodes.size());
			
					// exception is there is no match nodes
					if(sourceNodes.size() == 0)
					{
						// With failFast, finding no source location is an error listing the map
						// xpaths; without it the task is skipped.
						if ( failFast )
						{
							String notFoundValue = "";
							Set xpSet = lookupConfig.getMapXpathExp();
							Iterator it = xpSet.iterator();
							while (it.hasNext())
							{
								notFoundValue += "\n  "+ (String)it.next();
							}
							throw new VelnonexException("LookupNodesNotFound", notFoundValue);
						}
						continue;
					}
			
					// get lookup table values for db tables
					prepareDBTables(sourceNodes, tablesList, lookupConfig);

					/*
					 * if everything is ok, this loop is started
					 * to lookup the found nodes ore create new nodes or store default values
					 */
	
					for (int j = 0; j < sourceNodes.size(); j++)
					{
					    // DB tables were loaded once per task before this loop, so each location's
					    // lookup only scans rows in memory.
					    MatchNodeSet srcNode = (MatchNodeSet)sourceNodes.get(j);
						
					   boolean found = false;
					   // Stops at the first table that matches; later tables are not consulted for
					   // this location.
					   for(int k = 0; k < tablesList.size(); k++)
					   {
							/*
							 * For table types: 
					        * 1. Replace
					        * 2. Create
					        * proccess replacement and creation. 
					        * If there is a match, switch to next node from source
					        */
					       Element tn = (Element)tablesList.get(k);
					       String tableName = tn.attributeValue("name");   
					       found = proccessNodeLookup(srcNode, lookupConfig, tableName);
					       if(found) 
					       {
					           break;
					       }
					   }
					   
					   if(!found)
					   {
						// no match founf in all tables get default value
							if (failFast)
							{
								String notFoundValue = "";
								// the match node set can contain value for more then 1 node
								// so we have to loop through all of them
								HashMap map = srcNode.getAll();
								Iterator it = map.keySet().iterator();
								while (it.hasNext())
								{
									String xpath = (String)it.next();
									String value = srcNode.getValue(xpath);
									if (value != null)
									{
										notFoundValue += "\n  "+ xpath +"=" + value;
									}
									// no value for this node
									else
									{
										notFoundValue += "\n  "+ xpath +"=null" ;
									}
								}
								// The message lists every xpath of this location with its current
								// text, or "null" when it has no node.
								throw new VelnonexException("LookupValueNotFound", notFoundValue);
							}
					        // Only reached without failFast. The return value is not used.
					        proccessNodeLookupDefault(srcNode, lookupConfig);
					   } 
					} 
		
	        }
			// activ is false
			else
			{
				Tracer.debug("Complex lookup task '"
			                        + taskName + "' is not activated!");				
			}
		  }
		  else
		  {
		      Tracer.debug("Can not find compelx lookup task '" + taskName + "' in module configuration");
		  }
	   }	
			
		return source;
	}
	
	/**
	 * For each DB table of the task, runs one batched query for all source locations and caches
	 * the rows under the table name. The old entry is dropped first, so a table that yields no
	 * query stays absent and never matches, rather than reusing rows from an earlier task.
	 */
	protected void prepareDBTables(List sourceNodes, List tablesList, 
	        LookupConfig lookupConfig) throws VelnonexException
	{
		for(int k = 0; k < tablesList.size(); k++)
		{        
			Element tn = (Element)tablesList.get(k);
			String tableName = tn.attributeValue("name");
	
			// get table
			final Element tableEl = getLookupDataModel().getMappingTable(tableName);
			// store value for database lookup
			if ( tableEl.attributeValue("type", "").equals("DB") )
			{
		            // reset prev column values
		            XMLTables.remove(tableName);
		            HashMap searchCols = new HashMap();
		            Set xpathSet = lookupConfig.getTablesKeys();
		            Iterator it = xpathSet.iterator();
		            while (it.hasNext())
		            {
		            		String xpath = (String)it.next();
		            		String[] searchCol = lookupConfig.getTableCol(xpath, tableName);
		            		// Only search xpaths that name this table take part in its query.
		            		if (searchCol != null)
		            		{
		            				searchCols.put(xpath, searchCol);
		            		}
		            }
		            if (searchCols.size() > 0)
		            {
						// create SQL query
						Document query = createSQLSelectQuery(sourceNodes, tableName, searchCols);
						if(query != null)
						{
							// call DB   
							Document resultSet = getTableDataFromDB(tableName, query);
							LookupValueMapTable mapTable = new LookupValueMapTable(resultSet);
							XMLTables.put(tableName, mapTable);
						} // if
						else
						{
							Tracer.debug("db query is empty (null)");
						}
		            }
			} // if 
		} // for	
	}
	
	/**
	 * Looks up one source location in one table, then applies Replace actions and then Create
	 * actions from the matching row. Returns true whenever a row matches, even if no action wrote
	 * anything. Returns false if the table is unknown or not loaded, or no row matches.
	 */
	protected boolean proccessNodeLookup(final MatchNodeSet srcNode, final LookupConfig config, String tableName)
	{
	    boolean found = false;

	    LookupValueMapTable mapTable = getMappingValueTable(tableName);
	    if(mapTable != null)
	    {
			// find match values
			HashMap searchParam = new HashMap();
			Iterator it = config.getTablesKeys().iterator();
			while( it.hasNext())
			{
			    String xpath = (String)it.next();
			    String[] colParam = config.getTableCol(xpath, tableName);
				// Every search xpath must name this table; one that does not makes the table
				// unusable for this location.
				if (colParam == null)
				{
					Tracer.debug("can not find column for (table='" + tableName + "')");
					return found;
				}
				String col = colParam[0];
				String fixed = colParam[1];
				
				String searchKey = null;
				// A fixed value takes precedence over the node's text.
				if (fixed != null)
				{
					searchKey = fixed;
				}
				else
				{
					searchKey = srcNode.getValue(xpath);
				}
			    // A location with no value for an xpath is matched on the remaining columns only.
			    if(searchKey != null)
			    {
			        // DB rows and DB queries use trimmed values.
			        if (getLookupDataModel().getMappingTable(tableName).attributeValue("type", "").equals("DB"))
			        {
			            searchKey = searchKey.trim();
			        }
			        searchParam.put(col, searchKey);
			    }
			}
			
			HashMap match = mapTable.getMatchValues(searchParam);
		    if(match != null)
		    {
	            List replaceList = config.getReplaceActions();
				for (int j = 0; j < replaceList.size(); j++)
				{
					LookupAction replace = (LookupAction)replaceList.get(j);

					String xpath = replace.getXpath();
					String column = replace.getColumnName(tableName);
					if(column != null)
					{
						// An action with no column for this table, or whose column is missing from
						// the row, is left alone.
						String replaceValue = (String)match.get(column);
						if (replaceValue != null)
						{
							Node node = srcNode.getNode(xpath);
							// node exist
							if (node != null)
							{
								// node is element
								if (node.getNodeType() == Node.ELEMENT_NODE)
								{
									node.setText(replaceValue);
								}
								else if (node.getNodeType() == Node.ATTRIBUTE_NODE)
								{
									((Attribute)node).setValue(replaceValue);
								}
							}
							/* 
							 * node does not exist we have to cut last node 
							 * and do a query to get original node
							 */
							else
							{
								// The target was not found among the search nodes, so it is
								// resolved below the location's parent, and every match is
								// updated. If no part can be derived, the action is skipped.
								String extra = getXpathPart(srcNode.getParent().getPath(), xpath);
								if(extra != null && !extra.equals(""))
								{
									// get all node, witch match this xpath
									// if there is more than one, change all of them
									List targetNodes = srcNode.getParent().selectNodes("." + extra);
									for (int k = 0; k < targetNodes.size(); k++)
									{
										Object target = targetNodes.get(k);
										// new node is element
										if (target instanceof Element)
										{
											((Element)target).setText(replaceValue);
										}
										// its attribute
										else if ( target instanceof Attribute)
										{
											((Attribute) target).setValue(replaceValue);
										}
									} // for
								} // if
							}
						} // if (value != null)								
					}  // if(column != null)
				} // for

				List createList = config.getCreateActions();
				for (int j = 0; j < createList.size(); j++)
				{
					LookupAction create = (LookupAction)createList.get(j);
					String xpath = create.getXpath();
					
					String column = create.getColumnName(tableName);

					if(column != null)
					{
					    String createValue = (String)match.get(column);
					    if (createValue != null)
					    {
					        // different handling because node does not exist
					    		String extra = getXpathPart(srcNode.getParent().getPath(), xpath);
					    		if(extra != null && !extra.equals(""))
					    		{
					    		    // check if there is some nodes for setting there values
					    		    List targetNodes = srcNode.getParent().selectNodes("." + extra);
					    		    // Existing target nodes are overwritten; something is created
					    		    // only when none exist.
					    		    if (targetNodes.size() > 0)
					    		    {
					    		        for (int k = 0; k < targetNodes.size(); k++)
						    		    {
						    		        Object target = targetNodes.get(k);
						    		        // new node is element
						    		        if (target instanceof Element)
						    		        {
						    		            ((Element)target).setText(createValue);
						    		        }
						    		        // its attribute
						    		        else if( target instanceof Attribute)
						    		        {
						    		            ((Attribute)target).setValue(createValue);
						    		        } // if
						    		    } // for 
					    		    } // if
					    		    // no nodes are available for creating (path + "]")
					    		    else
					    		    {
					    		        // For example, extra "/item/@id" gives attName "id" and
					    		        // owner path "/item". The length check requires at least
					    		        // one character after "@".
					    		        int pos = extra.lastIndexOf("/");
					    		        
					    		        // attribute
					    		        if( pos > -1 && pos + 2 < extra.length() && 
					    		                extra.substring(pos+1, pos+2).equals("@"))
					    		        {
					    		          String attName = extra.substring(pos+2);
					    		          extra = extra.substring(0, pos);
					    		          // The attribute is added to every existing owner
					    		          // element. The owner path is created only if there is
					    		          // none.
					    		          targetNodes = srcNode.getParent().selectNodes("." + extra);
					    		          if (targetNodes.size() > 0)
						    		      {
						    		        for (int k = 0; k < targetNodes.size(); k++)
							    		    {
							    		        Object target = targetNodes.get(k);
							    		        // new node is element
							    		        if (target instanceof Element)
							    		        {
							    		            ((Element)target).addAttribute(attName, createValue);
							    		        }
							    		    } // for 
						    		      }
					    		          // the node does not exist, so create it
					    		          else
					    		          {
					    		              try
					    		              {
					    		            	  	// makeElement creates the elements of the path that
					    		            	  	// do not exist yet below the parent. Failures are
					    		            	  	// ignored, and the action is dropped.
					    		            	  	Element created = DocumentHelper.makeElement((Element)srcNode.getParent(), extra);
					    		            	  	if (created != null)
					    		            	  	{
					    		            	  		created.addAttribute(attName, createValue);
					    		            	  	}
					    		              }
					    		              catch (Exception e)
					    		              {}
					    		          }
					    		        }
					    		        // Element
					    		        else
					    		        {
					    		            try
				    		                {
					    		                Element created = DocumentHelper.makeElement((Element)srcNode.getParent(), extra);
					    		                if (created != null)
					    		                {
					    		                	created.setText(createValue);
					    		                }
				    		                }
				    		                // ignore problems with creating nodes
				    		                catch (Exception e)
				    		                {}
					    		        }
					    		    }
					    		} // if
					    } // if (value != null)							
					} // if(column != null)
				}            
				
				// everything was okay and found is true
				found = true;
		    } // if(match != null)
		    // no match found
		    else
		    {
		        found = false;
		    }
	   } // if(mapTable != null)
	    
	   return found;
	}
	
	/**
	 * Applies the Default of each Replace and Create action, with the same node handling as
	 * proccessNodeLookup. Actions without a Default are left alone. Always returns false.
	 */
	protected boolean proccessNodeLookupDefault( final MatchNodeSet srcNode, final LookupConfig config)
	{
	    boolean found = false;
	    
	    List replaceList = config.getReplaceActions();
		for (int j = 0; j < replaceList.size(); j++)
		{
			LookupAction replace = (LookupAction)replaceList.get(j);

			String xpath = replace.getXpath();
			String _default = replace.getDefault();
			if(_default != null)
			{
				Node node = srcNode.getNode(xpath);
				// node exist
				if (node != null)
				{
					// node is element
					if (node.getNodeType() == Node.ELEMENT_NODE)
					{
						node.setText(_default);
					}
					// its attribute
					else if (node.getNodeType() == Node.ATTRIBUTE_NODE)
					{
						((Attribute)node).setValue(_default);
					}
				} // if
				// node does not exist we have to cut last node 
				// and do a query to get original node
				else
				{
					String extra = getXpathPart(srcNode.getParent().getPath(), xpath);
					if(extra != null && !extra.equals(""))
					{
					    // check if there is some nodes for setting there values
	    		    List targetNodes = srcNode.getParent().selectNodes("." + extra);
	    		    for (int k = 0; k < targetNodes.size(); k++)
	    		    {
	    		        Object target = targetNodes.get(k);
	    		        // new node is element
	    		        if (target instanceof Element)
	    		        {
	    		            ((Element)target).setText(_default);
	    		        }
	    		        // its attribute
	    		        else if( target instanceof Attribute)
	    		        {
	    		            ((Attribute)target).setValue(_default);
	    		        } // if
	    		    } // for 
					} // if
				}
			} // if (value != null)								
		} // for
		
		List createList = config.getCreateActions();
		
		for (int j = 0; j < createList.size(); j++)
		{
			LookupAction create = (LookupAction)createList.get(j);
			String xpath = create.getXpath();
			
			String _default = create.getDefault();
			if(_default != null)
			{
				// different handling because node does not exist
				String extra = getXpathPart(srcNode.getParent().getPath(), xpath);
				if(extra != null && !extra.equals(""))
				{
					// check if there is some nodes for setting there values
				    List targetNodes = srcNode.getParent().selectNodes("." + extra);
				    // there are exist nodes for updating
				    if (targetNodes.size() > 0)
				    {
				        for (int k = 0; k < targetNodes.size(); k++)
        		    {
        		        Object target = targetNodes.get(k);
        		        // new node is element
        		        if (target instanceof Element)
        		        {
        		            ((Element)target).setText(_default);
        		        }
        		        // its attribute
        		        else if( target instanceof Attribute)
        		        {
        		            ((Attribute)target).setValue(_default);
        		        } // if
        		    } // for 
				    }
				    // no nodes are available for creating (path + "]")
				    else
				    {
				        int pos = extra.lastIndexOf("/");
				        
				        // attribute
				        if( pos > -1 && pos + 2 < extra.length() && 
				                extra.substring(pos+1, pos+2).equals("@"))
				        {
				          String attName = extra.substring(pos+2);
				          extra = extra.substring(0, pos);
				          targetNodes = srcNode.getParent().selectNodes("." + extra);
				          if (targetNodes.size() > 0)
			    		      {
			    		        for (int k = 0; k < targetNodes.size(); k++)
				    		      {
				    		          Object target = targetNodes.get(k);
				    		          // new node is element
				    		          if (target instanceof Element)
				    		          {
				    		              ((Element)target).addAttribute(attName, _default);
				    		          }
			    		      } // for 
			    		      }
				          // the node does not exist, so create it
				          else
				          {
				              try
				              {
				            	  	Element created = DocumentHelper.makeElement((Element)srcNode.getParent(), extra);
				            	  	if (created != null)
				            	  	{
				            	  		created.addAttribute(attName, _default);
				            	  	}
				              }
				              catch (Exception e)
				              {}
				          }
				        }
				        // Element
				        else
				        {
				            try
				            {
				                Element created = DocumentHelper.makeElement((Element)srcNode.getParent(), extra);
				                if (created != null)
				                {
				                	created.setText(_default);
				                }
				            }
				            // ignore problems with creating nodes
				            catch (Exception e)
				            {}
				        }
				    }
				} // if
			} // if (value != null)							
		} // for
	    return found;
	}
	
	/**
	 * XML tables are parsed on first use and kept in XMLTables for the life of this instance,
	 * across tasks and execute calls. DB tables are present only if prepareDBTables loaded them;
	 * otherwise null is returned, which counts as no match.
	 */
	protected LookupValueMapTable getMappingValueTable(String tableName)
	{
	    LookupValueMapTable table = (LookupValueMapTable)XMLTables.get(tableName);
	    
		if (table == null)
		{
		    final Element tableEl = getLookupDataModel().getMappingTable(tableName);
			if ( tableEl.attributeValue("type", "").equals("XML") ) 
	    	{
	    	    LookupValueMapTable mapTable = new LookupValueMapTable(tableEl, "XML");
	    	    XMLTables.put(tableName, mapTable);
	    	    table = mapTable;
	    	} // if
	        // ignore all other table types
	        else
	        {
	            Tracer.debug("Mapping Table '" + tableName + "' is not XML");
	        } 
	    } 
	    return table;                                
	}
	
	/**
	 * Builds the DBConnector query for one DB table: a "queries" root with one "query" per batch
	 * of at most 25 distinct search combinations. Each combination is an OR group of AND
	 * conditions. Returns null if no location has a full set of values or the table is not of type
	 * DB.
	 */
	protected Document createSQLSelectQuery(List sourceNodes, String tableName, HashMap searchCol)
		throws VelnonexException
	{
		HashSet valuesSet = new HashSet();
		String value = "";
		String _table = "";
		
		int MAX_CONDITION_ENTRIES =  25;
		int counter = 0;
		
		/*
		 * getting the values
		 */
		// we have to find all searching fields for a certain table
	    for (int i = 0; i < sourceNodes.size(); i++)
	    {
		    MatchNodeSet node = (MatchNodeSet)sourceNodes.get(i);
		    
		    boolean validPaar = true;
		    // get all values
		    HashMap searchParam = new HashMap();
			Iterator it = searchCol.keySet().iterator();
			while( it.hasNext())
			{
			    String xpath = (String)it.next();
			    String[] colPaar = (String[])searchCol.get(xpath);
			    String col = colPaar[0];
			    String fixedValue = colPaar[1];
			    if (fixedValue != null)
			    {
			    	value = fixedValue;
			    }
			    else
			    {
			    	value = node.getValue(xpath);
			    }
			    // Unlike the in-memory lookup, a location missing any value, or with an empty
			    // column name, is left out of the query entirely. It is not searched on fewer
			    // columns.
			    if( value == null || value.equals("") || col == null 
			            || col.equals("") )
			    {
			        validPaar = false;
			        break;
			    }
			    searchParam.put(col, value.trim());
			}
			
			if(validPaar == true)
			{
			    // HashMaps compare by content, so locations with identical values produce only one
			    // condition group.
			    valuesSet.add(searchParam);
			}
	    }
	    
	    if(valuesSet.size() == 0)
	    {
	    	return null;
	    }
	    
		// get table
		final Element tableEl = getLookupDataModel().getMappingTable(tableName);
		// store value for database lookup
		if ( !tableEl.attributeValue("type", "").equals("DB") )
		{
		    Tracer.debug("Mapping Table '" + tableName + "' is not DB");
		    return null;
		}
	
	    _table = getLookupDataModel().getDBConnectionParam(tableName, "SelectedDBTable");
		
        List columns = getLookupDataModel().getSelectedColumns(tableName, "DB");
        
        Document query = DocumentHelper.createDocument(DocumentHelper.createElement("queries"));
        Document partQuery = createEmptySelectQuery(_table);
        
        // append all selected cplumns to first entry in query
        for (int i = 0; i < columns.size(); i++)
        {
            Element namesEl = (Element)columns.get(i);
            String name = namesEl.getText();
            queryAppendField(partQuery, name);
        }
        
        // append first search column to get only not null fields
        if (valuesSet.iterator().hasNext())
        {
        	HashMap val = (HashMap)valuesSet.iterator().next();
        	if (val != null && val.keySet().iterator().hasNext())
        	{
        		String field = (String)val.keySet().iterator().next();
        		// Each batch also gets a forced "<> NULL" condition on one search column, taken
        		// from whichever combination the set iterates first.
        		queryAppendCondition(partQuery, "OR", field, "<>", "NULL", "force");                        		 
        	}
        }
        
	    Iterator it = valuesSet.iterator();
	    while(it.hasNext())
	    {
	        HashMap values = (HashMap)it.next();
        	queryAppendCondition(partQuery, "OR", "=", values);
        	
        	// For example, 60 combinations give batches of 25, 25 and 10. Exactly 50 give two
        	// batches, with nothing left for the final step.
        	counter++;
        	
        	// we allready have max entris so we have to put all this entries
        	// in a seperate query element in xml query document
            if(counter == MAX_CONDITION_ENTRIES)
            {
            	// The full batch's query element is moved into the result, and a fresh one with
            	// the same fields and not-null condition takes its place.
            	counter = 0;
            	Element elmQuery = partQuery.getRootElement().element("query");
            	// add fiels element container to document
            	if (elmQuery != null)
            	{
            		elmQuery.detach();
            		query.getRootElement().add(elmQuery);
            		
            	    partQuery = createEmptySelectQuery(_table);
            	    
            	    // append all selected columns to first entry in query
                    for (int i = 0; i < columns.size(); i++)
                    {
                        Element namesEl = (Element)columns.get(i);
                        String name = namesEl.getText();
                        queryAppendField(partQuery, name);
                    }
            	    
            	    // append first search column to get only not null fields
                    if (valuesSet.iterator().hasNext())
                    {
                    	HashMap val = (HashMap)valuesSet.iterator().next();
                    	if (val != null && val.keySet().iterator().hasNext())
                    	{
                    		String field = (String)val.keySet().iterator().next();
                    		queryAppendCondition(partQuery, "OR", field, "<>", "NULL", "force");                        		 
                    	}
                    }
            	}
            }
	    } // while

	    // now we have to check for remaining elements
    	if ( counter != 0)
    	{
	    	// Only a partly filled last batch is still waiting here.
	    	Element elmQuery = partQuery.getRootElement().element("query");
	    	// add fiels element container to document
	    	if (elmQuery != null)
	    	{
	    		elmQuery.detach();
	    		query.getRootElement().add(elmQuery);
	    	}
    	}
		
	    return query;
	}
	
    /**
     * @param condType
     *          type of condition parameter can be "OR" or "AND"
     * @param values
     * 			values of columns, by which query is done
     */
    protected void queryAppendCondition(Document query, String condType, String operation, 
            HashMap values)
    {
        // first get database table        
        Node table = query.selectSingleNode("/queries/query/tables/table");
        
        // conditions are availabe
        Element conditions = ((Element)table).element("conditions");
        // The query must already contain /queries/query/tables/table. The shared "conditions"
        // container is created on first use.
        if (conditions == null)
        {
            conditions = DocumentHelper.createElement("conditions");
            ((Element)table).add(conditions);
        }
        
        // One call adds one group carrying condType, holding one AND condition per column, each
        // written as leftValue, operation and rightValue.
        Element condition = DocumentHelper.createElement("conditions");
        condition.addAttribute("type", condType);
        
        Iterator it = values.keySet().iterator();
        while (it.hasNext())
        {
            Element _condition = DocumentHelper.createElement("condition");
            _condition.addAttribute("type", "AND");
            
            String left = (String)it.next();
            String right = (String)values.get(left);
                      
            Element _left = DocumentHelper.createElement("leftValue");
            _left.addText(left);
            
            Element _operation = DocumentHelper.createElement("operation");
            _operation.addText(operation);
            
            Element _right = DocumentHelper.createElement("rightValue");
            _right.addText(right);

            _condition.add(_left); 
            _condition.add(_operation);
            _condition.add(_right);

            condition.add(_condition);            
        }   // while     
        conditions.add(condition);
    }
    
	
	@Override
	protected IBISPropertyHandler getDefaultDBProperties()
	{
		return DBUtils.getDefaultDBProperties();
	}
	
	/**
	 * Runs the query through DBConnector and parses the returned result document. It uses the
	 * default DB properties, overridden per table by the mapping table's connection parameters.
	 * Returns null if the table is not of type DB.
	 */
	protected Document getTableDataFromDB(String tableName, Document query)
		throws VelnonexException
	{
		ByteArrayInputStream resultSetStream = null;
		Document result = null;

		// get table
		final Element tableEl = getLookupDataModel().getMappingTable(tableName);
		// store value for database lookup
		if ( !tableEl.attributeValue("type", "").equals("DB") )
		{
		    Tracer.debug("Mapping Table '" + tableName + "' is not DB");
		    return null;
		}

		// get URL
		IBISPropertyHandler propertyHandler = getDefaultDBProperties();
		String _url =  getLookupDataModel().getDBConnectionParam(tableName, "dbURL");
		if(_url != null)
		{
			propertyHandler.setProperty("dbURL", _url);
		} // if
		
		String _driver = getLookupDataModel().getDBConnectionParam(tableName, "driverClass");
		if(_driver != null)
		{
			propertyHandler.setProperty("driverClass", _driver);		
		} // if
		
		String _user = getLookupDataModel().getDBConnectionParam(tableName, "user");
		if(_user != null)
		{
			propertyHandler.setProperty("user", _user);		
		} // if
		
		String _passwd = getLookupDataModel().getDBConnectionParam(tableName, "Password");
		if(_passwd != null)
		{
		    propertyHandler.setProperty("Password", _passwd);		    
		} // if
		
		String _trim = getLookupDataModel().getDBConnectionParam(tableName, "trimOutputValue");
		//default value is false
		if(_trim != null)
		{
			// trimOutputValue is always set: parsed from the table setting, or false when absent.
			propertyHandler.setProperty("trimOutputValue", new Boolean(_trim).booleanValue());		    
		}
        else
        {
		    propertyHandler.setProperty("trimOutputValue", false);            
        }        		
    
		String _encoding =  getLookupDataModel().getDBConnectionParam(tableName, "encoding");
		if(_encoding != null && !_encoding.equals(""))
		{
		    propertyHandler.setProperty("encoding", _encoding);		    
		} // if
		
		
		String param = getLookupDataModel().getDBConnectionParam(tableName, "connectionPooling");
		// Pool settings are copied only when connectionPooling is "true" in any case; otherwise
		// they are ignored.
		if ( param != null && Boolean.valueOf(param) == true)
		{
		    propertyHandler.setProperty("connectionPooling", param);
		    
		    // Pooling special values
			final String MAX_ACTIVE = "pool.maxActive";
			final String MAX_IDLE = "pool.maxIdle";
			final String MAX_WAIT = "pool.maxWait";
			final String MIN_EVICTABLE_IDLE_TIME_MILLIS = "pool.minEvictableIdleTimeMillis";
			final String MIN_IDLE = "pool.minIdle";
			final String MAX_AGE = "pool.maxAge";
			final String TEST_ON_BORROW = "pool.testOnBorrow";
			final String TEST_ON_RETURN = "pool.testOnReturn";
			final String TEST_WHILE_IDLE = "pool.testWhileIdle";
			final String TIME_BETWEEN_EVICTION_RUNS_MILLIS = "pool.timeBetweenEvictionRunsMillis";
			final String VALIDATION_QUERY = "pool.validationQuery";
			final String VALIDATION_INTERVAL = "pool.validationInterval";
			final String VALIDATION_QUERY_TIMEOUT = "pool.validationQueryTimeout";
			final String JMXENABLED = "pool.jmxEnabled";

			param = getLookupDataModel().getDBConnectionParam(tableName, MAX_ACTIVE);
			if(param != null)
			{
			    propertyHandler.setProperty(MAX_ACTIVE, param);
			}
			
			param = getLookupDataModel().getDBConnectionParam(tableName, MAX_IDLE);
			if(param != null)
			{
			    propertyHandler.setProperty(MAX_IDLE, param);
			}
			
			param = getLookupDataModel().getDBConnectionParam(tableName, MAX_WAIT);
			if(param != null)
			{
			    propertyHandler.setProperty(MAX_WAIT, param);
			}
			
			param = getLookupDataModel().getDBConnectionParam(tableName, MIN_EVICTABLE_IDLE_TIME_MILLIS);
			if(param != null)
			{
			    propertyHandler.setProperty(MIN_EVICTABLE_IDLE_TIME_MILLIS, param);
			}
			
			param = getLookupDataModel().getDBConnectionParam(tableName, MIN_IDLE);
			if(param != null)
			{
			    propertyHandler.setProperty(MIN_IDLE, param);
			}
			
			param = getLookupDataModel().getDBConnectionParam(tableName, MAX_AGE);
			if(param != null)
			{
			    propertyHandler.setProperty(MAX_AGE, param);
			}
			
			param = getLookupDataModel().getDBConnectionParam(tableName, TEST_ON_BORROW);
			if(param != null)
			{
			    propertyHandler.setProperty(TEST_ON_BORROW, param);
			}
			
			param = getLookupDataModel().getDBConnectionParam(tableName, TEST_ON_RETURN);
			if(param != null)
			{
			    propertyHandler.setProperty(TEST_ON_RETURN, param);
			}
			
			param = getLookupDataModel().getDBConnectionParam(tableName, TEST_WHILE_IDLE);
			if(param != null)
			{
			    propertyHandler.setProperty(TEST_WHILE_IDLE, param);
			}
			
			param = getLookupDataModel().getDBConnectionParam(tableName, TIME_BETWEEN_EVICTION_RUNS_MILLIS);			
			if(param != null)
			{
			    propertyHandler.setProperty(TIME_BETWEEN_EVICTION_RUNS_MILLIS, param);
			}
			
			param = getLookupDataModel().getDBConnectionParam(tableName, VALIDATION_QUERY);
			if(param != null)
			{
			    propertyHandler.setProperty(VALIDATION_QUERY, param);
			}
			
			param = getLookupDataModel().getDBConnectionParam(tableName, VALIDATION_INTERVAL);
			if(param != null)
			{
			    propertyHandler.setProperty(VALIDATION_INTERVAL, param);
			}
			
			param = getLookupDataModel().getDBConnectionParam(tableName, VALIDATION_QUERY_TIMEOUT);
			if(param != null)
			{
			    propertyHandler.setProperty(VALIDATION_QUERY_TIMEOUT, param);
			}
			
			param = getLookupDataModel().getDBConnectionParam(tableName, JMXENABLED);
			if(param != null)
			{
			    propertyHandler.setProperty(JMXENABLED, param);
			}
		}
				
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("getTableDataFromDB() db prop: " + propertyHandler);
		}
		
		// get InputStream for database connector
		final InputStream in = XmlUtil.documentToInputStream(query);
		
        final DBConnector dbConnector = new DBConnector();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
		
        InputStream propStream = propertyHandler.getInputStream();
        InputStream[] inArray = new InputStream[1];
        inArray[0] = in;
        
        InputStream[] propArray = null;
        // System properties received in execute are passed on as the second property message, the
        // same slot execute reads them from.
        if ( getSystemProperties() != null)
		{
			propArray = new InputStream[2];
			propArray[0] = propStream;
			propArray[1] = getSystemProperties();
		}
		else
		{
			propArray = new InputStream[1];
			propArray[0] = propStream;
		} // if
        
        final OutputStream[] outArray = new OutputStream[1];
        outArray[0] = out;
            
        dbConnector.execute(inArray, 
            			propArray, 
            			outArray, null);
        
		// The whole result is buffered in memory before parsing.
		resultSetStream = new ByteArrayInputStream(out.toByteArray());
		result = XmlUtil.getDocument(resultSetStream);
		
		return result;
	}
	
	/**
	 * Builds one MatchNodeSet per candidate location in the source. With exactly one search xpath
	 * in total, each match is its own set, anchored at the match's parent. Otherwise sets are
	 * anchored at each node matching findParentXpath. A parent is kept only if every map xpath
	 * finds a node under it and every locator xpath matches somewhere in the document. Fixed
	 * columns are attached to every kept set.
	 */
	protected List createSourceNodeList(Document source, LookupConfig sXPath)
	{
		List nodeList = new ArrayList();
		
		
		// for only 1 search XPath
		if ( sXPath.getXpathExpCount() == 1)
		{
			// The single xpath may be a locator. Then there is no map xpath and the list stays
			// empty.
			if ( sXPath.getMapXpathExpCount() > 0)
			{
				String xpath = (String)sXPath.getMapXpathExp().iterator().next();
				List nodes = source.getRootElement().selectNodes(xpath);
				
				for (int i = 0; i < nodes.size(); i++)
				{
					final Node node = (Node)nodes.get(i);
					MatchNodeSet mnSet = new MatchNodeSet(node.getParent());					
					mnSet.add(xpath, node);
					mnSet.addAllFixedColumns(sXPath.getFixedColumnsValues());
					nodeList.add(mnSet);
				} // for
			} // if
			else
			{
				return nodeList;
			}
		} // if
		// for more than 1 search xpaths, as in Mapping Table parameter node for select
		else
		{
			/*
			 * here we have to find all possible Elements, witch match all
			 * search nodes so we have to get first nodes
			 */
			String parentXpath = findParentXpath(source, sXPath); 
			
			Tracer.debug( "parent: " + parentXpath);
			if(parentXpath == null)
			{
			    return nodeList;
			}
			
			// parentXpath is absolute and starts at the root's name, so selecting from the root
			// element still finds it.
			List parentNodes = source.getRootElement().selectNodes(
					parentXpath);
			
			for (int k = 0; k < parentNodes.size(); k++)
			{
				final Node pn = (Node)parentNodes.get(k);
				
				// initialized set for searchNodes 
				MatchNodeSet mnSet = new MatchNodeSet(pn);
					
				// for now all subnodes of parent could be correct
				boolean found = true;
	
				Set mapXpath = sXPath.getMapXpathExp();
				// sxPath.getMapXpathExp() == 0 are set fixed enteries but this is not cheched here
				if (mapXpath.size() > 0)
				{
					Iterator it = mapXpath.iterator();
					while ( it.hasNext())
					{
					    String xpath = (String)it.next();
					
						/*
						 * Use relative path for '/' at begin of xpath search string
						 * Named and array element xpaths are also handled here
						 * 
						 * we have 2 cases:
						 * 1. starts with '//' means all elements below the root element
						 * 		this means absolut xpath, and is starting from root element
						 * 2. starts with '/', means in the selected parent
						 * 		this means from parent
						 */
						
						// we have to make this check, becouse we have mixed in one path
						String _xpath;
						// Other xpaths are cut to the part below this parent's unique path. An
						// xpath starting with "//" is kept whole, so "." plus it selects matching
						// descendants of this parent.
						if ( !xpath.startsWith("//"))
						{
							// If no part is found, "" turns the selection into "." alone, which
							// returns the parent itself.
							_xpath = getXpathPart(pn.getUniquePath(), xpath);
						}
						else
						{
							_xpath = xpath;
						}
						
						// xpaths has to be unique are add to MatchNodeSet are unique nodes,
						// we can has more then 1 node per xpath
				        List list = pn.selectNodes("."+_xpath);
				        
				        // good case
				        if (list.size() == 1)
				        {
					        	Node node = (Node)list.get(0);
				        		mnSet.add(xpath, node);
				        }
						// not good
				        else if ( list.size() > 1)
				        {
				        		// add all nodes to the matchnodes set and leave it to the later code
				        		// to take the right one
				        		for (int i = 0; i < list.size(); i++)
					    		{
				        			Node node = (Node)list.get(i);
				        			mnSet.add(node.getUniquePath(), node);
				        		}
			        			// Switches getNode from exact key lookup to XPath matching over
			        			// all stored nodes.
			        			mnSet.setXpathUnique(true);
				        		Tracer.debug("exist several ("+ list.size() +") nodes from parent! pr:" +
				        				pn.getUniquePath() + " select xp: " + 
				        				xpath);
				        }
				        else // even the list size == 0 will go in this loop
				        {
				        	// search nodes in whole document is not allowed
				        	
				        	// one node does not match, turn so we can leave
				        	found = false;
			        		break; 
				        }
				    } // while
						    
				    // get a document with unique value for xpath list		
				    // this means XpathSet partListXpath 
					if(found)
					{
					    // Locator xpaths do not depend on the parent. They are evaluated on the
					    // whole document, so they keep or drop every parent alike.
					    Set locatorXpath = sXPath.getLocatorXpathExp();
					    it = locatorXpath.iterator();
					    while(it.hasNext())
					    {
					        String xpath = (String)it.next();
					    	
							/*
							 * here we have to check if this xpath has some value
							 *
							 */
		
					        List list = source.getRootElement().selectNodes(xpath);
					        if(list.size() != 0)
					        {
					            // if matched values preset break to exit val checking
					            continue;
					        }
					        else
					        {
						        // one node does not match, turn so we can leave
						        found = false;
					            break;
					        }
					    } // while
					}
					
					if(found)
					{
					    //store fixed parameters
						mnSet.addAllFixedColumns(sXPath.getFixedColumnsValues());
						
					    // push matched node set into array
					    nodeList.add(mnSet);	
					}
				}
				else
				{
				    // no map xpaths are defined this exception
				    found = false;
				}		
			}
		}
		Tracer.debug( "found node list size: " + nodeList.size());
		
		return nodeList;
	}

	private String getXpathPart(String parentXpath, String xpath)
	{
		String part = "";
		if ( xpath.startsWith(parentXpath))
		{
			part = xpath.substring(parentXpath.length());
		}
		else
		{
			// found posstion of the last '/' which starts the last node or attribute name
			int last = parentXpath.lastIndexOf("/");
			// A parent with a single step such as "/r" has its only '/' at index 0, so it never
			// takes this route and the result stays "".
			if ( last > 0)
			{
				// this the last node of parent
				String parentNodeName = parentXpath.substring(last);
				if ( parentNodeName.length() > 0)
				{
					int pos = xpath.indexOf(parentNodeName);
					// A step found only at the very start of xpath (index 0) is not used, and the
					// result stays "".
					if ( pos > 0)
					{
						String tmp = xpath.substring(pos+parentNodeName.length());
						if ( tmp.length() > 0)
						{
							part = tmp;
						}
						// in case that Parent is exact node which is searched 
						else
						{
							// xpath ends at the parent's own step. "/" keeps the result non-empty
							// so callers do not skip the action.
							part = "/";
						}
					}
				}
			}
		}
		
		return part;
	}
	
	/**
	 * Builds the longest element path shared by the first match of every search xpath, both map
	 * and locator. Returns null if the set is empty or any xpath matches nothing. For example,
	 * "/r/o/a" and "/r/o/b" give "/r/o". With a single xpath its leaf step is dropped, so "/r/o/a"
	 * also gives "/r/o".
	 */
	protected String findParentXpath(Document source, LookupConfig lookupConfig)
	{  
	    /*
		 * iterate over all nodes for other xpath key, 
		 * so in the first loop we have found adraress for first node for
		 * each simple search xPathXpath
		 */
		ArrayList xpathArray = new ArrayList();
		String parent = null;
		
       	Set set = lookupConfig.getAllXpathExp();
    	Iterator it = set.iterator();
    	while (it.hasNext())
    	{
    		String xpath = (String)it.next();
		
    		// Only the first match is used, so the common parent comes from one sample node per
    		// xpath.
    		Node node = source.getRootElement().selectSingleNode(xpath);
    		if(node == null)
    		{
    		    // one xpath does not match, so no common parent can be found
    		    xpathArray.clear();
				break;
    		}
	    
			Stack nodeStack = new Stack();
				
			// put name of first curent node into stack
			String nn = node.getName();
			nodeStack.push(nn);
	    
			Element nodeEl;
			// Pushes ancestor names up to and including the root element, so the root ends up on
			// top of the stack. An attribute contributes its plain name without '@'. For the root
			// element itself, getParent is null and the stack holds only its name.
			do
			{
			    nodeEl = node.getParent();
			    if (nodeEl == null)
			        break;
				
			    // put name of parent node into stack
			    nodeStack.push(nodeEl.getName());
			    node = nodeEl;
			}
			while (!nodeEl.isRootElement())
			;
				
			xpathArray.add(nodeStack);
		} // while
	    
		// case if found more than 1 xpath in source
		// found match parent address if more than 1 unpathes are given
		if (xpathArray.size() > 1)
		{
			Stack nnStack = (Stack)xpathArray.get(0);
		
			// set empty StringValue for check
			String parentMatch = "";
		
			//start form parent node and zoom to root nodes
			while (!nnStack.isEmpty())
			{
				String name = (String)nnStack.pop();
			
				boolean match = true;
				// check if all other paths have the same node name at this level
				for (int j = 1; j < xpathArray.size(); j++)
				{
					Stack tmp = (Stack)xpathArray.get(j);
					// All stacks are popped in step, so they stay aligned level by level from the
					// root down. They are consumed here and not reused.
					String testName = tmp.isEmpty() ? "" : (String)tmp.pop();
		
					if (testName.equals(name))
					{
			            //found is true
					}
					else
					{
			            match = false;
						break;
					}
				} // for
		
				if (match == false)
				{
		            break;
				}
		
				// Only levels where every path has the same name are appended. If all paths agree
				// down to their leaves, the leaf names are included too.
				parentMatch = parentMatch + "/" + name;
			
			}	
		
			parent = parentMatch;
		}
		// only 1 xPath was given for search
		else if (xpathArray.size() == 1)
		{
			// The last entry left on the stack is the matched node itself, so it is not part of
			// the parent path.
			Stack nnStack = (Stack)xpathArray.get(0);
			String parentMatch = "";
			
			//start form parent node and zoom to root nodes
			while (nnStack.size() > 1)
			{
				String name = (String)nnStack.pop();
				parentMatch = parentMatch + "/" + name;
			}
			
			parent = parentMatch;
		}
    	    
    	return parent;
	}
	
	/*
	 *  inner class
	 */
	public static class LookupConfig
	{
		// xPath strings
	    Set					locatorXpath;	
		HashMap				fixedColumns;
		HashMap 			mapXpath;		
		HashMap 			xpath2Table;
		
		// store if need only set or set an create action and full lookup
		HashMap _tables;
		List replaceAction;
		List createAction;
		
		public LookupConfig(Element task)
		{
			locatorXpath = new HashSet();	
			fixedColumns = new HashMap();
			mapXpath = new HashMap();
			xpath2Table = new HashMap();
			_tables = new HashMap();
			replaceAction = new ArrayList();
			createAction = new ArrayList();
			
			parse(task);
		}
		
		/**
		 * @param task
		 * parses da document Element. At the end all informations are stored
		 * 
		 * The nodes to actually lookup in the db are stored in a set, and
		 * if fixed columns are defined, they are also stored in a set
		 */
		private void parse(Element task)
		{
//			task list for search
		    List searchList = task.selectNodes("./Config/Action[@type='Search']");
			for (int i = 0; i < searchList.size(); i++)
			{
			    Element search = (Element)searchList.get(i);
			    Element xpathEl = search.element("XPath");
			    
			    if(xpathEl != null)
			    {
				    String xpath = xpathEl.getTextTrim();
				    List tables = search.selectNodes("./Table");
				    
				    // get all tables with double values for col and fixed
				    HashMap tablesMap = new HashMap();
			        for (int j = 0; j < tables.size(); j++)
			        {
				        Element el = (Element)tables.get(j);
				        String tName = el.attributeValue("name");
				        String cName = el.attributeValue("col");
				        String fValue = el.attributeValue("fixed");
				        
				        // Table entries without name or col are dropped. A later entry for the
				        // same table name replaces an earlier one.
				        if(tName == null || cName == null)
				        {
				            continue;
				        }
				        if ( fValue != null)
				        {
				        	// A blank fixed value counts as absent, so the node's own value is
				        	// used instead.
				        	if ( fValue.trim().equals(""))
				        	{
				        		fValue = null;
				        	}
				        }
				        String[] st = new String[2];
				        st[0] = cName;
				        st[1] = fValue;
				        tablesMap.put(tName, st);
				        
				        String s = fValue != null ? fValue : "null";
			        }
			        
			        // check this not allowed case
			        if (xpath == null || xpath.equals(""))
			        {
			        	// An empty XPath ends parsing of all remaining Search actions, not just
			        	// this one. Replace and Create actions are still read.
			        	break;
			        }
			        
			        if(xpath.startsWith("@@@defaultValue"))
			        {
			        	fixedColumns.put(xpath, tablesMap);
			        	xpath2Table.put(xpath, tablesMap);
			        }
					/*
			         * XPath with end like XPath key='value' is put into list so
			    	 * they are evaluated only once.
					 */
			    	else if(xpath.endsWith("]"))
			        {
			    		locatorXpath.add(xpath);
			        }
			        else
			        {
			        	mapXpath.put(xpath, tablesMap);
			        	xpath2Table.put(xpath, tablesMap);
			        }
			    } // if
			} // for
			
//			task list for replace
			List replaceList = task.selectNodes("./Config/Action[@type='Replace']");
			for (int j = 0; j < replaceList.size(); j++)
			{
				Element replace = (Element)replaceList.get(j);
			    Element xpathEl = replace.element("XPath");
			    
			    String xpath = "";
			    if(xpathEl != null)
			    {
			    		xpath = xpathEl.getTextTrim();
			    		if(xpath != null && !xpath.equals(""))
			    		{
			    			LookupAction la = new LookupAction(xpath);
			    			List tables = replace.selectNodes("./Table");
			    			for (int k = 0; k < tables.size(); k++)
			    			{
			    				Element el = (Element)tables.get(k);
			    				String tName = el.attributeValue("name");
			    				String cName = el.attributeValue("col");
			    				la.addTable(tName, cName);
			    			}
			    			
			    			// A blank Default counts as none, so the action is left out of default
			    			// handling.
			    			Element defaultEl = replace.element("Default");
			    			if(defaultEl != null && defaultEl.getTextTrim() != null 
			    					&& !defaultEl.getTextTrim().equals(""))
			    			{
			    				la.setDefault(defaultEl.getTextTrim());
			    			}
			    			
			    			replaceAction.add(la);
			    		}
			    		else
			    		{ Tracer.debug("Can not found XPath value for Repalce parameter"); }
			    }
			    else
			    { Tracer.debug("Can not found XPath Element for Replace parameter"); }
			}
			
//			task list for create
			List createList = task.selectNodes("./Config/Action[@type='Create']");
			for (int j = 0; j < createList.size(); j++)
			{
				Element create = (Element)createList.get(j);
			    Element xpathEl = create.element("XPath");
			    
			    String xpath = "";
			    if(xpathEl != null)
			    {
			    		xpath = xpathEl.getTextTrim();
			    		if(xpath != null && !xpath.equals(""))
			    		{
			    			LookupAction la = new LookupAction(xpath);
			    			List tables = create.selectNodes("./Table");
			    			for (int k = 0; k < tables.size(); k++)
			    			{
			    				Element el = (Element)tables.get(k);
			    				String tName = el.attributeValue("name");
			    				String cName = el.attributeValue("col");
			    				la.addTable(tName, cName);
			    			}
			    			
			    			Element defaultEl = create.element("Default");
			    			if(defaultEl != null && defaultEl.getTextTrim() != null 
			    					&& !defaultEl.getTextTrim().equals(""))
			    			{
			    				la.setDefault(defaultEl.getTextTrim());
			    			}
			    			
			    			createAction.add(la);
			    		}
			    		else
			    		{ Tracer.debug("Can not found XPath value for Create parameter"); }
			    }
			    else
			    { Tracer.debug("Can not found XPath Element for Create parameter"); }
			}
		}

	    public boolean isFixedColumnValuesDefined()
	    {
	        return fixedColumns.size() > 0;
	    }
		
		/**
		 * Counts locator and map xpaths; fixed-column entries are not counted.
		 */
		public int getXpathExpCount()
		{
		    return locatorXpath.size() + mapXpath.size();
		}
		
        public int getMapXpathExpCount()
        {
            return mapXpath.size();
        }
		
		/**
		 * These getters return the internal collections, so callers share them.
		 */
		public HashMap getFixedColumnsValues()
		{
		    return fixedColumns;
		}
		
		public Set getLocatorXpathExp()
		{
		    return locatorXpath;
		}
		
		public Set getMapXpathExp()
		{
			return mapXpath.keySet();
		}
		
		public Set getFixedColumnXpathExp()
		{
			return fixedColumns.keySet();
		}
		
		public List getReplaceActions()
		{
			return replaceAction;
		}
		
		public List getCreateActions()
		{
			return createAction;
		}
		
		/**
		 * Returns {column, fixed value or null} for the table, or null when the xpath has no entry
		 * for it.
		 */
		public String[] getTableCol(String xpath, String table)
		{
			String[] col = null;
			
			Map tables = (Map)xpath2Table.get(xpath);
			if (tables != null)
			{
				col = (String[])tables.get(table);
			}
			return col;
		}
		
		public Set getTablesKeys()
		{
			return xpath2Table.keySet();
		}
		
	    /**
	     * Returns a new set, so changing it leaves the configuration untouched.
	     */
	    public Set getAllXpathExp()
		{
			Set all = new HashSet(mapXpath.keySet());
			if (locatorXpath.size() > 0)
			{
				all.addAll(locatorXpath);
			}
			return all;
		}
	}	
	
	/**
	 * One Replace or Create target: its xpath, an optional default and the column to read for each
	 * table.
	 */
	public static class LookupAction
	{
		private String _xpath = null;
		private String _default = null;
		private HashMap _tables = null;

		
		public LookupAction(String xpath)
		{
			_tables = new HashMap();
			_xpath = xpath;  
		}
		
		public String getXpath()
		{
			return _xpath;
		}
		
		public String getDefault()
		{
			return _default;
		}
		
		public void setDefault(String _default)
		{
			this._default = _default;
		}
		
		public void addTable(String tableName, String colName)
		{
			// Blank names are ignored, so getColumnName returns null and the action is skipped for
			// that table.
			if(tableName != null && !tableName.trim().equals("") 
					&& colName != null && !colName.trim().equals(""))
			{
				_tables.put(tableName, colName);
			}
		}
		
		public String getColumnName(String tableName)
		{
			return (String)_tables.get(tableName);
		}		
	}
	
	/**
	 * The nodes found for one source location, keyed by the search xpath that found them, plus the
	 * parent they are anchored at and the task's fixed columns.
	 */
	public static class MatchNodeSet
	{
		private Node parent = null;
		private HashMap map = new HashMap();
		private HashMap columns =  new HashMap();
        private boolean xpathUnique = false;
		
		public MatchNodeSet(Node parent)
		{
			this.parent = parent;
		}
		
		public Node getParent()
		{
			return parent;
		}
		
		public void add(String xpath, Node node)
		{
			map.put(xpath, node);
		}
		
		// get Fixed values for query for each table
		public String[] getFixedColumnValue(String xpath, String table)
		{
			String[] col = null;
			
			Map tables = (Map)columns.get(xpath);
			if (tables != null)
			{
				col = (String[])tables.get(table);
			}
			return col;
		}
		
		public void addAllFixedColumns(HashMap xpathValues)
		{
			columns.putAll(xpathValues);
		}
		
		/**
		 * In unique mode the xpath is compiled as a pattern, and the first stored node it matches
		 * is returned in HashMap iteration order. Otherwise only a node stored under exactly this
		 * xpath is found.
		 */
		public Node getNode(String xpath)
		{
            if(!xpathUnique)
            {
                return (Node)map.get(xpath);
            }
            else
            {
                Node match = null;
                XPath dxp = DocumentHelper.createXPath(xpath);
                Iterator it = map.keySet().iterator();
                while (it.hasNext())
				{
					Node node = (Node)map.get(it.next());
                    if (dxp.matches(node))
                    {
                        match = node;
                        break;
                    }
                }
				return match;
            }
            
		}
        
        public void setXpathUnique(boolean unique)
        {
            xpathUnique = unique;
        }
        
        public boolean isXpathUnique()
        {
            return xpathUnique;
        }
		
		/**
		 * Returns null when no node is found, so callers can tell a missing node from empty text.
		 */
		public String getValue(String xpath)
		{
			Node node = getNode(xpath);
			if(node != null)
			{
				return node.getText();
			}
			return null;
		}
		
		public HashMap getAll()
		{
			return map;
		}
	}
	
	/**
	 * A table held in memory: column names plus rows, each a list of strings in the same column
	 * order. Built from an XML mapping table or from a DBConnector result document.
	 */
	public static class LookupValueMapTable
	{
		private List columnKeys = new ArrayList();
		private List values = new ArrayList();
		
		public LookupValueMapTable(Element table, String type)
		{
			if(type.equals("XML"))
			{
				parseXMLTable(table);
			}
		}
		
		public LookupValueMapTable(Document resultSet)
		{
			parseResultSet(resultSet);
		}
		
		/**
		 * Accepts a root "ResultSet" holding rows, or "ResultSets" holding several ResultSet
		 * children whose rows are concatenated. Any other root, or null, yields an empty table.
		 * Each column child holds N for the name and V for the value; a missing part becomes "".
		 */
		private void parseResultSet(Document resultSet)
		{
			columnKeys.clear();
			values.clear();
			

			if(resultSet != null)
			{
				// We dont defined DocType for result so we have 2 case here                
				// it has only one Resultset element
				if (resultSet.getRootElement().getName().equals("ResultSet"))
				{
					// Search for Datarows, get list of Datare element 
					List rows = resultSet.getRootElement().elements();
					
					for (int i = 0; i < rows.size(); i++)
					{
						Element row = (Element)rows.get(i);
						
						List colList = row.elements();
						ArrayList tRow = new ArrayList(colList.size());
						
						// first row for each query to store col names
						if(i == 0 )
						{
							// Column names come from the first row only, so every row must list
							// its columns in the same order.
							for (int j = 0; j < colList.size(); j++)
							{
								Element col = (Element)colList.get(j);
								Element nameEl = col.element("N");
								if(nameEl != null && nameEl.getText() != null)
								{
                                    columnKeys.add(nameEl.getText());
                                }
								else
								{
									columnKeys.add("");
                                }
							}
						}
						
						// proccess all values in tow nevertheless it is the primary key line
						for (int j = 0; j < colList.size(); j++)
						{
							Element col = (Element)colList.get(j);
							Element valueEl = col.element("V");
							if(valueEl != null && valueEl.getText() != null)
							{
								// DB values are trimmed; XML table values are not.
								tRow.add(valueEl.getTextTrim());
							}
							else
							{
								tRow.add("");
							}
						}
						values.add(tRow);
					}
				}
				// it can be more than on Resultset elements
				else if(resultSet.getRootElement().getName().equals("ResultSets"))
				{
					List rSets = resultSet.getRootElement().elements();
					for (int k = 0; k < rSets.size(); k++)
					{
						Element rs = (Element)rSets.get(k);
						// Search for Datarows, get list of Datare element 
						List rows = rs.elements();
						for (int i = 0; i < rows.size(); i++)
						{
							Element row = (Element)rows.get(i);
							
							List colList = row.elements();
							ArrayList tRow = new ArrayList(colList.size());
							
							// first row for each query to store col names
							if(i == 0 && k ==  0)
							{
								// With several result sets, only the first row of the first set
								// defines the names.
								for (int j = 0; j < colList.size(); j++)
								{
									Element col = (Element)colList.get(j);
									Element nameEl = col.element("N");
									if(nameEl != null && nameEl.getText() != null)
									{
		                                columnKeys.add(nameEl.getText());
	                                }
									else
									{
										columnKeys.add("");
	                                }
								}
							}
							
							// proccess all values in tow nevertheless it is the primary key line
							for (int j = 0; j < colList.size(); j++)
							{
								Element col = (Element)colList.get(j);
								Element valueEl = col.element("V");
								if(valueEl != null && valueEl.getText() != null)
								{
									tRow.add(valueEl.getTextTrim());
								}
								else
								{
									tRow.add("");
								}
							}
							values.add(tRow);
						}							
					}
				}
			}
			Tracer.debug("DB table values size: " + values.size());
		}
		
		/**
		 * Column names are the texts of the Columns children, in order. Each Data row is filled
		 * into that order, with "" for any column it omits.
		 */
		private void parseXMLTable(Element table)
		{
			columnKeys.clear();
			values.clear();
			
			if(table != null)
			{
				Element model = table.element("Columns");
				// get columns
				List columns = model.elements();
				String[] columnNames = new String[columns.size()];
				for (int i = 0; i < columns.size(); i++)
				{
					Element col = (Element)columns.get(i);
					final String name = col.getText();
					columnNames[i] = name;
					columnKeys.add(name);
				}
				
				Element data = table.element("Data");
				if(data != null)
				{
					List rows = parseData(data.elements());
					
					for (int i = 0; i < rows.size(); i++)
					{
						HashMap rowMap = (HashMap)rows.get(i);
						ArrayList row = new ArrayList(columnNames.length);
						for (int j = 0; j < columnNames.length; j++)
						{
							if(rowMap.containsKey(columnNames[j]))
							{
								row.add(rowMap.get(columnNames[j]));
							}
							else
							{
							    row.add("");
							} // if
						} // for
						if(columnKeys.size() == row.size())
						{
						    values.add(row);
						}
						else
						{
						    Tracer.debug("Lookup table '" +
						            table.attributeValue("name") +
						            "' data value row does not match column names size");
						}
					}					
				}
				else
				{
					Tracer.debug("Invalid XML table value configution! Element Data - not found");
				}
			}
		}
		
		private List parseData(List dataElements)
		{
			List list = new ArrayList();
			
			if(dataElements != null)
			{
				for(int i = 0; i < dataElements.size(); i++)
				{
					Element rowEl = (Element)dataElements.get(i);
					List cols = rowEl.elements("Col");
					
					// Data rows without any Col child are dropped.
					if(cols.size() > 0)
					{
						HashMap map = new HashMap(cols.size());
						for (int j = 0; j < cols.size(); j++)
						{
							Element col = (Element)cols.get(j);
							final String name = col.attributeValue("name");
							String value = col.getText();
							if(value != null)
							{
								map.put(name, value);
							}
							else
							{
								map.put(name, "");								
							} // if						
						} // for
						list.add(map);
					} // if
				} // for
			} // if
			return list;
		}
		
		/**
		 * Returns the first row, in table order, whose value in every search column equals the
		 * search value exactly, as a map of column name to value. Returns null when nothing
		 * matches. With params {id=7} and rows [7,a] and [7,b], the row [7,a] is returned.
		 */
		public HashMap getMatchValues(HashMap searchParams)
		{
			HashMap matchValues = null;
			// An empty search would match the first row, so it is treated as no match.
			if(searchParams.size() == 0)
			{
			    return null;
			}
			
			int keyPos = -1;
			// search all rows
			for (int i = 0; i < values.size(); i++)
			{
				ArrayList row = (ArrayList)values.get(i);
			    boolean match = false;
				Iterator it = searchParams.keySet().iterator();
				while (it.hasNext())
				{
				    String key = (String)it.next();
				    String value = (String)searchParams.get(key);
				    
					// A search column the table does not have makes every row fail.
					keyPos = columnKeys.indexOf(key);
					if(keyPos >= 0 && ((String)row.get(keyPos)).equals(value))
					{
					    match = true;
					} 
					else
					{
					    match = false;
						break;
					}
				}
				if(match)
				{
					// If two columns share a name, the later one wins in this map.
					matchValues = new HashMap();
					for (int j = 0; j < columnKeys.size(); j++)
					{
					    String key = (String)columnKeys.get(j);
					    String value = (String)row.get(j);
					    matchValues.put(key, value);
					} // for
					return matchValues;
				}
			} // for
			return matchValues;
		}
		
	}	
	
}

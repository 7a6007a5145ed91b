/*
 * Runs SQL on a single JDBC connection and keeps the current result set, the last statements and
 * the last update count in instance fields, so callers read results through getResult and
 * getProcessedRows and must not start a new operation while still reading. The builder-driven
 * process path picks or reuses a statement, applies the timeout, then selects or updates according
 * to the builder's processing hint, with hint 4 choosing between update and insert from a
 * preliminary select. processPreparedStatement binds values taken from XML params elements,
 * rawQuery runs plain SQL text, and rawCallableStatement builds a JDBC call escape. Caught
 * SQLExceptions close everything held through freeResources before a QueryException carrying the
 * query text is thrown.
 */
package com.velnonex.ibis.utils.query;

import com.velnonex.ibis.common.database.DatabaseProductName;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Performing queries on a given database connection
 *
 */
public class QueryExecutor extends QueryRoot {
  
  private final Logger logger = LoggerFactory.getLogger(QueryExecutor.class);
  
  /**
   * Supplied by the constructor and used for every statement and by the prepare handler; nothing
   * here closes it.
   */
  private Connection connection;
  /**
   * Holds the open result of the latest select, or null after an update; freeResultSet runs before
   * each execution and closes the previous one.
   */
  private ResultSet resultSet;
  /**
   * The statement of the latest builder run, which freeResources closes unless it finds an open
   * result set first.
   */
  private Statement lastStatement;
  /** the last insert or update statement used for update-or-insert processing */
  private Statement lastInsertOrUpdateStatement;
  /**
   * Owned by rawQuery, which closes and recreates it on each call.
   */
  private Statement rawStatement;
  
  /**
   * Row count of the last update. The SQL Server raw path sums the update counts of its batch.
   */
  private int rows = 0;
  
  private static final String QUERY_EXECUTOR = " |QueryExecutor| ";
  private static final String ERROR_CREATE_STATEMENT = "could not create statement -> ";
  private static final int START = 1;
  
  /**
   * Binds builder fields and conditions to positional parameters; it shares this executor's
   * connection.
   */
  private QueryPrepareHandlerImpl queryPrepareHandler;
  
  public QueryExecutor(Connection connection) {
      super();
      this.connection = connection;
      queryPrepareHandler = new QueryPrepareHandlerImpl(getConnection());
  }

  /**
   * Process Prepared Statement Query
   * @param queryBuilder
   * @param statement
   * @param queryTimeout
   * @return
   */
  public Statement processPreparedStatement(QueryBuilder queryBuilder, Statement statement, String queryTimeout, org.dom4j.Element querynode, Connection connection, SimpleXmlParser parser) throws Exception {

	  // Runs the builder's query with values read from the params elements of querynode. A bad
	  // timeout string becomes an VelnonexException. Any SQLException closes every held resource,
	  // including the returned statement, and is rethrown as QueryException.
	  try {
		  // Only a prepared builder gets a new PreparedStatement, and any passed statement is
		  // closed first; for an unprepared builder the passed statement is kept as it is.
		  statement = useStatementPreparedStatement(queryBuilder, statement);
		  lastStatement = statement;
		  try {
			  // Example: "30" sets a 30 second timeout; "0", a negative number or an unset string
			  // leaves the driver default, and "abc" throws NumberFormatException, which becomes
			  // the VelnonexException below.
			  if (StringUtil.isSet(queryTimeout) && Integer.parseInt(queryTimeout) > 0) {
				  statement.setQueryTimeout(Integer.parseInt(queryTimeout));
			  }
			  executePreparedStatement(statement, queryBuilder,querynode, connection, parser);
			  return statement;

		  } catch (NumberFormatException nfe) {
			  throw new VelnonexException("DBConnectorQueryTimeoutInvalid", queryTimeout);
		  } catch (SQLException e) {
			  freeResources();
			  throw new QueryException(
					  QUERY_EXECUTOR + ERROR_CREATE_STATEMENT,
					  e, queryBuilder.getLastQuery());
		  }
	  } catch(SQLException e) {
		  freeResources();
		  throw new QueryException(QUERY_EXECUTOR + ERROR_CREATE_STATEMENT,
				  e, queryBuilder.getLastQuery());
	  }
  }
  /**
   * do the query
   * @throws VelnonexException
   */
  public void process(QueryBuilder queryBuilder) throws VelnonexException {
    // A null statement forces a new one, "0" sets no timeout, and a null parser lets the prepare
    // handler build its own when it needs column types.
    process(queryBuilder, null, "0",null);
  }
  
  /**
   * do the query
   * @return a statement to reuse on next call of this method
   * @throws VelnonexException
   */
  public Statement process(QueryBuilder queryBuilder, Statement statement, String queryTimeout,SimpleXmlParser simpleXmlParser) throws VelnonexException {
    try {
      
      statement = useStatement(queryBuilder, statement);
      
      lastStatement = statement;
      
      setQueryTimeout(statement, queryTimeout);
      
      // 4: update or insert, 2: update, 1: insert, 0: select
      if (queryBuilder.getProcessingHint() == 4) {
        // Hint 4 first selects with the conditions: a found row switches the builder to update
        // (2), no row to insert (1); the builder keeps the changed hint after this call.
        doSelect(statement, queryBuilder,simpleXmlParser);
        if (resultSet.next()) {
          queryBuilder.setProcessingHint(2);
        } else {
          queryBuilder.setProcessingHint(1);
        }
        resultSet.close();
        resultSet = null;
        
        // A separate field holds the insert or update statement, so the returned statement stays
        // the select one and can be reused on the next call.
        lastInsertOrUpdateStatement = useStatement(queryBuilder, lastInsertOrUpdateStatement);
        
        try {
          doStatement(lastInsertOrUpdateStatement, queryBuilder,simpleXmlParser);
        } catch (SQLException e) {
          // A failed insert is retried as an update; if that touches no rows, the hint returns to
          // 1 and the statement is rebuilt so the next call starts from insert again, and the
          // insert error is rethrown.
          if (queryBuilder.getProcessingHint() == 1) {
            // try updating...
            queryBuilder.setProcessingHint(2);
            lastInsertOrUpdateStatement = useStatement(queryBuilder, lastInsertOrUpdateStatement);
            doStatement(lastInsertOrUpdateStatement, queryBuilder,simpleXmlParser);
            if (rows == 0) {
              queryBuilder.setProcessingHint(1);
              lastInsertOrUpdateStatement = useStatement(queryBuilder, lastInsertOrUpdateStatement); // reset the statement
              // re-throw the original exception
              throw e;
            }
          } else {
            throw e;
          }
        }
      } else {
        if (queryBuilder.getProcessingHint() == 0) {
          doSelect(statement, queryBuilder,simpleXmlParser);
        } else {
          doStatement(statement, queryBuilder,simpleXmlParser);
        }
      }
      
      return statement;
      
    } catch(SQLException e) {
      freeResources();
      throw new QueryException(QUERY_EXECUTOR + ERROR_CREATE_STATEMENT,
          e, queryBuilder.getLastQuery());
    }
  }

  
  /**
   * Same rules as the inline check in processPreparedStatement: positive numbers are applied,
   * other values are ignored, and non-numbers fail.
   */
  private void setQueryTimeout(Statement statement, String queryTimeout) throws SQLException, VelnonexException {
    
    try {
      if (StringUtil.isSet(queryTimeout) && Integer.parseInt(queryTimeout) > 0) {
        statement.setQueryTimeout(Integer.parseInt(queryTimeout));
      }
    } catch (NumberFormatException nfe) {
      throw new VelnonexException("DBConnectorQueryTimeoutInvalid", queryTimeout); 
    }
  }
  
  private Statement useStatementPreparedStatement(QueryBuilder queryBuilder, Statement statement) throws SQLException {
	  // Unlike useStatement, this path never reuses anything: it takes getQuery rather than
	  // buildQuery and prepares anew each time.
	  String query = new String(queryBuilder.getQuery());
	  if (queryBuilder.isPrepared()) {

		  if (statement != null) {
			  statement.close();
		  }
		  statement = connection.prepareStatement(query);
		  logger.debug("create new prepared statement");
	  } 
	  return statement;
  }
  
  private Statement useStatement(QueryBuilder queryBuilder, Statement statement)
    throws SQLException {

    // The earlier query text is read first so the newly built text can be compared with it; a
    // prepared statement is reused only when one exists and the text is identical.
    String lastQuery = queryBuilder.getLastQuery();
    String query = queryBuilder.buildQuery();
    if (queryBuilder.isPrepared()) {
      
      if ((statement != null) && (query.equals(lastQuery))) {
        logger.debug("reuse prepared statement");
      } else {
        if (statement != null) {
          statement.close();
        }
        statement = connection.prepareStatement(query);
        logger.debug("create new prepared statement");
      }
    } else {
      if (statement != null) {
        statement.close();
      }
      // A plain Statement takes its SQL at execution time, taken from getLastQuery in doSelect and
      // doStatement.
      statement = connection.createStatement();
      logger.debug("create new normal statement");
    }
    
    return statement;
  }
  
  /**
   * The result set stays owned by this executor; the next execution or freeResources closes it.
   */
  public ResultSet getResult() {
    return resultSet;
  }
  
  /**
   * Update count of the latest update; selects do not reset it.
   */
  public int getProcessedRows() {
    return rows;
  }
  
  /**
   * release all resources
   *
   */
  public void freeResources() {
    try {
      if ((resultSet != null) && !resultSet.isClosed()) {
        // An open result set's own statement becomes the one closed below, replacing the earlier
        // lastStatement reference.
        lastStatement = resultSet.getStatement();
      }
      
    } catch (SQLException e) {
      logger.debug("Failed to access statement" , e);
    }
    finally{
    	
    	try {
    	      if ((resultSet != null) && !resultSet.isClosed()) {
    	        resultSet.close();
    	      } 	      
    	    } catch(SQLException e) {
    	    	logger.warn("Failed to close SQL result set" , e);
    	    } finally{
    	    	// Cleared in finally so later calls never touch a closed object, even when close
    	    	// failed.
    	    	resultSet = null;
    	    }
    }
    
    try {
      if ((lastStatement != null) && !lastStatement.isClosed()) {
        lastStatement.close();
      }
    } catch(SQLException e) {
    	logger.warn("Failed to close last SQL statement" , e);
    } finally{
    	//reset statement
    	lastStatement = null;
    }
    
    // Each held resource is closed in its own try, so a failure on one does not stop the others
    // from closing.
    try {
      if ((lastInsertOrUpdateStatement != null) && !lastInsertOrUpdateStatement.isClosed()) {
        lastInsertOrUpdateStatement.close();
      }
    } catch(SQLException e) {
    	logger.warn("Failed to close last insert/update SQL statement" , e);
    } finally{
    	lastInsertOrUpdateStatement = null;
    }    
    
    try {
        if ((rawStatement != null) && !rawStatement.isClosed()) {
          rawStatement.close();
        }
      } catch(SQLException e) {
    	  logger.warn("Failed to close raw SQL statement" , e);
      } finally{
    	  rawStatement = null;
  	}  
  }
  
  /**
   * Closes only the result set and leaves the statements open for reuse; errors are logged, not
   * thrown.
   */
  private void freeResultSet(){
	  try{		  
    	  if((resultSet != null) && !resultSet.isClosed()){
    		  resultSet.close();    	      
    	  }
      }		  
	  catch(Exception e) {
		  logger.warn("Failed to close SQL result set" , e);
      }
	  finally{
		  resultSet = null;
	  }
  }
  

  
  /**
   * Way to directly generate a callable statement from a stored procedure
   * @param methodString
   * @param resultValue
   * @param parametersList
   * @return 
   * @throws QueryException
   */
  CallableStatement rawCallableStatement(String methodString , boolean resultValue ,List<org.dom4j.Element> parametersList , boolean useDefault) throws QueryException {
    try {    	
      // Example: methodString "pkg.proc", resultValue true, useDefault true and params named a and
      // b give "{  ? = call pkg.proc(a=>?,b=>?) }"; without a result value or params it is "{
      // call pkg.proc }".
      StringBuilder call = new StringBuilder("{ " +  (resultValue ? " ? = " : " ") + "call " +methodString);
      
    // Parentheses are added when there is at least one parameter or a return value, so a function
    // with no arguments becomes "f()".
    if (!parametersList.isEmpty() || resultValue) {
    	call.append("(");
    }
     
    for (int i = 0; i < parametersList.size(); i++) 
     
    {
    	if (useDefault) {
	       	org.dom4j.Element param = parametersList.get(i);
	       	String name = param.attributeValue("name");
	       	// Names are written only when useDefault is set; an unnamed parameter gets a bare
	       	// positional marker.
	       	if (StringUtils.isNotEmpty(name)) {
	       		call.append(name).append("=>");
	       	}
    	}
        call.append("?");
        if(i + 1 < parametersList.size()) {
          call.append(",");
        }
      }
     
      if (!parametersList.isEmpty() || resultValue) {
        call.append(")");    	
      }
      
      call.append(" }");
      
      logger.debug("Callable statement: {}",call);
      
      // The callable statement is not stored in any field, so freeResources does not close it and
      // the caller owns it.
      return connection.prepareCall(call.toString());
      
    } catch(SQLException e) {
      freeResources();
      throw new QueryException(QUERY_EXECUTOR ,e ,methodString);
    }    
  }
  
  /**
   * do a raw query
   * @param query
   * @param forceResult true=something is expected as result! false=result not expected
   * @throws VelnonexException
   */
  public void rawQuery(String query, boolean forceResult, String queryTimeout,DatabaseProductName dbType) throws VelnonexException {
    try {
      if (rawStatement != null) {
        rawStatement.close();
      }
      rawStatement = connection.createStatement(); 

      setQueryTimeout(rawStatement, queryTimeout);

      // Only text starting with "SELECT " (with a space, any case) or a true forceResult runs as a
      // query; anything else, including "select" followed by a newline, runs as an update.
      if ((!query.toUpperCase().startsWith("SELECT ")) && (!forceResult)) {
    	  int updateCount =0;
    	  rows = 0;
    	  // For SQL Server, execute walks every result of the batch; by JDBC rules the loop ends
    	  // once there is no result set and the update count is -1.
    	  if(DatabaseProductName.SQL_SERVER.toString().equals(dbType.toString())){
    	      boolean hasResults = rawStatement.execute(query);
    	      if(!hasResults){
    	    	  updateCount = rawStatement.getUpdateCount();
    	      }
    	      while (hasResults || updateCount != -1) {
    	    	    if (!hasResults && updateCount != -1) {
    	    	        // Example: a batch of two updates touching 3 and 2 rows, with no result
    	    	        // sets, leaves rows at 5.
    	    	        rows = rows + updateCount;
    	    	    }
    	    	    hasResults = rawStatement.getMoreResults();
    	    	    updateCount = rawStatement.getUpdateCount();
    	    	}
    	      resultSet = null;
    	      rawStatement.close();
    	  }    	  
    	  else{
    		  // Other databases run a single executeUpdate, and its count becomes rows.
    		  rows = rawStatement.executeUpdate(query);
    	      resultSet = null;
    	      rawStatement.close();
    	  } 
      } else {
        // in case of select
        resultSet = rawStatement.executeQuery(query);
      }
      
    } catch(SQLException e) {
      freeResources();
      throw new QueryException(QUERY_EXECUTOR,e,query);
    }
  }
  
  public Connection getConnection() {
    return connection;
  }

  private void executePreparedStatement(Statement statement, QueryBuilder queryBuilder,org.dom4j.Element querynode, Connection connection, SimpleXmlParser parser) throws Exception
  {
	  // Starts empty so a QueryException thrown before the text is known carries an empty query.
	  String query = "";
	  // Collects the update counts of all params elements; rows is set to the running total after
	  // each execution.
	  int row = 0;
	  try	{
		  freeResultSet();
		  if (queryBuilder.isPrepared()) 			
		  {
			  query = new String(queryBuilder.getQuery());
			  // Each params element is one execution: its paramValue children bind positions from
			  // 1 upward, then the statement runs; a rerun closes the previous result set under
			  // JDBC rules, so for selects only the last element's result remains.
			  Iterator paramIterator = querynode.elementIterator("params");
			  if(!paramIterator.hasNext()){
				  throw new QueryException(QueryUtil.translate("ParamTagExpected"));
			  }
			  // find param Tag elements and iterate through to fetch for param value.
			  while(paramIterator.hasNext()) {					
				  org.dom4j.Element param = (org.dom4j.Element)paramIterator.next();
				  Iterator iterator = param.elementIterator( "paramValue" );
				  if(!iterator.hasNext()){
					  throw new QueryException(QueryUtil.translate("ParamValueTagExpected"));
				  }
				  // find paramValue Tag elements and iterate through to get param values.
				  int i=1;
				  // i restarts at 1 for each params element, so every element must supply the
				  // statement's full parameter list.
				  while ( iterator.hasNext() )
				  {
					  org.dom4j.Element ele = (org.dom4j.Element)iterator.next();
					  String value = ele.getText();
					  Object object = null;
					
				     // MariaDB is detected from the connection's product name, the other three
				     // from the builder; for all remaining databases the text is converted to the
				     // parameter type the driver reports.
				     if (queryBuilder.getDbProductName() != DatabaseProductName.ORACLE && queryBuilder.getDbProductName() != DatabaseProductName.SQL_SERVER  && queryBuilder.getDbProductName() != DatabaseProductName.MYSQL && !DatabaseProductName.MARIADB.name().equalsIgnoreCase(connection.getMetaData().getDatabaseProductName())) {
					    	  // convert the value according to the parameter type reported by the driver
					    	  ParameterMetaData paramMeta = ((PreparedStatement)statement).getParameterMetaData();
						  int sqlType = paramMeta.getParameterType(i);

						  object = null;	
						  try {							  
							  object = QueryUtil.getObject(sqlType, value , connection , parser.getDbConnector());
							  if ( logger.isDebugEnabled()){
								  logger.debug("parseString: return:{}",object.getClass().getName());
							  }
						  } catch(Exception ex) { 
							  String typeString = QueryUtil.getTypeString(sqlType);
							  // A conversion failure reports the value together with the readable
							  // name of its SQL type.
							  throw new QueryException(QueryUtil.translate("FailedToParseFieldValueForPS",value, typeString),ex);
						  }						
					 }
					 else {
						 // Oracle, SQL Server, MySQL and MariaDB: bind the text value as it is
						 object = value;						 
					 }
					 // A null object or the text "@null" in any case binds SQL NULL through
					 // setString.
					 if (object == null || String.valueOf(object).equalsIgnoreCase("@null")) 
					 {
						 ((PreparedStatement)statement).setString(i, null);
					 }
					 else if (object instanceof Blob)
					 {
                         ((PreparedStatement)statement).setBlob(i, (Blob)object);
					 }
					 else
					 {
						 ((PreparedStatement)statement).setObject(i, object);
					 }
					 i++;
				  }
				  // Text starting with SELECT followed by a space, or with WITH, runs as a query;
				  // everything else runs as an update.
				  if ((!query.toUpperCase().startsWith("SELECT ")) && (!(query.toUpperCase().startsWith("WITH"))))
				  {
					  row = row + ((PreparedStatement)statement).executeUpdate();
					  rows = row;
					  resultSet = null;

				  }
				  else
				  {
					  resultSet = ((PreparedStatement)statement).executeQuery();
				  }
			  }
		  }
		  // else not prepared statement but direct execution
		  else
		  {
			  query = queryBuilder.getLastQuery();
			  // The unprepared branch ignores params entirely and runs the last query text as a
			  // query.
			  resultSet = statement.executeQuery(query);
		  }
	  }		
	  catch(SQLException e) {
		  freeResources();
		  throw new QueryException(QUERY_EXECUTOR,e,query);
	  }
  }
  
  private void doSelect(Statement statement, QueryBuilder queryBuilder,SimpleXmlParser simpleXmlParser) throws QueryException {
    try {
    	freeResultSet();
      if (queryBuilder.isPrepared()) {
        // Select parameters come only from the conditions, numbered from position 1.
        queryPrepareHandler.doPrepare(1, queryBuilder.getConditions(), (PreparedStatement)statement, queryBuilder.getProcessingHint(), queryBuilder, simpleXmlParser);
        resultSet = ((PreparedStatement)statement).executeQuery();
      } else {
    	  resultSet = statement.executeQuery(queryBuilder.getLastQuery());
      }
      if (logger.isDebugEnabled()){
    	  logger.debug(queryBuilder.getLastQueryWithValues());
      }
    } catch(SQLException e) {
    	freeResources();
      // The error carries the query with its bound values, unlike the plain text used elsewhere.
      throw new QueryException(QUERY_EXECUTOR,e,queryBuilder.getLastQueryWithValues());
    }
  }

  
  private void doStatement(Statement statement, QueryBuilder queryBuilder,SimpleXmlParser simpleXmlParser)
    throws SQLException {
	  freeResultSet();
      if (queryBuilder.isPrepared()) {
        // An insert with a sub-select binds the sub-select's fields and then its conditions with
        // hint 0; doPrepare returns the next free position, so two fields from position 1 return 3
        // and the conditions start at 3.
        if (queryBuilder.isInsertSubSelect()) {
          QueryBuilder subselect = queryBuilder.getInsertSubSelect();
          int count = queryPrepareHandler.doPrepare(1, subselect.getFields(),
              (PreparedStatement)statement, 0, queryBuilder, simpleXmlParser);
          queryPrepareHandler.doPrepare(count, subselect.getConditions(),
              (PreparedStatement)statement, 0, queryBuilder,simpleXmlParser);
        } else {
          int count = queryPrepareHandler.doPrepare(1, queryBuilder.getFields(),
              (PreparedStatement)statement, queryBuilder.getProcessingHint(),queryBuilder,simpleXmlParser);
          // Inserts (hint 1) bind only fields; updates and other hints continue with the
          // conditions at the next free position.
          if (queryBuilder.getProcessingHint() != 1) {
            // not in case insert
            queryPrepareHandler.doPrepare(count, queryBuilder.getConditions(),
                (PreparedStatement)statement, queryBuilder.getProcessingHint(),queryBuilder,simpleXmlParser);
          }
        }
        // rows is overwritten, not summed, on each update.
        rows = ((PreparedStatement)statement).executeUpdate();
      } else {
        // not prepared statement but direct execution
        rows = statement.executeUpdate(queryBuilder.getLastQuery());
      }
      if (logger.isDebugEnabled()){
    	  logger.debug(queryBuilder.getLastQueryWithValues());
      }
  }
  
 
  

}

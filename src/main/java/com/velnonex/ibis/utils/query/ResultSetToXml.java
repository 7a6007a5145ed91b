/*
 * Turns a JDBC result set into a dom4j document and hands its root to the inherited serialize
 * method. Both public parse overloads end in getResult, which reads tag names and flags from the
 * inherited properties and walks the rows through a QueryResult wrapper. It builds one Row element
 * per record, holding one Column element per column, each with the column label in a Name child
 * and the converted value in a Value child. The result set is passed to releaseResources in a
 * finally block, whether or not building succeeds.
 */
package com.velnonex.ibis.utils.query;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;

/**
 * Generates an XML Document from a given ResultSet
 */
public class ResultSetToXml extends ToXml
{

  static final IBISTracer Tracer = IBISTracer.getTracer(ResultSetToXml.class);
	
	static final String RESULT_SET = "ResultSet";
	static final String ROW = "Row";
	static final String COLUMN = "Column";
	static final String ID_OUT = "WRITE_ID";
	static final String ID = "id";
	
	
	static final String COLUMN_NAME = "Name";
	static final String COLUMN_VALUE = "Value";
	
	static final String QUERY_ID = "queryID";
		
	/**
	 * @see {@link QueryResultVisitor#parse(ResultSet)}
	 * 
	 */
	public void parse(final ResultSet pResultSet) throws QueryException
	{
	  // Delegates with no connection, so getNode receives null for it.
	  parse(pResultSet, null);
	}
	
	@Override
	public void parse(ResultSet pResultSet, Connection conn) throws QueryException {
		try {
			serialize(getResult(pResultSet, conn).getRootElement());
		} finally {
			// Runs even when getResult throws, so the result set reaches releaseResources on every
			// path.
			IBISJDBC.releaseResources(null, null, pResultSet);
		}		
	}
	
	public void parse(List<ColumnMetaData> columnsMetaData) throws QueryException{}
	
	private Document getResult(ResultSet pResultSet, Connection conn)
		throws QueryException
	{
		// init defaults on offer
		String resultSet = properties.getProperty("RESULT_SET", ResultSetToXml.RESULT_SET);
		String row = properties.getProperty("ROW", ResultSetToXml.ROW);
		String column = properties.getProperty("COLUMN", ResultSetToXml.COLUMN);
		String columnName = properties.getProperty("COLUMN_NAME", ResultSetToXml.COLUMN_NAME);
		String columnValue = properties.getProperty("COLUMN_VALUE", ResultSetToXml.COLUMN_VALUE);
		String queryID = properties.getProperty(QUERY_ID);
		// Any value other than a case-insensitive "true" turns the inherited _validate flag off;
		// an absent property means true.
		_validate = properties.getProperty("VALIDATE", "true").equalsIgnoreCase("true");
		
		
		// Row and column id attributes are written only when WRITE_ID is "true" in any case; an
		// absent property means false.
		boolean write_id = properties.getProperty(ID_OUT, "false").equalsIgnoreCase("true");
		
		try
		{
			Document lDoc = DocumentHelper.createDocument();
			org.dom4j.Element lRoot = DocumentHelper.createElement(resultSet);
			lRoot.addAttribute(QUERY_ID, queryID);
			lDoc.setRootElement(lRoot);
			
			Tracer.log("new QueryResult from ResultSet");
			QueryResult lResult = new QueryResult(pResultSet);
			
			Tracer.log("ResultSetMetaData from QueryResult");
			ResultSetMetaData lMetaData = lResult.getMetaData();
			
			Tracer.log("ColumnCount from ResultSetMetaData");
			int lColumns = lMetaData.getColumnCount();
			
			Tracer.log("start loop");
			while (lResult.next())
			{
				org.dom4j.Element lRow = lRoot.addElement(row);
				if(write_id){
					// The id is the JDBC cursor position of the current row, so the first row gets
					// 1.
					lRow.addAttribute(ID, Integer.toString(pResultSet.getRow()));
				}
				// JDBC column indexes are 1-based, so a query with 3 columns yields i = 1, 2, 3.
				for (int i = 1; i <= lColumns; i++)
				{
					//add column
					org.dom4j.Element lColumnNode = lRow.addElement(column);
					
					if(write_id){
						lColumnNode.addAttribute(ID, Integer.toString(i));
					}
					//add column name
					org.dom4j.Element columnNameNode = lColumnNode.addElement(columnName);
					// Uses the label rather than the raw column name, so an SQL alias appears here
					// when one is given.
					columnNameNode.addText(lMetaData.getColumnLabel(i));
					//add column value
					org.dom4j.Element columnValueNode = lColumnNode.addElement(columnValue);
                    ResultSet rs = lResult.getResultSet();
                    Object lObject = rs.getObject(i);
					Node lNode = getNode(lMetaData, rs, lObject, i, conn);
					
					// A null node leaves the Value element empty; the Column then gets null="true"
					// only when the inherited _markNullValues flag is set.
					if (lNode != null){
						columnValueNode.add(lNode);
					}else{
						if(this._markNullValues){
                        lColumnNode.addAttribute("null", "true");
						}
						
					}
				}
			}
			return lDoc;
		}
		catch (Exception e)
		{
		  Tracer.log(e);
		  
			// Any exception, from JDBC or XML building, surfaces as a QueryException with an empty
			// message and the original as its cause.
			throw new QueryException("", e);
		}
	}
}

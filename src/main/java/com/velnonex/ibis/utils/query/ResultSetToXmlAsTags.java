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
 * Writes one element per row, with one child element per column named after the column label.
 */
public class ResultSetToXmlAsTags extends ToXml
{
  
  
  private static final IBISTracer Tracer = IBISTracer.getTracer(ResultSetToXmlAsTags.class);
	static final String RESULT_SET = "ResultSet";
	static final String ROW = "Row";
	static final String COLUMN = "Column";
	static final String ID_OUT = "WRITE_ID";
	static final String ID = "id";
	
	static final String QUERY_ID = "queryID";
		
	/**
	 * Generates an XML document mirroring the table, using the column labels as tag names.
	 * Columns whose label cannot be used as an element name are named after the
	 * column tag followed by the index of the column.
	 */
	public void parse(final ResultSet pResultSet) throws QueryException
	{
		parse(pResultSet,null);
	}
	
	/**
	 * Generates an XML document mirroring the table, using the column labels as tag names.
	 * Columns whose label cannot be used as an element name are named after the
	 * column tag followed by the index of the column.
	 */
	@Override
	public void parse(final ResultSet pResultSet, final Connection conn) throws QueryException
	{
		try {
			serialize(getResult(pResultSet, conn).getRootElement());
		} finally {
			IBISJDBC.releaseResources(null, null, pResultSet);
		}
	}

  @Override
  public void parse(List<ColumnMetaData> columnsMetaData) throws QueryException
  {
  }

	private Document getResult(ResultSet pResultSet, Connection conn) throws QueryException
	{
    // init defaults on offer
    String resultSet = properties.getProperty("RESULT_SET", ResultSetToXmlAsTags.RESULT_SET);
    String row = properties.getProperty("ROW", ResultSetToXmlAsTags.ROW);
    String column = properties.getProperty("COLUMN", ResultSetToXmlAsTags.COLUMN);
    String queryID = properties.getProperty(QUERY_ID);
    // This key is read in lowercase, and only "true", ignoring case, keeps validation on.
    _validate = properties.getProperty("validate", "true").equalsIgnoreCase("true");
    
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
					// The row id is the driver's getRow() value, which is 0 when there is no
					// current row.
					lRow.addAttribute(ID, Integer.toString(pResultSet.getRow()));
				}
				for (int i = 1; i <= lColumns; i++)
				{
					org.dom4j.Element lColumnNode;
					// If addElement throws, for example because the label is not a valid element
					// name, the column tag plus the 1-based index is used instead. With the
					// default tag the third column becomes "Column3".
					try {
						lColumnNode = addElement(lRow, lMetaData.getColumnLabel(i));
					} catch (Exception e){
						lColumnNode = addElement(lRow, column+i);
					}
					if(write_id){
						lColumnNode.addAttribute(ID, Integer.toString(i));
					}
					ResultSet rs = lResult.getResultSet();
                    Object lObject = rs.getObject(i);
					Node lNode = getNode(lMetaData, rs, lObject, i, conn);
					
					// Null values are marked on the column element itself, because there is no
					// separate Value element.
					if (lNode != null){
						lColumnNode.add(lNode);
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
			// The error is not traced here, only wrapped with an empty message.
			throw new QueryException("", e);
		}
	}
	
	
}

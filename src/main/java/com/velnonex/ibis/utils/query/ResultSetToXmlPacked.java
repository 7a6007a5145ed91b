/*
 * Turns a JDBC result set into a compact dom4j document, passes its root to the inherited
 * serialize method and releases the result set in a finally block. getResult first writes a header
 * row whose column elements hold only the column labels. It then writes one row per record whose
 * column elements hold the converted values directly, with no name or value children. Row and
 * column tag names come from the ROW and COLUMN properties, defaulting to "R" and "C".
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
 * Xml generator for ResultSets. The result set is packed in the following way:
 * 
 * <ResultSet> - root of the document
 *     <R>
 *         <C>ColumnName1</C>
 *         <C>ColumnName2</C>
 *         ...
 *     </R>
 *     <R>
 *         <C>Column1Value</C>
 *         <C>Column2Value</C>
 *         ...
 *     </R>
 *     ...
 * </ResultSet>
 *
 * The names of the tags can be configured at runtime.
 */
public class ResultSetToXmlPacked extends ToXml
{
  
  static final IBISTracer Tracer = IBISTracer.getTracer(ResultSetToXmlPacked.class);
	static final String RESULT_SET = "ResultSet";
	static final String ID_OUT = "WRITE_ID";
	static final String ID = "id";
	
	/**
	 * {@inheritDoc}
	 */
	public void parse(ResultSet pResultSet) throws QueryException
	{
	  // Uses no connection; getNode receives null for it.
	  parse(pResultSet, null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void parse(ResultSet pResultSet, Connection conn) throws QueryException 
	{
		try 
		{
			serialize(getResult(pResultSet, conn).getRootElement());
		} 
		finally 
		{
			// Runs on success and failure alike, so the result set always reaches
			// releaseResources.
			IBISJDBC.releaseResources(null, null, pResultSet);
		}		
	}
	
	public void parse(List<ColumnMetaData> columnsMetaData) throws QueryException{}
	
	/**
	 * Getting the Document of the XML
	 * @param pResultSet
	 * @param conn
	 * @return the generated document
	 * @throws QueryException
	 */
	private Document getResult(ResultSet pResultSet, Connection conn) throws QueryException
	{
		// init defaults on offer
		String resultSet = properties.getProperty("RESULT_SET", ResultSetToXmlPacked.RESULT_SET);
		String row = properties.getProperty("ROW", "R");
		String column = properties.getProperty("COLUMN", "C");
		
		boolean write_id = properties.getProperty(ID_OUT, "false").equalsIgnoreCase("true");
		
		try
		{
		  // Metadata is read from the raw result set before it is wrapped, so the header can be
		  // built before the first call to next().
		  ResultSetMetaData lMetaData = pResultSet.getMetaData();
	    
	    int lColumns = lMetaData.getColumnCount();
	    
			Document lDoc = DocumentHelper.createDocument();
			org.dom4j.Element lRoot = DocumentHelper.createElement(resultSet);
			lDoc.setRootElement(lRoot);
			
			QueryResult lResult = new QueryResult(pResultSet);
			
			org.dom4j.Element lRow;
			org.dom4j.Element lColumnNode;
			
			
			// The header row is emitted even when the result set has no records, so an empty
			// result still yields one row of labels.
			lRow = lRoot.addElement(row);
			if(write_id){
				// When ids are on, the header always takes id 1.
				lRow.addAttribute(ID, "1");
			}
			
        for (int i = 1; i <= lColumns; i++)
        {
          //add column
          lColumnNode = lRow.addElement(column);

          if(write_id){
            lColumnNode.addAttribute(ID, Integer.toString(i));
          }
          //add column name
          lColumnNode.addText(lMetaData.getColumnLabel(i));
        }
        
      while (lResult.next())
			{
  		  lRow = lRoot.addElement(row);
  		  
  		  if(write_id)
  		  {
  		    // Shifted by one so data ids continue after the header: with 3 records the rows get
  		    // ids 1, 2, 3 and 4.
  		    lRow.addAttribute(ID, Integer.toString(pResultSet.getRow()+1));
  		  }
  		  
  			for (int i = 1; i <= lColumns; i++)
  			{
  			  //add column
  			  lColumnNode = lRow.addElement(column);
  			  
  				if(write_id)
  				{
  					lColumnNode.addAttribute(ID, Integer.toString(i));
  				}
  				ResultSet rs = lResult.getResultSet();
                Object lObject = rs.getObject(i);
  			    Node lNode = getNode(lMetaData, rs, lObject, i, conn);
  				
  				// A null node leaves the column element empty, and it is marked null="true" only
  				// when _markNullValues is set.
  				if (lNode != null)
  				{
  					lColumnNode.add(lNode);
  				}
  				else
  				{
  					if(this._markNullValues)
  				  {
  				    lColumnNode.addAttribute("null", "true");
  				  }
  				}
  			}
			}
			return lDoc;
		}
		catch (Exception e)
		{
			// Any exception is wrapped in a QueryException with an empty message, keeping the
			// original as its cause.
			throw new QueryException("", e);
		}
	}
}

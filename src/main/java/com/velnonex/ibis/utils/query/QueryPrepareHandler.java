package com.velnonex.ibis.utils.query;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Binds the elements starting at index i and returns the next free index.
 */
public interface QueryPrepareHandler {
	
	/**
	 * prepare for querying
	 * @param i
	 * @param elements
	 * @param ps
	 * @param processingHint
	 * @param queryBuilder
	 * @param simpleXmlParser 
	 * @return
	 * @throws SQLException
	 */
	public int doPrepare(int i, List<?> elements, PreparedStatement ps, int processingHint, QueryBuilder queryBuilder,
				SimpleXmlParser simpleXmlParser) throws SQLException;
}

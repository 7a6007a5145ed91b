/*
 * Defines result writers that parse a ResultSet, optionally with its Connection, or a list of
 * column metadata, into a response stream. initialize supplies that stream and its properties.
 */
package com.velnonex.ibis.utils.query;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;

public interface ResultSetOutput {
    
	public void parse(ResultSet rs) throws QueryException;
        public void parse(ResultSet rs, Connection con) throws QueryException;
        public void parse(List<ColumnMetaData> cmds) throws QueryException;
	
	public void initialize(OutputStream responseStream, Properties props);
	public OutputStream getOutputStream();
	public Properties getProperties();

}

package com.velnonex.ibis.utils.query;

import java.io.InputStream;
import java.sql.Connection;

/**
 * a parser parses input (e.g. CSV, XML) and makes it available
 * as a flat table structure
 */

public interface Parser {
    
    /**
     * Reads the input and writes its rows to output as table tablename, using conn.
     */
    void parse(InputStream input, Connection conn, ResultSetOutput output, String tablename) throws Exception;

}

/*
 * Adds no behaviour to Spring's SQLErrorCodeSQLExceptionTranslator; it gives SQLExceptionHandler a
 * translator type of its own, built for one data source.
 */
package com.velnonex.ibis.server.database.wrapping;

import javax.sql.DataSource;

import org.springframework.jdbc.support.SQLErrorCodeSQLExceptionTranslator;

/**
 * Translates SQLExceptions into Spring's DataAccessException hierarchy by the error codes of the
 * database behind the data source (read once from its metadata).
 */
public class IBISSQLExceptionTranslator extends SQLErrorCodeSQLExceptionTranslator {

	public IBISSQLExceptionTranslator(DataSource dataSource) {
		super(dataSource);
	}
}

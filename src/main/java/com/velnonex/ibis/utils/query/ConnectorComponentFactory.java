/*
 * Declares the creators that build, for one JDBC connection, the table and column validators, the
 * query builder chosen by product name, and the qualified-column-name builder; any creator may
 * throw SQLException.
 */
package com.velnonex.ibis.utils.query;

import com.velnonex.ibis.common.database.DatabaseProductName;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Creates the components of the DB connector API.
 *
 */
public interface ConnectorComponentFactory
{
    TableNameValidator createTableNameValidator(Connection connection, MetaDataAccessor metaDataAccessor) throws SQLException;

    ColumnNameValidator createColumnNameValidator(Connection connection, MetaDataAccessor metaDataAccessor) throws SQLException;

    QueryBuilder createQueryBuilder(Connection connection, DatabaseProductName databaseProductName) throws SQLException;

    QualifiedColumnNameBuilder createQualifiedColumnNameBuilder(Connection connection) throws SQLException;
}

/*
 * Validates table and column names by delegating to validators that the ConnectorComponentFactory
 * creates on first use from the connection and metadata accessor given at construction. Each
 * validator is then reused. An SQLException during creation or validation becomes a
 * ValidationException with the key "DBFailedToValidateIdentifier" and the identifier checked.
 */
package com.velnonex.ibis.utils.query;

import com.velnonex.ibis.utils.IBISTracer;

import java.sql.Connection;
import java.sql.SQLException;

public class QueryValidatorImpl implements QueryValidator {
    static final IBISTracer Tracer = IBISTracer.getTracer(QueryValidatorImpl.class);

    private final Connection connection;
    private final MetaDataAccessor metaDataAccessor;
    private ConnectorComponentFactory connectorComponentFactory;
    private TableNameValidator tableNameValidator;
    private ColumnNameValidator columnNameValidator;

    public QueryValidatorImpl(Connection connection, MetaDataAccessor metaDataAccessor,
                              ConnectorComponentFactory connectorComponentFactory) {
        this.connection = connection;
        this.metaDataAccessor = metaDataAccessor;
        this.connectorComponentFactory = connectorComponentFactory;
    }

    @Override
    public void validateTable(TableName tableName) throws ValidationException {
        try {
            if (tableNameValidator == null) {
                // Creation is deferred to the first call, and a failure here leaves the field
                // null, so the next call tries again.
                tableNameValidator = connectorComponentFactory.createTableNameValidator(connection, metaDataAccessor);
            }
            tableNameValidator.validateTable(tableName);
        } catch (SQLException e) {
            throw new ValidationException("DBFailedToValidateIdentifier", e, tableName.getQualifiedName());
        }
    }

    @Override
    public void validateColumn(TableName tableName, ColumnName columnName) throws ValidationException {
        // The table is validated first, so an invalid table fails before any column lookup. The
        // error for a column uses table.column without the qualified table name.
        validateTable(tableName);
        try {
            if (columnNameValidator == null) {
                columnNameValidator = connectorComponentFactory.createColumnNameValidator(connection, metaDataAccessor);
            }
            columnNameValidator.validateColumn(tableName, columnName);
        } catch (SQLException e) {
            throw new ValidationException("DBFailedToValidateIdentifier", e, tableName.getName() + "." + columnName.getName());
        }
    }

}

package com.velnonex.ibis.utils.query;

/**
 * component for validation table and column names.
 */
public interface QueryValidator extends TableNameValidator, ColumnNameValidator {

    /**
     * Both inherited checks are redeclared so one component covers table and column validation.
     */
    @Override
    void validateTable(TableName tableName) throws ValidationException;
    @Override
    void validateColumn(TableName tableName, ColumnName columnName) throws ValidationException;
}

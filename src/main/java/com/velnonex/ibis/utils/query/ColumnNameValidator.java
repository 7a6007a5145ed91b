package com.velnonex.ibis.utils.query;

/**
 * Validates if a given column is valid for a given table name.
 * Note that the implementing class may behave as strict as the DB itself,
 * or even more strict than it (if wanted). Also note that the naming of the different
 * validators is confusing - some of them are more precise (strict) than others, and more imprecise
 * validators may have a more descriptive name while more precise ones have a weaker name.
 * TODO improve that someday
 *
 */
public interface ColumnNameValidator
{
    /**
     * Validates if the unqualified column name <code>columnName</code> is valid for the table name <code>tableName</code>.
     * @throws ValidationException 
     */
    void validateColumn(TableName tableName, ColumnName columnName) throws ValidationException;
}

package com.velnonex.ibis.utils.query;

/**
 * QueryBuilder supporting case-insensitive comparison for
 * table names. Column names are supported in a case-sensitive way.
 *
 */
public class CaseInsensitiveTableNameQueryBuilder extends QueryBuilder
{
    /**
     * Table names ignore case, but column names must match exactly.
     */
    @Override
    EqualsOperator getTableNameEqualsOperator()
    {
        return new EqualsIgnoreCaseOperator();
    }

    @Override
    EqualsOperator getColumnNameEqualsOperator()
    {
        return new EqualsOperator();
    }
}

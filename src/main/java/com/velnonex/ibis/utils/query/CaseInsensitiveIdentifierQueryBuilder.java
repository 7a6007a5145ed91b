/*
 * Makes table-name and column-name comparisons both ignore case by returning
 * EqualsIgnoreCaseOperator from each hook.
 */
package com.velnonex.ibis.utils.query;

/**
 * QueryBuilder for case-insensitive databases.
 *
 */
public class CaseInsensitiveIdentifierQueryBuilder extends QueryBuilder
{
    @Override
    EqualsOperator getTableNameEqualsOperator()
    {
        return new EqualsIgnoreCaseOperator();
    }

    @Override
    EqualsOperator getColumnNameEqualsOperator()
    {
        return new EqualsIgnoreCaseOperator();
    }
}

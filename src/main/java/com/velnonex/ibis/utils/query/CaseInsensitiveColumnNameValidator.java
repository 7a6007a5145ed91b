/*
 * Lowercases both the column names cached per table and the name being checked, so the parent's
 * containsEntry lookup matches whatever case either side was written in.
 */
package com.velnonex.ibis.utils.query;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A {@link ColumnNameValidator} validating the column names case-insensitive.
 *
 */
public class CaseInsensitiveColumnNameValidator extends ColumnNameValidatorImpl
{
    public CaseInsensitiveColumnNameValidator(Connection connection, MetaDataAccessor metaDataAccessor)
    {
        super(connection, metaDataAccessor);
    }

    @Override
    protected Collection<String> getColumnNamesForComparison(String tableName) throws SQLException
    {
        // The parent may return synonym columns when the table has none; each is lowercased, e.g.
        // "OrderId" becomes "orderid".
        Collection<String> original = super.getColumnNamesForComparison(tableName);
        Collection<String> result = new ArrayList<String>(original.size());
        for (String s : original)
            result.add(s.toLowerCase());
        return result;
    }

    @Override
    protected String convertColumnNameForComparison(String columnName) throws SQLException
    {
        // A null name passes through instead of failing in toLowerCase.
        if (columnName == null)
            return null;
        return columnName.toLowerCase(); // TODO takes care of tokens?
    }
}

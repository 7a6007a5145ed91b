package com.velnonex.ibis.utils.query;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A {@link TableNameValidator} validating the table names case-insensitive.
 *
 * Note: This class overrides {@link TableNameValidatorImpl#getTableNamesForComparison(String)}
 * to return the table names in lowercase.
 *
 */
public class CaseInsensitiveTableNameValidator extends TableNameValidatorImpl
{
    public CaseInsensitiveTableNameValidator(Connection connection, MetaDataAccessor metaDataAccessor)
    {
        super(connection, metaDataAccessor);
    }

    /**
     * Lowercases every table name so it can be compared with the lowercased name from
     * getTableNameForComparison.
     */
    @Override
    protected Collection<String> getTableNamesForComparison(String name) throws SQLException
    {
        Collection<String> original = super.getTableNamesForComparison(name);
        Collection<String> result = new ArrayList<String>();
        for (String s : original)
            result.add(s.toLowerCase());
        return result;
    }

    /**
     * name must not be null. Unlike the column variant, there is no null guard here.
     */
    @Override
    protected String getTableNameForComparison(String name) throws SQLException
    {
       return name.toLowerCase();
    }
}

/*
 * Builds MySQL-dialect DDL and query text on top of DefaultSyntax, looking up column types in the
 * inherited getColumnTypes map. Each public generator first calls the inherited generator and
 * ignores its result, so only that call's VelnonexException matters, then assembles its own
 * string. ADD, CHANGE COLUMN and MODIFY all render columns through getColumnDefinition, so type,
 * length, default and nullability look the same in each. A field change can yield up to three
 * semicolon-terminated statements, always in the order type, nullability, default.
 */
package com.velnonex.ibis.common.database.syntax;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

/**
 * <p> An implementation of the datatypes as they are used by MySQL.</p>
 *
 */
public class MySQLSyntax extends DefaultSyntax
{
    /**
     * Key into getColumnTypes; when the map has no such entry, Map.get gives null to callers of
     * getDefaultFieldType.
     */
    private static final String DEFAULT_FIELD_TYPE = "VARCHAR";

    public MySQLSyntax(IBISPropertyHandler props)
    {
        super(props);
    }

    /**
     * returns the default database type-representation in mysql   
     */
    public TypeInfo getDefaultFieldType()
    {
        return getColumnTypes().get(DEFAULT_FIELD_TYPE);
    }

    /**
     * returns the default value length in mysql
     */
    public int getDefaultFieldLength()
    {
        return 1;
    }


    public String generateAlterTableAddFieldStatement(String tablename, Column column) throws VelnonexException
    {
        // The base statement is discarded. The call is kept so that any VelnonexException it throws
        // still stops generation.
        super.generateAlterTableAddFieldStatement(tablename, column);
        return "ALTER TABLE " + tablename + " ADD " + getColumnDefinition(column);
    }

    private String getColumnDefinition(Column column)
    {
        return getColumnDefinition(column.getName(), column);
    }

    /**
     * Renders name, type, optional length, optional quoted default and an explicit nullability,
     * e.g. name city, type VARCHAR, length 20, default x, not nullable gives "city VARCHAR(20)
     * DEFAULT 'x' NOT NULL". The default is always quoted, whatever the type.
     */
    private String getColumnDefinition(String columnname, Column column)
    {
        StringBuilder b = new StringBuilder();

        b.append(columnname);
        b.append(" ");
        b.append(column.getType().getName());
        // Length is written only when the type allows it and a length is set; otherwise the bare
        // type name stands, e.g. "VARCHAR".
        if (column.getType().isLengthEditable())
        {
            if (StringUtil.isSet(column.getLength()))
            {
                b.append("(");
                b.append(column.getLength());
                b.append(")");
            }
        }

        if (StringUtil.isSet(column.getDefaultValue()))
        {
            b.append(" DEFAULT '");
            b.append(escapeStringLiteral(column.getDefaultValue()));
            b.append("'");
        }

        // Nullability is always stated: " NOT" plus " NULL" gives " NOT NULL", otherwise just "
        // NULL".
        if (!column.isNullable())
            b.append(" NOT");

        b.append(" NULL");

        return b.toString();
    }

    /**
     * Doubles backslashes and single quotes so the value stays inside the quoted literal, e.g.
     * it's becomes it''s and a\b becomes a\\b. Neither replacement adds the other's character, so
     * their order does not change the result.
     */
    private static String escapeStringLiteral(String value)
    {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String generateAlterTableRenameStatement(String tablename, String newTablename) throws VelnonexException
    {
        super.generateAlterTableRenameStatement(tablename, newTablename);
        // Renaming to the same name yields an empty string instead of a statement.
        if (tablename.equals(newTablename))
            return "";
        return "ALTER TABLE " + tablename + " RENAME TO " + newTablename;
    }

    /**
     * Returns the concatenation of only the statements whose check reports a change, so an
     * unchanged column yields an empty string.
     */
    public String generateAlterTableChangeFieldStatement(String tablename, String columnname, Column newColumn, Column oldColumn) throws VelnonexException
    {
        super.generateAlterTableChangeFieldStatement(tablename, columnname, newColumn, oldColumn);
        StringBuilder builder = new StringBuilder();

        if (hasColumnTypeChanged(newColumn, oldColumn))
        {
            builder.append(generateAlterTableChangeFieldTypeStatement(tablename, columnname, newColumn));
            builder.append(";");
        }
        if (hasNullableChanged(newColumn, oldColumn))
        {
            builder.append(generateAlterTableChangeFieldNullableStatement(tablename, newColumn));
            builder.append(";");
        }
        if (hasDefaultValueChanged(newColumn, oldColumn))
        {
            String defaultValue = newColumn.getDefaultValue();
            builder.append(generateAlterTableChangeFieldSetDefaultStatement(tablename, columnname, defaultValue));
            builder.append(";");
        }

        return builder.toString();
    }

    public String generateAlterTableChangeFieldRenameStatement(String tablename, String oldColumnName, Column newColumnDef) throws VelnonexException
    {
        super.generateAlterTableChangeFieldRenameStatement(tablename, oldColumnName, newColumnDef);
        // CHANGE COLUMN restates the full new definition, so it is emitted even when the name is
        // unchanged; there is no empty-string shortcut here.
        return "ALTER TABLE " + tablename + " CHANGE COLUMN " + oldColumnName + " " + getColumnDefinition(newColumnDef);
    }

    /**
     * Generates
     * SELECT COL1, COL2, ... COLn FROM TABLENAME LIMIT m
     */
    public String generateSelectTopValuesFromTable(String tablename, String[] columnList, Long limit) throws VelnonexException
    {
        super.generateSelectTopValuesFromTable(tablename, columnList, limit);
        StringBuilder b = new StringBuilder();

        b.append("SELECT ");
        // Joins columns with ", " and no trailing separator, e.g. {"a","b"}, table t, limit 5
        // gives "SELECT a, b FROM t LIMIT 5".
        for (int i = 0; i < columnList.length; i++)
        {
            b.append(columnList[i]);
            if (i < columnList.length - 1)
                b.append(", ");
        }
        b.append(" FROM ");
        b.append(tablename);
        b.append(" LIMIT ");
        b.append(limit);
        return b.toString();
    }

    @Override
    public String generateDeleteLowestEntriesInTable(String tablename, String uniqueColumn, long maxRows) throws VelnonexException
    {
        super.generateDeleteLowestEntriesInTable(tablename, uniqueColumn, maxRows);
        // Positional arguments reuse the inputs, e.g. t, id, 10 gives "DELETE FROM t ORDER BY id
        // ASC LIMIT 10", removing the ten rows with the smallest id.
        return String.format("DELETE FROM %1$s ORDER BY %2$s ASC LIMIT %3$d", tablename, uniqueColumn, maxRows);
    }

    /**
     * MODIFY takes the column name from newColumn itself and restates the whole definition.
     */
    private String generateAlterTableChangeFieldNullableStatement(String tablename, Column newColumn)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("ALTER TABLE ");
        builder.append(tablename);
        builder.append(" MODIFY ");
        builder.append(getColumnDefinition(newColumn));
        return builder.toString();
    }

    private String generateAlterTableChangeFieldTypeStatement(String tablename, String columnname, Column newColumn)
    {
        // MODIFY needs the complete definition, so the default and nullability are restated too.
        return "ALTER TABLE " + tablename + " MODIFY " + getColumnDefinition(columnname, newColumn);
    }
}

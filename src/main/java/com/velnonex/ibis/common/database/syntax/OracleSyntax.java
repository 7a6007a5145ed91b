/*
 * Builds Oracle-dialect DDL and query text on top of DefaultSyntax. Column definitions for ADD and
 * MODIFY come from getModifyColumnDefinition, whose flag decides whether the NULL or NOT NULL
 * clause is written. A field change is one MODIFY statement, not a sequence. Row limits use
 * ROWNUM, and dropping several columns uses the parenthesised DROP list.
 */
package com.velnonex.ibis.common.database.syntax;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.util.List;

public class OracleSyntax extends DefaultSyntax {
	
	public OracleSyntax(IBISPropertyHandler props) {
		super(props);
	}

    /**
     * returns the default database type-representation in oracle
     */
    public TypeInfo getDefaultFieldType()
    {
        // Returns null when the type map has no VARCHAR2 entry.
        return getColumnTypes().get("VARCHAR2");
    }

    /**
     * returns the default value length in oracle
     */
    public int getDefaultFieldLength()
    {
        return 1;
    }

    public String generateAlterTableAddFieldStatement(String tablename, Column column) throws VelnonexException
    {
        super.generateAlterTableAddFieldStatement(tablename, column);
        // Passing false makes a new column always state NULL or NOT NULL.
        return "ALTER TABLE " + tablename + " ADD " + getModifyColumnDefinition(column, false);
    }

    public String generateAlterTableRenameStatement(String tablename, String newTablename) throws VelnonexException
    {
        super.generateAlterTableRenameStatement(tablename, newTablename);
        return "ALTER TABLE " + tablename + " RENAME TO " + newTablename;
    }

    public String generateAlterTableChangeFieldStatement(String tablename, String columnname, Column newColumn, Column oldColumn) throws VelnonexException
    {
        super.generateAlterTableChangeFieldStatement(tablename, columnname, newColumn, oldColumn);
        // The nullability clause is written only when it changed, because Oracle rejects a MODIFY
        // that sets a column to the NULL or NOT NULL state it already has.
        return "ALTER TABLE " + tablename + " MODIFY " + getModifyColumnDefinition(newColumn, !hasNullableChanged(newColumn, oldColumn));
    }

    public String generateAlterTableChangeFieldRenameStatement(String tablename, String oldColumnName, Column newColumnDef)
            throws VelnonexException
    {
        super.generateAlterTableChangeFieldRenameStatement(tablename, oldColumnName, newColumnDef);
        String newColumnName = newColumnDef.getName();
        // Same old and new name yields an empty string, since a type or default change alone needs
        // no rename.
        if (oldColumnName.equals(newColumnName))
            return "";
        return "ALTER TABLE " + tablename + " RENAME COLUMN " + oldColumnName + " TO " + newColumnName;
    }

    /**
     * Generates
     * SELECT COL1, COL2, ... COLn FROM TABLENAME WHERE ROWNUM <= m
     */
    public String generateSelectTopValuesFromTable(String tablename, String[] columnList, Long limit) throws VelnonexException
    {
        super.generateSelectTopValuesFromTable(tablename, columnList, limit);
        StringBuilder b = new StringBuilder();

        b.append("SELECT ");
        for (int i = 0; i < columnList.length; i++)
        {
            b.append(columnList[i]);
            if (i < columnList.length-1)
                b.append(", ");
        }
        b.append(" FROM ");
        b.append(tablename);
        // ROWNUM bounds the rows returned, e.g. limit 5 gives "... FROM t WHERE ROWNUM <= 5".
        b.append(" WHERE ROWNUM <= ");
        b.append(limit);
        return b.toString();
    }

    @Override
    public String generateDeleteLowestEntriesInTable(String tablename, String uniqueColumn, long maxRows) throws VelnonexException
    {
        super.generateDeleteLowestEntriesInTable(tablename, uniqueColumn, maxRows);
        // The inner query sorts ascending, ROWNUM keeps the first maxRows, and MAX picks the
        // largest of them; every row up to that value is deleted. E.g. ids 3, 5, 8, 9 and maxRows
        // 2 keep 3 and 5, MAX is 5, so rows 3 and 5 go.
        return String.format("DELETE FROM %1$s WHERE %2$s <= (SELECT MAX(%2$s) FROM ( SELECT %2$s from %1$s ORDER BY %2$s ASC) WHERE ROWNUM <= %3$d)", tablename, uniqueColumn, maxRows);
    }

    @Override
    public String generateAlterTableDropFieldsStatement(String tablename, List<String> columnNames) throws VelnonexException
    {
        super.generateAlterTableDropFieldsStatement(tablename, columnNames);
        // A single name is sent to the DROP COLUMN form; two or more become "DROP (a, b)".
        if (columnNames.size() == 1)
            return this.generateAlterTableDropFieldsStatement(tablename, columnNames.get(0));

        StringBuilder buffer = new StringBuilder();

        buffer.append("ALTER TABLE ");
        buffer.append(tablename);
        buffer.append(" DROP (");
        buffer.append(StringUtil.implode(", ", columnNames));
        buffer.append(")");

        return buffer.toString();
    }

    @Override
    public String generateAlterTableDropFieldsStatement(String tablename, String column) throws VelnonexException
    {
        super.generateAlterTableDropFieldsStatement(tablename, column);
        return "ALTER TABLE " + tablename + " DROP COLUMN " + column;
    }

    private String getModifyColumnDefinition(Column column, boolean skipNullable)
    {
        StringBuilder b = new StringBuilder();

        b.append(column.getName());
        b.append(" ");
        b.append(column.getType().getName());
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
            b.append(" DEFAULT ");
            if (quoteDefaultValue(column))
            {
                b.append("'");
                // Single quotes are doubled, e.g. O'Brien becomes 'O''Brien'.
                b.append(column.getDefaultValue().replace("'", "''"));
                b.append("'");
            }
            else
            {
                // Non-character types take the default unquoted, e.g. a NUMBER default 5 gives
                // "DEFAULT 5".
                b.append(column.getDefaultValue());
            }
        }

        if (!skipNullable)
        {
            if (!column.isNullable())
                b.append(" NOT");        
            b.append(" NULL");
        }
        return b.toString();
    }

    // character types need their default value in quotes
    private boolean quoteDefaultValue(Column column)
    {
        // Matches any type name containing CHAR, such as CHAR, VARCHAR2 or NVARCHAR2.
        return column.getType().getName().contains("CHAR");
    }
}

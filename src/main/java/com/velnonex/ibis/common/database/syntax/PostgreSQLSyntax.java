/*
 * Builds PostgreSQL-dialect DDL and query text on top of DefaultSyntax. A field change is split
 * into separate ALTER COLUMN statements for type, nullability and default, each ended by ";" and
 * emitted only when its check reports a change. Setting a default either quotes the value or drops
 * the default. addColumnType keeps some reported types out of the inherited registration. Top-N
 * selects and bounded deletes use LIMIT, the delete wrapping its subquery in array(...).
 */
package com.velnonex.ibis.common.database.syntax;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

public class PostgreSQLSyntax extends DefaultSyntax{

	private static final String DEFAULT_FIELD_TYPE = "VARCHAR";
	
	public PostgreSQLSyntax(IBISPropertyHandler props){
		super(props);
	}
	
    /**
     * Every statement addresses the column by its current name, so renaming is left to
     * generateAlterTableChangeFieldRenameStatement. E.g. only nullability turning off gives "ALTER
     * TABLE t ALTER COLUMN c SET NOT NULL;".
     */
    public String generateAlterTableChangeFieldStatement(String tablename, String columnname, Column newColumn, Column oldColumn) throws VelnonexException
    {
        super.generateAlterTableChangeFieldStatement(tablename, columnname, newColumn, oldColumn);
        StringBuilder builder = new StringBuilder();

        if (hasColumnTypeChanged(newColumn, oldColumn))
        {
            builder.append(generateAlterTableFieldTypeChangedStatement(tablename, columnname, newColumn));
            builder.append(";");
        }
        if (hasNullableChanged(newColumn, oldColumn))
        {
            builder.append(generateAlterTabelFieldNullableChangedStatement(tablename, columnname, newColumn.isNullable()));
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

	public String generateAlterTableChangeFieldSetDefaultStatement(String tableName, String columnName, String defaultValue) throws VelnonexException
    {
        super.generateAlterTableChangeFieldSetDefaultStatement(tableName, columnName, defaultValue);
        StringBuilder builder = new StringBuilder();
        builder.append("ALTER TABLE ");
        builder.append(tableName);
        builder.append(" ALTER COLUMN ");
        builder.append(columnName);
        // A value StringUtil.isSet accepts is always quoted with single quotes doubled, e.g. it's
        // becomes 'it''s'; anything else drops the default.
        if (StringUtil.isSet(defaultValue))
        {
            builder.append(" SET DEFAULT '");
            builder.append(defaultValue.replace("'", "''"));
            builder.append("'");
        }
        else
        {
            builder.append(" DROP DEFAULT");
        }
        return builder.toString();
    }

    private String generateAlterTabelFieldNullableChangedStatement(String tablename, String columnname, boolean isNullable)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("ALTER TABLE ");
        builder.append(tablename);
        builder.append(" ALTER COLUMN ");
        builder.append(columnname);
        // Not nullable gives "SET NOT NULL", nullable gives "DROP NOT NULL".
        if (!isNullable)
            builder.append(" SET");
        else
            builder.append(" DROP");
        builder.append(" NOT NULL");
        return builder.toString();
    }

    private String generateAlterTableFieldTypeChangedStatement(String tablename, String columnname, Column newCol)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("ALTER TABLE ");
        builder.append(tablename);
        builder.append(" ALTER COLUMN ");
        builder.append(columnname);
        builder.append(" TYPE ");
        builder.append(newCol.getType().getName());
        // Only type and optional length are written, e.g. "ALTER TABLE t ALTER COLUMN c TYPE
        // VARCHAR(20)"; default and nullability are covered by their own statements.
        if (newCol.getType().isLengthEditable() && StringUtil.isSet(newCol.getLength()))
        {
            builder.append("(");
            builder.append(newCol.getLength());
            builder.append(")");
        }
        return builder.toString();
    }

    public String generateAlterTableChangeFieldRenameStatement(String tablename, String oldColumnName, Column newColumnDef)
            throws VelnonexException
    {
        super.generateAlterTableChangeFieldRenameStatement(tablename, oldColumnName, newColumnDef);
        String newColumnName = newColumnDef.getName();
        // Same old and new name yields an empty string.
        if (oldColumnName.equals(newColumnName))
            return "";
        return "ALTER TABLE " + tablename + " RENAME COLUMN " + oldColumnName + " TO " + newColumnName;
    }

    @Override
    public String generateAlterTableRenameStatement(String tablename, String newTablename) throws VelnonexException
    {
        super.generateAlterTableRenameStatement(tablename, newTablename);
        return "ALTER TABLE " + tablename + " RENAME TO " + newTablename;
    }

    /**
     * Skips the OTHER and array types, everything else is added as usual.
     */
    @Override
    protected void addColumnType(TypeInfo dbType)
    {
        // Filtered types return before the inherited addColumnType is called, so it never receives
        // them.
        if (dbType.getDatatype().equals("1111"))
            //this is for OTHER datatype
            return;
        if (dbType.getDatatype().startsWith("_"))
            //this is for ARRAY-Types. (e.g. _TIMEZ)
            return;
        super.addColumnType(dbType);
    }

    @Override
    public int getDefaultFieldLength()
    {
        // Suggests length 0 here, where the MySQL and Oracle variants suggest 1.
        return 0;
    }

    @Override
    public TypeInfo getDefaultFieldType()
    {
        return getColumnTypes().get(DEFAULT_FIELD_TYPE);
    }

    @Override
    public String generateDeleteLowestEntriesInTable(String tablename, String uniqueColumn, long maxRows) throws VelnonexException
    {
        super.generateDeleteLowestEntriesInTable(tablename, uniqueColumn, maxRows);
        // array(...) gathers the maxRows smallest values and "= any" deletes the rows holding
        // them, e.g. t, id, 2 over ids 3, 5, 8 removes 3 and 5.
        return String.format("DELETE FROM %1$s WHERE %2$s = any (array(SELECT %2$s FROM %1$s ORDER BY %2$s ASC LIMIT %3$d))", tablename, uniqueColumn, maxRows);
    }

    @Override
    public String generateSelectTopValuesFromTable(String tablename,
                                                   String[] columnList,
                                                   Long limit)
    throws VelnonexException
    {
        // Runs the name checks directly instead of the inherited generator.
        checkTableName(tablename);
        checkColumnNames(columnList);

        StringBuilder b = new StringBuilder();

        b.append("SELECT ");
        // Each column is followed by ", " and the last pair is removed, e.g. {"a","b"} gives
        // "SELECT a, b, " trimmed to "SELECT a, b" before " FROM t LIMIT 5".
        for (String col : columnList)
        {
            b.append(col);
            b.append(", ");
        }
        // remove the trailing separator
        b.delete(b.length() - 2, b.length());
        b.append(" FROM ");
        b.append(tablename);
        b.append(" LIMIT ");
        b.append(limit);
        return b.toString();
    }
}

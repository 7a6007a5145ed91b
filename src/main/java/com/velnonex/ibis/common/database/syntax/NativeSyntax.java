package com.velnonex.ibis.common.database.syntax;

import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;
import java.util.Map;

/**
 *
 *         The Native Syntax Interface describes how the SQL
 *         statements for a specific database are generated.
 */

public interface NativeSyntax
{

    /**
     *  Generates an SQL Statement according to the
     *  Native Syntax's DB Driver, to add the data-
     *  -base column given to the table name given
     *
     *  @param tablename    The table to add a column to.
     *  @param column       A column representing the database table
     *                      column to be added.
     *  @return {@link String}
     */
    public abstract String generateAlterTableAddFieldStatement(String tablename, Column column)
    throws VelnonexException;

    /**
     *  Generates an SQL Statement according to the
     *  Native Syntax's DB Driver, to add the data-
     *  base column(s) given to the table name given
     *
     *  @param tablename    The table to add the columns to.
     *  @param columns      A List of columns, each
     *                      representing a column in the db you wish
     *                      to add to the table
     *  @return {@link String}
     */
    @Deprecated
    public abstract String generateAlterTableAddFieldStatment(String tablename, List<Object> columns)
    throws VelnonexException;

    /**
     * generates the String to drop columns in a table
     * @param tablename The table to drop the columns on
     * @param columnNames The names of all the columns to be removed
     * @return String
     * @throws VelnonexException
     */
    public abstract String generateAlterTableDropFieldsStatement(String tablename, List<String> columnNames)
    throws VelnonexException;

    /**
     * generates the String to drop the column of the tablename
     * @param tablename The table to remove the column from
     * @param column The column to be removed
     * @return String
     * @throws VelnonexException
     */
    public abstract String generateAlterTableDropFieldsStatement(String tablename, String column)
    throws VelnonexException;

    /**
     *  Generates an SQL Statement according to the
     *  Native Syntax's DB Driver, to rename the table
     *  with the given tablename to the name given by
     *  the name given
     *
     *  @param tablename        The table to modify
     *  @param newTablename     The new table name
     *  @return {@link String}
     */
    public abstract String generateAlterTableRenameStatement(String tablename, String newTablename)
    throws VelnonexException;

    /**
     *  Generates an SQL Statement according to the
     *  Native Syntax's DB Driver, to change the
     *  definition of the column with the given name
     *  in the given table
     *
     *  @param tablename            The table to change the column with
     *  @param oldColName           The column which you want to change
     *  @param newColumn            The new definition of the column
     *  @param oldColumn            The current definition of the column
     *  @return {@link String}
     */
    public abstract String generateAlterTableChangeFieldStatement(String tablename,
            String oldColName,
            Column newColumn,
            Column oldColumn) throws VelnonexException;

    /**
     * generates SQL which is used to set a default value for a certain column in a table
     * @param tableName the name of the table where this should be applied
     * @param columnName the name of the column in which the default value should be changed
     * @param defaultValue the new default value
     * @return the SQL statement
     * @throws VelnonexException could not generate the statement
     */
    public abstract String generateAlterTableChangeFieldSetDefaultStatement(String tableName, String columnName, String defaultValue) throws VelnonexException;

    /**
     *  Generates an SQL Statement according to the
     *  Native Syntax's DB Driver, to change the name
     *  of the column with the name given to the
     *  tablename given to the name given
     *
     * @param tablename          The table to change the column with
     * @param oldColumnName      The column which you want to change
     * @param newColumnDef       A representation of the new Column you want to have
     * @return {@link String}
     */
    public abstract String generateAlterTableChangeFieldRenameStatement(String tablename,
            String oldColumnName,
            Column newColumnDef)
    throws VelnonexException;

    /**
     * generates the String to change a column in a table
     * @param tablename The table to change the column in
     * @param columnname The column to be changed
     * @param columns A List of Object[] describing the column
     *  @return String
     */
    @Deprecated
    public abstract String generateAlterTableChangeFieldStatment(String tablename,
            String columnname,
            List<Object> columns)
    throws VelnonexException;

    /**
     *  Generates an SQL Statement according to the
     *  Native Syntax's DB Driver, to create a table
     *  with the given name and column
     *
     *  @param tablename    The name of the new table
     *  @param column       A representation of the new column in the db
     *  @return {@link String}
     */
    public abstract String generateCreateTableStatement(String tablename, Column column)
    throws VelnonexException;


    /**
     * generates a query statement for selecting the top rows of a table
     **
     *  @param tablename        Name of the table
     *  @param columnList       A list of all columns to be included in the
     *                          result
     *  @param limit            Retrieve the top "limit" rows
     *
     *  @return String
     */
    public String generateSelectTopValuesFromTable(String tablename, String[] columnList, Long limit) throws VelnonexException;

    /**
     * deletes the lowest entries in the given table.
     *
     * @param tablename the name of the table that should be used
     * @param uniqueColumn in a table with continuous ID this would be e.g. "id"
     * @param maxRows how many of the lowest entries should be deleted
     * @return the sql command to do what is described above
     * @throws VelnonexException
     */
    public String generateDeleteLowestEntriesInTable(String tablename, String uniqueColumn, long maxRows) throws VelnonexException;


    /**
     *  Generates an SQL Statement according to the
     *  Native Syntax's DB Driver, to create a table
     *  with the given columns
     *
     *  @param tablename    The name of the new table
     *  @param columns      A List of objects
     *                      each representing a column
     *                      which you wish to add to the
     *                      table.
     *  @return {@link String}
     */
    @Deprecated
    public abstract String generateCreateTableStatment(String tablename, List<Object> columns)
    throws VelnonexException;

    /**
     *  Generates an SQL Statement according to the
     *  Native Syntax's DB Driver, to drop the table
     *  with the given name
     *
     *  @param tablename    The name of the table which
     *                      should be dropped
     *  @return {@link String}
     */
    public abstract String generateDropTableStatement(String tablename)
    throws VelnonexException;


    /**
     * @return A Map of Types which can be used in the
     *         underlying DB for Database Table Columns
     */
    public Map<String, TypeInfo> getColumnTypes();

    /**
     * Returns the default type of a field when creating a new column
     * @return the default type
     */
    public TypeInfo getDefaultFieldType();

    /**
     * checks whether the given length is valid for the new column
     * @param length
     * @throws VelnonexException when the length is not appropriate
     */
    public void validateFieldLength(int length) throws VelnonexException;

    /**
     * returns the length of a default field that is suggested to the user
     * @return the default length of a column
     */
    public int getDefaultFieldLength();

}

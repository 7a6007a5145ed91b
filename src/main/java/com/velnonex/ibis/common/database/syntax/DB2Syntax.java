/*
 * Builds DB2 SQL text for creating a one-column table, adding a column, renaming a table,
 * selecting the first N rows and deleting the rows with the lowest values. The generating methods
 * first call the superclass version and discard its returned string, so only the exceptions it
 * throws take effect. Renaming, changing, re-defaulting and dropping columns throw
 * VelnonexException instead of returning SQL. Column text comes from the private
 * getColumnDefinition, which moves a FOR BIT DATA suffix behind the length.
 */
package com.velnonex.ibis.common.database.syntax;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.util.List;

public class DB2Syntax extends DefaultSyntax{
	
	private static final String TYPE_NAME_FORBITDATA = "FOR BIT DATA";

	public DB2Syntax(IBISPropertyHandler props) {
		super(props);
	}
	
	/**
	 * @inherit 
	 */
	public String generateAlterTableAddFieldStatement(String tableName,
			Column columnDefinition) throws VelnonexException {
		// The superclass result is thrown away; this call matters only because an exception it
		// throws stops generation here.
		super.generateAlterTableAddFieldStatement(tableName, columnDefinition);
		
		StringBuilder out = new StringBuilder();
		out.append("ALTER TABLE ");
		out.append(tableName);
		out.append(" ADD ");
		// Example: table T and column ID of type VARCHAR with editable length 20, not nullable,
		// default x gives "ALTER TABLE T ADD ID VARCHAR(20) NOT NULL DEFAULT 'x'".
		out.append(getColumnDefinition(columnDefinition));
		
		return out.toString();
	}

	/**
	 * @inherit 
	 */
	public String generateAlterTableChangeFieldRenameStatement(
			String tableName, String oldColumnName, Column newColumnDefinition)
			throws VelnonexException {
		// Thrown on every call, whatever the arguments, so callers must treat column renaming as
		// unavailable for DB2.
		throw new VelnonexException("DB2Syntax_RenameColumnNotSupported");
	}

	/**
	 * @inherit 
	 */
	public String generateAlterTableChangeFieldSetDefaultStatement(
			String tableName, String columnName, String newDefaultValue)
			throws VelnonexException {
		throw new VelnonexException("DB2Syntax_ChangeColumnNotSupported");
	}

	/**
	 * @inherit 
	 */
	public String generateAlterTableChangeFieldStatement(String tableName,
			String oldName, Column newColumnDefinition,
			Column replacingColumnDefinition) throws VelnonexException {
		throw new VelnonexException("DB2Syntax_ChangeColumnNotSupported");
	}

	/**
	 * @inherit 
	 */
	public String generateAlterTableDropFieldsStatement(String tableName,
			List<String> columnNameList) throws VelnonexException {
		throw new VelnonexException("DB2Syntax_DropColumnNotSupported");
	}

	/**
	 * @inherit 
	 */
	public String generateAlterTableDropFieldsStatement(String tableName,
			String columnName) throws VelnonexException {
		throw new VelnonexException("DB2Syntax_DropColumnNotSupported");
	}

	/**
	 * @inherit 
	 */
	public String generateAlterTableRenameStatement(String oldTableName,
			String newTableName) throws VelnonexException {
		super.generateAlterTableRenameStatement(oldTableName, newTableName);
		
		StringBuilder out = new StringBuilder();
		// Example: old name A and new name B give "RENAME A TO B".
		out.append("RENAME ");
		out.append(oldTableName);
		out.append(" TO ");
		out.append(newTableName);
		
		return out.toString();
	}

	/**
	 * @inherit 
	 */
	public String generateCreateTableStatement(String tableName,
			Column singleColumnDefinition) throws VelnonexException {
		super.generateCreateTableStatement(tableName, singleColumnDefinition);
		
		StringBuilder out = new StringBuilder();
		out.append("CREATE TABLE ");
		out.append(tableName);
		out.append(" (");
		out.append(getColumnDefinition(singleColumnDefinition));
		out.append(")");
		return out.toString();
	}

	/**
	 * @inherit 
	 */
	public String generateSelectTopValuesFromTable(String tableName, String[] columnNames, Long valueCount) throws VelnonexException {
		checkTableName(tableName);
		checkColumnNames(columnNames);
		StringBuilder out = new StringBuilder();
		out.append("SELECT ");
		for(String columnName: columnNames){
			out.append(columnName);
			out.append(", ");
		}
		
		// Removes the ", " left after the last column, so columns A and B with count 5 give
		// "SELECT A, B FROM T FETCH FIRST 5 ROW ONLY".
		out.delete(out.length()-2, out.length());
		out.append(" FROM ");
		out.append(tableName);
		out.append(" FETCH FIRST ");
		out.append(valueCount);
		out.append(" ROW ONLY");
		return out.toString();
	}
	/**
	 * @inherit 
	 */
	public String generateDeleteLowestEntriesInTable(String tableName,String lowestValuesInColumn,long anzahl) throws VelnonexException{
		super.generateDeleteLowestEntriesInTable(tableName, lowestValuesInColumn, anzahl);
		// Positional arguments let the table and column appear twice. Example: T, ID and 3 give
		// "DELETE FROM T WHERE ID IN ( SELECT ID FROM T ORDER BY ID ASC FETCH FIRST 3 ROWS ONLY)".
		return String.format("DELETE FROM %1$s WHERE %2$s IN ( SELECT %2$s FROM %1$s ORDER BY %2$s ASC FETCH FIRST %3$d ROWS ONLY)", tableName, lowestValuesInColumn, anzahl); 
	}
	
	/**
	 * Builds the column text itself instead of using Column's definition methods. Nullable columns
	 * therefore get no NULL keyword, and defaults are always quoted. The column type must be
	 * non-null, because getName is called on it without a check.
	 */
	private String getColumnDefinition(Column singleColumnDefinition){
		StringBuilder out = new StringBuilder();
		
		out.append(singleColumnDefinition.getName());
		
		out.append(" ");
		
		TypeInfo type = singleColumnDefinition.getType();
		
		String typeName = type.getName();
		
		// Example: type "CHAR FOR BIT DATA" with length 16 becomes "CHAR(16) FOR BIT DATA". The
		// base name is cut off here and trimmed to drop the space before the suffix.
		if(typeName.endsWith(TYPE_NAME_FORBITDATA)){
			// remove Substring FORBITDATA
			String substring = typeName.substring(0, typeName.length()-TYPE_NAME_FORBITDATA.length());
			out.append(substring.trim());
		}else{
			out.append(typeName);
		}
		
		
		if(singleColumnDefinition.getType().isLengthEditable()){
			if(StringUtil.isSet(singleColumnDefinition.getLength())){
				out.append("(");
				out.append(singleColumnDefinition.getLength());
				out.append(")");
			}
		}
		// Puts the suffix back after any length, so it follows the parentheses.
		if(typeName.endsWith(TYPE_NAME_FORBITDATA)){
			out.append(" ");
			out.append(TYPE_NAME_FORBITDATA);
		}
		
		if(!singleColumnDefinition.isNullable()){
			out.append(" NOT");
			out.append(" NULL");
		}

		// Quotes the default whatever the type, so a default of 42 is written as '42'.
		if(StringUtil.isSet(singleColumnDefinition.getDefaultValue())){
			out.append(" DEFAULT ");
			out.append("'");
			out.append(singleColumnDefinition.getDefaultValue());
			out.append("'");
		}
		
		return out.toString();
	}
}

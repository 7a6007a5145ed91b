package com.velnonex.ibis.common.database.syntax;

import com.velnonex.ibis.plugins.processdatalogger.DBUtils;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of the {@link NativeSyntax} interface.
 * <p/>
 * This implementation uses a simple data type validation system based on the column types collected
 * from the property handler. The validation is based on methods like {@link #getColumnTypes()} or
 * {@link #getDefaultFieldType()}.
 *
 */
public class DefaultSyntax implements NativeSyntax {

   /**
    * Only the single-column drop statement appends this here; subclasses use it to chain several
    * statements into one returned string.
    */
   public final static String SQL_STATEMENT_SEPARATOR = ";";

   /**
    * This map is used by {@link #getColumnTypes()} to collect all supported enabled datatypes
    * and their default settings that are used for checking datatypes.
    *
    * @see {@link #getColumnTypes()}
    * @see {@link #addColumnType(TypeInfo)}
    */
   private Map<String, TypeInfo> fColumnMap = new HashMap<String, TypeInfo>();

   /**
    * Constructs a DefaultSyntax without any column type support.
    */
   public DefaultSyntax() {
   }

   /**
    * Constructs a DefaultSyntax using a {@link IBISPropertyHandler}.
    *
    * @param iibisPropertyHandler The property handler
    */
   public DefaultSyntax(IBISPropertyHandler iibisPropertyHandler) {
      // The overridable getTableDatatypes and addColumnType run during construction, before any
      // subclass constructor body or instance field initializer, so overrides may rely only on
      // their arguments and static state.
      List<TypeInfo> dbTypes = this.getTableDatatypes(iibisPropertyHandler);

      // Replaces the empty map from the field initializer with one sized to the number of types
      // supplied.
      fColumnMap = new HashMap<String, TypeInfo>(dbTypes.size());
      for (TypeInfo dbType : dbTypes) {
         this.addColumnType(dbType);
      }
   }

   /**
    * Package-private hook; a subclass in this package can override it to supply the type list, and
    * the override runs inside the constructor.
    */
   List<TypeInfo> getTableDatatypes(IBISPropertyHandler iibisPropertyHandler) {
      return DBUtils.getTableDatatypes(iibisPropertyHandler);
   }

   @Override
   public final Map<String, TypeInfo> getColumnTypes() {
      // Returns the live map, not a copy, so changes made by callers affect every later type
      // lookup on this instance.
      return fColumnMap;
   }

   @Override
   public int getDefaultFieldLength() {
      return 0;
   }

   @Override
   public TypeInfo getDefaultFieldType() {
      // A new instance on every call; it is never added to the column map.
      return new TypeInfo("CHAR", "255", true);
   }

   @Override
   public void validateFieldLength(int fieldLength) throws VelnonexException {
      //default does not take any field limitation into account
   }

   /**
    * Every supported column type is added to the internal list of field lengths using this method.
    *
    * @param dbType The column type that is added to the internal list of field lengths.
    */
   protected void addColumnType(TypeInfo dbType) {
      // Null entries are skipped, so the map can hold fewer types than the list supplied.
      if (dbType == null) {
         return;
      }

      // Keys are upper-cased, so a later type whose name differs only in case replaces an earlier
      // one. Lookups must use the upper-case name. The type's name must not be null.
      this.fColumnMap.put(dbType.getName().toUpperCase(), dbType);
   }

   @Override
   public String generateAlterTableAddFieldStatement(String table, Column columnDefinition) throws VelnonexException {
      // Subclasses call this through super only to run these checks and then build their own
      // statement, discarding this result.
      this.checkTableName(table);
      this.checkColumnDefinition(columnDefinition);

      final StringBuilder builder = new StringBuilder();

      builder.append("ALTER TABLE ");
      builder.append(table);
      builder.append(" ADD ");
      builder.append(columnDefinition.getColumnDefinitionNULLDefault());

      return builder.toString();
   }

   /**
    * @deprecated This method uses deprecated objects. All that use this method are
    * redirected to the changed methods with no impact. If a class implements this method but does not call
    * generateAlterTableAddFieldStatement(String,Column) for the basic checks feel free to do so.
    */
   @Override
   @Deprecated
   public String generateAlterTableAddFieldStatment(String table, List<Object> attributes) throws VelnonexException {
      this.checkAttributes(attributes);
      return generateAlterTableAddFieldStatement(table, this.getColumn(attributes));
   }

   @Override
   public String generateAlterTableChangeFieldRenameStatement(String table, String oldColumnName,
                                                              Column columnDefinition) throws VelnonexException {
      this.checkTableName(table);
      this.checkColumnName(oldColumnName);
      this.checkColumnDefinition(columnDefinition);

      // An empty string means no statement; subclasses call this only for the argument checks.
      return "";  //default implementation can only add a statement
   }

   @Override
   public String generateAlterTableChangeFieldSetDefaultStatement(String table, String columnName, String defaultValue) throws VelnonexException {
      this.checkTableName(table);
      this.checkColumnName(columnName);

      final StringBuilder statement = new StringBuilder();

      statement.append("ALTER TABLE ");
      statement.append(table);
      statement.append(" ALTER COLUMN ");
      statement.append(columnName);

      // A null or unset default yields DROP DEFAULT, so passing no value removes an existing
      // default instead of leaving it unchanged.
      if (StringUtil.isSet(defaultValue)) {
         statement.append(" SET DEFAULT ");
         statement.append(defaultValue);
      } else {
         statement.append(" DROP DEFAULT");
      }

      return statement.toString();
   }

   @Override
   public String generateAlterTableChangeFieldStatement(String table, String columnName, Column newColumnDefinition, Column oldColumnDefinition)
           throws VelnonexException {
      this.checkTableName(table);
      this.checkColumnName(columnName);
      this.checkColumnDefinition(newColumnDefinition);

      // The old definition is not checked and may be null; the deprecated overload always passes
      // null.
      return "";  //default implementation can only add a statement
   }

   /**
    * @deprecated This method uses deprecated objects. All that use this method are
    * redirected to the changed methods with no impact. If a class implements this method but does not call
    * generateAlterTableChangeFieldStatement(String,String,Column,Column) for the basic checks feel free to do so.
    */
   @Override
   @Deprecated
   public String generateAlterTableChangeFieldStatment(String table, String oldColumnName,
                                                       List<Object> attributes) throws VelnonexException {
      this.checkAttributes(attributes);

      // Passes null as the old definition, so hasColumnTypeChanged, hasNullableChanged and
      // hasDefaultValueChanged all return false for this path.
      return this.generateAlterTableChangeFieldStatement(table, oldColumnName, this.getColumn(attributes), null);
   }

   @Override
   public String generateAlterTableDropFieldsStatement(String table, List<String> columnNameList) throws VelnonexException {
      this.checkTableName(table);
      // Rejects a null or empty list before any statement is built.
      this.checkColumnNames(columnNameList);

      final StringBuilder buffer = new StringBuilder();

      for (String columnName : columnNameList) {
         // Each part ends with the separator, so the parts join without spaces, e.g. columns A and
         // B on table T give "ALTER TABLE T DROP COLUMN A;ALTER TABLE T DROP COLUMN B;".
         buffer.append(this.generateAlterTableDropFieldsStatement(table, columnName));
      }

      return buffer.toString();
   }

   @Override
   public String generateAlterTableDropFieldsStatement(String table, String columnName) throws VelnonexException {
      this.checkTableName(table);
      this.checkColumnName(columnName);

      // Unlike the other statements here, this one carries a trailing separator so that the list
      // variant can concatenate the results.
      return "ALTER TABLE " + table + " DROP COLUMN " + columnName + SQL_STATEMENT_SEPARATOR;
   }

   @Override
   public String generateAlterTableRenameStatement(String table, String newTableName) throws VelnonexException {
      this.checkTableName(table);
      this.checkTableName(newTableName);

      return "";   //default implementation can only add a statement
   }

   @Override
   public String generateCreateTableStatement(String table, Column columnDefinition) throws VelnonexException {
      this.checkTableName(table);
      this.checkColumnDefinition(columnDefinition);

      // Only one column can be given, so the table is created with exactly that column.
      return "CREATE TABLE " + table + " (" + columnDefinition.getColumnDefinitionNULLDefault() + ")";
   }

   /**
    * @deprecated This method uses deprecated objects. All that use this method are
    * redirected to the changed methods with no impact. If a class implements this method but does not call
    * generateCreateTableStatement(String,Column) for the basic checks feel free to do so.
    */
   @Override
   @Deprecated
   public String generateCreateTableStatment(String table, List<Object> attributes) throws VelnonexException {
      this.checkAttributes(attributes);

      return this.generateCreateTableStatement(table, this.getColumn(attributes));
   }


   @Override
   public String generateDropTableStatement(String table) throws VelnonexException {
      this.checkTableName(table);

      return "DROP TABLE " + table;
   }

   /**
    * Constructs a {@link Column} containing all information provided by the attributes list. It uses and validates
    * all information using {@link #getColumnTypes()} (likewise: {@link TypeInfo}).
    *
    * @param attributes The information used to construct the {@link Column}.
    * @return The constructed {@link Column}
    */
   protected Column getColumn(List<Object> attributes) throws VelnonexException {
      this.checkAttributes(attributes);

      final Column column = new Column();

      // The attribute order is fixed: 0 name, 1 type name, 2 length, 3 nullable as Boolean, 4
      // default value. An element of another type causes a ClassCastException.
      column.setName((String) attributes.get(0));

      final String typeName = (String) attributes.get(1);

      // An unknown type name, or one not in upper case, finds no key and leaves the type null,
      // because keys are stored upper-cased.
      column.setType(this.getColumnTypes().get(typeName));

      column.setLength((String) attributes.get(2));
      column.setNullable((Boolean) attributes.get(3));
      column.setDefaultValue((String) attributes.get(4));

      return column;
   }

   @Override
   public String generateSelectTopValuesFromTable(String tableName, String[] selectedColumns, Long numberOfTuples) throws VelnonexException {
      this.checkTableName(tableName);
      this.checkColumnNames(selectedColumns);

      final StringBuilder builder = new StringBuilder();

      // Example: table LOG, columns {"ID", "STATE"} and 5 give "SELECT TOP(5) ID, STATE FROM LOG".
      builder.append("SELECT TOP(");
      builder.append(numberOfTuples);
      builder.append(") ");

      for (String column : selectedColumns) {
         builder.append(column);
         builder.append(", ");
      }

      // Removes the trailing ", " after the last column. At least one column is always present
      // because checkColumnNames rejects an empty array.
      builder.delete(builder.length() - 2, builder.length());
      builder.append(" FROM ");
      builder.append(tableName);

      return builder.toString();
   }

   @Override
   public String generateDeleteLowestEntriesInTable(String tableName, String lowestValuesInColumn, long numberOfTuples)
         throws VelnonexException {
      this.checkTableName(tableName);
      this.checkColumnNames(new String[]{lowestValuesInColumn});

      // %1$s is the table, %2$s the column and %3$d the count; e.g. "DELETE FROM LOG WHERE ID IN
      // (SELECT ID FROM LOG ORDER BY ID ASC LIMIT 10)". Because rows are matched by value, rows
      // that share a value with one of the selected rows are deleted as well.
      return String.format("DELETE FROM %1$s WHERE %2$s IN (SELECT %2$s FROM %1$s ORDER BY %2$s ASC LIMIT %3$d)",
            tableName, lowestValuesInColumn, numberOfTuples);
   }

   /**
    * Checks whether the nullable-attribute of two column definitions are equal or not.
    *
    * @param newColumnDefinition The new column definition, may be <tt>null</tt>.
    * @param oldColumnDefinition The old column definition, may be <tt>null</tt>.
    *
    * @return <code>true</code> if both values are not <tt>null</tt> and not equal.
    *         <code>false</code> otherwise.
    * @see Column#isNullable() 
    */
   public boolean hasNullableChanged(Column newColumnDefinition, Column oldColumnDefinition) {
      // A missing side counts as unchanged, so no nullability statement is produced.
      if (newColumnDefinition == null || oldColumnDefinition == null) {
         return false;
      }

      boolean nullable1 = oldColumnDefinition.isNullable();
      boolean nullable2 = newColumnDefinition.isNullable();

      return nullable1 != nullable2;
   }

   /**
    * Checks whether the defaultValue-attribute of two column definitions are equal or not.
    *
    * @param newColumnDefinition The new column definition, may be <tt>null</tt>.
    * @param oldColumnDefinition The old column definition, may be <tt>null</tt>.
    *
    * @return <code>true</code> if both values are not <tt>null</tt> and not equal ignoring
    * {@link String#equalsIgnoreCase(String)}.
    *         <code>false</code> otherwise.
    *
    * @see Column#getDefaultValue()
    * @see String#equalsIgnoreCase(String)
    */
   public boolean hasDefaultValueChanged(Column newColumnDefinition, Column oldColumnDefinition) {
      if (newColumnDefinition == null || oldColumnDefinition == null) {
         return false;
      }

      final String string1 = oldColumnDefinition.getDefaultValue();
      final String string2 = newColumnDefinition.getDefaultValue();

      // If either default is unset, the result is false, so adding or clearing a default is not
      // reported. The comparison ignores case, so 'abc' and 'ABC' count as equal.
      return StringUtil.isSet(string1) && StringUtil.isSet(string2) && !string1.equalsIgnoreCase(string2);
   }

   /**
    * Checks whether the columnType-attribute of two column definitions are equal or not. The
    * check is ignoring the {@link String#equalsIgnoreCase(String)}.
    *
    * @param newColumnDefinition The new column definition, may be <tt>null</tt>.
    * @param oldColumnDefinition The old column definition, may be <tt>null</tt>.
    *
    * @return <code>true</code> if both values are not <tt>null</tt> and not equal ignoring
    * {@link String#equalsIgnoreCase(String)}.
    *         <code>false</code> otherwise.
    *
    * @see Column#getType()
    * @see String#equalsIgnoreCase(String)
    */
   public boolean hasColumnTypeChanged(Column newColumnDefinition, Column oldColumnDefinition) {
      if (newColumnDefinition == null || oldColumnDefinition == null) {
         return false;
      }

      // Both columns must carry a type; only type names are compared, ignoring case, and length is
      // not considered.
      final String columnType1 = oldColumnDefinition.getType().getName();
      final String columnType2 = newColumnDefinition.getType().getName();

      return !columnType1.equalsIgnoreCase(columnType2);
   }

   /**
    * Checks if the {@link Column} is valid.
    *
    * @param columnDefinition The {@link Column} to check.
    * @throws VelnonexException This exception is thrown if the {@link Column}
    * is <tt>null</tt> or not valid, see {@link Column#validate()} for further details.
    *
    * @see Column#validate()
    */
   protected void checkColumnDefinition(Column columnDefinition) throws VelnonexException {
      // A null definition and a failed validation raise the same error.
      if (columnDefinition == null || !columnDefinition.validate()) {
         throw new VelnonexException("DefaultSyntax.Error.InvalidColumnDefinition");
      }
   }

   /**
    * Checks the table name. If table name is <tt>null</tt> or is not set an VelnonexExection is thrown!
    *
    * @param table The table name to check
    * @throws VelnonexException The exception thrown if table name if <tt>null</tt> or not set.
    */
   protected void checkTableName(String table) throws VelnonexException {
      if (StringUtil.isNotSet(table)) {
         throw new VelnonexException("DefaultSyntax.Error.TableNameNotSet");
      }
   }

   /**
    * Checks the column name. If column name is <tt>null</tt> or is not set an VelnonexExection is thrown!
    *
    * @param column The column name to check
    * @throws VelnonexException The exception thrown if column name if <tt>null</tt> or not set.
    */
   protected void checkColumnName(String column) throws VelnonexException {
      if (StringUtil.isNotSet(column)) {
         throw new VelnonexException("DefaultSyntax.Error.ColumnNameNotSet");
      }
   }

   /**
    * Checks the column names of the provided list. All checks are done on the list itself. The list must not be
    * <tt>null</tt> and may not be empty! The checks used for the column names are {@link #checkColumnName(String)}.
    *
    * @param column The column list containing the column names to check
    * @throws VelnonexException The exception thrown if column list is <tt>null</tt> or empty or one column name
    * contains <tt>null</tt> or is not set.
    *
    * @see #checkColumnNames(String[])
    * @see #checkColumnName(String)
   */
   protected void checkColumnNames(List<String> column) throws VelnonexException {
      if (column == null) {
         throw new VelnonexException("DefaultSyntax.Error.ColumnNameNotSet");
      }

      // The list is converted so that an empty list reaches the array check and is rejected there.
      this.checkColumnNames(column.toArray(new String[column.size()]));
   }

   /**
    * Checks the column names of the provided array. All checks are done on the array itself. The array must not be
    * <tt>null</tt> and may not be empty! The checks used for the column names are {@link #checkColumnName(String)}.
    *
    * @param column The column array containing the column names to check
    * @throws VelnonexException The exception thrown if column array is <tt>null</tt> or empty or one column name
    * contains <tt>null</tt> or is not set.
    *
    * @see #checkColumnNames(java.util.List)
    * @see #checkColumnName(String)
    */
   protected void checkColumnNames(String[] column) throws VelnonexException {
      if (column == null || column.length == 0) {
         throw new VelnonexException("DefaultSyntax.Error.ColumnNameNotSet");
      }

      for (String columnName : column) {
         this.checkColumnName(columnName);
      }
   }

   /**
    * Checks the attributes list. All checks are done on the list itself. The check are: The list must not be
    * <tt>null</tt> and the number of attributes must be 5. If this checks fails an VelnonexException is thrown!
    *
    * @param attributes The attributes list
    * @throws VelnonexException The exception thrown if the attributes list is <tt>null</tt> or does not
    * contain 5 attributes.
    */
   private void checkAttributes(List<Object> attributes) throws VelnonexException {
      // Exactly five entries are required, matching the indices read in getColumn.
      if (attributes == null || attributes.size() != 5) {
         throw new VelnonexException("DefaultSyntax.Error.InvalidColumnDefinition");
      }
   }
}

/*
 * Generates Microsoft SQL Server DDL; every override first calls the DefaultSyntax version for
 * argument validation and discards its result. Default values are kept as named constraints of the
 * form CONSTRAINT DF_<table>_<column>, built by getConstraint. That is why rename, type change,
 * default change and drop each emit a drop of that constraint and, where a default is set, add it
 * again. Several steps are joined with the statement separator into one string. Column changes are
 * split into type, nullability and default parts by comparing the new definition with the old one
 * through the inherited has…Changed checks.
 */
package com.velnonex.ibis.common.database.syntax;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

/**
 * A MS SQL syntax specific implementation.
 *
 */
public class MSSQLSyntax extends DefaultSyntax {

   /**
    * The {@link TypeInfo#getDatatype()} of the default field type.
    */
   private static final String DEFAULT_FIELD_TYPE = "VARCHAR";
   /**
    * Used by most SQL statements construction
    */
   private static final String ALTER_TABLE = " ALTER TABLE ";
   private static final String ADD = " ADD ";
   /**
    * It opens the quote and parenthesis around a default value; every use closes them with "')",
    * so defaults are always written as string literals whatever the column type.
    */
   private static final String DEFAULT = " DEFAULT ('";
   private static final String DROP = " DROP ";
   private static final String FOR = " FOR ";

   public MSSQLSyntax(IBISPropertyHandler iibisPropertyHandler) {
      super(iibisPropertyHandler);
   }

   @Override
   public int getDefaultFieldLength() {
      return 5;
   }

   @Override
   public TypeInfo getDefaultFieldType() {
      // The lookup depends on a type named VARCHAR, in any case, having been loaded from the
      // property handler; otherwise it returns null.
      return this.getColumnTypes().get(DEFAULT_FIELD_TYPE);
   }

   @Override
   public String generateAlterTableAddFieldStatement(String table, Column columnDefinition) throws VelnonexException {
      // The inherited call does the table-name and column-definition checks and throws on invalid
      // input; its ALTER TABLE text is not used.
      super.generateAlterTableAddFieldStatement(table, columnDefinition);

      final StringBuilder statement = new StringBuilder();

      // ALTER_TABLE starts with a space, so the resulting statement begins with a blank.
      statement.append(ALTER_TABLE);
      statement.append(table);
      statement.append(ADD);
      statement.append(columnDefinition.getName());
      statement.append(" ");
      statement.append(columnDefinition.getType().getName());

      // A length is written only when one is set, for example VARCHAR(50); without a length only
      // the bare type name follows the column name.
      if (StringUtil.isSet(columnDefinition.getLength())) {
         statement.append("(");
         statement.append(columnDefinition.getLength());
         statement.append(")");
      }

      if (!columnDefinition.isNullable()) {
         statement.append(" NOT");
      }

      statement.append(" NULL");

      // The default is attached as a named constraint so it can be dropped later by name. For
      // table T, column C and default x this appends " CONSTRAINT DF_T_C DEFAULT ('x')".
      if (StringUtil.isSet(columnDefinition.getDefaultValue())) {
         statement.append(" ");
         statement.append(this.getConstraint(table, columnDefinition.getName()));
         statement.append(DEFAULT);
         statement.append(columnDefinition.getDefaultValue());
         statement.append("')");
      }

      return statement.toString();
   }

   @Override
   public String generateAlterTableChangeFieldRenameStatement(String table, String oldColumnName,
                                                              Column columnDefinition) throws VelnonexException {
      super.generateAlterTableChangeFieldRenameStatement(table, oldColumnName, columnDefinition);

      final StringBuilder statement = new StringBuilder();
      final String newColumnName = columnDefinition.getName();

      // For table T, column a renamed to b this gives EXEC sp_rename 'T.a','b','COLUMN'.
      statement.append("EXEC sp_rename '" + table + "." + oldColumnName + "','" + newColumnName + "','COLUMN'");
      statement.append(SQL_STATEMENT_SEPARATOR);

      // The constraint name is built from the column name, so the constraint named after the old
      // column is dropped. The drop is emitted even if the column had no default.
      this.dropConstraint(statement, table, oldColumnName);
      statement.append(SQL_STATEMENT_SEPARATOR);

      // When a default is given, it is added again under a name built from the new column and
      // bound to it with FOR.
      if (StringUtil.isSet(columnDefinition.getDefaultValue())) {
         statement.append(ALTER_TABLE);
         statement.append(table);
         statement.append(ADD);
         statement.append(this.getConstraint(table, newColumnName));
         statement.append(DEFAULT);
         statement.append(columnDefinition.getDefaultValue());
         statement.append("')");
         statement.append(FOR);
         statement.append(newColumnName);
      }

      return statement.toString();
   }

   /**
    * The drop text is appended to the caller's builder without a separator; callers add
    * SQL_STATEMENT_SEPARATOR themselves.
    */
   private StringBuilder dropConstraint(StringBuilder statement, String table, String columnName) {
      statement.append(ALTER_TABLE);
      statement.append(table);
      statement.append(DROP);
      statement.append(this.getConstraint(table, columnName));

      return statement;
   }

   @Override
   public String generateAlterTableChangeFieldSetDefaultStatement(String table, String columnName, String defaultValue)
           throws VelnonexException {
      super.generateAlterTableChangeFieldSetDefaultStatement(table, columnName, defaultValue);

      final StringBuilder statement = new StringBuilder();

      // The existing constraint is always dropped first; with an unset defaultValue the result is
      // just that drop, which removes the default.
      this.dropConstraint(statement, table, columnName);
      statement.append(SQL_STATEMENT_SEPARATOR);

      if (StringUtil.isSet(defaultValue)) {
         statement.append(ALTER_TABLE);
         statement.append(table);
         statement.append(" ");

         // The name is built by hand here but matches getConstraint's CONSTRAINT
         // DF_<table>_<column>.
         statement.append("ADD ");
         statement.append("CONSTRAINT DF_");
         statement.append(table);
         statement.append("_");
         statement.append(columnName);
         statement.append(DEFAULT);

         statement.append(defaultValue);
         statement.append("')");
         statement.append(FOR);
         statement.append(columnName);
      }

      return statement.toString();
   }

   @Override
   public String generateAlterTableChangeFieldStatement(String table, String columnName, Column newColumnDefinition,
                                                        Column oldColumnDefinition) throws VelnonexException {
      // The column is addressed by columnName; the name inside newColumnDefinition is not used.
      // Each has…Changed check returns false when either definition is null, so a null old
      // definition yields an empty string.
      super.generateAlterTableChangeFieldStatement(table, columnName, newColumnDefinition, oldColumnDefinition);

      final StringBuilder statement = new StringBuilder();

      // A type change also drops and re-adds the default constraint.
      if (this.hasColumnTypeChanged(newColumnDefinition, oldColumnDefinition)) {
         statement.append(this.generateAlterTableChangeFieldTypeStatement(table, columnName, newColumnDefinition));
         statement.append(SQL_STATEMENT_SEPARATOR);
      }

      if (this.hasNullableChanged(newColumnDefinition, oldColumnDefinition)) {
         statement.append(this.generateAlterTableChangeFieldNullableStatement(table, columnName, newColumnDefinition));
         statement.append(SQL_STATEMENT_SEPARATOR);
      }

      // The default check is true only if both old and new defaults are set and differ ignoring
      // case, so adding or removing a default emits nothing here.
      if (this.hasDefaultValueChanged(newColumnDefinition, oldColumnDefinition)) {
         statement.append(this.generateAlterTableChangeFieldSetDefaultStatement(table, columnName,
                 newColumnDefinition.getDefaultValue()));
         statement.append(SQL_STATEMENT_SEPARATOR);
      }

      return statement.toString();
   }

   private String generateAlterTableChangeFieldNullableStatement(String table, String columnName, Column columnDefinition) {
      final StringBuilder statement = new StringBuilder();

      // The column is redefined in full, repeating its type and length, because the nullability is
      // set through ALTER COLUMN.
      statement.append(ALTER_TABLE);
      statement.append(table);
      statement.append(" ");

      statement.append(" ALTER COLUMN ");
      statement.append(columnName);
      statement.append(" ");
      statement.append(columnDefinition.getType().getName());

      if (StringUtil.isSet(columnDefinition.getLength())) {
         statement.append("(");
         statement.append(columnDefinition.getLength());
         statement.append(")");
      }

      if (!columnDefinition.isNullable()) {
         statement.append(" NOT");
      }

      statement.append(" NULL");

      return statement.toString();
   }

   @Override
   public String generateAlterTableDropFieldsStatement(String table, String columnName) throws VelnonexException {
      super.generateAlterTableDropFieldsStatement(table, columnName);

      final StringBuilder statement = new StringBuilder();

      // The default constraint is dropped before the column in the same script, then the two
      // statements are separated.
      this.dropConstraint(statement, table, columnName);
      statement.append(SQL_STATEMENT_SEPARATOR);

      statement.append(ALTER_TABLE);
      statement.append(table);
      statement.append(" DROP COLUMN ");
      statement.append(columnName);

      return statement.toString();
   }

   @Override
   public String generateAlterTableRenameStatement(String table, String newTableName) throws VelnonexException {
      super.generateAlterTableRenameStatement(table, newTableName);

      // Without a third argument, sp_rename renames the table itself.
      return "EXEC sp_rename '" + table + "','" + newTableName + "'";
   }

   @Override
   public String generateCreateTableStatement(String table, Column columnDefinition) throws VelnonexException {
      super.generateCreateTableStatement(table, columnDefinition);

      final StringBuilder statement = new StringBuilder();

      statement.append("CREATE TABLE ");
      statement.append(table);
      statement.append(" (");
      statement.append(columnDefinition.getColumnDefinitionNULLDefault(true));
      statement.append(")");

      return statement.toString();
   }

   @Override
   public String generateDeleteLowestEntriesInTable(String tableName, String lowestValuesInColumn, long numberOfTuples)
         throws VelnonexException {
      // For table T, column id and 10 rows this produces DELETE ad_hoc_Table FROM (SELECT TOP(10)
      // id from T ORDER BY id ASC) ad_hoc_Table.
      super.generateDeleteLowestEntriesInTable(tableName, lowestValuesInColumn, numberOfTuples);

      // deletes through an alias on the TOP subquery
      return String.format("DELETE ad_hoc_Table FROM (SELECT TOP(%3$d) %2$s from %1$s ORDER BY %2$s ASC) ad_hoc_Table", tableName, lowestValuesInColumn, numberOfTuples);
   }

   /*
    * Generates alter statement for the column type. The previous default value constraint is dropped and a new one is
    * set.
    */
   private String generateAlterTableChangeFieldTypeStatement(String table, String columnName, Column columnDefinition) {
      final StringBuilder statement = new StringBuilder();

      // Dropping comes before the ALTER COLUMN and re-adding after it, so no default constraint is
      // attached to the column while its type is changed.
      this.dropConstraint(statement, table, columnName);
      statement.append(SQL_STATEMENT_SEPARATOR);

      statement.append(ALTER_TABLE);
      statement.append(table);

      statement.append(" ALTER COLUMN ");
      statement.append(columnName);
      statement.append(" ");
      statement.append(columnDefinition.getType().getName());

      // Unlike the add and nullable statements, the length is written only when the type allows
      // editing it.
      if (columnDefinition.getType().isLengthEditable() && StringUtil.isSet(columnDefinition.getLength())) {
         statement.append("(");
         statement.append(columnDefinition.getLength());
         statement.append(")");
      }

      if (!columnDefinition.isNullable()) {
         statement.append(" NOT");
      }

      statement.append(" NULL");
      // The separator is always appended here, even when no default follows.
      statement.append(SQL_STATEMENT_SEPARATOR);

      if (StringUtil.isSet(columnDefinition.getDefaultValue())) {
         statement.append(ALTER_TABLE);
         statement.append(table);
         statement.append(ADD);
         statement.append(this.getConstraint(table, columnName));
         statement.append(DEFAULT);
         statement.append(columnDefinition.getDefaultValue());
         statement.append("')");
         statement.append(FOR);
         statement.append(columnName);
      }

      return statement.toString();
   }

   private String getConstraint(String table, String columnName) {
      // For table T and column C this returns CONSTRAINT DF_T_C.
      return "CONSTRAINT DF_" + table + "_" + columnName;
   }
}

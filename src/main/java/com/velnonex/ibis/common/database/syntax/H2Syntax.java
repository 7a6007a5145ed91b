/*
 * Generates H2-specific DDL by overriding the default statement builders, first calling the
 * superclass version only for its argument checks and then returning an H2 form. Column types are
 * read from the property handler in the superclass constructor, and each one passes through the
 * overridden addColumnType, which decides whether default values of that type are quoted. The
 * default field type is looked up by name in that same map.
 */
package com.velnonex.ibis.common.database.syntax;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

/**
 * H2 specific syntax implementation.
 */
public class H2Syntax extends DefaultSyntax {
   /**
    * The {@link TypeInfo#getDatatype()} of the default field type.
    */
   private static final String DEFAULT_FIELD_TYPE = "CHARACTER";
   /** Valid boolean keywords */
   private static final String[] booleanKeywords = {"TRUE", "FALSE"};
   /**
    * The numeric types, whose default values are not quoted.
    */
   private static final String[] numericTypes = {"INTEGER", "DOUBLE", "DECIMAL", "NUMERIC", "TINYINT", "SMALLINT",
                                                 "BIGINT", "REAL"};

   public H2Syntax( IBISPropertyHandler iibisPropertyHandler ) {
      // The superclass constructor calls the overridden addColumnType for every type it loads, so
      // the quoting flag is set before any statement is generated.
      super(iibisPropertyHandler);
   }

   /**
    * H2 does not limit the field length.
    *
    * @return <tt>-1</tt> to indicate that there is no limit
    */
   @Override
   public int getDefaultFieldLength() {
      return -1;
   }

   /**
    * Returns the CHARACTER column type.
    *
    * @return the column type registered for CHARACTER
    */
   @Override
   public TypeInfo getDefaultFieldType() {
      // The map keys are the upper-cased type names, so this finds a type registered under any
      // case of CHARACTER; if none was loaded, the result is null.
      return this.getColumnTypes().get(DEFAULT_FIELD_TYPE);
   }

   @Override
   public String generateAlterTableChangeFieldRenameStatement(String table, String oldColumnName,
                                                              Column columnDefinition) throws VelnonexException {
      // Called only for validation: it throws on a blank table or column name or an invalid
      // definition, and its empty return value is ignored.
      super.generateAlterTableChangeFieldRenameStatement(table, oldColumnName, columnDefinition);

      final String newColumnName = columnDefinition.getName();

      // An unchanged name yields an empty string, so callers get no statement instead of a rename
      // to the same name.
      if (oldColumnName.equals(newColumnName)) {
         return "";
      }

      return "ALTER TABLE " + table + " ALTER COLUMN " + oldColumnName + " RENAME TO " + newColumnName;
   }

   @Override
   public String generateAlterTableChangeFieldStatement(String table, String columnName, Column newColumnDefinition,
                                                        Column oldColumnDefinition) throws VelnonexException {
      super.generateAlterTableChangeFieldStatement(table, columnName, newColumnDefinition, oldColumnDefinition);

      final String newColName = newColumnDefinition.getName();

      // Same name: the full new definition is emitted as an ALTER COLUMN. A different name only
      // produces the rename; type, nullability and default are left as they are.
      if (newColName.equals(columnName)) {
         return "ALTER TABLE " + table + " ALTER COLUMN " + newColumnDefinition.getColumnDefinitionDefaultNULL();
      }

      return this.generateAlterTableChangeFieldRenameStatement(table, columnName, newColumnDefinition);
   }

   @Override
   public String generateAlterTableRenameStatement(String table, String newTableName) throws VelnonexException {
      super.generateAlterTableRenameStatement(table, newTableName);

      // Renaming to the identical name is a no-op and returns an empty string.
      if (table.equals(newTableName)) {
         return "";
      }

      return "ALTER TABLE " + table + " RENAME TO " + newTableName;
   }

   @Override
   public String generateCreateTableStatement(String table, Column columnDefinition) throws VelnonexException {
      super.generateCreateTableStatement(table, columnDefinition);

      // The superclass statement is discarded; H2 gets a CACHED table and the definition in
      // getColumnDefinitionDefaultNULL form.
      return "CREATE CACHED TABLE " + table + " (" + columnDefinition.getColumnDefinitionDefaultNULL() + ")";
   }

   /**
    * Sets whether default values of the column type are quoted: numeric and boolean types are not quoted.
    */
   @Override
   protected void addColumnType(TypeInfo dbType) {
      // Checked against the datatype, not the name, before the type is stored in the map; for
      // example, INTEGER or TRUE are unquoted and anything else is quoted.
      if (StringUtil.isOneOf(dbType.getDatatype(), numericTypes) || StringUtil.isOneOf(dbType.getDatatype(), booleanKeywords)) {
         dbType.setQuoteDefaultValue(false);
      } else {
         dbType.setQuoteDefaultValue(true);
      }

      super.addColumnType(dbType);
   }

   @Override
   public String generateAlterTableAddFieldStatement(String table, Column columnDefinition) throws VelnonexException {
      super.generateAlterTableAddFieldStatement(table, columnDefinition);

      return "ALTER TABLE " + table + " ADD " + columnDefinition.getColumnDefinitionDefaultNULL();
   }
}

package com.velnonex.ibis.utils.query;

import org.springframework.util.StringUtils;

/**
 * Splits a dotted name into table name and schema. Only the last two parts count, so
 * "db.sales.orders" gives schema "sales" and name "orders".
 */
public class TableName {

  private final String qualifiedTableName;
  private String unqualifiedName;
  private String schema;
  
  public TableName(String qualifiedTableName) throws IllegalArgumentException {
    this.qualifiedTableName = qualifiedTableName;
    split(qualifiedTableName);
  }
  
  /**
   * @return the original table name given
   */
  public String getQualifiedName() {
    return qualifiedTableName;
  }
  
  /**
   * @return the table name without a schema prefix
   */
  public String getName() {
    return unqualifiedName;
  }
  
  /**
   * The schema of this table as defined by the table name given
   * 
   * @return the schema or <code>null</code> if the table name is not qualified
   */
  public String getSchema() {
    return schema;
  }
  
  private void split(String qualifiedTableName) {
    String[] tableNameParts = qualifiedTableName.split("\\.");
    if (tableNameParts.length > 0) {
      unqualifiedName = tableNameParts[tableNameParts.length - 1];
    }
    if (tableNameParts.length > 1) {
      schema = tableNameParts[tableNameParts.length - 2];
    }
    
    // A leading dot, as in ".orders", gives an empty schema and is rejected.
    if (schema != null && schema.trim().isEmpty()) {
      throw new IllegalArgumentException("Schema in table name prefix must not be empty: '" + qualifiedTableName + "'");
    }
    // String.split drops trailing empty parts, so "sales." yields fewer parts than dots + 1 and is
    // rejected here, as are "" and ".".
    int expectedAmountParts = (StringUtils.countOccurrencesOf(qualifiedTableName, ".") + 1);
    if (unqualifiedName == null || unqualifiedName.trim().isEmpty() || tableNameParts.length < expectedAmountParts) {
      throw new IllegalArgumentException("Table name must not be empty: '" + qualifiedTableName + "'");
    }
  }

  @Override
  public String toString() {
    return getQualifiedName();
  }
}

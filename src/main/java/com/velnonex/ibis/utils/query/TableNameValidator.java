package com.velnonex.ibis.utils.query;

/**
 * Validates table names existence in target database.
 */
public interface TableNameValidator {

  /**
   * Throws when the table cannot be confirmed in the target database.
   */
  void validateTable(TableName tableName) throws ValidationException;
}

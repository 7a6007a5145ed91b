/*
 * Checks that a table exists in the database through a MetaDataAccessor, remembering names already
 * found in a static set shared by all instances and threads. validateTable converts the
 * unqualified name to the database's stored case and returns at once if that name is cached.
 * Otherwise it asks the accessor for tables matching the qualified name in stored case and
 * compares. A miss throws NameNotFoundException listing the tables the accessor returns for "%",
 * and SQL errors become ValidationException.
 */
package com.velnonex.ibis.utils.query;

import com.velnonex.ibis.utils.IBISTracer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class TableNameValidatorImpl implements TableNameValidator {

  static final IBISTracer Tracer = IBISTracer.getTracer(TableNameValidatorImpl.class);
  
  private final Connection connection;
  private final MetaDataAccessor metaDataAccessor;
  
  /**
   * Keyed by the unqualified name in stored case only, so a name found once passes later checks
   * for any schema without a database call.
   */
  private static final Set<String> tableNamesUsedInQueries = Collections.synchronizedSet(new HashSet<String>());
  
  public TableNameValidatorImpl(Connection connection, MetaDataAccessor metaDataAccessor) {
    this.connection = connection;
    this.metaDataAccessor = metaDataAccessor;
  }

  @Override
  public void validateTable(TableName tableName) throws ValidationException {
    // A null accessor disables validation entirely, and every table name is accepted.
    boolean isMetaDataUsageDisabled = metaDataAccessor == null;
    if (isMetaDataUsageDisabled) {
      return;
    }
    
    try {
      String tableNameForComparison = getTableNameForComparison(tableName.getName());
      if (!tableNamesUsedInQueries.contains(tableNameForComparison)) {

        // The lookup pattern keeps the schema prefix, while the comparison below uses only the
        // unqualified name in stored case.
        String qualifiedTableNameInStoredCase = convertToStoredCase(tableName.getQualifiedName(), true);
        Collection<String> tableNamesForComparison = getTableNamesForComparison(qualifiedTableNameInStoredCase);
        if (!tableNamesForComparison.contains(tableNameForComparison)) {
          Tracer.debugf("validateTable: table not found; tableName=%s, tableNameForComparison=%s, tableNamesForComparison=%s", tableName, tableNameForComparison, tableNamesForComparison);
          throwNameNotFoundException(tableName);
        }

        // Cached only after a successful match, so names that are not found are looked up again on
        // each call.
        tableNamesUsedInQueries.add(tableNameForComparison);
      }
    } catch (SQLException e) {
      throw new ValidationException("DBFailedToValidateIdentifier", e, tableName.getQualifiedName());
    }
  }
  
  void throwNameNotFoundException(TableName tableName) throws NameNotFoundException {
    Collection<String> allTables;
    try {
      // If listing fails, the list is left empty, so the caller still gets NameNotFoundException
      // rather than the SQL error.
      allTables = getTableNames("%");
    } catch (SQLException e) {
      Tracer.warn("throwNameNotFoundException: all tables could not be retrieved", e);
      allTables = new ArrayList<String>();
    }
    
    SortedMap<String, Collection<String>> availableNames = new TreeMap<String, Collection<String>>();
    availableNames.put("tables", allTables);
    throw new NameNotFoundException("DBConnectorFieldNotFoundInAvailableNames", tableName.getQualifiedName(), availableNames.toString());
  }
  
  /**
   * Protected, so subclasses can change how candidates are fetched for comparison.
   */
  protected Collection<String> getTableNamesForComparison(String tableName) throws SQLException {
    return getTableNames(tableName);
  }
  
  private Collection<String> getTableNames(String tableName) throws SQLException {
    return metaDataAccessor.getTables(connection, tableName);
  }

  protected String getTableNameForComparison(String tableName) throws SQLException {
    return convertToStoredCase(tableName, true);
  }
  
  private String convertToStoredCase(String name, boolean isTable) throws SQLException {
    if (name == null) {
      return null;
    }
    // Null names are returned as null without calling the accessor.
    return metaDataAccessor.getIdentifierInStoredCase(connection, name, isTable);
  }
}

/*
 * Mutable holder that pairs a SQL statement text with its business object and its table
 * definition. It also keeps optional stored-procedure parameter names and values as parallel
 * arrays. isValid needs both a statement and a business object.
 */
package com.velnonex.ibis.plugins.dbobject.utils;

public class SQLStmtDef
{
  private String statement = null;
  private BusObject bo = null;
  private TableDef table = null;

  private Object[] spParamNames = null;
  private Object[] spParamValues = null;

  public SQLStmtDef()
  {
  }

  public boolean isValid()
  {
    return this.statement != null && this.bo != null;
  }

  public BusObject getBO()
  {
    return this.bo;
  }

  public String getStatement()
  {
    return this.statement;
  }

  public Object[] getSpParamNames()
  {
    return spParamNames;
  }

  public Object[] getSpParamValues()
  {
    return spParamValues;
  }

  public TableDef getTable()
  {
    return this.table;
  }

  /**
   * A null argument is ignored, so once set the business object cannot be cleared.
   */
  public void setBO(BusObject newBO)
  {
    if (newBO != null)
      this.bo = newBO;
  }

  public void setStatement(String newStatement)
  {
    // Null or empty text is ignored and the previous statement kept; other text is stored trimmed,
    // e.g. "  SELECT 1 " becomes "SELECT 1".
    if (newStatement != null && !newStatement.equals(""))
    {
      this.statement = newStatement.trim();
    }
  }

  public void setSpParamNames(Object[] spParamNames)
  {
    this.spParamNames = spParamNames;
  }

  public void setSpParamValues(Object[] spParamValues)
  {
    this.spParamValues = spParamValues;
  }

  public void setTable(TableDef newTable)
  {
    this.table = newTable;
  }

}
